/*
 * Turns a stored resolution preference into one of three values, AUTO, FULL_HD or UHD, and uses it
 * to label the choice, size rendering and pick a display mode. resolution maps any unknown value,
 * including null, to AUTO, and label, targetSize and choose all go through it.
 */
package ru.melredor.imperialschool.viewstv;

public final class TvDisplay {
    public static final String AUTO = "auto";
    public static final String FULL_HD = "1080p";
    public static final String UHD = "4k";

    public static final class Mode {
        public final int id;
        public final int width;
        public final int height;
        public final float hz;

        public Mode(int id, int width, int height, float hz) {
            this.id = id;
            this.width = width;
            this.height = height;
            this.hz = hz;
        }
    }

    public static String resolution(String value) {
        if (UHD.equals(value)) return UHD;
        if (FULL_HD.equals(value)) return FULL_HD;
        return AUTO;
    }

    public static String label(String value) {
        String resolved = resolution(value);
        if (UHD.equals(resolved)) return "4\u041a · 3840×2160";
        if (FULL_HD.equals(resolved)) return "Full HD · 1920×1080";
        return "Авто";
    }

    /**
     * AUTO clamps the screen size into 1..3840 by 1..2160, so 1280×720 stays as it is, 7680×4320
     * becomes 3840×2160, and 0 becomes 1.
     */
    public static int[] targetSize(String value, int screenWidth,
                                   int screenHeight) {
        String resolved = resolution(value);
        if (UHD.equals(resolved)) return new int[]{3840, 2160};
        if (FULL_HD.equals(resolved)) return new int[]{1920, 1080};
        return new int[]{
                Math.max(1, Math.min(3840, screenWidth)),
                Math.max(1, Math.min(2160, screenHeight))
        };
    }

    public static Mode choose(Mode current, Mode[] modes) {
        return choose(current, modes, AUTO);
    }

    /**
     * Skips portrait, non-positive and larger-than-4K modes, and anything above 1080p when the
     * preference is FULL_HD. Among the rest it keeps the largest area and breaks ties by the
     * refresh rate closest to current, so at 60 Hz a 3840×2160 mode at 60 beats one at 50. If no
     * mode qualifies, current is returned.
     */
    public static Mode choose(Mode current, Mode[] modes, String preference) {
        Mode best = null;
        for (Mode mode : modes) {
            if (mode.width < mode.height || mode.width <= 0
                    || mode.height <= 0) continue;
            if (mode.width > 3840 || mode.height > 2160) continue;
            if (FULL_HD.equals(resolution(preference))
                    && (mode.width > 1920 || mode.height > 1080)) continue;
            long area = (long) mode.width * mode.height;
            long bestArea = best == null ? 0 : (long) best.width * best.height;
            if (best == null || area > bestArea || area == bestArea
                    && Math.abs(mode.hz - current.hz)
                    < Math.abs(best.hz - current.hz)) {
                best = mode;
            }
        }
        return best == null ? current : best;
    }

    /**
     * Both dimensions must reach 4K; 3840×2000 does not count.
     */
    public static boolean is4k(int width, int height) {
        return width >= 3840 && height >= 2160;
    }
}
