package dev.galvotra.auctionhouse.serialization;

import java.util.Arrays;
import java.util.Base64;

/**
 * Tagged storage format for serialized items.
 *
 * <p>Stored data starts with a four-byte magic header followed by one format byte
 * and the format-specific payload. Helpers convert the tagged bytes to and from
 * Base64 for text storage.</p>
 */
public final class ItemSerializer {

    /**
     * Every stored item starts with these bytes. Changing them makes all previously stored data
     * fail the header check.
     */
    private static final byte[] MAGIC = {80, 77, 75, 84};
    /**
     * The header is the four magic bytes plus one format byte, five bytes in total.
     */
    private static final int HEADER_LENGTH = MAGIC.length + 1;

    /**
     * These tag values are persisted with each item and must keep their numbers.
     */
    public static final byte FORMAT_PAPER = 1;
    public static final byte FORMAT_BUKKIT = 2;

    /**
     * Private constructor to prevent instantiation of this utility class.
     */
    private ItemSerializer() {
    }

    /**
     * Prepends the magic header and format tag to a payload.
     *
     * @param format  the format tag
     * @param payload the format-specific bytes
     * @return the tagged bytes
     */
    static byte[] wrap(byte format, byte[] payload) {
        // A 100-byte payload produces 105 tagged bytes.
        byte[] out = new byte[HEADER_LENGTH + payload.length];
        System.arraycopy(MAGIC, 0, out, 0, MAGIC.length);
        out[MAGIC.length] = format;
        System.arraycopy(payload, 0, out, HEADER_LENGTH, payload.length);
        return out;
    }

    /**
     * Splits tagged bytes into their format tag and payload.
     *
     * @param data the tagged bytes
     * @return the format tag and payload
     * @throws ItemDeserializationException if the data is missing, truncated or has a foreign header
     */
    public static Payload unwrap(byte[] data) {
        // Using <= also rejects a bare header with no payload, so a 5-byte input fails here.
        if (data == null || data.length <= HEADER_LENGTH) {
            throw new ItemDeserializationException("Item data is missing or truncated");
        }
        // Only the first four bytes are compared; the format byte is not validated here, and
        // ItemCodec rejects unknown tags.
        if (!Arrays.equals(data, 0, MAGIC.length, MAGIC, 0, MAGIC.length)) {
            throw new ItemDeserializationException("Item data has an unrecognised header");
        }
        // copyOfRange returns a new array, so the payload does not share storage with the input.
        return new Payload(data[MAGIC.length], Arrays.copyOfRange(data, HEADER_LENGTH, data.length));
    }

    /**
     * Reads the format tag of tagged bytes.
     *
     * @param data the tagged bytes
     * @return the format tag
     */
    public static byte formatOf(byte[] data) {
        // This throws the same exceptions as unwrap and also copies the payload just to read the
        // tag.
        return unwrap(data).format();
    }

    /**
     * Encodes bytes as Base64 text.
     *
     * @param data the bytes to encode
     * @return the Base64 string
     */
    public static String toBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Decodes Base64 text into bytes.
     *
     * @param encoded the Base64 string
     * @return the decoded bytes
     * @throws ItemDeserializationException if the text is not valid Base64
     */
    public static byte[] fromBase64(String encoded) {
        try {
            // The basic decoder rejects line breaks and other non-alphabet characters, so
            // MIME-wrapped text fails. A null argument throws NullPointerException and is not
            // wrapped.
            return Base64.getDecoder().decode(encoded);
        } catch (IllegalArgumentException ex) {
            throw new ItemDeserializationException("Item data is not valid Base64", ex);
        }
    }

    /** Format tag and payload of tagged item data. */
    public record Payload(byte format, byte[] bytes) {
    }

    /**
     * Runtime exception thrown when item data cannot be encoded or decoded.
     */
    public static class ItemDeserializationException extends RuntimeException {

        public ItemDeserializationException(String message) {
            super(message);
        }

        public ItemDeserializationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
