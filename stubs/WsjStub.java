/*
 * Stand-in for the Wall Street Journal's historical-price CSV download, which can't be
 * reached from here. It is not the WSJ site: a small HTTP server that answers
 *   GET /{country}/{exchange}/{code}/historical-prices/download?...&startDate=MM/dd/yyyy&endDate=MM/dd/yyyy
 * with the rows of history/{country}/{exchange}/{code}.csv whose date lies in that range,
 * and 404 for a code it holds no history for.
 * Start it from the project's root with: java stubs/WsjStub.java [port]   (8089 by default)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WsjStub {

    private static final String DOWNLOAD = "/historical-prices/download";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port, Paths.get("stubs", "history"));
        System.out.println("WSJ stand-in on http://localhost:" + port + "/ (Ctrl-C ends it)");
    }

    public static HttpServer start(int port, Path historyDirectory) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> answer(exchange, historyDirectory));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path historyDirectory) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path history = historyDirectory.resolve(path.replace(DOWNLOAD, "").substring(1) + ".csv");
        if (!path.endsWith(DOWNLOAD) || !Files.isRegularFile(history)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }

        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getQuery().split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }

        StringBuilder body = new StringBuilder("Date, Open, High, Low, Close, Volume\n");
        try {
            SimpleDateFormat requestFormat = new SimpleDateFormat("MM/dd/yyyy");
            Date startDate = requestFormat.parse(query.get("startDate"));
            Date endDate = requestFormat.parse(query.get("endDate"));
            List<String> lines = Files.readAllLines(history, StandardCharsets.UTF_8);
            for (String line : lines.subList(1, lines.size())) {
                Date date = new SimpleDateFormat("MM/dd/yy").parse(line.split(",")[0]);
                if (!date.before(startDate) && !date.after(endDate)) {
                    body.append(line).append('\n');
                }
            }
        } catch (ParseException e) {
            throw new IOException(e);
        }

        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/csv");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

}
