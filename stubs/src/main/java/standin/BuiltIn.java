// Stand-in server: the plug-ins present by default (Vault, PlaceholderAPI).
package standin;

import org.bukkit.plugin.java.JavaPlugin;

/** An empty plug-in that only has to be there under its name. */
public final class BuiltIn extends JavaPlugin {
}
