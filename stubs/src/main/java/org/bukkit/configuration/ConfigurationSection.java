// Stand-in for the Bukkit server API (org.bukkit.configuration): only what WorldSlim and the stand-in server call.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * Declares only part of Bukkit's ConfigurationSection, so code that calls other members of the
 * real interface will not compile here.
 */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    boolean contains(String path, boolean ignoreDefault);

    Object get(String path);

    void set(String path, Object value);

    boolean isConfigurationSection(String path);

    ConfigurationSection getConfigurationSection(String path);

    int getInt(String path, int def);

    long getLong(String path, long def);

    boolean getBoolean(String path, boolean def);

    String getString(String path, String def);

    List<String> getStringList(String path);

    List<String> getComments(String path);

    List<String> getInlineComments(String path);

    void setComments(String path, List<String> comments);

    void setInlineComments(String path, List<String> comments);
}
