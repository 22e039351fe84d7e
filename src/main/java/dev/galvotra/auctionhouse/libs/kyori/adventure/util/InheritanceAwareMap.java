package dev.galvotra.auctionhouse.libs.kyori.adventure.util;

import dev.galvotra.auctionhouse.libs.kyori.adventure.builder.AbstractBuilder;

import org.jetbrains.annotations.CheckReturnValue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A map that takes inheritance into account when retrieving values for keys.
 *
 * @param <C> the key class type
 * @param <V> the value class type
 */
public interface InheritanceAwareMap<C, V> {
  /**
   * Returns an empty map with nothing in it.
   *
   * @param <K> the key class type
   * @param <E> the value class type
   * @return the empty map
   */
  @NotNull
  @SuppressWarnings("unchecked")
  static <K, E> InheritanceAwareMap<K, E> empty() {
    // Every call returns the same shared instance, cast to the requested type parameters instead
    // of creating a new empty map each time.
    return (InheritanceAwareMap<K, E>) InheritanceAwareMapImpl.EMPTY;
  }

  /**
   * Creates a builder with nothing in it.
   *
   * @param <K> the key class type
   * @param <E> the value class type
   * @return the builder
   */
  static <K, E> @NotNull Builder<K, E> builder() {
    // Each call returns a new builder, so two callers never share pending puts or removals.
    return new InheritanceAwareMapImpl.BuilderImpl<>();
  }

  /**
   * Creates a builder pre-filled with the values from an existing map.
   *
   * @param existing the existing map to populate the builder with
   * @param <K>      the key class type
   * @param <E>      the value class type
   * @return the builder
   */
  static <K, E> @NotNull Builder<K, E> builder(final InheritanceAwareMap<? extends K, ? extends E> existing) {
    // K and E may be supertypes of the existing map's types, so a map of narrower types can seed a
    // wider builder. Its entries are added through putAll before the builder is returned.
    return new InheritanceAwareMapImpl.BuilderImpl<K, E>().putAll(existing);
  }

  /**
   * Checks if the map contains a key.
   *
   * @param key the key
   * @return true if contained, else false
   */
  boolean containsKey(final @NotNull Class<? extends C> key);

  /**
   * Gets a value from the map.
   *
   * @param key the key
   * @return the value, or null if it didn't exist
   */
  @Nullable
  V get(final @NotNull Class<? extends C> key);

  /**
   * Creates a new instance with a key-value pair added to it.
   *
   * @param key   the key
   * @param value the value
   * @return the new instance
   */
  @CheckReturnValue
  @NotNull
  InheritanceAwareMap<C, V> with(final @NotNull Class<? extends C> key, final @NotNull V value);

  /**
   * Creates a new instance with a key-value pair removed from it.
   *
   * @param key the key
   * @return the new instance
   */
  @CheckReturnValue
  @NotNull
  InheritanceAwareMap<C, V> without(final @NotNull Class<? extends C> key);

  /**
   * A builder for inheritance-aware maps.
   *
   * @param <C> the key class type
   * @param <V> the value class type
   */
  interface Builder<C, V> extends AbstractBuilder<InheritanceAwareMap<C, V>> {

    /**
     * Enables and disables strict mode.
     *
     * @param strict whether to enable strict mode
     * @return this builder
     */
    @NotNull
    Builder<C, V> strict(final boolean strict);

    /**
     * Adds a key-value pair to the map.
     *
     * @param key   the key
     * @param value the value
     * @return this builder
     */
    @NotNull
    Builder<C, V> put(final @NotNull Class<? extends C> key, final @NotNull V value);

    /**
     * Removes a key-value pair from the map.
     *
     * @param key the key
     * @return this builder
     */
    @NotNull
    Builder<C, V> remove(final @NotNull Class<? extends C> key);

    /**
     * Adds all the key-value pairs from an already-existing inheritance aware map.
     *
     * @param map the map to obtain values from
     * @return this builder
     */
    @NotNull
    Builder<C, V> putAll(final @NotNull InheritanceAwareMap<? extends C, ? extends V> map);
  }
}
