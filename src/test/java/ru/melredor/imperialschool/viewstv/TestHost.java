package ru.melredor.imperialschool.viewstv;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;

import cdn.Cdn;
import org.robolectric.RuntimeEnvironment;

/** One published sample and one cdn stand-in for the whole run; the host's parts for each test. */
final class TestHost {
    private static Sample sample;
    private static Cdn cdn;

    private TestHost() {}

    static synchronized Sample start() throws Exception {
        if (sample == null) {
            sample = new Sample(Files.createTempDirectory("content").toFile()).publish();
            cdn = new Cdn(sample.folder);
        }
        cdn.folder(sample.folder);
        // The store is one a process; each test is a new process for the app.
        java.lang.reflect.Field store = ProxyPreferences.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        HostParts.install(app);
        HostParts.update(app, sample.version, sample.build);
        HostParts.clip(app, sample);
        return sample;
    }

    /** Serves another folder until the next start(). */
    static void serve(File folder) { cdn.folder(folder); }
}
