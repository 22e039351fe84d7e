package dev.galvotra.auctionhouse.libs.kyori.adventure.text.serializer.legacy;

import dev.galvotra.auctionhouse.libs.kyori.adventure.text.format.TextFormat;

/**
 * A format that will reset a legacy section read state to default.
 */
public enum Reset implements TextFormat {
  /**
   * The singleton instance.
   */
  INSTANCE;

}
