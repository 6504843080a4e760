/*
 * Checks joining addresses against an AbuseIPDB API v2 service and reports chat floods, ping
 * floods and oversized books to it, for whichever host plugin feeds it events through Platform.
 * Login checks run on the caller's thread with a ten-minute score cache, while reports and manual
 * checks are queued on one worker thread. Settings layer config.properties in the data folder over
 * the copy shipped in the jar. start must run before report, check or stop, since it creates the
 * worker.
 */
package org.brivimex.mcsec.core;

import java.io.*;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/** MCSec on any host, with an AbuseIPDB API v2 service. */
public final class MCSecCore {

    public interface Platform { void info(String m); void warn(String m); File dataFolder(); String platformName(); }

    /** Sent as the AbuseIPDB category ids at the same index. */
    public static final List<String> CATEGORIES = List.of("spam", "bot", "ddos", "scan", "hacking", "exploit");
    /**
     * Index-aligned with CATEGORIES: "bot" at index 1 is sent as id 19.
     */
    private static final int[] CATEGORY_IDS = {10, 19, 4, 14, 15, 21};

    private final Platform platform;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    /**
     * Entries older than ten minutes are looked up again, and reload empties the map.
     */
    private final Map<InetAddress, long[]> scores = new ConcurrentHashMap<>(); // score, when looked up
    private final Map<InetAddress, Long> reported = new ConcurrentHashMap<>();
    /**
     * Player UUIDs key the chat counts and InetAddress keys the ping counts, so both share one
     * map.
     */
    private final Map<Object, int[]> floods = new ConcurrentHashMap<>(); // per player's chat or address's pings: minute, count
    private final Set<UUID> online = ConcurrentHashMap.newKeySet();
    private final AtomicInteger checked = new AtomicInteger(), refused = new AtomicInteger(),
            sent = new AtomicInteger(), failed = new AtomicInteger();
    /**
     * Swapped whole by reload and read on the worker thread.
     */
    private volatile Properties settings;
    private ExecutorService worker;

    public MCSecCore(Platform platform) { this.platform = platform; }

    public void start() {
        reload();
        worker = Executors.newSingleThreadExecutor();
        platform.info("MCSec runs on " + platform.platformName());
    }

    public void stop() {
        worker.shutdown();
        try {
            // Queued reports get up to five seconds, and shutdownNow then drops the rest.
            worker.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        worker.shutdownNow();
    }

    /** A key left out of config.properties takes the shipped value. */
    public void reload() {
        File file = new File(platform.dataFolder(), "config.properties");
        // The shipped file is copied out on first run and stays the defaults, so keys added later
        // still have a value.
        try (InputStream in = MCSecCore.class.getResourceAsStream("/config.properties")) {
            byte[] shipped = in.readAllBytes();
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), shipped);
            }
            Properties defaults = new Properties();
            defaults.load(new ByteArrayInputStream(shipped));
            Properties p = new Properties(defaults);
            try (Reader r = Files.newBufferedReader(file.toPath())) { p.load(r); }
            settings = p;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The next logins look up again under the new settings.
        scores.clear();
    }

    private String setting(String key) { return settings.getProperty(key).trim(); }
    private int number(String key) { return Integer.parseInt(setting(key)); }
    private boolean reporting() { return setting("reporting").equals("true") && !setting("api-key").isEmpty(); }

    /** Null, any-local, loopback, link-local, site-local or unique-local (fc00::/7). */
    private static boolean local(InetAddress a) {
        // fd12:: passes the last test, because 0xfd & 0xfe is 0xfc.
        return a == null || a.isAnyLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress()
                || a.isSiteLocalAddress() || a.getAddress().length == 16 && (a.getAddress()[0] & 0xfe) == 0xfc;
    }

    /**
     * Returns null to admit or the refusal message; local addresses are admitted and not counted.
     */
    public String onLogin(InetAddress address, String name) {
        if (local(address)) return null;
        long[] score = scores.get(address);
        // A miss blocks the calling thread on HTTP, bounded by the five-second timeouts.
        if (score == null || System.currentTimeMillis() - score[1] > 600_000) {
            try {
                scores.put(address, score = new long[]{lookup(address)[0], System.currentTimeMillis()});
            } catch (Exception e) {
                // Fails open: the player is admitted, nothing is cached and nothing is counted, so
                // the next login retries.
                platform.warn("Lookup of " + address.getHostAddress() + " failed, " + name + " let in: " + e);
                return null;
            }
        }
        checked.incrementAndGet();
        // A score equal to the limit counts as over: score 75 with block-score 75 refuses.
        if (score[0] < number("block-score")) return null;
        refused.incrementAndGet();
        platform.info("Refused " + name + " from " + address.getHostAddress() + ", abuse score " + score[0] + "%");
        return "Your address is listed for abuse (score " + score[0] + "%).";
    }

    public void onJoined(UUID player) { online.add(player); }

    public void onQuit(UUID player) {
        online.remove(player);
        // Drops the player's chat counter.
        floods.remove(player);
    }

    public void onPing(InetAddress address) {
        int limit = number("pings-per-minute");
        // Reports only on the ping that first passes the limit in a minute.
        if (address != null && flood(address, limit)) report(address, "ddos", "more than " + limit + " server list pings in a minute");
    }

    public void onChat(UUID player, InetAddress address, String message) {
        int limit = number("chat-per-minute");
        if (address != null && flood(player, limit)) report(address, "spam", "more than " + limit + " chat messages in a minute, last: " + message);
    }

    public void onHugeBook(InetAddress address, int pages, int chars) {
        // Logged even when report declines to send.
        platform.warn("Oversized book from " + address + ": " + pages + " pages, " + chars + " characters");
        report(address, "exploit", "book with " + pages + " pages and " + chars + " characters");
    }

    /** Counts one in the current minute; true when the count first passes the limit. */
    private boolean flood(Object key, int limit) {
        // Calendar minute, not a sliding window: messages at 59.9 s and 60.1 s fall in different
        // minutes.
        int minute = (int) (System.currentTimeMillis() / 60_000);
        // compute is atomic per key; with limit 1, the counts 1, 2 and 3 give false, true and
        // false.
        return floods.compute(key, (k, c) -> c == null || c[0] != minute ? new int[]{minute, 1} : new int[]{minute, c[1] + 1})[1] == limit + 1;
    }

    public List<String> status() {
        return List.of("MCSec on " + platform.platformName(),
                "API: " + setting("api-url") + ", " + (setting("api-key").isEmpty() ? "no key" : "key set"),
                "Reporting: " + (reporting() ? "on" : "off") + ", cooldown " + number("report-cooldown-minutes") + " min",
                "Players online: " + online.size(),
                "Logins checked: " + checked + ", refused: " + refused,
                "Reports sent: " + sent + ", failed: " + failed);
    }

    public void check(String ip, Consumer<String> result) {
        // Queued behind pending reports. result is called on the worker thread, and the cache, the
        // local check and the counters are bypassed.
        worker.execute(() -> {
            try {
                long[] r = lookup(InetAddress.getByName(ip));
                result.accept("abuse score " + r[0] + "%, " + r[1] + " reports");
            } catch (Exception e) {
                result.accept("lookup failed: " + e);
            }
        });
    }

    /**
     * True means queued, not sent. category must be in CATEGORIES, or indexOf gives -1 and the id
     * lookup throws.
     */
    public synchronized boolean report(InetAddress address, String category, String evidence) {
        if (!reporting() || local(address)) return false;
        long now = System.currentTimeMillis();
        // Runs under the method lock, so concurrent calls for one address queue one report.
        Long last = reported.get(address);
        if (last != null && now - last < number("report-cooldown-minutes") * 60_000L) return false;
        // Stamped before sending, so a failed send still holds the cooldown.
        reported.put(address, now);
        String ip = address.getHostAddress(), form = "ip=" + encode(ip) + "&categories="
                + CATEGORY_IDS[CATEGORIES.indexOf(category)] + "&comment=" + encode(evidence);
        worker.execute(() -> {
            try {
                // api-url and api-key are read when the task runs, after any reload in between.
                send(HttpRequest.newBuilder(URI.create(setting("api-url") + "/report"))
                        .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)));
                sent.incrementAndGet();
                platform.info("Reported " + ip + " for " + category + ": " + evidence);
            } catch (Exception e) {
                failed.incrementAndGet();
                platform.warn("Report of " + ip + " failed: " + e);
            }
        });
        return true;
    }

    private long[] lookup(InetAddress address) throws Exception {
        String body = send(HttpRequest.newBuilder(URI.create(setting("api-url") + "/check?ipAddress="
                + encode(address.getHostAddress()) + "&maxAgeInDays=90")));
        // Returns score and totalReports; onLogin keeps the first and check prints both.
        return new long[]{field(body, "abuseConfidenceScore"), field(body, "totalReports")};
    }

    private String send(HttpRequest.Builder request) throws Exception {
        HttpResponse<String> r = http.send(request.timeout(Duration.ofSeconds(5)).header("Key", setting("api-key"))
                .header("Accept", "application/json").build(), HttpResponse.BodyHandlers.ofString());
        // A non-200 status becomes an IOException carrying the body, which callers log.
        if (r.statusCode() != 200) throw new IOException("HTTP " + r.statusCode() + " " + r.body());
        return r.body();
    }

    /**
     * The greedy leading .* backtracks to the last match, so "abuseConfidenceScore":75 gives 75;
     * with no match the body stays whole and parseLong throws.
     */
    private static long field(String json, String name) { return Long.parseLong(json.replaceFirst("(?s).*\"" + name + "\"\\s*:\\s*(\\d+).*", "$1")); }

    private static String encode(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
}
