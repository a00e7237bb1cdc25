package ru.melredor.imperialschool.viewstv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.File;
import java.nio.ByteBuffer;

import keystore.AndroidKeyStoreProvider;
import org.json.JSONObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The host's parts that Robolectric lacks, for the start example and the tests: the keystore
 * provider, MediaPlayer media info for ChipSource data, an active Wi-Fi network, a hardware HEVC
 * decoder with the published clip's extractor entry, and the package manager's view of this app's
 * signer and of a downloaded update.
 */
final class HostParts {
    static final String DECODER = "c2.host.hevc.decoder";
    static final Signature SIGNER = new Signature(new byte[]{0x30, 0x0d, 0x06, 0x09, 0x2a});

    private HostParts() {}

    static void install(Application app) {
        AndroidKeyStoreProvider.install();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90_000, 0));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        MediaFormat hevc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 3840, 2160);
        hevc.setInteger(MediaFormat.KEY_FRAME_RATE, 60);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(DECODER).setIsEncoder(false)
                .setIsHardwareAccelerated(true).setIsVendor(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(hevc)
                        .setIsEncoder(false).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level()})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        // Every input sample becomes one output frame of the same size.
        ShadowMediaCodec.addDecoder(DECODER, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                (ByteBuffer in, ByteBuffer out) -> out.put(in)));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        self.signatures = new Signature[]{SIGNER};
        self.versionName = BuildInfo.VERSION;
        self.setLongVersionCode(BuildInfo.CODE);
    }

    private static MediaCodecInfo.CodecProfileLevel level() {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.HEVCProfileMain;
        level.level = MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel51;
        return level;
    }

    /**
     * The extractor entries for the published clips, at the paths where the app caches them: duration,
     * frame rate and size as each state's video object gives them, one KB a frame.
     */
    static void clip(Application app, Sample sample) {
        for (JSONObject video : sample.videos) {
            long duration = video.optLong("duration_ms");
            int fps = Math.max(1, video.optInt("fps")), frames = (int) Math.max(1, duration * fps / 1000);
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, video.optInt("width"), video.optInt("height"));
            format.setLong(MediaFormat.KEY_DURATION, duration * 1000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.HEVCProfileMain);
            File file = new File(app.getCacheDir(), "imperial-tv/videos/" + video.optString("sha256") + ".mp4");
            HostMediaExtractor.add(file.getPath(), format, new byte[frames * 1024], frames, fps);
        }
    }

    /** What the package manager reads from the update that Updater stages. */
    static void update(Application app, String version, long build) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.versionName = version;
        archive.setLongVersionCode(build);
        archive.signatures = new Signature[]{SIGNER};
        PackageManager pm = app.getPackageManager();
        for (String name : new String[]{"update.part", "update.apk"})
            shadowOf(pm).setPackageArchiveInfo(new File(app.getCacheDir(), "tv-update/" + name).getPath(), archive);
    }
}
