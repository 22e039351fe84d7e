package dev.galvotra.auctionhouse.libs.kyori.adventure.translation;

import org.jetbrains.annotations.NotNull;

/**
 * Something with a translation key.
 */
public interface Translatable {
  /**
   * Gets the translation key.
   *
   * @return the translation key
   */
  @NotNull
  String translationKey();
}
