/*
 * Holds lunar position, solar wind, X-ray flux and flare readings, and turns them into a Signal of
 * bounded values for a given Unix second. The static parse methods pick entries from upstream JSON
 * responses, and the withX methods merge them in while keeping the newer reading. read and write
 * round-trip the whole snapshot through a schema-1 JSON archive. Values pass through private
 * factories that return null or throw on out-of-range input. Instances are immutable, so each
 * update returns a new snapshot or this one.
 */
package ru.melredor.imperialschool.viewstv;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Any component may be null, and signal() falls back to a fixed default for each missing one.
 */
record OrbitSnapshot(Ephemeris moon, Wind wind, Flux flux, Flare flare) {
  static final long HOUR = 3_600L;
  /**
   * Calling signal() on this yields the same values as Signal.EMPTY.
   */
  static final OrbitSnapshot EMPTY = new OrbitSnapshot(null, null, null, null);

  Signal signal(long now) {
    Position position = moon == null ? null : moon.at(now);
    // A flare only counts during the hour after its peak
    boolean flaring = flare != null && now >= flare.peak && now - flare.peak <= HOUR;
    // Pan and elevation are the y and z parts of the unit direction vector, so they range over
    // -1..1 rather than 0..1.
    float pan = position == null ? 0 : (float) (position.y / position.distance());
    // Maps 350000..410000 linearly onto 0..1 and clamps outside that range; for example, 380000
    // gives (380000 - 350000) / 60000 = 0.5.
    float distance = position == null ? .5f : unit((position.distance() - 350_000) / 60_000);
    float elevation = position == null ? 0 : (float) (position.z / position.distance());
    // A speed of 525 gives (525 - 250) / 550 = 0.5; speeds of 250 or less give 0, and 800 or more
    // give 1.
    float wind = this.wind == null ? .25f : unit((this.wind.speed - 250) / 550);
    // log1p compresses density, so 0 gives 0 and about 32.1 (e^3.5 - 1) reaches 1.
    float density = this.wind == null ? .2f : unit(Math.log1p(this.wind.density) / 3.5);
    // Four decades on a log scale: 1e-8 gives 0, 1e-6 gives 0.5, and 1e-4 or more gives 1.
    float xray = flux == null ? .1f : unit((Math.log10(flux.value) + 8) / 4);
    long flareTime = flaring ? flare.peak : 0;
    // Only the first letter of the class counts, so A and B both fall to the default of 0.28.
    float flareLevel =
        !flaring
            ? 0
            : switch (flare.classification.charAt(0)) {
              case 'X' -> 1f;
              case 'M' -> .75f;
              case 'C' -> .48f;
              default -> .28f;
            };
    return new Signal(pan, distance, elevation, wind, density, xray, flareTime, flareLevel);
  }

  private static float unit(double value) {
    return (float) Math.max(0, Math.min(1, value));
  }

  /**
   * Unlike the other with methods, this replaces the moon unconditionally, even with null.
   */
  OrbitSnapshot withMoon(Ephemeris moon) {
    return new OrbitSnapshot(moon, wind, flux, flare);
  }

  /**
   * A null or older reading leaves the snapshot unchanged, while an equal timestamp replaces it.
   */
  OrbitSnapshot withWind(Wind wind) {
    return wind != null
            && (this.wind == null || wind.time >= this.wind.time)
        ? new OrbitSnapshot(moon, wind, flux, flare)
        : this;
  }

  OrbitSnapshot withFlux(Flux flux) {
    return flux != null
            && (this.flux == null || flux.time >= this.flux.time)
        ? new OrbitSnapshot(moon, wind, flux, flare)
        : this;
  }

  OrbitSnapshot withFlare(Flare flare) {
    return flare != null
            && (this.flare == null || flare.peak >= this.flare.peak)
        ? new OrbitSnapshot(moon, wind, flux, flare)
        : this;
  }

  /**
   * Moon, wind and flux are required and are checked by the same factories as live data. A flare
   * is optional, but it must be valid when present. Each point is a [time, x, y, z] array, as
   * written by write().
   */
  static OrbitSnapshot read(JSONObject root) throws JSONException {
    if (root.getInt("schema") != 1) throw new JSONException("Unknown orbit archive schema");
    var lunarJson = root.getJSONObject("moon");
    var source = lunarJson.getJSONArray("points");
    var points = new ArrayList<Position>();
    for (int i = 0; i < source.length(); i++) {
      var row = source.getJSONArray(i);
      points.add(
          new Position(row.getLong(0), row.getDouble(1), row.getDouble(2), row.getDouble(3)));
    }
    var lunar = ephemeris(lunarJson.getLong("retrieved"), points);
    var windJson = root.getJSONObject("wind");
    var fluxJson = root.getJSONObject("flux");
    var flareJson = root.optJSONObject("flare");
    var wind =
        wind(windJson.getLong("time"), windJson.getDouble("speed"), windJson.getDouble("density"), windJson.getString("source"));
    var flux =
        flux(fluxJson.getLong("time"), fluxJson.getDouble("value"), fluxJson.getInt("satellite"));
    var flare =
        flareJson == null ? null : flare(flareJson.getLong("peak"), flareJson.getString("classification"));
    // The factories return null rather than throw, so this turns a rejected wind, flux or present
    // flare into an exception.
    if (wind == null || flux == null || (flareJson != null && flare == null))
      throw new JSONException("Invalid orbit archive data");
    return new OrbitSnapshot(lunar, wind, flux, flare);
  }

  /**
   * Writes the layout that read() parses and leaves out the flare key when there is no flare. It
   * dereferences moon, wind and flux, so all three must be set.
   */
  JSONObject write() throws JSONException {
    var points = new JSONArray();
    for (var position : moon.points)
      points.put(
          new JSONArray().put(position.time).put(position.x).put(position.y).put(position.z));
    var root =
        new JSONObject()
            .put("schema", 1)
            .put("moon", new JSONObject().put("retrieved", moon.retrieved).put("points", points))
            .put(
                "wind",
                new JSONObject()
                    .put("time", wind.time)
                    .put("speed", wind.speed)
                    .put("density", wind.density)
                    .put("source", wind.source))
            .put(
                "flux",
                new JSONObject()
                    .put("time", flux.time)
                    .put("value", flux.value)
                    .put("satellite", flux.satellite));
    if (flare != null)
      root.put(
          "flare",
          new JSONObject()
              .put("peak", flare.peak)
              .put("classification", flare.classification));
    return root;
  }

  /**
   * Accepts only version 1.2 or 1.3 with an exactly matching source. Rows lie between the $$SOE
   * and $$EOE markers. In each comma-separated row, cell 0 holds the date and cells 2 to 4 hold x,
   * y and z.
   */
  static Ephemeris parseMoon(JSONObject root, long retrieved) throws JSONException {
    var signature = root.getJSONObject("signature");
    var version = signature.getString("version");
    if (!"NASA/JPL Horizons API".equals(signature.getString("source"))
        || !version.matches("1\\.[23]"))
      throw new JSONException("Unknown JPL Horizons response");
    var result = root.getString("result");
    int start = result.indexOf("$$SOE"), end = result.indexOf("$$EOE");
    // $$SOE is five characters long, so this rejects a missing end marker, or one that does not
    // come after the start marker's text.
    if (start < 0 || end <= start + 5) throw new JSONException("Missing lunar ephemeris");
    var points = new ArrayList<Position>();
    for (var row : result.substring(start + 5, end).trim().split("\\R")) {
      var cells = row.split(",");
      if (cells.length < 5) throw new JSONException("Invalid lunar ephemeris row");
      points.add(
          new Position(
              // Julian date to Unix seconds
              Math.round((Double.parseDouble(cells[0]) - 2_440_587.5) * 86_400),
              Double.parseDouble(cells[2]),
              Double.parseDouble(cells[3]),
              Double.parseDouble(cells[4])));
    }
    var moon = ephemeris(retrieved, points);
    // at() stamps a result with the requested time only when that time lies between the first and
    // last points; otherwise it returns an end point. So the data must cover the retrieval time
    // and reach at least 72000 s (20 hourly steps) past it.
    if (moon.at(retrieved).time != retrieved || moon.end() - retrieved < 72_000L)
      throw new JSONException("Incomplete lunar window");
    return moon;
  }

  private static Ephemeris ephemeris(long retrieved, List<Position> points) throws JSONException {
    // Allows between 24 and 100 points.
    if (retrieved <= 0 || points.size() < 24 || points.size() > 100)
      throw new JSONException("Invalid lunar ephemeris size");
    // Starting previous one hour before the first point lets that point pass the step check, so
    // every neighbouring pair must be exactly 3600 s apart.
    long previous = points.get(0).time - HOUR;
    for (var point : points) {
      var distance = point.distance();
      // The negated comparisons also reject a NaN distance.
      if (point.time <= 0
          || point.time - previous != HOUR
          || !(distance >= 300_000)
          || !(distance <= 450_000)) throw new JSONException("Invalid lunar position");
      previous = point.time;
    }
    return new Ephemeris(retrieved, Collections.unmodifiableList(points));
  }

  /**
   * Picks the newest active record with overall_quality 0 (a missing value counts as 0) whose time
   * is at most 300 s after now. It returns null if no record qualifies.
   */
  static Wind parseWind(JSONArray source, long now) {
    Wind result = null;
    for (int i = 0; i < source.length(); i++) {
      var record = source.optJSONObject(i);
      if (record == null || !record.optBoolean("active") || record.optInt("overall_quality", 0) != 0)
        continue;
      long time = time(record.optString("time_tag"));
      // A timestamp must be strictly newer to win, so among equal timestamps the first valid
      // record is kept. Records the factory rejects are skipped, so an older valid record can
      // still be chosen.
      if (time <= now + 300 && (result == null || time > result.time)) {
        var candidate =
            wind(
                time,
                record.optDouble("proton_speed"),
                record.optDouble("proton_density"),
                record.optString("source"));
        if (candidate != null) result = candidate;
      }
    }
    return result;
  }

  static Flux parseFlux(JSONArray source, long now) {
    Flux result = null;
    for (int i = 0; i < source.length(); i++) {
      var record = source.optJSONObject(i);
      // Uses only records in the 0.1-0.8nm band, under the same newest-within-300-seconds rule as
      // wind.
      if (record == null || !"0.1-0.8nm".equals(record.optString("energy"))) continue;
      long time = time(record.optString("time_tag"));
      if (time <= now + 300 && (result == null || time > result.time)) {
        var candidate =
            flux(
                time,
                record.optDouble("flux"),
                record.optInt("satellite"));
        if (candidate != null) result = candidate;
      }
    }
    return result;
  }

  /**
   * Takes the peak time from max_time and the class from max_class, using the same
   * newest-within-300-seconds rule.
   */
  static Flare parseFlare(JSONArray source, long now) {
    Flare result = null;
    for (int i = 0; i < source.length(); i++) {
      var record = source.optJSONObject(i);
      if (record == null) continue;
      long time = time(record.optString("max_time"));
      if (time <= now + 300 && (result == null || time > result.peak)) {
        var candidate = flare(time, record.optString("max_class"));
        if (candidate != null) result = candidate;
      }
    }
    return result;
  }

  /**
   * The source must be 1 to 24 letters, digits, underscores or hyphens. Missing numbers come back
   * from optDouble as NaN and fail these comparisons.
   */
  private static Wind wind(long time, double speed, double density, String source) {
    return time > 0
            && speed > 0
            && speed < 3_000
            && density >= 0
            && density < 1_000
            && source.matches("[A-Za-z0-9_-]{1,24}")
        ? new Wind(time, speed, density, source)
        : null;
  }

  private static Flux flux(long time, double value, int satellite) {
    // A missing satellite reads as 0 from optInt and is rejected.
    return time > 0 && value > 0 && value < .1 && satellite > 0
        ? new Flux(time, value, satellite)
        : null;
  }

  private static Flare flare(long peak, String classification) {
    // Accepts classes such as M2.5 or X10, but not lowercase letters.
    return peak > 0 && classification.matches("[ABCMX][0-9]{1,3}(\\.[0-9]+)?")
        ? new Flare(peak, classification)
        : null;
  }

  /**
   * A timestamp without a trailing Z is read as UTC. Any parse failure returns 0, which each
   * factory rejects through its positive-time check.
   */
  private static long time(String value) {
    try {
      return Instant.parse(value.endsWith("Z") ? value : value + "Z").getEpochSecond();
    } catch (RuntimeException ignored) {
      return 0;
    }
  }

  record Position(long time, double x, double y, double z) {
    double distance() {
      return Math.sqrt(x * x + y * y + z * z);
    }
  }

  record Ephemeris(long retrieved, List<Position> points) {
    long end() {
      return points.get(points.size() - 1).time;
    }

    // Linear interpolation between hourly points, clamped to the ends
    Position at(long time) {
      var first = points.get(0);
      if (time <= first.time) return first;
      for (int i = 1; i < points.size(); i++) {
        var second = points.get(i);
        if (time <= second.time) {
          // For points at 0 and 3600, a time of 900 gives a ratio of 0.25, and the result carries
          // the requested time.
          double ratio = (time - first.time) / (double) (second.time - first.time);
          return new Position(
              time,
              first.x + (second.x - first.x) * ratio,
              first.y + (second.y - first.y) * ratio,
              first.z + (second.z - first.z) * ratio);
        }
        first = second;
      }
      // A time past the last point returns that point with its own time.
      return first;
    }
  }

  record Wind(long time, double speed, double density, String source) {}

  record Signal(
      float pan, float distance, float elevation, float speed, float density, float xray,
      long flare, float flareLevel) {
    static final Signal EMPTY = new Signal(0, .5f, 0, .25f, .2f, .1f, 0, 0);
  }

  record Flare(long peak, String classification) {}

  record Flux(long time, double value, int satellite) {}
}
