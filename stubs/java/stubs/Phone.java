// The phone: stands for the Android system around the app under Robolectric. It boots the app from
// the launcher, runs the steps a person takes (README: the start command), starts the services the
// app starts, answers the system screens the app opens, shows notifications, runs scheduled jobs and
// prints the screen. Tests drive the app through it too.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dev.aldefen.app.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

public final class Phone {
    private static final List<String> NO_ARGUMENT = Arrays.asList("allow", "deny", "job", "back", "restart", "screen", "pull");
    public final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<String> log = new ArrayList<>();
    private Intent screen;
    private int startId, shots;

    /** Online on one validated Wi-Fi network whose DNS server is this machine, the app opened from the launcher. */
    public Phone() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network wifi = connectivity.getActiveNetwork();
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(connectivity).addNetwork(wifi, info);
        shadowOf(connectivity).setActiveNetworkInfo(info);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(wifi, capabilities);
        LinkProperties link = new LinkProperties();
        link.addDnsServer(InetAddress.getLoopbackAddress());
        shadowOf(connectivity).setLinkProperties(wifi, link);
        // The person using the phone lets the app post notifications.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class)).setup();
        pump();
    }

    public MainActivity activity() { return controller.get(); }

    /** Runs one step; its argument may be null for the steps that take none. */
    public void step(String name, String argument) throws Exception {
        switch (name) {
            case "tap": tap(argument); break;
            case "type": {
                int split = argument.indexOf('=');
                type(argument.substring(0, split), argument.substring(split + 1).replace("\\n", "\n"));
                break;
            }
            case "wait": waitFor(Double.parseDouble(argument)); break;
            case "open": controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(argument))); break;
            case "allow": answer(true); break;
            case "deny": answer(false); break;
            case "scan": scan(argument); break;
            case "pick": pick(new File(argument)); break;
            case "app": {
                int split = argument.indexOf('=');
                install(argument.substring(0, split), argument.substring(split + 1));
                break;
            }
            case "service": app.startService(new Intent(argument).setClassName(app, "dev.aldefen.app.TunnelService")); break;
            case "job": runJobs(); break;
            case "pull": pull(activity().getWindow().getDecorView()); break;
            case "back": back(); break;
            case "restart": controller.recreate(); break;
            case "screen": System.out.println(screen()); break;
            default: throw new IllegalArgumentException("unknown step: " + name);
        }
        pump();
    }

    public void tap(String text) throws Exception {
        for (View root : roots()) {
            View found = find(root, text);
            if (found != null) {
                while (!found.isClickable() && found.getParent() instanceof View) found = (View) found.getParent();
                if (!found.isEnabled()) throw new IllegalStateException("\"" + text + "\" is disabled");
                found.performClick();
                pump();
                return;
            }
        }
        for (StatusBarNotification posted : notifications()) {
            Notification notification = posted.getNotification();
            for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions)
                if (text.contentEquals(action.title)) { send(action.actionIntent); return; }
            if (text.contentEquals(notification.extras.getCharSequence(Notification.EXTRA_TITLE, ""))) {
                send(notification.contentIntent);
                if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                    app.getSystemService(NotificationManager.class).cancel(posted.getTag(), posted.getId());
                return;
            }
        }
        throw new IllegalStateException("nothing shown reads \"" + text + "\"");
    }

    private void send(PendingIntent intent) throws Exception {
        intent.send();
        pump();
    }

    public void type(String label, String value) {
        EditText field = field(label);
        field.requestFocus();
        field.setText(value);
        pump();
    }

    /** The shown edit field under the label LABEL or with the hint LABEL. */
    public EditText field(String label) {
        for (View root : roots()) {
            EditText field = field(root, label, new boolean[1]);
            if (field != null) return field;
        }
        throw new IllegalStateException("no field for \"" + label + "\"");
    }

    /** The app runs in real time while the main looper keeps pace with the clock. */
    public void waitFor(double seconds) throws Exception {
        long end = System.nanoTime() + (long) (seconds * 1e9), last = System.nanoTime();
        while (System.nanoTime() < end) {
            Thread.sleep(20);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            pump();
        }
    }

    /** Waits, at most the given seconds, until the screen shows the text. */
    public boolean waitForText(String text, double seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            if (screen().contains(text)) return true;
            waitFor(0.1);
        }
        return screen().contains(text);
    }

    private void answer(boolean allow) throws Exception {
        if (screen == null) throw new IllegalStateException("no system screen is open");
        Intent shown = screen;
        screen = null;
        log.add(allow ? "разрешено" : "отказано");
        if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(shown.getAction())) {
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(allow);
            controller.pause().resume();
        } else {
            if (allow) ShadowVpnService.setPrepareResult(null);
            shadowOf(activity()).receiveResult(shown, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
    }

    private void scan(String text) throws Exception {
        if (screen == null || screen.getComponent() == null) throw new IllegalStateException("the scanner is not open");
        Intent shown = screen;
        screen = null;
        // The capture screen that the app started opens, reads the code and closes with its result.
        @SuppressWarnings("unchecked") Class<? extends Activity> capture =
                (Class<? extends Activity>) Class.forName(shown.getComponent().getClassName());
        Robolectric.buildActivity(capture, shown).setup().pause().stop().destroy();
        shadowOf(activity()).receiveResult(shown, Activity.RESULT_OK, new Intent("com.google.zxing.client.android.SCAN")
                .putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
    }

    private void pick(File file) throws Exception {
        if (screen == null || !Intent.ACTION_OPEN_DOCUMENT.equals(screen.getAction()))
            throw new IllegalStateException("the document picker is not open");
        Intent shown = screen;
        screen = null;
        Uri uri = Uri.parse("content://phone.documents/" + Uri.encode(file.getName()));
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try { return new FileInputStream(file); } catch (Exception e) { throw new IllegalStateException(e); }
        });
        shadowOf(activity()).receiveResult(shown, Activity.RESULT_OK, new Intent().setData(uri));
    }

    public void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
    }

    /** Runs each scheduled job now, as JobScheduler does when its time comes, and waits for it to finish. */
    public void runJobs() throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            @SuppressWarnings("unchecked") ServiceController<? extends JobService> service = Robolectric.buildService(
                    (Class<? extends JobService>) Class.forName(job.getService().getClassName())).create();
            service.get().onStartJob(parameters(job.getId()));
            for (int i = 0; i < 300 && !shadowOf(service.get()).getIsJobFinished(); i++) waitFor(0.1);
            log.add("задание " + job.getId() + (shadowOf(service.get()).getIsJobFinished() ? " выполнено" : " не завершилось"));
            service.destroy();
            if (!job.isPeriodic()) scheduler.cancel(job.getId());
        }
    }

    /** JobParameters has no public constructor: the hidden one, with the job's id as its first int. */
    private static JobParameters parameters(int id) throws Exception {
        Constructor<?> widest = null;
        for (Constructor<?> constructor : JobParameters.class.getDeclaredConstructors())
            if (widest == null || constructor.getParameterCount() > widest.getParameterCount()) widest = constructor;
        Object[] values = new Object[widest.getParameterCount()];
        boolean idSet = false;
        for (int i = 0; i < values.length; i++) {
            Class<?> type = widest.getParameterTypes()[i];
            if (type == int.class) { values[i] = idSet ? 0 : id; idSet = true; }
            else if (type == boolean.class) values[i] = false;
            else if (type == long.class) values[i] = 0L;
            else if (type.isPrimitive()) values[i] = 0;
        }
        widest.setAccessible(true);
        return (JobParameters) widest.newInstance(values);
    }

    /** Pulls the screen down: the refresh layout's listener runs, as at the end of the gesture. */
    private static boolean pull(View view) {
        if (view instanceof SwipeRefreshLayout && view.isShown() && view.isEnabled()) {
            SwipeRefreshLayout layout = (SwipeRefreshLayout) view;
            layout.setRefreshing(true);
            ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
            return true;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (pull(((ViewGroup) view).getChildAt(i))) return true;
        return false;
    }

    private void back() {
        activity().onBackPressed();
        if (activity().isFinishing()) {
            controller.pause().stop().destroy();
            log.add("приложение закрыто");
        }
    }

    /** Lets posted work run, and does what the system does with what the app started. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) startService(intent);
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        services.entrySet().removeIf(entry -> {
            if (!shadowOf(entry.getValue().get()).isStoppedBySelf()) return false;
            entry.getValue().destroy();
            return true;
        });
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) started(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    public Service service(String simpleName) {
        ServiceController<? extends Service> service = services.get("dev.aldefen.app." + simpleName);
        return service == null ? null : service.get();
    }

    private void started(Intent intent) {
        if (intent.getComponent() != null && intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
            controller.newIntent(intent);
            log.add("открыто: NOx >" + (intent.getExtras() == null ? "" : " " + intent.getExtras().keySet()));
        } else if ("application/vnd.android.package-archive".equals(intent.getType())) {
            installer(intent.getData());
        } else {
            screen = intent;
            log.add("открыт системный экран: " + (intent.getComponent() != null ? intent.getComponent().getShortClassName()
                    : intent.getAction() != null ? intent.getAction() : "согласие на VPN"));
        }
    }

    /** The package installer reads the archive through the content URI it was handed. */
    private void installer(Uri uri) {
        String name = "?";
        long size = -1, read = 0;
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                size = cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE));
            }
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) >= 0; ) read += n;
            }
            log.add("установщик пакетов: " + uri + " — " + name + ", " + size + " Б, прочитано " + read + " Б");
        } catch (Exception e) {
            log.add("установщик пакетов: не удалось прочитать " + uri + ": " + e);
        }
    }

    public List<String> log() { return log; }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) roots.add(0, dialog.getWindow().getDecorView());
        if (!activity().isDestroyed()) roots.add(activity().getWindow().getDecorView());
        return roots;
    }

    private List<StatusBarNotification> notifications() {
        return Arrays.asList(app.getSystemService(NotificationManager.class).getActiveNotifications());
    }

    /** The shown view reading text, or with it as its description; null when there is none. */
    public static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) return view;
        if (view instanceof ViewGroup && !(view instanceof Spinner))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The edit field with that hint, or the first one after a label with that text. */
    private static EditText field(View view, String label, boolean[] afterLabel) {
        if (!view.isShown()) return null;
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            if (afterLabel[0] || (edit.getHint() != null && label.contentEquals(edit.getHint()))) return edit;
        } else if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            afterLabel[0] = true;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i), label, afterLabel);
                if (found != null) return found;
            }
        return null;
    }

    /** The printout: each shown view in order, open dialogs, notifications, the tunnel and what was started. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        List<View> roots = roots();
        for (int i = 0; i < roots.size(); i++) {
            out.append(i < roots.size() - 1 || activity().isDestroyed() ? "== диалог ==\n" : "== экран ==\n");
            print(roots.get(i), out);
        }
        for (StatusBarNotification posted : notifications()) {
            Notification notification = posted.getNotification();
            out.append("== уведомление: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" — ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (notification.actions != null) for (Notification.Action action : notification.actions)
                out.append(" [").append(action.title).append(']');
            out.append('\n');
        }
        if (service("TunnelService") != null && VpnBuilder.device != null)
            out.append("== VPN «").append(VpnBuilder.session).append("»: адреса ").append(VpnBuilder.addresses)
                    .append(", маршруты ").append(VpnBuilder.routes).append(", DNS ").append(VpnBuilder.dnsServers)
                    .append(", исключены ").append(VpnBuilder.excluded).append('\n');
        if (ShadowToast.getTextOfLatestToast() != null)
            out.append("== всплывающее сообщение: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        for (String line : log) out.append("== ").append(line).append('\n');
        return out.toString();
    }

    /** An edit field's label is the text printed just above it; its hint stands in brackets. */
    private static void print(View view, StringBuilder out) {
        if (!view.isShown()) return;
        String disabled = view.isEnabled() ? "" : " (недоступно)";
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            String value = edit.getText().toString();
            int variation = edit.getInputType() & InputType.TYPE_MASK_VARIATION;
            if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD) value = "•".repeat(value.length());
            String hint = edit.getHint() == null || edit.getHint().length() == 0 ? "" : "(" + edit.getHint() + ") ";
            out.append("  ✎ ").append(hint.replace("\n", "⏎"))
                    .append(value.replace("\n", "⏎")).append(disabled).append('\n');
        } else if (view instanceof CompoundButton) {
            out.append(((CompoundButton) view).isChecked() ? "  [x] " : "  [ ] ")
                    .append(((CompoundButton) view).getText()).append(disabled).append('\n');
        } else if (view instanceof Button) {
            out.append("  [ ").append(((Button) view).getText()).append(" ]").append(disabled).append('\n');
        } else if (view instanceof ImageButton) {
            out.append("  [ ").append(view.getContentDescription()).append(" ]").append(view.isSelected() ? " ◀" : "")
                    .append('\n');
        } else if (view instanceof Spinner) {
            out.append("  ▼ ").append(((Spinner) view).getSelectedItem()).append(disabled).append('\n');
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) out.append("  ").append(text.toString().replace("\n", "\n  ")).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Saves the activity's window as a PNG. */
    public File png() throws Exception {
        View root = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/phone/screen-" + (++shots) + ".png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The start command: java stubs.Phone STEP... */
    public static void main(String[] args) {
        System.setProperty("phone.steps", String.join("\u0000", args));
        Result result = new JUnitCore().run(PhoneRun.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static void run(String[] args) throws Exception {
        Phone phone = new Phone();
        for (int i = 0; i < args.length; i++) {
            if (args[i].isEmpty()) continue;
            String name = args[i], argument = NO_ARGUMENT.contains(name) || i + 1 >= args.length ? null : args[++i];
            System.out.println("> " + name + (argument == null ? "" : " " + argument));
            phone.step(name, argument);
        }
        System.out.print(phone.screen());
        System.out.println("снимок экрана: " + phone.png());
    }
}
