package dev.galvotra.auctionhouse.libs.kyori.adventure.util;

/**
 * {@link java.util.function.IntFunction} but with two int parameters.
 * 
 * @param <R> return type
 */
@FunctionalInterface
public interface IntFunction2<R> {
  /**
   * Both arguments are primitive ints, so calls involve no boxing of the parameters.
   */
  R apply(final int left, final int right);
}
