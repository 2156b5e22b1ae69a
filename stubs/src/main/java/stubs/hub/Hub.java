// Stand-in replacement for the Swapstone hub (an outside server that cannot be had), written from
// the calls the mod's singleplayer bridge makes (src/main/java/world/forever/bank/SpBridge.kt),
// plus one app-side call, POST /api/app/send, so a person can queue deliveries by hand.
package stubs.hub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Hub {
    /** Everything the hub knows; written to the state file as pretty-printed JSON. */
    static final class State {
        Map<String, String> challenges = new LinkedHashMap<>();   // code -> serverId
        Map<String, Account> accounts = new LinkedHashMap<>();    // player name -> account
    }

    static final class Account {
        String uuid;
        String token;
        Map<String, Integer> items = new LinkedHashMap<>();       // item id -> credited count
        List<Delivery> deliveries = new ArrayList<>();
        List<JsonObject> facts = new ArrayList<>();               // {id, kind, value, tick}
        List<String> depositIds = new ArrayList<>();              // deposits already credited
    }

    record Delivery(String id, String item, int count) {}

    /** An answer other than 200: the status and the error text sent back. */
    @SuppressWarnings("serial")
    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String msg) { super(msg); this.status = status; }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final SecureRandom RNG = new SecureRandom();

    private final Path file;
    private final State st;

    Hub(Path file) throws IOException {
        this.file = file;
        State s = Files.exists(file) ? GSON.fromJson(Files.readString(file), State.class) : null;
        this.st = s != null ? s : new State();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: Hub PORT [STATE_FILE]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path file = Path.of(args.length > 1 ? args[1] : "hub-state.json").toAbsolutePath();
        Hub hub = new Hub(file);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", hub::handle);
        server.start();
        System.out.println("Swapstone hub stand-in listening on http://127.0.0.1:" + port + " (state: " + file + ")");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JsonObject out;
        try {
            out = route(ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), ex);
        } catch (Fail f) {
            status = f.status;
            out = obj("error", f.getMessage());
        } catch (Exception e) {
            status = 500;
            out = obj("error", "hub error: " + e);
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("content-type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private JsonObject route(String call, HttpExchange ex) throws IOException {
        switch (call) {
            case "POST /api/sp/challenge": {
                String code = str(body(ex), "code");
                String serverId = hex(16);
                st.challenges.put(code, serverId);
                save();
                return obj("serverId", serverId);
            }
            case "POST /api/sp/link": {
                JsonObject b = body(ex);
                String code = str(b, "code"), name = str(b, "name"), serverId = str(b, "serverId");
                if (!serverId.equals(st.challenges.get(code)))
                    throw new Fail(403, "that code has no open challenge for this serverId");
                st.challenges.remove(code);
                Account a = st.accounts.computeIfAbsent(name, n -> new Account());
                a.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
                a.token = hex(32);
                save();
                return GSON.toJsonTree(Map.of("token", a.token, "uuid", a.uuid, "name", name)).getAsJsonObject();
            }
            case "POST /api/sp/deposit": {
                Account a = account(ex);
                JsonObject b = body(ex);
                String id = str(b, "id");
                if (!(b.get("items") instanceof JsonArray arr) || arr.isEmpty())
                    throw new Fail(400, "items must be a non-empty array");
                Map<String, Integer> add = new LinkedHashMap<>();
                for (JsonElement e : arr) {
                    if (!e.isJsonObject()) throw new Fail(400, "each item must be an object {item, count}");
                    add.merge(str(e.getAsJsonObject(), "item"), count(e.getAsJsonObject()), Math::addExact);
                }
                if (!a.depositIds.contains(id)) {
                    add.forEach((item, n) -> a.items.merge(item, n, Math::addExact));
                    a.depositIds.add(id);
                    save();
                }
                return obj("ok", true);
            }
            case "POST /api/sp/fact": {
                Account a = account(ex);
                JsonObject b = body(ex);
                String id = str(b, "id");
                str(b, "kind");
                if (a.facts.stream().noneMatch(f -> id.equals(f.get("id").getAsString()))) {
                    JsonObject f = new JsonObject();
                    for (String k : new String[] {"id", "kind", "value", "tick"})
                        if (b.has(k)) f.add(k, b.get(k));
                    a.facts.add(f);
                    save();
                }
                return obj("ok", true);
            }
            case "GET /api/sp/deliveries":
                return obj("deliveries", account(ex).deliveries);
            case "POST /api/sp/ack": {
                Account a = account(ex);
                if (!(body(ex).get("ids") instanceof JsonArray ids)) throw new Fail(400, "ids must be an array");
                List<String> gone = new ArrayList<>();
                for (JsonElement e : ids) {
                    if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) throw new Fail(400, "ids must be strings");
                    gone.add(e.getAsString());
                }
                if (a.deliveries.removeIf(d -> gone.contains(d.id()))) save();
                return obj("ok", true);
            }
            case "POST /api/app/send": {
                JsonObject b = body(ex);
                String name = str(b, "name"), item = str(b, "item");
                int n = count(b);
                Account a = st.accounts.get(name);
                if (a == null) throw new Fail(404, "no account named " + name);
                int held = a.items.getOrDefault(item, 0);
                if (held < n) throw new Fail(400, "not enough " + item + ": " + name + " holds " + held);
                if (held == n) a.items.remove(item); else a.items.put(item, held - n);
                String id = hex(16);
                a.deliveries.add(new Delivery(id, item, n));
                save();
                return obj("id", id);
            }
            default:
                throw new Fail(404, "no such endpoint: " + call);
        }
    }

    /** The account whose token is in the bearer header. */
    private Account account(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("authorization");
        if (h != null && h.startsWith("Bearer ")) {
            String t = h.substring(7).trim();
            for (Account a : st.accounts.values()) if (t.equals(a.token)) return a;
        }
        throw new Fail(401, "unknown token");
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail(400, "the body must be a JSON object");
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString() || e.getAsString().isEmpty())
            throw new Fail(400, key + " must be a non-empty string");
        return e.getAsString();
    }

    private static int count(JsonObject o) {
        JsonElement e = o.get("count");
        int n = 0;
        try {
            if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber())
                n = new BigDecimal(e.getAsString()).intValueExact();
        } catch (ArithmeticException | NumberFormatException ignored) {
            n = 0;
        }
        if (n <= 0) throw new Fail(400, "count must be a positive int");
        return n;
    }

    private static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, GSON.toJsonTree(value));
        return o;
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RNG.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** Temp file, then an atomic move, so the state file is always whole. */
    private void save() throws IOException {
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, GSON.toJson(st) + "\n");
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
