// Stand-in for the game's score server (www.acme.example/gamescore/addscore.asp), which is not part of
// this project. It listens on loopback on the port given as its argument and answers the game's upload
// with OK when GameName, PlayerName and a numeric Score are there, printing each score it takes.
// Start it with `java stubs/ScoreServer.java 8080` and the emulator with -Dhttp.proxyHost=127.0.0.1
// -Dhttp.proxyPort=8080, so that the game's upload to scoreUrl reaches it.

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer
{

    public static void main(String[] args) throws IOException
    {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/gamescore/addscore.asp", ScoreServer::addScore);
        server.start();
        System.out.println("Score server listening on 127.0.0.1:" + port);
    }

    static void addScore(HttpExchange exchange) throws IOException
    {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String score = query.getOrDefault("Score", "");
        boolean ok = exchange.getRequestMethod().equals("GET") && query.containsKey("GameName")
                && query.containsKey("PlayerName") && score.matches("[0-9]+");
        String answer = ok ? "OK" : "FAIL: GameName, PlayerName and a numeric Score are needed";
        if (ok)
        {
            System.out.println("Score " + score + " by " + query.get("PlayerName") + " in " + query.get("GameName"));
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(ok ? 200 : 400, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

}
