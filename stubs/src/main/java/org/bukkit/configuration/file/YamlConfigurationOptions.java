// Stand-in for the Bukkit server API (org.bukkit.configuration.file): only what WorldSlim and the stand-in server call.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private boolean parseComments = true;

    public boolean parseComments() {
        return parseComments;
    }

    public YamlConfigurationOptions parseComments(boolean value) {
        parseComments = value;
        return this;
    }
}
