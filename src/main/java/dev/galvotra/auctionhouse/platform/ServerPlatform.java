package dev.galvotra.auctionhouse.platform;

import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * What the running server offers: Folia's regionised threading and Paper's native item bytes.
 * Detected once at start; a platform with either answer can also be built directly.
 */
public final class ServerPlatform {

    private final boolean regionised;
    private final boolean nativeItemBytes;

    public ServerPlatform(boolean regionised, boolean nativeItemBytes) {
        this.regionised = regionised;
        this.nativeItemBytes = nativeItemBytes;
    }

    /** Looks for Folia's region server class and Paper's {@code ItemStack#serializeAsBytes}. */
    public static ServerPlatform detect() {
        boolean folia;
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            folia = true;
        } catch (ClassNotFoundException ex) {
            folia = false;
        }
        boolean paperBytes;
        try {
            ItemStack.class.getMethod("serializeAsBytes");
            paperBytes = true;
        } catch (NoSuchMethodException ex) {
            paperBytes = false;
        }
        return new ServerPlatform(folia, paperBytes);
    }

    /** True on Folia, where work must run on the region that owns it. */
    public boolean isRegionised() {
        return regionised;
    }

    /** True where items can be stored with Paper's {@code ItemStack#serializeAsBytes}. */
    public boolean hasNativeItemBytes() {
        return nativeItemBytes;
    }

    /** The version from the plug-in's plugin.yml. */
    public static String pluginVersion(Plugin plugin) {
        return plugin.getDescription().getVersion();
    }
}
