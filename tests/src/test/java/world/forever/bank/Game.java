/*
 * Runs stubs/start as a child process in a per-test game directory and drives it like a console.
 * send writes lines to its stdin, while two daemon threads collect stdout and stderr into lists.
 * await, awaitLog and awaitFile poll those lists or files every 50 ms for up to 30 seconds, then
 * fail with both transcripts. config or write must come before start, which resets the collected
 * output. close force-kills the host and every descendant recorded for it, including those kept by
 * kill.
 */
package world.forever.bank;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

/** One run of stubs/start (the stand-in host with the built mod jar) in a game directory, driven by console lines. */
final class Game implements AutoCloseable {
    /**
     * Tests run from the tests directory, so its parent is the root that holds stubs/.
     */
    static final Path ROOT = Path.of("..").toAbsolutePath().normalize();
    static final String SIDECAR = ROOT.resolve("stubs/sidecar").toString();
    final Path dir;
    private final List<String> out = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private final List<ProcessHandle> children = new ArrayList<>();
    private Process proc;
    private Writer in;
    /**
     * Index just past the last console line that await matched. Later awaits only scan newer
     * lines, so one line satisfies at most one await, and awaits must follow output order.
     */
    private int cursor;

    Game(Path dir) { this.dir = dir; }

    /**
     * Name-based UUID of "OfflinePlayer:" plus the name with dashes removed, the form player ids
     * take in outbox taint records.
     */
    static String hex(String player) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    /** Writes a file under the game directory. */
    Game write(String rel, String text) throws IOException {
        Path f = dir.resolve(rel);
        Files.createDirectories(f.getParent());
        Files.writeString(f, text);
        return this;
    }

    /** config/forever-bank.json with the sidecar replacement and these extra settings ("key": value, ...). */
    Game config(String extra) throws IOException {
        // extra is spliced in raw, so it must already be valid JSON members; an empty string gives
        // a config holding only sidecarBinary.
        return write("config/forever-bank.json", "{\"sidecarBinary\": \"" + SIDECAR + "\"" + (extra.isEmpty() ? "" : ", " + extra) + "}");
    }

    Game start(String... mode) throws IOException {
        List<String> cmd = new ArrayList<>(List.of(ROOT.resolve("stubs/start").toString()));
        // With no arguments the host starts as "server"; other tests pass a mode plus a player
        // name.
        cmd.addAll(mode.length == 0 ? List.of("server") : List.of(mode));
        out.clear();
        log.clear();
        // Resetting output and cursor lets a restarted run start clean, so lines from a previous
        // run never match.
        cursor = 0;
        proc = new ProcessBuilder(cmd).directory(dir.toFile()).start();
        in = new java.io.OutputStreamWriter(proc.getOutputStream(), StandardCharsets.UTF_8);
        pump(proc.getInputStream(), out);
        pump(proc.getErrorStream(), log);
        return this;
    }

    private static void pump(InputStream s, List<String> into) {
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(s, StandardCharsets.UTF_8))) {
                // Appends under the list's own lock, the same lock the probes take, because
                // ArrayList is not thread-safe.
                for (String l; (l = r.readLine()) != null; ) synchronized (into) { into.add(l); }
            } catch (IOException ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    Game send(String... lines) throws IOException {
        // All lines are written before a single flush, so the host receives them together and in
        // order.
        for (String l : lines) in.write(l + "\n");
        in.flush();
        return this;
    }

    /** Waits for a console line containing text after the last one awaited; returns it. */
    String await(String text) {
        return waitFor("console line \"" + text + "\"", () -> {
            synchronized (out) {
                for (int i = cursor; i < out.size(); i++) if (out.get(i).contains(text)) { cursor = i + 1; return out.get(i); }
                return null;
            }
        });
    }

    /** Waits for a log (stderr) line containing text. */
    String awaitLog(String text) {
        return waitFor("log line \"" + text + "\"", () -> {
            // Keeps no cursor and scans the whole log, so a matching line satisfies any number of
            // awaitLog calls.
            synchronized (log) { return log.stream().filter(l -> l.contains(text)).findFirst().orElse(null); }
        });
    }

    /** Waits until the file under the game directory contains text; returns the whole file. */
    String awaitFile(String rel, String text) {
        return waitFor(rel + " holding \"" + text + "\"", () -> {
            // A missing or unreadable file counts as "not yet", so a file can be awaited before
            // the host creates it.
            try { String s = Files.readString(dir.resolve(rel)); return s.contains(text) ? s : null; } catch (IOException e) { return null; }
        });
    }

    boolean saw(String text) {
        // Ignores the cursor and scans everything since start, which makes it suitable for
        // asserting that a line never appeared.
        synchronized (out) { return out.stream().anyMatch(l -> l.contains(text)); }
    }

    private String waitFor(String what, Supplier<String> probe) {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            String s = probe.get();
            if (s != null) return s;
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // Holds both locks so the failure message is a consistent snapshot; fail throws, so the
        // return below is never reached.
        synchronized (out) { synchronized (log) { fail("no " + what + "\n--- console\n" + String.join("\n", out) + "\n--- log\n" + String.join("\n", log)); } }
        return null;
    }

    /** Console stop; waits for the host to exit. */
    void stop() throws Exception {
        send("stop");
        if (!proc.waitFor(30, java.util.concurrent.TimeUnit.SECONDS)) fail("the host did not stop");
    }

    /** Kills the host as a crash would, leaving its sidecar running. */
    void kill() throws Exception {
        // Descendants must be recorded while the host is alive, because afterwards they can no
        // longer be found through it; close kills them later.
        proc.descendants().forEach(children::add);
        proc.destroyForcibly().waitFor();
    }

    @Override
    public void close() {
        if (proc != null) {
            proc.descendants().forEach(children::add);
            proc.destroyForcibly();
        }
        children.forEach(ProcessHandle::destroyForcibly);
    }
}
