package org.daldaren.internal;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.PlatformManagedObject;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets the G1 heap shrink while the application is idle.
 * <p>
 * This class watches the memory allocated by the application threads. Once
 * less than the activity threshold has been allocated per poll for the whole
 * idle time, it lowers {@code MinHeapFreeRatio} and {@code MaxHeapFreeRatio}
 * and, if the process has no periodic cycle of its own, sets
 * {@code G1PeriodicGCInterval}. After the configured number of young
 * collections while idle the periodic cycle is turned off again. As soon as
 * the application allocates again, the original settings are restored.
 * <p>
 * The <code>HotSpotDiagnosticMXBean</code> used to change the options is from
 * <code>com.sun.management</code> in the <code>jdk.management</code> module.
 * Failing to reach it must not take the application down with this feature;
 * {@link #startIfEnabled()} warns and leaves the heap to itself instead.
 */
public final class IdleHeapRelease {

    private static final Logger LOGGER = LoggerFactory.getLogger(IdleHeapRelease.class);

    public static final String PROPERTY = "org.daldaren.heap.idleRelease";

    /** How often the allocation is checked. */
    private static final long POLL_SECONDS = 5;

    private static IdleHeapRelease instance;

    /** Starts the watch if the <code>org.daldaren.heap.idleRelease</code> property is set. */
    public static synchronized void startIfEnabled() {
        // Only one instance may exist; a second call while running does nothing.
        if (instance != null || !Boolean.getBoolean(PROPERTY))
            return;
        try {
            IdleHeapRelease service = new IdleHeapRelease();
            service.start();
            // Assigned only after start() succeeded, so a failed start leaves the next call free
            // to try again.
            instance = service;
        } catch (Throwable t) {
            LOGGER.warn("Idle heap release is not available on this JVM and was not started: {}", t.toString());
        }
    }

    /** Stops the watch and restores the heap settings if they had been changed. */
    public static synchronized void stop() {
        if (instance == null)
            return;
        IdleHeapRelease service = instance;
        instance = null;
        service.executor.shutdownNow();
        try {
            // The timer is stopped before restoring so that a poll still running cannot enter idle
            // again after the restore; when it does not end within two seconds the settings are
            // left as they are.
            if (service.executor.awaitTermination(2, TimeUnit.SECONDS) && service.idle) {
                service.restore();
                LOGGER.info("Idle heap release stopped: heap settings restored");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOGGER.warn("Idle heap release could not restore the heap settings", e);
        }
    }

    // The idle time and the activity threshold per poll, configurable through system properties.
    private final long idleNanos = TimeUnit.SECONDS.toNanos(Long.getLong("org.daldaren.heap.idleRelease.idleSeconds", 120));
    /**
     * Megabytes to bytes: the default 32 shifted by 20 gives 33,554,432.
     */
    private final long activityBytes = Long.getLong("org.daldaren.heap.idleRelease.activityMB", 32) << 20;
    /** The thresholds to use once idle; at most the ones that were in use when the process started. */
    private final int idleMinFree = Integer.getInteger("org.daldaren.heap.idleRelease.minHeapFreeRatio", 10);
    private final int idleMaxFree = Integer.getInteger("org.daldaren.heap.idleRelease.maxHeapFreeRatio", 30);
    /** The G1PeriodicGCInterval to use while idle, when the process has none of its own. */
    private final long idlePeriodicMs = Long.getLong("org.daldaren.heap.idleRelease.periodicMs", 60_000);
    /** The young collections to allow while idle before the periodic cycle is turned off again. */
    private final long periodicCycles = Long.getLong("org.daldaren.heap.idleRelease.periodicCycles", 3);

    private final PlatformManagedObject diagnostics;
    private final Method setVMOption, getVMOption, vmOptionValue;
    private final ThreadMXBean threads;
    /** totalAllocatedBytes is <code>null</code> when the allocation has to be summed per thread. */
    private final Method totalAllocatedBytes, threadAllocatedBytes;
    private final GarbageCollectorMXBean young;

    private final int startMinFree, startMaxFree;
    private final long startPeriodicMs;
    private final ScheduledExecutorService executor;

    /**
     * -1 until the first poll has taken a sample.
     */
    private long lastAllocated = -1;
    private long quietSince = System.nanoTime();
    private boolean idle;
    private long youngCountAtIdle;
    /** Whether the periodic cycle has been turned off again while idle. */
    private boolean periodicStopped;

    private Map<Long, Long> allocatedByThread = new HashMap<>();
    private long allocatedByLiveThreads;

    private IdleHeapRelease() throws Exception {
        // The com.sun.management classes are loaded through the platform class loader.
        ClassLoader platform = ClassLoader.getPlatformClassLoader();

        Class<?> diagnosticsClass = Class.forName("com.sun.management.HotSpotDiagnosticMXBean", true, platform);
        // The raw Class is needed because the type is only known at run time.
        diagnostics = ManagementFactory.getPlatformMXBean((Class) diagnosticsClass);
        setVMOption = diagnosticsClass.getMethod("setVMOption", String.class, String.class);
        getVMOption = diagnosticsClass.getMethod("getVMOption", String.class);
        vmOptionValue = Class.forName("com.sun.management.VMOption", true, platform).getMethod("getValue");

        Class<?> threadClass = Class.forName("com.sun.management.ThreadMXBean", true, platform);
        threads = ManagementFactory.getThreadMXBean();
        // Both checks are needed: without support or with measurement disabled,
        // getThreadAllocatedBytes returns -1 for every thread and the allocation would look quiet
        // forever.
        if (!threadClass.isInstance(threads)
                || !(boolean) threadClass.getMethod("isThreadAllocatedMemorySupported").invoke(threads)
                || !(boolean) threadClass.getMethod("isThreadAllocatedMemoryEnabled").invoke(threads))
            throw new UnsupportedOperationException("the JVM does not measure allocated bytes");

        totalAllocatedBytes = optionalMethod(threadClass, "getTotalThreadAllocatedBytes");
        // Looked up here rather than per poll so that a missing method fails the construction and
        // is reported by startIfEnabled().
        threadAllocatedBytes = threadClass.getMethod("getThreadAllocatedBytes", long[].class);
        young = ManagementFactory.getGarbageCollectorMXBeans().stream()
                .filter(gc -> "G1 Young Generation".equals(gc.getName()))
                .findFirst()
                .orElseThrow(() -> new UnsupportedOperationException("the garbage collector is not G1"));

        // The process's own values, read once, are what restore() writes back; they must be read
        // before any change is made.
        startMinFree = Integer.parseInt(option("MinHeapFreeRatio"));
        startMaxFree = Integer.parseInt(option("MaxHeapFreeRatio"));
        startPeriodicMs = Long.parseLong(option("G1PeriodicGCInterval"));

        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Idle heap release");
            // A daemon thread keeps the watch from holding the JVM open at exit.
            t.setDaemon(true);
            return t;
        });
    }

    private void start() {
        executor.scheduleWithFixedDelay(this::poll, POLL_SECONDS, POLL_SECONDS, TimeUnit.SECONDS);
        LOGGER.info("Idle heap release started: after {} s with less than {} MB allocated per {} s ({}), "
                + "MinHeapFreeRatio {} and MaxHeapFreeRatio {}, a concurrent cycle every {} s ({} at most); "
                + "the process's own settings are {}/{}/{} ms",
                TimeUnit.NANOSECONDS.toSeconds(idleNanos),
                activityBytes >> 20,
                POLL_SECONDS, totalAllocatedBytes != null ? "the JVM's total" : "summed over the live threads",
                idleMinFree, idleMaxFree, idlePeriodicMs / 1000, periodicCycles,
                startMinFree, startMaxFree, startPeriodicMs);
    }

    private void poll() {
        try {
            long now = System.nanoTime();
            long allocated = allocated();
            // The first poll has no earlier sample and counts as quiet, so the idle time is
            // measured from construction.
            long delta = lastAllocated < 0 ? 0 : allocated - lastAllocated;
            lastAllocated = allocated;

            if (delta >= activityBytes) {
                quietSince = now;
                if (idle)
                    leaveIdle(delta);
            } else if (!idle) {
                if (now - quietSince >= idleNanos)
                    enterIdle();
            } else if (!periodicStopped && startPeriodicMs == 0 && young.getCollectionCount() - youngCountAtIdle >= periodicCycles) {
                // Enough collections while idle: turn the periodic cycle off again.
                setOption("G1PeriodicGCInterval", Long.toString(startPeriodicMs));
                periodicStopped = true;
                LOGGER.debug("Idle heap release: {} collections while idle, the periodic cycle is off again", periodicCycles);
            }
        } catch (Throwable t) {
            LOGGER.warn("Idle heap release failed, stopping it", t);
            executor.shutdown();
        }
    }

    private void enterIdle() throws Exception {
        idle = true;
        // Reset on every entry so that each idle period gets its own count of young collections.
        periodicStopped = false;
        youngCountAtIdle = young.getCollectionCount();
        // Lowering goes Min first for the reason given in restore(): the new Min is never above
        // the still unchanged Max, provided the configured idle Min does not exceed the idle Max.
        setOption("MinHeapFreeRatio", Integer.toString(Math.min(idleMinFree, startMinFree)));
        setOption("MaxHeapFreeRatio", Integer.toString(Math.min(idleMaxFree, startMaxFree)));
        // Turn on the periodic cycle only if the process has none of its own.
        if (startPeriodicMs == 0 && idlePeriodicMs > 0)
            setOption("G1PeriodicGCInterval", Long.toString(idlePeriodicMs));
        LOGGER.info("Idle for {} s: the heap may shrink (MinHeapFreeRatio {}, MaxHeapFreeRatio {})",
                TimeUnit.NANOSECONDS.toSeconds(idleNanos),
                option("MinHeapFreeRatio"),
                option("MaxHeapFreeRatio"));
    }

    private void leaveIdle(long delta) throws Exception {
        restore();
        LOGGER.info("Busy again ({} MB allocated in {} s): heap settings restored", delta >> 20, POLL_SECONDS);
    }

    private void restore() throws Exception {
        idle = false;
        // MaxHeapFreeRatio is raised before MinHeapFreeRatio, since the JVM rejects a
        // MinHeapFreeRatio above the current MaxHeapFreeRatio; restoring in the other order could
        // fail halfway.
        setOption("MaxHeapFreeRatio", Integer.toString(startMaxFree));
        setOption("MinHeapFreeRatio", Integer.toString(startMinFree));
        setOption("G1PeriodicGCInterval", Long.toString(startPeriodicMs));
    }

    /**
     * The memory allocated by the application threads, in bytes.
     * <p>
     * Without {@code getTotalThreadAllocatedBytes()} the allocation is summed
     * over the live threads; what a thread allocated after the last poll before
     * it ended is not counted.
     */
    private long allocated() throws Exception {
        if (totalAllocatedBytes != null)
            return (Long) totalAllocatedBytes.invoke(threads);

        long[] ids = threads.getAllThreadIds();
        long[] bytes = (long[]) threadAllocatedBytes.invoke(threads, (Object) ids);
        // Sized for the live threads so the map does not grow while filling.
        Map<Long, Long> now = new HashMap<>(2 * ids.length);
        for (int i = 0; i < ids.length; i++)
            if (bytes[i] >= 0) {
                now.put(ids[i], bytes[i]);
                // 0 for a thread that is new to us, so that its whole allocation is counted.
                allocatedByLiveThreads += bytes[i] - allocatedByThread.getOrDefault(ids[i], 0L);
            }
        allocatedByThread = now;
        return allocatedByLiveThreads;
    }

    private static Method optionalMethod(Class<?> c, String name) {
        try {
            // Null makes allocated() fall back to summing per thread.
            return c.getMethod(name);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private String option(String name) throws Exception {
        return (String) vmOptionValue.invoke(getVMOption.invoke(diagnostics, name));
    }

    private void setOption(String name, String value) throws Exception {
        setVMOption.invoke(diagnostics, name, value);
    }

}
