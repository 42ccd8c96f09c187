/*
 * Polls a fixed HTTPS origin for release metadata while the activity is in the foreground, and
 * offers a dialog when the advertised version code is newer than the installed one. If the user
 * accepts, it streams the APK into a PackageInstaller session and checks its length and SHA-256
 * before committing. Network work runs on short-lived background threads, and every shared field
 * except closed is read and written on the main looper through the Handler. The install result
 * comes back as a broadcast carrying a per-instance random action, which either opens the system
 * confirmation screen or clears the installing flag. The owner must call resume and pause with the
 * activity lifecycle, and close once when done.
 */
package com.telnotra.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class AppUpdates {
    /** Release server; the system property updates.origin, if set, replaces it. */
    private static final String ORIGIN = "https://updates.example";

    private static final long POLL_MS = 5L * 60L * 1000L;
    /**
     * Upper bound on the advertised APK size (1 GiB); Release.parse rejects anything larger.
     */
    private static final long MAX_BYTES = 1024L * 1024L * 1024L;

    private static final class Release {
        int version;
        String name;
        String path;
        long size;
        String sha256;

        /**
         * Any missing or mistyped key makes the JSON getters throw; after that, every field is
         * validated. The path must be exactly the name built from version_name, so "1.2-preview"
         * needs "/downloads/TelnoTra-1.2-preview.apk". Because the name allows only digits,
         * dots and an optional "-preview", the path cannot hold other segments. The hash must be 64
         * lowercase hex characters, the same form that hex() produces.
         */
        static Release parse(JSONObject json) throws Exception {
            Release release = new Release();
            release.version = json.getInt("version_code");
            release.name = json.getString("version_name");
            release.path = json.getString("apk_path");
            release.size = json.getLong("size");
            release.sha256 = json.getString("sha256");
            if (
                release.version <= 0
                    || !release.name.matches("[0-9.]+(-preview)?")
                    || !release.path.equals("/downloads/TelnoTra-" + release.name + ".apk")
                    || release.size <= 0
                    || release.size > MAX_BYTES
                    || !release.sha256.matches("[0-9a-f]{64}")
            ) {
                throw new IOException("Invalid APK release");
            }
            return release;
        }
    }

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The same Runnable is both posted and removed, so removeCallbacks(poll) cancels exactly the
     * pending check.
     */
    private final Runnable poll = this::check;
    private final String resultAction;
    private boolean foreground;
    private boolean checking;
    /**
     * Set from the start of a download until a final install broadcast, a download failure or a
     * failure to launch the installer; check() does nothing while it is set.
     */
    private boolean installing;
    /**
     * Highest version already offered, so tapping the negative button does not re-prompt on every
     * poll; failures reset it to 0 so the same release can be offered again.
     */
    private int offeredVersion;
    /**
     * Release waiting for the user to return from the unknown-sources settings screen; consumed in
     * resume().
     */
    private Release permissionPending;
    /**
     * Confirmation intent that arrived while paused, shown on the next resume().
     */
    private Intent confirmationPending;
    /**
     * Volatile because the download thread reads it while close() sets it on the main thread.
     */
    private volatile boolean closed;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!resultAction.equals(intent.getAction())) return;
            int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE
            );
            // This status carries the system confirmation intent; installing stays true while the
            // user decides, and a later broadcast with the final status clears it. If the extra is
            // absent, control falls through and clears installing without a message.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirmation != null) {
                    if (foreground) showConfirmation(confirmation);
                    else confirmationPending = confirmation;
                    return;
                }
            } else if (status != PackageInstaller.STATUS_SUCCESS) {
                showMessage(
                    "Обновление не установлено. Можно повторить при следующем запуске."
                );
            }
            installing = false;
        }
    };

    AppUpdates(Activity activity) {
        this.activity = activity;
        // The random suffix makes the action unique to this instance, so broadcasts meant for
        // another instance's sessions don't match the filter.
        resultAction = activity.getPackageName() + ".INSTALL_UPDATE_RESULT." + UUID.randomUUID();
        IntentFilter filter = new IntentFilter(resultAction);
        // From API 33 an export flag is required; RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
    }

    static long installedVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                context.getPackageName(),
                0
            );
            // If the lookup fails, Long.MAX_VALUE makes every release look old, so no dialog is
            // shown.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
        } catch (Exception ignored) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Order matters: a pending confirmation is shown first, then a pending permission result is
     * handled, and check() runs last. It returns early if download() has just set installing.
     */
    void resume() {
        foreground = true;
        if (confirmationPending != null) {
            Intent confirmation = confirmationPending;
            confirmationPending = null;
            showConfirmation(confirmation);
        }
        if (permissionPending != null) {
            Release release = permissionPending;
            permissionPending = null;
            if (canInstall()) download(release);
            else showMessage("Разреши установку обновлений для Epoch of Rifts.");
        }
        check();
    }

    void pause() {
        foreground = false;
        // Only the scheduled poll is cancelled; an in-flight check thread still finishes, and its
        // posted result returns early because foreground is false.
        handler.removeCallbacks(poll);
    }

    void close() {
        closed = true;
        pause();
        // Must run only once, since unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        activity.unregisterReceiver(receiver);
    }

    private boolean canInstall() {
        // Before API 26 there is no per-app install permission to grant.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || activity.getPackageManager().canRequestPackageInstalls();
    }

    private void check() {
        if (!foreground || checking || installing) return;
        // Removes any queued poll so a second check cannot start while this one runs.
        handler.removeCallbacks(poll);
        checking = true;
        new Thread(() -> {
            Release release = null;
            HttpURLConnection connection = null;
            try {
                connection = connect("/android-client-release.json");
                try (InputStream input = connection.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] chunk = new byte[1024];
                    int count;
                    while ((count = input.read(chunk)) != -1) {
                        // Caps the metadata at 8192 bytes; the test runs before writing, so the
                        // buffer never exceeds the cap.
                        if (body.size() + count > 8192) throw new IOException("Release metadata too large");
                        body.write(chunk, 0, count);
                    }
                    release = Release.parse(new JSONObject(
                        new String(body.toByteArray(), StandardCharsets.UTF_8)
                    ));
                }
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
            // Any failure above leaves release null, which is treated as no update; the copy is
            // effectively final so the lambda can capture it.
            Release latest = release;
            handler.post(() -> {
                checking = false;
                if (!foreground || activity.isFinishing() || activity.isDestroyed()) return;
                // The next poll is scheduled before the version tests, so polling continues
                // whether or not a dialog appears; while paused nothing is scheduled, and resume()
                // restarts it.
                handler.postDelayed(poll, POLL_MS);
                if (latest == null
                    || latest.version <= installedVersion(activity)
                    || latest.version <= offeredVersion
                ) return;
                offeredVersion = latest.version;
                // The size is rounded up to whole MB: 1,048,577 bytes gives (1,048,577 +
                // 1,048,575) / 1,048,576 = 2.
                new AlertDialog.Builder(activity)
                    .setTitle("Доступно обновление")
                    .setMessage(
                        "Версия " + latest.name + " · "
                            + ((latest.size + (1024 * 1024 - 1)) / (1024 * 1024)) + " МБ"
                    )
                    .setNegativeButton("Позже", null)
                    .setPositiveButton("Скачать и установить", (dialog, which) -> start(latest))
                    .show();
            });
        }, "epoch-release-check").start();
    }

    private void start(Release release) {
        if (canInstall()) {
            download(release);
            return;
        }
        // Kept so that resume() can continue the download after the user returns from settings.
        permissionPending = release;
        try {
            activity.startActivity(new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())
            ));
        } catch (RuntimeException ignored) {
            // Reached when no activity handles the settings intent; clearing the field stops
            // resume() from acting on it.
            permissionPending = null;
            showMessage("Открой настройки Android и разреши установку для Epoch of Rifts.");
        }
    }

    private void download(Release release) {
        if (installing) return;
        installing = true;
        showMessage("Загружаем обновление. Можно продолжать игру.");
        new Thread(() -> {
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            int sessionId = -1;
            HttpURLConnection connection = null;
            try {
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL
                );
                params.setAppPackageName(activity.getPackageName());
                params.setSize(release.size);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From API 31, this makes the installer ask the user to confirm instead of
                    // updating silently.
                    params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
                }
                // The session is created before connecting, so a failure at any later step reaches
                // the catch block, which abandons it.
                sessionId = installer.createSession(params);
                connection = connect(release.path);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                    try (
                        InputStream input = connection.getInputStream();
                        OutputStream output = session.openWrite("base.apk", 0, release.size)
                    ) {
                        byte[] buffer = new byte[64 * 1024];
                        long written = 0;
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            // Checked on every chunk so that close() stops a running download.
                            if (closed) throw new IOException("Activity closed");
                            written += count;
                            // Stops as soon as the stream exceeds the declared size, before the
                            // extra bytes reach the session.
                            if (written > release.size) throw new IOException("APK larger than expected");
                            digest.update(buffer, 0, count);
                            output.write(buffer, 0, count);
                        }
                        // The length and the digest of exactly the bytes written must both match
                        // before the data is synced and committed.
                        if (written != release.size || !hex(digest.digest()).equals(release.sha256)) {
                            throw new IOException("APK checksum mismatch");
                        }
                        session.fsync(output);
                    }
                    // The write streams must be closed before the session can be committed.
                    if (closed) throw new IOException("Activity closed");
                    // setPackage keeps the result broadcast inside this app. The session id is the
                    // request code, so each session gets its own PendingIntent. From API 31 the
                    // PendingIntent is mutable so the installer can add its status extras.
                    Intent result = new Intent(resultAction).setPackage(activity.getPackageName());
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        flags |= PendingIntent.FLAG_MUTABLE;
                    }
                    session.commit(PendingIntent.getBroadcast(activity, sessionId, result, flags)
                        .getIntentSender());
                }
            } catch (Exception ignored) {
                if (sessionId >= 0) {
                    try {
                        installer.abandonSession(sessionId);
                    } catch (RuntimeException ignoredToo) {
                    }
                }
                // The failure path runs on the main thread, resets installing and offeredVersion
                // so the release can be offered again, and reschedules the poll if in the
                // foreground.
                handler.post(() -> {
                    installing = false;
                    offeredVersion = 0;
                    showMessage("Не удалось скачать обновление. Попробуем при следующей проверке.");
                    if (foreground) {
                        handler.removeCallbacks(poll);
                        handler.postDelayed(poll, POLL_MS);
                    }
                });
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "epoch-apk-download").start();
    }

    private void showConfirmation(Intent confirmation) {
        try {
            activity.startActivity(confirmation);
        } catch (RuntimeException ignored) {
            // If the installer screen cannot open, state is reset as for a download failure.
            installing = false;
            offeredVersion = 0;
            showMessage("Не удалось открыть установщик. Повтори при следующей проверке.");
        }
    }

    private void showMessage(String text) {
        // Skips the toast once the activity is destroyed, since a background result can arrive
        // late.
        if (!activity.isDestroyed()) Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    private static HttpURLConnection connect(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
            System.getProperty("updates.origin", ORIGIN) + path
        ).openConnection();
        connection.setUseCaches(false);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(20000);
        // Redirects are not followed, so any 3xx fails the 200 test and every request stays on
        // the origin.
        connection.setInstanceFollowRedirects(false);
        // getResponseCode sends the request; on any status other than 200 the connection is closed
        // and an exception is thrown, so callers only receive a readable connection.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("Unexpected release response");
        }
        return connection;
    }

    private static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder(bytes.length * 2);
        // Masking with 0xff maps a signed byte to 0..255, so -1 becomes "ff"; the lowercase output
        // matches the format required by Release.parse.
        for (byte value : bytes) output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return output.toString();
    }
}
