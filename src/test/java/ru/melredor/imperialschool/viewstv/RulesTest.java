/*
 * Checks the pure rule helpers by calling them with inline inputs and comparing the results:
 * SceneCopy turns raw status lines into viewer text and names the screen Back returns to,
 * ThemeText shortens titles and descriptions, TvDisplay picks a display mode and a picture size,
 * HoldGate times a long press, and ImageFormat checks format names, URL extensions and leading
 * file bytes. Each test builds its own objects, so no state passes between tests.
 */
package ru.melredor.imperialschool.viewstv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/** SceneCopy, ThemeText, TvDisplay, HoldGate and ImageFormat. */
public class RulesTest {
    @Test public void statusCopyTakesTheFirstMatchAndBackFollowsTheTree() {
        // waiting() is expected to map a status of the form prefix, colon, detail to a fixed
        // viewer line chosen by the detail; a status with no known detail, such as the plain one
        // checked last, falls back to the generic loading text.
        assertEquals("Не удалось открыть изображение. Выберите меньшее разрешение в настройках показа.",
                SceneCopy.waiting("Нет кадра: Не хватило памяти для выбранного разрешения"));
        assertEquals("Эта сцена ещё не готова. Проверю позже.", SceneCopy.waiting("Нет кадра: Кадр для телевизора ещё не опубликован"));
        assertEquals("Этот телевизор не поддерживает видео 4К. Выберите изображение в настройках показа.",
                SceneCopy.waiting("Ошибка видео: Нет аппаратного HEVC-декодера"));
        assertEquals("Загружаю обои…", SceneCopy.waiting("Публикация проверена"));
        // parent() gives the screen that Back leads to, one level up the menu tree; a null id is
        // expected to throw NullPointerException rather than return a default.
        assertEquals("music_credits", SceneCopy.parent("credits_detail"));
        assertEquals("collection", SceneCopy.parent("mode"));
        assertEquals("menu", SceneCopy.parent("appearance"));
        assertThrows(NullPointerException.class, () -> SceneCopy.parent(null));
    }

    @Test public void themeTextDropsTheEnglishTagAndShortensDescriptions() throws Exception {
        JSONObject descriptor = new JSONObject().put("type", "weather").put("title_en", "Sea");
        // The title carries a part after " · " and a slash with spaces around it, so one call
        // shows both rules of title().
        Protocol.Theme sea = new Protocol.Theme("sea", "Море / Берег · Sea", "d", "", 1, 1, descriptor);
        // The tail after the middle dot is dropped and the spaces around the slash become U+00A0
        // no-break spaces, which keeps the two halves from splitting across lines.
        assertEquals("Море\u00a0/\u00a0Берег", ThemeText.title(sea));
        // With no "description" key in the descriptor, a fixed text for the weather type is
        // expected instead.
        assertEquals("Время суток, времена года и погода меняют знакомую сцену.", ThemeText.description(sea));
        descriptor.put("description", "Первое. Второе.");
        // Only the first sentence of a longer description is kept.
        assertEquals("Первое.", ThemeText.description(sea));
        // Fifty copies of a six-character word make 300 characters with no sentence end, so the
        // cut must come from the length limit: the result ends on a whole word plus an ellipsis
        // and is at most 211 characters.
        descriptor.put("description", "слово ".repeat(50));
        String cut = ThemeText.description(sea);
        assertTrue(cut.endsWith("слово…") && cut.length() <= 211);
        assertEquals("Коллекции изображений", ThemeText.group("plain"));
    }

    @Test public void displayModesPreferTheLargestAllowedAreaThenTheNearestRate() {
        TvDisplay.Mode current = new TvDisplay.Mode(1, 1920, 1080, 60f);
        TvDisplay.Mode uhd50 = new TvDisplay.Mode(2, 3840, 2160, 50f), uhd59 = new TvDisplay.Mode(3, 3840, 2160, 59.94f);
        TvDisplay.Mode eightK = new TvDisplay.Mode(4, 7680, 4320, 60f), portrait = new TvDisplay.Mode(5, 2160, 3840, 60f);
        TvDisplay.Mode[] modes = {current, uhd50, uhd59, eightK, portrait};
        // The two 3840×2160 modes tie on area; 59.94 Hz is 0.06 Hz from the current 60 Hz against
        // 10 Hz for 50 Hz, so uhd59 wins, while the 8K and portrait modes are not taken.
        assertSame(uhd59, TvDisplay.choose(current, modes));
        // With the FULL_HD cap, no listed mode beats the current 1920×1080 one, so it is kept.
        assertSame(current, TvDisplay.choose(current, modes, TvDisplay.FULL_HD));
        // When no candidate is allowed, the current mode comes back unchanged.
        assertSame(current, TvDisplay.choose(current, new TvDisplay.Mode[]{eightK, portrait}));
        // "auto" caps a 5120×2880 display at 3840×2160.
        assertArrayEquals(new int[]{3840, 2160}, TvDisplay.targetSize("auto", 5120, 2880));
        // A null choice with a zero-sized display still yields 1×1, never a zero size.
        assertArrayEquals(new int[]{1, 1}, TvDisplay.targetSize(null, 0, 0));
        assertArrayEquals(new int[]{1920, 1080}, TvDisplay.targetSize("1080p", 3840, 2160));
        // An id without its own label, here "8k", gets the auto label.
        assertEquals("Авто", TvDisplay.label("8k"));
    }

    /**
     * The gate measures the hold from the first down() of a press: the repeat at 1,500 does not
     * restart it, so it opens at 2,000 (1,000 ms after 1,000) but not at 1,999, then stays shut
     * until release() starts a new press.
     */
    @Test public void holdGateOpensOncePerPressAfterASecond() {
        HoldGate gate = new HoldGate();
        assertTrue(!gate.trigger(5_000));
        gate.down(1_000);
        gate.down(1_500);
        assertTrue(!gate.trigger(1_999));
        assertTrue(gate.trigger(2_000));
        assertTrue(!gate.trigger(3_000));
        gate.release();
        gate.down(4_000);
        assertTrue(gate.trigger(5_000));
    }

    @Test public void imageFormatChecksNamesAndMagicBytes() throws Exception {
        // canonical() maps "JPEG" to "jpg" and rejects gif outright.
        assertEquals("jpg", ImageFormat.canonical("JPEG"));
        assertThrows(IllegalArgumentException.class, () -> ImageFormat.canonical("gif"));
        // fromURL() reads the extension regardless of case and rejects types outside the supported
        // set.
        assertEquals("png", ImageFormat.fromURL("files/a.PNG"));
        assertThrows(IllegalArgumentException.class, () -> ImageFormat.fromURL("files/a.webp"));
        File file = Files.createTempFile("image", ".bin").toFile();
        Files.write(file.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff});
        assertTrue(ImageFormat.signature(file, "jpeg"));
        Files.write(file.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26});
        // Seven bytes are one short of the eight-byte PNG signature, so the check fails until the
        // last byte is written.
        assertTrue(!ImageFormat.signature(file, "png"));
        Files.write(file.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        assertTrue(ImageFormat.signature(file, "png"));
    }
}
