// Stand-in API server: replaces the EyeEm (API v2) and Instagram (API v1) servers, which cannot be
// reached here, for the calls the app makes. JDK only. Every answer is computed from a plain data
// file (sample-data.txt beside this file) and the current date, newest photo first, with paging.
//   java stubs/server/apiserver/ApiServer.java [port] [data file]
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class ApiServer {

    public static final Path SAMPLE_DATA = Path.of("stubs/server/apiserver/sample-data.txt");
    private static final long DAY = 24L * 60 * 60 * 1000;

    record User(String token, String id, String nickname, int followers, int followings) {
    }

    record Photo(String id, String owner, int daysAgo, List<String> likers, List<String> commenters) {
        long created() {
            // An hour earlier than the whole days, so that a photo never sits on a day's border.
            return System.currentTimeMillis() - daysAgo * DAY - 60 * 60 * 1000;
        }
    }

    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<String, User> usersById = new HashMap<>();
    private final List<Photo> photos = new ArrayList<>();
    private HttpServer server;

    public ApiServer(Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("user")) {
                User user = new User(f[1], f[2], f[3], Integer.parseInt(f[4]), Integer.parseInt(f[5]));
                usersByToken.put(user.token(), user);
                usersById.put(user.id(), user);
            } else if (f[0].equals("photo")) {
                photos.add(new Photo(f[1], f[2], Integer.parseInt(f[3]), ids(f[4]), ids(f[5])));
            }
        }
        photos.sort((a, b) -> Integer.compare(a.daysAgo(), b.daysAgo()));
    }

    private static List<String> ids(String field) {
        List<String> ids = new ArrayList<>();
        for (String part : field.split(",")) {
            if (part.equals("-"))
                continue;
            String[] range = part.split("-");
            int last = Integer.parseInt(range[range.length - 1]);
            for (int id = Integer.parseInt(range[0]); id <= last; id++)
                ids.add(String.valueOf(id));
        }
        return ids;
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ApiServer apiServer = new ApiServer(args.length > 1 ? Path.of(args[1]) : SAMPLE_DATA);
        int port = apiServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("EyeEm API on http://127.0.0.1:" + port + "/eyeem/, Instagram API on http://127.0.0.1:" + port + "/instagram/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String images = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/images/";
        User user = usersByToken.get(query.get("access_token"));

        int status = 200;
        String body = null;
        if (user == null) {
            status = 400;
            body = path.startsWith("/instagram/")
                    ? "{\"meta\":{\"code\":400,\"error_type\":\"OAuthAccessTokenException\",\"error_message\":\"The access_token provided is invalid.\"}}"
                    : "{\"error\":\"invalid access_token\"}";
        } else if (path.startsWith("/eyeem/")) {
            body = eyeEm(path.substring("/eyeem/".length()).split("/"), query, user, images);
        } else if (path.startsWith("/instagram/")) {
            body = instagram(path.substring("/instagram/".length()).split("/"), query, user, images);
        }
        if (body == null) {
            status = 404;
            body = "{\"error\":\"not found\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String eyeEm(String[] p, Map<String, String> query, User user, String images) {
        int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        if (p.length == 2 && p[0].equals("users") && p[1].equals("me")) {
            return "{\"user\":{\"id\":" + q(user.id()) + ",\"nickname\":" + q(user.nickname())
                    + ",\"photoUrl\":" + q(images + user.id()) + ",\"totalFollowers\":" + user.followers()
                    + ",\"totalFriends\":" + user.followings() + ",\"totalPhotos\":" + photosOf(user).size() + "}}";
        }
        if (p.length == 3 && p[0].equals("users") && p[1].equals("me") && p[2].equals("photos")) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            return "{\"photos\":" + page(photosOf(user), limit, offset, photo -> "{\"id\":" + q(photo.id())
                    + ",\"thumbUrl\":" + q(images + photo.id()) + ",\"updated\":" + q(format.format(new Date(photo.created())))
                    + ",\"totalLikes\":" + photo.likers().size() + ",\"totalComments\":" + photo.commenters().size()
                    + ",\"user\":{\"id\":" + q(photo.owner()) + "}}") + "}";
        }
        Photo photo = p.length == 3 && p[0].equals("photos") ? photo(p[1]) : null;
        if (photo != null && p[2].equals("likers"))
            return "{\"likers\":" + page(photo.likers(), limit, offset, id -> eyeEmUser(id, images)) + "}";
        if (photo != null && p[2].equals("comments"))
            return "{\"comments\":" + page(photo.commenters(), limit, offset, id -> "{\"message\":\"Nice\",\"user\":" + eyeEmUser(id, images) + "}") + "}";
        return null;
    }

    private String instagram(String[] p, Map<String, String> query, User user, String images) {
        String path = String.join("/", p);
        if (path.equals("users/self")) {
            return "{\"data\":{\"id\":" + q(user.id()) + ",\"username\":" + q(user.nickname())
                    + ",\"profile_picture\":" + q(images + user.id()) + ",\"counts\":{\"media\":" + photosOf(user).size()
                    + ",\"follows\":" + user.followings() + ",\"followed_by\":" + user.followers() + "}}}";
        }
        if (path.equals("users/self/media/recent")) {
            List<Photo> own = photosOf(user);
            int from = 0;
            for (int i = 0; i < own.size(); i++) {
                if (own.get(i).id().equals(query.get("max_id")))
                    from = i + 1;
            }
            int to = Math.min(own.size(), from + Integer.parseInt(query.getOrDefault("count", "20")));
            StringBuilder data = new StringBuilder();
            for (Photo photo : own.subList(from, to)) {
                // Only a thumbnail image is given here; Instagram's API v1 also listed
                // low_resolution and standard_resolution images.
                data.append(data.length() == 0 ? "" : ",").append("{\"id\":").append(q(photo.id()))
                        .append(",\"created_time\":").append(q(String.valueOf(photo.created() / 1000)))
                        .append(",\"images\":{\"thumbnail\":{\"url\":").append(q(images + photo.id())).append("}}")
                        .append(",\"likes\":{\"count\":").append(photo.likers().size()).append("}")
                        .append(",\"comments\":{\"count\":").append(photo.commenters().size()).append("}")
                        .append(",\"user\":{\"id\":").append(q(photo.owner())).append("}}");
            }
            // Only next_max_id is given here; Instagram's API v1 pagination also carried a
            // next_url for the following page.
            String pagination = to < own.size() ? "{\"next_max_id\":" + q(own.get(to - 1).id()) + "}" : "{}";
            return "{\"pagination\":" + pagination + ",\"data\":[" + data + "]}";
        }
        Photo photo = p.length == 3 && p[0].equals("media") ? photo(p[1]) : null;
        List<String> ids = photo == null ? null : p[2].equals("likes") ? photo.likers() : p[2].equals("comments") ? photo.commenters() : null;
        if (ids == null)
            return null;
        StringBuilder data = new StringBuilder();
        for (String id : ids) {
            String from = "{\"id\":" + q(id) + ",\"username\":" + q(nickname(id)) + ",\"profile_picture\":" + q(images + id) + "}";
            // Every comment's text is the fixed "Nice" here, where Instagram returned what each
            // user wrote.
            data.append(data.length() == 0 ? "" : ",").append(p[2].equals("likes") ? from : "{\"text\":\"Nice\",\"from\":" + from + "}");
        }
        return "{\"data\":[" + data + "]}";
    }

    private List<Photo> photosOf(User user) {
        List<Photo> own = new ArrayList<>();
        for (Photo photo : photos) {
            if (photo.owner().equals(user.id()))
                own.add(photo);
        }
        return own;
    }

    private Photo photo(String id) {
        for (Photo photo : photos) {
            if (photo.id().equals(id))
                return photo;
        }
        return null;
    }

    private String nickname(String id) {
        User user = usersById.get(id);
        return user != null ? user.nickname() : "user" + id;
    }

    private String eyeEmUser(String id, String images) {
        return "{\"id\":" + q(id) + ",\"nickname\":" + q(nickname(id)) + ",\"thumbUrl\":" + q(images + id) + "}";
    }

    private static <T> String page(List<T> items, int limit, int offset, Function<T, String> json) {
        StringBuilder out = new StringBuilder("{\"total\":" + items.size() + ",\"limit\":" + limit + ",\"offset\":" + offset + ",\"items\":[");
        for (int i = offset; i < Math.min(items.size(), offset + limit); i++)
            out.append(i > offset ? "," : "").append(json.apply(items.get(i)));
        return out.append("]}").toString();
    }

    private static String q(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
