package com.sylatia.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.sylatia.commonlib.CommonNetworkBroker;
import com.sylatia.commonlib.GenericPersistenceManager;
import com.sylatia.commonlib.retrofit.pinpoint.PinpointService;
import com.sylatia.commonlib.retrofit.sdkapi.model.SdkCredentials;
import com.sylatia.sdk.model.SDKServiceBroker;
import com.sylatia.sdk.model.TrialPeriod;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

/**
 * Test support: the stand-in servers (stubs/) in a process of their own, an SDK without the state
 * of an earlier test, and waiting while the main looper runs.
 */
public final class SdkTestSupport {
    public static final String PACKAGE_ID = "com.cybebex.hedgehogsadventureslite";
    public static final String SDK_KEY = "hal-3f9a-sdk-key";

    private SdkTestSupport() {
    }

    /**
     * Starts the stand-in once per test JVM and returns the lines it prints. They are kept in the
     * system properties, which every Robolectric sandbox of the JVM shares.
     */
    @SuppressWarnings("unchecked")
    public static synchronized List<String> standIn() throws Exception {
        // A static field would not be shared across sandboxes, since each sandbox loads this class
        // anew.
        List<String> lines = (List<String>) System.getProperties().get("stand-in.lines");
        if (lines != null) {
            return lines;
        }
        List<String> printed = Collections.synchronizedList(new ArrayList<>());
        // Error output is merged in, so failures show in the log and the one reader drains
        // everything. An undrained pipe could block the process.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/ServiceStandIn.java", "stubs/standin.properties", "target/stand-in/keystore.p12")
                .redirectErrorStream(true).start();
        // End the process with the test JVM.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Ends quietly when the stream closes as the process exits.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    System.out.println("[stand-in] " + line);
                    printed.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        // Daemon, so this thread never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Published before the wait, so a later call reuses this process even if this wait times
        // out.
        System.getProperties().put("stand-in.lines", printed);
        waitFor(() -> printed.stream().anyMatch(line -> line.contains("listening")));
        return printed;
    }

    /** The stand-in's lines printed after the first {@code from}, which contain {@code fragment}. */
    @SuppressWarnings("unchecked")
    public static List<String> linesSince(int from, String fragment) {
        // Requires standIn() to have run; otherwise the list is null. from must not exceed its
        // size, which holds when from came from an earlier size, since lines are only added.
        // Iterating a synchronized list needs its lock held.
        List<String> lines = (List<String>) System.getProperties().get("stand-in.lines");
        List<String> found = new ArrayList<>();
        synchronized (lines) {
            for (String line : lines.subList(from, lines.size())) {
                if (line.contains(fragment)) {
                    found.add(line);
                }
            }
        }
        return found;
    }

    /** Waits for the stand-in to print a line with {@code fragment} after its first {@code from}. */
    public static String awaitLine(int from, String fragment) throws InterruptedException {
        waitFor(() -> !linesSince(from, fragment).isEmpty());
        // Looked up again to return the first matching line.
        return linesSince(from, fragment).get(0);
    }

    /** Credentials that the stand-in did not issue. */
    public static SdkCredentials unknownCredentials() {
        // No expiry is set.
        SdkCredentials unknown = new SdkCredentials();
        unknown.access_key_id = "ASIAUNKNOWNKEY0000";
        unknown.secret_key = "secret";
        unknown.session_token = "token";
        return unknown;
    }

    /** Installs the master app with a launcher activity. */
    public static void installMasterApp() {
        // A launcher activity for the package, so queries for its launch intent resolve.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.multiscription.app");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.multiscription.app";
        info.activityInfo.name = "com.multiscription.app.MainActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, info);
    }

    /** Registers the master app's provider with a signed-in user who has paid. */
    public static void registerPaidMasterAppUser() {
        Robolectric.setupContentProvider(PaidUserProvider.class, "com.multiscription.app.provider");
    }

    /** The master app's user provider, answering with a paid user. */
    public static class PaidUserProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A single row, with access 1.
            MatrixCursor cursor = new MatrixCursor(new String[] {"userId", "familyId", "access"});
            cursor.addRow(new Object[] {"user-1", "family-1", 1});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Forgets the singletons that an earlier test's application set up, and what the SDK saved; the
     * earlier requests and usage timer are stopped, so that nothing of theirs reaches this test.
     */
    public static void resetSdk() throws Exception {
        // commit() writes synchronously, so the cleared preferences are gone before anything reads
        // them.
        RuntimeEnvironment.getApplication().getSharedPreferences("GenericPersistenceManager", 0).edit().clear().commit();
        // Cancel and stop the earlier queue so its responses cannot arrive in this test. There is
        // nothing to stop before the first init.
        if (CommonNetworkBroker.getInstance() != null) {
            RequestQueue queue = getField(CommonNetworkBroker.getInstance(), CommonNetworkBroker.class, "queue");
            queue.cancelAll(request -> true);
            queue.stop();
        }
        // The earlier broker's timer would keep ticking into the earlier test's callback.
        Timer timer = getField(SDKServiceBroker.getInstance(), SDKServiceBroker.class, "tickTimer");
        if (timer != null) {
            timer.cancel();
        }
        // Clearing the singletons makes the next getInstance build new ones for this test's
        // application.
        setStatic(SDKServiceBroker.class, "INSTANCE", null);
        setStatic(SDKServiceBroker.class, "mIsActive", true);
        setStatic(CommonNetworkBroker.class, "INSTANCE", null);
        setStatic(GenericPersistenceManager.class, "INSTANCE", null);
        setStatic(TrialPeriod.class, "INSTANCE", null);
        setStatic(PinpointService.class, "pinpointService", null);
        // Glide, too, would keep the earlier application and its deleted cache folder.
        setStatic(Glide.class, "glide", null);
        // The retriever keeps its own application-level manager from the earlier Glide.
        setField(RequestManagerRetriever.get(), RequestManagerRetriever.class, "applicationManager", null);
    }

    /** Sets a private field, returning what it held. */
    public static <T> T swapField(Object target, Class<?> type, String name, Object value) throws Exception {
        // The old value is returned so the caller can put it back.
        T old = getField(target, type, name);
        setField(target, type, name, value);
        return old;
    }

    /** Reads a private field. */
    @SuppressWarnings("unchecked")
    public static <T> T getField(Object target, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(target);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // A null target sets a static field.
        setField(null, type, name, value);
    }

    private static void setField(Object target, Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Waits until the game images that the stand-in serves have replaced the fallback image. */
    public static void awaitGameImages() throws InterruptedException {
        waitFor(() -> SDKServiceBroker.getInstance().getGameImageList().get(0).getUrl().startsWith("https://"));
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Twenty seconds of wall time, not looper time. The condition is checked first, so one
        // that already holds returns without idling.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round runs the main looper's ready tasks, then sleeps so background threads
            // such as network responses can progress.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
