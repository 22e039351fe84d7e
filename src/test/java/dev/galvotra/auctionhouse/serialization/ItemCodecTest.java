/*
 * Tests ItemSerializer's framing and ItemCodec in both formats. ItemSerializer.wrap puts a
 * five-byte header carrying a format byte before the payload, and unwrap and formatOf check that
 * header before any item data is read. An ItemCodec writes in the format its ServerPlatform
 * selects: the codec built with the second flag true writes FORMAT_PAPER and reads both formats,
 * while the other writes FORMAT_BUKKIT and refuses data written in FORMAT_PAPER. Empty stacks are
 * refused both when writing and when reading.
 */
package dev.galvotra.auctionhouse.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvotra.auctionhouse.platform.ServerPlatform;
import dev.galvotra.auctionhouse.serialization.ItemSerializer.ItemDeserializationException;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class ItemCodecTest {

    private final ItemCodec paper = new ItemCodec(new ServerPlatform(false, true));
    private final ItemCodec bukkit = new ItemCodec(new ServerPlatform(false, false));

    /**
     * Returns the message of the ItemDeserializationException that unwrap throws for the given
     * bytes.
     */
    private static String failure(byte[] data) {
        return assertThrows(ItemDeserializationException.class, () -> ItemSerializer.unwrap(data)).getMessage();
    }

    @Test
    void serializerRejectsMissingTruncatedAndForeignData() {
        byte[] bareHeader = ItemSerializer.wrap(ItemSerializer.FORMAT_BUKKIT, new byte[0]);
        // Wrapping an empty payload yields the five header bytes alone, which unwrap rejects just
        // as it rejects null.
        assertEquals(5, bareHeader.length);
        assertEquals("Item data is missing or truncated", failure(null));
        assertEquals("Item data is missing or truncated", failure(bareHeader));
        // A six-byte array whose header is not one ItemSerializer writes is refused with a
        // distinct message.
        assertEquals("Item data has an unrecognised header", failure(new byte[] {80, 77, 75, 85, 2, 0}));
        assertThrows(ItemDeserializationException.class, () -> ItemSerializer.fromBase64("not base64!"));
        // A header with format byte 9 wraps without complaint but is refused by the codec, which
        // names the version in its message.
        byte[] unknown = ItemSerializer.wrap((byte) 9, new byte[] {1});
        assertTrue(assertThrows(ItemDeserializationException.class, () -> paper.deserialize(unknown))
                .getMessage().contains("unsupported format version 9"));
    }

    @Test
    void codecRoundTripsBothFormatsAndRefusesWhatItCannotRead() {
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = sword.getItemMeta();
        meta.setDisplayName("§bEdge");
        meta.setLore(List.of("one", "two"));
        sword.setItemMeta(meta);

        byte[] native_ = paper.serialize(sword);
        // The legacy bytes travel through toBase64 and fromBase64 before decoding, so the round
        // trip also checks the Base64 step.
        byte[] legacy = ItemSerializer.fromBase64(ItemSerializer.toBase64(bukkit.serialize(sword)));
        assertEquals(ItemSerializer.FORMAT_PAPER, ItemSerializer.formatOf(native_));
        assertEquals(ItemSerializer.FORMAT_BUKKIT, ItemSerializer.formatOf(legacy));
        assertEquals(sword, paper.deserialize(native_));
        assertEquals(sword, bukkit.deserialize(legacy));
        // The codec writing FORMAT_PAPER also reads FORMAT_BUKKIT data, but the reverse fails with
        // a message saying the item was created on Paper.
        assertEquals(sword, paper.deserialize(legacy));
        assertTrue(assertThrows(ItemDeserializationException.class, () -> bukkit.deserialize(native_))
                .getMessage().contains("created on Paper"));

        // null, air and a zero-amount stack are each refused with IllegalArgumentException before
        // any bytes are produced.
        for (ItemStack empty : new ItemStack[] {null, new ItemStack(Material.AIR), new ItemStack(Material.STONE, 0)}) {
            assertThrows(IllegalArgumentException.class, () -> bukkit.serialize(empty));
        }
        // Since the codec will not write an empty stack, the zero-amount stone is serialized and
        // wrapped directly to reach the decoder's empty-stack check.
        byte[] zero = ItemSerializer.wrap(ItemSerializer.FORMAT_PAPER, new ItemStack(Material.STONE, 0).serializeAsBytes());
        assertEquals("Item data decoded to an empty stack",
                assertThrows(ItemDeserializationException.class, () -> paper.deserialize(zero)).getMessage());
        // A three-byte payload under a valid Bukkit header fails to decode and is reported as
        // ItemDeserializationException.
        byte[] junk = ItemSerializer.wrap(ItemSerializer.FORMAT_BUKKIT, new byte[] {1, 2, 3});
        assertThrows(ItemDeserializationException.class, () -> bukkit.deserialize(junk));
    }
}
