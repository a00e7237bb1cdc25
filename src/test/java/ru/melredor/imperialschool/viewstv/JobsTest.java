/*
 * Runs each user job end to end on a HostScreen served by TestHost. A test opens the app or the
 * screensaver, walks the menu by holding, pressing keys and choosing tagged views, and then polls
 * controller, music, surface, cache or preference state until the expected outcome shows.
 * TestHost.start runs before every test and any open screen is closed after it. Some tests swap
 * the served directory or run a local UpstreamProxy. The helpers gather texts or views of one type
 * from the current page, so assertions can find labels without knowing the layout.
 */
package ru.melredor.imperialschool.viewstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

/** One test a job of design/jobs.md, driven by keys through the program's own joins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {
    /**
     * Holds the screen of the running test so that close can release it even after a failed
     * assertion. Tests that reopen the app or dream replace it.
     */
    private HostScreen screen;

    @Before public void host() throws Exception { TestHost.start(); }

    @After public void close() { if (screen != null) screen.close(); }

    /**
     * Opens the app and waits up to 20 seconds for the first frame, so every test that calls it
     * starts with a picture on screen.
     */
    private HostScreen app() {
        screen = HostScreen.app();
        assertTrue("кадр показан", screen.await(() -> screen.scene.controller.frame != null, 20_000));
        return screen;
    }

    /**
     * Holds to open the menu, checks that the page is the menu, then chooses each tag in turn. For
     * example, menu("settings", "screen", "resolution") walks three levels deep.
     */
    private void menu(String... tags) {
        screen.hold();
        assertEquals("menu", screen.scene.page);
        for (String tag : tags) screen.choose(tag);
    }

    /**
     * Collects texts depth-first in child order. EditText is a TextView subclass, so field
     * contents are included too.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        else if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) out.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
        return out;
    }

    /**
     * Matches substrings of any text on the current page, so labels with changing parts such as
     * sizes still match.
     */
    private boolean shows(String text) { return texts(screen.scene.content).stream().anyMatch(t -> t.contains(text)); }

    @Test public void job01_wallpaperInTheAppIsFetchedDrawnAndCachedForOffline() throws Exception {
        app();
        Protocol.Frame frame = screen.scene.controller.frame;
        assertEquals("Орбитальный порт", frame.title);
        assertEquals(Protocol.FULL_HD_DEVICE, frame.device);
        assertEquals(View.GONE, screen.scene.hint.getVisibility());
        // Reads the bitmap recorded by the surface's shadow and masks off alpha before comparing
        // one top-row pixel.
        Bitmap drawn = ((HostSurfaceView) Shadow.extract(screen.scene.surface)).bitmap();
        assertEquals(0x0B1D3A, drawn.getPixel(960, 0) & 0xFFFFFF);
        // Reopening the app while an empty directory is served shows offline use: the frame must
        // come from the cache with the same sha as before.
        screen.close();
        TestHost.serve(Files.createTempDirectory("offline").toFile());
        screen = HostScreen.app();
        assertTrue(screen.await(() -> screen.scene.controller.frame != null, 10_000));
        assertEquals(frame.sha, screen.scene.controller.frame.sha);
    }

    @Test public void job01_statusHintWhileTheServerHasNothing() throws Exception {
        TestHost.serve(Files.createTempDirectory("empty").toFile());
        screen = HostScreen.app();
        // With nothing served, the hint becomes visible with its check-later text instead of a
        // frame being shown.
        assertTrue(screen.await(() -> screen.scene.hint.getText().toString().contains("Проверю позже"), 10_000));
        assertEquals(View.VISIBLE, screen.scene.hint.getVisibility());
    }

    @Test public void job02_screensaverShowsTheSceneOpensTheMenuAndEndsOnDpad() throws Exception {
        screen = HostScreen.dream();
        assertTrue(screen.await(() -> screen.scene.controller.frame != null, 20_000));
        // In screensaver mode the scene starts with music switched off.
        assertTrue(screen.scene.screensaver);
        assertEquals("Выключена", screen.scene.music.state);
        menu();
        // Back only closes the menu panel and must not end the dream. The D-pad press after it
        // does end it.
        screen.press(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, screen.scene.panel.getVisibility());
        assertTrue(!screen.ended());
        screen.press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(screen.ended());
    }

    @Test public void job03_menuPagesBackByParentFocusMemoryAndAppearance() {
        app();
        menu("settings", "screen", "resolution");
        assertEquals("resolution", screen.scene.page);
        screen.press(KeyEvent.KEYCODE_BACK);
        assertEquals("screen", screen.scene.page);
        screen.press(KeyEvent.KEYCODE_BACK);
        assertEquals("settings", screen.scene.page);
        // Going back from a child page puts focus on the entry that opened it.
        assertEquals("screen", screen.focusedTag());
        screen.choose("blog-appearance");
        screen.choose("blog-tone-day");
        // Choosing the day tone recolours the panel background, and the test checks this right
        // away without waiting.
        assertEquals(0xFFF3EFE6, ((ColorDrawable) screen.scene.panel.getBackground()).getColor());
        screen.press(KeyEvent.KEYCODE_BACK);
        assertEquals("settings", screen.scene.page);
        screen.press(KeyEvent.KEYCODE_BACK);
        assertEquals("menu", screen.scene.page);
        screen.press(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, screen.scene.panel.getVisibility());
    }

    @Test public void job04_choosingACollectionChangesThePicture() {
        app();
        menu("themes");
        // The test waits for the themes page to show its already-chosen state before choosing a
        // theme.
        assertTrue(screen.await(() -> screen.scene.gallery.state.getText().toString().startsWith("Уже выбрано"), 10_000));
        screen.choose("theme:capital-weather");
        // Choosing a theme must bring a frame of that theme, and the music theme must follow it.
        assertTrue(screen.await(() -> screen.scene.controller.frame != null
                && screen.scene.controller.frame.theme.equals("capital-weather"), 15_000));
        assertEquals("capital-weather", screen.scene.musicTheme());
        assertTrue(shows("Сейчас на экране"));
    }

    @Test public void job05_weatherSourceAndChangeMode() {
        app();
        menu("themes", "theme:capital-weather", "collection", "weather", "weather:game-world");
        assertTrue(screen.await(() -> screen.scene.controller.frame != null
                && "game-world".equals(screen.scene.controller.frame.sourceId), 15_000));
        assertTrue(screen.scene.controller.frame.title.endsWith("Игровой мир"));
        // Two backs leave the weather pages, so that another theme can be chosen and switched to
        // seasonal mode.
        screen.press(KeyEvent.KEYCODE_BACK);
        screen.press(KeyEvent.KEYCODE_BACK);
        screen.choose("theme:imperial-gardens");
        screen.choose("collection");
        screen.choose("mode");
        screen.choose("mode:seasonal");
        // The expected title depends on the current month. March to August inclusive gives one
        // title and the other months the other, so the test passes on any date.
        int month = LocalDate.now().getMonthValue();
        String expected = month >= 3 && month <= 8 ? "Цветущий сад" : "Сад в инее";
        assertTrue(screen.await(() -> screen.scene.controller.frame != null
                && expected.equals(screen.scene.controller.frame.title), 15_000));
    }

    @Test public void job06_resolutionAndFit() {
        app();
        menu("settings", "screen", "resolution", "resolution:4k");
        // Choosing 4k switches the frame to the default device and widens the surface buffer to
        // 3840.
        assertTrue(screen.await(() -> Protocol.DEFAULT_DEVICE.equals(screen.scene.controller.frame.device), 15_000));
        assertEquals(3840, screen.scene.surface.bufferWidth);
        screen.press(KeyEvent.KEYCODE_BACK);
        screen.choose("scale");
        screen.choose("scale:fill");
        // The fill choice must reach the still surface, the video surface and the repository
        // setting alike.
        assertTrue(screen.scene.surface.fill && screen.scene.video.fill && screen.scene.repo.fill());
    }

    @Test public void job07_videoWallpaperPlaysThroughTheHardwareDecoder() {
        app();
        menu("settings", "screen", "output", "output:video");
        // Waits for more than five rendered frames and a displayed frame. It then checks the
        // decoder name and that the video view has replaced the still surface.
        assertTrue(screen.await(() -> screen.scene.video.renderedFrames > 5 && screen.scene.video.displayed != null, 20_000));
        assertEquals(HostParts.DECODER, screen.scene.video.codecName);
        assertEquals(View.VISIBLE, screen.scene.video.getVisibility());
        assertEquals(View.GONE, screen.scene.surface.getVisibility());
        screen.press(KeyEvent.KEYCODE_BACK);
        screen.press(KeyEvent.KEYCODE_BACK);
        screen.choose("info");
        screen.choose("diagnostics");
        // Diagnostics must report the same decoder that playback used.
        assertTrue(shows("Декодер: " + HostParts.DECODER));
    }

    @Test public void job08_themeMusicPlaysChangesTrackVolumeAndTurnsOff() {
        app();
        SceneMusic music = screen.scene.music;
        // Music starts by itself when the app opens, with no menu action.
        assertTrue(screen.await(() -> "Играет".equals(music.state), 15_000));
        assertEquals("Огни гавани", music.title());
        menu("music");
        screen.choose("music_next");
        assertTrue(screen.await(() -> "Ночная смена".equals(music.title()) && "Играет".equals(music.state), 10_000));
        // Focusing the volume control and pressing right must leave the level at 25.
        screen.scene.content.findViewWithTag("volume").requestFocus();
        screen.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(25, music.level());
        // The app switch turns music off at once, and the enabled setting then reads false.
        screen.choose("music_app");
        assertEquals("Выключена", music.state);
        assertTrue(!music.isEnabled(false));
    }

    @Test public void job09_radioStationPlaysItsStream() {
        app();
        menu("music", "blog-station:imperial-wave");
        // Waits until music plays in radio mode under the chosen station's name.
        assertTrue(screen.await(() -> screen.scene.music.radio() && "Играет".equals(screen.scene.music.state), 15_000));
        assertEquals("Имперская волна", screen.scene.music.stationName);
    }

    @Test public void job10_trackerPlaysWithOrbitInfo() {
        app();
        menu("music", "wallpaper-tracker");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // In the tracker dialog, the item for a mode sits at its index in TrackerPlayback.MODES
        // plus one.
        shadowOf(dialog).clickOnItem(1 + TrackerPlayback.MODES.indexOf(TrackerPlayback.Mode.ORBITS));
        SceneMusic music = screen.scene.music;
        assertTrue(screen.await(() -> "Орбиты".equals(music.title()) && "Играет".equals(music.state), 15_000));
        // Orbit details may appear after playback starts, so they get a wait of their own before
        // the source line is checked.
        assertTrue(screen.await(() -> screen.scene.musicDetails != null
                && screen.scene.musicDetails.getText().toString().contains("Онлайн"), 15_000));
        assertTrue(screen.scene.musicDetails.getText().toString().contains("Луна · JPL"));
    }

    @Test public void job10_voyagerPlaysWithTheBundledRecordingAndItsEffectsToggle() {
        app();
        menu("music", "wallpaper-tracker");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1 + TrackerPlayback.MODES.indexOf(TrackerPlayback.Mode.VOYAGER));
        SceneMusic music = screen.scene.music;
        assertTrue(screen.await(() -> "Вояджер".equals(music.title()) && "Играет".equals(music.state), 15_000));
        screen.choose("tracker-effects");
        // Clicking item 1 must write false for the plasma key. The read defaults to true, so an
        // unwritten key would fail the test.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(!music.prefs.getBoolean("tracker_plasma", true));
    }

    @Test public void job11_personalModeShowsPersonalStations() {
        app();
        menu("settings", "personal", "personal_mode");
        // The personal-mode choice is stored in the repository prefs straight away. The personal
        // stations page then plays its own station.
        assertTrue(screen.scene.repo.prefs.getBoolean("personal_mode", false));
        screen.choose("personal_stations");
        screen.choose("station:home-port");
        assertTrue(screen.await(() -> "Домашний порт".equals(screen.scene.music.stationName)
                && "Играет".equals(screen.scene.music.state), 15_000));
    }

    @Test public void job12_proxySavesEncryptedAndRoutesRadioThroughTheTunnel() throws Exception {
        // The local proxy records the targets and login headers it receives, and
        // try-with-resources closes it after the test.
        try (UpstreamProxy upstream = new UpstreamProxy(false)) {
            app();
            menu("settings", "proxy");
            List<EditText> fields = new ArrayList<>();
            // The fields are gathered in layout order, and the test fills them as host, port, user
            // and password.
            collect(screen.scene.content, EditText.class, fields);
            ((android.widget.CheckBox) screen.scene.content.findViewWithTag("proxy_radio")).setChecked(true);
            screen.choose("proxy_type");
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            fields.get(0).setText("localhost");
            fields.get(1).setText(String.valueOf(upstream.port()));
            fields.get(2).setText("tv");
            fields.get(3).setText("секрет");
            screen.choose("proxy_apply");
            ProxyPreferences store = screen.scene.repo.proxy;
            // Applying may take effect later, so the test waits until the stored options carry the
            // radio flag and the proxy's port.
            assertTrue(screen.await(() -> store.current().radio && store.current().port == upstream.port(), 5_000));
            android.content.SharedPreferences saved = screen.scene.context.getSharedPreferences("proxy", 0);
            assertTrue(saved.contains("password"));
            // The password is stored, but not as its plain text.
            assertTrue(!saved.getString("password", "").contains("секрет"));
            screen.press(KeyEvent.KEYCODE_BACK);
            screen.press(KeyEvent.KEYCODE_BACK);
            screen.choose("music");
            screen.choose("blog-station:imperial-wave");
            assertTrue(screen.await(() -> "Играет".equals(screen.scene.music.state) && screen.scene.music.radio(), 15_000));
            // Radio traffic must have gone through the proxy. The proxy saw the stream's host on
            // port 443 and a Basic login built from the user and password.
            assertTrue(upstream.targets.contains("stream.example:443"));
            assertTrue(upstream.logins.contains("Basic " + Base64.getEncoder().encodeToString("tv:секрет".getBytes("UTF-8"))));
        } finally {
            // Resets the stored proxy to empty options whatever happens, so the setting does not
            // outlive this test.
            ProxyPreferences.get(screen.scene.context).save(new ProxyOptions(ProxyOptions.Type.SOCKS5, "", 0, "", "", false, false));
        }
    }

    /** The views of this type under the view, in layout order. */
    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        // A view that matches is not searched further, so views of the same type nested inside it
        // are skipped.
        if (type.isInstance(view)) out.add(type.cast(view));
        else if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), type, out);
    }

    @Test public void job13_storageShowsBytesClearsAndRestarts() {
        app();
        menu("settings", "cache");
        // The cache page shows the size in KB or MB, depending on the amount stored.
        assertTrue(shows(" КБ") || shows(" МБ"));
        // Images must exist before clearing, so the later check really shows a refill.
        assertTrue(new File(screen.scene.repo.cache.images.getPath()).list().length > 0);
        screen.choose("cache_clear");
        assertTrue(screen.await(() -> shows("Кеш очищен"), 10_000));
        // After clearing, a frame comes back and the images directory fills again, which shows the
        // scene fetched anew.
        assertTrue(screen.await(() -> screen.scene.controller.frame != null
                && screen.scene.repo.cache.images.list().length > 0, 15_000));
    }

    @Test public void job14_aboutVersionCreditsProjectAndDiagnostics() {
        app();
        // The test waits for the track list so the credits page has entries to choose.
        assertTrue(screen.await(() -> screen.scene.music.hasTracks(), 10_000));
        menu("settings", "info");
        assertTrue(shows("Версия 0.9.2"));
        screen.choose("music_credits");
        screen.choose("credit:night-shift.vgm");
        // Choosing one credit opens a detail page, and Back returns to the credits list, which
        // also lists the radio station.
        assertEquals("credits_detail", screen.scene.page);
        assertTrue(shows("Ночная смена · оркестр Школы Империи"));
        screen.press(KeyEvent.KEYCODE_BACK);
        assertEquals("music_credits", screen.scene.page);
        assertNotNull(screen.scene.content.findViewWithTag("credit:imperial-wave"));
        screen.press(KeyEvent.KEYCODE_BACK);
        screen.choose("project");
        List<QrView> codes = new ArrayList<>();
        collect(screen.scene.content, QrView.class, codes);
        // The project page shows exactly two QR codes.
        assertEquals(2, codes.size());
    }

    @Test public void job15_updateIsCheckedAndInstalledAfterThePermissionRoundTrip() {
        app();
        menu("settings", "info", "updates", "update_check");
        assertTrue(screen.await(() -> shows("Доступна версия 0.9.3"), 10_000));
        screen.choose("update_install");
        ShadowActivity activity = shadowOf(screen.activity);
        // Installing first asks for the unknown-sources permission with request code 2177.
        ShadowActivity.IntentForResult permission = activity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.intent.getAction());
        assertEquals(2177, permission.requestCode);
        // Once the shadow allows package installs and the result returns, the host starts a view
        // intent for the update APK through its content URI.
        shadowOf(screen.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.receiveResult(permission.intent, Activity.RESULT_OK, null);
        Intent install = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://ru.melredor.imperialschool.viewstv.updates/update.apk", install.getData().toString());
    }

    @Test public void job15_updateRequestedFromTheDreamOpensTheApp() throws Exception {
        screen = HostScreen.dream();
        assertTrue(screen.await(() -> screen.scene.controller.frame != null, 20_000));
        menu("settings", "info", "updates", "update_check");
        assertTrue(screen.await(() -> shows("Доступна версия 0.9.3"), 10_000));
        screen.choose("update_install");
        // In the dream, install ends the dream and starts MainActivity instead of asking for the
        // permission.
        assertTrue(screen.ended());
        Intent open = shadowOf(screen.dream).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        screen.close();
        // Reopening the app with that intent lands on the updates page and makes the same
        // permission request again.
        screen = HostScreen.app(open);
        assertEquals("updates", screen.scene.page);
        ShadowActivity.IntentForResult next = shadowOf(screen.activity).getNextStartedActivityForResult();
        assertEquals(2177, next.requestCode);
    }

    @Test public void job16_systemScreensaverSettingsAreOpenedByTheHost() {
        app();
        menu("settings", "system");
        // The system entry starts the system's dream settings, and the menu panel stays shown.
        assertEquals(Settings.ACTION_DREAM_SETTINGS, shadowOf(screen.activity).getNextStartedActivity().getAction());
        assertNotEquals(View.GONE, screen.scene.panel.getVisibility());
    }
}
