// Stand-in for the Paper server API (stubs/): only the members HorizonsEconomy calls.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private String header;
    private boolean copyDefaults;

    /** Written as "# " lines at the top of the saved file. */
    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    /** When set, saving writes the defaults' values for paths not set here. */
    public YamlConfigurationOptions copyDefaults(boolean copy) {
        copyDefaults = copy;
        return this;
    }

    public String header() { return header; }
    public boolean copyDefaults() { return copyDefaults; }
}
