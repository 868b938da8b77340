/*
 * Shows a modal list of launchable installed apps whose package names the user can tick, then
 * hands the ticked set to a callback on apply. The constructor builds the view tree, shows the
 * dialog and starts loading entries on a single background thread. Results are sorted there and
 * posted back to the main thread, which enables filtering and the apply button. The search box
 * narrows the loaded entries into a visible list that the adapter renders. Icons are drawn into
 * 40dp bitmaps on the same background thread and kept in a byte-bounded cache. Dismissal sets a
 * closed flag that the callbacks posted back to the main thread check, stops the executor and
 * empties the cache.
 */
package dev.aldefen.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class AppPickerDialog {
  private static final int CANVAS = Color.rgb(4, 10, 5);
  private static final int INK = Color.rgb(176, 248, 188);
  private static final int MUTED = Color.rgb(124, 169, 133);
  private static final int ACCENT = Color.rgb(80, 248, 120);

  /**
   * One selectable app; search holds the lowercased label and package joined by a newline, so one
   * substring test matches either part, and a query spanning the end of the label and the start of
   * the package only matches if it contains that newline.
   */
  static final class Entry {
    final String packageName;
    final String label;
    /**
     * Deferred so the drawable is produced only when a row needs it; bindIcon calls it on the
     * loader thread, not the main thread.
     */
    final Supplier<Drawable> icon;
    final String search;

    Entry(String packageName, String label, Supplier<Drawable> icon) {
      this.packageName = packageName;
      this.label = label;
      this.icon = icon;
      this.search = (label + '\n' + packageName).toLowerCase(Locale.ROOT);
    }
  }

  private final Activity activity;
  /**
   * Working copy of the ticked package names, changed by the row checkboxes; insertion order is
   * kept by the LinkedHashSet.
   */
  private final Set<String> selected;
  private final Dialog dialog;
  private final EditText search;
  private final TextView count;
  private final TextView empty;
  private final ListView list;
  private final Button apply;
  private final Button cancel;
  /**
   * One thread runs both the entry load and every icon render, so these jobs run one at a time in
   * submission order.
   */
  private final ExecutorService loader = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  private final List<Entry> entries = new ArrayList<>();
  private final List<Entry> visible = new ArrayList<>();
  /**
   * Bounded by bitmap bytes rather than entry count: at density 3 an icon is 120x120 ARGB_8888 =
   * 57,600 bytes, so about 72 icons fit in 4,194,304 bytes before the least recently used ones are
   * evicted.
   */
  private final LruCache<String, Bitmap> icons =
      new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
          return value.getAllocationByteCount();
        }
      };
  private final Adapter adapter = new Adapter();
  /**
   * Set on the main thread once entries arrive; until then filter does nothing and the count omits
   * the match total.
   */
  private boolean loaded;
  /**
   * Set by the dismiss listener; the callbacks posted back to the main thread test it so no view
   * is touched after the dialog closes.
   */
  private volatile boolean closed;

  AppPickerDialog(
      Activity activity, Set<String> active, Consumer<Set<String>> apply) {
    // Uses installedApps as the entry source.
    this(activity, () -> installedApps(activity), active, apply);
  }

  /**
   * Must run on the main thread: it creates and shows views, and its later callbacks post to the
   * main looper where they touch the same fields.
   */
  AppPickerDialog(
      Activity activity,
      Supplier<List<Entry>> loadEntries,
      Set<String> active,
      Consumer<Set<String>> apply) {
    this.activity = activity;
    // Copied so ticking never changes the caller's set; cancel leaves it as it was and apply hands
    // over the result.
    selected = new LinkedHashSet<>(active);
    dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    var root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(16), dp(12), dp(16), dp(12));
    root.addView(
        text("Приложения напрямую", 20, INK),
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
    search = new EditText(activity);
    search.setSingleLine(true);
    search.setTextSize(15);
    search.setTypeface(Typeface.MONOSPACE);
    search.setTextColor(INK);
    search.setHintTextColor(MUTED);
    search.setHint("Поиск по названию или пакету");
    search.setContentDescription("Поиск приложений");
    search.setBackgroundTintList(ColorStateList.valueOf(ACCENT));
    search.setInputType(InputType.TYPE_CLASS_TEXT);
    search.setImeOptions(EditorInfo.IME_ACTION_DONE);
    root.addView(
        search,
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));
    count = text("", 12, MUTED);
    root.addView(
        count,
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(32)));
    var listFrame = new FrameLayout(activity);
    root.addView(
        listFrame,
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    list = new ListView(activity);
    list.setDividerHeight(0);
    list.setAdapter(adapter);
    list.setBackgroundColor(CANVAS);
    empty = text("Загрузка приложений…", 14, MUTED);
    empty.setGravity(Gravity.CENTER);
    listFrame.addView(
        list,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    listFrame.addView(
        empty,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    // The same text view shows loading, then either the load error or the no-apps / no-match
    // message, whenever the adapter has no rows.
    list.setEmptyView(empty);
    var buttons = new LinearLayout(activity);
    buttons.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    root.addView(
        buttons,
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
    cancel = button("Отмена");
    this.apply = button("Применить");
    // Stays disabled until entries load; if loading fails it is never enabled.
    this.apply.setEnabled(false);
    buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    buttons.addView(this.apply, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    cancel.setOnClickListener(v -> dismiss());
    this.apply.setOnClickListener(
        v -> {
          // A fresh copy, so later ticks in this dialog cannot alter what the callback received.
          apply.accept(new LinkedHashSet<>(selected));
          dismiss();
        });
    search.addTextChangedListener(
        new TextWatcher() {
          @Override public void beforeTextChanged(CharSequence s, int a, int c, int n) {}
          // Runs on every keystroke; before loading finishes filter returns at once.
          @Override public void onTextChanged(CharSequence s, int a, int b, int c) { filter(); }
          @Override public void afterTextChanged(Editable s) {}
        });
    search.setOnEditorActionListener(
        (v, a, e) -> {
          if (a != EditorInfo.IME_ACTION_DONE) return false;
          activity.getSystemService(InputMethodManager.class)
              .hideSoftInputFromWindow(search.getWindowToken(), 0);
          return true;
        });
    dialog.setContentView(root);
    // Runs for any dismissal, not only the two buttons. shutdownNow interrupts a running load,
    // which installedApps checks between packages.
    dialog.setOnDismissListener(
        v -> {
          closed = true;
          loader.shutdownNow();
          icons.evictAll();
        });
    var window = dialog.getWindow();
    window.setBackgroundDrawable(background());
    window.setDimAmount(0.65f);
    window.setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    // Size is set after show; e.g. 1080x2340 px at density 2.75 gives width min(1014, 1540) = 1014
    // and height min(1755, 1705) = 1705.
    dialog.show();
    var metrics = activity.getResources().getDisplayMetrics();
    window.setLayout(
        Math.min(metrics.widthPixels - dp(24), dp(560)),
        Math.min((int) (metrics.heightPixels * 0.75f), dp(620)));
    updateCount();
    loader.execute(
        () -> {
          try {
            // Copied into an ArrayList so sorting works whatever list the supplier returns.
            var loaded = new ArrayList<>(loadEntries.get());
            // Sorts by label with the default-locale Collator; equal labels fall back to package
            // name so the order is stable.
            var collator = Collator.getInstance();
            loaded.sort(
                (a, b) -> {
                  int result = collator.compare(a.label, b.label);
                  return result == 0 ? a.packageName.compareTo(b.packageName) : result;
                });
            // Entries, flags and views are changed only on the main thread; a result arriving
            // after dismissal is dropped.
            main.post(
                () -> {
                  if (closed) return;
                  entries.addAll(loaded);
                  this.loaded = true;
                  this.apply.setEnabled(true);
                  filter();
                });
          } catch (Exception exception) {
            main.post(
                () -> {
                  if (closed) return;
                  empty.setText("Не удалось загрузить приложения. Закройте список и попробуйте ещё раз.");
                });
          }
        });
  }

  /**
   * Keeps only packages other than this app that have a launch intent; a package that throws while
   * being read is skipped, and an interrupt stops the loop and returns what was gathered so far.
   */
  private static List<Entry> installedApps(Activity activity) {
    var packages = activity.getPackageManager();
    var result = new ArrayList<Entry>();
    for (var app : packages.getInstalledApplications(0)) {
      if (Thread.currentThread().isInterrupted()) break;
      try {
        if (app.packageName.equals(activity.getPackageName())
            || packages.getLaunchIntentForPackage(app.packageName) == null) {
          continue;
        }
        // A null label falls back to the package name.
        var label = app.loadLabel(packages);
        result.add(
            new Entry(
                app.packageName,
                label == null ? app.packageName : label.toString(),
                () -> app.loadIcon(packages)));
      } catch (RuntimeException ignored) {
        // Skip this package.
      }
    }
    return result;
  }

  /**
   * Rebuilds visible from entries with a substring test on the trimmed, lowercased query; " NoTes
   * " becomes "notes" and matches a label "My Notes", while an empty query keeps every entry.
   */
  private void filter() {
    if (!loaded) return;
    var needle = search.getText().toString().trim().toLowerCase(Locale.ROOT);
    visible.clear();
    for (var entry : entries) {
      if (needle.isEmpty() || entry.search.contains(needle)) visible.add(entry);
    }
    // Which message shows depends on whether any entries exist at all; it is visible only while
    // visible is empty.
    empty.setText(
        entries.isEmpty() ? "Нет доступных приложений" : "Ничего не найдено");
    adapter.notifyDataSetChanged();
    updateCount();
    // Jumps back to the top after each change so the new results are in view.
    list.setSelection(0);
  }

  private void updateCount() {
    count.setText(
        "Выбрано: "
            + selected.size()
            + (loaded ? " · Найдено: " + visible.size() : ""));
  }

  void dismiss() {
    dialog.dismiss();
  }

  /**
   * Tags the view with its package so a late result for a recycled row is dropped. A cached bitmap
   * is shown at once; otherwise the default icon is set and a render is queued.
   */
  private void bindIcon(ImageView view, Entry entry) {
    view.setTag(entry.packageName);
    var cached = icons.get(entry.packageName);
    if (cached != null) {
      view.setImageBitmap(cached);
      return;
    }
    view.setImageResource(android.R.drawable.sym_def_app_icon);
    // After dismissal the executor no longer takes tasks, so nothing is queued.
    if (closed) return;
    loader.execute(
        () -> {
          // Checked again on the loader thread because an earlier queued task may already have
          // rendered this package.
          var bitmap = icons.get(entry.packageName);
          if (bitmap == null) {
            try {
              var drawable = entry.icon.get();
              // A null drawable leaves the default icon in place.
              if (drawable == null) return;
              int size = dp(40);
              bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
              drawable.setBounds(0, 0, size, size);
              drawable.draw(new Canvas(bitmap));
              icons.put(entry.packageName, bitmap);
            } catch (RuntimeException ignored) {
              return;
            }
          }
          var ready = bitmap;
          main.post(
              () -> {
                // The row may have been rebound to another package while this render ran.
                if (!closed && entry.packageName.equals(view.getTag())) {
                  view.setImageBitmap(ready);
                }
              });
        });
  }

  private TextView text(String value, int size, int color) {
    var view = new TextView(activity);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setTypeface(Typeface.MONOSPACE);
    view.setGravity(Gravity.CENTER_VERTICAL);
    return view;
  }

  private Button button(String value) {
    var view = new Button(activity);
    view.setText(value);
    view.setAllCaps(false);
    view.setTypeface(Typeface.MONOSPACE);
    view.setTextColor(ACCENT);
    view.setBackgroundTintList(ColorStateList.valueOf(CANVAS));
    return view;
  }

  private GradientDrawable background() {
    var drawable = new GradientDrawable();
    drawable.setColor(CANVAS);
    drawable.setCornerRadius(dp(12));
    drawable.setStroke(dp(1), Color.rgb(35, 75, 44));
    return drawable;
  }

  /**
   * Rounds density-scaled pixels: at density 2.75, dp(16) = 44 and dp(12) = 33.
   */
  private int dp(int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * Adapts visible; item ids are positions, so they change whenever the filter changes.
   */
  private final class Adapter extends BaseAdapter {
    @Override public int getCount() { return visible.size(); }
    @Override public Entry getItem(int position) { return visible.get(position); }
    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Row row;
      View root;
      // Reuses a row's views through the Row kept in the root's tag, so each row is built only
      // once.
      if (convertView == null) {
        row = new Row();
        root = row.root;
        root.setTag(row);
      } else {
        root = convertView;
        row = (Row) root.getTag();
      }
      var item = getItem(position);
      row.name.setText(item.label);
      row.pkg.setText(item.packageName);
      // Cleared first so setting the recycled box's state does not fire the previous item's
      // listener and add or remove the wrong package.
      row.check.setOnCheckedChangeListener(null);
      row.check.setChecked(selected.contains(item.packageName));
      row.check.setContentDescription(item.label);
      row.check.setOnCheckedChangeListener(
          (v, checked) -> {
            if (checked) selected.add(item.packageName);
            else selected.remove(item.packageName);
            updateCount();
          });
      // Tapping anywhere on the row flips the box, which runs the listener above.
      row.root.setOnClickListener(v -> row.check.setChecked(!row.check.isChecked()));
      bindIcon(row.icon, item);
      return root;
    }
  }

  private final class Row {
    final LinearLayout root = new LinearLayout(activity);
    final ImageView icon = new ImageView(activity);
    final TextView name = text("", 15, INK);
    final TextView pkg = text("", 11, MUTED);
    final CheckBox check = new CheckBox(activity);

    Row() {
      root.setGravity(Gravity.CENTER_VERTICAL);
      root.setMinimumHeight(dp(72));
      root.setPadding(dp(4), dp(8), dp(4), dp(8));
      icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
      // Only the checkbox, described by the app label, is announced for the row.
      icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      root.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
      var labels = new LinearLayout(activity);
      labels.setOrientation(LinearLayout.VERTICAL);
      labels.setPadding(dp(12), 0, dp(4), 0);
      name.setMaxLines(2);
      name.setEllipsize(TextUtils.TruncateAt.END);
      pkg.setSingleLine(true);
      pkg.setEllipsize(TextUtils.TruncateAt.END);
      labels.addView(name);
      labels.addView(pkg);
      root.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      check.setButtonTintList(ColorStateList.valueOf(ACCENT));
      check.setFocusable(false);
      root.addView(check, new LinearLayout.LayoutParams(dp(48), dp(48)));
    }
  }
}
