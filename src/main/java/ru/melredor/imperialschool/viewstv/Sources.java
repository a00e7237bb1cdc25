/*
 * Turns collection descriptors into display themes and builds the frame to show at a given moment,
 * either a weather picture or an ordinary scheduled one. theme picks the landscape format or file
 * whose shape and size come closest to 16:9 at 3840x2160 by way of score, and keeps the raw
 * descriptor so that source, mode and ordinary can read it later. For weather, source checks the
 * endpoint descriptor and weather then cross-checks the current and forecast documents before
 * building a frame. Both weather and ordinary end in pictureFrame, which checks the image URL,
 * format, hash and byte count.
 */
package ru.melredor.imperialschool.viewstv;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Sources {
    /**
     * Lower is better. The aspect term is weighted 100 times over the size term, so shape
     * dominates. Example: 3840x2160 scores 0; 1920x1080 scores |ln 0.25| ≈ 1.39; 1440x1080 scores
     * 100·|ln 0.75| + |ln 0.1875| ≈ 28.8 + 1.67 ≈ 30.4.
     */
    static double score(int width, int height) {
        return Math.abs(Math.log((double) width / height / (16.0 / 9.0))) * 100.0
                + Math.abs(Math.log((double) width * height / (3840.0 * 2160.0)));
    }

    public static Protocol.Theme theme(JSONObject descriptor, JSONObject manifest) throws JSONException {
        String id = descriptor.getString("id");
        String title = descriptor.getString("title");
        Protocol.require(id.matches("[a-z0-9][a-z0-9_-]{0,79}") && !title.isEmpty()
                && title.length() <= 300, "Неверная коллекция");
        // Weather themes take their size from the descriptor's formats and never read the
        // manifest.
        if (descriptor.optString("type").equals("weather")) {
            JSONObject formats = descriptor.getJSONObject("formats");
            String device = null;
            int width = 0;
            int height = 0;
            double best = Double.MAX_VALUE;
            for (Iterator<String> names = formats.keys(); names.hasNext();) {
                String name = names.next();
                JSONObject format = formats.getJSONObject(name);
                int itemWidth = format.getInt("width");
                int itemHeight = format.getInt("height");
                Protocol.require(Protocol.id(name) && itemWidth > 0 && itemHeight > 0
                        && itemWidth <= 16384 && itemHeight <= 16384,
                        "Неверный погодный формат");
                // Portrait formats are skipped. Because the comparison is strict, on a tie the
                // format met first is kept.
                if (itemWidth >= itemHeight && score(itemWidth, itemHeight) < best) {
                    best = score(itemWidth, itemHeight);
                    device = name;
                    width = itemWidth;
                    height = itemHeight;
                }
            }
            Protocol.require(device != null, "Нет горизонтального погодного формата");
            // The winning format name becomes the theme's device; source and weather later match
            // forecast endpoints and renditions against it.
            return new Protocol.Theme(id, title, device, descriptor.getString("current_url"), width, height,
                    descriptor);
        }
        // Plain themes use the first manifest item of this collection whose files yield a usable
        // picture. An IllegalArgumentException from picture moves the search on to the next
        // matching item, while a JSONException still propagates.
        JSONArray items = manifest.getJSONArray("items");
        JSONObject picture = null;
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            if (item.getString("collection").equals(id)) {
                try {
                    picture = picture(item.getJSONArray("files"));
                    break;
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        Protocol.require(picture != null, "Нет горизонтальных изображений");
        // Plain themes have the fixed device "plain" and no current URL.
        return new Protocol.Theme(id, title, "plain", "", picture.getInt("width"), picture.getInt("height"),
                descriptor);
    }

    public static boolean pictureURL(String raw, String collectionID) {
        // Drops the fixed asset prefix by length, then accepts only files/<name>.jpg, .jpeg or
        // .png, optionally under collections/<id>/. Pattern.quote makes the id match literally.
        // Example: "/assets/arcade/views/collections/sea/files/a_1.png" with id "sea" passes.
        String path = Protocol.url(raw).getPath().substring("/assets/arcade/views/".length());
        return path.matches("(?:collections/" + Pattern.quote(collectionID)
                + "/)?files/[a-zA-Z0-9_-]+\\.(?:jpe?g|png)");
    }

    static JSONObject picture(JSONArray files) throws JSONException {
        JSONObject best = null;
        double score = Double.MAX_VALUE;
        for (int index = 0; index < files.length(); index++) {
            JSONObject file = files.getJSONObject(index);
            try {
                // Files whose format ImageFormat does not recognise are skipped before their sizes
                // are read.
                ImageFormat.canonical(file.getString("format"));
            } catch (IllegalArgumentException | JSONException ignored) {
                continue;
            }
            int width = file.getInt("width");
            int height = file.getInt("height");
            // Unlike weather formats, files that are out of range or portrait are skipped here
            // rather than failing the whole theme.
            if (width >= height && width > 0 && height > 0 && width <= 16384 && height <= 16384
                    && score(width, height) < score) {
                score = score(width, height);
                best = file;
            }
        }
        Protocol.require(best != null, "Нет горизонтального изображения");
        return best;
    }

    static Protocol.Frame pictureFrame(JSONObject file, Protocol.Theme theme, String title, long from, long until)
            throws JSONException {
        String format = ImageFormat.canonical(file.getString("format"));
        String url = file.getString("url");
        String sha = file.getString("sha256");
        // The URL's extension must name the same canonical format the file declares.
        Protocol.require(ImageFormat.fromURL(url).equals(format),
                "Расширение изображения не совпало с форматом");
        long bytes = Protocol.integer(file, "bytes", 1L, Protocol.MAX_IMAGE);
        Protocol.require(pictureURL(url, theme.id) && Protocol.hash(sha),
                "Неверное изображение коллекции");
        // The hash is passed in two argument positions of Frame.
        return new Protocol.Frame(theme.id, theme.device, title, url, sha, sha, file.getInt("width"),
                file.getInt("height"), bytes, from, until);
    }

    public static JSONObject source(Protocol.Theme theme, String id) throws JSONException {
        JSONArray sources = theme.descriptor.getJSONArray("sources");
        for (int index = 0; index < sources.length(); index++) {
            JSONObject source = sources.getJSONObject(index);
            if (source.getString("id").equals(id)) {
                // The id is checked only once a descriptor entry matches it; an id with no entry
                // reaches the exception at the end instead.
                Protocol.require(id.equals("real") || id.equals("game-world"),
                        "Неверный источник погоды");
                // Example: theme "alpine" with source "game-world" must point at
                // weather/alpine/sources/game-world/current.json and
                // weather/alpine/sources/game-world/forecast-<device>.json.
                String prefix = "weather/" + theme.id + "/"
                        + (id.equals("game-world") ? "sources/game-world/" : "");
                Protocol.require(Protocol.endpoint(source.getString("current_url"),
                        prefix + "current.json")
                        && Protocol.endpoint(source.getJSONObject("forecasts")
                        .getString(theme.device), prefix + "forecast-" + theme.device + ".json"),
                        "Неверный адрес погодного источника");
                return source;
            }
        }
        throw new IllegalArgumentException("Источник погоды недоступен");
    }

    static String identity(JSONObject object, String name) {
        // In org.json a missing key also counts as null, so absent and null both compare as "".
        // Any other value is compared through its string form.
        return object.isNull(name) ? "" : object.optString(name);
    }

    public static Protocol.Frame weather(JSONObject current, JSONObject forecast, Protocol.Theme theme,
            String sourceID, long now) throws JSONException {
        Protocol.require(current.getInt("schema") == 1 && current.getString("type").equals("weather")
                && current.getString("collection_id").equals(theme.id)
                && current.getString("source_id").equals(sourceID), "Неверная текущая погода");
        Protocol.require(forecast.getInt("schema") == 1
                && forecast.getString("document_type").equals("weather-forecast")
                && forecast.getString("collection_id").equals(theme.id)
                && forecast.getString("source_id").equals(sourceID)
                && forecast.getString("format").equals(theme.device),
                "Неверный погодный прогноз");
        // Both documents must describe the same world, location revision and timezone, or the pair
        // is rejected so that both are fetched again.
        for (String name : new String[]{"world_id", "location_revision", "timezone"}) {
            Protocol.require(identity(current, name).equals(identity(forecast, name)),
                    "Погодный мир или место изменились: повторю получение");
        }
        // Called only for its check: an unknown zone id makes ZoneId.of throw.
        ZoneId.of(current.getString("timezone"));
        // Needed because identity treats a missing revision the same as a null one.
        Protocol.require(current.has("location_revision") && forecast.has("location_revision"),
                "Нет ревизии места");
        // The current document must carry one of the listed statuses; the forecast may have any
        // status except "unavailable".
        Protocol.require(Arrays.asList("ready", "not_ready", "stale", "unresolved_weather")
                .contains(current.optString("status"))
                && !forecast.optString("status").equals("unavailable"),
                "Погодные данные пока недоступны");
        long generated = Protocol.time(forecast.getString("generated_at"));
        long validUntil = Protocol.time(forecast.getString("valid_until"));
        // The forecast is usable on the half-open range [generated_at, valid_until).
        Protocol.require(generated <= now && now < validUntil, "Прогноз устарел");
        JSONArray intervals = forecast.getJSONArray("intervals");
        Protocol.require(intervals.length() <= 2000, "Прогноз слишком большой");
        JSONObject active = null;
        // Every interval is checked for a positive length, not only the active one, and at most
        // one interval may contain now.
        for (int index = 0; index < intervals.length(); index++) {
            JSONObject interval = intervals.getJSONObject(index);
            long from = Protocol.time(interval.getString("valid_from"));
            long until = Protocol.time(interval.getString("valid_until"));
            Protocol.require(until > from, "Неверный интервал прогноза");
            if (from <= now && now < until) {
                Protocol.require(active == null, "Пересекающиеся интервалы прогноза");
                active = interval;
            }
        }
        Protocol.require(active != null && active.optString("status").equals("ready"),
                "Текущий погодный кадр ещё не готов");
        Protocol.require(active.has("state_id") && active.has("moon_phase"),
                "Нет состояния погодного кадра");
        JSONObject file = active.getJSONObject("file");
        // The picture must be the rendition chosen as the theme's device, with exactly that
        // format's width and height.
        Protocol.require(ImageFormat.fromURL(file.getString("url"))
                .equals(ImageFormat.canonical(file.getString("format")))
                && file.getString("rendition").equals(theme.device)
                && file.getInt("width") == theme.width && file.getInt("height") == theme.height,
                "Неверное погодное изображение");
        // The frame ends at the earlier of the interval's end and the forecast's own valid_until.
        Protocol.Frame frame = pictureFrame(file, theme, theme.title + " · "
                + (sourceID.equals("real") ? "Погода Столицы Империи" : "Игровой мир"),
                Protocol.time(active.getString("valid_from")),
                Math.min(validUntil, Protocol.time(active.getString("valid_until"))));
        frame.kind = "weather";
        frame.sourceId = sourceID;
        // refreshAt is the earliest of the frame end and the two refresh_after times.
        frame.refreshAt = Math.min(frame.until, Math.min(
                Protocol.time(current.getString("refresh_after")),
                Protocol.time(forecast.getString("refresh_after"))));
        return frame;
    }

    /**
     * Any value other than "auto" is returned unchanged and checked later by ordinary. "auto"
     * prefers a monthly schedule, then a seasonal one, and otherwise falls back to daily.
     */
    public static String mode(Protocol.Theme theme, String raw) {
        JSONObject schedule = theme.descriptor.optJSONObject("schedule");
        if (!raw.equals("auto")) {
            return raw;
        }
        if (schedule != null && schedule.has("monthly")) {
            return "monthly";
        }
        return schedule != null && schedule.has("seasonal") ? "seasonal" : "daily";
    }

    public static Protocol.Frame ordinary(JSONObject collection, Protocol.Theme theme, String requestedMode,
            long now) throws JSONException {
        // "local", which is also the default when the key is absent, means the JVM's default zone.
        String zoneName = collection.optString("timezone", "local");
        ZoneId zone = zoneName.equals("local") ? ZoneId.systemDefault() : ZoneId.of(zoneName);
        LocalDate day = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
        String mode = mode(theme, requestedMode);
        String entry = null;
        // Daily and seasonal frames last until the next local midnight, so seasonal ones are
        // rebuilt each day even while their entry stays the same.
        long until = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        if (mode.equals("monthly")) {
            JSONObject monthly = theme.descriptor.getJSONObject("schedule").getJSONObject("monthly");
            // Monthly entries are keyed by month number without padding, "1" to "12".
            entry = monthly.getString(Integer.toString(day.getMonthValue()));
            until = day.withDayOfMonth(1).plusMonths(1).atStartOfDay(zone).toInstant().toEpochMilli();
        } else if (mode.equals("seasonal")) {
            // March–May is spring, June–August summer, September–November autumn, and
            // December–February winter.
            String season = day.getMonthValue() >= 3 && day.getMonthValue() <= 5 ? "spring"
                    : day.getMonthValue() >= 6 && day.getMonthValue() <= 8 ? "summer"
                    : day.getMonthValue() >= 9 && day.getMonthValue() <= 11 ? "autumn" : "winter";
            JSONObject seasonal = theme.descriptor.getJSONObject("schedule").getJSONObject("seasonal");
            entry = seasonal.getString(season);
        } else {
            Protocol.require(mode.equals("daily"), "Неизвестный режим смены");
        }
        JSONArray items = collection.getJSONArray("items");
        ArrayList<JSONObject> candidates = new ArrayList<>();
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            // With a schedule entry only items whose id equals it qualify; without one, every item
            // in the collection is a candidate.
            if (item.getString("collection").equals(theme.id)
                    && (entry == null || item.getString("id").equals(entry))) {
                candidates.add(item);
            }
        }
        // Example: with 3 candidates on epoch day 19000, 19000 mod 3 = 1 picks the second one. A
        // scheduled entry always takes the first candidate that matches.
        Protocol.require(!candidates.isEmpty(), "В коллекции нет текущего изображения");
        // Daily rotation is derived from the date, so the same day always picks the same image.
        JSONObject selected = candidates.get(entry == null
                ? (int) Math.floorMod(day.toEpochDay(), (long) candidates.size()) : 0);
        // The frame starts at local midnight of the chosen day, even when now is later in that
        // day.
        Protocol.Frame frame = pictureFrame(picture(selected.getJSONArray("files")), theme,
                selected.getString("title"), day.atStartOfDay(zone).toInstant().toEpochMilli(), until);
        frame.kind = "plain";
        frame.sourceId = "none";
        return frame;
    }
}
