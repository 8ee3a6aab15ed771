/*
 * Answers from a local data file, with tweet times counted from each account's first request so
 * that tweets appear over time; unlike Twitter, any Basic header earns a new token without its key
 * and secret being checked, and a tweet carries only id, id_str, created_at, text and a user with
 * four fields.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Twitter's REST API 1.1, the calls the timelines make: POST oauth2/token
 * (application-only auth) and GET statuses/user_timeline.json, answered from
 * stubs/server/files/twitter/timelines.json with since_id, max_id and count, newest first.
 * An account's clock starts when it is first asked for: a tweet "posted" N seconds comes out N
 * seconds later (negative: before), and an account with "limited_seconds" is over its rate limit
 * (HTTP 429 with the x-rate-limit-reset time) until that many seconds have passed.
 */
public final class TwitterApi implements HttpHandler {
    public static final int PORT = 8384;
    private static boolean started;

    private final JSONObject accounts = new JSONObject();
    private final Map<String, Long> firstAsked = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private TwitterApi() throws IOException, JSONException {
        JSONArray list = new JSONObject(new String(Files.readAllBytes(new File(StandInServer.FILES, "twitter/timelines.json").toPath()), StandardCharsets.UTF_8))
                .getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            accounts.put(list.getJSONObject(i).getString("screen_name").toLowerCase(Locale.US), list.getJSONObject(i));
        }
    }

    /** Serves the API under /twitter/api/ on the Twitter port, once. */
    public static synchronized void start() throws IOException, JSONException {
        if (!started) {
            StandInServer.start(PORT, "/twitter/api/", new TwitterApi());
            started = true;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.endsWith("/oauth2/token") && "POST".equals(exchange.getRequestMethod())) {
                token(exchange);
            } else if (path.endsWith("/statuses/user_timeline.json")) {
                userTimeline(exchange);
            } else {
                error(exchange, 404, 34, "Sorry, that page does not exist.");
            }
        } catch (JSONException e) {
            error(exchange, 500, 131, e.getMessage());
        }
    }

    /** A bearer token for a client that sends its key and secret and asks for client credentials. */
    private void token(HttpExchange exchange) throws IOException, JSONException {
        String credentials = exchange.getRequestHeaders().getFirst("Authorization");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (credentials == null || !credentials.startsWith("Basic ") || !body.contains("grant_type=client_credentials")) {
            error(exchange, 403, 99, "Unable to verify your credentials");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        send(exchange, 200, new JSONObject().put("token_type", "bearer").put("access_token", token).toString());
    }

    private void userTimeline(HttpExchange exchange) throws IOException, JSONException {
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        if (bearer == null || !tokens.contains(bearer.replaceFirst("^Bearer ", ""))) {
            error(exchange, 401, 89, "Invalid or expired token.");
            return;
        }
        Map<String, String> query = StandInServer.query(exchange.getRequestURI().getRawQuery());
        // Only screen_name picks the account, ignoring case; Twitter's user_id parameter is not
        // read, so a request with user_id alone gets 404 here.
        JSONObject account = accounts.optJSONObject(String.valueOf(query.get("screen_name")).toLowerCase(Locale.US));
        if (account == null) {
            error(exchange, 404, 34, "Sorry, that page does not exist.");
            return;
        }
        long now = System.currentTimeMillis();
        long start = firstAsked.computeIfAbsent(account.getString("screen_name"), name -> now);
        long limitEnd = start + account.optLong("limited_seconds") * 1000;
        if (now < limitEnd) {
            exchange.getResponseHeaders().set("x-rate-limit-limit", "1500");
            exchange.getResponseHeaders().set("x-rate-limit-remaining", "0");
            exchange.getResponseHeaders().set("x-rate-limit-reset", String.valueOf((limitEnd + 999) / 1000));
            error(exchange, 429, 88, "Rate limit exceeded");
            return;
        }
        long sinceId = query.containsKey("since_id") ? Long.parseLong(query.get("since_id")) : 0;
        long maxId = query.containsKey("max_id") ? Long.parseLong(query.get("max_id")) : Long.MAX_VALUE;
        int count = query.containsKey("count") ? Math.min(Integer.parseInt(query.get("count")), 200) : 20;
        List<JSONObject> timeline = new ArrayList<>();
        JSONArray tweets = account.getJSONArray("tweets");
        for (int i = 0; i < tweets.length(); i++) {
            JSONObject tweet = tweets.getJSONObject(i);
            long posted = start + tweet.getLong("posted") * 1000;
            if (posted <= now && tweet.getLong("id") > sinceId && tweet.getLong("id") <= maxId) {
                timeline.add(status(exchange, account, tweet, posted));
            }
        }
        // Tweets are filtered before count is applied, so a page holds up to count matching
        // tweets, newest id first.
        timeline.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
        send(exchange, 200, new JSONArray(timeline.subList(0, Math.min(count, timeline.size()))).toString());
    }

    private static JSONObject status(HttpExchange exchange, JSONObject account, JSONObject tweet, long posted) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject user = new JSONObject()
                .put("id", account.getLong("id"))
                .put("name", account.getString("name"))
                .put("screen_name", account.getString("screen_name"))
                .put("profile_image_url", "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/twitter/" + account.getString("profile_image"));
        return new JSONObject()
                .put("id", tweet.getLong("id"))
                .put("id_str", String.valueOf(tweet.getLong("id")))
                .put("created_at", format.format(new Date(posted)))
                .put("text", tweet.getString("text"))
                .put("user", user);
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
        try {
            send(exchange, status, new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", code).put("message", message))).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        StandInServer.send(exchange, status, "application/json;charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
