// STAND-IN, NOT THE REAL SERVER: a stand-in for the game's online score server (the service
// at the JAD's UNITYENTRYPOINT), which these machines cannot reach. For local runs and tests
// only: users, scores and ratings live in memory and are gone when it stops.
// Run: java stubs/ScoreServer.java [port]   (default 8642, binds 127.0.0.1)
// Protocol: BubbleGame.openPostStream/openResponseStream and the request methods.
// Answer: HTTP 200, s64 0, s32 0, UTF "", s32 0, payload. Unknown command or bad
// body: HTTP 400, which each client method turns into its own failure value.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;

public class ScoreServer {
    record Score(String user, String name, int score, String data, long seq, long time) {}

    static final Map<String, String> names = new HashMap<>();
    static final List<Score> scores = new ArrayList<>();
    static final List<String> ratings = new ArrayList<>();
    static long seq;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ScoreServer::handle);
        server.start();
        System.out.println("listening on " + port);
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        byte[] reply = null;
        try (ex) {
            if ("POST".equals(ex.getRequestMethod())) {
                try {
                    reply = answer(new DataInputStream(
                            new ByteArrayInputStream(ex.getRequestBody().readAllBytes())));
                } catch (IOException | RuntimeException e) {
                    System.err.println("bad request: " + e);
                }
            }
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(reply == null ? 400 : 200, reply == null ? -1 : reply.length);
            if (reply != null) ex.getResponseBody().write(reply);
        }
    }

    // Returns the response body, or null for an unknown command / bad body.
    static byte[] answer(DataInputStream in) throws IOException {
        if (in.readInt() != 90001) return null;
        String user = in.readUTF();
        in.readInt();            // device id
        in.readInt();            // game id
        in.readUTF();            // language
        in.readInt();            // 0
        in.readInt();            // game action (always 1)
        String cmd = in.readUTF();
        System.err.println(user + " " + cmd);

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeLong(0); out.writeInt(0); out.writeUTF(""); out.writeInt(0);
        switch (cmd) {
            case "REGISTERUSER" -> {             // UTF name [UTF password]
                String name = in.readUTF().trim();
                if (in.available() > 0) in.readUTF();
                boolean taken = names.entrySet().stream()
                        .anyMatch(e -> e.getValue().equalsIgnoreCase(name) && !e.getKey().equals(user));
                if (name.isEmpty() || taken) { out.writeInt(0); out.writeUTF(taken ? "name taken" : "empty name"); }
                else { names.put(user, name); out.writeInt(1); out.writeUTF(name); }
            }
            case "LookupUserProp" -> {           // UTF property -> registered name
                in.readUTF();
                String name = names.get(user);
                out.writeInt(name == null ? 0 : 1);
                out.writeUTF(name == null ? "" : name);
            }
            case "addHighScore" -> {             // s32 score, UTF id, UTF data
                int score = in.readInt();
                String id = in.readUTF(), data = in.readUTF();
                String name = names.getOrDefault(user, id.isEmpty() ? user : id);
                Score s = new Score(user, name, score, data, seq++, System.currentTimeMillis());
                scores.add(s);
                scores.sort(Comparator.comparingInt((Score t) -> -t.score()).thenComparingLong(Score::seq));
                out.writeInt(1);
                out.writeUTF("rank " + (scores.indexOf(s) + 1));
            }
            case "getHighScore" -> {             // s32 category (1 = this week, else all time), s32 count, UTF keyword
                int category = in.readInt(), count = in.readInt();
                in.readUTF();
                long since = category == 1 ? System.currentTimeMillis() - 7 * 24 * 3600_000L : 0;
                List<Score> table = scores.stream().filter(t -> t.time() >= since).toList();
                int n = count > 0 ? Math.min(count, table.size()) : table.size();
                out.writeInt(0);                 // status, >= 0 = ok
                out.writeUTF(category == 1 ? "This week" : "All time");
                out.writeInt(category);
                out.writeInt(rankOf(table, user)); // caller's best rank, 0 = none
                out.writeInt(table.size());
                out.writeInt(n);
                for (int i = 0; i < n; i++) {
                    Score s = table.get(i);
                    out.writeInt(i + 1); out.writeUTF(s.name());
                    out.writeInt(s.score()); out.writeUTF(s.data());
                }
            }
            case "RATEGAME" -> {                 // s32 rating [UTF comment]
                int rating = in.readInt();
                String comment = in.available() > 0 ? in.readUTF() : "";
                ratings.add(user + " " + rating + " " + comment);
                System.err.println(user + " RATEGAME " + rating);
                out.writeInt(1);
            }
            default -> { return null; }
        }
        return buf.toByteArray();
    }

    static int rankOf(List<Score> table, String user) {
        for (int i = 0; i < table.size(); i++)
            if (table.get(i).user().equals(user)) return i + 1;
        return 0;
    }
}
