package ru.melredor.imperialschool.viewstv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import java.io.File;

import cdn.Cdn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start example's host run (see Start): publishes or serves the content, starts the app or the
 * dream, presses the keys given in start.keys and prints what the screen shows after each step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "ru-w960dp-h540dp-land-television-xhdpi",
        shadows = {HostSurfaceView.class, HostMediaExtractor.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {
    private HostScreen screen;
    private ShadowActivity.IntentForResult permission;

    @Test
    public void run() throws Exception {
        File content = new File(prop("start.content", "target/start-content"));
        Sample sample = new Sample(content);
        if (!new File(content, Sample.HOST).isDirectory()) {
            System.out.println("Публикую пример содержимого в " + content);
            sample.publish();
        } else sample.load();
        Application app = RuntimeEnvironment.getApplication();
        HostParts.install(app);
        if (!sample.version.isEmpty()) HostParts.update(app, sample.version, sample.build);
        HostParts.clip(app, sample);
        try (Cdn cdn = new Cdn(content)) {
            boolean dream = prop("start.host", "app").equals("dream");
            screen = dream ? HostScreen.dream() : HostScreen.app();
            System.out.println("Запущено: " + (dream ? "WallpaperDream" : "MainActivity"));
            screen.await(() -> screen.scene.controller.frame != null || screen.scene.video.playing, 15_000);
            print("старт");
            for (String step : prop("start.keys", "").split("[,\\s]+")) {
                if (step.isEmpty()) continue;
                step(step);
                print(step);
            }
            File out = new File(prop("start.out", "target/start-screen.png"));
            screen.png(out);
            System.out.println("Снимок экрана: " + out.getAbsolutePath() + " · запросов к серверу: " + cdn.requests.get());
            screen.close();
        }
    }

    private static String prop(String name, String fallback) {
        String value = System.getProperty(name);
        return value == null || value.isEmpty() || value.startsWith("${") ? fallback : value;
    }

    private void step(String step) {
        if (step.startsWith("wait:")) { screen.pump(Long.parseLong(step.substring(5))); return; }
        if (step.startsWith("text:")) { screen.type(step.substring(5)); return; }
        if (step.equals("hold")) { screen.hold(); return; }
        if (step.equals("allow") || step.equals("deny")) { answer(step.equals("allow")); return; }
        int code;
        switch (step) {
            case "ok": code = KeyEvent.KEYCODE_DPAD_CENTER; break;
            case "menu": code = KeyEvent.KEYCODE_MENU; break;
            case "back": code = KeyEvent.KEYCODE_BACK; break;
            case "up": code = KeyEvent.KEYCODE_DPAD_UP; break;
            case "down": code = KeyEvent.KEYCODE_DPAD_DOWN; break;
            case "left": code = KeyEvent.KEYCODE_DPAD_LEFT; break;
            case "right": code = KeyEvent.KEYCODE_DPAD_RIGHT; break;
            default: throw new IllegalArgumentException("Неизвестная клавиша: " + step);
        }
        screen.press(code);
    }

    /** The install-permission screen's answer: whether this app may request installs, and the result of request 2177. */
    private void answer(boolean allow) {
        if (permission == null) { System.out.println("Экран разрешения установки не открыт"); return; }
        shadowOf(screen.activity.getPackageManager()).setCanRequestPackageInstalls(allow);
        shadowOf(screen.activity).receiveResult(permission.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        permission = null;
        screen.pump(250);
    }

    private void print(String step) throws Exception {
        System.out.println("── " + step + " ──");
        System.out.print(screen.describe());
        // Every screen that the host was asked to open; a MainActivity asked for by the dream takes over the run.
        if (screen.activity != null) {
            ShadowActivity.IntentForResult request;
            while ((request = shadowOf(screen.activity).getNextStartedActivityForResult()) != null)
                if (request.requestCode == 2177) permission = request;
        }
        Intent intent;
        Intent open = null;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("запрошен экран:" + (intent.getAction() == null ? "" : " " + intent.getAction())
                    + (intent.getData() == null ? "" : " " + intent.getData())
                    + (intent.getComponent() == null ? "" : " " + intent.getComponent().getClassName()));
            if (screen.dream != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(MainActivity.class.getName())) open = intent;
        }
        if (open != null) {
            screen.close();
            screen = HostScreen.app(open);
            print("MainActivity по запросу заставки");
        }
    }
}
