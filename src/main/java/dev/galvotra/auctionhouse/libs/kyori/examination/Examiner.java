package dev.galvotra.auctionhouse.libs.kyori.examination;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An examiner.
 */
public interface Examiner<R> {
  /**
   * Examines something with a name and properties.
   *
   * @param name the name
   * @param properties the properties
   * @return the result
   */
  @NotNull R examine(final @NotNull String name, final @NotNull Stream<? extends ExaminableProperty> properties);

  /**
   * Examines an {@code object}.
   *
   * @param object the object
   * @return the result
   */
  @NotNull R examine(final @Nullable Object object);

  /**
   * Examines an {@code examinable}.
   *
   * @param examinable the examinable
   * @return the result
   */
  default @NotNull R examine(final @NotNull Examinable examinable) {
    // Splits the examinable into its name and property stream and hands both to the first
    // overload. This overload is chosen only when the argument's static type is Examinable. One
    // typed as Object goes to examine(Object) instead.
    return this.examine(examinable.examinableName(), examinable.examinableProperties());
  }

  /**
   * Examines a {@code value}.
   *
   * @param value the value
   * @return the result
   */
  @NotNull R examine(final boolean value);

  /**
   * Examines a {@code value}.
   *
   * @param value the value
   * @return the result
   */
  @NotNull R examine(final boolean @Nullable [] value);

  /**
   * Examines a {@code value}.
   *
   * @param value the value
   * @return the result
   */
  @NotNull R examine(final byte value);

  /**
   * Examines a {@code value}.
   *
   * @param value the value
   * @return the result
   */
  @NotNull R examine(final byte @Nullable [] value);

  /**
   * Examines a {@code value}.
   *
   * @param value the value
   * @return the result
   */
  @NotNull R examine(final char value);

  /**
   * Examines a {@code value}.
   *
   * @param value the value
   * @return the result
   */
  @NotNull R examine(final char @Nullable [] value);

  /**
   * Examines a {@code value}.
   *
   * @param value the value
   * @return the result
   */
  @NotNull R examine(final double value);

  /**
   * Examines a {@code value}.
   *
   * @param value the value
   * @return the result
   */
  @NotNull R examine(final double @Nullable [] value);

  /**
   * Examines a {@code value}.
   *
   * @param value the value
   * @return the result
   */
  @NotNull R examine(final float value);

  /**
   * Examines a {@code value}.
   *
   * @param value the value
   * @return the result
   */
  @NotNull R examine(final float @Nullable [] value);

  /**
   * Examines a {@code value}.
   *
   * @param value the value
   * @return the result
   */
  @NotNull R examine(final int value);

  /**
   * Examines a {@code value}.
   *
   * @param value the value
   * @return the result
   */
  @NotNull R examine(final int @Nullable [] value);

  /**
   * Examines a {@code value}.
   *
   * @param value the value
   * @return the result
   */
  @NotNull R examine(final long value);

  /**
   * Examines a {@code value}.
   *
   * @param value the value
   * @return the result
   */
  @NotNull R examine(final long @Nullable [] value);

  /**
   * Examines a {@code value}.
   *
   * @param value the value
   * @return the result
   */
  @NotNull R examine(final short value);

  /**
   * Examines a {@code value}.
   *
   * @param value the value
   * @return the result
   */
  @NotNull R examine(final short @Nullable [] value);

  /**
   * Examines a {@code value}.
   *
   * @param value the value
   * @return the result
   */
  @NotNull R examine(final @Nullable String value);
}
