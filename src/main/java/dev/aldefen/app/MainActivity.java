/*
 * Builds the whole VPN client screen in code and keeps it in step with the tunnel service, the
 * native client and the update manager. The screen has four scrollable pages (overview, connection
 * settings, exclusion rules, updates) stacked in one frame, plus a hidden speed-test page, a
 * control deck with the power key and a bottom navigation row. While the activity is resumed, a
 * 250 ms tick on the main-thread handler calls render, which parses the JSON from Mobile.snapshot
 * and reads static flags on TunnelService and UpdateManager to set labels and enable or disable
 * controls. Settings are read from and written to SecretStore, and savedFields keeps each input's
 * last saved value so edits can be marked, exclusion rules autosaved and a reconnect offered.
 * Tunnel, speed-test and update actions go to TunnelService as intents, while profile import
 * arrives by a VIEW intent, a QR scan or the document picker.
 */
package dev.aldefen.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import dev.aldefen.mobile.Mobile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Operator interface for the native NOx > client. */
public final class MainActivity extends Activity {
    /**
     * Order matters: the index of each id is the index into pages and navigation and the page each
     * builder in onCreate fills. The ids are what instance state stores and what the "page" extra
     * is matched against, and "connection" is the page that gets FLAG_SECURE.
     */
    private static final String[] PAGE_IDS = {"overview", "connection", "exceptions", "updates"};

    /**
     * Main-looper handler that runs the render tick, the 400 ms autosave runnables and the
     * deferred tunnel resume, so all view changes stay on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Spinner transportMode, connections;
    private EditText endpoint, token, dns, bootstrap, apps, sites, budget;
    private CollapsibleRules appsRules, sitesRules;
    private CheckBox allowLAN, refreshCold;
    private TextView terminalStatus, terminalEndpoint, terminalSession, terminalLog;
    private TextView upload, upRate, download, downRate, badge, detail, notice;
    private TextView versionText, overviewUpdateText, profileImportText;
    private TextView overviewResult, speedResult, updateText, reconnectHint, sitesSaveState, appsSaveState;
    private Button reconnect;
    private ConnectionProfile pendingProfile;
    private Button connect, start, stop, scan, profileImportApply;
    private Button overviewSpeed, overviewUpdateAction;
    private Button updateCheck, updateDownload, updateInstall;
    /**
     * Index of the visible page, kept in 0..3 by the clamp in select.
     */
    private int selected;
    /**
     * Last raw JSON string returned by Mobile.snapshot; render parses a fresh copy on every tick.
     */
    private String snapshot = "{}";
    /**
     * Copy of UpdateManager.path taken when an install starts, so the checks and the content URI
     * all use the same file.
     */
    private String updatePath = "";
    private FieldTerminal.Display display;
    private FieldTerminal.PowerLamp powerLamp;
    private FieldTerminal.Audio fieldAudio;
    private FieldTerminal.SpeedChart speedChart;
    private ScrollView speedPage;
    private LinearLayout overviewUpdateCard, profileImportCard;
    /**
     * speedVisible is true while the speed page covers the overview. installPending is true from
     * the install request until the installer starts or the attempt fails. awaitingPermission is
     * true while the system "unknown sources" screen is open, and permissionAsked makes sure that
     * screen is opened once per install request.
     */
    private boolean speedVisible, installPending, awaitingPermission, permissionAsked;
    /**
     * pullRefreshing marks a swipe-started update check. updatingApps mutes the apps text watcher
     * while the picker writes the field. The two write-error flags keep a failed save on screen
     * until a later save succeeds.
     */
    private boolean pullRefreshing, updatingApps, appsWriteError, sitesWriteError;
    /**
     * Both hold UpdateManager.revision as it was when the request was made; once the manager
     * reports a different revision, its run has finished.
     */
    private long pullRevision, updateRevision;
    private SwipeRefreshLayout swipeRefresh;
    private final int ink = FieldTerminal.INK, muted = FieldTerminal.MUTED, accent = FieldTerminal.ACCENT;
    private final int canvas = FieldTerminal.BODY, panelColor = FieldTerminal.PANEL, lineColor = FieldTerminal.LINE;
    /**
     * Maps each tracked input to its fieldValue string at the last load or save. changed compares
     * against this map, so a view that is not a key always counts as unchanged.
     */
    private final Map<View, String> savedFields = new HashMap<>();
    /**
     * The settings page adds one button here; refreshSaveState updates every button in the list.
     */
    private final List<Button> saveButtons = new ArrayList<>();
    /**
     * Holds the latest message even before the notice view exists, so a failure during startup,
     * such as the history load, is still shown once notice is built.
     */
    private String pendingNotice = "";
    /**
     * Debounced save of the sites draft; posting it with a delay and removing it on each keystroke
     * saves once the typing stops.
     */
    private final Runnable sitesAutosave = this::saveSiteDraft;
    /**
     * Same debounce for the apps list. onDestroy removes both runnables so neither runs after the
     * activity is gone.
     */
    private final Runnable appsAutosave = this::saveAppDraft;
    private final ScrollView[] pages = new ScrollView[PAGE_IDS.length];
    private final ImageButton[] navigation = new ImageButton[PAGE_IDS.length];
    private AppPickerDialog appPicker;

    /**
     * Builds every view before load, initEditingFeedback and select run, because those read and
     * write the fields the builders assign.
     */
    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            // History is set up before any snapshot is read. A failure is shown through
            // pendingNotice because the notice view does not exist yet.
            Mobile.configureHistory(new File(getFilesDir(), "history.json").getAbsolutePath());
        } catch (Exception e) {
            toast("Не удалось загрузить историю");
        }
        // Draws edge to edge and asks for light bar icons over the dark canvas; the insets
        // listener below gives back the space the bars take.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(false);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightNavigationBars(false);
        fieldAudio = new FieldTerminal.Audio(this);

        LinearLayout root = column();
        root.setBackgroundColor(canvas);
        root.setPadding(dp(8), dp(6), dp(8), 0);
        // The root's padding is recomputed on each insets pass as bar size plus the base padding.
        // Including the IME inset lifts the deck and navigation above the keyboard, and CONSUMED
        // stops children from applying the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            androidx.core.graphics.Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout()
                            | WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left + dp(8), bars.top + dp(6), bars.right + dp(8), bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        display = new FieldTerminal.Display(this, fieldAudio);
        // Height 0 with weight 1 gives the display all height left after the deck and navigation
        // row.
        root.addView(display, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout screen = column();
        display.addView(screen, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        TextView brand = text("NOx >", 17, accent);
        brand.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        brand.setPadding(dp(10), 0, dp(10), 0);
        screen.addView(brand, new LinearLayout.LayoutParams(MATCH_PARENT, dp(30)));
        // Created here but placed inside the overview panel by overview, so it must exist before
        // overview(content(0)) runs.
        badge = text("Готов к подключению", 26, accent);
        swipeRefresh = new SwipeRefreshLayout(this);
        swipeRefresh.setColorSchemeColors(accent);
        swipeRefresh.setProgressBackgroundColorSchemeColor(panelColor);
        screen.addView(swipeRefresh, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        FrameLayout viewport = new FrameLayout(this);
        // SwipeRefreshLayout takes a single child, so the four pages and the speed page are
        // stacked in one FrameLayout and visibility decides which one shows.
        swipeRefresh.addView(viewport, new android.view.ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Each page is a ScrollView whose only child is a vertical LinearLayout; content(i)
        // depends on that child being at index 0.
        for (int i = 0; i < pages.length; i++) {
            ScrollView page = new ScrollView(this);
            page.setFillViewport(true);
            LinearLayout content = column();
            content.setPadding(dp(4), dp(14), dp(4), dp(16));
            page.addView(content);
            pages[i] = page;
            viewport.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        // The speed page shares the viewport with the other pages and stays hidden until
        // showSpeed.
        speedPage = new ScrollView(this);
        speedPage.setFillViewport(true);
        speedPage.setVisibility(View.GONE);
        LinearLayout speedContent = column();
        speedContent.setPadding(dp(10), dp(8), dp(10), dp(12));
        speedPage.addView(speedContent);
        viewport.addView(speedPage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        buildSpeed(speedContent);
        // The pull gesture starts an update check only when the visible page is scrolled to its
        // top; while canScrollVertically(-1) is true, the page scrolls instead.
        swipeRefresh.setOnChildScrollUpCallback((parent, child) ->
                (speedVisible ? speedPage : pages[selected]).canScrollVertically(-1));
        swipeRefresh.setOnRefreshListener(this::refreshUpdatesBySwipe);
        // Builder order follows PAGE_IDS: index 0 overview, 1 connection, 2 exceptions, 3 updates.
        overview(content(0));
        settings(content(1));
        exceptions(content(2));
        updates(content(3));
        // Shows any message queued before this point; an empty one keeps the view hidden.
        notice = text(pendingNotice, 13, SiteDraftEditor.ERROR);
        notice.setVisibility(pendingNotice.isEmpty() ? View.GONE : View.VISIBLE);
        screen.addView(notice);
        buildDeck(root);
        LinearLayout nav = new LinearLayout(this);
        nav.setBackground(background(FieldTerminal.CASE));
        nav.setPadding(dp(4), dp(4), dp(4), dp(3));
        root.addView(nav);
        String[] navTitles = {"Обзор", "Подключение", "Исключения", "Обновления"};
        int[] navIcons = {
            R.drawable.ic_nav_home,
            R.drawable.ic_nav_connection,
            R.drawable.ic_nav_exceptions,
            R.drawable.ic_nav_updates
        };
        // The final copy of i gives each click listener its own page index.
        for (int i = 0; i < navigation.length; i++) {
            ImageButton item = navigationButton(navTitles[i], navIcons[i]);
            final int page = i;
            item.setOnClickListener(view -> select(page));
            navigation[i] = item;
            LinearLayout.LayoutParams itemLayout = new LinearLayout.LayoutParams(
                    0, dp(48), 1);
            itemLayout.setMargins(dp(2), 0, dp(2), 0);
            nav.addView(item, itemLayout);
        }
        // load fills the fields before initEditingFeedback records the baseline; in the other
        // order every loaded value would be marked as unsaved. validateSiteDraft then checks the
        // loaded sites text, and select shows the saved or requested page.
        setContentView(root);
        load();
        initEditingFeedback();
        validateSiteDraft();
        select(initialPage(bundle, getIntent()));
        // Restores a pending install so the next render tick can continue it through
        // advanceInstall.
        installPending = bundle != null && bundle.getBoolean("installPending", false);
        if (bundle != null) {
            // The collapsed or expanded state of both rule sections comes back from the bundle;
            // without one they keep their constructor defaults.
            appsRules.setExpanded(bundle.getBoolean("appsExpanded", false));
            sitesRules.setExpanded(bundle.getBoolean("sitesExpanded", false));
            appsRules.setSectionOpen(bundle.getBoolean("appsSectionOpen", true));
            sitesRules.setSectionOpen(bundle.getBoolean("sitesSectionOpen", true));
            pullRefreshing = bundle.getBoolean("pullRefreshing", false);
            // Defaults to the current revision, so a restored pull keeps spinning until
            // UpdateManager reports a later run.
            pullRevision = bundle.getLong("pullRevision", UpdateManager.revision);
            if (pullRefreshing) {
                swipeRefresh.setRefreshing(true);
            }
            // The speed page is restored only over the overview, because showSpeed would otherwise
            // switch pages.
            if (selected == 0 && bundle.getBoolean("speedVisible")) {
                showSpeed();
            }
        }
        // Handled after the UI is built, since the import fills profileImportText and changes the
        // page.
        boolean importingProfile = consumeImportIntent(getIntent());

        // installUpdate stores resumeVPN with the current version code. A stored version lower
        // than the running one means the app was updated in between, so the tunnel is started
        // once; the flag is cleared first so the restart is not repeated.
        SharedPreferences updates = getSharedPreferences("updates", MODE_PRIVATE);
        if (!importingProfile && updates.getBoolean("resumeVPN", false)
                && updates.getInt("resumeVPNVersion", BuildConfig.VERSION_CODE) < BuildConfig.VERSION_CODE) {
            updates.edit().putBoolean("resumeVPN", false).apply();
            // Posted so prepare runs after onCreate returns, and skipped if the service is already
            // running by then.
            handler.post(() -> {
                if (!TunnelService.running) prepare();
            });
        }
    }

    /** Navigation key with its label stamped below the icon. */
    private ImageButton navigationButton(String title, int icon) {
        // The label is drawn by AttentionButton itself; the content description and tooltip give
        // the same title to accessibility services and long press.
        ImageButton button = new AttentionButton(title);
        button.setImageResource(icon);
        button.setContentDescription(title);
        button.setTooltipText(title);
        button.setImageTintList(ColorStateList.valueOf(muted));
        button.setBackground(FieldTerminal.key(this, false));
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setMinimumHeight(dp(48));
        return button;
    }

    /**
     * The cast holds because every page was built with a LinearLayout as its only child.
     */
    private LinearLayout content(int page) {
        return (LinearLayout) pages[page].getChildAt(0);
    }
    private LinearLayout column() { LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * Converts dp to pixels and rounds; at density 2.75, dp(8) is 22 and dp(48) is 132.
     */
    private int dp(int value) { return Math.round(value*getResources().getDisplayMetrics().density); }
    private TextView text(String s,int sizeSp,int color) { TextView t=new TextView(this); t.setText(s); t.setTypeface(Typeface.MONOSPACE); t.setTextSize(sizeSp); t.setTextColor(color); t.setPadding(0,dp(4),0,dp(4)); return t; }

    /**
     * Every panel uses the shared line colour and a radius of 7 from FieldTerminal.surface.
     */
    private GradientDrawable background(int color) {
        return FieldTerminal.surface(this, color, lineColor, 7);
    }
    /**
     * The parameter accent hides the field, so the enabled colour uses this.accent. The second
     * state set is empty and matches every state the first one misses, so disabled keys turn
     * muted.
     */
    private Button key(String title, boolean accent, int sound) {
        Button button=new FieldButton(sound); button.setText(title); button.setAllCaps(false);
        button.setTypeface(Typeface.MONOSPACE,Typeface.BOLD); button.setTextSize(13);
        button.setTextColor(new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_enabled}, new int[]{}},
                new int[]{accent?this.accent:ink, muted}));
        button.setBackground(FieldTerminal.key(this,accent));
        return button;
    }
    /**
     * Full-width 48 dp key with an 8 dp top gap, added to parent and returned so the caller can
     * attach a listener.
     */
    private Button button(LinearLayout parent,String title,boolean accent){ Button b=key(title,accent,FieldTerminal.KEY); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,dp(48)); lp.setMargins(0,dp(8),0,0); parent.addView(b,lp); return b; }

    private void buildDeck(LinearLayout root) {
        // Control desk below the display: the power key and the speaker grille.
        LinearLayout deck = new LinearLayout(this);
        deck.setGravity(Gravity.CENTER_VERTICAL);
        deck.setPadding(dp(8), dp(4), dp(8), dp(4));
        deck.setBackground(background(FieldTerminal.CASE));
        LinearLayout.LayoutParams deckLayout = new LinearLayout.LayoutParams(MATCH_PARENT, dp(64));
        deckLayout.setMargins(0, dp(7), 0, dp(5));
        root.addView(deck, deckLayout);

        // The power key both starts and stops the tunnel; render keeps its description and enabled
        // state in step with the service.
        connect = key("ВКЛ.", true, FieldTerminal.POWER);
        connect.setTextSize(16);
        connect.setContentDescription("Подключиться");
        connect.setBackground(FieldTerminal.powerKey(this));
        connect.setTextColor(FieldTerminal.POWER_RED);
        connect.setCompoundDrawablePadding(dp(4));
        connect.setPadding(dp(26), 0, dp(26), 0);
        powerLamp = new FieldTerminal.PowerLamp(this);
        // Power symbol on the left, connection-state lamp on the right.
        connect.setCompoundDrawablesWithIntrinsicBounds(new PowerMark(FieldTerminal.POWER_RED), null, powerLamp, null);
        deck.addView(connect, new LinearLayout.LayoutParams(dp(154), dp(54)));
        // A running tunnel gets a STOP action; otherwise prepare saves and checks the settings
        // before asking for VPN consent.
        connect.setOnClickListener(view -> {
            if (TunnelService.running) action(TunnelService.STOP); else prepare();
        });

        // The speaker fills the rest of the desk.
        deck.addView(new FieldTerminal.Speaker(this), new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
    }

    /**
     * Speed-test page: a back key, the result line, a chart fed by render, and start and stop
     * keys.
     */
    private void buildSpeed(LinearLayout parent) {
        Button back = button(parent, "← Обзор", false);
        back.setOnClickListener(view -> select(0));
        parent.addView(text("Тест скорости", 22, accent));
        speedResult = text("Замер до сервера VPN", 13, muted);
        parent.addView(speedResult);
        speedChart = new FieldTerminal.SpeedChart(this);
        parent.addView(speedChart, new LinearLayout.LayoutParams(MATCH_PARENT, dp(145)));
        LinearLayout actions = new LinearLayout(this);
        parent.addView(actions);
        start = key("Запустить тест", true, FieldTerminal.KEY);
        stop = key("Остановить тест", false, FieldTerminal.KEY);
        LinearLayout.LayoutParams first = new LinearLayout.LayoutParams(0, dp(48), 1);
        first.setMarginEnd(dp(6));
        actions.addView(start, first);
        actions.addView(stop, new LinearLayout.LayoutParams(0, dp(48), 1));
        // Stop starts disabled; render enables it only while the snapshot reports a test in
        // progress.
        stop.setEnabled(false);
        // The value of nativeStarted at click time picks the test: through the tunnel when the
        // native client is up, direct to the server otherwise.
        start.setOnClickListener(view -> startSpeed(TunnelService.nativeStarted));
        // Cancel goes through startService, as action does for STOP and RECONNECT.
        stop.setOnClickListener(view -> action(TunnelService.SPEED_CANCEL));
    }

    /**
     * The page switch comes first because select clears speedVisible and hides the speed page;
     * setting the flags afterwards keeps the speed page on top.
     */
    private void showSpeed() {
        if (selected != 0) select(0);
        speedVisible = true;
        pages[0].setVisibility(View.GONE);
        speedPage.setVisibility(View.VISIBLE);
    }

    /**
     * Adds a muted label above a single-line monospace input; autofill is turned off for every
     * field, the access key included.
     */
    private EditText field(LinearLayout parent,String label,String hint,int type){
        parent.addView(text(label,13,muted)); EditText e=new EditText(this);
        e.setSingleLine(); e.setTextColor(ink); e.setTextSize(15); e.setHint(hint);
        e.setInputType(type); e.setTypeface(Typeface.MONOSPACE); e.setHintTextColor(muted);
        e.setBackgroundTintList(ColorStateList.valueOf(lineColor));
        e.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO); parent.addView(e); return e;
    }
    /**
     * Multi-line version of field with room for three lines, text anchored at the top.
     */
    private EditText multiline(LinearLayout parent,String label){ EditText e=field(parent,label,"По одному на строку",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE); e.setSingleLine(false); e.setMinLines(3); e.setGravity(Gravity.TOP); return e; }

    /**
     * Lays out the overview: status panel with the shared badge, server line, download and upload
     * panels, speed-test key, log line, error detail, update card and version line.
     */
    private void overview(LinearLayout p) {
        p.setPadding(dp(4), dp(8), dp(4), dp(16));
        LinearLayout canvas = column();
        canvas.setPadding(dp(18), dp(16), dp(18), dp(18));
        canvas.setBackground(background(panelColor));
        p.addView(canvas);
        terminalStatus = text("○ VPN выключен", 11, muted);
        canvas.addView(terminalStatus);
        canvas.addView(badge);
        terminalSession = text("Сеанс 00:00:00", 12, muted);
        canvas.addView(terminalSession);
        terminalEndpoint = text("Сервер  server.example", 12, ink);
        terminalEndpoint.setPadding(dp(12), dp(12), dp(12), dp(12));
        terminalEndpoint.setBackground(background(panelColor));
        LinearLayout.LayoutParams endpointLayout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        endpointLayout.setMargins(0, dp(12), 0, 0);
        p.addView(terminalEndpoint, endpointLayout);
        LinearLayout metrics = new LinearLayout(this);
        p.addView(metrics);
        LinearLayout left = column(), right = column();
        // Two equal-weight panels side by side, both with a right margin of 6 dp.
        for (LinearLayout panel : new LinearLayout[]{left, right}) {
            panel.setPadding(dp(14), dp(14), dp(8), dp(14));
            panel.setBackground(background(panelColor));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            params.setMargins(0, dp(12), dp(6), dp(12));
            metrics.addView(panel, params);
        }
        left.addView(text("↓ Загрузка", 13, muted)); downRate = text("0 Мбит/с", 19, accent);
        left.addView(downRate); download = text("0 Б", 13, muted);
        left.addView(download); right.addView(text("↑ Отдача", 13, muted));
        upRate = text("0 Мбит/с", 19, accent); right.addView(upRate); upload = text("0 Б", 13, muted); right.addView(upload);
        overviewSpeed = button(p, "Тест скорости", false);
        overviewSpeed.setOnClickListener(view -> showSpeed());
        overviewResult = text("", 14, muted); overviewResult.setGravity(Gravity.CENTER);
        p.addView(overviewResult);
        terminalLog = text("> ожидание подключения _", 12, muted);
        p.addView(terminalLog);
        detail = text("", 15, SiteDraftEditor.ERROR); p.addView(detail);
        // Hidden until renderOverviewUpdate sees an available update.
        overviewUpdateCard = column();
        overviewUpdateCard.setPadding(dp(12), dp(10), dp(12), dp(12));
        overviewUpdateCard.setBackground(background(panelColor));
        overviewUpdateCard.setVisibility(View.GONE);
        p.addView(overviewUpdateCard);
        overviewUpdateText = text("", 14, accent);
        overviewUpdateCard.addView(overviewUpdateText);
        overviewUpdateAction = button(overviewUpdateCard, "Скачать и установить", true);
        overviewUpdateAction.setOnClickListener(view -> requestInstallUpdate());
        versionText = text("NOx > " + BuildConfig.VERSION_NAME, 12, muted);
        versionText.setGravity(Gravity.CENTER);
        p.addView(versionText);
    }

    /**
     * Connection page: the pending-import card, QR scan, endpoint, key, DNS, bootstrap IP,
     * transport and data-plane options, save and file import.
     */
    private void settings(LinearLayout p) {
        // Profiles are managed on the connection screen.
        profileImportCard = column();
        profileImportCard.setPadding(dp(12), dp(10), dp(12), dp(12));
        profileImportCard.setBackground(background(panelColor));
        profileImportCard.setVisibility(View.GONE);
        p.addView(profileImportCard);
        profileImportText = text("", 14, ink);
        profileImportCard.addView(profileImportText);
        profileImportApply = button(profileImportCard, "Импортировать профиль", true);
        // The card is hidden and the profile dropped only when the import succeeds; on failure the
        // profile stays so the user can try again.
        profileImportApply.setOnClickListener(view -> {
            try {
                importConnection(pendingProfile);
                pendingProfile = null;
                profileImportCard.setVisibility(View.GONE);
            } catch (Exception error) {
                toast(error.getMessage());
            }
        });
        // Scanning is refused while the tunnel runs or a check is in progress; the scanned text
        // comes back through onActivityResult.
        scan = button(p, "Сканировать QR-код", false);
        scan.setOnClickListener(view -> {
            if (TunnelService.running || TunnelService.checking) {
                toast("Сначала отключите VPN и дождитесь завершения операции");
                return;
            }
            new IntentIntegrator(this)
                    .setCaptureActivity(ProfileScanActivity.class)
                    .setDesiredBarcodeFormats("QR_CODE")
                    .setPrompt("Наведите камеру на QR-код из окна выдачи ключа NOx >")
                    .setBeepEnabled(false)
                    .setBarcodeImageEnabled(false)
                    .setOrientationLocked(false)
                    .initiateScan();
        });

        endpoint = field(p,"HTTPS-адрес подключения","https://example.com/api/stream",
                InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);
        token = field(p,"Ключ доступа","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        dns = field(p,"DNS через сервер","1.1.1.1",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);
        bootstrap = field(p,"IP сервера — необязательно","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);
        p.addView(text("Транспорт",13,muted));
        transportMode = new Spinner(this);
        // Item positions are the stored form of the transport: 0 is HTTP/2, 1 is UDP with
        // 1400-byte datagrams, 2 is UDP with 2000-byte datagrams. load and saveSettings both rely
        // on this order.
        transportMode.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"HTTP/2", "UDP v14 · 1400 Б", "UDP v14 · 2000 Б"}));
        p.addView(transportMode);

        p.addView(text("Параллельные соединения",13,muted));
        // Positions 0 to 3 stand for 1, 2, 4 and 8 connections; position 2 (four connections) is
        // the default until load runs.
        connections=new Spinner(this); connections.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"1","2","4","8"}));
        connections.setSelection(2); p.addView(connections);
        // Numeric input only; saveSettings accepts 0 to 1000, where 0 means no limit.
        budget=field(p,"Общий входящий бюджет, Мбит/с (0 — без лимита)","250",InputType.TYPE_CLASS_NUMBER);
        refreshCold=fieldSwitch("Обновлять остывшие соединения для новых потоков");
        p.addView(refreshCold);
        saveButton(p);
        // Request code 4 marks the picked document in onActivityResult.
        button(p,"Импорт профиля…",false).setOnClickListener(view -> {
            if (TunnelService.running) { toast("Сначала отключите VPN"); return; }
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), 4);
        });
        p.addView(text("Ключ защищён Android Keystore. Изменения применяются при следующем подключении.",12,muted));
    }

    /**
     * Exclusions page: a collapsible apps section with a picker and a save-status line, and a
     * collapsible sites section with the LAN switch, a format help dialog and its own status line.
     */
    private void exceptions(LinearLayout p) {
        p.setPadding(dp(8), dp(6), dp(8), dp(16));
        p.addView(text("Напрямую, вне туннеля", 13, muted));
        // Shared click sound for both rule sections.
        Runnable softClick = () -> fieldAudio.play(FieldTerminal.KEY);
        // Both sections share softClick, so expanding or collapsing plays the same key sound.
        appsRules = new CollapsibleRules(this, "Приложения",
                "Имена пакетов · по одному на строку", "org.mozilla.firefox", softClick);
        LinearLayout.LayoutParams appsLayout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        appsLayout.topMargin = dp(8);
        p.addView(appsRules, appsLayout);
        apps = appsRules.editor;
        // The app picker sits inside the apps section it edits.
        Button choose = button(appsRules.body, "+  Выбрать приложения…", false);
        choose.setOnClickListener(view -> chooseApps());
        appsSaveState = text("", 12, muted);
        appsSaveState.setPadding(dp(10), dp(4), dp(10), dp(8));
        appsSaveState.setVisibility(View.GONE);
        // The status line shows a retry prompt after a failed write; tapping it saves the draft
        // again.
        appsSaveState.setOnClickListener(view -> saveAppDraft());
        appsRules.addView(appsSaveState);
        sitesRules = new CollapsibleRules(this, "Сайты и локальная сеть",
                "Домены, IP или подсети", "example.com\n192.168.1.0/24", softClick);
        LinearLayout.LayoutParams sitesLayout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        sitesLayout.topMargin = dp(10);
        p.addView(sitesRules, sitesLayout);
        sites = sitesRules.editor;
        allowLAN = fieldSwitch("Локальная сеть напрямую");
        allowLAN.setMinHeight(dp(44));
        allowLAN.setPaddingRelative(dp(7), 0, 0, 0);
        sitesRules.body.addView(allowLAN);
        Button format = key("Формат правил", false, FieldTerminal.KEY);
        format.setMinHeight(dp(44));
        format.setPadding(dp(10), 0, dp(10), 0);
        sitesRules.body.addView(format, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        format.setOnClickListener(view -> new android.app.AlertDialog.Builder(this)
                .setTitle("Формат правил")
                .setMessage("Вводите правила по одному на строку: домен, IP-адрес или подсеть. Например, example.com или 192.168.1.0/24.\n\nДомен включает поддомены. Указывайте имя без https:// и пути. Доменные правила работают для HTTPS и HTTP с DNS туннеля. Для UDP и других протоколов укажите приложение, IP-адрес или подсеть.")
                .setPositiveButton("Закрыть", null)
                .show());
        sitesSaveState = text("", 12, muted);
        sitesSaveState.setPadding(dp(10), dp(4), dp(10), dp(8));
        // Same retry-by-tap for the site rules.
        sitesSaveState.setOnClickListener(view -> saveSiteDraft());
        sitesSaveState.setVisibility(View.GONE);
        sitesRules.addView(sitesSaveState);
        p.addView(text("Правила сохраняются автоматически.", 12, muted));
        // Hint and reconnect key stay hidden until refreshReconnectState sees the tunnel's applied
        // exclusions differ from the current ones.
        reconnectHint = text("Изменения вступят в силу после переподключения", 13, accent);
        p.addView(reconnectHint);
        reconnect = button(p, "Переподключиться", true);
        reconnect.setOnClickListener(view -> reconnectForExclusions());
    }
    /**
     * Checked by default; load then sets the stored value. The system click sound is off so that
     * the only sound is the FieldTerminal toggle.
     */
    private CheckBox fieldSwitch(String title) {
        CheckBox value = new CheckBox(this);
        value.setTypeface(Typeface.MONOSPACE);
        value.setTextColor(ink);
        value.setText(title);
        value.setChecked(true);
        // The switch sound is played by FieldTerminal; disable the system click.
        value.setSoundEffectsEnabled(false);
        value.setOnClickListener(view -> fieldAudio.play(FieldTerminal.TOGGLE));
        FieldTerminal.switchFace(value);
        return value;
    }

    /**
     * Updates page: version, a manual check, a download-and-install key and a text area that
     * render fills from UpdateManager.
     */
    private void updates(LinearLayout p) {
        p.addView(text("NOx > "+BuildConfig.VERSION_NAME,20,ink));
        p.addView(text("Автопроверка при запуске и каждый час. Потяните экран вниз, чтобы проверить сейчас.",12,muted));
        updateCheck=button(p,"Проверить обновления",false);
        // A check goes through the service as the UPDATE_CHECK action, while a pull on the page
        // calls UpdateManager directly.
        updateCheck.setOnClickListener(view -> action(TunnelService.UPDATE_CHECK));
        updateDownload=button(p,"Скачать и установить",true);
        updateDownload.setOnClickListener(view -> requestInstallUpdate());
        updateInstall=new Button(this);
        updateText=text("Обновления скачиваются автоматически. Установка начинается одной кнопкой; Android может запросить системное подтверждение.",14,ink);
        p.addView(updateText);
    }

    /**
     * With a bundle, both lookups read the bundle; otherwise the launch intent. A "page" id wins
     * when it matches. Otherwise the numeric "tab" value is used: 6 maps to the updates page, 0 to
     * 2 are kept, anything else gives the overview, so tab=2 opens exceptions and tab=5 the
     * overview.
     */
    private int initialPage(Bundle bundle, Intent intent) {
        String pageId = bundle != null ? bundle.getString("page") : intent.getStringExtra("page");
        if (pageId != null) {
            for (int i = 0; i < PAGE_IDS.length; i++) {
                if (PAGE_IDS[i].equals(pageId)) return i;
            }
        }
        int legacy = bundle != null ? bundle.getInt("tab", 0) : intent.getIntExtra("tab", 0);
        if (legacy == 6) return 3;
        return legacy >= 0 && legacy < 3 ? legacy : 0;
    }

    /**
     * Leaving the exceptions page saves any pending site draft first. The index is clamped, so
     * select(7) opens page 3 and select(-1) page 0, and the speed page is always hidden.
     */
    private void select(int page) {
        if (selected == 2 && page != 2) saveSiteDraft();
        selected = Math.max(0, Math.min(pages.length - 1, page));
        speedVisible = false;
        speedPage.setVisibility(View.GONE);
        // FLAG_SECURE keeps the connection page, which shows the access key, out of screenshots
        // and screen recording; the other pages clear it.
        if ("connection".equals(PAGE_IDS[selected])) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // Exactly one page is visible, and its navigation key is marked selected and tinted with
        // the accent colour.
        for (int i = 0; i < pages.length; i++) {
            pages[i].setVisibility(i == selected ? View.VISIBLE : View.GONE);
            boolean active = i == selected;
            navigation[i].setSelected(active);
            navigation[i].setImageTintList(ColorStateList.valueOf(active ? accent : muted));
        }
    }

    /**
     * While an install is pending a pull does nothing and the spinner is dropped. Otherwise the
     * current revision is recorded and a check started; render calls finishSwipeRefresh on each
     * tick to end it.
     */
    private void refreshUpdatesBySwipe() {
        if (installPending) {
            // An install is already in progress; do not start another check.
            swipeRefresh.setRefreshing(false);
            return;
        }
        pullRefreshing = true;
        pullRevision = UpdateManager.revision;
        swipeRefresh.setRefreshing(true);
        UpdateManager.checkOnStart(this);
    }

    /**
     * Does nothing until a pull is active, the manager is idle and its revision has moved past the
     * one recorded at pull time. An error text takes priority; otherwise the "available" flag in
     * the result chooses between the two messages. A system Toast is used here, not the notice
     * line.
     */
    private void finishSwipeRefresh() throws org.json.JSONException {
        if (!pullRefreshing || UpdateManager.busy || UpdateManager.revision == pullRevision) return;
        pullRefreshing = false;
        swipeRefresh.setRefreshing(false);
        String message = UpdateManager.error;
        if (message.isEmpty()) {
            JSONObject result = UpdateManager.result.isEmpty() ? null : new JSONObject(UpdateManager.result);
            message = result != null && result.optBoolean("available")
                    ? "Доступно обновление" : "Установлена актуальная версия";
        }
        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show();
    }

    /**
     * Any exception, for example a stored key that can no longer be decrypted, leaves the fields
     * as built and asks the user to enter the settings again.
     */
    private void load() {
        try {
            SecretStore store=new SecretStore(this); endpoint.setText(store.endpoint());
            token.setText(store.token()); dns.setText(store.dns()); bootstrap.setText(store.bootstrap());
            apps.setText(store.apps()); sites.setText(store.sites()); allowLAN.setChecked(store.allowLAN());
            // "udp-v14" with 2000-byte datagrams maps to position 2, any other UDP size to 1,
            // every other transport to 0.
            transportMode.setSelection("udp-v14".equals(store.transport())
                    ? (store.udpDatagramBytes() == 2000 ? 2 : 1) : 0);
            // A stored count is turned into its spinner position: 8 gives 3, and a count not in
            // the list, such as 3, falls back to position 2.
            connections.setSelection(Arrays.asList(1,2,4,8).indexOf(store.connections())>=0?Arrays.asList(1,2,4,8).indexOf(store.connections()):2);
            budget.setText(Integer.toString(store.budget())); refreshCold.setChecked(store.refresh());
        } catch(Exception error){ toast("Введите настройки заново: сохранённый ключ недоступен"); }
    }
    /**
     * Any validation or storage failure appears in the notice line instead of leaving the
     * activity.
     */
    private void saveClick(){ try{saveSettings();}catch(Exception error){toast(error.getMessage());} }
    /**
     * Checks every input before anything is written; the first failing check throws, and its
     * message is what callers display. Saving is refused while the tunnel runs or a check is in
     * progress.
     */
    private void saveSettings() throws Exception{
        if(TunnelService.running || TunnelService.checking) throw new Exception("Дождитесь операции или отключите VPN, чтобы изменить настройки");
        // The URI constructor throws on malformed text; that exception reaches the caller
        // unchanged.
        URI uri=new URI(endpoint.getText().toString().trim());
        if (!connectionEndpoint(uri)) {
            throw new Exception("Нужен HTTPS-адрес сервера с путём подключения");
        }
        String access=token.getText().toString().trim(); if(!accessKey(access)) throw new Exception("Проверьте ключ доступа");
        String vpnDNS=dns.getText().toString().trim(), serverIP=bootstrap.getText().toString().trim();
        // DNS is required; the bootstrap IP may be empty, but if given it must also pass
        // literalIP.
        if(!literalIP(vpnDNS) || (!serverIP.isEmpty()&&!literalIP(serverIP))) throw new Exception("DNS и IP сервера должны быть IP-адресами");
        SecretStore store=new SecretStore(this);
        // An empty or non-numeric budget throws NumberFormatException, and that exception's
        // message is what the caller shows.
        int rate=Integer.parseInt(budget.getText().toString());
        if(rate<0||rate>1000) throw new Exception("Бюджет должен быть от 0 до 1000");
        // Every non-blank line must name an installed package: getApplicationInfo throws for an
        // unknown name and stops the save. The app's own package is rejected, so it cannot bypass
        // its own tunnel.
        for(String item:apps.getText().toString().split("[\\r\\n]+")){
            String pkg=item.trim();
            if(pkg.isEmpty()) continue;
            if(pkg.equals(getPackageName())) throw new Exception("Сам NOx > нельзя исключить");
            getPackageManager().getApplicationInfo(pkg,0);
        }
        // Spinner positions become stored values: connections through the 1, 2, 4, 8 table, and
        // the transport as "http2" or "udp-v14" with 1400 or 2000 bytes. The options are stored
        // before the endpoint and key.
        store.options(apps.getText().toString(),sites.getText().toString(),allowLAN.isChecked(),
                new int[]{1,2,4,8}[connections.getSelectedItemPosition()],rate,refreshCold.isChecked(),
                transportMode.getSelectedItemPosition() > 0 ? "udp-v14" : "http2",
                transportMode.getSelectedItemPosition() == 2 ? 2000 : 1400);
        store.save(uri.toString(),access,vpnDNS,serverIP);
        // Marks every tracked field as saved and clears the notice.
        acceptChanges();
    }
    static boolean connectionEndpoint(URI uri) {
        return "https".equals(uri.getScheme()) && uri.getHost() != null && uri.getRawUserInfo() == null
                && uri.getRawQuery() == null && uri.getRawFragment() == null
                && uri.getPath() != null && uri.getPath().length() >= 2;
    }
    /**
     * Needs 32 or more characters and no whitespace anywhere; (?s) lets the dot cross line breaks,
     * so an embedded newline also fails.
     */
    static boolean accessKey(String value) { return value.length()>=32&&!value.matches("(?s).*\\s.*"); }
    static boolean literalIP(String value) { return (value.contains(":") || value.contains(".")) && value.matches("[0-9a-fA-F:.]+") && !value.contains("%"); }

    /**
     * Saves the settings first unless the tunnel already runs. VpnService.prepare returns null
     * when consent was already given, so launch runs at once; otherwise the system consent screen
     * opens under request code 1. Any failure switches to the connection page with the message.
     */
    private void prepare(){
        try { if (!TunnelService.running) saveSettings(); Intent permission=VpnService.prepare(this); if(permission!=null){ startActivityForResult(permission,1); } else launch(); }
        catch(Exception e){ select(1); toast(e.getMessage()); }
    }
    /**
     * Starts the service with no action after switching to the overview, where the new connection
     * state shows.
     */
    private void launch(){ select(0); startForegroundService(new Intent(this,TunnelService.class)); }
    /**
     * STOP, SPEED_CANCEL and RECONNECT go through startService; every other action uses
     * startForegroundService, which requires the service to call startForeground soon after it
     * starts.
     */
    private void action(String name){ try{ if(TunnelService.SPEED_CANCEL.equals(name) || TunnelService.STOP.equals(name) || TunnelService.RECONNECT.equals(name)) startService(new Intent(this,TunnelService.class).setAction(name)); else startForegroundService(new Intent(this,TunnelService.class).setAction(name)); }catch(Exception e){ toast(e.getMessage()); } }
    /**
     * With the tunnel down the settings are saved first, so a direct test uses the current
     * endpoint; a failed save cancels the test.
     */
    private void startSpeed(boolean tunnel){ try{ if(!TunnelService.running) saveSettings(); action(tunnel?TunnelService.SPEED_TUN:TunnelService.SPEED_DIRECT);}catch(Exception e){toast(e.getMessage());} }
    /**
     * Writes to the on-screen notice line, not a system toast. null becomes a generic failure
     * text, and an empty string hides the line, which is how callers clear it.
     */
    private void toast(String s) {
        pendingNotice = s == null ? "Не удалось выполнить действие" : s;
        if (notice != null) {
            notice.setText(pendingNotice);
            notice.setVisibility(pendingNotice.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Any open picker is closed first, so only one exists. The current lines are trimmed and
     * deduplicated in order and given to the picker, which calls applyAppSelection with its
     * result.
     */
    private void chooseApps() {
        if (appPicker != null) appPicker.dismiss();
        Set<String> selected = new LinkedHashSet<>();
        for (String line : apps.getText().toString().split("[\\r\\n]+")) {
            String value = line.trim();
            if (!value.isEmpty()) selected.add(value);
        }
        appPicker = new AppPickerDialog(this, selected, this::applyAppSelection);
    }

    /**
     * True only for a tracked view whose current value differs from the saved one.
     */
    private boolean changed(View view) {
        return savedFields.containsKey(view) && !savedFields.get(view).equals(fieldValue(view));
    }

    /**
     * Records the apps text as saved, cancels any queued autosave and clears the error marker and
     * status line.
     */
    private void appsSaved() {
        appsWriteError = false;
        handler.removeCallbacks(appsAutosave);
        savedFields.put(apps, fieldValue(apps));
        apps.setError(null);
        appsSaveState.setVisibility(View.GONE);
        refreshSaveState();
    }

    /**
     * Sets the flag that keeps the status line visible through later edits until a save succeeds;
     * the exception's details are not shown.
     */
    private void appsSaveFailed(Exception error) {
        appsWriteError = true;
        apps.setError("Не удалось сохранить приложения");
        appsSaveState.setText("Не удалось сохранить приложения. Нажмите здесь, чтобы повторить.");
        appsSaveState.setTextColor(SiteDraftEditor.ERROR);
        appsSaveState.setVisibility(View.VISIBLE);
    }

    /**
     * The picker's choice is written to the field with the text watcher muted, so no delayed
     * autosave is queued, and then saved at once, one package per line.
     */
    private void applyAppSelection(Set<String> selection) {
        try {
            String value = String.join("\n", selection);
            updatingApps = true;
            try {
                apps.setText(value);
            } finally {
                updatingApps = false;
            }
            new SecretStore(this).saveApps(value);
            appsSaved();
        } catch (Exception error) {
            appsSaveFailed(error);
        }
    }

    /**
     * Cancelling the queued run first makes sure an explicit call and the timer do not both write.
     * Nothing is written when the text matches the saved value.
     */
    private void saveAppDraft() {
        handler.removeCallbacks(appsAutosave);
        if (apps == null || !changed(apps)) return;
        try {
            new SecretStore(this).saveApps(apps.getText().toString());
            appsSaved();
        } catch (Exception error) {
            appsSaveFailed(error);
        }
    }

    /**
     * The reconnect key shows when a running tunnel carries a recorded exclusion signature that
     * differs from the one built from the current apps, sites and LAN switch, or while a reconnect
     * is in progress. An empty recorded signature offers no reconnect.
     */
    private void refreshReconnectState() {
        if (reconnect == null) return;
        boolean connected = TunnelService.running;
        // Offer a reconnect while the running tunnel uses exclusions that
        // differ from the current ones, or while a reconnect is in progress.
        boolean pending = (connected && !TunnelService.appliedExclusions.isEmpty()
                && !TunnelService.appliedExclusions.equals(SecretStore.signature(
                        apps.getText().toString(), sites.getText().toString(), allowLAN.isChecked())))
                || TunnelService.reconnecting;
        reconnectHint.setVisibility(pending ? View.VISIBLE : View.GONE);
        reconnect.setVisibility(pending ? View.VISIBLE : View.GONE);
        reconnect.setText(TunnelService.reconnecting ? "Переподключение…" : "Переподключиться");
        // Visible but disabled while the service is stopping or already reconnecting.
        reconnect.setEnabled(pending && !TunnelService.stopping && !TunnelService.reconnecting);
    }

    /**
     * Both drafts are saved first; the reconnect is sent only if nothing is left unsaved and
     * neither write failed, so the tunnel restarts with the rules shown on screen.
     */
    private void reconnectForExclusions() {
        saveAppDraft();
        saveSiteDraft();
        if (!changed(apps) && !changed(sites) && !changed(allowLAN) && !appsWriteError && !sitesWriteError) {
            action(TunnelService.RECONNECT);
        }
    }

    /**
     * Builds the sites status from the highlighter's parse error followed by either the
     * write-failure prompt or "Сохранение…" while sites or the LAN switch differ from their saved
     * values. The navigation badge is raised for a parse or write error, but not for a save that
     * is still waiting.
     */
    private void validateSiteDraft() {
        if (sitesSaveState == null) return;
        try {
            String parseError = SiteDraftEditor.highlight(sites);
            sitesRules.refresh();
            boolean safetyAttention = !parseError.isEmpty() || sitesWriteError;
            String status = (parseError + (sitesWriteError
                    ? "Не удалось сохранить. Нажмите здесь, чтобы повторить."
                    : (changed(sites) || changed(allowLAN) ? "Сохранение…" : ""))).trim();
            sitesSaveState.setText(status);
            sitesSaveState.setTextColor(safetyAttention ? SiteDraftEditor.ERROR : muted);
            sitesSaveState.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
            setExceptionsAttention(safetyAttention);
        } catch (Exception error) {
            sitesSaveState.setText("Не удалось проверить исключения. Повторите попытку.");
            sitesSaveState.setTextColor(SiteDraftEditor.ERROR);
            sitesSaveState.setVisibility(View.VISIBLE);
            setExceptionsAttention(true);
        }
    }

    /**
     * The cast holds because navigationButton creates every navigation key as an AttentionButton;
     * invalidate redraws the badge, and the description changes so accessibility services announce
     * it too.
     */
    private void setExceptionsAttention(boolean value) {
        AttentionButton button = (AttentionButton) navigation[2];
        button.attention = value;
        button.invalidate();
        String description = value ? "Исключения: требуется внимание" : "Исключения";
        button.setContentDescription(description);
        button.setTooltipText(description);
    }

    /**
     * Sites and the LAN switch are saved together, so a change to either writes both. On failure
     * the baseline is kept, so both still count as changed and the next trigger tries again;
     * validateSiteDraft updates the status either way.
     */
    private void saveSiteDraft() {
        handler.removeCallbacks(sitesAutosave);
        if (sites == null || (!changed(sites) && !changed(allowLAN))) return;
        try {
            new SecretStore(this).saveSites(sites.getText().toString(), allowLAN.isChecked());
            savedFields.put(sites, fieldValue(sites));
            savedFields.put(allowLAN, fieldValue(allowLAN));
            sitesWriteError = false;
            refreshSaveState();
        } catch (Exception ignored) {
            sitesWriteError = true;
        }
        validateSiteDraft();
    }

    /** Refreshes the whole screen from the native client snapshot. */
    private void render(){ try{
        snapshot=Mobile.snapshot(); JSONObject s=new JSONObject(snapshot); String state=s.optString("state","disconnected");
        // Any state not listed, including a missing one, is shown as disconnected.
        String label=state.equals("connected")?"Подключено":state.equals("connecting")?"Подключение…":state.equals("stopping")?"Отключение…":state.equals("degraded")?"Связь нестабильна":state.equals("blocked")?"Трафик заблокирован":state.equals("error")?"Ошибка":"Отключено";
        boolean running=TunnelService.running, checking=TunnelService.checking;
        badge.setText(label); badge.setTextColor(state.equals("connected")?accent:(state.equals("degraded")||state.equals("error")||state.equals("blocked"))?SiteDraftEditor.ERROR:muted);
        detail.setText(s.optString("detail", "Отключено")); detail.setVisibility(state.equals("error")||state.equals("degraded")||state.equals("blocked")?View.VISIBLE:View.GONE);
        // While reconnecting, the key is described as "disconnect" even though the service flags
        // may be changing.
        connect.setContentDescription(TunnelService.reconnecting ? "Отключиться" : state.equals("stopping") ? "Отключение…" : running ? "Отключиться" : "Подключиться");
        // Disabled while stopping unless a reconnect is in progress. Otherwise a running tunnel
        // keeps it enabled so it can be stopped, and an idle one needs no check and no update in
        // progress.
        connect.setEnabled((!TunnelService.reconnecting && (state.equals("stopping") || TunnelService.stopping))
                ? false : (running || (!checking && !UpdateManager.busy)));
        powerLamp.setConnectionState(state);
        boolean attention = state.equals("degraded") || state.equals("blocked") || state.equals("error");
        terminalStatus.setText(state.equals("connected") ? "● Туннель активен"
                : attention ? "! " + label : state.equals("connecting") ? "… Установка связи"
                : state.equals("stopping") ? "… Отключение" : "○ VPN выключен");
        terminalStatus.setTextColor(state.equals("connected") ? accent : attention ? SiteDraftEditor.ERROR : muted);

        // Splits seconds into hours, minutes and seconds: 3725 gives 01:02:05.
        long uptime = s.optLong("uptimeSeconds");
        terminalSession.setText("Сеанс " + String.format(Locale.ROOT, "%02d:%02d:%02d",
                uptime / 3600, uptime / 60 % 60, uptime % 60));
        try {
            // Shows the host of the text now in the endpoint field; an unparsable value keeps the
            // previous line.
            terminalEndpoint.setText("Сервер  " + new URI(endpoint.getText().toString()).getHost());
        } catch (Exception ignored) { }
        terminalLog.setText("> " + (state.equals("connected") ? "туннель установлен [OK]"
                : state.equals("connecting") ? "подключение…" : "ожидание подключения") + " _");
        // Connection fields are locked while the tunnel runs or a check is in
        // progress; the exception rules stay editable.
        scan.setEnabled(!running && !checking);
        profileImportApply.setEnabled(pendingProfile != null && !running && !checking);
        for (EditText value : new EditText[]{endpoint, token, dns, bootstrap}) {
            value.setEnabled(!running && !checking);
        }
        transportMode.setEnabled(!running && !checking);
        // Connection count, budget and refresh of cold connections can be edited only with HTTP/2
        // selected and the tunnel idle.
        boolean dataPlaneLimits = !running && !checking
                && transportMode.getSelectedItemPosition() == 0;
        connections.setEnabled(dataPlaneLimits);
        budget.setEnabled(dataPlaneLimits);
        refreshCold.setEnabled(dataPlaneLimits);
        // Exclusions stay editable while connected; they take effect through the reconnect key.
        apps.setEnabled(true); sites.setEnabled(true); allowLAN.setEnabled(true);
        upload.setText(bytes(s.optDouble("uploaded"))); download.setText(bytes(s.optDouble("downloaded")));
        upRate.setText(rate(s.optDouble("uploadRate"))); downRate.setText(rate(s.optDouble("downloadRate")));
        // The chart gets a sample every tick: the phase, elapsed seconds and Mbit/s while a test
        // runs, and an empty phase with zeros otherwise.
        JSONObject speed=s.optJSONObject("speed"); boolean speedRunning=speed!=null&&speed.optBoolean("running");
        JSONObject live = speedRunning ? speed.optJSONObject("progress") : null;
        speedChart.sample(speedRunning, live == null ? "" : live.optString("phase"),
                live == null ? 0 : live.optDouble("seconds"),
                live == null ? 0 : live.optDouble("mbps"));
        // Starting a test needs no check, no test and no update in progress; with the tunnel up it
        // also needs the native client started, since that test runs through the tunnel.
        start.setEnabled(!checking&&!speedRunning&&!UpdateManager.busy&&(!running||TunnelService.nativeStarted));
        stop.setEnabled(speedRunning);
        if(speedRunning) overviewResult.setText(live == null ? "Подготовка…"
                : String.format(Locale.getDefault(), "%.1f Мбит/с", live.optDouble("mbps")));
        else if(speed!=null){ JSONArray r=speed.optJSONArray("results"); overviewResult.setText(!speed.optString("error").isEmpty()?speed.optString("error"):r!=null&&r.length()>0?pair(r.getJSONObject(r.length()-1)):""); }
        // The speed page repeats the overview result, or while it is empty describes which kind of
        // test the key would start.
        speedResult.setText(overviewResult.getText().length()==0?(running?"Замер через VPN":"Прямой замер до сервера VPN"):overviewResult.getText());

        updateCheck.setEnabled(!checking&&!UpdateManager.busy);
        // Disabled by default on each tick and enabled only when the stored result reports an
        // available update.
        updateDownload.setEnabled(false);
        updateDownload.setText(UpdateManager.busy ? "Скачивание…" : "Скачать и установить");
        updateInstall.setEnabled(!checking&&!UpdateManager.busy&&!UpdateManager.path.isEmpty());
        if(!UpdateManager.error.isEmpty()) updateText.setText(UpdateManager.error);
        else if(!UpdateManager.result.isEmpty()){ JSONObject r=new JSONObject(UpdateManager.result),m=r.getJSONObject("manifest");
            updateDownload.setEnabled(!checking&&!UpdateManager.busy&&r.optBoolean("available"));
            updateText.setText((UpdateManager.busy?"Проверка и загрузка обновления…\n":"")+"Установлена "+r.optString("currentVersion")+" · На сервере "+m.optString("version")+"\n\n"+m.optString("notes")+(UpdateManager.path.isEmpty()?"":"\n\nОбновление скачано и проверено.")); }
        else if(UpdateManager.busy) updateText.setText("Проверка и загрузка обновления…");
        // Runs after all state is read: save markers, the overview update card, the next install
        // step, then the end of a swipe refresh.
        refreshSaveState();
        renderOverviewUpdate();
        advanceInstall();
        finishSwipeRefresh();
    }catch(Exception e){ detail.setText("Не удалось получить состояние клиента"); } }
    /**
     * Formats one result entry; a missing direction counts as 0, and a positive datagram size is
     * appended. {"download":{"mbps":93.4},"upload":{"mbps":41},"udpDatagramBytes":1400} gives "↓
     * 93.4 / ↑ 41.0 Мбит/с · UDP 1400 Б" with the locale's decimal mark.
     */
    private String pair(JSONObject r){ String value=String.format(Locale.getDefault(),"↓ %.1f / ↑ %.1f Мбит/с",r.optJSONObject("download")==null?0:r.optJSONObject("download").optDouble("mbps"),r.optJSONObject("upload")==null?0:r.optJSONObject("upload").optDouble("mbps")); int udp=r.optInt("udpDatagramBytes"); return udp>0?value+" · UDP "+udp+" Б":value; }
    /**
     * Divides by 1024 until below 1024 or at TiB; bytes have no decimals: 500 gives "500 Б", 1536
     * gives "1.5 КиБ".
     */
    private String bytes(double value){String[]u={"Б","КиБ","МиБ","ГиБ","ТиБ"};int i=0;while(value>=1024&&i<u.length-1){value/=1024;i++;}return String.format(Locale.getDefault(),i==0?"%.0f %s":"%.1f %s",value,u[i]);}
    /**
     * Converts bytes per second to megabits: 1,250,000 B/s × 8 / 1,000,000 gives "10.0 Мбит/с".
     */
    private String rate(double value){return String.format(Locale.getDefault(),"%.1f Мбит/с",value*8/1_000_000);}

    /**
     * Starts an install flow that render moves forward through advanceInstall. It records the
     * revision so a finished download can be told apart, and resets the permission attempt. An APK
     * already on disk is installed at once; otherwise a download is requested unless one is
     * running.
     */
    private void requestInstallUpdate() {
        UpdateManager.error = "";
        installPending = true;
        updateRevision = UpdateManager.revision;
        permissionAsked = false;
        if (!UpdateManager.path.isEmpty()) {
            advanceInstall();
            return;
        }
        if (!UpdateManager.busy) action(TunnelService.UPDATE_DOWNLOAD);
    }

    /**
     * The card shows only while the stored result reports an available version. The manifest read
     * throws if it is missing, which ends the render pass.
     */
    private void renderOverviewUpdate() throws org.json.JSONException {
        boolean available = false;
        String version = "";
        if (!UpdateManager.result.isEmpty()) {
            JSONObject result = new JSONObject(UpdateManager.result);
            available = result.optBoolean("available");
            version = result.getJSONObject("manifest").optString("version");
        }
        overviewUpdateCard.setVisibility(available ? View.VISIBLE : View.GONE);
        overviewUpdateText.setText(UpdateManager.busy
                ? "Подготовка обновления…" : "Доступна версия " + version);
        overviewUpdateAction.setText(installPending
                ? "Ожидание установки…" : "Скачать и установить");
        // The overview key stays disabled for the whole install flow, so a second request cannot
        // reset its state.
        overviewUpdateAction.setEnabled(!installPending && !TunnelService.checking);
    }

    /**
     * Waits while the manager is busy or the permission screen is open. A downloaded path goes to
     * installUpdate. A changed revision with no path means the download ended without a file, so
     * the flow stops and any error is shown.
     */
    private void advanceInstall() {
        if (!installPending || UpdateManager.busy || awaitingPermission) return;
        if (!UpdateManager.path.isEmpty()) {
            installUpdate();
        } else if (UpdateManager.revision != updateRevision) {
            installPending = false;
            if (!UpdateManager.error.isEmpty()) toast(UpdateManager.error);
        }
    }

    /**
     * Gate order: permission to install packages, then an archive whose package name matches this
     * app with a higher version code, then a file directly inside files/updates; only then is the
     * installer opened through a content URI.
     */
    private void installUpdate(){
        try {
            updatePath = UpdateManager.path;
            if (updatePath.isEmpty()) return;
            if (!getPackageManager().canRequestPackageInstalls()){
                // The permission screen is opened once per request; if the permission is still
                // missing when the user comes back, the install is dropped with a message.
                if (permissionAsked) {
                    installPending = false;
                    toast("Android не разрешил установку обновлений для NOx >");
                    return;
                }
                permissionAsked = true;
                // onResume clears awaitingPermission, so the next render tick calls this method
                // again and re-checks the permission.
                awaitingPermission = true;
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:"+getPackageName())));
                return;
            }
            PackageInfo metadata=getPackageManager().getPackageArchiveInfo(updatePath,0);
            PackageInfo current=getPackageManager().getPackageInfo(getPackageName(),0);
            // SDK 28 and later give the long version code; an unreadable archive counts as 0 and
            // fails the check that follows.
            long newCode=Build.VERSION.SDK_INT>=28&&metadata!=null?metadata.getLongVersionCode():(metadata==null?0:metadata.versionCode);
            long oldCode=Build.VERSION.SDK_INT>=28?current.getLongVersionCode():current.versionCode;
            if (metadata==null||!getPackageName().equals(metadata.packageName)||newCode<=oldCode)
                throw new Exception("APK не является обновлением NOx >");
            File file=new File(updatePath);
            File updates = new File(getFilesDir(), "updates").getCanonicalFile();
            // Canonical paths resolve ".." and symbolic links, and the parent must equal the
            // updates directory itself, so a file in a subfolder is rejected too.
            if (!file.getCanonicalFile().getParentFile().equals(updates))
                throw new Exception("Некорректный путь обновления");
            Uri uri=new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(getPackageName() + ".updates").appendPath("update")
                    .appendPath(file.getName()).build();
            // Saves whether the tunnel was running and the current version code, so onCreate after
            // the upgrade can restart it once.
            getSharedPreferences("updates",MODE_PRIVATE).edit()
                    .putBoolean("resumeVPN",TunnelService.running)
                    .putInt("resumeVPNVersion",BuildConfig.VERSION_CODE)
                    .apply();
            // Cleared before the installer opens, so render does not start a second install.
            installPending = false;
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri,"application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception e) {
            installPending = false;
            toast(e.getMessage());
        }
    }

    /**
     * Checkboxes give "true" or "false", spinners their selected position, and any other view must
     * be an EditText or the cast throws.
     */
    private String fieldValue(View view) {
        if (view instanceof CheckBox) return Boolean.toString(((CheckBox) view).isChecked());
        if (view instanceof Spinner) return Integer.toString(((Spinner) view).getSelectedItemPosition());
        return ((EditText) view).getText().toString();
    }

    /**
     * Records the saved value of every tracked input and attaches listeners that mark edits and
     * drive the autosaves.
     */
    private void initEditingFeedback() {
        for (EditText edit : new EditText[]{endpoint, token, dns, bootstrap, apps, sites, budget}) {
            savedFields.put(edit, fieldValue(edit));
            edit.addTextChangedListener(new android.text.TextWatcher() {
                @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
                // Each keystroke in sites re-checks the rules and restarts a 400 ms timer, so a
                // burst of typing produces one write after the last key.
                @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                    refreshSaveState();
                    if (edit == sites) {
                        handler.removeCallbacks(sitesAutosave);
                        validateSiteDraft();
                        if (changed(sites)) handler.postDelayed(sitesAutosave, 400);
                    }
                    // Apps edits get the same 400 ms debounce and a "saving" line. When the text
                    // returns to its saved value the line hides, unless a write error must stay
                    // visible.
                    if (edit == apps && !updatingApps) {
                        handler.removeCallbacks(appsAutosave);
                        if (changed(apps)) {
                            appsSaveState.setText("Сохранение приложений…");
                            appsSaveState.setTextColor(muted);
                            appsSaveState.setVisibility(View.VISIBLE);
                            handler.postDelayed(appsAutosave, 400);
                        } else if (!appsWriteError) {
                            appsSaveState.setVisibility(View.GONE);
                        }
                    }
                }
                @Override public void afterTextChanged(android.text.Editable value) { }
            });
        }
        // Both switches are tracked, but only the LAN switch saves right away; refreshCold waits
        // for the Save key.
        for (CheckBox box : new CheckBox[]{allowLAN, refreshCold}) {
            savedFields.put(box, fieldValue(box));
            // Toggling LAN access saves the site rules right away.
            box.setOnCheckedChangeListener((ignored, value) -> {
                refreshSaveState();
                if (box == allowLAN) saveSiteDraft();
            });
        }
        savedFields.put(transportMode, fieldValue(transportMode));
        savedFields.put(connections, fieldValue(connections));
        connections.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                refreshSaveState();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        // Both spinners share one listener, since all it does is refresh the save markers.
        transportMode.setOnItemSelectedListener(connections.getOnItemSelectedListener());
        refreshSaveState();
    }
    /**
     * Adds the accent Save key and registers it so refreshSaveState can relabel and enable it.
     */
    private void saveButton(LinearLayout parent) { Button b = button(parent,"Сохранить",true); saveButtons.add(b); b.setOnClickListener(view->saveClick()); }
    /**
     * Called after a full save: drops the queued site autosave and any site write error, then
     * records every tracked value as saved, clears the notice and refreshes both rule statuses.
     */
    private void acceptChanges() {
        handler.removeCallbacks(sitesAutosave);
        sitesWriteError = false;
        // Overwriting values for existing keys is not a structural change, so the HashMap can be
        // updated while its key set is iterated.
        for (View value : savedFields.keySet()) savedFields.put(value, fieldValue(value));
        toast("");
        appsSaved();
        validateSiteDraft();
    }

    /**
     * anyChanged leaves out apps, sites and the LAN switch because those save themselves; the Save
     * key reflects only the connection settings. Changed rule editors turn activated, changed
     * checkboxes accent text, and other changed edits an accent underline; spinners get no marker.
     */
    private void refreshSaveState() {
        boolean anyChanged = false;
        for (Map.Entry<View, String> entry : savedFields.entrySet()) {
            View value = entry.getKey();
            boolean changed = !entry.getValue().equals(fieldValue(value));
            if (value != apps && value != sites && value != allowLAN) {
                anyChanged |= changed;
            }
            if (value == apps || value == sites) {
                value.setActivated(changed);
            } else if (value instanceof CheckBox) {
                ((CheckBox) value).setTextColor(changed ? accent : ink);
            } else if (value instanceof EditText) {
                value.setBackgroundTintList(ColorStateList.valueOf(changed ? accent : lineColor));
            }
        }
        refreshReconnectState();
        // Saving is also blocked while the service is stopping.
        boolean enabled = !TunnelService.running && !TunnelService.checking && !TunnelService.stopping;
        for (Button button : saveButtons) {
            button.setText(anyChanged ? "Сохранить" : "Сохранено ✓");
            button.setEnabled(anyChanged && enabled);
        }
    }

    /**
     * Writes the profile's endpoint, key and bootstrap IP while keeping the stored DNS. Only those
     * three fields get a new baseline, so other unsaved edits stay marked. Refused while the
     * tunnel runs or a check is in progress.
     */
    private void importConnection(ConnectionProfile profile) throws Exception {
        if (profile == null) throw new Exception("Профиль не выбран");
        if (TunnelService.running || TunnelService.checking) {
            throw new Exception("Сначала отключите VPN и дождитесь завершения операции");
        }
        SecretStore store = new SecretStore(this);
        store.save(profile.endpoint, profile.token, store.dns(), profile.bootstrap);
        endpoint.setText(profile.endpoint);
        token.setText(profile.token);
        bootstrap.setText(profile.bootstrap);
        for (View value : new View[]{endpoint, token, bootstrap}) {
            savedFields.put(value, fieldValue(value));
        }
        refreshSaveState();
        select(0);
        toast("");
    }


    /**
     * Accepts only ACTION_VIEW with data. The activity's intent is replaced with a plain one, so a
     * recreated activity does not import again. Returns true even when parsing fails, so callers
     * skip the normal page choice and the tunnel resume.
     */
    private boolean consumeImportIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())
                || intent.getData() == null) {
            return false;
        }
        String profile = intent.getDataString();
        setIntent(new Intent(this, MainActivity.class));
        try {
            pendingProfile = ConnectionProfile.parse(profile);
            profileImportText.setText("Профиль подключения"
                    + (pendingProfile.user.isEmpty() ? "" : " · " + pendingProfile.user)
                    + "\n" + pendingProfile.endpoint
                    + "\nКлюч будет сохранён на этом устройстве.");
            profileImportCard.setVisibility(View.VISIBLE);
            profileImportApply.setEnabled(!TunnelService.running && !TunnelService.checking);
            select(1);
            toast("");
        } catch (Exception error) {
            pendingProfile = null;
            profileImportCard.setVisibility(View.GONE);
            select(1);
            toast(error.getMessage());
        }
        return true;
    }

    /**
     * Keeps getIntent current, and treats a non-import intent as a page request read from its
     * extras.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!consumeImportIntent(intent)) {
            select(initialPage(null, intent));
        }
    }

    /**
     * Scanner results are checked first; parseActivityResult returns null for other requests. A
     * cancelled scan has no contents and is ignored, and a parse error opens the connection page
     * with the message.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        IntentResult scan=IntentIntegrator.parseActivityResult(requestCode,resultCode,data);
        if(scan!=null){if(scan.getContents()!=null) try{importConnection(ConnectionProfile.parse(scan.getContents()));}catch(Exception error){select(1);toast(error.getMessage());} return;}
        // Request code 1 is the VPN consent screen; the service starts only when consent was
        // given.
        if(requestCode==1){if(resultCode==RESULT_OK)launch();}
        if(requestCode==4&&resultCode==RESULT_OK&&data!=null){
            // Reads the picked document in 1024-byte chunks with a cap of 16384 bytes checked
            // before each write: a file of exactly 16384 bytes is accepted, 16385 is rejected. A
            // null stream throws without a message, so the notice shows the generic failure text.
            try(InputStream in=getContentResolver().openInputStream(data.getData())){
                if(in==null)throw new Exception();ByteArrayOutputStream out=new ByteArrayOutputStream();byte[]buffer=new byte[1024];int size;
                while((size=in.read(buffer))>=0){if(out.size()+size>16384)throw new Exception("Профиль слишком большой");out.write(buffer,0,size);}
                importConnection(ConnectionProfile.parse(out.toString("UTF-8")));
            }catch(Exception error){toast(error.getMessage());}
        }
    }
    /**
     * Back closes the speed page first and leaves the activity only from a normal page.
     */
    @Override public void onBackPressed() {
        if (speedVisible) select(0); else super.onBackPressed();
    }
    /**
     * Page ids are stored instead of indexes, and initialPage maps them back on recreation.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("page", PAGE_IDS[selected]);
        state.putBoolean("speedVisible", speedVisible);
        state.putBoolean("appsExpanded", appsRules.isExpanded());
        state.putBoolean("sitesExpanded", sitesRules.isExpanded());
        state.putBoolean("appsSectionOpen", appsRules.isSectionOpen());
        state.putBoolean("sitesSectionOpen", sitesRules.isSectionOpen());
        state.putBoolean("pullRefreshing", pullRefreshing);
        state.putLong("pullRevision", pullRevision);
        state.putBoolean("installPending", installPending);
    }
    /**
     * An automatic check is skipped while an install is pending, so it does not start a new check
     * during that install.
     */
    @Override protected void onStart() { super.onStart(); if (!installPending) UpdateManager.checkOnStart(this); }
    /**
     * Volume keys control the music stream, which is where the field sounds play.
     */
    @Override protected void onResume() {
        super.onResume(); setVolumeControlStream(AudioManager.STREAM_MUSIC);
        display.setRunning(true);
        // Coming back from the install-permission screen lets advanceInstall go on with the next
        // tick.
        if (awaitingPermission) {
            awaitingPermission = false;
        }
        // Starts the render loop; tick keeps posting itself until onPause removes it.
        handler.post(tick);
        // A pull still in progress gets its spinner back after the pause hid it.
        if (pullRefreshing) swipeRefresh.setRefreshing(true);
        UpdateManager.restoreAsync(this);
        UpdateJobService.schedule(this);
    }
    @Override protected void onDestroy() {
        handler.removeCallbacks(appsAutosave); handler.removeCallbacks(sitesAutosave);
        if (appPicker != null) appPicker.dismiss();
        fieldAudio.release();
        super.onDestroy();
    }
    /**
     * Drafts are flushed before the activity leaves the foreground; the spinner is hidden but
     * pullRefreshing is kept, so onResume can restore it.
     */
    @Override protected void onPause() {
        display.setRunning(false); fieldAudio.clearPending(); saveAppDraft(); saveSiteDraft();
        swipeRefresh.setRefreshing(false);
        handler.removeCallbacks(tick); super.onPause();
    }
    /**
     * Renders and reposts itself every 250 ms; onPause removing it ends the chain.
     */
    private final Runnable tick = new Runnable() { public void run(){ render(); handler.postDelayed(this,250); } };

    /** Power symbol: a partial ring around a central stroke. */
    private final class PowerMark extends Drawable {
        private final android.graphics.Paint paint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        PowerMark(int color) {
            paint.setColor(color);
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
        }
        @Override public int getIntrinsicWidth() { return dp(18); }
        @Override public int getIntrinsicHeight() { return dp(18); }
        /**
         * A 280° arc starting at -50° leaves an 80° gap centred on the top, and the stroke runs
         * from 1.3 radii above the centre down to the centre. With 18 dp bounds the radius is
         * about 6.1 dp.
         */
        @Override public void draw(android.graphics.Canvas canvas) {
            android.graphics.Rect bounds = getBounds();
            float centerX = bounds.exactCenterX(), centerY = bounds.exactCenterY();
            float radius = bounds.width() * 0.34f;
            canvas.drawArc(centerX - radius, centerY - radius, centerX + radius,
                    centerY + radius, -50f, 280f, false, paint);
            canvas.drawLine(centerX, centerY - radius * 1.3f, centerX, centerY, paint);
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(android.graphics.ColorFilter value) {
            paint.setColorFilter(value);
        }
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }

    /** Button that plays its field sound when clicked while enabled. */
    private final class FieldButton extends Button {
        private final int sound;
        FieldButton(int sound) {
            super(MainActivity.this);
            this.sound = sound;
            setSoundEffectsEnabled(false);
        }
        /**
         * The field sound plays only when the key is enabled; the system click was turned off in
         * the constructor.
         */
        @Override public boolean performClick() {
            if (isEnabled()) fieldAudio.play(sound);
            return super.performClick();
        }
    }

    /** Navigation icon plus its label, with an optional attention mark. */
    private final class AttentionButton extends ImageButton {
        private final String label;
        private final android.graphics.Paint mark = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        /**
         * Set by setExceptionsAttention; the red badge is drawn only while this is true.
         */
        boolean attention;

        AttentionButton(String label) {
            super(MainActivity.this);
            this.label = label;
            setSoundEffectsEnabled(false);
        }

        @Override public boolean performClick() {
            if (isEnabled()) fieldAudio.play(FieldTerminal.NAV);
            return super.performClick();
        }

        /**
         * The icon is drawn 6 dp higher to leave room for the label, whose baseline is 7 dp above
         * the bottom edge in the accent colour when selected. The attention badge is a 7 dp red
         * circle offset 14 dp right and up from the centre with a "!" in the body colour. The
         * shared paint's colour and size are set again on every draw because the badge branch
         * changes them.
         */
        @Override protected void onDraw(android.graphics.Canvas canvas) {
            canvas.save();
            canvas.translate(0, -dp(6));
            super.onDraw(canvas);
            canvas.restore();
            mark.setColor(isSelected() ? accent : ink);
            mark.setTypeface(Typeface.DEFAULT_BOLD);
            mark.setTextSize(dp(9));
            mark.setTextAlign(android.graphics.Paint.Align.CENTER);
            canvas.drawText(label, getWidth() / 2f, getHeight() - dp(7), mark);
            if (!attention) return;
            float centerX = getWidth() / 2f + dp(14);
            float centerY = getHeight() / 2f - dp(14);
            mark.setColor(SiteDraftEditor.ERROR);
            canvas.drawCircle(centerX, centerY, dp(7), mark);
            mark.setColor(FieldTerminal.BODY);
            mark.setTextSize(dp(11));
            canvas.drawText("!", centerX, centerY + dp(4), mark);
        }
    }

}
