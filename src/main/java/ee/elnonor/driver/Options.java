/*
 * Builds the LIMIT settings screen as a scrolling column of collapsible groups, shown both in the
 * Main activity and in the floating Trip menu, plus a smaller OBD-only version. make() reads the
 * "limit" preferences, then calls group() to open each section and label(), button(), check(),
 * bar() and resetButton() to add widgets to whichever section body list currently points at.
 * Toggles and sliders write their preference when changed, and each one registers a runnable in
 * refresh so that outside preference changes reach the widget while the view is attached. Actions
 * call into Trip, Scan, Obd and Bus, and reset actions end in done().
 */
package ee.elnonor.driver;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;

/** Экран настроек и общие элементы, доступные из Main и из меню Trip. */
class Options {
    Context context;
    SharedPreferences prefs;
    /**
     * Read once in make(). t() chooses strings by this flag, so a language change only appears
     * after the screen is rebuilt.
     */
    boolean estonian;
    /**
     * Outer column that holds the group headers and bodies. group() adds to it directly.
     */
    LinearLayout root;
    /**
     * Container that label(), button(), check() and bar() add to. make() starts it as root, and
     * each group() call points it at the new section body, so widgets land in the most recently
     * opened group.
     */
    LinearLayout list;
    /**
     * Trip the screen acts on. It can be null when make() is given none, which is why many
     * handlers check it first.
     */
    Trip trip;
    /**
     * Set only by obdSettings() before make(). make() then builds just the OBD fields.
     */
    boolean onlyObd;
    /**
     * Name of the most recently opened group, set by group().
     */
    String category = "";
    /**
     * Maps a preference key to a runnable that resyncs its widget. check() and bar() fill it, and
     * the observer in make() runs the entry whose key changed. A second widget with the same key
     * replaces the first entry.
     */
    final HashMap<String, Runnable> refresh = new HashMap<>();

    /** Применяет выбор источника, показывает подтверждение и обновляет поездку. */
    void selectSource(int index) {
        // Bus.apply receives prefs and the index and returns the message shown. The index falls in
        // one of three ranges used by make(): 0–5 for source modes, 10 and up for car models, 20
        // and up for TyreSense tools.
        String message = Bus.apply(prefs, index);
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        // The floating trip is redrawn only if one exists, so the new source shows there at once.
        if (Trip.current != null) Trip.current.render();
    }

    /**
     * Opens a new collapsible section. A header button and a hidden body are added to root, and
     * list is pointed at the body, so every widget added afterwards goes into this section until
     * the next group() call. Tapping the header toggles the body's visibility and swaps the
     * plus/minus prefix.
     */
    void group(final String name) {
        category = name;
        final LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setVisibility(View.GONE);
        final Button head = new Button(context);
        head.setAllCaps(false);
        head.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
        head.setText("＋  " + name);
        head.setTextColor(0xffabe2ff);
        head.setBackgroundColor(0xff24364a);
        head.setPadding(24, 0, 8, 0);
        head.setOnClickListener(v -> {
            boolean wasClosed = body.getVisibility() != View.VISIBLE;
            body.setVisibility(wasClosed ? View.VISIBLE : View.GONE);
            head.setText((wasClosed ? "−  " : "＋  ") + name);
        });
        // Headers span the full width with a small gap above.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = 5;
        root.addView(head, lp);
        root.addView(body);
        list = body;
    }

    /**
     * Returns the Estonian text if the et preference was on when make() ran, otherwise the Russian
     * text.
     */
    String t(String ru, String et) {
        return estonian ? et : ru;
    }

    /**
     * Builds the full screen on a new instance, so refresh and list never carry over from one
     * screen to another.
     */
    static View create(Context context, Trip trip) {
        return new Options().make(context, trip);
    }

    /**
     * Adds a styled text line to the current section and returns it, so callers can recolor it or
     * keep updating it.
     */
    TextView label(String text) {
        TextView t = new TextView(context);
        t.setText(text);
        t.setTextColor(0xffe6edf7);
        t.setTextSize(16);
        t.setPadding(16, 14, 16, 6);
        list.addView(t);
        return t;
    }

    /**
     * The action is not set as a click listener. It is passed to Hold together with the button,
     * and the title advertises three seconds, so reset actions run through Hold rather than on a
     * plain tap.
     */
    void resetButton(final String title, final View.OnClickListener action) {
        Button b = new Button(context);
        b.setAllCaps(false);
        b.setText(title + " · 3 с");
        list.addView(b);
        new Hold(b, () -> action.onClick(b));
    }

    void button(String title, View.OnClickListener action) {
        Button b = new Button(context);
        b.setText(title);
        b.setOnClickListener(action);
        list.addView(b);
    }

    /**
     * Adds a checkbox bound to a boolean preference. Its listener saves the value and then applies
     * side effects that depend on the key.
     */
    void check(String title, final String key) {
        final CheckBox box = new CheckBox(context);
        box.setText(title);
        box.setTextColor(0xffffffff);
        // Default for a key never saved: true for the six listed keys and for any key starting
        // with warn15, false for every other key. For example, "sound" starts unchecked.
        box.setChecked(prefs.getBoolean(key,
                key.equals("journal272")
                        || key.equals("frameBoot")
                        || key.equals("retract18")
                        || key.equals("mapHeader")
                        || key.equals("snap")
                        || key.equals("local15")
                        || key.startsWith("warn15")));
        list.addView(box);
        // On resync the current check state is the fallback, so if the key is removed the box
        // stays as it is.
        refresh.put(
                key,
                () -> box.setChecked(prefs.getBoolean(key, box.isChecked())));
        box.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton b, boolean on) {
                        // Returns early when the stored value already equals the new state. This
                        // happens when the refresh runnable sets the box after an outside change,
                        // and without this check that resync would write back and redraw.
                        // contains() is needed for a key never saved: unchecking a box that
                        // defaulted to true must still be written, but getBoolean(key, false)
                        // would report a match.
                        if (prefs.contains(key) && prefs.getBoolean(key, false) == on) return;
                        prefs.edit().putBoolean(key, on).apply();
                        if (key.equals("keep26")) Obd.sync(context);
                        if (trip != null) {
                            // Turning frameBoot off also calls hidePending() on the trip before
                            // the redraw.
                            if (key.equals("frameBoot") && !on) trip.hidePending();
                            trip.render();
                        }
                        // estonian and every label are fixed when the screen is built, so a
                        // language change must rebuild it. Main recreates the activity, and the
                        // floating menu is closed and reopened.
                        if (key.equals("et")) {
                            if (context instanceof Main) ((Main) context).recreate();
                            else {
                                trip.toggle();
                                trip.toggle();
                            } // меню пересоздаётся с новым языком
                        }
                    }
                });
    }

    /**
     * Labels for roadMode values 0, 1 and 2, used by display().
     */
    static final String[] ROAD_MODE = {"Выкл", "Спросить", "Авто"};

    /**
     * Turns a raw stored value into slider label text based on the key. Keys not listed show the
     * plain number. Examples: delay15 keys with 3 give 1.5 с, transparency 50 gives 50%, and
     * wazeTenths 25 gives 2.5 с using the locale's decimal separator.
     */
    String display(String key, int value) {
        // value must be 0–2, or the array access throws.
        if (key.equals("roadMode")) return ROAD_MODE[value];
        if (key.startsWith("delay15"))
            return (value / 2.0) + " с"; // шаг 0,5 с
        if (key.equals("transparency")) return value + "%";
        if (key.equals("wazeTenths"))
            return String.format(Locale.getDefault(), "%.1f с", value / 10.0);
        return String.valueOf(value);
    }

    /**
     * Adds a labelled SeekBar for an int preference in the range min..max. A SeekBar counts from
     * zero, so progress holds value minus min. For obdFactor, 85..115 becomes max 30, the default
     * 100 becomes progress 15, and progress 0 maps back to 85.
     */
    void bar(final String title, final String key, int value, final int min, int max) {
        final TextView label = label(title + "   " + display(key, value));
        SeekBar seek = new SeekBar(context);
        seek.setMax(max - min);
        seek.setProgress(value - min);
        // Width matches the parent, and height is 44 dp converted to pixels with the display
        // density.
        list.addView(seek, MATCH_PARENT, (int) (44 * context.getResources().getDisplayMetrics().density));
        // Falls back to the first value if the key is absent. setProgress then fires the listener
        // with user false, which relabels without writing.
        refresh.put(
                key,
                () -> seek.setProgress(prefs.getInt(key, value) - min));
        seek.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar s, int p, boolean user) {
                        // Keys of the form H or V followed by w or h are widget size keys, built
                        // from trip.orientation. Their changes are dropped completely, label
                        // included, while the position lock is on (true by default), when there is
                        // no trip or panel, or when the key belongs to the other orientation.
                        if (key.matches("[HV][wh]")) {
                            if (prefs.getBoolean("lock", true)
                                    || trip == null
                                    || trip.panel == null
                                    || !key.startsWith(trip.orientation)) return;
                        }
                        int v = p + min;
                        label.setText(title + "   " + display(key, v));
                        // Changes made in code stop here after relabeling, so only user drags are
                        // saved and applied.
                        if (!user) return;
                        prefs.edit().putInt(key, v).apply();
                        if (key.equals("transparency")) Scan.refreshOpacity();
                        if (trip != null) {
                            // Size keys also resize the live panel: width for keys ending in w,
                            // height otherwise. position(), updateWindows() and remember() then
                            // run in that order on the updated layout params.
                            if (trip.lp != null
                                    && !prefs.getBoolean("lock", true)
                                    && key.startsWith(trip.orientation)) {
                                if (key.endsWith("w")) trip.lp.width = v;
                                else trip.lp.height = v;
                                trip.position();
                                trip.updateWindows();
                                trip.remember();
                            }
                            trip.render();
                        }
                    }

                    public void onStartTrackingTouch(SeekBar s) {}

                    public void onStopTrackingTouch(SeekBar s) {}
                });
    }

    /**
     * Toggles only when the menu is open, because toggling a closed menu would open it.
     */
    void closeFloat() {
        if (trip.menu != null) trip.toggle();
    }

    /**
     * Builds the frame controls from one snapshot of Scan.live. capture means a live scan with a
     * projection, edit means a live scan that is unlocked, and saved comes from Scan.saved. The
     * status shows the first case that holds, in the order edit, capture, a frame in trip.pending,
     * saved, and otherwise not configured.
     */
    void frameButtons() {
        Scan live = Scan.live;
        boolean capture = live != null && live.proj != null;
        boolean edit = live != null && !live.locked;
        boolean saved = Scan.saved(context);
        label(
                        "РАМКА  ·  "
                                + (edit
                                        ? "настройка"
                                        : capture
                                                ? "захват активен"
                                                : trip.pending != null
                                                        ? "ожидание"
                                                        : saved
                                                                ? "сохранена"
                                                                : "не настроена"))
                .setTextColor(0xff70d4ff);
        // Each handler keeps the snapshot live and does nothing if Scan.live has changed since, so
        // a menu built for an older scan cannot act on a newer one.
        if (edit) {
            button(
                    capture
                            ? "Зафиксировать и продолжить"
                            : "Зафиксировать и читать",
                    v -> {
                        // Also returns if the frame was locked in the meantime. While capturing,
                        // the frame is only locked. Otherwise it is saved, its service is stopped
                        // and CaptureConsent is asked to start reading.
                        if (Scan.live != live || live.locked) return;
                        closeFloat();
                        if (capture) {
                            live.lock(true);
                        } else {
                            live.save();
                            live.showSaved = true;
                            live.stopSelf();
                            CaptureConsent.request(trip);
                        }
                    });
            if (!capture)
                button(
                        "Сохранить без захвата",
                        v -> {
                            closeFloat();
                            if (Scan.live == live) {
                                live.save();
                                live.showSaved = true;
                                live.stopSelf();
                            }
                        });
            button(
                    "Вернуть рамку в центр",
                    v -> {
                        closeFloat();
                        if (Scan.live == live)
                            context.startService(
                                    new Intent(context, Scan.class)
                                            .setAction("center"));
                    });
        } else {
            // Reading is offered only for a saved frame with no capture running. The click asks
            // for consent only when no scan is live.
            if (!capture && saved)
                button(
                        "Начать чтение",
                        v -> {
                            closeFloat();
                            if (Scan.live == null) CaptureConsent.request(trip);
                        });
            // The edit intent goes to the Scan service only while the snapshot is still current.
            // If no scan was live at build time, null equals null and the service is started.
            button(
                    saved || capture
                            ? "Разблокировать рамку"
                            : "Настроить рамку",
                    v -> {
                        closeFloat();
                        if (Scan.live == live)
                            context.startService(
                                    new Intent(context, Scan.class)
                                            .setAction("edit"));
                    });
        }
        // Shown while any scan or pending frame exists. hidePending() runs first, and the service
        // is stopped only if it is still the same instance.
        if (live != null || trip.pending != null) {
            button(
                    capture
                            ? "Остановить захват"
                            : edit ? "Отменить настройку" : "Скрыть рамку",
                    v -> {
                        closeFloat();
                        trip.hidePending();
                        if (live != null && Scan.live == live) live.stopSelf();
                    });
        }
        if (!capture)
            label(
                    "Android передаёт весь экран. LIMIT распознаёт знак внутри рамки локально, без сохранения и отправки изображений.");
    }

    /**
     * OBD section shared by the full screen and obdSettings(). The GPS calibration button appears
     * only for Main and Trip contexts, and the adapter reset only in Main.
     */
    void obdFields() {
        label(
                "Опрос OBD работает независимо от поездки. На длительной стоянке нажмите «Приостановить» в меню подключения.");
        check("Дополнительные датчики OBD", "obdInfo");
        if (context instanceof Main || context instanceof Trip)
            button(
                    "Запустить калибровку GPS → OBD",
                    v -> Account.toast(context, Obd.engine.calibrate(context)));
        check("Автокалибровка OBD по GPS", "gpsCal22");
        label(
                "От 50 км/ч · ровная скорость ≥ 1 км и ≥ 40 с. До первого замера действует ручная поправка.");
        if (context instanceof Main)
            resetButton(
                    "Сбросить калибровку этого адаптера",
                    v -> {
                        // Calibration entries are stored per adapter, keyed by the oilDevice
                        // preference after a dot. The ratio and use281 entries for the current
                        // adapter are removed, then the engine fields once, resumeAt and pace are
                        // cleared as well.
                        prefs.edit().remove("gpsRatio22." + prefs.getString("oilDevice", "")).remove("use281." + prefs.getString("oilDevice", "")).apply();
                        Obd.engine.once = "";
                        Obd.engine.resumeAt = 0L;
                        Obd.engine.pace.reset();
                        done();
                    });
        // Manual correction in percent, limited to 85–115, with 100 as the default.
        bar("Ручная поправка OBD, %", "obdFactor", prefs.getInt("obdFactor", 100), 85, 115);
    }

    /**
     * onlyObd must be set before make(). The current trip, which may be null, is passed in.
     */
    static View obdSettings(Context context) {
        Options options = new Options();
        options.onlyObd = true;
        return options.make(context, Trip.current);
    }

    View make(Context ctx, Trip trip) {
        context = ctx;
        this.trip = trip;
        // All settings are kept in the private preference file named limit.
        prefs = ctx.getSharedPreferences("limit", Context.MODE_PRIVATE);
        estonian = prefs.getBoolean("et", false);
        ScrollView scroll = new ScrollView(context);
        scroll.setBackgroundColor(0xff19212c);
        // root and list start as the same column, so widgets added before the first group() sit at
        // the top level.
        root = list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(24, 16, 24, 28);
        scroll.addView(list);
        // The observer is registered only while the view is attached and removed on detach, so
        // refresh runnables never touch widgets of a screen that is gone. It is held as a field so
        // the same instance is removed.
        list.addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {
                    final SharedPreferences.OnSharedPreferenceChangeListener observer =
                            (p, key) -> {
                                Runnable action = refresh.get(key);
                                if (action != null) action.run();
                            };

                    public void onViewAttachedToWindow(View v) {
                        PointSignal.settings = v;
                        prefs.registerOnSharedPreferenceChangeListener(observer);
                    }

                    public void onViewDetachedFromWindow(View v) {
                        // Cleared only if no newer screen has replaced this one in
                        // PointSignal.settings.
                        if (PointSignal.settings == v) PointSignal.settings = null;
                        prefs.unregisterOnSharedPreferenceChangeListener(observer);
                    }
                });
        // The OBD-only screen ends here, with the OBD fields at the top level.
        if (onlyObd) {
            obdFields();
            return scroll;
        }
        label("LIMIT    /    " + t("Настройки", "Seaded"))
                .setTextColor(0xff3abaff);
        // These first buttons exist only in the floating menu. This one ends a running drive or
        // starts one from the float.
        if (context instanceof Trip)
            button(
                    trip.driving
                            ? "Завершить поездку"
                            : "Начать поездку",
                    v -> {
                        closeFloat();
                        if (trip.driving) trip.endDrive();
                        else trip.beginFromFloat();
                    });
        if (context instanceof Trip)
            button(
                    "Перейти в окно LIMIT",
                    v -> {
                        closeFloat();
                        // With a Link.host present, its window mode is switched. Otherwise Main is
                        // started with the reorder-to-front and new-task flags. forceFloat and the
                        // overlay preference are cleared only after startActivity succeeds,
                        // because a RuntimeException skips to the toast.
                        if (Link.host != null) Link.host.window.mode(false, false);
                        else
                            try {
                                context.startActivity(
                                        new Intent(context, Main.class)
                                                .addFlags(
                                                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                                                | Intent
                                                                        .FLAG_ACTIVITY_NEW_TASK));
                                RemoteWindow.forceFloat = false;
                                prefs.edit().putBoolean("overlay", false).apply();
                                Trip.syncFloat(context);
                            } catch (RuntimeException e) {
                                Toast.makeText(context, "Откройте LIMIT", Toast.LENGTH_SHORT)
                                        .show();
                            }
                    });
        if (context instanceof Trip) button("Закрыть меню", v -> closeFloat());

        group("Источник скорости и TyreSense");
        if (context instanceof Main || context instanceof Trip) {
            // Source report refreshed every 800 ms while attached. Hidden text is not updated, but
            // the tick keeps rescheduling itself until detach removes it.
            final TextView live = label(Bus.report(prefs));
            live.addOnAttachStateChangeListener(
                    new View.OnAttachStateChangeListener() {
                        final Runnable tick = new Runnable() {
                            public void run() {
                                if (live.isShown()) live.setText(Bus.report(prefs));
                                live.postDelayed(this, 800);
                            }
                        };

                        public void onViewAttachedToWindow(View v) {
                            v.post(tick);
                        }

                        public void onViewDetachedFromWindow(View v) {
                            v.removeCallbacks(tick);
                        }
                    });
            label(
                    "Источник и резерв · CAN и ABS экспериментальные, только Bluetooth Classic. "
                            + "До сверки по GPS используется резерв.");
            // Three rows of two equal-width buttons (width 0, weight 1) cover Sources.modes 0–5.
            // page steps by 2 and button takes page and page+1, so page 4 gives 4 and 5.
            for (int page = 0; page < 6; page += 2) {
                LinearLayout row = new LinearLayout(context);
                list.addView(row, MATCH_PARENT, WRAP_CONTENT);
                for (int button = page; button < page + 2; button++) {
                    Button b = new Button(context);
                    b.setAllCaps(false);
                    b.setText(Sources.modes[button]);
                    final int index = button;
                    b.setOnClickListener(v -> selectSource(index));
                    row.addView(b, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                }
            }
            group("Марка и модель · выбор вернёт OBD → GPS");
            for (int index = 0; index < Sources.cars.length; index++) {
                final int car = index;
                // Cars are sent as 10 plus their index, so car 2 becomes 12.
                button(Sources.cars[index], v -> selectSource(10 + car));
            }
            group("TyreSense · шины и резерв IMU");
            label(
                    "Для обучения выберите ABS и проверьте давление манометром. "
                            + "Сравнение колёс не заменяет TPMS. IMU отключён в режимах «Только».");
            for (int index = 0; index < Sources.tools.length; index++) {
                final int tool = index;
                // Tools are sent as 20 plus their index, keeping them apart from modes and cars in
                // Bus.apply.
                button(Sources.tools[index], v -> selectSource(20 + tool));
            }
        }
        group("OBD · связь и калибровка");
        if (context instanceof Main || context instanceof Trip) {
            Button find = new Button(context);
            find.setAllCaps(false);
            find.setText("Поиск и подключение ›");
            find.setTextColor(0xff8ad9ff);
            find.setOnClickListener(v -> ObdPicker.open(context));
            list.addView(find, MATCH_PARENT, WRAP_CONTENT);
            final TextView obd = label(ObdPicker.summary(context));
            obd.setSingleLine(false);
            obd.setEllipsize(null);
            obd.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            // Runs once per second while attached. The text is replaced only when it differs, and
            // the color turns green when Profiles.fresh accepts the engine speed and the
            // milliseconds since Obd.engine.last. Once the view is detached, the loop ends by not
            // reposting.
            obd.addOnAttachStateChangeListener(
                    new View.OnAttachStateChangeListener() {
                        final Runnable tick = new Runnable() {
                            public void run() {
                                if (!obd.isAttachedToWindow()) return;
                                if (obd.isShown()) {
                                    String text = ObdPicker.summary(context);
                                    if (!text.contentEquals(obd.getText())) obd.setText(text);
                                    obd.setTextColor(
                                            Profiles.fresh(
                                                            Obd.engine.speed,
                                                            SystemClock
                                                                            .elapsedRealtime()
                                                                    - Obd.engine.last)
                                                    ? 0xff61edb3
                                                    : 0xffe6edf7);
                                }
                                obd.postDelayed(this, 1000);
                            }
                        };

                        public void onViewAttachedToWindow(View v) {
                            obd.post(tick);
                        }

                        public void onViewDetachedFromWindow(View v) {
                            obd.removeCallbacks(tick);
                        }
                    });
        }
        // Built in every context, including ones that are neither Main nor Trip.
        obdFields();
        if (context instanceof Main) {
            group("Диагностика");
            button("Тест по заданию", v -> Diagnostics.open((Main) context));
            check("Журнал приложения", "journal272");
            label(
                    "События LIMIT, скорость и время. До 2 МБ на планшете. Перед отправкой проверьте файл.");
            button("Сохранить журнал TXT", v -> Journal.pick((Main) context));
            resetButton("Очистить журнал", v -> Journal.clear(context));
        }

        group("Поездка и сигналы");
        // The et checkbox rebuilds the screen when changed, as described in check().
        check(t("Звуковой сигнал", "Helisignaal"), "sound");
        check(t("Светлая тема", "Hele teema"), "day");
        check("Eesti keel", "et");
        // Gap 0–15 with a default of 10. The blink delay below is 0–30 with a default of 10.
        bar(t("Гэп, км/ч", "Varu, km/h"), "gap", prefs.getInt("gap", 10), 0, 15);
        bar("Мигание через, с", "warn", prefs.getInt("warn", 10), 0, 30);
        resetButton(
                t("Сброс пробега", "Nulli teekond"),
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Distance is cleared in preferences and, if a trip is attached, in its
                        // live state, where prev is also cleared.
                        prefs.edit().putLong("distance", 0).apply();
                        if (Options.this.trip != null) {
                            Options.this.trip.s.millimetres = 0;
                            Options.this.trip.prev = null;
                        }
                        done();
                    }
                });
        resetButton(
                t("Сброс счётчика", "Nulli loendur"),
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Counter is cleared in preferences and in the trip's live state if a trip
                        // exists.
                        prefs.edit().putInt("count", 0).apply();
                        if (Options.this.trip != null) Options.this.trip.s.count = 0;
                        done();
                    }
                });

        group("Рамка и положение виджета");
        if (trip != null && trip.panel != null) {
            // lock defaults to true. The button starts positioning when locked or fixes the
            // position when unlocked, and passes the lock state to editPosition.
            boolean lock = prefs.getBoolean("lock", true);
            button(
                    lock
                            ? "Настроить положение · 30 с"
                            : "Зафиксировать сейчас",
                    v -> {
                        if (context instanceof Trip) closeFloat();
                        trip.editPosition(lock);
                    });
        }
        // The floating menu builds the frame controls inline. Main hands them off to act(22).
        if (context instanceof Trip) frameButtons();
        else if (context instanceof Main)
            button("Управление рамкой", v -> ((Main) context).act(22));
        bar("Прозрачность рамки", "transparency", prefs.getInt("transparency", 50), 0, 100);
        group("Виджет · размер и прозрачность");
        // Size bars appear only while unlocked and with a panel. Keys join trip.orientation with w
        // or h, matching the pattern in bar(). Width runs from dp(144) to maxPanel() and height
        // from dp(81) to trip.height.
        if (trip != null && trip.panel != null && !prefs.getBoolean("lock", true)) {
            bar(
                    t("Ширина, px", "Laius, px"),
                    trip.orientation + "w",
                    trip.lp.width,
                    trip.dp(144),
                    trip.maxPanel());
            bar(
                    t("Высота, px", "Kõrgus, px"),
                    trip.orientation + "h",
                    trip.lp.height,
                    trip.dp(81),
                    trip.height);
        }
        // Visibility, threshold, band and delay sliders use their own defaults and ranges and fall
        // through to the plain number in display().
        bar(
                t("Видимость в движении, %", "Nähtavus sõites, %"),
                "high",
                prefs.getInt("high", 90),
                10,
                100);
        bar(
                t("Видимость на стоянке, %", "Nähtavus seistes, %"),
                "low",
                prefs.getInt("low", 15),
                5,
                100);
        bar(
                t("Порог, км/ч", "Lävi, km/h"),
                "threshold",
                prefs.getInt("threshold", 20),
                10,
                60);
        bar(
                t("Зазор, км/ч", "Vahemik, km/h"),
                "band",
                prefs.getInt("band", 10),
                0,
                18);
        bar(
                t(
                        "Задержка прозрачности, с",
                        "Viivitus, s"),
                "delay",
                prefs.getInt("delay", 10),
                0,
                30);
        group("Карта и личная база");
        check("Привязка к дороге · 5–40 м", "snap");
        final CheckBox quickOn = new CheckBox(context);
        quickOn.setText("Панель быстрых меток");
        quickOn.setTextColor(0xffffffff);
        syncQuickOn(quickOn);
        list.addView(quickOn);
        refresh.put("quickOn", () -> syncQuickOn(quickOn));
        final LinearLayout granularList = new LinearLayout(context);
        granularList.setOrientation(LinearLayout.VERTICAL);
        granularList.setVisibility(View.GONE);
        final Button pick = new Button(context);
        pick.setText("Кнопки панели");
        pick.setEnabled(quickOn.isChecked());
        pick.setOnClickListener(v -> toggleLayout(granularList, v));
        list.addView(pick);
        list.addView(granularList);
        quickOn.setOnCheckedChangeListener((b, on) -> quickOnChanged(pick, granularList, b, on));
        for (int id = 0; id < 18; id++) {
            final int q = id;
            CheckBox box = new CheckBox(context);
            box.setText(QuickChoice.label(id));
            box.setTextColor(0xffffffff);
            syncQuick(box, id);
            box.setOnCheckedChangeListener((b, on) -> saveQuick(q, b, on));
            granularList.addView(box);
        }
        button("Записанные поездки", this::openTracks);
        if (context instanceof Main) button("Журнал участков", this::openJournal);

        group("Замена масла");
        check(
                "Без одометра · считать км для масла по скорости OBD",
                "oilCalc");
        check(
                "Напоминать за 500 км и при наступлении срока",
                "oilWarn");
        if (context instanceof Main) {
            label(Oil.status(prefs));
            button(
                    "Пробег и интервал замены",
                    v -> Oil.configure((Main) context));
        }

        group("Данные и синхронизация");
        button(
                t(
                        "Загрузить базу • ~125 МБ",
                        "Uuenda kaarti • ~125 MB"),
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // MapUpdate.start receives the language flag. The toast points to the main
                        // screen for progress.
                        MapUpdate.start(context, estonian);
                        Toast.makeText(
                                        context,
                                        t(
                                                "Ход обновления на главном экране LIMIT",
                                                "Uuenduse olek LIMITi avakuval"),
                                        Toast.LENGTH_LONG)
                                .show();
                    }
                });
        final String kept = prefs.getString("autoBackup18", "");
        if (!kept.isEmpty()) button("↶ Вернуть метки до последнего изменения", v -> autoBackup(kept, v));
        if (context instanceof Main) {
            button("Сохранённые копии меток", this::vaultDialog);
            button("Аккаунт", this::accountSettings);
        }

        group("Система и подключение");
        check(
                t(
                        "Автозапуск поездки",
                        "Käivita sõit ja aken automaatselt"),
                "boot");
        check(
                "Восстановить рамку при автозапуске",
                "frameBoot");
        label(
                t(
                        "После перезагрузки и разблокировки LIMIT включит GPS до завершения поездки. Нужен постоянный доступ к точной геопозиции. Для виджета дополнительно разрешите показ поверх приложений.",
                        "Pärast taaskäivitust ja avamist töötab GPS sõidu lõpuni. Luba täpne asukoht alati ja kuva teiste rakenduste kohal. Asukoht jääb telefoni."));
        button(
                t(
                        "Калибровка на стоянке • 8 с",
                        "Kalibreeri seistes • 8 s"),
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Main.calibrate(context);
                    }
                });
        // Offered only during a drive. done() runs only when trip.motion exists.
        if (trip != null && trip.driving)
            resetButton(
                    t(
                            "Сбросить поправку датчика",
                            "Lähtesta kalibreerimine"),
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            if (trip.motion != null) {
                                trip.motion.clearBias();
                                done();
                            }
                        }
                    });
        if (context instanceof Main) {
            Main main = (Main) context;
            button("Разрешения Android", v -> main.act(11));
            button("О приложении", v -> main.act(9));
        }
        return scroll;
    }

    /**
     * quickOn defaults to true when never saved.
     */
    private void syncQuickOn(CheckBox box) {
        box.setChecked(prefs.getBoolean("quickOn", true));
    }

    /**
     * Saves quickOn and enables target to match. Turning it off also hides granularList, while
     * turning it on leaves that list as it is.
     */
    private void quickOnChanged(
            Button target,
            LinearLayout granularList,
            CompoundButton buttonView,
            boolean on) {
        prefs.edit().putBoolean("quickOn", on).apply();
        target.setEnabled(on);
        if (!on) granularList.setVisibility(View.GONE);
    }

    /**
     * Switches target between GONE and VISIBLE. The clicked view is not used.
     */
    private static void toggleLayout(LinearLayout target, View v) {
        target.setVisibility(target.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    }

    /**
     * Each quick choice has its own key, quick followed by the id. Unsaved ids fall back to
     * QuickChoice.defaultOn.
     */
    private void syncQuick(CheckBox box, int id) {
        box.setChecked(prefs.getBoolean("quick" + id, QuickChoice.defaultOn(id)));
    }

    private void saveQuick(int id, CompoundButton buttonView, boolean on) {
        prefs.edit().putBoolean("quick" + id, on).apply();
    }

    /**
     * Acts only if signature matches the stored autoBackup18 value. A result starting with ✓
     * counts as success, which clears the key and hides row. The result text is shown as a toast
     * in both cases.
     */
    private void autoBackup(
            String signature,
            View row) {
        if (!signature.equals(prefs.getString("autoBackup18", ""))) return;
        String result = UndoControl.move(context, signature, true, false);
        if (result.startsWith("✓")) {
            prefs.edit().remove("autoBackup18").apply();
            row.setVisibility(View.GONE);
        }
        Account.toast(context, result);
    }

    private void openJournal(View v) {
        Sense.journal((Main) context);
    }

    /**
     * In Main, tracks open directly. Elsewhere the floating menu is closed if open and Main is
     * started with the tracks action.
     */
    private void openTracks(View v) {
        if (context instanceof Main) Tracks.open((Main) context);
        else {
            if (trip != null && trip.menu != null) trip.toggle();
            context.startActivity(
                    new Intent(context, Main.class)
                            .setAction("tracks")
                            .addFlags(
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                                            | Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private void accountSettings(View v) {
        Account.settings((Main) context);
    }

    private void vaultDialog(View v) {
        Vault.dialog((Main) context, 0);
    }

    /**
     * The view is not used.
     */
    private static void actMain(Main m, View v) {
        m.act(160);
    }

    /**
     * Shared finish for reset actions: Pulse.done, a trip redraw, and a Home refresh using the
     * trip's live state or, with no trip, state loaded by Home.load, followed by a localized
     * confirmation.
     */
    void done() {
        Pulse.done(context);
        if (trip != null) trip.render();
        Home.refresh(context, trip == null ? Home.load(context) : trip.s);
        Toast.makeText(context, t("Сброшено", "Nullitud"), Toast.LENGTH_SHORT).show();
    }
}
