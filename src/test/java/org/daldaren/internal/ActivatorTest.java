/*
 * Drives the idle heap release through Activator start and stop, then reads the live HotSpot flags
 * MinHeapFreeRatio, MaxHeapFreeRatio and G1PeriodicGCInterval to see its effect. Each test first
 * records the JVM's own flag values and sets short system properties so idleness comes quickly.
 * Stopping in tearDown and clearing the properties give the next test a fresh start.
 */
package org.daldaren.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.management.HotSpotDiagnosticMXBean;

/**
 * Starts and stops the idle heap release through the activator, as Equinox does, on the G1 JVM
 * that Surefire runs. The idle time is short, so the watch is idle at its first poll, 5 s after
 * the start.
 */
public class ActivatorTest {

    /**
     * Flag values come back as strings, so every check compares text or parses it.
     */
    private static final HotSpotDiagnosticMXBean DIAGNOSTICS = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);

    private final Activator activator = new Activator();
    /**
     * The JVM's values before each test; assertOwnFlags expects exactly these back.
     */
    private String ownMin, ownMax, ownPeriodic;

    @Before
    public void setUp() {
        ownMin = flag("MinHeapFreeRatio");
        ownMax = flag("MaxHeapFreeRatio");
        ownPeriodic = flag("G1PeriodicGCInterval");
        System.setProperty(IdleHeapRelease.PROPERTY, "true");
        System.setProperty(IdleHeapRelease.PROPERTY + ".idleSeconds", "1");
        System.setProperty(IdleHeapRelease.PROPERTY + ".activityMB", "64");
        System.setProperty(IdleHeapRelease.PROPERTY + ".periodicMs", "1000");
        System.setProperty(IdleHeapRelease.PROPERTY + ".periodicCycles", "1");
    }

    @After
    public void tearDown() {
        activator.stop(null);
        for (String name : new String[] { "", ".idleSeconds", ".activityMB", ".periodicMs", ".periodicCycles" })
            System.clearProperty(IdleHeapRelease.PROPERTY + name);
    }

    @Test
    public void idleLowersTheFlagsUntilStop() {
        // An interval of 0 means the periodic cycle is off; the later wait for its return relies
        // on starting from that.
        assertEquals("0", ownPeriodic);
        activator.start(null);
        await(() -> flag("G1PeriodicGCInterval").equals("1000"));
        // The test expects lowering only: an own value of 40 should read 10, while an own value of
        // 5 should stay 5.
        assertEquals(Math.min(10, Integer.parseInt(ownMin)), Integer.parseInt(flag("MinHeapFreeRatio")));
        assertEquals(Math.min(30, Integer.parseInt(ownMax)), Integer.parseInt(flag("MaxHeapFreeRatio")));

        // A periodic cycle comes within the next poll; after one, the periodic cycle is off again.
        await(() -> flag("G1PeriodicGCInterval").equals(ownPeriodic));
        assertEquals(Math.min(10, Integer.parseInt(ownMin)), Integer.parseInt(flag("MinHeapFreeRatio")));

        activator.stop(null);
        assertOwnFlags();
    }

    @Test
    public void allocatingAgainRestoresTheFlags() {
        activator.start(null);
        await(() -> flag("G1PeriodicGCInterval").equals("1000"));
        // 128 chunks of 1 MiB each make 128 MB, twice the 64 set as activityMB, which the test
        // expects to count as activity.
        byte[][] chunks = new byte[128][];
        for (int i = 0; i < chunks.length; i++)
            chunks[i] = new byte[1 << 20];
        // The watch is expected to put back the recorded values once it sees that activity.
        await(() -> flag("MinHeapFreeRatio").equals(ownMin));
        assertOwnFlags();
    }

    @Test
    public void withoutThePropertyNothingStarts() throws InterruptedException {
        System.clearProperty(IdleHeapRelease.PROPERTY);
        // Waits for any watch thread left by an earlier test so that it can't be counted after
        // this start.
        for (Thread thread : watchThreads())
            thread.join();
        activator.start(null);
        // The watch thread is found by its name, so a renamed thread would also pass this check.
        assertTrue(watchThreads().isEmpty());
    }

    private void assertOwnFlags() {
        assertEquals(ownMin, flag("MinHeapFreeRatio"));
        assertEquals(ownMax, flag("MaxHeapFreeRatio"));
        assertEquals(ownPeriodic, flag("G1PeriodicGCInterval"));
    }

    private static List<Thread> watchThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("Idle heap release"))
                .collect(Collectors.toList());
    }

    private static String flag(String name) {
        return DIAGNOSTICS.getVMOption(name).getValue();
    }

    /** Waits up to two polls for the condition. */
    private static void await(BooleanSupplier condition) {
        // The ten-second limit covers two of the five-second polls.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            try {
                // Checking every 100 ms keeps the wait short once the condition holds.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

}
