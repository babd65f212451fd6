// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: only what the mod uses.
package net.minecraft.network.chat;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import net.minecraft.ChatFormatting;

/** A literal or translatable text with appended parts; styles are accepted and not drawn. */
public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String literal, String key) {
        this.literal = literal;
        this.key = key;
    }

    /** Appends a text. */
    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** Appends a literal text. */
    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    /** Applies a colour (not drawn by the stand-in). */
    public MutableComponent withStyle(ChatFormatting format) {
        return this;
    }

    /** Applies colours (not drawn by the stand-in). */
    public MutableComponent withStyle(ChatFormatting... formats) {
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(literal != null ? literal : Lang.TABLE.getOrDefault(key, key));
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Compares literal, key and siblings only, as no style is stored; the game's
        // MutableComponent also compares style, so texts that differ only in colour are equal here
        // but not there.
        return o instanceof MutableComponent c && Objects.equals(c.literal, literal) && Objects.equals(c.key, key)
                && c.siblings.equals(siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(literal, key, siblings);
    }

    @Override
    public String toString() {
        // Gives the plain text, unlike the game's MutableComponent, whose toString shows its
        // contents, siblings and style in a debug form.
        return getString();
    }

    /** Stand-in helper: the en_us language table, read once from the class path. */
    private static final class Lang {
        static final Map<String, String> TABLE = load();

        private static Map<String, String> load() {
            Map<String, String> table = new HashMap<>();
            try {
                Enumeration<URL> roots = MutableComponent.class.getClassLoader().getResources("assets");
                while (roots.hasMoreElements()) {
                    URL root = roots.nextElement();
                    if ("file".equals(root.getProtocol())) {
                        try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(Paths.get(root.toURI()))) {
                            for (Path ns : namespaces) {
                                Path file = ns.resolve("lang/en_us.json");
                                if (Files.isRegularFile(file)) table.putAll(parse(Files.readString(file)));
                            }
                        }
                    } else if ("jar".equals(root.getProtocol())) {
                        JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                        for (JarEntry entry : Collections.list(jar.entries())) {
                            if (entry.getName().matches("assets/[^/]+/lang/en_us\\.json")) {
                                try (InputStream in = jar.getInputStream(entry)) {
                                    table.putAll(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                                }
                            }
                        }
                    }
                }
            } catch (IOException | java.net.URISyntaxException e) {
                throw new IllegalStateException("Cannot read the language files", e);
            }
            return table;
        }

        /** Reads a flat JSON object of strings. */
        static Map<String, String> parse(String json) {
            Map<String, String> out = new HashMap<>();
            int[] at = {skip(json, 0)};
            expect(json, at, '{');
            if (json.charAt(skip(json, at[0])) == '}') return out;
            while (true) {
                String k = string(json, at);
                expect(json, at, ':');
                out.put(k, string(json, at));
                at[0] = skip(json, at[0]);
                char c = json.charAt(at[0]++);
                if (c == '}') return out;
                if (c != ',') throw new IllegalArgumentException("Expected , or } at " + (at[0] - 1));
            }
        }

        private static int skip(String s, int i) {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            return i;
        }

        private static void expect(String s, int[] at, char c) {
            at[0] = skip(s, at[0]);
            if (s.charAt(at[0]) != c) throw new IllegalArgumentException("Expected " + c + " at " + at[0]);
            at[0]++;
        }

        private static String string(String s, int[] at) {
            expect(s, at, '"');
            StringBuilder out = new StringBuilder();
            for (char c = s.charAt(at[0]++); c != '"'; c = s.charAt(at[0]++)) {
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = s.charAt(at[0]++);
                switch (e) {
                    case 'n' -> out.append('\n');
                    case 't' -> out.append('\t');
                    case 'r' -> out.append('\r');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> {
                        out.append((char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16));
                        at[0] += 4;
                    }
                    default -> out.append(e);
                }
            }
            return out.toString();
        }
    }
}
