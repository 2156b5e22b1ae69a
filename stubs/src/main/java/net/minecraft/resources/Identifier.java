// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.resources;

import java.util.regex.Pattern;

/** namespace:path; the namespace defaults to minecraft. */
public final class Identifier {
    private static final Pattern NS = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9/._-]+");
    private final String namespace, path;

    private Identifier(String namespace, String path) { this.namespace = namespace; this.path = path; }

    public static Identifier tryParse(String s) {
        int i = s.indexOf(':');
        // A leading colon leaves an empty namespace, which fails here; Minecraft treats it as
        // minecraft.
        String ns = i < 0 ? "minecraft" : s.substring(0, i);
        String path = i < 0 ? s : s.substring(i + 1);
        return NS.matcher(ns).matches() && PATH.matcher(path).matches() ? new Identifier(ns, path) : null;
    }

    public static Identifier parse(String s) {
        Identifier id = tryParse(s);
        if (id == null) throw new IllegalArgumentException("Non [a-z0-9/._-] character in id: " + s);
        return id;
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }
    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) { return o instanceof Identifier r && r.toString().equals(toString()); }
    @Override public int hashCode() { return toString().hashCode(); }
}
