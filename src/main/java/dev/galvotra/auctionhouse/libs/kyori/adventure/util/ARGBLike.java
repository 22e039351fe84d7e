package dev.galvotra.auctionhouse.libs.kyori.adventure.util;

import org.jetbrains.annotations.Range;

/**
 * An object with an alpha, red, green and blue component.
 */
public interface ARGBLike extends RGBLike {
  /**
   * Gets the alpha component.
   *
   * @return the alpha component
   */
  @Range(
          from = 0,
          to = 255
  )
  int alpha();
}
