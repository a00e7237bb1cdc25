/*
 * Formats theme text for the gallery: titles without their trailing English tag, a heading for
 * each kind, and a description cut to one sentence or about 210 characters, with a fixed text per
 * kind when the theme has none.
 */
package ru.melredor.imperialschool.viewstv;

/** Keeps the Russian label without repeating the English tag in the UI. */
public final class ThemeText {
    private ThemeText() { }

    public static String title(Protocol.Theme theme) {
        String english = theme.descriptor.optString("title_en", "");
        String suffix = " · " + english;
        // With `title_en` "Sea", the title "Море · Sea" becomes "Море"; a title without that exact
        // suffix stays unchanged.
        String result = !english.isEmpty() && theme.title.endsWith(suffix)
                ? theme.title.substring(0, theme.title.length() - suffix.length())
                : theme.title;
        // Non-breaking spaces around the slash keep the two parts from wrapping apart at it.
        return result.replace(" / ", "\u00a0/\u00a0");
    }

    public static String group(String kind) {
        return kind.equals("dynamic") ? "Живые сцены"
                : kind.equals("weather") ? "Погода"
                : "Коллекции изображений";
    }

    public static String description(Protocol.Theme theme) {
        String value = theme.descriptor.optString("description", "").trim();
        if (!value.isEmpty()) {
            int sentence = value.indexOf(". ");
            // A first sentence ending before index 220 is returned with its period.
            if (sentence >= 0 && sentence < 220) return value.substring(0, sentence + 1);
            if (value.length() <= 220) return value;
            // For longer text the cut falls at the last space at or before index 210, or exactly
            // at 210 if there is none, followed by an ellipsis.
            int space = value.lastIndexOf(' ', 210);
            return value.substring(0, space > 0 ? space : 210) + "…";
        }
        return theme.kind.equals("dynamic") ? "Сцена меняется вместе со временем, погодой и событиями мира."
                : theme.kind.equals("weather") ? "Время суток, времена года и погода меняют знакомую сцену."
                : "Изображения сменяются по расписанию коллекции.";
    }
}
