package dev.galvotra.auctionhouse.util;

import dev.galvotra.auctionhouse.libs.kyori.adventure.text.Component;
import dev.galvotra.auctionhouse.libs.kyori.adventure.text.format.TextDecoration;
import dev.galvotra.auctionhouse.libs.kyori.adventure.text.minimessage.MiniMessage;
import dev.galvotra.auctionhouse.libs.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import dev.galvotra.auctionhouse.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import dev.galvotra.auctionhouse.libs.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** MiniMessage rendering and plain-text stripping helpers. */
public final class Text {

    private static final MiniMessage MINI = MiniMessage.miniMessage();
    /**
     * Hex colours come out in the repeated-character §x form, with § as the code character.
     */
    private static final LegacyComponentSerializer LEGACY =
            LegacyComponentSerializer.builder().character('§').hexColors()
                    .useUnusualXRepeatedCharacterHexFormat().build();

    private Text() {
    }

    /** Render a MiniMessage string to a legacy §-code string, with extra tag resolvers. */
    public static String render(String mini, TagResolver... resolvers) {
        // Null or empty input returns an empty string without parsing.
        if (mini == null || mini.isEmpty()) return "";
        return LEGACY.serialize(parse(mini, resolvers));
    }

    /**
     * Render an item name or lore line. Italic is forced off so item text does not inherit the
     * client's default italic lore styling; a template that wants italic includes its own
     * italic tag, which wins over this default.
     */
    public static String renderItemText(String mini, TagResolver... resolvers) {
        if (mini == null || mini.isEmpty()) return "";
        Component component = parse(mini, resolvers).decoration(TextDecoration.ITALIC, false);
        return LEGACY.serialize(component);
    }

    /** Strip MiniMessage tags, leaving styling-free plain text. */
    public static String stripTags(String mini) {
        if (mini == null) return "";
        // Tags are parsed and then dropped, so only the text content is left.
        return PlainTextComponentSerializer.plainText().serialize(parse(mini));
    }

    /** Strip the legacy § codes from an already-rendered string. */
    public static String stripLegacy(String legacy) {
        if (legacy == null) return "";
        // Going through a component removes whole colour codes, including hex sequences, not just
        // the § characters.
        return PlainTextComponentSerializer.plainText().serialize(LEGACY.deserialize(legacy));
    }

    private static Component parse(String mini, TagResolver... resolvers) {
        // The given resolvers are merged into one. With none given, only the default MiniMessage
        // tags apply.
        return MINI.deserialize(mini, TagResolver.resolver(resolvers));
    }
}
