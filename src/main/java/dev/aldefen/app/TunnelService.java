/*
 * Runs the app's VPN tunnel as a foreground service and also hosts one-at-a-time diagnostic,
 * speed-test and update jobs. A start command snapshots the saved settings, opens a numbered
 * session and hands off to `connect` on the worker thread. `connect` resolves the server over the
 * physical network, configures the native layer, establishes the TUN interface and passes a
 * duplicate descriptor to `Mobile.startSession`. Each step compares its captured session number
 * with the live one under `sessionLock`, so work left over from an earlier session is dropped.
 * Disconnects are serialized on the `stops` executor, which tears the session down and may
 * immediately start a new one for a reconnect. `finishIfIdle` stops the service once nothing is
 * running, checking or stopping.
 */
package dev.aldefen.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import dev.aldefen.mobile.Mobile;
import dev.aldefen.mobile.Protector;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TunnelService extends VpnService {
    /**
     * Actions handled by `onStartCommand`; any other action, including a null intent, starts a
     * connection.
     */
    static final String STOP = "dev.aldefen.STOP";
    static final String CHECK = "dev.aldefen.CHECK";
    static final String RECONNECT = "dev.aldefen.RECONNECT";
    static final String SPEED_DIRECT = "dev.aldefen.SPEED_DIRECT";
    static final String SPEED_TUN = "dev.aldefen.SPEED_TUN";
    static final String SPEED_CANCEL = "dev.aldefen.SPEED_CANCEL";
    static final String UPDATE_CHECK = "dev.aldefen.UPDATE_CHECK";
    static final String UPDATE_DOWNLOAD = "dev.aldefen.UPDATE_DOWNLOAD";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Set by `beginConnectionLocked` and cleared only by the stop task or a failed connect with no
     * TUN; static so other components can read it.
     */
    static volatile boolean running;
    static volatile boolean stopping;
    /**
     * Set on the main thread before a job is queued and cleared in that job's finally block, so
     * job actions arriving meanwhile are dropped, not queued.
     */
    static volatile boolean checking;
    /**
     * True only after `Mobile.startSession` returned for the live session; health checks and jobs
     * use it to choose between checking the live session and a standalone run.
     */
    static volatile boolean nativeStarted;

    /**
     * Each executor is single-threaded: worker runs `connect`, health runs `checkHealth`, stops
     * serializes teardown and speed cancellation, jobs runs `perform`.
     */
    private final ScheduledExecutorService worker =
        Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService health =
        Executors.newSingleThreadScheduledExecutor();
    private final ExecutorService stops = Executors.newSingleThreadExecutor();
    private final ExecutorService jobs = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Guards `session`, `tun` and `restartRequested`, and makes compound checks of the volatile
     * flags atomic with the actions that depend on them.
     */
    private final Object sessionLock = new Object();
    private ParcelFileDescriptor tun;
    private volatile boolean destroyed;
    /**
     * Number from `Mobile.beginSession`, reset to 0 by the stop task; background work captures it
     * and gives up when it no longer matches.
     */
    private volatile long session;
    static volatile boolean reconnecting;
    /**
     * Signature of the settings snapshot the current connection was built from; emptied when the
     * tunnel ends without a restart.
     */
    static volatile String appliedExclusions = "";
    /**
     * Set by a RECONNECT request; the stop task reads it to begin a fresh connection after
     * teardown.
     */
    private boolean restartRequested;
    /**
     * Passes sockets opened by the native layer to `VpnService.protect` so they bypass the tunnel;
     * the long descriptor is narrowed to int.
     */
    private final Protector protector = new Protector() {
        @Override public boolean protect(long fd) {
            return TunnelService.this.protect((int)fd);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        // The channel must exist before `startForeground` posts its first notification.
        NotificationChannel c = new NotificationChannel(
            "connection", "VPN-подключение", NotificationManager.IMPORTANCE_LOW);
        getSystemService(NotificationManager.class).createNotificationChannel(c);
        try {
            Mobile.configureHistory(
                new File(getFilesDir(), "history.json").getAbsolutePath());
        } catch (Exception e) {
            // A history load failure is only recorded as a warning; the service still starts.
            Mobile.recordEvent("warning", "Не удалось загрузить историю");
        }
        // First check after 30 s, then 30 s after each check finishes, for the service's lifetime.
        health.scheduleWithFixedDelay(this::checkHealth, 30, 30, TimeUnit.SECONDS);
    }

    /**
     * Called both bare and from blocks already holding `sessionLock`; Java monitors are reentrant,
     * so nesting is fine.
     */
    private boolean current(long value) {
        synchronized (sessionLock) {
            return !destroyed && !stopping && running && session == value;
        }
    }

    /**
     * Test and update share one lock hold, so a stop cannot slip in and have its state overwritten
     * by a stale result.
     */
    private void updateCurrent(long value, String state, String message) {
        synchronized (sessionLock) {
            if (current(value)) update(state, message);
        }
    }

    /**
     * Reads the session under the lock but runs the possibly blocking `Mobile.check` outside it.
     * The outcome is shown only if that session is still current.
     */
    void checkHealth() {
        long value;
        synchronized (sessionLock) {
            if (!nativeStarted || checking || stopping || destroyed) return;
            value = session;
        }
        try {
            Mobile.check();
            updateCurrent(value, "connected",
                "Подключено — TCP, UDP и DNS через сервер");
        } catch (Exception e) {
            updateCurrent(value, "degraded",
                "Связь нестабильна: проверка сервера не прошла. " +
                "Туннель остаётся включённым; повторная проверка через 30 секунд.");
        }
    }

    /**
     * Cancel, stop and reconnect are handled before the stopping/destroyed guard and before
     * `startForeground`, so they work during teardown.
     */
    @Override public int onStartCommand(Intent intent, int flags, int id) {
        String action = intent == null ? null : intent.getAction();
        if (SPEED_CANCEL.equals(action)) {
            synchronized (sessionLock) {
                // Routed through `stops` so it runs off the main thread and after any queued
                // teardown; skipped once `stops` is shut down, where `execute` would throw.
                if (!destroyed && !stops.isShutdown())
                    stops.execute(Mobile::cancelSpeed);
            }
            return running ? START_STICKY : START_NOT_STICKY;
        }
        if (STOP.equals(action)) {
            requestDisconnect(true);
            return START_NOT_STICKY;
        }
        if (RECONNECT.equals(action)) {
            synchronized (sessionLock) {
                // Ignored without a live tunnel, or when a restart is already pending, so repeated
                // RECONNECT intents coalesce into one restart.
                if (destroyed || stopping || !running || restartRequested)
                    return running ? START_STICKY : START_NOT_STICKY;
                restartRequested = true;
                reconnecting = true;
            }
            // `false` leaves `restartRequested` set, so the stop task reconnects instead of
            // staying down.
            requestDisconnect(false);
            return START_STICKY;
        }
        synchronized (sessionLock) {
            if (stopping || destroyed) return START_NOT_STICKY;
        }
        startForeground(
            NOTIFICATION_ID,
            notification(running
                ? "Подключение активно"
                : "Выполнение операции…"));
        if (CHECK.equals(action) || SPEED_DIRECT.equals(action)
            || SPEED_TUN.equals(action) || UPDATE_CHECK.equals(action)
            || UPDATE_DOWNLOAD.equals(action)) {
            // For example, CHECK sent while SPEED_TUN is still running is discarded.
            if (!checking) {
                checking = true;
                long value = session;
                jobs.execute(() -> {
                    try {
                        perform(action, value);
                    } finally {
                        checking = false;
                        // In finally so that, without a tunnel, the service stops once the job
                        // ends even if it threw.
                        finishIfIdle();
                    }
                });
            }
            return running ? START_STICKY : START_NOT_STICKY;
        }
        synchronized (sessionLock) {
            // The `running` test and `beginConnectionLocked` share one lock hold, so two quick
            // start commands cannot both begin a connection.
            if (running) return START_STICKY;
            beginConnectionLocked();
        }
        return START_STICKY;
    }

    /**
     * Caller must hold `sessionLock`. The frozen snapshot is what `connect` reads, so later edits
     * to saved settings do not affect this attempt.
     */
    private void beginConnectionLocked() {
        SecretStore snapshot = new SecretStore(this).freeze();
        running = true;
        nativeStarted = false;
        appliedExclusions = snapshot.signature();
        session = Mobile.beginSession();
        long value = session;
        update("connecting", "Подключение…");
        worker.execute(() -> connect(value, snapshot));
    }

    /**
     * Skips VPN networks and those without internet. It returns the first validated network,
     * otherwise the last candidate seen. Example: [cellular unvalidated, Wi-Fi validated] gives
     * Wi-Fi; with neither validated it gives the later one.
     */
    private Network physicalNetwork() throws Exception {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        Network best = null;
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities c = cm.getNetworkCapabilities(n);
            if (c == null || !c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                || c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
            best = n;
            if (c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) break;
        }
        if (best == null) throw new Exception("Нет доступной исходной сети");
        return best;
    }

    /**
     * Rejects anything but an https URL with a host. A non-empty bootstrap address is returned
     * without any lookup. Otherwise the host is resolved through the physical network, bypassing
     * the tunnel's DNS. The first address containing a dot is preferred; for [IPv6, IPv4] the IPv4
     * one is returned.
     */
    private String resolve(String endpoint, String bootstrap) throws Exception {
        URI uri = new URI(endpoint);
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null)
            throw new Exception("Сначала сохраните адрес сервера");
        if (!bootstrap.isEmpty()) return bootstrap;
        InetAddress[] addresses = physicalNetwork().getAllByName(uri.getHost());
        if (addresses.length == 0) throw new Exception("Не найден адрес сервера");
        for (InetAddress address : addresses)
            if (address.getHostAddress().contains(".")) return address.getHostAddress();
        return addresses[0].getHostAddress();
    }

    /**
     * Prefers an IPv4 server of the physical network, then any address without a `%` scope suffix.
     * The fixed fallback is used when none qualifies or link properties are null.
     */
    private String directDNS() throws Exception {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        LinkProperties props = cm.getLinkProperties(physicalNetwork());
        if (props != null) {
            for (InetAddress dns : props.getDnsServers())
                if (dns.getHostAddress().contains(".")) return dns.getHostAddress();
            for (InetAddress dns : props.getDnsServers())
                if (!dns.getHostAddress().contains("%")) return dns.getHostAddress();
        }
        return "1.1.1.1";
    }

    /**
     * The DNS lookup runs outside the lock, while `Mobile.configure` runs inside it, so a
     * superseded session is never configured; `false` tells callers to stop.
     */
    private boolean configureCurrent(SecretStore source, String address,
                                     long value) throws Exception {
        String configuration = source.nativeConfig(address, directDNS());
        synchronized (sessionLock) {
            if (value != session || stopping || destroyed) return false;
            Mobile.configure(configuration);
            return true;
        }
    }

    private void connect(long value, SecretStore source) {
        try {
            if (!current(value)) return;
            // Checked before any network work, so a missing or short token fails immediately.
            if (source.token().length() < 32)
                throw new Exception("Сначала сохраните ключ доступа");
            String address = resolve(source.endpoint(), source.bootstrap());
            if (!current(value) || !configureCurrent(source, address, value)) return;
            // Default routes for both IPv4 and IPv6 send all traffic and DNS into the tunnel; the
            // descriptor is non-blocking.
            VpnService.Builder builder = new Builder()
                .setSession("NOx >")
                .setMtu(1280)
                .addAddress("10.89.0.2", 32)
                .addRoute("0.0.0.0", 0)
                .addAddress("fd89:6d79:7670::2", 128)
                .addRoute("::", 0)
                .addDnsServer("198.18.0.1")
                .addDnsServer("fd89:6d79:7670::1")
                .setBlocking(false);
            // One package per line, blank lines ignored; listing this app's own package aborts the
            // connection with an error.
            for (String line : source.apps().split("[\\r\\n]+")) {
                String pkg = line.trim();
                if (pkg.isEmpty()) continue;
                if (pkg.equals(getPackageName())) throw new Exception(
                    "Сам NOx > нельзя добавить в исключения");
                builder.addDisallowedApplication(pkg);
            }
            builder.setConfigureIntent(PendingIntent.getActivity(
                this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE));
            ParcelFileDescriptor local;
            // Establishing under the lock means a stop cannot run between the check and assigning
            // `tun`. `tun` stays owned by the service until the stop task closes it.
            synchronized (sessionLock) {
                if (!current(value)) return;
                ParcelFileDescriptor established = builder.establish();
                if (established == null) throw new Exception(
                    "Android не разрешил VPN-подключение");
                tun = established;
                local = ParcelFileDescriptor.dup(established.getFileDescriptor());
            }
            // The duplicate is closed when `startSession` returns or throws, leaving `tun` open.
            try (ParcelFileDescriptor duplicate = local) {
                if (!current(value)) return;
                Mobile.startSession(duplicate.getFd(), source.endpoint(),
                    source.token(), address, protector, value);
            }
            synchronized (sessionLock) {
                if (current(value)) {
                    nativeStarted = true;
                    update("connected",
                        "Подключено — TCP, UDP и DNS через сервер");
                }
            }
        } catch (Exception e) {
            synchronized (sessionLock) {
                if (!current(value)) return;
                // Once TUN exists, the session stays running and routes keep blocking traffic
                // until the user disconnects. Without TUN, `running` is cleared and the service
                // may stop.
                if (tun != null) {
                    update("blocked", "Ошибка подключения. Трафик заблокирован " +
                        "до отключения. " + safe(e));
                    return;
                }
                running = false;
                update("error", "Не подключено: " + safe(e));
                finishIfIdle();
            }
        }
    }

    private void perform(String action, long value) {
        try {
            boolean update = UPDATE_CHECK.equals(action)
                || UPDATE_DOWNLOAD.equals(action);
            // Update actions skip the session test because they do not use the tunnel; they
            // resolve the update endpoint instead.
            if (!update && (value != session || stopping || destroyed)) return;
            SecretStore source = new SecretStore(this);
            String address = resolve(update ? source.updateEndpoint()
                : source.endpoint(), source.bootstrap());
            if (update) {
                AtomicBoolean ignored = new AtomicBoolean();
                UpdateManager.refresh(this, address, protector,
                    ignored, ignored);
                return;
            }
            if (value != session || stopping || destroyed) return;
            if (CHECK.equals(action)) {
                if (value != session || stopping) return;
                Mobile.recordEvent("info",
                    "Начата диагностика транспорта");
                // With a live native session the existing connection is checked; otherwise the
                // native layer is configured and a standalone diagnosis runs.
                if (nativeStarted) {
                    Mobile.check();
                } else {
                    if (!configureCurrent(source, address, value)) return;
                    Mobile.diagnose(source.endpoint(), source.token(),
                        address, protector);
                }
                // Success is recorded only if the session is unchanged, so a result from a
                // finished tunnel is not reported.
                synchronized (sessionLock) {
                    if (value != session || stopping || destroyed) return;
                    Mobile.recordEvent("info",
                        "Диагностика: TLS 1.3, транспорт и авторизация в порядке");
                }
                return;
            }
            // Only SPEED_TUN selects "tun"; SPEED_DIRECT gives "direct". Configuration is needed
            // only when no native session is running.
            String mode = SPEED_TUN.equals(action) ? "tun" : "direct";
            if (nativeStarted || configureCurrent(source, address, value))
                Mobile.speed(source.endpoint(), source.token(), address,
                    mode, protector);
        } catch (Exception e) {
            // Update failures are stored on `UpdateManager`; other failures are reported only for
            // the session that started them.
            if (action.startsWith("dev.aldefen.UPDATE"))
                UpdateManager.error = safe(e);
            else synchronized (sessionLock) {
                if (value != session || stopping || destroyed) return;
                if (CHECK.equals(action))
                    Mobile.diagnosticFailure(safe(e));
                else Mobile.recordEvent("error", "Замер: " + safe(e));
            }
        }
    }

    /**
     * Turns an exception into user-facing text: resolver failures and null messages get fixed
     * texts, others pass through unchanged.
     */
    private String safe(Exception e) {
        if (e instanceof UnknownHostException)
            return "Не удалось разрешить домен сервера";
        if (e.getMessage() == null)
            return "Проверьте сеть и настройки сервера";
        return e.getMessage();
    }

    /**
     * Tapping opens `MainActivity`; the disconnect action sends STOP back here. Distinct request
     * codes 0 and 1 keep the two pending intents separate.
     */
    private Notification notification(String text) {
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent content = PendingIntent.getActivity(
            this, 0, open, PendingIntent.FLAG_IMMUTABLE);
        Intent stop = new Intent(this, TunnelService.class).setAction(STOP);
        PendingIntent stopIntent = PendingIntent.getService(
            this, 1, stop, PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "connection")
            .setContentTitle("NOx >")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_stat_aldefen)
            .setContentIntent(content)
            .setOngoing(true)
            .addAction(new Notification.Action.Builder(
                null, "Отключиться", stopIntent).build())
            .build();
    }

    /**
     * Sends the state to the native layer and replaces the single notification that shares
     * `NOTIFICATION_ID`.
     */
    private void update(String state, String message) {
        Mobile.setState(state, message);
        getSystemService(NotificationManager.class)
            .notify(NOTIFICATION_ID, notification(message));
    }

    /**
     * Posted to the main thread, with conditions tested again when it runs, so a connection or job
     * started meanwhile keeps the service alive.
     */
    private void finishIfIdle() {
        main.post(() -> {
            synchronized (sessionLock) {
                if (!destroyed && !running && !checking && !stopping) {
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                }
            }
        });
    }

    private void requestDisconnect(boolean userInitiated) {
        synchronized (sessionLock) {
            // A user stop or destruction cancels any pending reconnect; an internal reconnect
            // keeps it.
            if (userInitiated || destroyed) {
                restartRequested = false;
                reconnecting = false;
            }
            // A second request while a stop is in progress does nothing.
            if (stopping || stops.isShutdown()) return;
            stopping = true;
            long value = session;
            boolean wasRunning = running;
            nativeStarted = false;
            Mobile.setState("stopping", "Отключение…");
            stops.execute(() -> {
                Mobile.cancelSession(value);
                ParcelFileDescriptor local;
                // Taking and nulling `tun` under the lock means `connect`'s failure path and
                // `onDestroy` no longer see a descriptor being closed.
                synchronized (sessionLock) { local = tun; tun = null; }
                if (local != null) try { local.close(); } catch (Exception ignored) {}
                Mobile.cancelSpeed();
                Mobile.stopSession(value);
                synchronized (sessionLock) {
                    running = false;
                    stopping = false;
                    session = 0;
                    // A connection that was running ends its session; otherwise only a user stop
                    // sets the plain disconnected state.
                    if (wasRunning) {
                        Mobile.endSession();
                    } else if (userInitiated) {
                        Mobile.setState("disconnected", "Отключено");
                    }
                    // A job that is still running keeps the service in the foreground, so its
                    // notification text is replaced.
                    if (checking && !destroyed)
                        getSystemService(NotificationManager.class).notify(
                            NOTIFICATION_ID,
                            notification("Туннель отключён"));
                    boolean restart = restartRequested && !destroyed;
                    restartRequested = false;
                    reconnecting = false;
                    // The restart happens in the same lock hold that cleared the old state, so no
                    // start command can interleave.
                    if (restart) beginConnectionLocked();
                    else appliedExclusions = "";
                }
                finishIfIdle();
            });
        }
    }

    /**
     * Revocation by the system is treated like a user stop, so no reconnect follows.
     */
    @Override public void onRevoke() { requestDisconnect(true); }

    /**
     * `destroyed` is set first so pending work bails out and the stop task cannot restart.
     * `shutdown` still lets the queued stop task finish, while the other executors are
     * interrupted.
     */
    @Override public void onDestroy() {
        synchronized (sessionLock) {
            destroyed = true;
            if (running || session != 0 || tun != null) {
                requestDisconnect(false);
            } else if (!stopping) {
                stops.execute(Mobile::cancelSpeed);
            }
            stops.shutdown();
        }
        health.shutdownNow();
        worker.shutdownNow();
        jobs.shutdownNow();
        super.onDestroy();
    }
}
