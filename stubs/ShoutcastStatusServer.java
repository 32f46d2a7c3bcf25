// Stand-in for a SHOUTcast server, for running the live-stream track info by hand. It serves only the status
// page /7.html, built from its arguments; it is not part of the app or of its Maven build. Run it with
//   java stubs/ShoutcastStatusServer.java PORT CURRENT STATUS PEAK MAX UNIQUE BITRATE "SONG TITLE"
// e.g. java stubs/ShoutcastStatusServer.java 8000 3 1 10 100 5 128 "Artist - Song", and give a live-stream
// track the URL http://HOST:8000/ (HOST as the device or emulator reaches this machine).

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ShoutcastStatusServer
{
    public static void main(String[] args) throws Exception
    {
        byte[] page = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + String.join(",", Arrays.copyOfRange(args, 1, args.length)) + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/7.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        System.out.println("Serving http://localhost:" + args[0] + "/7.html");
    }
}
