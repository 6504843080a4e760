/*
 * Copies the built jar into a temporary plugins folder, runs one scripted session through each of
 * BukkitHost, BungeeHost and VelocityHost, and checks both the printed output and the reports the
 * local AbuseIpdb server received. The three hosts share the script and expectations in run. They
 * differ only in data folder name, permission refusal text and extra lines.
 */
package org.brivimex.mcsec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import standin.*;

class HostsIT {
    /**
     * Port 0 takes a free port, and JUnit builds a fresh instance, and so a fresh server, for each
     * test.
     */
    private final AbuseIpdb service = new AbuseIpdb(0);
    @TempDir Path plugins;

    HostsIT() throws IOException {
        for (int i = 0; i < 3; i++) service.report("203.0.113.66", "10", "");
    }

    private String run(Class<? extends Host> host, String folder, String refusal, String more) throws Exception {
        Files.copy(Path.of("target/mcsec.jar"), plugins.resolve("mcsec.jar"));
        Files.createDirectories(plugins.resolve(folder));
        // Limits of 1 make the second chat and the second ping each the one that trips.
        Files.writeString(plugins.resolve(folder + "/config.properties"), "api-url=http://127.0.0.1:" + service.port() + "/api/v2\napi-key=k\nchat-per-minute=1\npings-per-minute=1\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        host.getConstructor(File.class, PrintStream.class).newInstance(plugins.toFile(), new PrintStream(out, true)).run(new BufferedReader(new StringReader("""
                login Bad 203.0.113.66
                login Good 203.0.113.67
                as Good mcsec status
                chat Good hi
                chat Good buy gold
                ping 203.0.113.68
                ping 203.0.113.68
                mcsec report 203.0.113.69 bot a bot net
                mcsec report 203.0.113.69 bot
                mcsec report 10.0.0.1 bot
                mcsec report 203.0.113.69 botnet
                mcsec reload
                quit Good
                mcsec
                """ + more + "mcsec check 203.0.113.66\n"))); // last: the answer comes later
        service.stop();
        String printed = out.toString();
        // "Players online: 0" follows Good's quit, and the two checked logins are Bad and Good.
        for (String s : new String[]{"Bad refused: Your address is listed for abuse (score 75%).\nGood joined\n" + refusal + "\n",
                "queued.\n[MCSec] Not sent (reported recently, private address or reporting is off).\n[MCSec] Not sent", "Usage: /mcsec report",
                "Reloaded.", "203.0.113.66: abuse score 75%, 3 reports", "Players online: 0", "Logins checked: 2, refused: 1"})
            assertTrue(printed.contains(s), printed);
        // Only the first report per address is compared: 10, 4 and 19 are the spam, ddos and bot
        // ids.
        assertEquals("10 more than 1 chat messages in a minute, last: buy gold|4 more than 1 server list pings in a minute|19 a bot net",
                sent("203.0.113.67") + "|" + sent("203.0.113.68") + "|" + sent("203.0.113.69"));
        return printed;
    }

    /**
     * Drops the leading ip, leaving "categories comment".
     */
    private String sent(String ip) { return String.join(" ", service.reports(ip).get(0)).replaceFirst("\\S+ ", ""); }

    @Test void bukkit() throws Exception {
        // The trailing space in "tab report x " keeps an empty last word, which completes to the
        // six categories.
        String out = run(BukkitHost.class, "MCSec", "You don't have permission.", "tab report x \nlogin Ann 203.0.113.70\nbook Ann 100 102500\nbook Ann 101 0\n");
        assertTrue(out.contains("spam bot ddos scan hacking exploit\nAnn joined\nbook edit done\nAnn kicked: Invalid book.\nAnn left\nbook edit cancelled\n"), out);
        assertEquals("21 book with 101 pages and 0 characters", sent("203.0.113.70"));
    }

    @Test void bungee() throws Exception { run(BungeeHost.class, "MCSec", "You do not have permission to execute this command!", ""); }

    @Test void velocity() throws Exception {
        assertTrue(run(VelocityHost.class, "mcsec", "Unknown command.", "tab report x \n").contains("spam bot ddos scan hacking exploit"));
    }
}
