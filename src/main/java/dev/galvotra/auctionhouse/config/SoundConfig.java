package dev.galvotra.auctionhouse.config;

import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

/**
 * A sound the plugin may play, identified by the Minecraft sound-registry key (for example
 * {@code minecraft:entity.experience_orb.pickup} or {@code entity.experience_orb.pickup}).
 *
 * Bare constant names such as {@code ENTITY_EXPERIENCE_ORB_PICKUP} are not accepted; an invalid
 * key is rejected here so it can be reported at load time.
 */
public record SoundConfig(String key, float volume, float pitch) {

    /** Minecraft sound keys are {@code namespace:path} in lowercase with dots and slashes. */
    private static final Pattern VALID_KEY = Pattern.compile("^[a-z0-9_.-]+(:[a-z0-9_./-]+)?$");

    /**
     * @return the sound, or {@code null} when {@code key} is not a valid sound key
     */
    public static SoundConfig of(String key, float volume, float pitch) {
        if (key == null) {
            return null;
        }
        // The key is trimmed and lowercased first, so " Minecraft:Entity.Experience_Orb.Pickup "
        // is accepted and stored in lowercase.
        String normalised = key.trim().toLowerCase(Locale.ROOT);
        if (normalised.isEmpty()) {
            return null;
        }
        if (!VALID_KEY.matcher(normalised).matches()) {
            return null;
        }
        // The path must contain a dot segment after any namespace, which excludes plain words and
        // the old SCREAMING_SNAKE constant names (those contain underscores, not dots).
        String path = normalised.substring(normalised.indexOf(':') + 1);
        if (path.indexOf('.') < 0) {
            return null;
        }
        // Volume is held to 0..10 and pitch to 0.5..2.0, e.g. pitch 3 becomes 2.0.
        return new SoundConfig(normalised, clamp(volume, 0f, 10f), clamp(pitch, 0.5f, 2.0f));
    }

    /** True when the raw value looks like the old enum constant name, for a helpful warning. */
    public static boolean looksLikeEnumName(String key) {
        // This checks the raw value, so ENTITY_EXPERIENCE_ORB_PICKUP matches, while any key
        // containing a dot does not.
        return key != null && key.indexOf('_') >= 0 && key.indexOf('.') < 0;
    }

    /** Play the sound to one player. */
    public void play(Player player) {
        player.playSound(player.getLocation(), key, volume, pitch);
    }

    private static float clamp(float value, float min, float max) {
        // NaN or infinity becomes 1.0, which lies inside both ranges, instead of being clamped.
        if (!Float.isFinite(value)) {
            return 1.0f;
        }
        return Math.min(max, Math.max(min, value));
    }
}
