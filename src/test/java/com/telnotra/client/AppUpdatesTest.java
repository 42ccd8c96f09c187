package com.telnotra.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
    private static final String PACKAGE = "com.telnotra.client";
    /**
     * The updater's result receiver listens for an action starting with this prefix; the first
     * test checks that some suffix follows it.
     */
    private static final String RESULT_PREFIX = PACKAGE + ".INSTALL_UPDATE_RESULT.";
    /**
     * Idling the main looper for this span is how the tests bring on the next check.
     */
    private static final Duration POLL = Duration.ofMinutes(5);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application application = RuntimeEnvironment.getApplication();
    private final List<Process> servers = new ArrayList<>();
    /** Session ids reported finished by the installer, as +id when committed, -id when abandoned. */
    private final List<Integer> finished = new ArrayList<>();
    private File apk;

    @Before
    public void setUp() {
        // Nothing listens on port 1, so a test that starts no stand-in sees the server down.
        System.setProperty("updates.origin", "http://127.0.0.1:1");
        // The callback runs on a main-looper handler, so finished only grows while a test idles
        // that looper, as waitFor does.
        application.getPackageManager().getPackageInstaller().registerSessionCallback(
            new PackageInstaller.SessionCallback() {
                @Override public void onCreated(int sessionId) {}
                @Override public void onBadgingChanged(int sessionId) {}
                @Override public void onActiveChanged(int sessionId, boolean active) {}
                @Override public void onProgressChanged(int sessionId, float progress) {}
                @Override public void onFinished(int sessionId, boolean success) {
                    // The tests read a positive entry as committed and a negative one as
                    // abandoned.
                    finished.add(success ? sessionId : -sessionId);
                }
            },
            new Handler(Looper.getMainLooper())
        );
    }

    @After
    public void tearDown() throws InterruptedException {
        // The updater's threads end within their own test: a late result would reach the next
        // test's main looper and act on this test's activity there.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
            .noneMatch(thread -> thread.getName().startsWith("epoch-")));
        // Servers are stopped only after the updater's threads have ended, so no thread is still
        // talking to one.
        for (Process server : servers) server.destroy();
        // Clearing the property keeps an origin from leaking into later tests in the same JVM.
        System.clearProperty("updates.origin");
    }

    /** Starts the release-server stand-in and returns its origin. */
    private String serve(int versionCode, String versionName) throws Exception {
        apk = folder.newFile("TelnoTra-" + versionName + ".apk");
        // One byte over a mebibyte (1048577 bytes); the offer test expects this shown as 2 МБ.
        byte[] bytes = new byte[1024 * 1024 + 1];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31);
        Files.write(apk.toPath(), bytes);
        // Port 0 lets the OS pick a free port. The stub path is relative to the working directory,
        // and the child's stderr goes to the test output.
        Process server = new ProcessBuilder(
            System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java", "0",
            String.valueOf(versionCode), versionName, apk.getPath()
        ).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        servers.add(server);
        String origin = new BufferedReader(new InputStreamReader(
            server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        // Each call overwrites the property, so with several servers the last one started wins
        // unless a test sets the property itself.
        System.setProperty("updates.origin", origin);
        return origin;
    }

    /** Idles the main looper until the condition holds, failing after thirty seconds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (true) {
            // Due main-looper tasks run before each test of the condition, so results posted from
            // background threads are handled here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The deadline is checked only after the condition, so a condition met on the final
            // pass still succeeds.
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(10);
        }
    }

    /** Waits until a check has ended: its result schedules the next poll. */
    private static void waitForCheck() throws InterruptedException {
        // A zero time means nothing is scheduled; a nonzero one means the finished check has
        // posted the next poll.
        waitFor(() -> !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
    }

    private static AlertDialog waitForOffer() throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets the click's effects, such as a toast or started activity, land before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<MainActivity> launch() {
        // setup carries the activity through create, start and resume, so the updater is resumed
        // on return.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private void setCanInstall(boolean allowed) {
        shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    /** The install-result action that the running updater registered, or null. */
    private String resultAction() {
        // Returns the full action of the first registered filter with the prefix, suffix included.
        for (ShadowApplication.Wrapper wrapper : shadowOf(application).getRegisteredReceivers()) {
            IntentFilter filter = wrapper.getIntentFilter();
            for (int i = 0; i < filter.countActions(); i++) {
                if (filter.getAction(i).startsWith(RESULT_PREFIX)) return filter.getAction(i);
            }
        }
        return null;
    }

    private void sendResult(int status, Intent confirmation) {
        Intent result = new Intent(resultAction()).setPackage(PACKAGE)
            .putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (confirmation != null) result.putExtra(Intent.EXTRA_INTENT, confirmation);
        application.sendBroadcast(result);
        // The receiver runs during this idle, so callers can assert right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainActivityDrivesUpdaterThroughItsLifecycle() {
        ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).create();
        // After create alone the receiver is already registered.
        String action = resultAction();
        assertTrue(action != null && action.length() > RESULT_PREFIX.length());
        // The tests treat version code 1 as installed, so serve(1, ...) is not a newer release.
        assertEquals(1, AppUpdates.installedVersion(controller.get()));
        controller.start().resume().pause().resume().pause().stop();
        // Pause and resume cycles keep the same receiver and action.
        assertEquals(action, resultAction());
        controller.destroy();
        assertNull(resultAction());
    }

    @Test
    public void offersNewerReleaseAndNotAgainAfterLater() throws Exception {
        serve(2, "2.0");
        launch();
        AlertDialog dialog = waitForOffer();
        assertEquals("Доступно обновление", shadowOf(dialog).getTitle().toString());
        assertEquals("Версия 2.0 · 2 МБ", shadowOf(dialog).getMessage().toString());
        assertEquals("Позже", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(
            "Скачать и установить",
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString()
        );
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        // After Later, the next poll runs and finishes, but the shown-dialog count stays at one,
        // so the same release is not offered again.
        shadowOf(Looper.getMainLooper()).idleFor(POLL);
        waitForCheck();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void offersNothingOldInvalidMissingOrUnreachable() throws Exception {
        // Not newer than the installed version code 1; a name that Release.parse rejects; a 404;
        // the server down.
        String[] origins = {
            serve(1, "1.0-preview"),
            serve(2, "2.0-beta"),
            serve(2, "2.0-preview") + "/missing",
            "http://127.0.0.1:1",
        };
        // The property is set per origin because each serve call overwrote it. Each activity is
        // destroyed before the next launch, so only one updater runs at a time.
        for (String origin : origins) {
            System.setProperty("updates.origin", origin);
            ActivityController<MainActivity> controller = launch();
            waitForCheck();
            assertNull(origin, ShadowDialog.getLatestDialog());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void downloadsVerifiesAndCommitsTheApk() throws Exception {
        setCanInstall(true);
        serve(2, "2.0-preview");
        launch();
        click(waitForOffer(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Загружаем обновление"));
        // Session callbacks arrive on the main looper, which waitFor idles.
        waitFor(() -> !finished.isEmpty());
        int session = finished.get(0);
        assertTrue("committed, not abandoned", session > 0);
        // The committed session was opened for this app's own package.
        assertEquals(
            PACKAGE,
            application.getPackageManager().getPackageInstaller()
                .getSessionInfo(session).getAppPackageName()
        );
    }

    @Test
    public void abandonsCorruptedDownloadAndOffersAgain() throws Exception {
        setCanInstall(true);
        serve(2, "2.0-preview");
        byte[] bytes = Files.readAllBytes(apk.toPath());
        bytes[bytes.length / 2] ^= 1;
        Files.write(apk.toPath(), bytes);
        launch();
        click(waitForOffer(), AlertDialog.BUTTON_POSITIVE);
        // The session is abandoned before the failure is posted, so its callback has run by then.
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Не удалось скачать обновление"));
        // Exactly one session finished, and it was abandoned.
        assertTrue("abandoned", finished.size() == 1 && finished.get(0) < 0);
        shadowOf(Looper.getMainLooper()).idleFor(POLL);
        // After the failure the next poll offers the release again, making a second dialog.
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
    }

    @Test
    public void asksForInstallPermissionThenDownloadsOrExplains() throws Exception {
        serve(2, "2.0-preview");
        // The same server serves both passes: permission granted in settings, then refused.
        for (boolean granted : new boolean[] {true, false}) {
            setCanInstall(false);
            ActivityController<MainActivity> controller = launch();
            click(waitForOffer(), AlertDialog.BUTTON_POSITIVE);
            Intent settings = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
            assertEquals(Uri.parse("package:" + PACKAGE), settings.getData());
            setCanInstall(granted);
            // Pausing and resuming stands in for coming back from the settings screen; the outcome
            // is asserted right after resume.
            controller.pause().resume();
            if (granted) {
                assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Загружаем обновление"));
                waitFor(() -> !finished.isEmpty());
                assertTrue(finished.get(0) > 0);
            } else {
                assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Разреши установку обновлений"));
            }
            controller.pause().stop().destroy();
            // Resetting clears the latest dialog, so the next pass's waitForOffer waits for a new
            // offer and not this pass's.
            ShadowDialog.reset();
        }
    }

    @Test
    public void handlesInstallerResults() throws Exception {
        ActivityController<MainActivity> controller = launch();
        // No server is running, so the finished check leaves no dialog to interfere with the
        // results below.
        waitForCheck();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        sendResult(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        // While resumed, the confirmation intent from a pending-action result is started at once.
        assertEquals(confirm, shadowOf(controller.get()).getNextStartedActivity());

        controller.pause();
        sendResult(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        // While paused, the confirmation is held back and then started on resume.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        controller.resume();
        assertEquals(confirm, shadowOf(controller.get()).getNextStartedActivity());

        sendResult(PackageInstaller.STATUS_FAILURE, null);
        // A failure status is reported with a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Обновление не установлено"));
    }
}
