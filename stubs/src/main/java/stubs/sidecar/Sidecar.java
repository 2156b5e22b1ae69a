// Stand-in replacement for the sidecar worker. The real worker is an outside program that is not
// available here; this one is written from the mod's side of the files only: it reads the
// sidecar.toml the mod writes (SidecarLauncher / MirrorLauncher), answers the hash-chained outbox
// lines (Outbox.lineFor) and appends the result lines the mod reads back (ResultsReader,
// Bank.handleResult).
package stubs.sidecar;

import com.google.gson.*;

import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;

public final class Sidecar {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String ZERO = "0".repeat(64);
    static final String[] ASSET = {"star", "scrap", "FC"};
    static FileChannel lockChannel; // held (static) for the life of the process

    /** A refused request: its message becomes the result line's "error". */
    static final class Fail extends RuntimeException { Fail(String m) { super(m); } }

    static final class Order {
        long id; String owner; int give; int want; long price; long remaining_milli;
    }

    /** Everything the worker remembers; rewritten atomically before each result line. */
    static final class State {
        long lastN;
        String lastLine;                                       // the last result line written
        Map<String, long[]> balances = new HashMap<>();        // player -> milli per asset 0,1,2
        Map<String, Map<String, Long>> items = new HashMap<>(); // player -> item id -> count
        Map<String, long[]> taint = new HashMap<>();           // player -> held milli per asset
        List<Order> orders = new ArrayList<>();                // open orders, by id
        long nextOrderId = 1;
        List<JsonObject> attestations = new ArrayList<>();
    }

    // ── config: just enough TOML for what the mod writes ───────────────────
    static final Map<String, Object> top = new HashMap<>();
    static final List<Map<String, Object>> profiles = new ArrayList<>();

    static void readToml(Path p) throws Exception {
        Map<String, Object> table = top;
        // Each line is parsed on its own, so a value that TOML lets span several lines is lost: an
        // array opened with [ on one line throws, and readToml drops that key, while its later
        // lines either hold no = and are skipped or are read as unrelated keys.
        for (String raw : Files.readAllLines(p, StandardCharsets.UTF_8)) {
            String l = raw.trim();
            if (l.isEmpty() || l.startsWith("#")) continue;
            if (l.startsWith("[[")) {
                table = new HashMap<>();  // entries of other arrays of tables are read and dropped
                if (l.replace(" ", "").startsWith("[[attest.profiles]]")) profiles.add(table);
            } else if (l.startsWith("[")) {
                table = new HashMap<>();  // [p2p] and anything spliced in: not used here
            } else {
                int eq = l.indexOf('=');
                if (eq < 0) continue;
                try { table.put(l.substring(0, eq).trim(), new Toml(l, eq + 1).value()); }
                catch (RuntimeException e) { /* a value this reader does not know: ignored */ }
            }
        }
    }

    static final class Toml {
        final String s; int i;
        Toml(String s, int i) { this.s = s; this.i = i; }
        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        Object value() {
            ws();
            char c = s.charAt(i);
            // A value that opens with three quotes, which TOML reads as a multi-line string up to
            // the closing triple quote, reads here as an empty string, because the second quote
            // ends the loop at once.
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch == '\\') {
                        ch = s.charAt(++i);
                        if (ch == 'n') ch = '\n'; else if (ch == 't') ch = '\t';
                    }
                    b.append(ch);
                }
                i++;
                return b.toString();
            }
            if (c == '\'') { int e = s.indexOf('\'', i + 1); String v = s.substring(i + 1, e); i = e + 1; return v; }
            if (c == '[') {
                List<Object> a = new ArrayList<>();
                i++; ws();
                while (s.charAt(i) != ']') {
                    a.add(value()); ws();
                    if (s.charAt(i) == ',') { i++; ws(); }
                }
                i++;
                return a;
            }
            // Only decimal integers and true/false are read as bare values. A float such as 1.5, a
            // hex integer such as 0xff, a date, inf or an inline table makes this throw, and
            // readToml then drops the key, while TOML accepts all of them.
            int st = i;
            while (i < s.length() && "+-_0123456789abcdefghijklmnopqrstuvwxyz.".indexOf(s.charAt(i)) >= 0) i++;
            String w = s.substring(st, i);
            if (w.equals("true") || w.equals("false")) return Boolean.parseBoolean(w);
            return Long.parseLong(w.replace("_", ""));
        }
    }

    // ── main ─────────────────────────────────────────────────────────────────
    public static void main(String[] args) throws Exception {
        String cfg = System.getenv("FOREVER_CONFIG");
        if (cfg == null || cfg.isBlank()) { System.err.println("FOREVER_CONFIG is not set"); System.exit(2); }
        readToml(Path.of(cfg));
        Path data = Path.of(need("data_dir"));
        Files.createDirectories(data);
        // One worker per data_dir: a second one waits here until the first has stopped.
        lockChannel = FileChannel.open(data.resolve("sidecar.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        lockChannel.lock();
        Path idFile = data.resolve("endpoint_id");
        if (!Files.exists(idFile)) {
            byte[] b = new byte[32];
            new SecureRandom().nextBytes(b);
            Files.writeString(idFile, HexFormat.of().formatHex(b));
        }
        String role = (String) top.getOrDefault("role", "primary");
        System.out.println("sidecar stand-in started: world_id=" + top.get("world_id") + " role=" + role
            + " endpoint_id=" + Files.readString(idFile).trim());
        if (role.equals("mirror")) for (;;) Thread.sleep(60_000);
        new Sidecar(data, Path.of(need("outbox_path")), Path.of(need("results_path"))).run();
    }

    static String need(String key) {
        if (top.get(key) instanceof String v) return v;
        throw new IllegalStateException("sidecar.toml has no string `" + key + "`");
    }

    final Path ledger, outbox, results;
    State st;
    String saved;          // the ledger text last written: the state to fall back to on a refusal
    long offset;           // outbox bytes consumed (complete lines only)
    String prev = ZERO;    // hash of the previous outbox line

    Sidecar(Path data, Path outbox, Path results) throws Exception {
        this.ledger = data.resolve("sidecar-ledger.json");
        this.outbox = outbox;
        this.results = results;
        saved = Files.exists(ledger) ? Files.readString(ledger) : GSON.toJson(new State());
        st = GSON.fromJson(saved, State.class);
    }

    void run() throws Exception {
        repairResults();
        for (;;) {
            poll();
            Thread.sleep(100);
        }
    }

    /** The ledger is written before its result line; put back a result line a crash lost. */
    void repairResults() throws Exception {
        if (st.lastLine == null) return;
        String text = Files.exists(results) ? Files.readString(results) : "";
        String head = text, pre = "";
        if (!text.isEmpty() && !text.endsWith("\n")) pre = "\n"; // a torn last line is cut off by our newline
        else if (!text.isEmpty()) head = text.substring(0, text.length() - 1);
        String last = head.substring(head.lastIndexOf('\n') + 1).trim();
        long n = -1;
        try { n = JsonParser.parseString(last).getAsJsonObject().get("n").getAsLong(); } catch (Exception ignored) {}
        if (n == st.lastN && pre.isEmpty()) return;
        appendResult(n == st.lastN ? "\n" : pre + st.lastLine + "\n");
    }

    void poll() throws Exception {
        if (!Files.exists(outbox)) return;
        byte[] buf;
        try (RandomAccessFile f = new RandomAccessFile(outbox.toFile(), "r")) {
            long len = f.length();
            if (len < offset) { offset = 0; prev = ZERO; }  // replaced file: read it again from the start
            if (len == offset) return;
            buf = new byte[(int) Math.min(len - offset, 4L << 20)];
            f.seek(offset);
            f.readFully(buf);
        }
        int start = 0;
        for (int i = 0; i < buf.length; i++) {
            if (buf[i] != '\n') continue;
            String line = new String(buf, start, i - start, StandardCharsets.UTF_8).trim();
            start = i + 1;
            if (!line.isEmpty()) handleLine(line);
        }
        offset += start; // a partial last line stays unread until its newline arrives
    }

    void handleLine(String line) throws Exception {
        JsonObject env;
        long n;
        try { env = JsonParser.parseString(line).getAsJsonObject(); n = env.get("n").getAsLong(); }
        catch (Exception e) { System.out.println("unreadable outbox line skipped: " + line); return; }
        int b = line.indexOf("\"body\":"), h = line.lastIndexOf(",\"hash\":\"");
        String bodyText = b < 0 || h < b ? "" : line.substring(b + 7, h);
        String claimed = env.has("hash") ? env.get("hash").getAsString() : "";
        boolean chained = env.has("prev") && env.get("prev").getAsString().equals(prev)
            && sha256Hex(prev + bodyText).equals(claimed);
        prev = claimed;
        if (n <= st.lastN) return; // answered before a restart
        JsonObject r = new JsonObject();
        r.addProperty("n", n);
        try {
            if (!chained) throw new Fail("outbox hash mismatch");
            JsonElement res = apply(env.getAsJsonObject("body"));
            r.addProperty("ok", true);
            r.add("result", res);
        } catch (Exception e) {
            st = GSON.fromJson(saved, State.class); // a refused request changes nothing
            r.addProperty("ok", false);
            r.addProperty("error", e instanceof Fail ? e.getMessage() : e.toString());
        }
        st.lastN = n;
        st.lastLine = GSON.toJson(r);
        saved = GSON.toJson(st);
        Path tmp = ledger.resolveSibling("sidecar-ledger.json.tmp");
        try (FileChannel ch = FileChannel.open(tmp, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            ch.write(ByteBuffer.wrap(saved.getBytes(StandardCharsets.UTF_8)));
            ch.force(true);
        }
        Files.move(tmp, ledger, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        appendResult(st.lastLine + "\n");
    }

    void appendResult(String text) throws Exception {
        try (FileChannel ch = FileChannel.open(results, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
            ch.write(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)));
            ch.force(false);
        }
    }

    // ── requests ─────────────────────────────────────────────────────────────
    JsonElement apply(JsonObject b) {
        String type = str(b, "type");
        JsonObject out = new JsonObject();
        switch (type) {
            case "deposit" -> {
                String p = str(b, "player");
                long dia = nonNeg(b, "dia"), nsc = nonNeg(b, "nsc"), count = nonNeg(b, "count");
                long[] hold = st.taint.computeIfAbsent(p, k -> new long[3]);
                long rd = Math.min(dia, hold[0] / 1000), rn = Math.min(nsc, hold[1] / 1000);
                hold[0] -= rd * 1000;
                hold[1] -= rn * 1000;
                credit(p, 0, Math.multiplyExact(dia - rd, 1000L));
                credit(p, 1, Math.multiplyExact(nsc - rn, 1000L));
                if (b.has("item") && count > 0) st.items.computeIfAbsent(p, k -> new HashMap<>()).merge(str(b, "item"), count, Math::addExact);
                out.addProperty("return_dia", rd);
                out.addProperty("return_nsc", rn);
            }
            case "redeem" -> {
                String p = str(b, "player");
                long count = nonNeg(b, "count");
                debit(p, 0, Math.multiplyExact(nonNeg(b, "dia"), 1000L));
                debit(p, 1, Math.multiplyExact(nonNeg(b, "nsc"), 1000L));
                if (b.has("item") && count > 0) {
                    String item = str(b, "item");
                    Map<String, Long> m = st.items.computeIfAbsent(p, k -> new HashMap<>());
                    long have = m.getOrDefault(item, 0L);
                    if (have < count) throw new Fail("insufficient balance: have " + have + " " + item + ", need " + count);
                    m.put(item, have - count);
                }
            }
            case "pay" -> {
                int a = asset(b, "asset");
                long milli = positive(b, "milli");
                debit(str(b, "from"), a, milli);
                credit(str(b, "to"), a, milli);
            }
            case "offer" -> {
                String p = str(b, "player");
                int give = asset(b, "give"), want = asset(b, "want");
                if (give == want) throw new Fail("an offer must give and want different assets");
                long price = positive(b, "price"), milli = positive(b, "milli");
                debit(p, give, milli);
                Order o = new Order();
                o.id = st.nextOrderId++; o.owner = p; o.give = give; o.want = want; o.price = price; o.remaining_milli = milli;
                st.orders.add(o);
                return GSON.toJsonTree(o);
            }
            case "fill" -> {
                String p = str(b, "player");
                Order o = order(b);
                long milli = positive(b, "milli");
                if (milli > o.remaining_milli) throw new Fail("fill of " + fmt(milli) + " exceeds the remaining " + fmt(o.remaining_milli));
                long cost = BigInteger.valueOf(milli).multiply(BigInteger.valueOf(o.price)).divide(BigInteger.valueOf(1000)).longValueExact();
                debit(p, o.want, cost);
                credit(o.owner, o.want, cost);
                credit(p, o.give, milli);
                o.remaining_milli -= milli;
                if (o.remaining_milli == 0) st.orders.remove(o);
                out.addProperty("order_id", o.id);
                out.addProperty("filled_milli", milli);
                out.addProperty("paid_milli", cost);
            }
            case "cancel" -> {
                Order o = order(b);
                if (!o.owner.equals(str(b, "player"))) throw new Fail("only the owner can cancel order #" + o.id);
                credit(o.owner, o.give, o.remaining_milli);
                st.orders.remove(o);
                out.addProperty("refunded_milli", o.remaining_milli);
            }
            case "balance" -> {
                long[] m = st.balances.getOrDefault(str(b, "player"), new long[3]);
                out.addProperty("dia_milli", m[0]);
                out.addProperty("nsc_milli", m[1]);
                out.addProperty("fc_milli", m[2]);
            }
            case "orders" -> {
                str(b, "asker");
                JsonArray a = new JsonArray();
                st.orders.stream().sorted((x, y) -> Long.compare(x.id, y.id)).forEach(o -> a.add(GSON.toJsonTree(o)));
                return a;
            }
            case "taint" -> {
                String p = str(b, "player");
                int a = asset(b, "asset");
                long milli = positive(b, "milli");
                long[] hold = st.taint.computeIfAbsent(p, k -> new long[3]);
                hold[a] = Math.addExact(hold[a], milli);
            }
            case "attest" -> {
                String ns = str(b, "ns"), kind = str(b, "kind"), value = str(b, "value");
                List<Map<String, Object>> inNs = profiles.stream().filter(x -> ns.equals(x.get("ns"))).toList();
                if (inNs.isEmpty()) throw new Fail("unknown namespace `" + ns + "`");
                List<Map<String, Object>> ofKind = inNs.stream()
                    .filter(x -> x.get("kinds") instanceof List<?> k && k.contains(kind)).toList();
                if (ofKind.isEmpty()) throw new Fail("unknown variant `" + kind + "`");
                long max = ofKind.stream().mapToLong(x -> x.get("max_value_len") instanceof Long m ? m : Long.MAX_VALUE).max().getAsLong();
                // Length in UTF-8 bytes (the mod's values are ids and hex hashes, so bytes = chars).
                if (value.getBytes(StandardCharsets.UTF_8).length > max) throw new Fail("value longer than " + max);
                JsonObject rec = new JsonObject();
                for (String k : new String[] {"ns", "kind", "subject", "value", "tick"}) if (b.has(k)) rec.add(k, b.get(k));
                st.attestations.add(rec);
            }
            default -> throw new Fail("unknown request type `" + type + "`");
        }
        return out;
    }

    void credit(String p, int asset, long milli) {
        long[] m = st.balances.computeIfAbsent(p, k -> new long[3]);
        m[asset] = Math.addExact(m[asset], milli);
    }

    /** Takes milli of an asset from p, or refuses when p has less. */
    void debit(String p, int asset, long milli) {
        if (milli == 0) return;
        long[] m = st.balances.computeIfAbsent(p, k -> new long[3]);
        if (m[asset] < milli)
            throw new Fail("insufficient balance: have " + fmt(m[asset]) + " " + ASSET[asset] + ", need " + fmt(milli));
        m[asset] -= milli;
    }

    Order order(JsonObject b) {
        long id = b.has("order_id") ? b.get("order_id").getAsLong() : -1;
        return st.orders.stream().filter(o -> o.id == id).findFirst().orElseThrow(() -> new Fail("no such order #" + id));
    }

    static String str(JsonObject b, String k) {
        if (!b.has(k) || b.get(k).isJsonNull()) throw new Fail("missing field `" + k + "`");
        return b.get(k).getAsString();
    }

    static long nonNeg(JsonObject b, String k) {
        long v = b.has(k) ? b.get(k).getAsLong() : 0;
        if (v < 0) throw new Fail(k + " must not be negative");
        return v;
    }

    static long positive(JsonObject b, String k) {
        long v = nonNeg(b, k);
        if (v == 0) throw new Fail(k + " must be positive");
        return v;
    }

    static int asset(JsonObject b, String k) {
        long a = Long.parseLong(str(b, k));
        if (a < 0 || a > 2) throw new Fail("unknown asset " + a);
        return (int) a;
    }

    /** 1500 milli → "1.5", as the mod shows amounts. */
    static String fmt(long milli) {
        return BigDecimal.valueOf(milli).movePointLeft(3).stripTrailingZeros().toPlainString();
    }

    static String sha256Hex(String s) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }
}
