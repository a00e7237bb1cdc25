/*
 * Turns raw status texts into short Russian messages for the waiting screen, and gives the parent
 * of each settings screen for back navigation.
 */
package ru.melredor.imperialschool.viewstv;

public final class SceneCopy {
    private SceneCopy() {}

    /**
     * Substrings are tested in order and the first match wins, so a status that contains both a
     * storage phrase and a network phrase gets the storage message. Null or unmatched text gets
     * the generic loading message.
     */
    public static String waiting(String status) {
        if (status == null) return "Загружаю обои…";
        if (status.contains("No space left") || status.contains("Недостаточно места")) return "На телевизоре не хватает свободного места. Откройте Настройки → Хранилище.";
        if (status.contains("Нет аппаратного")) return "Этот телевизор не поддерживает видео 4К. Выберите изображение в настройках показа.";
        if (status.contains("Видео для текущего кадра") || status.contains("4К-видео")) return "Видео этой сцены ещё не готово. Изображение доступно в настройках показа.";
        if (status.contains("не опубликован") || status.contains("ещё не готов")) return "Эта сцена ещё не готова. Проверю позже.";
        if (status.contains("памяти")) return "Не удалось открыть изображение. Выберите меньшее разрешение в настройках показа.";
        // Network and generic failures, including the status texts the controller builds, get a
        // retry message.
        if (status.contains("Ошибка") || status.contains("не получено") || status.contains("Нет связи") || status.contains("Нет кадра")) return "Не удалось загрузить обои. Повторю попытку.";
        return "Загружаю обои…";
    }

    /**
     * Any unlisted name falls back to menu, while a null name throws NullPointerException from the
     * string switch.
     */
    public static String parent(String screen) {
        switch (screen) {
            case "settings": return "menu";
            case "stations":
            case "volume": return "music";
            case "screen": return "settings";
            case "scale":
            case "resolution":
            case "output": return "screen";
            case "personal": return "settings";
            case "personal_stations": return "personal";
            case "info": return "settings";
            case "music_credits":
            case "updates":
            case "project": return "info";
            case "credits_detail": return "music_credits";
            case "diagnostics": return "info";
            case "collection": return "themes";
            case "weather":
            case "mode": return "collection";
            case "cache": return "settings";
            case "proxy": return "settings";
            default: return "menu";
        }
    }
}
