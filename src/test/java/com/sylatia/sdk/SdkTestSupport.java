package com.sylatia.sdk;

import static org.junit.Assert.assertTrue;

import com.sylatia.commonlib.CommonNetworkBroker;
import com.sylatia.commonlib.GenericPersistenceManager;
import com.sylatia.commonlib.retrofit.pinpoint.PinpointService;
import com.sylatia.sdk.model.SDKServiceBroker;
import com.sylatia.sdk.model.TrialPeriod;

import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
        List<String> lines = (List<String>) System.getProperties().get("stand-in.lines");
        if (lines != null) {
            return lines;
        }
        List<String> printed = Collections.synchronizedList(new ArrayList<>());
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/ServiceStandIn.java", "stubs/standin.properties", "target/stand-in/keystore.p12")
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    System.out.println("[stand-in] " + line);
                    printed.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        System.getProperties().put("stand-in.lines", printed);
        waitFor(() -> printed.stream().anyMatch(line -> line.contains("listening")));
        return printed;
    }

    /** The stand-in's lines printed after the first {@code from}, which contain {@code fragment}. */
    @SuppressWarnings("unchecked")
    public static List<String> linesSince(int from, String fragment) {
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
        return linesSince(from, fragment).get(0);
    }

    /** Forgets the singletons that an earlier test's application set up. */
    public static void resetSdk() throws Exception {
        setStatic(SDKServiceBroker.class, "INSTANCE", null);
        setStatic(SDKServiceBroker.class, "mIsActive", true);
        setStatic(CommonNetworkBroker.class, "INSTANCE", null);
        setStatic(GenericPersistenceManager.class, "INSTANCE", null);
        setStatic(TrialPeriod.class, "INSTANCE", null);
        setStatic(PinpointService.class, "pinpointService", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
