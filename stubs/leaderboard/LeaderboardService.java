/*
 * Requests come in through handle, which takes the method name from the part of the SOAPAction
 * header after its last slash. It gathers the method element's child elements into a
 * case-insensitive map and passes them to call. call checks the passkey and, for
 * InsertGetLeaderBoards, stores the score before building the all-time board, whatever
 * leaderboardtype was sent. handle then escapes the board text into a Response element. The scores
 * live in one list that only the synchronized insert and board read or change. An unknown
 * SOAPAction, a body that fails to parse or a number that fails to parse ends in a SOAP fault with
 * status 500.
 */
package leaderboard;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the leaderboard web service that ScoreTask calls, which is outside the project and
 * can't be had here. It answers the SOAP 1.1 methods GetLeaderBoards and InsertGetLeaderBoards
 * over HTTP, keeping the scores in memory per app name and game stage while it runs. The game
 * reaches it through the JVM's http.proxyHost and http.proxyPort.
 *
 * A board is the best score of each player id in the chosen time window (leaderboardtype 00 all
 * time, 01 since Monday, 02 since midnight, in UTC), ordered by order (desc or asc) and cut to
 * rows entries; each entry is name, country, player id and score joined by U+00AC, and a last
 * group holds the requesting player's own best. A request it can't serve gets a result that
 * begins "Error:".
 *
 * Start: java -cp target/classes leaderboard.LeaderboardService [port] [passkey]
 */
public class LeaderboardService
{
    static final String SEPARATOR = "\u00ac";

    static class Score
    {
        final String app, stage, playerId, name, country;
        final long score, time;

        Score(String app, String stage, String playerId, String name, String country, long score, long time)
        {
            this.app = app;
            this.stage = stage;
            this.playerId = playerId;
            this.name = name;
            this.country = country;
            this.score = score;
            this.time = time;
        }
    }

    private final String passkey;
    private final List<Score> scores = new ArrayList<Score>();
    private HttpServer server;

    public LeaderboardService(String passkey)
    {
        this.passkey = passkey;
    }

    /** Listens on this machine only; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    public synchronized void insert(String app, String stage, String playerId, String name, String country,
            long score, long time)
    {
        scores.add(new Score(app, stage, playerId, name, country, score, time));
    }

    /** The reply of either method once its score, if any, is stored. */
    synchronized String board(String app, String stage, String playerId, String type, String order, int rows,
            long now)
    {
        LocalDate today = Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC).toLocalDate();
        long from;
        if (type.equals("00"))
        {
            from = Long.MIN_VALUE;
        }
        else if (type.equals("01"))
        {
            from = startOf(today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)));
        }
        else if (type.equals("02"))
        {
            from = startOf(today);
        }
        else
        {
            return "Error: unknown leaderboardtype " + type;
        }

        Map<String, Score> best = new LinkedHashMap<String, Score>();
        for (Score s : scores)
        {
            if (s.app.equals(app) && s.stage.equals(stage) && s.time >= from)
            {
                Score old = best.get(s.playerId);
                if (old == null || s.score > old.score)
                {
                    best.put(s.playerId, s);
                }
            }
        }
        List<Score> ranked = new ArrayList<Score>(best.values());
        Comparator<Score> byScore = Comparator.comparingLong(s -> s.score);
        ranked.sort((order.equalsIgnoreCase("asc") ? byScore : byScore.reversed())
                .thenComparingLong(s -> s.time));

        StringBuilder reply = new StringBuilder();
        for (int i = 0; i < ranked.size() && i < rows; i++)
        {
            append(reply, ranked.get(i));
        }
        Score own = best.get(playerId);
        if (own == null)
        {
            own = new Score(app, stage, playerId, "", "", 0, now);
        }
        append(reply, own);
        return reply.toString();
    }

    private static long startOf(LocalDate day)
    {
        return day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    private static void append(StringBuilder reply, Score s)
    {
        if (reply.length() > 0)
        {
            reply.append(SEPARATOR);
        }
        reply.append(s.name).append(SEPARATOR).append(s.country).append(SEPARATOR).append(s.playerId)
                .append(SEPARATOR).append(s.score);
    }

    /** Runs one method with its parameters, named in any case. */
    String call(String method, Map<String, String> p, long now)
    {
        if (!passkey.equals(p.get("leaderboardpasskey")))
        {
            return "Error: wrong leaderboardpasskey";
        }
        int rows = Integer.parseInt(p.getOrDefault("rows", "100"));
        String order = p.getOrDefault("order", "desc");
        String playerId = p.getOrDefault("leaderboardplayerid", "");
        if (method.equals("GetLeaderBoards"))
        {
            return board(p.get("appname"), p.get("gamestage"), playerId, p.getOrDefault("leaderboardtype", "00"),
                    order, rows, now);
        }
        String name = p.getOrDefault("playername", "");
        if (name.length() == 0)
        {
            return "Error: no playername";
        }
        insert(p.get("appname"), p.get("gamestage"), playerId, name, p.getOrDefault("playercountry", ""),
                Long.parseLong(p.get("gamescore")), now);
        return board(p.get("appname"), p.get("gamestage"), playerId, "00", order, rows, now);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
        String method = action.substring(action.lastIndexOf('/') + 1);
        int status = 200;
        String body;
        try (InputStream in = exchange.getRequestBody())
        {
            if (!method.equals("GetLeaderBoards") && !method.equals("InsertGetLeaderBoards"))
            {
                throw new IllegalArgumentException("Unknown SOAPAction " + action);
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element call = (Element) factory.newDocumentBuilder().parse(in)
                    .getElementsByTagNameNS("*", method).item(0);
            Map<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
            {
                if (n instanceof Element)
                {
                    params.put(n.getLocalName(), n.getTextContent());
                }
            }
            String result = call(method, params, System.currentTimeMillis());
            body = "<" + method + "Response xmlns=\"" + call.getNamespaceURI() + "\"><" + method + "Result>"
                    + escape(result) + "</" + method + "Result></" + method + "Response>";
        }
        catch (Exception e)
        {
            status = 500;
            body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e))
                    + "</faultstring></soap:Fault>";
        }
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
                + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body
                + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(reply);
        }
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        String passkey = args.length > 1 ? args[1] : "YOUR_LEADERBOARD_PASSKEY";
        port = new LeaderboardService(passkey).start(port);
        System.out.println("Leaderboard stand-in listening on 127.0.0.1:" + port);
    }
}
