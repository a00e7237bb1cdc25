/*
 * Builds the proxy settings page on the TvScene from the stored ProxyOptions: two checkboxes
 * choose which traffic uses the proxy, a button picks the type, and four fields hold host, port,
 * login and password. Every edit runs update(), which rebuilds a ProxyOptions from the widgets,
 * writes its error or state into the status line, and enables Apply only for a valid, changed set.
 * save() locks the fields and hands the write to one background thread. It then posts back to the
 * scene's handler, which rebuilds the page from the new stored values or restores editing with a
 * failure message. The saving and saveFailed flags carry state between those steps.
 */
package ru.melredor.imperialschool.viewstv;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

final class ProxyEditor {
    /**
     * One thread shared by every editor, so queued saves run one at a time in the order they were
     * submitted and never overlap.
     */
    private static final Executor SAVES = Executors.newSingleThreadExecutor();

    private final TvScene scene;
    /**
     * Snapshot of the stored settings taken when the page opened. It decides whether Apply is
     * enabled and whether the music must be told about a change. It is never refreshed here,
     * because a successful save builds a new editor instead.
     */
    private final ProxyOptions saved;
    private final TextView status;
    private final Button apply;
    private final CheckBox radio;
    private final CheckBox external;
    private final Button protocol;
    private final EditText host;
    private final EditText port;
    private final EditText login;
    private final EditText password;
    /**
     * The protocol button only shows a label, so the chosen type lives in this field.
     */
    private ProxyOptions.Type type;
    /**
     * True from the moment a save is queued until the failure branch clears it. On success the
     * page is rebuilt, so this instance simply stays in the saving state.
     */
    private boolean saving;
    /**
     * Set only after a failed write and cleared when the next save starts. update() uses it to
     * pick the status text.
     */
    private boolean saveFailed;

    ProxyEditor(TvScene scene) {
        this.scene = scene;
        saved = scene.repo.proxy.current();
        type = saved.type;
        scene.beginPage("proxy", "Прокси");
        radio = checkbox("proxy_radio", "Радио", saved.radio);
        external = checkbox("proxy_external", "Другие внешние подключения", saved.external);
        scene.message("Сайт проекта, обои, музыка темы и обновления используют обычное подключение.");
        protocol = scene.button("proxy_type", typeLabel(), this::chooseType);
        host = field("Адрес", saved.host, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // Port 0 means unset, so it is shown as an empty field. options() turns an empty field
        // back into 0, so reopening the page does not count as a change.
        port = field("Порт", saved.port == 0 ? "" : String.valueOf(saved.port), InputType.TYPE_CLASS_NUMBER);
        login = field("Логин", saved.login, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        password = field("Пароль", saved.password, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Turning off saved view state keeps the password out of the state the framework stores
        // and restores for this view.
        password.setSaveEnabled(false);
        status = scene.text("", 17);
        status.setPadding(0, scene.dp(12), 0, scene.dp(12));
        scene.content.addView(status);
        apply = scene.button("proxy_apply", "Применить", this::save);
        // One watcher serves all four fields. Only onTextChanged does work, re-validating after
        // every keystroke.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                update();
            }

            @Override
            public void afterTextChanged(Editable value) {
            }
        };
        for (EditText value : new EditText[]{host, port, login, password}) value.addTextChangedListener(watcher);
        radio.setOnCheckedChangeListener((button, checked) -> update());
        external.setOnCheckedChangeListener((button, checked) -> update());
        // Runs once so the status line and Apply match the loaded values before any edit. With
        // nothing changed, Apply starts disabled.
        update();
        scene.focusFirst("proxy_radio");
    }

    /**
     * The tag carries the string id; "proxy_radio" is the same key later passed to focusFirst.
     */
    private CheckBox checkbox(String id, String label, boolean value) {
        CheckBox box = new CheckBox(scene.context);
        box.setText(label);
        box.setTextSize(20);
        box.setTextColor(0xFFF3ECDB);
        box.setChecked(value);
        box.setTag(id);
        scene.content.addView(box, scene.buttonLayout());
        return box;
    }

    /**
     * The generated id links the caption to the input through setLabelFor. The IME flag asks the
     * keyboard not to learn what is typed.
     */
    private EditText field(String label, String value, int inputType) {
        TextView title = scene.text(label, 17);
        EditText input = new EditText(scene.context);
        input.setId(View.generateViewId());
        title.setLabelFor(input.getId());
        input.setTextColor(0xFFF3ECDB);
        input.setSingleLine(true);
        input.setInputType(inputType);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        input.setText(value);
        scene.content.addView(title);
        scene.content.addView(input, scene.buttonLayout());
        return input;
    }

    private String typeLabel() {
        return "Тип прокси · " + type.name();
    }

    /**
     * The list order SOCKS5, HTTP must match the Type declaration order. The checked row is
     * type.ordinal(), and the tapped index goes straight into values(). Cancel leaves type
     * unchanged.
     */
    private void chooseType() {
        ProxyOptions.Type[] values = ProxyOptions.Type.values();
        new AlertDialog.Builder(scene.context)
                .setTitle("Тип прокси")
                .setSingleChoiceItems(new String[]{"SOCKS5", "HTTP"}, type.ordinal(), (dialog, index) -> {
                    type = values[index];
                    protocol.setText(typeLabel());
                    dialog.dismiss();
                    update();
                })
                .setNegativeButton("Отмена", null).show();
    }

    /**
     * Non-numeric text and numbers too large for an int both give -1, which error() rejects, while
     * an empty field gives 0 so a blank disabled form stays valid. Example: "80a" becomes -1 and
     * shows the port message, while "" becomes 0.
     */
    private ProxyOptions options() {
        int value;
        try {
            value = Integer.parseInt(port.getText().toString());
        } catch (NumberFormatException e) {
            value = port.length() == 0 ? 0 : -1;
        }
        return new ProxyOptions(type, host.getText().toString(), value,
                login.getText().toString(), password.getText().toString(), radio.isChecked(), external.isChecked());
    }

    private void update() {
        ProxyOptions options = options();
        String error = options.error();
        boolean unchanged = options.sameSettings(saved);
        // The status text is chosen in priority order: saving; an error, shown only once the form
        // differs from the stored set; a prompt to retype a password that could not be decrypted
        // while the field is still empty; a save failure; and finally on or off.
        status.setText(saving ? "Сохраняю настройки…"
                : !unchanged && !error.isEmpty() ? error
                : scene.repo.proxy.unreadablePassword() && options.password.isEmpty()
                ? "Введите пароль ещё раз."
                : saveFailed ? "Не удалось сохранить настройки прокси. Повторите попытку."
                : options.enabled() ? "Включено для выбранных подключений" : "Прокси выключен");
        // Apply needs three things: no save running, a change from the snapshot, and no validation
        // error.
        apply.setEnabled(!saving && !unchanged && error.isEmpty());
    }

    private void setFieldsEnabled(boolean enabled) {
        for (View field : new View[]{radio, external, protocol, host, port, login, password}) {
            field.setEnabled(enabled);
        }
    }

    private void save() {
        ProxyOptions options = options();
        // Repeats the Apply conditions, so a call during a save, or with an unchanged or invalid
        // form, does nothing.
        if (saving || options.sameSettings(saved) || !options.error().isEmpty()) return;
        saving = true;
        saveFailed = false;
        // Locking the fields keeps the screen matching the options being written.
        setFieldsEnabled(false);
        update();
        // The write runs off the UI thread. An IO, crypto or runtime failure, including the
        // store's own IllegalArgumentException, only leaves saved false.
        SAVES.execute(() -> {
            boolean saved = false;
            try {
                scene.repo.proxy.save(options);
                saved = true;
            } catch (IOException | GeneralSecurityException | RuntimeException ignored) {
            }
            boolean finalSaved = saved;
            // Results are applied on the scene's handler, and nothing happens once the scene is
            // destroyed.
            scene.handler.post(() -> {
                if (scene.destroyed) return;
                // The music is told only after a successful save in two cases: the radio flag
                // flipped, or radio stays on but the server or credentials changed. this.saved is
                // the page-open snapshot, not the local flag. Example: radio on in both, port 1080
                // becomes 1081, so proxyChanged runs.
                if (finalSaved && (this.saved.radio != options.radio
                        || options.radio && !options.sameServer(this.saved))) {
                    scene.music.proxyChanged();
                }
                // The UI is touched only while the proxy page is visible and this editor's Apply
                // button is still in the content. Otherwise the user has left the page or it was
                // rebuilt.
                if (!scene.page.equals("proxy") || scene.panel.getVisibility() != View.VISIBLE
                        || apply.getParent() != scene.content) return;
                if (finalSaved) {
                    // The new editor reads the stored options again, so it starts with a fresh
                    // snapshot, an unchanged form and a disabled Apply.
                    new ProxyEditor(scene);
                } else {
                    saving = false;
                    saveFailed = true;
                    setFieldsEnabled(true);
                    update();
                }
            });
        });
    }

}
