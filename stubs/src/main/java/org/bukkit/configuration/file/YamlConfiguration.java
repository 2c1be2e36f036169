// Stand-in for the Bukkit server API (org.bukkit.configuration.file): only what WorldSlim and the stand-in server call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() {
        return options;
    }

    /** A missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
            return config;
        } catch (Exception e) {
            if (file.exists()) {
                // Bukkit logs this failure through its logger rather than standard error.
                System.err.println("Cannot load " + file + ": " + e);
            }
            return new YamlConfiguration();
        }
    }

    /** Builds plain Java values (scalars, lists) out of composed nodes. */
    private static final class Values extends SafeConstructor {
        Values(LoaderOptions options) {
            super(options);
        }

        Object build(Node node) {
            return constructObject(node);
        }
    }

    @Override
    public void loadFromString(String contents) {
        getKeys(false).forEach(key -> set(key, null));
        LoaderOptions loader = new LoaderOptions();
        loader.setProcessComments(options.parseComments());
        Node root = new Yaml(loader).compose(new StringReader(contents));
        if (root == null) {
            return;
        }
        if (!(root instanceof MappingNode map)) {
            // Bukkit reports this and any parse error as InvalidConfigurationException; here a
            // YAMLException propagates.
            throw new YAMLException("Top level is not a mapping");
        }
        read(map, "", new Values(loader));
    }

    private void read(MappingNode node, String prefix, Values values) {
        for (NodeTuple t : node.getValue()) {
            Node k = t.getKeyNode();
            Node v = t.getValueNode();
            String path = prefix + (k instanceof ScalarNode s ? s.getValue() : String.valueOf(values.build(k)));
            if (v instanceof MappingNode m) {
                set(path, new LinkedHashMap<>());
                read(m, path + ".", values);
            } else {
                set(path, values.build(v));
            }
            setComments(path, text(k.getBlockComments()));
            List<String> inline = text(k.getInLineComments());
            inline.addAll(text(v.getInLineComments()));
            setInlineComments(path, inline);
        }
    }

    /** Comment text without '#' and one following space; a blank line is null. */
    private static List<String> text(List<CommentLine> lines) {
        List<String> out = new ArrayList<>();
        if (lines != null) {
            for (CommentLine c : lines) {
                String v = c.getValue();
                out.add(c.getCommentType() == CommentType.BLANK_LINE ? null : v.startsWith(" ") ? v.substring(1) : v);
            }
        }
        return out;
    }

    private static List<CommentLine> commentLines(List<String> text, CommentType type) {
        List<CommentLine> out = new ArrayList<>();
        for (String t : text) {
            out.add(t == null
                ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                : new CommentLine(null, null, t.isEmpty() ? "" : " " + t, type));
        }
        return out;
    }

    @Override
    public String saveToString() {
        if (getKeys(false).isEmpty()) {
            return "";
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        // Comments are always written here; Bukkit writes them only when options().parseComments()
        // is true and takes the indent from options().
        dumper.setProcessComments(true);
        Representer representer = new Representer(dumper);
        StringWriter out = new StringWriter();
        new Yaml(representer, dumper).serialize(write(this, representer), out);
        return out.toString();
    }

    private static MappingNode write(ConfigurationSection section, Representer representer) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            Node k = representer.represent(key);
            Node v = value instanceof ConfigurationSection s ? write(s, representer) : representer.represent(value);
            k.setBlockComments(commentLines(section.getComments(key), CommentType.BLOCK));
            (v instanceof ScalarNode ? v : k).setInLineComments(commentLines(section.getInlineComments(key), CommentType.IN_LINE));
            tuples.add(new NodeTuple(k, v));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }
}
