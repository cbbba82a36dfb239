/*
 * Records a road section on the map and turns it into a stored speed-limit mark. The start button
 * enters a recording mode. Each tap is matched to a road point by Section.pick, and every tap
 * after the first runs Section.path on a background thread to append one leg. The picks and legs
 * lists change together, and a generation counter lets exit or a newer search make a pending
 * result stale. combined() merges the legs for the hint, the limits and the dialogs, configure()
 * and save() store the section as a Mark, and paint(), tag() and fit() draw and frame sections.
 */
package ee.elnonor.driver;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

// Запись участка: клики по карте, оверлей, черновики и публикация.
final class SectionUI {
    final Atlas map;
    final Main main;
    final View quick;
    Button start, apply;
    LinearLayout bar;
    /**
     * Whenever it is non-empty, this list holds exactly one more entry than legs: the first tap
     * only anchors A, and each later accepted tap adds one leg ending at it.
     */
    final ArrayList<Section.Pick> picks = new ArrayList<Section.Pick>();
    final ArrayList<Section> legs = new ArrayList<Section>();
    /**
     * active marks recording mode, and busy is set while a route search runs. generation is bumped
     * by exit() and by every new search so that callbacks can compare it with the value they
     * captured.
     */
    boolean active;
    boolean busy;
    int generation;

    SectionUI(final Atlas map, LinearLayout top, LinearLayout root, View quick) {
        this.map = map;
        main = map.main;
        this.quick = quick;
        start = button(top, "+ Добавить", new Runnable() {
            public void run() {
                if (active) {
                    exit();
                    return;
                }
                // Item 0 opens the single-mark flow and item 2 lists saved sections; only item 1
                // enters recording, and only if road data can be found.
                new AlertDialog.Builder(main).setTitle("Карта").setItems(new String[]{
                                "Знак или объект",
                                "Ограничение на участке",
                                "Мои участки"},
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int item) {
                                if (item == 0) {
                                    map.mark();
                                    return;
                                }
                                if (item == 2) {
                                    list();
                                    return;
                                }
                                // The road data is loaded once and cached on the map; the second
                                // check covers a load that still yields null.
                                if (map.roads == null) map.roads = MapUpdate.local(main);
                                if (map.roads == null) {
                                    Account.toast(main, "Загрузите базу дорог Эстонии");
                                    return;
                                }
                                active = true;
                                map.undoKey.setVisibility(View.GONE);
                                // Following is switched off so the map stays still while the user
                                // taps points.
                                map.follow = false;
                                map.controls();
                                bar.setVisibility(View.VISIBLE);
                                quick.setVisibility(View.GONE);
                                start.setText("Отмена");
                                update();
                            }
                        }).show();
            }
        }, false);
        root.addView(bar = new LinearLayout(main), MATCH_PARENT, main.dp(44));
        bar.setVisibility(View.GONE);
        button(bar, "↶ Точка", new Runnable() {
            public void run() {
                // Undo is ignored while busy, because the pending search was started from the
                // current last pick. With only pick A left, legs is empty and only the pick is
                // removed.
                if (!busy && !picks.isEmpty()) {
                    picks.remove(picks.size() - 1);
                    if (!legs.isEmpty()) legs.remove(legs.size() - 1);
                    update();
                }
            }
        }, true);
        apply = button(bar, "Скорость", new Runnable() {
            public void run() {
                // Passes a freshly combined section with no mark being edited, and leaves
                // recording mode once the mark is saved.
                if (!busy && !legs.isEmpty()) configure(main, combined(), null, new Runnable() {
                    public void run() {
                        exit();
                    }
                });
            }
        }, true);
        button(bar, "Участки", new Runnable() {
            public void run() {
                list();
            }
        }, true);
    }

    Button button(LinearLayout row, String text, final Runnable action, boolean weighted) {
        Button b = new Deck(main);
        b.setText(text);
        b.setTextSize(13);
        b.setAllCaps(false);
        b.setPadding(0, 0, 0, 0);
        b.setTextColor(Color.WHITE);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                action.run();
            }
        });
        // A weighted button takes an equal share of the row through weight 1; otherwise it is 96dp
        // wide, and its height fills the row.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(weighted ? 0 : main.dp(96),
                MATCH_PARENT, weighted ? 1 : 0);
        p.leftMargin = 2;
        row.addView(b, p);
        return b;
    }

    void exit() {
        // Bumping the counter makes any search that is still running drop its result when it
        // returns.
        generation++;
        map.undoKey.setVisibility(View.VISIBLE);
        active = false;
        busy = false;
        legs.clear();
        picks.clear();
        bar.setVisibility(View.GONE);
        // The quick panel comes back only while the stored boolean quickOn is true, which is the
        // default.
        if (main.p.getBoolean("quickOn", true)) quick.setVisibility(View.VISIBLE);
        start.setText("+ Добавить");
        map.invalidate();
    }

    void update() {
        // Speed entry needs at least one finished leg and no pending search; the half alpha shows
        // the disabled state.
        apply.setEnabled(!busy && !legs.isEmpty());
        apply.setAlpha(apply.isEnabled() ? 1f : .5f);
        map.invalidate();
    }

    /**
     * Busy is checked first, then no picks (waiting for A), then no legs (waiting for B);
     * otherwise it shows the rounded total length.
     */
    String hint() {
        return busy ? "Ищу дорогу…" : picks.isEmpty() ? "Коснитесь начала A" : legs.isEmpty() ?
                "Коснитесь конца B" : Math.round(combined().length) + " м · ещё точка или «Скорость»";
    }

    // Склеивает отрезки в один участок; допустимы только направления, общие для всех отрезков.
    Section combined() {
        Section s = new Section();
        for (Section l : legs) {
            // The bitwise AND keeps only directions that every leg permits: legs with 3 and 1 give
            // 1, and any leg with 0 gives 0, which tap() rejects.
            s.allowed &= l.allowed;
            for (long p : l.pts) s.add(p);
        }
        // The default direction is everything that is allowed, so "both" is preselected only when
        // every leg allows both.
        s.dir = s.allowed;
        return s;
    }

    void tap(float x, float y) {
        if (busy) return;
        // The tap's offset from the view centre is turned into east and down components through
        // viewAngle, then divided by the map scale and 100000 to give a degree offset from the
        // centre coordinates.
        double lon = map.lon + map.viewAngle.east(x - map.getWidth() / 2, y - map.getHeight() / 2) /
                map.dx() / 100000.0;
        double lat = map.lat - map.viewAngle.down(x - map.getWidth() / 2, y - map.getHeight() / 2) /
                map.dy() / 100000.0;
        // The search radius is dp(20)/zoom clamped to 3..32. For example, 60 px at zoom 4 gives
        // 15, while at zoom 1 it gives 60, which is clamped to 32.
        final Section.Pick pick = Section.pick(map.roads, lon, lat, Math.max(3f, Math.min(32f, main.dp(20) /
                map.zoom)));
        if (pick == null) {
            Account.toast(main, "Нажмите ближе к линии дороги");
            return;
        }
        // The first tap needs no route; it only fixes point A.
        if (picks.isEmpty()) {
            picks.add(pick);
            update();
            return;
        }
        final Section.Pick previous = picks.get(picks.size() - 1);
        // The captured value identifies this search, so exit() or a later search makes its result
        // stale.
        final int generation = ++this.generation;
        busy = true;
        update();
        new Thread(new Runnable() {
            public void run() {
                try {
                    final Section next = Section.path(map.roads, previous, pick);
                    main.runOnUiThread(new Runnable() {
                        public void run() {
                            // The result is dropped if recording ended, the counter moved on, or
                            // the map is no longer attached.
                            if (!active || generation != SectionUI.this.
                                    generation || !map.isAttachedToWindow()) return;
                            busy = false;
                            legs.add(next);
                            Section all = combined();
                            // The new leg is rolled back if the merged section exceeds 100 points
                            // or 5000 in length, has no common direction, or visits any point
                            // twice. The pick is then not added, so the pick/leg count rule still
                            // holds.
                            if (all.pts.size() > 100 || all.length > 5000 || all.allowed == 0 ||
                                    new HashSet<Long>(all.pts).size() != all.pts.size()) {
                                legs.remove(legs.size() - 1);
                                Account.toast(main, "Укоротите участок или исключите разворот");
                            } else picks.add(pick);
                            update();
                        }
                    });
                } catch (final IllegalArgumentException e) {
                    main.runOnUiThread(new Runnable() {
                        public void run() {
                            if (!active || generation != SectionUI.this.generation) return;
                            busy = false;
                            update();
                            Account.toast(main, e.getMessage());
                        }
                    });
                }
            }
        }, "LIMIT road").start();
    }

    void list() {
        final ArrayList<Mark> items = new ArrayList<Mark>();
        final ArrayList<String> labels = new ArrayList<String>();
        // Only stored marks that carry a section are listed. items and labels are built in step,
        // so the chosen index addresses the right mark.
        for (Mark m : LocalData.marks(main)) if (m.section != null) {
            items.add(m);
            labels.add(m.title() + "\n" + m.date() + " · " + Mark.states[m.state]);
        }
        if (items.isEmpty()) {
            Account.toast(main, "Сохранённых участков нет");
            return;
        }
        new AlertDialog.Builder(main).setTitle("Мои участки").setItems(labels.toArray(new String[0]),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        Drafts.review(main, items.get(which));
                    }
                }).show();
    }

    static void configure(final Main main, final Section source, final Mark editing,
                          final Runnable after) {
        // The dialog works on a section rebuilt from source's encoding rather than on source
        // itself.
        final Section s = Section.decode(source.encode());
        LinearLayout box = new LinearLayout(main);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(main.dp(16), 0, main.dp(16), 0);
        TextView info = new TextView(main);
        info.setText(Math.round(s.length) + " м · выберите направление");
        box.addView(info);
        final RadioGroup dir = new RadioGroup(main);
        box.addView(dir);
        // Radio IDs are the direction bit values 1, 2 and 3. A value is offered only if all of its
        // bits are allowed, so "both" appears only when allowed is 3.
        for (int d = 1; d <= 3; d++) if ((s.allowed & d) == d) {
            RadioButton b = new RadioButton(main);
            b.setId(d);
            b.setText(d == 1 ? "A → B" : d == 2 ? "B → A" : "Оба направления");
            dir.addView(b);
        }
        // A new section defaults to B→A only when that is the sole choice, and to A→B otherwise;
        // an edited mark restores its saved direction.
        dir.check(editing == null ? (s.allowed == 2 ? 2 : 1) : s.dir);
        final String[] values = {"5", "10", "20", "30", "40", "50", "60", "70", "80", "90", "100",
                "110", "120"};
        final Spinner speed = new Spinner(main);
        ArrayList<String> labels = new ArrayList<String>();
        labels.add("Скорость…");
        for (String v : values) labels.add(v + " км/ч");
        speed.setAdapter(new ArrayAdapter<String>(main, android.R.layout.simple_spinner_dropdown_item,
                labels));
        box.addView(speed, MATCH_PARENT, main.dp(54));
        // Entry 0 is the prompt. indexOf returns -1 for an unknown label, and Math.max turns that
        // into the prompt.
        if (editing != null) speed.setSelection(Math.max(0, labels.indexOf(editing.label)));
        final ScrollView scroll = new ScrollView(main);
        scroll.addView(box);
        final AlertDialog dialog = new AlertDialog.Builder(main).setTitle("Ограничение на участке")
                .setView(scroll).setNegativeButton("Назад", null).setPositiveButton("Далее", null).show();
        // The listener is attached after show() so that a missing speed leaves the dialog open
        // instead of closing it through the default handler.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (speed.getSelectedItemPosition() < 1) {
                    Account.toast(main, "Укажите скорость");
                    return;
                }
                s.dir = dir.getCheckedRadioButtonId();
                // The stored position is where travel starts: the last point for B→A, otherwise
                // the first point, including for both directions.
                long first = s.pts.get(s.dir == 2 ? s.pts.size() - 1 : 0);
                String selectedSpeed = speed.getSelectedItem().toString();
                // The record is semicolon-separated: a time, lat, lon, -1, the speed label and -1.
                // When editing, the original time is reused.
                final Mark m = new Mark((editing == null ? System.currentTimeMillis() : editing.time) +
                        ";" + Section.lat(first) + ";" + Section.lon(first) + ";-1;" +
                        selectedSpeed + ";-1");
                m.section = s;
                m.source = 1;
                AlertDialog.Builder reviewDialog = new AlertDialog.Builder(main)
                        .setTitle(selectedSpeed + " · " + s.way())
                        .setMessage(s.info() + "\n\nПодтвердите личное наблюдение. Отправка в OSM " +
                                "выполняется отдельно через очередь.")
                        .setNegativeButton("Назад", null);
                // "Черновик" saves with state 0 and "В LIMIT" with state 1. Both receive the outer
                // dialog so that save() can close it.
                reviewDialog.setNeutralButton("Черновик", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        save(m, 0, editing, dialog, after, main);
                    }
                }).setPositiveButton("В LIMIT", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        save(m, 1, editing, dialog, after, main);
                    }
                }).show();
            }
        });
    }

    static void save(final Mark m, final int published, Mark editing, AlertDialog dialog, Runnable after,
                     final Main main) {
        // Nothing is stored unless Trip.active() reports true; the dialogs stay open.
        if (!Trip.active()) {
            Account.toast(main, "Для отметки нажмите «Наблюдение»");
            return;
        }
        m.state = published;
        // The old raw record (null for a new mark) is passed with the new encoding. On failure the
        // dialogs stay open so the user can retry or go back.
        if (!Drafts.change(main, editing == null ? null : editing.raw, m.encode(), true)) {
            Account.toast(main, "Ошибка или запись уже изменена");
            return;
        }
        // The configuration dialog is closed before after runs, which leaves recording mode for a
        // new section.
        dialog.dismiss();
        after.run();
        AlertDialog.Builder result = new AlertDialog.Builder(main).setTitle("Сохранено · " +
                m.title()).setMessage(published == 1 ? "Участок действует в LIMIT. Добавить " +
                "публичную заметку в очередь OSM?" : "Черновик доступен в меню «Участки».")
                .setNegativeButton("Закрыть", null);
        result.setPositiveButton(published == 1 ? "В очередь OSM" : "Проверить",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // The follow-up acts on a mark rebuilt from m's encoding. A published mark
                        // is saved again with state 2 and the drafts screen opens; a draft goes to
                        // review.
                        Mark draft = new Mark(m.encode());
                        if (published == 1) {
                            Drafts.save(main, draft, 2);
                            Drafts.open(main);
                        } else Drafts.review(main, draft);
                    }
                }).show();
    }

    static void fit(Atlas map, Section s) {
        // The bounds start inverted, so the first point sets all four.
        double xa = 180;
        double xb = -180;
        double ya = 90;
        double yb = -90;
        for (long p : s.pts) {
            xa = Math.min(xa, Section.lon(p));
            xb = Math.max(xb, Section.lon(p));
            ya = Math.min(ya, Section.lat(p));
            yb = Math.max(yb, Section.lat(p));
        }
        map.lon = (xa + xb) / 2;
        map.lat = (ya + yb) / 2;
        // Zoom is reset to 1 before dx() and dy() are read. The section then fills 70% of the
        // view, capped at 8. The +1 avoids division by zero when the span is a single point: width
        // 1000 and a 350-unit span give 700/351 ≈ 1.99.
        map.zoom = 1;
        map.zoom = (float) Math.min(8, Math.min(map.getWidth() * .7 /
                (map.dx() * 100000.0 * (xb - xa) + 1), map.getHeight() * .7 /
                (map.dy() * 100000.0 * (yb - ya) + 1)));
        map.invalidate();
    }

    // Рисует геометрию, направление и, когда позволяет место, скорость участка.
    static void paint(Atlas map, Canvas canvas, Section s, int color, String speed, boolean ends) {
        Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        pen.setColor(color);
        pen.setStrokeCap(Paint.Cap.ROUND);
        pen.setStrokeWidth(map.main.dp(5));
        // passed accumulates route distance to find the first segment that reaches half of
        // s.length. That segment gets the arrows and the speed tag once, while any segment longer
        // than 52dp on screen also gets arrows.
        float passed = 0;
        boolean labeled = false;
        for (int i = 1; i < s.pts.size(); i++) {
            long a = s.pts.get(i - 1);
            long b = s.pts.get(i);
            float x = map.x(Section.lon(a));
            float y = map.y(Section.lat(a));
            float ex = map.x(Section.lon(b)) - x;
            float ey = map.y(Section.lat(b)) - y;
            canvas.drawLine(x, y, x + ex, y + ey, pen);
            float len = (float) Math.hypot(ex, ey);
            double metres = Section.dist(a, b);
            boolean center = !labeled && passed + metres >= s.length / 2;
            passed += metres;
            if (center || len > map.main.dp(52)) {
                canvas.save();
                float cx = x + ex / 2;
                float cy = y + ey / 2;
                canvas.translate(cx, cy);
                // The canvas is rotated so that its x axis runs along the segment, from a toward
                // b.
                canvas.rotate((float) Math.toDegrees(Math.atan2(ey, ex)));
                pen.setColor(Color.WHITE);
                pen.setStrokeWidth(map.main.dp(2));
                // Bit 1 draws a chevron pointing forward along the segment and bit 2 one pointing
                // back; dir 3 draws both.
                for (int d = 1; d <= 2; d++) if ((s.dir & d) != 0) {
                    float sign = d == 1 ? 1 : -1;
                    float size = map.main.dp(6) * sign;
                    canvas.drawLine(size, 0, 0, -size * .72f, pen);
                    canvas.drawLine(size, 0, 0, size * .72f, pen);
                }
                canvas.restore();
                // The same Paint is reused for the next segment, so its width and colour are
                // restored here.
                pen.setStrokeWidth(map.main.dp(5));
                pen.setColor(color);
                if (center) {
                    if (speed != null) tag(map, canvas, cx, cy, speed);
                    labeled = true;
                }
            }
        }
        if (ends) {
            tag(map, canvas, s.pts.get(0), "A");
            // B is drawn only when the section has a second point.
            if (s.pts.size() > 1) tag(map, canvas, s.pts.get(s.pts.size() - 1), "B");
        }
    }

    static void tag(Atlas map, Canvas canvas, long point, String text) {
        tag(map, canvas, map.x(Section.lon(point)), map.y(Section.lat(point)), text);
    }

    static void tag(Atlas map, Canvas canvas, float x, float y, String text) {
        canvas.save();
        canvas.translate(x, y);
        // The label is turned by the view's angle about its anchor point.
        canvas.rotate(map.viewAngle.angle);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(map.main.dp(13));
        p.setFakeBoldText(true);
        // The box half-width is half the text width plus 5dp of padding. The box spans from 24dp
        // above the anchor down to the anchor, so it sits above the point.
        float w = p.measureText(text) / 2 + map.main.dp(5);
        p.setColor(0xff124976);
        canvas.drawRoundRect(-w, -map.main.dp(24), w, 0, 6, 6, p);
        p.setColor(Color.WHITE);
        canvas.drawText(text, 0, -map.main.dp(7), p);
        canvas.restore();
    }
}
