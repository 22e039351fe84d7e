package dev.galvotra.auctionhouse.libs.kyori.adventure.translation;

import dev.galvotra.auctionhouse.libs.kyori.adventure.key.Key;
import dev.galvotra.auctionhouse.libs.kyori.adventure.text.Component;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * A translation store manages translations between a translation key and a Java {@link Locale} to a specific representation of that translation.
 *
 * @param <T> the representation type of a translation
 */
public interface TranslationStore<T> extends Translator {
  /**
   * Creates a component store.
   *
   * @param name the name
   * @return the store
   */
  static @NotNull TranslationStore<Component> component(final @NotNull Key name) {
    // A null name fails here with the message "name", before a store is built. Stores made here
    // answer null from translate(String, Locale) and only translate through the component
    // overload.
    return new ComponentTranslationStore(Objects.requireNonNull(name, "name"));
  }

  /**
   * Creates a message format translation registry.
   *
   * @param name the name
   * @return the registry
   */
  static @NotNull TranslationStore.StringBased<MessageFormat> messageFormat(final @NotNull Key name) {
    // Same null check as the component factory. The returned store also accepts ResourceBundle and
    // Path sources, since string values can be parsed into MessageFormat instances.
    return new MessageFormatTranslationStore(Objects.requireNonNull(name, "name"));
  }

  /**
   * Checks if a translation key is present and defined in this store.
   *
   * @param key the key
   * @return {@code true} if present, else {@code false}
   */
  boolean contains(final @NotNull String key);

  /**
   * Checks if a translation is present and defined in this store.
   *
   * @param key the key
   * @param locale the locale
   * @return {@code true} if present, else {@code false}
   */
  boolean contains(final @NotNull String key, final @NotNull Locale locale);

  /**
   * {@inheritDoc}
   *
   * @see #defaultLocale(Locale)
   */
  @Override
  default boolean canTranslate(final @NotNull String key, final @NotNull Locale locale) {
    // Delegates straight to Translator's default, so overriding it here changes nothing at
    // runtime. Implementations that need a store-specific check must override it again.
    return Translator.super.canTranslate(key, locale);
  }

  /**
   * Sets the default locale.
   *
   * @param locale the default locale
   */
  void defaultLocale(final @NotNull Locale locale);

  /**
   * Registers a translation.
   *
   * @param key the translation's key
   * @param locale the translation's locale
   * @param value the translation's value
   */
  void register(final @NotNull String key, final @NotNull Locale locale, final T value);

  /**
   * Registers multiple translations.
   *
   * @param locale the translations' locale
   * @param translations the translations
   */
  void registerAll(final @NotNull Locale locale, final @NotNull Map<String, T> translations);

  /**
   * Registers multiple translations.
   *
   * @param locale the translations' locale
   * @param keys the keys
   * @param valueFunction the function to get values
   */
  void registerAll(final @NotNull Locale locale, final @NotNull Set<String> keys, final Function<String, T> valueFunction);

  /**
   * Un-registers a translation.
   *
   * @param key the key
   */
  void unregister(final @NotNull String key);

  /**
   * A translation store based on string values.
   *
   * @param <T> the representation type of a translation
   */
  interface StringBased<T> extends TranslationStore<T> {
    /**
     * Registers multiple translations from a {@link ResourceBundle}.
     *
     * @param locale the locale
     * @param source the source
     * @param escapeSingleQuotes whether to escape single quotes
     */
    void registerAll(final @NotNull Locale locale, final @NotNull ResourceBundle source, final boolean escapeSingleQuotes);

    /**
     * Registers multiple translations from a {@link Path}.
     *
     * @param locale the locale
     * @param source the source
     * @param escapeSingleQuotes whether to escape single quotes
     */
    void registerAll(final @NotNull Locale locale, final @NotNull Path source, final boolean escapeSingleQuotes);
  }
}
