/*
 * Keeps whole components for each key and locale, and translates a translatable component by
 * looking up the stored component for its key. The string-key lookup always returns null, so only
 * the component overload gives results.
 */
package dev.galvotra.auctionhouse.libs.kyori.adventure.translation;

import dev.galvotra.auctionhouse.libs.kyori.adventure.key.Key;
import dev.galvotra.auctionhouse.libs.kyori.adventure.text.Component;
import dev.galvotra.auctionhouse.libs.kyori.adventure.text.TranslatableComponent;

import java.text.MessageFormat;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ComponentTranslationStore extends AbstractTranslationStore<Component> {
  ComponentTranslationStore(final @NotNull Key name) {
    super(name);
  }

  @Override
  public @Nullable MessageFormat translate(final @NotNull String key, final @NotNull Locale locale) {
    return null;
  }

  @Override
  public @Nullable Component translate(final @NotNull TranslatableComponent component, final @NotNull Locale locale) {
    final Component translatedComponent = this.translationValue(component.key(), locale);
    if(translatedComponent == null) {
      return null;
    }
    // The stored component comes first and the request's children are appended after it, so
    // children on the translatable component are kept.
    return translatedComponent.append(component.children());
  }
}
