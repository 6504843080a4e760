// Stand-in for AbuseIPDB's API v2, which can't be reached here: it scores each address by the reports it keeps.
package standin;

import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public final class AbuseIpdb {
    private final List<String[]> reports = new ArrayList<>(); // ip, categories, comment
    private final HttpServer server;

    public AbuseIpdb(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v2/check", this::answer);
        server.createContext("/api/v2/report", this::answer);
        server.start();
    }

    public static void main(String[] args) throws IOException { new AbuseIpdb(Integer.parseInt(args[0])); }

    public int port() { return server.getAddress().getPort(); }
    public void stop() { server.stop(0); }

    public synchronized void report(String ip, String categories, String comment) { reports.add(new String[]{ip, categories, comment}); }

    public synchronized List<String[]> reports(String ip) { return reports.stream().filter(r -> r[0].equals(ip)).toList(); }

    /**
     * The Key header is never checked; AbuseIPDB refuses requests without a valid key.
     */
    private void answer(HttpExchange x) throws IOException {
        boolean post = x.getHttpContext().getPath().endsWith("report");
        Map<String, String> q = new HashMap<>();
        for (String kv : (post ? new String(x.getRequestBody().readAllBytes()) : x.getRequestURI().getRawQuery()).split("&"))
            q.put(kv.split("=")[0], URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
        String ip = q.get(post ? "ip" : "ipAddress");
        if (post) report(ip, q.get("categories"), q.get("comment"));
        int n = reports(ip).size();
        // The score is 25 per stored report up to 100, with maxAgeInDays ignored, both unlike
        // AbuseIPDB.
        byte[] body = ("{\"data\":{\"ipAddress\":\"" + ip + "\",\"abuseConfidenceScore\":" + Math.min(100, 25 * n) + ",\"totalReports\":" + n + "}}").getBytes();
        x.sendResponseHeaders(200, body.length);
        x.getResponseBody().write(body);
        x.close();
    }
}
