/*
 * Adds tracker controls to the music menu: one button each for the wallpaper and the screensaver
 * showing its current mode, plus an effects button when the mode of the engine's own context has
 * effects. Picking a button opens a list of "theme radio or music" plus every
 * `TrackerPlayback.MODES` entry; the choice is stored under `TrackerPlayback.key(saver)` or
 * removed for the first item, then the menu is rebuilt. `refresh` fills the now-playing views
 * whenever a tracker is selected.
 */
package ru.melredor.imperialschool.viewstv;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class TrackerControls {
    static void add(TvScene scene, LinearLayout content) {
        addMode(scene, content, false);
        addMode(scene, content, true);
        TrackerPlayback.Mode active = TrackerPlayback.mode(scene.music, scene.music.screensaver);
        // The effects button follows only the context the engine is playing for, not both buttons
        // above it.
        if (active != null && active.hasEffects()) content.addView(scene.makeButton("tracker-effects", "Эффекты трекера", () -> effects(scene)), scene.buttonLayout());
    }

    private static void addMode(TvScene scene, LinearLayout content, boolean saver) {
        String id = saver ? "saver-tracker" : "wallpaper-tracker", title = saver ? "Трекер заставки" : "Трекер обоев";
        TrackerPlayback.Mode active = TrackerPlayback.mode(scene.music, saver);
        content.addView(scene.makeButton(id, title + " · " + (active == null ? "Выкл." : active.title), () -> choose(scene, saver, title, id)), scene.buttonLayout());
    }

    private static void choose(TvScene scene, boolean saver, String title, String returnId) {
        SceneMusic engine = scene.music;
        TrackerPlayback.Mode current = TrackerPlayback.mode(engine, saver);
        List<String> labels = new ArrayList<>(); labels.add((current == null ? "✓  " : "") + "Радио или музыка темы");
        for (TrackerPlayback.Mode mode : TrackerPlayback.MODES) labels.add((mode == current ? "✓  " : "") + mode.title);
        new AlertDialog.Builder(scene.context).setTitle(title).setItems(labels.toArray(new String[0]), (dialog, which) -> {
            // Item 0 means no tracker, so mode items are offset by one into `MODES`.
            TrackerPlayback.Mode selected = which == 0 ? null : TrackerPlayback.MODES.get(which - 1);
            if (selected == current) return;
            SharedPreferences.Editor edit = engine.prefs.edit();
            if (selected == null) edit.remove(TrackerPlayback.key(saver)); else edit.putString(TrackerPlayback.key(saver), selected.name());
            // Only the context the engine is playing for is refreshed right away. The return id is
            // stored before `musicMenu` rebuilds the menu so focus lands back on the button that
            // was used.
            edit.apply(); if (saver == engine.screensaver) engine.refreshTracker(); scene.focusMemory.put("music", returnId); scene.musicMenu();
        }).setNegativeButton("Назад", null).show();
    }

    private static void effects(TvScene scene) {
        SceneMusic engine = scene.music;
        boolean voyager = TrackerPlayback.mode(engine, engine.screensaver) == TrackerPlayback.Mode.VOYAGER;
        // Noise defaults to off and plasma to on; the plasma option is offered only in Voyager
        // mode, so item 1 always means plasma.
        boolean[] values = voyager ? new boolean[] {engine.prefs.getBoolean("tracker_noise", false), engine.prefs.getBoolean("tracker_plasma", true)}
                : new boolean[] {engine.prefs.getBoolean("tracker_noise", false)};
        String[] labels = voyager ? new String[] {"Шум и искажения", "Запись плазмы Voyager 1"} : new String[] {"Шум и искажения"};
        // Each toggle is saved as soon as it changes; "Готово" only closes the dialog.
        new AlertDialog.Builder(scene.context).setTitle("Эффекты трекера").setMultiChoiceItems(labels, values, (dialog, which, on) -> engine.prefs.edit().putBoolean(which == 0 ? "tracker_noise" : "tracker_plasma", on).apply()).setPositiveButton("Готово", null).show();
    }

    static void refresh(TvScene scene, TextView station, TextView status, TextView track) {
        // Does nothing when no tracker is selected, leaving the views to the radio code; the
        // status shows the engine state or a sound-off label.
        if (!TrackerPlayback.selected(scene.music)) return; station.setText(TrackerPlayback.title(scene.music)); status.setText(scene.music.enabled() ? scene.music.state : "Звук выключен");
        if (track != null) track.setText(""); if (scene.musicDetails != null) { scene.musicDetails.setText(TrackerPlayback.info(scene.music)); scene.musicDetails.setVisibility(View.VISIBLE); }
    }
}
