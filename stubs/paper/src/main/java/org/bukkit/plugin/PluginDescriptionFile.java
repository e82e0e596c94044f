// Stand-in for Bukkit's PluginDescriptionFile: what plugin.yml says about the plugin.
package org.bukkit.plugin;

public class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;

    /**
     * Takes name, main, version; Bukkit's constructor takes name, version, main.
     */
    public PluginDescriptionFile(String name, String main, String version) {
        this.name = name;
        this.main = main;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }
}
