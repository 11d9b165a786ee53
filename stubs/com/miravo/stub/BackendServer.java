/*
 * Stand-in for the app's backend, which cannot be had: the MAMS application-settings server and the
 * content, devices, events, auth and upload hosts its document names (all pointing back at this server),
 * plus the stream, image, podcast and RSS URLs found in its answers. A plain JDK HTTP server on 127.0.0.1
 * serving the paths of the request templates (src/main/res/values/requests.xml). Its stations, songs,
 * shows, promotions and menus come from a data file (stubs/stations.json); answers are computed from
 * that data, from the clock (each station plays its songs in turn; on-air times from today's date) and
 * from what each device did (favourites, artist favourites, saved clips, thumbs).
 * Query values are URL-decoded twice: the app's Network re-quotes the "%" of values it already encoded.
 * Times come from the wall clock (java.time).
 */
package com.miravo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Each request is logged in requests and its query split into a map, then answered with 500 if its
 * path is in failing, else 401 if it is in unauthorized, else by route. route runs under this
 * object's lock, so one request at a time touches devices, mediaIds and the station data. route
 * first matches exact paths, then the first path segments (mobile/clips, stream, img, podcast,
 * rss, upload), and answers anything else with an empty JSON object. A RuntimeException becomes a
 * 500 that carries its text. start must run before url or any answer is built, because base holds
 * this server's address.
 */
@SuppressWarnings("unchecked")
public class BackendServer implements HttpHandler {

    /** The MAMS settings of the data file; tests may change them (e.g. "replacement_app_url"). */
    public final Map<String, Object> app;
    /** Paths (without the leading "/", e.g. "mams/application") answered with HTTP 500. */
    public final Set<String> failing = ConcurrentHashMap.newKeySet();
    /** Paths answered with HTTP 401, as for a session the backend no longer accepts. */
    public final Set<String> unauthorized = ConcurrentHashMap.newKeySet();
    /** Every request received, as "METHOD /path?query". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter RFC822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    private static final int PAGE = 10, METAINT = 512;   // ICY metadata about every second of the 4 kbit/s AAC stream

    private final List<Map<String, Object>> stations = new ArrayList<>();
    /** The songs and promotions of the data file by clip-id; tests may withdraw one (the backend then no longer has the clip). */
    public final Map<String, Map<String, Object>> clips = new LinkedHashMap<>();
    /** Seconds this server's clock runs ahead of the wall clock; tests may move it on (e.g. past the end of a song). */
    public volatile long ahead = 0;
    private final Map<String, Device> devices = new HashMap<>();
    private int mediaIds = 0;
    private HttpServer server;
    private ExecutorService executor;
    private String base;

    private static class Device {
        final List<String> favorites = new ArrayList<>(), saved = new ArrayList<>();   // saved: newest first
        final Set<String> artists = new LinkedHashSet<>();
        final Map<String, String> thumbs = new HashMap<>();
    }

    private record Play(Map<String, Object> song, long start) {
        long end() { return start + (long) num(song.get("seconds")); }
    }

    private record Reply(int code, String type, byte[] body, Map<String, String> headers) {}

    public BackendServer() throws IOException {
        this(new File("stubs/stations.json"));
    }

    public BackendServer(File data) throws IOException {
        Map<String, Object> root = (Map<String, Object>) new Json(Files.readString(data.toPath())).value();
        app = (Map<String, Object>) root.get("app");
        for (Object o : list(root.get("stations"))) {
            Map<String, Object> station = (Map<String, Object>) o;
            stations.add(station);
            for (String kind : new String[] { "songs", "promos" }) {
                for (Object c : list(station.get(kind))) {
                    ((Map<String, Object>) c).put("_station", station);
                    clips.put(String.valueOf(101 + clips.size()), (Map<String, Object>) c);
                }
            }
        }
        clips.forEach((id, clip) -> clip.put("_id", id));
    }

    /** Starts listening on 127.0.0.1:port (0 = a free port); returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "BackendServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        return server.getAddress().getPort();
    }

    public String url() {
        return base;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(new File(args.length > 1 ? args[1] : "stubs/stations.json"));
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend stand-in at " + server.url());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().substring(1), raw = exchange.getRequestURI().getRawQuery();
        String method = exchange.getRequestMethod();
        requests.add(method + " /" + path + (raw != null ? "?" + raw : ""));
        Map<String, String> q = new HashMap<>();
        for (String pair : raw != null ? raw.split("&") : new String[0]) {
            int i = pair.indexOf('=');
            q.put(decode(i < 0 ? pair : pair.substring(0, i)), decode(i < 0 ? "" : pair.substring(i + 1)));
        }
        byte[] body = exchange.getRequestBody().readAllBytes();   // the JDK server undoes chunked transfer coding
        Reply reply;
        try {
            if (failing.contains(path)) {
                reply = json(500, obj());
            } else if (unauthorized.contains(path)) {
                reply = json(401, obj());
            } else {
                synchronized (this) {
                    reply = route(method, path, q, body, exchange.getRequestHeaders().getFirst("Icy-MetaData"),
                            exchange.getRequestHeaders().getFirst("If-None-Match"));
                }
            }
        } catch (RuntimeException e) {
            reply = json(500, obj("error", String.valueOf(e)));
        }
        reply.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        if (reply.type != null) exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(String method, String path, Map<String, String> q, byte[] body, String icy, String etag) {
        String[] p = path.split("/");
        String id = q.get("device_id");
        Device device = id == null ? null : devices.computeIfAbsent(id, key -> {
            Device d = new Device();
            for (Object code : list(app.get("default_favorites"))) d.favorites.add((String) code);
            return d;
        });
        long now = Instant.now().getEpochSecond() + ahead;
        switch (path) {
            case "mams/application": return json(200, mams(q, now));
            case "mams/feed_family": {
                List<Object> feeds = new ArrayList<>();
                for (String code : q.getOrDefault("station_codes", "").split(",")) {
                    Map<String, Object> feed = feed(code, device, now);
                    if (feed != null) feeds.add(feed);
                }
                return json(200, feeds);
            }
            case "devices/configure": return json(200, obj("device_id", id, "server_url", base));
            case "devices/push": return json(200, obj("device_id", id, "registration_id", q.get("registration_id")));
            case "devices/push/disable": return json(200, obj("device_id", id, "registration_id", null));
            case "mobile/stream": return json(200, obj("chits", clipStream(q, device, now)));
            case "mobile/clips": {
                if (method.equals("DELETE")) {
                    device.saved.removeAll(Arrays.asList(q.getOrDefault("clip_ids", "").split(",")));
                    return json(200, obj());
                }
                int from = q.containsKey("clip_id") ? device.saved.indexOf(q.get("clip_id")) + 1 : 0;   // the page after that clip
                if (from == 0 && q.containsKey("clip_id")) from = device.saved.size();
                List<Object> page = new ArrayList<>();
                for (int i = from; i < Math.min(from + PAGE, device.saved.size()); i++) page.add(chit(clips.get(device.saved.get(i)), device));
                return json(200, obj("chits", page));
            }
            case "mobile/favorites": {
                String code = q.get("station_code");
                if (method.equals("GET")) {
                    List<Object> favorites = new ArrayList<>();
                    for (String favorite : device.favorites) favorites.add(feed(favorite, device, now));
                    return json(200, favorites);
                }
                if (station(code) == null) return json(422, obj());
                device.favorites.remove(code);
                if (method.equals("POST")) device.favorites.add(code);
                return json(200, method.equals("POST") ? feed(code, device, now) : obj());
            }
            case "mobile/stations/findable": {
                List<Object> findable = new ArrayList<>();
                for (Map<String, Object> station : byDistance(q)) findable.add(feed(str(station.get("station_code")), device, now));
                return json(200, findable);
            }
            case "mobile/stations/identify": {
                Map<String, Object> station = station(q.get("station_code"));
                if (station != null) return json(200, obj("chits", List.of(nowPlaying(station, device, now))));
                List<Map<String, Object>> near = byDistance(q);
                boolean found = !near.isEmpty() && q.containsKey("latitude") && distance(near.get(0), q) <= num(market(near.get(0)).get("radius"));
                return json(200, found ? obj("found", "true", "station", feed(str(near.get(0).get("station_code")), device, now)) : obj("found", "false"));
            }
            case "mobile/artists": return json(200, artists(station(q.get("station_code")), device, now));
            case "mobile/artists/favorites":
                if (method.equals("PUT")) device.artists.add(q.get("artist_code"));
                else device.artists.remove(q.get("artist_code"));
                return json(200, obj());
            case "mobile/catalog": return json(200, catalog(q.get("station_code"), device));
            case "mobile/onair": return json(200, onAir(station(q.get("feed_code")), now));
            case "mobile/preroll": {
                Map<String, Object> station = station(q.get("station_code"));
                if (station == null || !Boolean.parseBoolean(str(station.get("preroll_enabled")))) return json(200, obj("pre_rolls", List.of()));
                String code = str(station.get("station_code")).toLowerCase();
                return json(200, obj("stream_provider", "stand-in", "minimum_view_duration", "5", "pre_rolls", List.of(obj("format", "MP4",
                        "ad_id", code + "-" + LocalDate.ofEpochDay(now / 86400).getDayOfYear(), "click_through_url", station.get("website_url"),
                        "urls", List.of(obj("url", base + "/preroll/" + code + ".mp4"))))));
            }
        }
        if (p[0].equals("mobile") && p.length == 4 && p[1].equals("clips")) return clip(p[2], p[3], q, device);
        if (p[0].equals("stream")) return audio(p[p.length - 1], q, icy, now);
        if (p[0].equals("img") && p.length == 3) {
            byte[] png = image(p[1], p[2].replace(".png", ""));
            String tag = "\"" + Integer.toHexString(Arrays.hashCode(png)) + "\"";
            return tag.equals(etag) ? new Reply(304, null, new byte[0], Map.of("ETag", tag)) : new Reply(200, "image/png", png, Map.of("ETag", tag));
        }
        if (p[0].equals("podcast") && p.length == 3) return podcast(station(p[1].toUpperCase()), p[2].replace(".xml", ""), now);
        if (p[0].equals("rss") && p.length == 2) return rss(station(p[1].replace(".xml", "").toUpperCase()), device, now);
        if (p[0].equals("upload")) {
            String media = String.valueOf(++mediaIds);
            Map<String, Object> station = station(q.get("station_code"));
            String clip = q.containsKey("clip_id") ? q.get("clip_id") : station != null ? str(playing(station, now).song.get("_id")) : media;
            return new Reply(200, "application/json", write(obj("media_id", media, "clip_id", clip, "bytes", String.valueOf(body.length))),
                    Map.of("X-Clip-Media-Id", media, "X-Clip-Id", clip));
        }
        return json(200, obj());   // events, sharing events and anything else: accepted
    }

    //region Documents

    private Map<String, Object> mams(Map<String, String> q, long now) {
        Map<String, Object> doc = new LinkedHashMap<>(app);
        doc.remove("default_favorites");
        for (String host : new String[] { "auth", "config", "content", "devices", "events", "privacy_policy" }) doc.put("app_" + host + "_host", base);
        doc.put("splash_page_url", base + "/img/splash/app.png");
        doc.put("talkback_url", base + "/upload/talkback");
        for (String page : new String[] { "sign_in", "sign_in_facebook", "sign_up", "sign_out", "update_profile", "change_password" })
            doc.put("account_" + page + "_url", base + "/account/" + page);
        List<Object> announcements = new ArrayList<>();   // only those newer than the last ones the app has shown
        for (Object o : list(app.get("announcements"))) {
            Map<?, ?> a = (Map<?, ?>) o;
            String last = q.get("IMAGE".equals(a.get("message_type")) ? "last_image_id" : "last_message_id");
            if (last == null || last.isEmpty() || num(a.get("id")) > num(last)) announcements.add(a);
        }
        doc.put("announcements", announcements);
        List<Object> findable = new ArrayList<>();
        for (Map<String, Object> station : stations) findable.add(feed(str(station.get("station_code")), null, now));
        doc.put("findable_feeds", findable);
        return doc;
    }

    /** The feed object of a station code or an artist code (null for an unknown code). */
    private Map<String, Object> feed(String code, Device device, long now) {
        Map<String, Object> station = station(code);
        if (station != null) {
            Map<String, Object> feed = new LinkedHashMap<>();
            station.forEach((key, value) -> { if (!List.of("songs", "shows", "promos", "podcasts", "stream").contains(key)) feed.put(key, value); });
            String lower = code.toLowerCase();
            Map<String, Object> podcasts = new LinkedHashMap<>();
            for (Object show : list(station.get("podcasts"))) podcasts.put((String) show, base + "/podcast/" + lower + "/" + slug((String) show) + ".xml");
            feed.putAll(obj("feed_code", code, "feed_type", "STATION", "feed_owner", obj("name", station.get("name")),
                    "tile_url", img("tile", lower), "small_logo_url", img("logo", lower), "big_logo_url", img("biglogo", lower),
                    "stream_url", streamURL(station), "now_playing", nowPlaying(station, device, now),
                    "now_playing_fallback_time", "15", "has_calendar", String.valueOf(!list(station.get("shows")).isEmpty()),
                    "artist_feed_button_enabled", station.getOrDefault("artist_feed_button_enabled", "true"), "podcasts", podcasts,
                    "locked", String.valueOf(list(app.get("default_favorites")).contains(code))));
            return feed;
        }
        List<Map<String, Object>> songs = songsOf(code);
        if (songs.isEmpty()) return null;
        Map<String, Object> parent = station(songs.get(0));
        String artist = str(songs.get(0).get("artist"));
        Play play = playing(parent, now);
        Map<String, Object> nowPlaying = play.song.get("artist").equals(artist) ? chit(play, device) : chit(songs.get(0), device);
        return obj("feed_code", code, "station_code", code, "feed_type", "ARTIST", "parent_feed", parent.get("station_code"), "name", artist,
                "layout", "classic", "theme_color", parent.get("theme_color"), "theme_background_color", parent.get("theme_background_color"),
                "text_color", parent.get("text_color"), "tile_url", img("art", slug(artist)), "small_logo_url", img("art", slug(artist)),
                "big_logo_url", img("art", slug(artist)), "feed_owner", obj("name", artist), "stream_url", streamURL(parent),
                "now_playing", nowPlaying, "now_playing_fallback_time", "15", "has_calendar", "false", "artist_feed_button_enabled", "false",
                "locked", "false");
    }

    /** The chits of a station's feed (now playing, featured promotions, the songs played before) or of an artist's feed. */
    private List<Object> clipStream(Map<String, String> q, Device device, long now) {
        Map<String, Object> station = station(q.get("station_code"));
        boolean onlyNowPlaying = Boolean.parseBoolean(q.get("only_now_playing"));
        List<Object> chits = new ArrayList<>();
        if (station != null) {
            Map<String, Object> playlist = station(q.get("playlist_code"));
            Play play = playing(playlist != null ? playlist : station, now);
            chits.add(nowPlaying(playlist != null ? playlist : station, device, now));
            if (onlyNowPlaying) return chits;
            for (Object promo : list(station.get("promos"))) chits.add(chit((Map<String, Object>) promo, device));
            for (int i = 1; i < list(station(play.song).get("songs")).size(); i++) {   // the songs played before, each once
                play = playing(station(play.song), play.start - 1);
                chits.add(chit(play, device));
            }
            return chits;
        }
        for (Map<String, Object> song : songsOf(q.get("station_code"))) {
            Play play = playing(station(song), now);
            Map<String, Object> chit = play.song == song ? chit(play, device) : chit(song, device);
            if (play.song == song) chit.putAll(obj("now_playing", "true", "now-playing-somewhere", "true"));
            if (!onlyNowPlaying || play.song == song) chits.add(chit);
        }
        if (!chits.isEmpty() && chits.stream().noneMatch(c -> ((Map<?, ?>) c).containsKey("now_playing")))
            ((Map<String, Object>) chits.get(0)).put("default_now_playing", "true");
        return chits;
    }

    private Reply clip(String id, String action, Map<String, String> q, Device device) {
        Map<String, Object> clip = clips.get(id);
        if (clip == null && action.equals("materialize")) return json(200, obj("chits", List.of()));   // the app says "clip unavailable"
        if (clip == null || action.equals("stream") && !clip.containsKey("seconds")) return json(422, obj());   // 422: no retry
        switch (action) {
            case "stream": {   // "play it now": the whole song when signed in, else a 30 second sample
                boolean full = q.containsKey("auth_token");
                long seconds = full ? (long) num(clip.get("seconds")) : 30;
                return json(200, obj("url", base + "/stream/clip-" + id + ".mp3?seconds=" + seconds, "track_access_sample_only", String.valueOf(!full),
                        "duration", String.valueOf(seconds)));
            }
            case "lyrics": return json(200, obj("lyrics", String.join("\\n", strings(clip.get("lyrics")))));   // lines apart by a literal "\n", as the backend sends them
            case "thumbs":
                device.thumbs.put(id, q.get("thumb_state"));
                return json(200, obj("clip-id", id, "thumb_state", q.get("thumb_state")));
            case "materialize": {   // saves the clip (and its entourage) in the device's clip list
                List<Object> chits = new ArrayList<>();
                if (!q.getOrDefault("custom_url", "").isEmpty()) {
                    Map<String, Object> chit = chit(clip, device);
                    chit.put("clip-detail-url", q.get("custom_url"));
                    return json(200, obj("chits", List.of(chit)));
                }
                for (String saved : (id + "," + q.getOrDefault("entourage_ids", "")).split(",")) {
                    if (!clips.containsKey(saved)) continue;
                    device.saved.remove(saved);
                    device.saved.add(0, saved);
                    chits.add(chit(clips.get(saved), device));
                }
                return json(200, obj("chits", chits));
            }
        }
        return json(200, obj());
    }

    private List<Object> artists(Map<String, Object> station, Device device, long now) {
        Map<String, Object> artists = new LinkedHashMap<>();
        if (station == null || "false".equals(station.get("artist_feed_button_enabled"))) return new ArrayList<>();   // no artist feeds
        Object playing = playing(station, now).song.get("artist");
        for (Object o : list(station.get("songs"))) {
            String artist = str(((Map<?, ?>) o).get("artist")), code = artistCode(artist);
            artists.put(code, obj("feed_code", code, "name", artist, "tile_url", img("art", slug(artist)),
                    "now_playing", String.valueOf(artist.equals(playing)), "favorite", String.valueOf(device.artists.contains(code)),
                    "on-click-custom-url", "clip-api://open-feed/" + code + "?feed_type=ARTIST&title=" + URLEncoder.encode(artist, StandardCharsets.UTF_8)
                            + "&playlist_feed_code=" + station.get("station_code")));
        }
        return new ArrayList<>(artists.values());
    }

    /** The albums (with their songs) of an artist code, or of a station code. */
    private List<Object> catalog(String code, Device device) {
        Map<String, Map<String, Object>> albums = new LinkedHashMap<>();
        Map<String, Object> station = station(code);
        for (Object o : station != null ? list(station.get("songs")) : songsOf(code)) {
            Map<String, Object> song = (Map<String, Object>) o;
            String name = str(song.get("album"));
            albums.computeIfAbsent(name, key -> obj("album_name", name, "album_release_date", song.get("year") + "-01-01",
                    "album_art_url", img("art", slug(song.get("artist") + " " + name)), "chits", new ArrayList<>()));
            Map<String, Object> chit = chit(song, device);
            chit.put("song_buy_url", "https://store.example/music/" + slug(song.get("artist") + " " + song.get("title")));
            ((List<Object>) albums.get(name).get("chits")).add(chit);
        }
        return new ArrayList<>(albums.values());
    }

    /** The station's shows with their times (UTC) over the seven days from today in the station's time zone. */
    private List<Object> onAir(Map<String, Object> station, long now) {
        List<Object> shows = new ArrayList<>();
        if (station == null) return shows;
        ZoneId zone = ZoneId.of(str(market(station).get("time_zone")));
        LocalDate today = Instant.ofEpochSecond(now).atZone(zone).toLocalDate();
        for (Object o : list(station.get("shows"))) {
            Map<?, ?> show = (Map<?, ?>) o;
            List<Object> times = new ArrayList<>();
            for (ZonedDateTime start : airings(show, zone, today, 0, 7))
                times.add(obj("start_time_utc", ISO.format(start), "duration", str(show.get("minutes"))));
            shows.add(obj("name", show.get("name"), "description", show.get("description"),
                    "image_url", img("show", slug(station.get("station_code") + " " + show.get("name"))), "station_content_calendar_times", times));
        }
        return shows;
    }

    private static List<ZonedDateTime> airings(Map<?, ?> show, ZoneId zone, LocalDate from, int firstDay, int lastDay) {
        List<ZonedDateTime> airings = new ArrayList<>();
        for (int day = firstDay; day < lastDay; day++) {
            LocalDate date = from.plusDays(day);
            if (list(show.get("days")).contains((double) date.getDayOfWeek().getValue()))
                airings.add(date.atTime(LocalTime.parse(str(show.get("start")))).atZone(zone));
        }
        return airings;
    }

    /** The show's last five airings as RSS 2.0 episodes. */
    private Reply podcast(Map<String, Object> station, String show, long now) {
        StringBuilder items = new StringBuilder();
        for (Object o : station != null ? list(station.get("shows")) : List.of()) {
            Map<?, ?> s = (Map<?, ?>) o;
            if (!slug(str(s.get("name"))).equals(show)) continue;
            ZoneId zone = ZoneId.of(str(market(station).get("time_zone")));
            List<ZonedDateTime> airings = airings(s, zone, Instant.ofEpochSecond(now).atZone(zone).toLocalDate(), -35, 1);
            Collections.reverse(airings);
            airings.removeIf(start -> start.toEpochSecond() + 60 * num(s.get("minutes")) > now);
            for (ZonedDateTime start : airings.subList(0, Math.min(5, airings.size()))) {
                String url = base + "/stream/" + str(station.get("station_code")).toLowerCase() + "-" + show + "-"
                        + start.toLocalDate().toString().replace("-", "") + ".mp3?seconds=60";
                item(items, s.get("name") + " - " + start.toLocalDate(), url, str(s.get("description")), start.toEpochSecond(), url, mp3(60).length);
            }
        }
        return rss(station, items);
    }

    /** The station's last ten songs as an RSS 2.0 feed. */
    private Reply rss(Map<String, Object> station, Device device, long now) {
        StringBuilder items = new StringBuilder();
        if (station != null) {
            Play play = playing(station, now);
            for (int i = 0; i < 10; i++, play = playing(station, play.start - 1)) {
                Map<String, Object> chit = chit(play, device);
                item(items, chit.get("clip-title") + " - " + chit.get("clip-subtitle"), str(chit.get("clip-detail-url")),
                        "From " + play.song.get("album") + " (" + play.song.get("year") + ")", play.start, null, 0);
            }
        }
        return rss(station, items);
    }

    private Reply rss(Map<String, Object> station, StringBuilder items) {
        String name = station != null ? str(station.get("name")) : "";
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>" + xml(name) + "</title><link>"
                + (station != null ? xml(str(station.get("website_url"))) : "") + "</link><description>" + xml(name) + "</description>" + items + "</channel></rss>";
        return new Reply(200, "application/rss+xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8), Map.of());
    }

    private static void item(StringBuilder items, String title, String link, String description, long time, String enclosure, int length) {
        items.append("<item><title>").append(xml(title)).append("</title><link>").append(xml(link)).append("</link><description>").append(xml(description))
                .append("</description><pubDate>").append(RFC822.format(Instant.ofEpochSecond(time))).append("</pubDate><guid>").append(xml(link + "#" + time)).append("</guid>");
        if (enclosure != null) items.append("<enclosure url=\"").append(xml(enclosure)).append("\" length=\"").append(length).append("\" type=\"audio/mpeg\"/>");
        items.append("</item>");
    }

    //endregion

    //region Clips and stations

    /** The song a station plays at the time: each station plays its songs in turn since the epoch. */
    private static Play playing(Map<String, Object> station, long time) {
        List<Object> songs = list(station.get("songs"));
        long cycle = 0;
        for (Object song : songs) cycle += num(((Map<?, ?>) song).get("seconds"));
        long offset = Math.floorMod(time, cycle);
        for (Object o : songs) {
            Map<String, Object> song = (Map<String, Object>) o;
            if (offset < num(song.get("seconds"))) return new Play(song, time - offset);
            offset -= num(song.get("seconds"));
        }
        throw new IllegalStateException();
    }

    private Map<String, Object> nowPlaying(Map<String, Object> station, Device device, long now) {
        Map<String, Object> chit = chit(playing(station, now), device);
        chit.put("now_playing", "true");
        return chit;
    }

    private Map<String, Object> chit(Play play, Device device) {
        Map<String, Object> chit = chit(play.song, device);
        chit.put("audio_start_time", ISO.format(Instant.ofEpochSecond(play.start)) + "Z");
        chit.put("audio_end_time", ISO.format(Instant.ofEpochSecond(play.end())) + "Z");
        return chit;
    }

    private Map<String, Object> chit(Map<String, Object> clip, Device device) {
        Map<String, Object> station = station(clip);
        String id = str(clip.get("_id"));
        if (!clip.containsKey("artist")) {   // a promotion
            String image = img("banner", slug(station.get("station_code") + " " + clip.get("title")));
            return obj("clip-id", id, "clip-title", clip.get("title"), "clip-subtitle", clip.get("subtitle"), "clip-type-text", "promotion",
                    "featured", "true", "featured_banner_image_url", image, "thumbnail-image", image, "detail-image-url", image,
                    "clip-detail-url", base + "/clips/" + id + ".html", "radio-station", station.get("name"), "playlist_id", station.get("station_code"),
                    "clip-background-color", station.get("theme_background_color"), "clip-text-color", station.get("theme_color"));
        }
        String artist = str(clip.get("artist")), art = img("art", slug(artist + " " + clip.get("album")));
        return obj("clip-id", id, "clip-title", clip.get("title"), "clip-subtitle", artist, "clip-type-text", "song",
                "thumbnail-image", art, "detail-image-url", art, "clip-detail-url", base + "/clips/" + id + ".html",
                "radio-station", station.get("name"), "playlist_id", station.get("station_code"), "audio-segment-filename", "",
                "lyrics_available", String.valueOf(!list(clip.get("lyrics")).isEmpty()), "thumb_state", device != null ? device.thumbs.getOrDefault(id, "") : "",
                "track_access_enabled", "true", "inline-play-url", base + "/stream/clip-" + id + ".mp3?seconds=30",
                "associated_artist_id", artistCode(artist), "song-detail-album-name", clip.get("album"),
                "clip-background-color", station.get("theme_color"), "clip-text-color", station.get("text_color"));
    }

    /** The data file's station of a code; tests may change it (e.g. "stream", "layout", "preroll_enabled"). */
    public Map<String, Object> station(String code) {
        for (Map<String, Object> station : stations) if (station.get("station_code").equals(code)) return station;
        return null;
    }

    private static Map<String, Object> station(Map<String, Object> clip) {
        return (Map<String, Object>) clip.get("_station");
    }

    private static Map<?, ?> market(Map<String, Object> station) {
        return (Map<?, ?>) station.get("market");
    }

    /** The songs of an artist code, over all stations. */
    private List<Map<String, Object>> songsOf(String code) {
        List<Map<String, Object>> songs = new ArrayList<>();
        for (Map<String, Object> clip : clips.values()) if (clip.containsKey("artist") && artistCode(str(clip.get("artist"))).equals(code)) songs.add(clip);
        return songs;
    }

    private static String artistCode(String artist) {
        return "ARTIST-" + slug(artist).toUpperCase();
    }

    private List<Map<String, Object>> byDistance(Map<String, String> q) {
        List<Map<String, Object>> sorted = new ArrayList<>(stations);
        if (q.containsKey("latitude")) sorted.sort(Comparator.comparingDouble(station -> distance(station, q)));
        return sorted;
    }

    /** Miles between the station's market and the request's latitude/longitude. */
    private static double distance(Map<String, Object> station, Map<String, String> q) {
        double lat1 = Math.toRadians(num(market(station).get("latitude"))), lat2 = Math.toRadians(Double.parseDouble(q.get("latitude")));
        double dLon = Math.toRadians(Double.parseDouble(q.get("longitude")) - num(market(station).get("longitude")));
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 3958.8 * 2 * Math.asin(Math.sqrt(a));
    }

    private String streamURL(Map<String, Object> station) {
        return base + "/stream/" + str(station.get("station_code")).toLowerCase() + "." + station.get("stream");
    }

    private String img(String kind, String name) {
        return base + "/img/" + kind + "/" + name.toLowerCase() + ".png";   // lower case: OnAirFragment lower-cases show image URLs
    }

    //endregion

    //region Media

    /** A PNG: the station's colours for a station code, else colours derived from the name; a disc on a plain ground. */
    private byte[] image(String kind, String name) {
        int[] size = switch (kind) { case "logo" -> new int[] { 160, 80 }; case "biglogo" -> new int[] { 480, 240 };
            case "splash" -> new int[] { 320, 480 }; case "banner" -> new int[] { 640, 240 }; default -> new int[] { 200, 200 }; };
        Map<String, Object> station = station(name.toUpperCase());
        int ground = station != null ? Integer.parseInt(str(station.get("theme_color")).substring(1), 16) : 0x808080 ^ (name.hashCode() & 0x7f7f7f);
        int disc = station != null ? Integer.parseInt(str(station.get("theme_background_color")).substring(1), 16) : ~ground & 0xffffff;
        int w = size[0], h = size[1], r = Math.min(w, h) / 3;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < h; y++) {
                deflater.write(0);
                for (int x = 0; x < w; x++) {
                    int c = (x - w / 2) * (x - w / 2) + (y - h / 2) * (y - h / 2) <= r * r ? disc : ground;
                    deflater.write(new byte[] { (byte) (c >> 16), (byte) (c >> 8), (byte) c });
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.writeBytes(int32(w));
        header.writeBytes(int32(h));
        header.writeBytes(new byte[] { 8, 2, 0, 0, 0 });   // 8 bit RGB
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        png.writeBytes(int32(data.length));
        png.writeBytes(name);
        png.writeBytes(data);
        png.writeBytes(int32((int) crc.getValue()));
    }

    private static byte[] int32(int n) {
        return new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n };
    }

    /**
     * Audio for a stream URL (?seconds=, default 60): MPEG audio (silent 32 kbit/s mono frames), or for ".aac"
     * ADTS AAC frames with, when the player asks (Icy-MetaData: 1), the station's song as ICY StreamTitle metadata.
     * A ".pls" name is a playlist of the station's MPEG stream; an ".html" one a web page, as an off-air stream host answers.
     */
    private Reply audio(String name, Map<String, String> q, String icy, long now) {
        int seconds = Integer.parseInt(q.getOrDefault("seconds", "60"));
        if (name.endsWith(".pls")) return new Reply(200, "audio/x-scpls", ("[playlist]\nNumberOfEntries=1\nFile1=" + base + "/stream/"
                + name.replace(".pls", ".mp3") + "\n").getBytes(StandardCharsets.UTF_8), Map.of());
        if (name.endsWith(".html")) return new Reply(200, "text/html", "<html><body>Off the air</body></html>".getBytes(StandardCharsets.UTF_8), Map.of());
        if (!name.endsWith(".aac")) return new Reply(200, "audio/mpeg", mp3(seconds), Map.of());
        Map<String, Object> station = station(name.replace(".aac", "").toUpperCase());
        byte[] frame = { (byte) 0xff, (byte) 0xf1, 0x50, 0x40, 0x01, 0x7f, (byte) 0xfc, 0x01, 0x40, 0x20, 0x07 };   // ADTS AAC-LC 44.1 kHz mono, one silent block
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean metadata = "1".equals(icy) && station != null;
        int frames = seconds * 44100 / 1024, sent = 0;
        for (int i = 0; i < frames; i++) {
            for (byte b : frame) {
                out.write(b);
                if (metadata && ++sent % METAINT == 0) {
                    Play play = playing(station, now + (long) i * 1024 / 44100);
                    byte[] text = ("StreamTitle='" + play.song.get("artist") + " - " + play.song.get("title") + "';").getBytes(StandardCharsets.UTF_8);
                    int blocks = (text.length + 15) / 16;
                    out.write(blocks);
                    out.writeBytes(Arrays.copyOf(text, blocks * 16));
                }
            }
        }
        Map<String, String> headers = metadata ? Map.of("icy-metaint", String.valueOf(METAINT), "icy-br", "4", "icy-name", str(station.get("name"))) : Map.of();
        return new Reply(200, "audio/aacp", out.toByteArray(), headers);
    }

    private static byte[] mp3(int seconds) {
        byte[] audio = new byte[seconds * 44100 / 1152 * 104];   // MPEG-1 layer III, 32 kbit/s, 44.1 kHz, mono: 104 byte frames
        for (int i = 0; i < audio.length; i += 104) {
            audio[i] = (byte) 0xff; audio[i + 1] = (byte) 0xfb; audio[i + 2] = 0x10; audio[i + 3] = (byte) 0xc0;
        }
        return audio;
    }

    //endregion

    //region JSON and helpers

    private Reply json(int code, Object value) {
        return new Reply(code, "application/json", write(value), Map.of());
    }

    /** Compact ASCII JSON ("{base}" in the data file's strings becomes this server's address). */
    private byte[] write(Object value) {
        StringBuilder b = new StringBuilder();
        write(b, value);
        return b.toString().replace("{base}", base).getBytes(StandardCharsets.US_ASCII);
    }

    private static void write(StringBuilder b, Object value) {
        if (value instanceof Map<?, ?> map) {
            b.append('{');
            map.forEach((key, v) -> {
                if (key.toString().startsWith("_")) return;
                if (b.charAt(b.length() - 1) != '{') b.append(',');
                write(b, key.toString());
                b.append(':');
                write(b, v);
            });
            b.append('}');
        } else if (value instanceof List<?> list) {
            b.append('[');
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) b.append(',');
                write(b, list.get(i));
            }
            b.append(']');
        } else if (value instanceof String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        } else if (value instanceof Double d && d == Math.rint(d)) {
            b.append(d.longValue());
        } else {
            b.append(value);
        }
    }

    /** A minimal JSON reader: objects (LinkedHashMap), arrays (ArrayList), strings, numbers (Double), booleans, null. */
    private static class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                boolean object = c == '{';
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                i++;
                while (true) {
                    while (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == ',') i++;
                    if (s.charAt(i) == (object ? '}' : ']')) { i++; return object ? map : list; }
                    if (!object) { list.add(value()); continue; }
                    String key = (String) value();
                    while (s.charAt(i) != ':') i++;
                    i++;
                    map.put(key, value());
                }
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char d = s.charAt(i);
                    if (d != '\\') { b.append(d); continue; }
                    d = s.charAt(++i);
                    if (d == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                    else b.append(switch (d) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> d; });
                }
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            return word.equals("null") ? null : word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : (Object) Double.valueOf(word);
        }
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : List.of();
    }

    private static List<String> strings(Object value) {
        List<String> strings = new ArrayList<>();
        for (Object o : list(value)) strings.add(str(o));
        return strings;
    }

    private static String str(Object value) {
        return value instanceof Double d && d == Math.rint(d) ? String.valueOf(d.longValue()) : String.valueOf(value);
    }

    private static double num(Object value) {
        return value instanceof Number n ? n.doubleValue() : Double.parseDouble(String.valueOf(value));
    }

    private static String slug(String text) {
        return text.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return value;
        }
    }

    //endregion
}
