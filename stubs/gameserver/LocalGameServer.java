/*
 * Replacement for the game server (which can't be had here), on 127.0.0.1. It serves a folder of
 * game zips: api_code=leo.game.product answers the game list, one entry a zip, each pointing back
 * here for its download; api_code=leo.source.url answers the store page's pageId and homeUrl; and
 * /games/NAME.zip serves the zip itself, honouring HTTP Range.
 *
 * Start it with: java -cp target/classes gameserver.LocalGameServer FOLDER_OF_ZIPS [PORT]
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalGameServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File folder;
    private final HttpServer server;

    public LocalGameServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/leo-api/api", this::api);
        server.createContext("/games/", this::game);
    }

    public static void main(String[] args) throws IOException {
        LocalGameServer server = new LocalGameServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        server.start();
        System.out.println("Game server on " + server.baseUrl() + " serving " + server.zips().length + " zips from " + args[0]);
        System.out.println("Game list: " + server.gameListUrl());
        System.out.println("Source address: " + server.sourceUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The address GameManager.getGameList posts to (h5GameContantUtil.RELEASE / DEBUG). */
    public String gameListUrl() {
        return baseUrl() + "/leo-api/api?api_code=leo.game.product";
    }

    /** The host of the source-address request (ContantUtil.RELEASEHOST / TESTHOST). */
    public String sourceUrl() {
        return baseUrl() + "/leo-api/api";
    }

    private File[] zips() {
        File[] zips = folder.listFiles((dir, name) -> name.endsWith(".zip"));
        if (zips == null) {
            return new File[0];
        }
        Arrays.sort(zips);
        return zips;
    }

    private void api(HttpExchange exchange) throws IOException {
        String query = String.valueOf(exchange.getRequestURI().getRawQuery());
        exchange.getRequestBody().readAllBytes();
        if (query.contains("api_code=leo.game.product")) {
            StringBuilder apps = new StringBuilder();
            for (File zip : zips()) {
                String id = zip.getName().substring(0, zip.getName().length() - 4);
                apps.append(apps.length() == 0 ? "" : ",").append("{\"appId\":").append(quote(id))
                        .append(",\"appName\":").append(quote(id))
                        .append(",\"packageName\":").append(quote("game." + id))
                        .append(",\"appDownloadUrl\":").append(quote(baseUrl() + "/games/" + zip.getName()))
                        .append(",\"appIconUrl\":").append(quote(baseUrl() + "/games/" + id + ".png"))
                        .append(",\"appSize\":").append(quote(String.valueOf(zip.length()))).append('}');
            }
            send(exchange, 200, "{\"code\":\"1000\",\"desc\":\"success\",\"resultMap\":{\"webstoreFloorMapList\":"
                    + "[{\"appMapList\":[" + apps + "]}]}}");
        } else if (query.contains("api_code=leo.source.url")) {
            send(exchange, 200, "{\"code\":\"1000\",\"desc\":\"success\",\"resultMap\":{\"pageId\":\"local\",\"homeUrl\":"
                    + quote(baseUrl() + "/leo-api/api?api_code=game.center.store") + ",\"isRedDot\":false}}");
        } else {
            send(exchange, 404, "{\"code\":\"4004\",\"desc\":\"unknown api_code\"}");
        }
    }

    private void game(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/games/".length());
        File file = new File(folder, name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, "not found");
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher matcher = RANGE.matcher(range);
            if (!matcher.matches() || Long.parseLong(matcher.group(1)) >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(exchange, 416, "");
                return;
            }
            start = Long.parseLong(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(matcher.group(2)));
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(status, end - start + 1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            long left = end - start + 1;
            while (left > 0) {
                int count = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (count < 0) {
                    break;
                }
                out.write(buffer, 0, count);
                left -= count;
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
