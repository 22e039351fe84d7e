/*
 * Turns registered strings into locale-aware MessageFormat patterns and returns them on string-key
 * lookup, or null when translationValue finds nothing for that key and locale.
 */
package dev.galvotra.auctionhouse.libs.kyori.adventure.translation;

import dev.galvotra.auctionhouse.libs.kyori.adventure.key.Key;

import java.text.MessageFormat;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class MessageFormatTranslationStore extends AbstractTranslationStore.StringBased<MessageFormat> implements TranslationRegistry {
  MessageFormatTranslationStore(final Key name) {
    super(name);
  }

  @Override
  protected @NotNull MessageFormat parse(final @NotNull String string, final @NotNull Locale locale) {
    // Passing the locale makes number and date sub-formats in the pattern follow that locale's
    // conventions.
    return new MessageFormat(string, locale);
  }

  @Override
  public @Nullable MessageFormat translate(final @NotNull String key, final @NotNull Locale locale) {
    return this.translationValue(key, locale);
  }
}
