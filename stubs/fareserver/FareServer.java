// A stand-in for the fare server, which is outside this project and can't be had here.
// It answers GET /public/info/apifairquery with the rows of a fare data file (CSV whose first
// line names the columns) as a JSON array of objects; ID, FARE and SN are numbers.
// Run: java stubs/fareserver/FareServer.java PORT stubs/fares.csv
package fareserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.StringJoiner;

public class FareServer {
    private static final List<String> NUMBERS = List.of("ID", "FARE", "SN");

    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/public/info/apifairquery", exchange -> {
            byte[] body = toJson(Files.readAllLines(data)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String toJson(List<String> lines) {
        String[] names = lines.get(0).split(",");
        StringJoiner rows = new StringJoiner(",", "[", "]");
        for (String line : lines.subList(1, lines.size())) {
            if (line.isBlank()) {
                continue;
            }
            String[] values = line.split(",", -1);
            StringJoiner row = new StringJoiner(",", "{", "}");
            for (int i = 0; i < names.length; i++) {
                row.add("\"" + names[i] + "\":" + (NUMBERS.contains(names[i]) ? values[i] : "\"" + values[i] + "\""));
            }
            rows.add(row.toString());
        }
        return rows.toString();
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Fare server on 127.0.0.1:" + args[0]);
    }
}
