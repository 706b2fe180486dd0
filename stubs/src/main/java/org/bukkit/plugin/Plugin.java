// Stand-in for the Paper server API (stubs/): only the members HorizonsEconomy calls.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    String getName();
    PluginDescriptionFile getDescription();
    File getDataFolder();
    Logger getLogger();
    boolean isEnabled();
}
