/*
 * Loads stations per theme from two bundled JSON assets, each mapping theme ids to arrays of
 * station objects, and keeps only entries that pass id, length and HTTPS URL checks. Stations from
 * the second file are flagged personal-only and are hidden unless the `personal_mode` preference
 * is on. `playable` also resolves `local-1` and `local-2`, in personal mode only, to stations
 * stored in preferences for the current theme.
 */
package ru.melredor.imperialschool.viewstv;

import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Offline station registry loaded from bundled assets. */
final class ThemeStations {
    static final class Station {
        final String id, title, url, credit; final boolean personalOnly;
        Station(String id, String title, String url, String credit, boolean personalOnly) { this.id = id; this.title = title; this.url = url; this.credit = credit; this.personalOnly = personalOnly; }
    }
    /**
     * Insertion order follows the asset keys; because stations go in with `putIfAbsent`, the first
     * file wins when both define the same station id for a theme.
     */
    private final Map<String, Map<String, Station>> themes = new LinkedHashMap<>();
    private final SharedPreferences prefs;
    /**
     * Load order matters: the general file goes first so personal entries can't replace its
     * stations.
     */
    ThemeStations(AssetManager assets, SharedPreferences prefs) { this.prefs = prefs; load(assets, "theme-stations.json", false); load(assets, "personal-theme-stations.json", true); }
    private void load(AssetManager assets, String name, boolean personal) {
        try (InputStream in = assets.open(name)) {
            // Any failure, such as a missing asset or invalid JSON, abandons the rest of that file
            // but keeps the themes already added.
            JSONObject root = new JSONObject(new String(CacheStore.bounded(in, 32_768L), StandardCharsets.UTF_8));
            Iterator<String> theme = root.keys();
            while (theme.hasNext()) {
                String themeId = theme.next(); JSONArray array = root.optJSONArray(themeId);
                if (!themeId.matches("[a-z0-9][a-z0-9_-]{0,79}") || array == null) continue;
                Map<String, Station> out = themes.computeIfAbsent(themeId, k -> new LinkedHashMap<>());
                // At most 16 entries per theme are read from each file, so one theme can collect
                // up to 32 across both.
                for (int i = 0, max = Math.min(array.length(), 16); i < max; i++) {
                    JSONObject item = array.optJSONObject(i); if (item == null) continue;
                    String id = item.optString("id"), title = item.optString("title").trim(), url = item.optString("stream_url"), credit = item.optString("credit");
                    // The `local-` prefix is rejected here because those ids are reserved for
                    // stations read from preferences.
                    if (id.matches("[a-z0-9][a-z0-9-]{0,39}") && !id.startsWith("local-") && !title.isEmpty() && title.length() <= 80 && credit.length() <= 240 && validUrl(url)) out.putIfAbsent(id, new Station(id, title, url, credit, personal));
                }
            }
        } catch (Exception ignored) { }
    }
    /**
     * Returns a fresh list each call; an unknown theme gives an empty list.
     */
    List<Station> forTheme(String id) { List<Station> list = new ArrayList<>(); Map<String, Station> bundled = themes.getOrDefault(id, Collections.emptyMap()); boolean personalEnabled = prefs.getBoolean("personal_mode", false); for (Station station : bundled.values()) if (!station.personalOnly || personalEnabled) list.add(station); return list; }
    /**
     * A slot counts only if it is selected for this theme in the app or screensaver preference;
     * the default 0 matches neither slot, so an unset theme yields null.
     */
    private Station legacy(String theme, int slot) { if (prefs.getInt("radio_selected_app_" + theme, 0) != slot && prefs.getInt("radio_selected_saver_" + theme, 0) != slot) return null; String url = prefs.getString("radio_url_" + slot, ""); if (!validUrl(url)) return null; return new Station("local-" + slot, prefs.getString("radio_name_" + slot, "Станция " + slot), url, "", true); }
    /**
     * Outside personal mode `local-` ids fall through to the lookup, where they can't exist, so
     * they resolve to null.
     */
    Station playable(String theme, String id) { boolean personalEnabled = prefs.getBoolean("personal_mode", false); if (personalEnabled) { if ("local-1".equals(id)) return legacy(theme, 1); if ("local-2".equals(id)) return legacy(theme, 2); } Station candidate = themes.getOrDefault(theme, Collections.emptyMap()).get(id); return candidate == null || candidate.personalOnly && !personalEnabled ? null : candidate; }
    /**
     * Accepts only HTTPS URLs of at most 2048 characters with a host and no user info or fragment;
     * malformed syntax makes `URI.create` throw and returns false.
     */
    private static boolean validUrl(String value) { try { URI u = URI.create(value); return value.length() <= 2048 && "https".equalsIgnoreCase(u.getScheme()) && u.getHost() != null && u.getUserInfo() == null && u.getFragment() == null; } catch (IllegalArgumentException ignored) { return false; } }
}
