package ru.melredor.imperialschool.viewstv;

import android.app.Application;
import android.view.KeyEvent;

import java.io.File;

import cdn.Cdn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example's host run (see Start): publishes or serves the content, starts the app or the
 * dream, presses the keys given in start.keys and prints what the screen shows after each step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "ru-w960dp-h540dp-land-television-xhdpi",
        shadows = {HostSurfaceView.class, HostMediaExtractor.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {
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
        HostParts.update(app, "0.9.3", 27);
        if (!sample.videoSha.isEmpty()) HostParts.clip(app, sample);
        try (Cdn cdn = new Cdn(content)) {
            boolean dream = prop("start.host", "app").equals("dream");
            HostScreen screen = dream ? HostScreen.dream() : HostScreen.app();
            System.out.println("Запущено: " + (dream ? "WallpaperDream" : "MainActivity"));
            screen.await(() -> screen.scene.controller.frame != null || screen.scene.video.playing, 15_000);
            print(screen, "старт");
            for (String step : prop("start.keys", "").split("[,\\s]+")) {
                if (step.isEmpty()) continue;
                step(screen, step);
                print(screen, step);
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

    private static void step(HostScreen screen, String step) {
        if (step.startsWith("wait:")) { screen.pump(Long.parseLong(step.substring(5))); return; }
        if (step.equals("hold")) { screen.hold(); return; }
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

    private static void print(HostScreen screen, String step) {
        System.out.println("── " + step + " ──");
        System.out.print(screen.describe());
    }
}
