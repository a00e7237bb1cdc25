/*
 * Stores the latest tracker weather per collection and weather source in SharedPreferences as a
 * code/wind string. It reads the value back for the source chosen in preferences.
 */
package ru.melredor.imperialschool.viewstv;

import android.content.SharedPreferences;

import org.json.JSONObject;

final class SceneWeather {
    private static final String PREFIX = "tracker_weather.";

    static void accept(SharedPreferences preferences, JSONObject trackerFrame) {
        // A missing weather_code reads as -1 and falls back to the condition name. Unknown names
        // also give -1, and codes outside 0..99 are dropped without writing.
        int code = trackerFrame.optInt("weather_code", -1);
        if (code < 0) code = conditionCode(trackerFrame.optString("weather"));
        if (code < 0 || code > 99) return;
        String key = key(trackerFrame.optString("collection_id"), trackerFrame.optString("source_id"));
        double wind = trackerFrame.optDouble("wind_speed_10m");
        // Missing wind reads as NaN and is stored as -1, as is any negative or infinite value; for
        // example, rain with wind 4.5 is saved as 63/4.5.
        if (!Double.isFinite(wind) || wind < 0) wind = -1;
        preferences.edit().putString(key, code + "/" + wind).apply();
    }

    static EarthTracker.Weather read(SharedPreferences preferences, String collectionId) {
        // The source defaults to real. A missing entry, an entry without a slash, or numbers that
        // fail to parse all give UNKNOWN.
        String source = preferences.getString("weather_source", "real");
        String value = preferences.getString(key(collectionId, source), "");
        int separator = value.indexOf('/');
        if (separator < 0) return EarthTracker.Weather.UNKNOWN;
        try {
            return new EarthTracker.Weather(Integer.parseInt(value.substring(0, separator)),
                    Double.parseDouble(value.substring(separator + 1)));
        } catch (NumberFormatException ignored) {
            return EarthTracker.Weather.UNKNOWN;
        }
    }

    private static String key(String collection, String source) {
        return PREFIX + collection + "." + source;
    }

    private static int conditionCode(String value) {
        switch (value) {
            case "clear": return 0;
            case "partly-cloudy": return 2;
            case "overcast": return 3;
            case "fog": return 45;
            case "drizzle": return 53;
            case "rain": return 63;
            case "heavy-rain": return 65;
            case "freezing-precipitation": return 67;
            case "snow": return 71;
            case "heavy-snow": return 75;
            case "thunderstorm": return 95;
            case "severe-thunderstorm": return 97;
            case "thunderstorm-hail": return 99;
            default: return -1;
        }
    }
}
