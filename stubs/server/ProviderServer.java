/*
 * Stand-in for the provider's API, which can't be had here: a small HTTP server on the JDK alone
 * that answers the app's calls from one account's state in a properties file, read on every call
 * and written back when a charge changes it. No token is checked.
 * Run it by itself: java stubs/server/ProviderServer.java [port] [account file]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProviderServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port, new File(args.length > 1 ? args[1] : "stubs/server/account.properties"));
        System.out.println("Provider stand-in on http://localhost:" + port + "/");
    }

    /** Starts serving the account; port 0 takes a free one. */
    public static HttpServer start(int port, File account) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, account);
            } catch (RuntimeException e) {
                reply(exchange, 400, "{}");
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File file) throws IOException {
        Properties a = new Properties();
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            a.load(reader);
        }
        boolean traffic = a.containsKey("traffic_limit");
        long size = Long.parseLong(a.getProperty(traffic ? "traffic_limit" : "download_limit"));
        long left = Math.max(0, size - Long.parseLong(a.getProperty("used")));
        LocalDate today = LocalDate.now();
        LocalDate expiry = LocalDate.parse(a.getProperty("expiry"));
        switch (exchange.getRequestURI().getPath()) {
            case "/user":
                reply(exchange, 200, String.format("{\"data2\":{\"id\":%s,\"name\":\"%s\",\"username\":\"%s\",\"balance\":%s}}",
                        a.getProperty("id"), a.getProperty("name"), a.getProperty("username"), a.getProperty("balance")));
                break;
            case "/dashboard":
                reply(exchange, 200, "{\"data\":{\"remainingDays\":" + ChronoUnit.DAYS.between(today, expiry) + "}}");
                break;
            case "/service":
                String limits = switch (a.getProperty("limits", "rxtx")) {
                    case "rxtx" -> "{\"rxtxBytes\":" + left + "}";
                    case "rx" -> "{\"rxBytes\":" + left + "}";
                    default -> "{}";
                };
                reply(exchange, 200, String.format("{\"data\":{\"profileName\":\"%s\",\"price\":%s,\"description\":\"%s\",\"status\":%s,"
                                + "\"%s\":%d,\"limits\":%s,\"subscriptionStatus\":{\"expiration\":%b,\"traffic\":%b}}}",
                        a.getProperty("profile"), a.getProperty("price"), a.getProperty("description"), a.getProperty("online"),
                        traffic ? "trafficLimit" : "download_limit", size, limits, today.isBefore(expiry), left > 0));
                break;
            case "/charge":
                charge(exchange, a, file, today);
                break;
            default:
                reply(exchange, 404, "{}");
        }
    }

    /** Renews the package from the balance; a payload that is not Base64 of JSON with a uuid is refused. */
    private static void charge(HttpExchange exchange, Properties a, File file, LocalDate today) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher payload = Pattern.compile("\"payload\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        if (!payload.find() || !new String(Base64.getDecoder().decode(payload.group(1)), StandardCharsets.UTF_8)
                .matches("(?s)\\s*\\{.*\"uuid\"\\s*:\\s*\"[^\"]+\".*}\\s*")) {
            reply(exchange, 400, "{}");
            return;
        }
        long balance = Long.parseLong(a.getProperty("balance"));
        long price = Long.parseLong(a.getProperty("price"));
        if (balance < price) {
            reply(exchange, 200, "{\"status\":402}");
            return;
        }
        a.setProperty("balance", String.valueOf(balance - price));
        a.setProperty("used", "0");
        a.setProperty("expiry", today.plusMonths(1).toString());
        try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8)) {
            a.store(writer, "Account of the provider stand-in");
        }
        reply(exchange, 200, "{\"status\":200}");
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
