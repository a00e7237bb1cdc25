/*
 * Restyles and rearranges the pages that TvScene builds, using one of two color palettes chosen by
 * a stored boolean preference. The style helpers and page() run while a page is being built;
 * page() clears the content tag and returns the title to show. finish() then runs once per build:
 * it stores a Page marker as the content tag and reshapes the existing children, mostly into
 * two-column rows, according to the page name. refreshMusic() later reads that same Page tag to
 * update the music views in place, so it only works after finish() has built the music page.
 */
package ru.melredor.imperialschool.viewstv;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class BlogUi {

    private static final String APP = "Виды Школы Империи";
    /**
     * Preference key for the light theme; palette() reads it and changeTheme() writes it.
     */
    private static final String LIGHT = "blog_light_theme";
    private static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
    private static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;
    private static final Typeface MONO = Typeface.create("monospace", Typeface.NORMAL);
    private static final Typeface SERIF = Typeface.create("serif", Typeface.BOLD);
    /**
     * Arguments follow the Palette constructor order: paper, panel, ink, dim, edge, accent, focus.
     */
    private static final Palette EVENING = new Palette(0xFF101813, 0xFF17221A, 0xFFD5E3CF, 0xFF91AD91, 0xFF38523C, 0xFFCFA460, 0xFF263225);
    private static final Palette DAY = new Palette(0xFFF3EFE6, 0xFFFFFDF8, 0xFF292720, 0xFF756E61, 0xFFD6CDC0, 0xFFAF6F29, 0xFFF5E7D5);

    static void text(TvScene s, TextView v) { v.setTypeface(MONO); v.setTextColor(palette(s).ink); }

    static void heading(TvScene s, TextView v) {
        v.setTypeface(SERIF);
        v.setTextColor(palette(s).ink);
        v.setTextSize("menu".equals(s.page) ? 31f : 33f);
    }

    static void section(TvScene s, TextView v) { v.setTypeface(SERIF); v.setTextColor(palette(s).dim); v.setTextSize(18f); }

    /**
     * A StateListDrawable uses the first entry whose states match, so the order matters. Disabled
     * beats focus, and a button that is both focused and selected gets the focused frame with its
     * 2dp accent stroke. The empty default entry matches every state, so it has to stay last.
     */
    static void button(TvScene s, Button b) {
        Palette p = palette(s);
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{-android.R.attr.state_enabled}, frame(s, p.paper, p.edge, 1));
        d.addState(new int[]{android.R.attr.state_focused}, frame(s, p.focus, p.accent, 2));
        d.addState(new int[]{android.R.attr.state_pressed}, frame(s, p.focus, p.accent, 2));
        d.addState(new int[]{android.R.attr.state_selected}, frame(s, p.focus, p.edge, 1));
        d.addState(new int[0], frame(s, p.panel, p.edge, 1));
        // Clearing the tint list keeps the theme's button tint from recoloring the state frames.
        b.setBackgroundTintList(null); b.setBackground(d);
        // Also first-match: a disabled button uses dim text, and any other state falls through to
        // ink.
        b.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{p.dim, p.ink}));
        b.setTypeface(Typeface.create(MONO, Typeface.BOLD));
        b.setTextSize(17f);
        b.setMinHeight(s.dp(44));
        b.setPadding(s.dp(13), s.dp(7), s.dp(13), s.dp(7));
        b.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        // Removes the state-change elevation animation, so buttons change only through the
        // drawables above.
        b.setStateListAnimator(null);
    }

    /**
     * Sizes the panel as a framed side column on the menu page and as a full-screen sheet on every
     * other page. Assuming dp(n) gives 2n pixels and the screen is 1920 px wide: side = min(80,
     * 87) = 80, and the menu width = min(780, max(520, 652)) = 652.
     */
    static String page(TvScene s, String title) {
        Palette p = palette(s);
        // This cast requires the panel to sit inside a FrameLayout.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) s.panel.getLayoutParams();
        int width = s.context.getResources().getDisplayMetrics().widthPixels;
        int side = Math.min(s.dp(40), width / 22);
        boolean menu = "menu".equals(s.page);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.width = menu ? Math.min(s.dp(390), Math.max(s.dp(260), width * 34 / 100)) : MATCH;
        lp.height = MATCH;
        lp.setMargins(menu ? side : 0, menu ? s.dp(34) : 0, menu ? side : 0, menu ? s.dp(34) : 0);
        s.panel.setLayoutParams(lp);
        if (menu) s.panel.setBackground(frame(s, p.paper, p.edge, 1));
        else s.panel.setBackgroundColor(p.paper);
        int pad = menu ? s.dp(20) : Math.min(s.dp(40), side);
        s.content.setPadding(pad, s.dp(18), pad, s.dp(14));
        // Clearing the tag lets finish() restructure the page that is now being built.
        s.content.setTag(null);
        s.hint.setTextColor(p.ink);
        s.hint.setBackground(frame(s, p.paper, p.edge, 1));
        // The menu shows the app name split over two lines, the themes page shows APP, and every
        // other page shows the caller's title.
        if (menu) return "Виды Школы\nИмперии";
        return "themes".equals(s.page) ? APP : title;
    }

    /**
     * Only the appearance page consumes Back, returning to the settings menu. Returning false
     * leaves every other page to the caller's own Back handling.
     */
    static boolean back(TvScene s) {
        if (!"appearance".equals(s.page)) return false;
        s.settingsMenu();
        return true;
    }

    /**
     * The tag check makes repeated calls for the same build do nothing. Page names not listed in
     * the switch still receive a tag, but their layout is left as it is.
     */
    static void finish(TvScene s) {
        if (s.content.getTag() instanceof Page) return;
        Page page = new Page();
        s.content.setTag(page);
        switch (s.page) {
            case "menu": home(s); break;
            case "themes": gallery(s); break;
            case "settings": settings(s); break;
            case "screen": case "appearance": settingsDetail(s); break;
            case "music": music(s, page); break;
        }
    }

    private static LinearLayout column(Context c) { LinearLayout r = new LinearLayout(c); r.setOrientation(LinearLayout.VERTICAL); return r; }
    private static TextView label(TvScene s, String t, int sp, boolean serif) { TextView v = s.text(t, sp); if (serif) v.setTypeface(SERIF); return v; }
    private static TextView dim(TvScene s, String t, int sp) { TextView v = label(s, t, sp, false); v.setTextColor(palette(s).dim); return v; }

    private static void rule(TvScene s, LinearLayout c) {
        View v = new View(s.context);
        v.setBackgroundColor(palette(s).edge);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH, s.dp(1));
        p.topMargin = s.dp(9); p.bottomMargin = s.dp(9);
        c.addView(v, p);
    }

    private static void footer(TvScene s, String hint) { rule(s, s.content); s.content.addView(dim(s, hint, 14)); }

    /**
     * Needs child 1 to be a plain TextView; Button extends TextView, so a Button must be ruled out
     * separately. That view is moved to the bottom, under a weighted Space that takes up all the
     * leftover height.
     */
    private static void home(TvScene s) {
        if (!(s.content.getChildAt(1) instanceof TextView) || s.content.getChildAt(1) instanceof Button) return;
        TextView now = (TextView) s.content.getChildAt(1); s.content.removeView(now);
        s.content.addView(new Space(s.context), new LinearLayout.LayoutParams(MATCH, 0, 1f));
        rule(s, s.content); s.content.addView(dim(s, "На экране", 14));
        now.setPadding(0, s.dp(3), 0, 0); now.setTextColor(palette(s).ink); s.content.addView(now);
    }

    /**
     * Returns early unless the list already sits in a LinearLayout. The list is wrapped in a new
     * titled column, and that column reuses the list's old layout params, so it keeps the list's
     * slot in the body.
     */
    private static void gallery(TvScene s) {
        ThemeGallery g = s.gallery;
        if (g == null || !(g.list.getParent() instanceof LinearLayout)) return;
        LinearLayout body = (LinearLayout) g.list.getParent();
        LinearLayout previewRow = (LinearLayout) g.image.getParent();
        LinearLayout.LayoutParams previewParams = (LinearLayout.LayoutParams) previewRow.getLayoutParams();
        previewParams.weight = 1.65f;
        previewRow.setLayoutParams(previewParams);
        LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) g.list.getLayoutParams();
        body.removeView(g.list);
        LinearLayout col = column(s.context);
        col.addView(label(s, "Коллекции", 24, true));
        rule(s, col);
        col.addView(g.list, new LinearLayout.LayoutParams(MATCH, 0, 1f));
        TextView legend = dim(s, "●  Сейчас на экране", 13); legend.setPadding(0, s.dp(7), 0, 0); col.addView(legend);
        body.addView(col, listParams);
        int height = s.context.getResources().getDisplayMetrics().heightPixels;
        int width = s.context.getResources().getDisplayMetrics().widthPixels;
        ViewGroup.LayoutParams bodyParams = body.getLayoutParams();
        // The body height is the screen height minus dp(158), but never less than dp(220).
        bodyParams.height = Math.max(s.dp(220), height - s.dp(158));
        body.setLayoutParams(bodyParams);
        ViewGroup.LayoutParams imageParams = g.image.getLayoutParams();
        // Preview height is capped by screen width and by the space left in the body.
        int wantedImage = (int) (width * 0.32f);
        // With the same numbers on a 1920x1080 screen: wanted = 614, body = 1080 - 316 = 764, and
        // 764 - 234 = 530. The height is min(614, max(240, 530)) = 530.
        imageParams.height = Math.min(wantedImage, Math.max(s.dp(120), bodyParams.height - s.dp(117)));
        g.image.setLayoutParams(imageParams);
        g.image.setBackground(frame(s, 0xFF0D1410, palette(s).edge, 1));
        g.title.setTypeface(SERIF); g.title.setTextColor(palette(s).ink); g.title.setTextSize(25f);
        g.description.setTextColor(palette(s).dim);
        g.state.setTextColor(palette(s).dim);
        recolorGallery(s, g.list);
        footer(s, "↑ ↓  Предпросмотр     ОК  Применить     Назад  К меню");
    }

    /**
     * Walks the view tree. Buttons are checked before TextView because a Button is also a
     * TextView. A button title that starts with a check mark and a space loses those two
     * characters and gets an accent dot instead. Every other TextView is styled as a section
     * heading.
     */
    private static void recolorGallery(TvScene s, View v) {
        if (v instanceof Button) { Button b = (Button) v; String t = b.getText().toString(); if (t.startsWith("\u2713 ")) { b.setText(marked(s, t.substring(2))); b.setContentDescription("Сейчас на экране. " + t.substring(2)); } }
        else if (v instanceof TextView) { TextView t = (TextView) v; section(s, t); if (t.getText().toString().equals("Живые сцены")) t.setText("Динамические обои"); }
        else if (v instanceof ViewGroup) { ViewGroup g = (ViewGroup) v; for (int i = 0; i < g.getChildCount(); i++) recolorGallery(s, g.getChildAt(i)); }
    }

    private static CharSequence marked(TvScene s, CharSequence text) {
        SpannableString ss = new SpannableString("●  " + text);
        // The span covers only index 0, so only the dot takes the accent color.
        ss.setSpan(new ForegroundColorSpan(palette(s).accent), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Both children get zero width, so the weights alone divide the row; for example, 1 : 1.9
     * gives the left column about 34%.
     */
    private static LinearLayout split(TvScene s, LinearLayout left, LinearLayout right, float lw, float rw) {
        // Without this, a horizontal LinearLayout may shift its children to line up their text
        // baselines instead of their tops.
        LinearLayout row = new LinearLayout(s.context); row.setOrientation(LinearLayout.HORIZONTAL); row.setBaselineAligned(false);
        LinearLayout.LayoutParams a = new LinearLayout.LayoutParams(0, WRAP, lw); a.rightMargin = s.dp(24);
        row.addView(left, a); row.addView(right, new LinearLayout.LayoutParams(0, WRAP, rw));
        s.content.addView(row, new LinearLayout.LayoutParams(MATCH, WRAP));
        return row;
    }

    private static List<View> takeBody(TvScene s) {
        List<View> out = new ArrayList<>();
        // Keeps child 0 and removes the rest in their original order by always taking index 1.
        while (s.content.getChildCount() > 1) { View v = s.content.getChildAt(1); s.content.removeViewAt(1); out.add(v); }
        return out;
    }

    private static void add(TvScene s, LinearLayout c, View v) {
        LinearLayout.LayoutParams p = s.buttonLayout(); p.bottomMargin = s.dp(6); c.addView(v, p);
    }

    /**
     * D-pad Right clicks the button once, on the first key-down event. Repeats and key-up events
     * are still consumed, so holding the key does not fire again. Other keys pass through to
     * normal focus handling.
     */
    private static Button nav(TvScene s, String tag, String text, Runnable run) {
        Button b = s.makeButton(tag, text, run); b.setId(View.generateViewId());
        b.setOnKeyListener((v, key, e) -> { if (key != KeyEvent.KEYCODE_DPAD_RIGHT) return false; if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) b.performClick(); return true; });
        return b;
    }

    private static Button appearanceButton(TvScene s) { return nav(s, "blog-appearance", "Оформление", () -> appearance(s)); }

    private static void settings(TvScene s) {
        List<View> body = takeBody(s);
        LinearLayout categories = column(s.context), info = column(s.context);
        add(s, info, label(s, "Показ изображения", 25, true)); rule(s, info);
        // The dynamic-wallpaper line is shown only when a theme is selected and its kind is
        // "dynamic".
        Protocol.Theme selected = s.repo.selected();
        if (selected != null && "dynamic".equals(selected.kind))
            summary(s, info, "Динамические обои", s.videoEnabled() ? "Видео 4К" : "Изображение");
        String res = s.repo.resolution();
        summary(s, info, "Разрешение", TvDisplay.AUTO.equalsIgnoreCase(res) ? "Авто" : res);
        summary(s, info, "Размещение", s.repo.fill() ? "Заполнить экран" : "Вписать целиком");
        for (View v : body) {
            add(s, categories, v);
            if (v instanceof Button) {
                Button b = (Button) v;
                b.setOnKeyListener((view, key, e) -> {
                    if (key != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
                    if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) b.performClick();
                    return true;
                });
            }
            // This is true only right after the first body view is added, so the appearance entry
            // becomes the second item. If the body is empty, no appearance entry is added.
            if (categories.getChildCount() == 1) add(s, categories, appearanceButton(s));
        }
        split(s, categories, info, 1f, 1.9f);
        footer(s, "↑ ↓  Раздел     →  К параметрам     Назад  К меню");
    }

    private static void summary(TvScene s, LinearLayout c, String label, String value) {
        LinearLayout row = new LinearLayout(s.context); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(s.dp(46));
        row.addView(dim(s, label, 16), new LinearLayout.LayoutParams(0, WRAP, 1f));
        row.addView(label(s, value, 16, false)); c.addView(row); rule(s, c);
    }

    private static void settingsDetail(TvScene s) {
        List<View> body = takeBody(s);
        LinearLayout menu = column(s.context), content = column(s.context);
        // Options from the original page move into the right column under its heading, and their
        // order is kept.
        add(s, content, label(s, "screen".equals(s.page) ? "Показ изображения" : "Оформление", 25, true)); rule(s, content);
        Button first = null;
        for (View v : body) { add(s, content, v); if (first == null && v instanceof Button && v.isEnabled()) first = (Button) v; }
        // A separate final copy is needed because first is reassigned, and the lambdas below can
        // only capture effectively final locals.
        Button focusTarget = first;
        // When its own page is already open, a section button moves focus into the options instead
        // of rebuilding the page.
        Button picture = nav(s, "blog-picture", "Показ изображения", () -> { if ("screen".equals(s.page) && focusTarget != null) focusTarget.requestFocus(); else s.screenMenu(); });
        Button appearance = nav(s, "blog-appearance", "Оформление", () -> { if ("appearance".equals(s.page) && focusTarget != null) focusTarget.requestFocus(); else appearance(s); });
        boolean screen = "screen".equals(s.page); picture.setSelected(screen); appearance.setSelected(!screen);
        Button dream = nav(s, "blog-dream", "Системная заставка", s::systemSettings);
        Button proxy = nav(s, "blog-proxy", "Прокси", s::proxyMenu);
        Button cache = nav(s, "blog-cache", "Хранилище", s::cacheMenu);
        Button personal = nav(s, "blog-personal", "Личный режим", s::personalMenu);
        Button about = nav(s, "blog-about", "О приложении", s::info);
        for (Button b : new Button[]{picture, appearance, dream, proxy, cache, personal, about}) add(s, menu, b);
        Button self = screen ? picture : appearance;
        // Pressing Left on any option goes to the section button for the current page.
        for (View v : body) if (v instanceof Button) v.setNextFocusLeftId(self.getId());
        // Records the first enabled option as this page's focus target, but only if nothing was
        // remembered for the page yet.
        if (first != null && !s.focusMemory.containsKey(s.page) && first.getTag() instanceof String) s.focusMemory.put(s.page, (String) first.getTag());
        split(s, menu, content, 1f, 1.9f);
        footer(s, "↑ ↓  Параметр     ←  К разделам     Назад  К настройкам");
    }

    /**
     * The dot prefix marks the active theme, and focus starts on that entry.
     */
    private static void appearance(TvScene s) {
        s.beginPage("appearance", "Настройки");
        boolean day = palette(s) == DAY;
        s.button("blog-tone-night", (day ? "" : "●  ") + "Вечерняя тема", () -> changeTheme(s, false));
        s.button("blog-tone-day", (day ? "●  " : "") + "Светлая тема", () -> changeTheme(s, true));
        s.focusFirst(day ? "blog-tone-day" : "blog-tone-night");
    }

    /**
     * apply() writes to disk in the background, but the in-memory preferences change at once. That
     * is why the rebuild that follows already reads the new palette.
     */
    private static void changeTheme(TvScene s, boolean day) { s.repo.prefs.edit().putBoolean(LIGHT, day).apply(); appearance(s); }

    /**
     * The player column gets the status, the name, the details, the volume with its meter and
     * hint, and the two toggles, if present. The station column lists this theme's stations and
     * then the other leftover body views.
     */
    private static void music(TvScene s, Page page) {
        List<View> body = takeBody(s);
        LinearLayout player = column(s.context), stations = column(s.context);
        player.setBackground(frame(s, palette(s).panel, palette(s).edge, 1));
        player.setPadding(s.dp(16), s.dp(12), s.dp(16), s.dp(11));
        page.radioStatus = dim(s, "", 16); player.addView(page.radioStatus);
        page.radioName = label(s, "", 30, true); player.addView(page.radioName);
        for (View v : body) if (v == s.musicDetails) add(s, player, v);
        if (s.volumeControl != null) {
            add(s, player, s.volumeControl);
            page.meter = new Meter(s); player.addView(page.meter, new LinearLayout.LayoutParams(MATCH, s.dp(12)));
            add(s, player, dim(s, "От текущей громкости телевизора", 14));
        }
        if (s.musicToggle != null) add(s, player, s.musicToggle);
        if (s.musicSaverToggle != null) add(s, player, s.musicSaverToggle);
        List<ThemeStations.Station> list = s.music.stations.forTheme(s.musicTheme());
        if (!list.isEmpty()) {
            stations.addView(label(s, "Станции темы", 25, true)); rule(s, stations);
            for (ThemeStations.Station station : list) {
                // The tag carries the station id, which refreshMusic matches against the selected
                // station. The content description keeps the plain title, so the dotted text can
                // be rebuilt.
                Button b = s.makeButton("blog-station:" + station.id, station.title, () -> {
                    if (s.music.playStation(station.id)) { s.musicMenu(); s.focusMemory.put("music", "volume"); s.focusFirst("volume"); }
                });
                b.setContentDescription(station.title); b.setId(View.generateViewId());
                add(s, stations, b); page.stations.add(b);
            }
            page.radioLegend = dim(s, "", 13); add(s, stations, page.radioLegend);
        }
        // Skips the views already placed in the player. When the station list is shown, it also
        // skips any original button titled "Станции темы".
        for (View v : body) if (v != s.musicDetails && v != s.musicToggle && v != s.musicSaverToggle && v != s.volumeControl
                && (list.isEmpty() || !(v instanceof Button) || !"Станции темы".contentEquals(((Button) v).getText()))) add(s, stations, v);
        TrackerControls.add(s, player);
        split(s, player, stations, 1.5f, 1f);
        footer(s, "← →  Громкость на шкале     ОК  Выбрать     Назад  К меню");
        refreshMusic(s);
    }

    /**
     * Does nothing unless the music page is showing and finish() has tagged it. The "live" state
     * requires sound on, radio mode and the state text "Играет".
     */
    static void refreshMusic(TvScene s) {
        if (!"music".equals(s.page) || !(s.content.getTag() instanceof Page)) return;
        Page p = (Page) s.content.getTag(); boolean on = s.music.enabled(), radio = s.music.radio();
        boolean live = on && radio && "Играет".equals(s.music.state);
        if (p.radioName != null) {
            p.radioName.setText(radio ? s.music.stationName : "Музыка темы");
            p.radioStatus.setText(!on ? "Звук выключен" : live ? "▶  Прямой эфир" : s.music.state);
        }
        // The meter has 20 cells, so level 47 lights round(9.4) = 9 of them. When sound is off,
        // lit cells use the dim color.
        if (p.meter != null) { p.meter.level = s.music.level(); p.meter.enabled = on; p.meter.invalidate(); }
        if (p.radioLegend != null) p.radioLegend.setText(live ? "●  Сейчас звучит" : "●  Выбрана станция");
        String id = s.music.selectedStation();
        for (Button b : p.stations) {
            boolean active = radio && ("blog-station:" + id).equals(b.getTag());
            CharSequence title = b.getContentDescription(); b.setText(active ? marked(s, title) : title);
        }
        TrackerControls.refresh(s, p.radioName, p.radioStatus, p.radioLegend);
        // In radio mode, the station name and status replace the details view.
        if (s.musicDetails != null && radio) s.musicDetails.setVisibility(View.GONE);
    }

    /**
     * Without a repo, the evening palette is used.
     */
    private static Palette palette(TvScene s) { return s.repo != null && s.repo.prefs.getBoolean(LIGHT, false) ? DAY : EVENING; }
    /**
     * The stroke width is given in dp, and the corners are always rounded by dp(2).
     */
    private static GradientDrawable frame(TvScene s, int fill, int stroke, int width) {
        GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(s.dp(2)); d.setStroke(s.dp(width), stroke); return d; }

    private static final class Palette {
        final int paper, panel, ink, dim, edge, accent, focus;
        Palette(int paper, int panel, int ink, int dim, int edge, int accent, int focus) {
            this.paper = paper; this.panel = panel; this.ink = ink; this.dim = dim; this.edge = edge; this.accent = accent; this.focus = focus; }
    }
    /**
     * Holds the views of one music page build; it is stored as the content tag so refreshMusic can
     * find them.
     */
    private static final class Page { final List<Button> stations = new ArrayList<>(); TextView radioName, radioStatus, radioLegend; Meter meter; }
    private static final class Meter extends View {
        private final TvScene s; private final Paint p = new Paint(); int level; boolean enabled;
        Meter(TvScene s) { super(s.context); this.s = s; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas canvas) {
            // A 400 px wide meter gives step = 20 and gap = min(dp(4), 5). Each cell is drawn from
            // i*step to (i+1)*step - gap.
            Palette colors = palette(s); int cells = 20; float step = getWidth() / (float) cells;
            float gap = Math.min(s.dp(4), step * .25f); int active = Math.round(level * cells / 100f);
            for (int i = 0; i < cells; i++) { p.setColor(i < active ? (enabled ? colors.accent : colors.dim) : colors.edge);
                canvas.drawRect(i * step, 0, (i + 1) * step - gap, getHeight(), p); }
        }
    }
    /**
     * Only static methods exist, so no instance is created.
     */
    private BlogUi() {}
}
