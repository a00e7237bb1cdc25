/*
 * Validates JSON published by a wallpaper server and turns it into immutable Theme selections and
 * Frame records. Each server-supplied path goes through url, which resolves it against BASE and
 * rejects anything outside the fixed host and path prefix; endpoint compares two resolved URIs.
 * The data moves in this order: catalogue builds themes, forDisplay or publishedTheme picks a
 * device profile, statePath yields the pointer to the current state, and frame checks status and
 * state together to build a Frame; savedFrame rebuilds a Frame from cached JSON with matching
 * checks. Every rejection is an IllegalArgumentException raised by require, and NotReady is the
 * subtype used for content that is not published yet.
 */
package ru.melredor.imperialschool.viewstv;

import java.net.URI;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Protocol {
    public static final String BASE = "https://cdn.example/assets/arcade/views/";
    public static final String DEFAULT_ID = "orbital-port";
    public static final String DEFAULT_DEVICE = "desktop_3840x2160";
    public static final String FULL_HD_DEVICE = "desktop_1920x1080";
    /**
     * Upper bound, 32 MiB (32 × 1024 × 1024), for the byte counts that frame reads through
     * integer.
     */
    public static final long MAX_IMAGE = 33554432L;

    /**
     * Every validation failure in this class goes through here, so callers catching
     * IllegalArgumentException see all rejections, NotReady included.
     */
    public static void require(boolean ok, String message) {
        if (!ok) throw new IllegalArgumentException(message);
    }

    /**
     * String.matches needs the whole string to match: a lowercase letter followed by at most 79
     * lowercase letters, digits, underscores or hyphens, so 1 to 80 characters in all.
     */
    static boolean id(String value) { return value.matches("[a-z][a-z0-9_-]{0,79}"); }

    /**
     * Exactly 64 lowercase hex characters, the length of a hex SHA-256 digest.
     */
    static boolean hash(String value) { return value.matches("[a-f0-9]{64}"); }

    /**
     * Backslashes, percent escapes and ".." are refused before resolution so that no encoded or
     * dot segment can move the result outside the prefix. A relative path such as
     * "dynamic/x/current.json" lands under BASE, and an absolute one must already name the same
     * host and prefix. URI.create also throws IllegalArgumentException on bad syntax, so callers
     * handle it the same way as a failed require.
     */
    public static URI url(String path) {
        URI value = URI.create(path);
        require(!path.contains("\\") && !path.contains("%") && !path.contains(".."), "Неверный путь сервера");
        URI resolved = URI.create(BASE).resolve(value);
        require("https".equals(resolved.getScheme()) && "cdn.example".equals(resolved.getHost()) &&
                (resolved.getPort() == -1 || resolved.getPort() == 443) &&
                resolved.getUserInfo() == null && resolved.getFragment() == null && resolved.getQuery() == null &&
                resolved.getPath().startsWith("/assets/arcade/views/"), "Неверный адрес сервера");
        return resolved;
    }

    /**
     * True when value resolves to the same URI as relative, or, for a ".json" target only, to
     * relative with ".br" appended. For example, "dynamic/a/current.json.br" is accepted for
     * "dynamic/a/current.json". Both arguments go through url, so either one can throw instead of
     * returning false.
     */
    static boolean endpoint(String value, String relative) {
        return url(value).equals(url(relative)) ||
                relative.endsWith(".json") && url(value).equals(url(relative + ".br"));
    }

    /**
     * Needs an ISO-8601 timestamp with an offset; other text throws DateTimeParseException, which
     * is not an IllegalArgumentException.
     */
    public static long time(String value) {
        return OffsetDateTime.parse(value).toInstant().toEpochMilli();
    }

    /**
     * A theme narrowed to one device and its pixel size. kind comes from the descriptor's "type"
     * and is "plain" when that key is absent; the descriptor is held by reference.
     */
    public static final class Theme {
        public final String id, title, device, current;
        public final int width, height;
        public final JSONObject descriptor;
        public final String kind;
        Theme(String id, String title, String device, String current, int width, int height, JSONObject desc) {
            this.id = id; this.title = title; this.device = device; this.current = current;
            this.width = width; this.height = height; descriptor = desc;
            kind = desc.optString("type", "plain");
        }
        /**
         * Relative directory of the device's published files; statePath and frame build their
         * expected endpoints from it.
         */
        public String prefix() { return "dynamic/" + id + "/devices/" + device + "/"; }
    }

    /**
     * Built through theme so it passes the same checks. Because its id is DEFAULT_ID, theme
     * returns the fixed 3840x2160 profile without scoring formats.
     */
    public static Theme defaultTheme() throws JSONException {
        return theme(new JSONObject()
                .put("id", DEFAULT_ID).put("type", "dynamic").put("title", "Орбитальный порт")
                .put("current_url", "dynamic/" + DEFAULT_ID + "/current.json")
                .put("formats", new JSONObject().put(DEFAULT_DEVICE, new JSONObject().put("width", 3840).put("height", 2160))));
    }

    /**
     * Accepts only "dynamic" descriptors whose id matches id(), whose title has 1 to 300
     * characters, and whose current_url is that theme's current.json or its ".br" variant. The two
     * fixed TV ids skip format selection and always get the UHD profile.
     */
    public static Theme theme(JSONObject descriptor) throws JSONException {
        String id = descriptor.getString("id");
        String title = descriptor.getString("title");
        String current = descriptor.getString("current_url");
        require(id(id) && descriptor.getString("type").equals("dynamic") &&
                title.length() > 0 && title.length() <= 300, "Неверная тема");
        require(endpoint(current, "dynamic/" + id + "/current.json"), "Неверная публикация темы");
        if (id.equals(DEFAULT_ID) || id.equals("sunken-teahouse")) {
            return new Theme(id, title, DEFAULT_DEVICE, current, 3840, 2160, descriptor);
        }
        JSONObject formats = descriptor.getJSONObject("formats");
        require(formats.length() > 0 && formats.length() <= 20, "Нет форматов темы");
        String best = null;
        int width = 0, height = 0;
        // Lower scores win. The aspect term is weighted 100 times, so aspect dominates area. For
        // example, 1920x1080 scores 0 + |ln 0.25| ≈ 1.39, while 2560x1600 scores about 10.5 + 0.71
        // ≈ 11.2, so 1920x1080 is chosen. Because the comparison is strict, a tie keeps the key
        // that was iterated first.
        double bestScore = Double.MAX_VALUE;
        // Выбираем горизонтальный формат, ближайший к 16:9 и к площади 3840x2160.
        for (Iterator<String> i = formats.keys(); i.hasNext(); ) {
            String device = i.next();
            JSONObject format = formats.getJSONObject(device);
            int w = format.getInt("width"), h = format.getInt("height");
            // Every entry is checked before the orientation filter, so a single malformed portrait
            // format still rejects the whole theme.
            require(id(device) && w > 0 && h > 0 && w <= 16384 && h <= 16384, "Неверный формат");
            // Portrait formats are skipped, while square ones (w == h) stay eligible.
            if (w < h) continue;
            double aspect = (double) w / h;
            double aspectScore = Math.abs(Math.log(aspect / (16.0 / 9.0))) * 100.0;
            double areaScore = Math.abs(Math.log((double) w * h / (3840.0 * 2160.0)));
            double score = aspectScore + areaScore;
            if (score < bestScore) {
                bestScore = score; best = device; width = w; height = h;
            }
        }
        // Reached when every format was portrait.
        require(best != null, "В теме нет подходящего телевизионного формата");
        return new Theme(id, title, best, current, width, height, descriptor);
    }

    /**
     * Needs schema 3 and at most 500 collections. The default theme is inserted first, so it is
     * always present and listed first; a later entry with the same id replaces it but keeps that
     * first position in the LinkedHashMap. Entries that are not objects are skipped. Non-dynamic
     * entries are handed to Sources.theme along with the whole catalogue. An entry that throws
     * IllegalArgumentException or JSONException is dropped without stopping the loop.
     */
    public static List<Theme> catalogue(JSONObject catalogue) throws JSONException {
        require(catalogue.getInt("schema") == 3, "Неподдерживаемый каталог обоев");
        JSONArray collections = catalogue.getJSONArray("collections");
        require(collections.length() <= 500, "Слишком большой каталог");
        LinkedHashMap<String, Theme> themes = new LinkedHashMap<>();
        Theme built = defaultTheme();
        themes.put(built.id, built);
        for (int i = 0; i < collections.length(); i++) {
            JSONObject entry = collections.optJSONObject(i);
            if (entry == null) continue;
            try {
                Theme parsed = entry.optString("type").equals("dynamic") ? theme(entry) :
                        Sources.theme(entry, catalogue);
                themes.put(parsed.id, parsed);
            } catch (IllegalArgumentException | JSONException ignored) { }
        }
        return new ArrayList<>(themes.values());
    }

    /**
     * Only these two dynamic themes have both fixed TV profiles, UHD and Full HD.
     */
    public static boolean tvScene(Theme theme) {
        return theme.kind.equals("dynamic") &&
                (theme.id.equals(DEFAULT_ID) || theme.id.equals("sunken-teahouse"));
    }

    /**
     * The dimensions come from the device name and are not read from the descriptor; any device
     * other than the two TV profiles is rejected.
     */
    static Theme tvProfile(Theme theme, String device) {
        boolean uhd = device.equals(DEFAULT_DEVICE);
        require(uhd || device.equals(FULL_HD_DEVICE), "Неверный TV-профиль");
        return new Theme(theme.id, theme.title, device, theme.current,
                uhd ? 3840 : 1920, uhd ? 2160 : 1080, theme.descriptor);
    }

    /**
     * Always the UHD profile, and only for dynamic themes.
     */
    public static Theme videoProfile(Theme theme) {
        require(theme.kind.equals("dynamic"), "Видео 4К доступно для динамических тем");
        return tvProfile(theme, DEFAULT_DEVICE);
    }

    /**
     * The header is checked before the formats lookup. A missing UHD entry raises NotReady, so the
     * caller can wait and retry. statePath is called only for its checks: it throws unless the UHD
     * format's status is "ready" and its state pointer is valid, and its return value is
     * discarded.
     */
    public static Theme publishedVideo(JSONObject state, Theme expected) throws JSONException {
        Theme video = videoProfile(expected);
        require(state.getInt("schema") == 1 && state.getString("type").equals("dynamic") &&
                state.getString("collection_id").equals(video.id), "Публикация относится к другой теме");
        JSONObject format = state.getJSONObject("formats").optJSONObject(video.device);
        if (format == null) {
            throw new NotReady("Видео 4К для этой темы ещё не опубликовано");
        }
        require(format.getInt("width") == 3840 && format.getInt("height") == 2160,
                "Неверный размер профиля desktop_3840x2160");
        statePath(state, video);
        return video;
    }

    /**
     * TvDisplay.is4k decides between UHD and Full HD; themes that are not TV scenes are returned
     * unchanged.
     */
    public static Theme forDisplay(Theme theme, int width, int height) {
        return tvScene(theme)
                ? tvProfile(theme, TvDisplay.is4k(width, height) ? DEFAULT_DEVICE : FULL_HD_DEVICE)
                : theme;
    }

    /**
     * Swaps UHD with Full HD. Any device other than UHD maps to UHD, and the theme is not checked
     * against tvScene here.
     */
    public static Theme alternateTV(Theme theme) {
        return tvProfile(theme, theme.device.equals(DEFAULT_DEVICE) ? FULL_HD_DEVICE : DEFAULT_DEVICE);
    }

    /**
     * Subclasses IllegalArgumentException, so existing handlers still catch it, while callers can
     * tell content not published yet apart from invalid content.
     */
    public static final class NotReady extends IllegalArgumentException {
        public NotReady(String message) { super(message); }
    }

    /**
     * Same as the three-argument form with fallback to the other TV profile allowed.
     */
    public static Theme publishedTheme(JSONObject state, Theme expected) throws JSONException {
        return publishedTheme(state, expected, true);
    }

    /**
     * For TV scenes this tries the expected profile first and then, if allowed, the other one,
     * returning the first whose format_status says "ready". For example, with UHD not ready and
     * Full HD ready at 1920x1080, the Full HD profile is returned. A ready profile with the wrong
     * size throws instead of falling through. When nothing is ready, or the theme is not a TV
     * scene, expected comes back unchanged and format_status is not read for non-TV themes.
     */
    public static Theme publishedTheme(
            JSONObject state, Theme expected, boolean allowFallback) throws JSONException {
        require(state.getInt("schema") == 1 && state.getString("type").equals("dynamic") &&
                state.getString("collection_id").equals(expected.id), "Публикация относится к другой теме");
        if (tvScene(expected)) {
            Theme[] candidates = allowFallback
                    ? new Theme[] { expected, alternateTV(expected) }
                    : new Theme[] { expected };
            for (Theme candidate : candidates) {
                JSONObject status = state.getJSONObject("format_status").optJSONObject(candidate.device);
                if (status == null || !status.optString("status").equals("ready")) continue;
                JSONObject format = state.getJSONObject("formats").getJSONObject(candidate.device);
                require(format.getInt("width") == candidate.width && format.getInt("height") == candidate.height,
                        "Неверный размер TV-публикации");
                return candidate;
            }
        }
        return expected;
    }

    /**
     * Unlike publishedTheme, a profile that is not ready is an error here (NotReady). The pointer
     * from states[device] must resolve to the device's current.json or its ".br" variant.
     */
    public static String statePath(JSONObject state, Theme expected) throws JSONException {
        require(state.getInt("schema") == 1 && state.getString("type").equals("dynamic") &&
                state.getString("collection_id").equals(expected.id), "Публикация относится к другой теме");
        JSONObject status = state.getJSONObject("format_status").optJSONObject(expected.device);
        if (status == null || !status.optString("status").equals("ready")) {
            throw new NotReady("Кадр для телевизора ещё не опубликован");
        }
        String pointer = state.getJSONObject("states").getString(expected.device);
        require(endpoint(pointer, expected.prefix() + "current.json"), "Неверный адрес текущего кадра");
        return pointer;
    }

    /**
     * The value must already be a JSON number: the string "5" is rejected, and a missing key
     * throws JSONException from get. It must be integral and within [min, max] as a double, so 1.0
     * returns 1 and 1.5 is rejected.
     */
    static long integer(JSONObject object, String key, long min, long max) throws JSONException {
        Object value = object.get(key);
        require(value instanceof Number, "Неверное число: " + key);
        Number number = (Number) value;
        double decimal = number.doubleValue();
        require(Double.isFinite(decimal) && decimal == Math.floor(decimal) && decimal >= min && decimal <= max,
                "Неверное число: " + key);
        return number.longValue();
    }

    /**
     * One published image together with its validity window. refreshAt, kind and sourceId can
     * change after construction and start as until, "dynamic" and "real"; format is taken from the
     * URL's extension.
     */
    public static final class Frame {
        public final String theme, device, title, url, format, sha, stateId;
        public final int width, height;
        public final long bytes, at, until;
        public long refreshAt;
        public String kind = "dynamic";
        public String sourceId = "real";
        Frame(String theme, String device, String title, String url, String sha, String state,
              int width, int height, long bytes, long at, long until) {
            this.theme = theme; this.device = device; this.title = title; this.url = url;
            this.format = ImageFormat.fromURL(url); this.sha = sha; this.stateId = state;
            this.width = width; this.height = height; this.bytes = bytes; this.at = at; this.until = until;
            refreshAt = until;
        }
        /**
         * Theme and device joined with a slash, giving one key per device profile.
         */
        public String scope() { return theme + "/" + device; }
        /**
         * Writes every key that savedFrame reads back, so json and savedFrame round-trip a Frame.
         */
        public JSONObject json() throws JSONException {
            return new JSONObject().put("theme", theme).put("device", device).put("title", title)
                    .put("url", url).put("format", format).put("sha", sha).put("state", stateId)
                    .put("width", width).put("height", height).put("bytes", bytes).put("at", at)
                    .put("until", until).put("kind", kind).put("source_id", sourceId)
                    .put("refresh_at", refreshAt);
        }
        /**
         * Clamped between one minute and one hour: refreshAt 10 s away or already past gives
         * 60,000, and refreshAt 2 h away gives 3,600,000.
         */
        public long nextDelay(long now) {
            return Math.max(60_000L, Math.min(3_600_000L, refreshAt - now));
        }
        /**
         * A frame turns stale once a full extra validity span has passed after until; at 0 with
         * until 600,000 gives 1,200,000. The guard saturates at Long.MAX_VALUE instead of
         * overflowing.
         */
        public long staleAfter() {
            long span = until - at;
            return until > Long.MAX_VALUE - span ? Long.MAX_VALUE : until + span;
        }
        public boolean stale(long now) { return now >= staleAfter(); }
    }

    /**
     * The theme pattern also allows a leading digit, which id() does not. The optional format must
     * canonicalize to the URL's extension, and kind must be one of three values. Dynamic frames
     * must point at the device's current.<ext>, while other kinds are checked by
     * Sources.pictureURL. Entries lacking kind, source_id or refresh_at get the same defaults as a
     * new Frame.
     */
    public static Frame savedFrame(JSONObject cached) throws JSONException {
        String theme = cached.getString("theme"), device = cached.getString("device");
        String sha = cached.getString("sha"), stateId = cached.getString("state");
        require(theme.matches("[a-z0-9][a-z0-9_-]{0,79}") && id(device) && hash(sha) && hash(stateId),
                "Повреждён кеш кадра");
        String frameUrl = cached.getString("url");
        String kind = cached.optString("kind", "dynamic");
        String extension = ImageFormat.fromURL(frameUrl);
        require(ImageFormat.canonical(cached.optString("format", extension)).equals(extension),
                "Неверный формат кеша");
        require(Arrays.asList("dynamic", "weather", "plain").contains(kind), "Неверный тип кеша");
        require(kind.equals("dynamic") ?
                        endpoint(frameUrl, "dynamic/" + theme + "/devices/" + device + "/current." + extension) :
                        Sources.pictureURL(frameUrl, theme), "Неверный адрес кеша");
        Frame frame = new Frame(theme, device, cached.getString("title"), frameUrl, sha, stateId,
                cached.getInt("width"), cached.getInt("height"), cached.getLong("bytes"),
                cached.getLong("at"), cached.getLong("until"));
        frame.kind = kind;
        frame.sourceId = cached.optString("source_id", "real");
        frame.refreshAt = cached.optLong("refresh_at", frame.until);
        return frame;
    }

    /**
     * The status, its inputs and its recipe must all name this theme and device and agree with
     * each other. schema_version is taken from status, falling back to inputs, and must be 0.1 or
     * 0.2 in all three. at must equal inputs.at, until must come after at, and at may be at most
     * 120,000 ms ahead of now.
     */
    public static Frame frame(JSONObject status, JSONObject state, Theme theme, long now) throws JSONException {
        require(status.getInt("schema") == 1 && status.getString("type").equals("dynamic-state") &&
                status.getString("theme_id").equals(theme.id) && status.getString("device").equals(theme.device) &&
                hash(status.getString("id")), "Кадр относится к другой теме или устройству");
        JSONObject inputs = status.getJSONObject("inputs");
        JSONObject recipe = status.getJSONObject("recipe");
        JSONObject image = status.getJSONObject("image");
        String inputVersion = status.optString("schema_version", inputs.optString("schema_version"));
        require((inputVersion.equals("0.1") || inputVersion.equals("0.2")) &&
                inputs.getString("schema_version").equals(inputVersion) &&
                recipe.getString("schema_version").equals(inputVersion) &&
                inputs.getString("device").equals(theme.device) && recipe.getString("device").equals(theme.device) &&
                recipe.getString("theme_id").equals(theme.id), "Неподдерживаемое состояние");
        long at = time(status.getString("at"));
        long until = time(status.getString("valid_until"));
        require(at == time(inputs.getString("at")) && until > at && at <= now + 120_000L, "Неверное время кадра");
        require(recipe.getInt("width") == theme.width && recipe.getInt("height") == theme.height &&
                recipe.getJSONArray("layers").length() <= 1000 && inputs.getJSONArray("active").length() <= 100,
                "Неверное описание кадра");
        // The life block is checked only for 0.2 states that carry it. ZoneId.of is called only so
        // that an unknown zone throws. life_slot must be present; it may be null, and otherwise
        // must be an integer hour from 0 to 23.
        if (inputVersion.equals("0.2") && status.has("life")) {
            JSONObject life = status.getJSONObject("life");
            JSONObject derived = inputs.getJSONObject("derived");
            ZoneId.of(life.getString("timezone"));
            require(derived.has("life_slot"), "Нет бытового состояния");
            if (!derived.isNull("life_slot")) {
                Object hourValue = derived.get("life_slot");
                require(hourValue instanceof Number, "Неверный бытовой час");
                double hour = ((Number) hourValue).doubleValue();
                require(Double.isFinite(hour) && hour >= 0 && hour <= 23 && hour == Math.floor(hour),
                        "Неверный бытовой час");
            }
            require(Arrays.asList("first_build", "base_changed", "hour_blocked", "stable_base")
                    .contains(life.getString("reason")), "Неверное бытовое состояние");
        }
        // The format is canonicalized before comparison, and bytes must fall between 1 and
        // MAX_IMAGE. The URL must be the device's current.<format>, with an extension that agrees
        // with format.
        String url = image.getString("url");
        String sha = image.getString("sha256");
        String format = ImageFormat.canonical(image.getString("format"));
        long bytes = integer(image, "bytes", 1, MAX_IMAGE);
        require(endpoint(url, theme.prefix() + "current." + format) &&
                ImageFormat.fromURL(url).equals(format) && hash(sha) &&
                image.getInt("width") == theme.width && image.getInt("height") == theme.height, "Неверное изображение кадра");
        // A mismatch here throws a plain IllegalArgumentException, not NotReady.
        JSONObject file = state.getJSONObject("files").getJSONObject(theme.device);
        // Опубликованный файл устройства должен совпадать с изображением кадра.
        require(file.getString("sha256").equals(sha) &&
                ImageFormat.canonical(file.getString("format")).equals(format) &&
                endpoint(file.getString("url"), theme.prefix() + "current." + format) &&
                integer(file, "bytes", 1, MAX_IMAGE) == bytes &&
                file.getInt("width") == theme.width && file.getInt("height") == theme.height,
                "Сервер обновляет кадр: описание ещё не синхронизировано");
        // The Frame takes its size from the theme, which matches the image after the checks above,
        // and takes the status id as its stateId.
        return new Frame(theme.id, theme.device, theme.title, url, sha, status.getString("id"),
                theme.width, theme.height, bytes, at, until);
    }
}
