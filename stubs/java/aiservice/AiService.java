/*
 * Stand-in for the AI analysis service that ECGTools posts recordings to (no served package does
 * that analysis). It stores each posted record and answers with a URL of its own for it; a GET of
 * that URL returns a plain text report built from the record. JDK only.
 * Run: java stubs/java/aiservice/AiService.java PORT
 */
package aiservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AiService {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("AI service stand-in: POST records to http://localhost:" + server.getAddress().getPort() + "/ecg");
    }

    public static HttpServer start(int port) throws IOException {
        List<String> reports = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/ecg", exchange -> {
            String record = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (exchange.getRequestMethod().equals("POST")) {
                reports.add(report(record));
                reply(exchange, 200, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/ecg/" + (reports.size() - 1));
                return;
            }
            String id = exchange.getRequestURI().getPath().substring("/ecg".length()).replace("/", "");
            if (id.matches("\\d+") && Integer.parseInt(id) < reports.size()) {
                reply(exchange, 200, reports.get(Integer.parseInt(id)));
            } else {
                reply(exchange, 404, "no such report\n");
            }
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String report(String record) {
        Matcher data = Pattern.compile("\"data\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(record);
        String values = data.find() ? data.group(1).trim() : "";
        IntSummaryStatistics stats = values.isEmpty() ? new IntSummaryStatistics()
                : Arrays.stream(values.split(",")).mapToInt(v -> Integer.parseInt(v.trim())).summaryStatistics();
        return "ECG report\n"
                + "name: " + field(record, "name") + "\n"
                + "age: " + field(record, "age") + "\n"
                + "sex: " + field(record, "sex") + "\n"
                + "device: " + field(record, "device") + "\n"
                + "heart: " + field(record, "heart") + "\n"
                + "maxBP/minBP: " + field(record, "maxBP") + "/" + field(record, "minBP") + "\n"
                + "samples: " + stats.getCount()
                + (stats.getCount() > 0 ? ", lowest " + stats.getMin() + ", highest " + stats.getMax() : "") + "\n";
    }

    private static String field(String record, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?\\d+)").matcher(record);
        return !m.find() ? "" : m.group(2) != null ? m.group(2) : m.group(1);
    }
}
