package org.daldaren;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;
import org.daldaren.databoard.Bindings;
import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.Session;
import org.daldaren.db.common.request.UniqueRead;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.service.SerialisationSupport;
import org.daldaren.db.service.XSupport;
import org.daldaren.internal.Activator;
import org.daldaren.layer0.DatabaseManagementResource;
import org.daldaren.layer0.Layer0;
import org.daldaren.scl.compiler.module.options.ModuleCompilationOptions;
import org.daldaren.scl.compiler.module.repository.ModuleRepository;
import org.daldaren.scl.compiler.top.SCLCompilerConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guards the on-disk store of {@link ModuleRepository}. The store is trusted
 * only while the installation and the installed database graphs are the ones
 * recorded in the stamp beside it; otherwise it is cleared, or not used in
 * the session. The stamp is kept current after ontology synchronisation
 * (see {@link #afterSynchronization}).
 */
final class SCLStoreGuard {

    private static final Logger LOGGER = LoggerFactory.getLogger(SCLStoreGuard.class);

    /** The guarded store lives below this directory of the store root. */
    static final String GUARDED = ".guarded";
    static final String STAMP = ".store-guard";
    private static final String FORMAT = "1";
    private static final String SEPARATOR = "---";

    /** True when the guard is switched off by the system property {@code org.daldaren.scl.storeGuard=false}. */
    private static boolean switchedOff() {
        return "false".equalsIgnoreCase(System.getProperty("org.daldaren.scl.storeGuard"));
    }

    /** True when the running SCL build validates the store itself. */
    private static boolean storeValidatesItself() {
        try {
            return ModuleRepository.class.getField("STORE_VALIDATES_ITSELF").getBoolean(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    private static Installation installation; // computed once per JVM
    // Store directories cleared in this JVM by a development launch, whose
    // installation fingerprint does not identify its code; such a store may
    // be kept afterwards within this JVM.
    private static final Set<Path> CLEARED_IN_THIS_JVM = new LinkedHashSet<>();
    // Set when files from before the baseline could not be removed; the store
    // is then cleared at the next check.
    private static volatile boolean baselineLeftovers;
    // Stamp of the store this session guards; removed when a graph change is
    // announced.
    private static volatile Path activeStamp;
    // A graph change was announced between two synchronisations.
    private static volatile boolean graphsChanged;
    // The repository whose store this session guards. Once the startup
    // synchronisation has run, a graph change gives up the store for the
    // rest of the JVM.
    private static volatile ModuleRepository activeRepository;
    // Set after the first synchronisation of this session.
    private static volatile boolean startUpSynchronized;
    // Set once a guarded store has been checked in this JVM.
    private static boolean startedBefore;
    // Once set, the store is never used again in this JVM.
    private static volatile boolean retired;

    private final ModuleRepository repository;
    private final Path store;
    private final ModuleCompilationOptions.StoreOption option;
    private boolean enabled;
    private boolean clearedInThisStart;
    private Stamp trusted; // null: the store is not known to be trustworthy

    private SCLStoreGuard(ModuleRepository repository, Path store, ModuleCompilationOptions.StoreOption option) {
        this.repository = repository;
        this.store = store;
        this.option = option;
        this.enabled = store != null;
    }

    /**
     * Runs at the start of a session, before the repository's advisor is set. The per-session
     * statics are reset first so that nothing from an earlier session leaks into this one. It is
     * synchronized because it shares state with the other checks that run in this JVM.
     */
    static synchronized SCLStoreGuard beforeAdvisor(ModuleRepository repository, Session session, boolean freshDatabase) {
        // Drop any earlier advisor before anything is compiled.
        repository.setAdvisor(null);
        graphsChanged = false;
        startUpSynchronized = false;
        activeStamp = null;
        activeRepository = null;
        ModuleCompilationOptions.StoreOption option = ModuleCompilationOptions.StoreOption.parse(System.getProperty("scl.store"));
        Path location = repository.getLocation();
        if (location == null)
            return new SCLStoreGuard(repository, null, option);
        Path root = location.resolve("scl");
        Path guarded = root.resolve(GUARDED);
        Path store = guarded.resolve("scl");
        // The store validates itself: the guarded store is not needed.
        if (storeValidatesItself()) {
            // The whole guarded tree, the directory included, is removed, because a
            // self-validating store never reads it.
            Cleared cleared = deleteTree(guarded, true);
            if (cleared.removed > 0)
                LOGGER.info("SCL module store: the store validates itself; removed the {} files of the guarded store", cleared.removed);
            return new SCLStoreGuard(repository, null, option);
        }
        if (option != ModuleCompilationOptions.StoreOption.NONE && !switchedOff()) {
            // Modules are stored below the guarded directory from now on.
            repository.setLocation(guarded);
            SCLStoreGuard guard = new SCLStoreGuard(repository, store, option);
            try {
                guard.check(session, freshDatabase);
                if (guard.enabled) {
                    activeRepository = repository;
                    if (option == ModuleCompilationOptions.StoreOption.WRITE) {
                        activeStamp = store.resolve(STAMP);
                        // Plain files at the root belong to an unguarded store. Only the writing
                        // option removes them, because only it owns the directory.
                        removeUnguarded(root);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("SCL module store: checking it failed; it is not used in this session", e);
                guard.disable();
            }
            startedBefore = true;
            return guard;
        }
        // A store used without the guard may change without its stamp being updated. Removing the
        // stamp makes the next guarded start clear the store.
        if (Files.exists(store.resolve(STAMP))) {
            if (deleteRetrying(store.resolve(STAMP)))
                LOGGER.info("SCL module store: {}; its stamp is removed, and the store will be cleared when it is guarded again",
                        option == ModuleCompilationOptions.StoreOption.NONE ? "off" : "not guarded");
        }
        return new SCLStoreGuard(repository, null, option);
    }

    private void check(Session session, boolean freshDatabase) throws IOException {
        long t0 = System.nanoTime();
        if (retired) {
            LOGGER.warn("SCL module store: not used again in this JVM; restart to use it");
            disable();
            return;
        }
        Installation current = installation();
        Stamp stamp = Stamp.read(store.resolve(STAMP));
        List<String> reasons = new ArrayList<>();
        if (current.development) {
            synchronized (CLEARED_IN_THIS_JVM) {
                // For a development launch the store is trusted only after this JVM cleared it.
                // The set holds such stores, and disable() removes a store from it again.
                if (!CLEARED_IN_THIS_JVM.contains(store)) {
                    // A development launch never trusts a stamp and writes
                    // none: its bundle versions do not identify its code.
                    reasons.add("a development launch (" + current.developmentCause + "), whose bundle versions do not identify its code");
                } else if (stamp != null) {
                    // A development launch never writes a stamp, so this one
                    // is foreign.
                    reasons.add("a stamp in a development launch's store, which it never writes");
                }
                // Otherwise this store was cleared earlier in this JVM.
            }
        } else if (stamp == null) {
            reasons.add("no stamp");
        } else if (!FORMAT.equals(stamp.format)) {
            reasons.add("a stamp in format " + stamp.format);
        } else if (!current.digest.equals(stamp.installation)) {
            reasons.add("another installation (" + current.differences(stamp.lines) + ")");
        }
        if (baselineLeftovers)
            reasons.add("files from before the baseline was extracted");
        if (freshDatabase)
            reasons.add("a new database");
        // A rollback returns the database to a snapshot, which may be older than the graphs the
        // stamp was written for.
        if (session.getService(XSupport.class).rolledback()) {
            reasons.add("the database was rolled back to its last snapshot");
        }
        // Reading the graph digest costs a database request, so it runs only when no cheaper
        // reason has been found already. It also needs a stamp, and that is guaranteed here
        // because "no stamp" would have been added as a reason.
        if (reasons.isEmpty() && !current.development) {
            try {
                if (!graphs(session).equals(stamp.graphs))
                    reasons.add("other installed graphs");
            } catch (DatabaseException e) {
                // Fail safe: graphs that cannot be digested lose the store.
                reasons.add("installed graphs unreadable: " + e);
            }
        }
        if (reasons.isEmpty()) {
            // Development launches keep no stamp to trust.
            trusted = current.development ? null : stamp;
            LOGGER.info("SCL module store: kept, {} ({} ms)",
                    current.development ? "cleared earlier in this JVM" : "stamped by this installation and database",
                    (System.nanoTime() - t0) / 1_000_000);
        } else {
            // A second check in the same JVM, for a store that fails, retires it and does not
            // delete it, because compiled classes from it may already be loaded in this JVM. A
            // development launch is exempt, because it clears its store at every start anyway.
            if (startedBefore && !current.development) {
                retired = true;
                LOGGER.warn("SCL module store: not used again in this JVM -- {}", String.join("; ", reasons));
                disable();
                return;
            }
            clear(String.join("; ", reasons));
        }
    }

    /**
     * Announces that ontologies change; the active stamp, if any, is removed
     * and, once a startup synchronisation has run, the store is not used
     * again in this JVM. Cheap when there is nothing to do.
     */
    static void graphsChanging() {
        graphsChanged = true;
        Path stamp = activeStamp;
        // The stamp is removed before anything changes. If the process stops mid-change, the next
        // start then finds no stamp and clears the store.
        if (stamp != null && !deleteRetrying(stamp))
            LOGGER.error("SCL module store: ontologies are changing, but the stamp {} could not be removed", stamp);
        ModuleRepository repository = activeRepository;
        // Before the startup synchronisation has run, afterSynchronization still sees
        // graphsChanged and clears the store itself. After that point, no later synchronisation is
        // guaranteed to run, so the store is retired for the rest of the JVM.
        if (startUpSynchronized && repository != null) {
            retired = true;
            activeRepository = null;
            activeStamp = null;
            // Switches the repository off the disk for this run, so modules compiled against the
            // changing graphs are never stored.
            repository.setLocation(null);
            LOGGER.warn("SCL module store: ontologies change in this session; not used again in this JVM");
        }
    }

    /**
     * Runs after ontology synchronisation: if the installed graphs changed,
     * the store is cleared once the StandardLibrary warm-up has finished or
     * timed out. With the write option, the stamp is then written for the
     * current installation and graphs.
     */
    void afterSynchronization(Session session, Future<?> warmUp) {
        boolean changed = graphsChanged;
        graphsChanged = false;
        startUpSynchronized = true;
        // A development launch clears its store only when ontologies changed, and writes no stamp.
        if (!enabled || installation().development && !changed)
            return;
        try {
            String graphs = graphs(session);
            // Changed ontologies clear the store even when this start cleared it already, because
            // modules compiled since then were compiled against the old graphs. Otherwise a store
            // cleared in this start is not cleared a second time. Here trusted is non-null only
            // when the store was kept, because a store that was not kept has been cleared or
            // disabled before this point.
            if (changed || !clearedInThisStart && !graphs.equals(trusted.graphs)) {
                // Let the warm-up finish before clearing what it stores.
                awaitQuietly(warmUp);
                clear(changed ? "ontology synchronisation installed or merged graphs"
                              : "the installed graphs changed during synchronisation");
                if (!enabled)
                    return;
            }
            if (option != ModuleCompilationOptions.StoreOption.WRITE || installation().development)
                return;
            Installation current = installation();
            Stamp stamp = new Stamp(FORMAT, current.digest, graphs, current.lines);
            // Skips a write when the stamp read or written earlier already matches. The listed
            // lines are left out of the comparison because the digest already covers them.
            if (stamp.sameAs(trusted))
                return;
            if (stamp.write(store))
                trusted = stamp;
            else
                LOGGER.warn("SCL module store: its stamp could not be written to {}; it will be cleared at the next start", store);
        } catch (Exception e) {
            LOGGER.error("SCL module store: checking it after ontology synchronisation failed; it is not used in this session", e);
            disable();
        }
    }

    /** Waits at most a minute for the task; failures are only logged. */
    private static void awaitQuietly(Future<?> task) {
        if (task == null)
            return;
        try {
            task.get(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Clearing below must run regardless
            Thread.currentThread().interrupt();
            LOGGER.warn("SCL module store: interrupted waiting for the StandardLibrary warm-up; clearing anyway");
        } catch (Exception e) {
            // Timed out or the warm-up failed
            LOGGER.warn("SCL module store: the StandardLibrary warm-up did not finish cleanly ({}); clearing anyway", e.toString());
        }
    }

    private void clear(String reason) {
        clearedInThisStart = true;
        trusted = null;
        // A read-only option never deletes files. Disabling the store is enough to keep stale
        // modules from being loaded.
        if (option != ModuleCompilationOptions.StoreOption.WRITE) {
            LOGGER.warn("SCL module store: not used in this session -- {}", reason);
            disable();
            return;
        }
        long t0 = System.nanoTime();
        Cleared cleared = deleteTree(store, false);
        // Any single leftover file is enough to give up the store for this session, since that
        // file could still be loaded by the repository.
        if (!cleared.left.isEmpty()) {
            LOGGER.warn("SCL module store: not used in this session -- {}; {} files could not be removed, e.g. {}",
                    reason, cleared.left.size(), cleared.left.get(0));
            disable();
            return;
        }
        baselineLeftovers = false; // the leftovers are gone with the rest
        // Recording this store lets a later check in this JVM trust what the development launch
        // compiled after the clear.
        if (installation().development) {
            synchronized (CLEARED_IN_THIS_JVM) {
                CLEARED_IN_THIS_JVM.add(store);
            }
        }
        if (cleared.removed == 0)
            LOGGER.info("SCL module store: starting empty -- {}", reason);
        else
            LOGGER.info("SCL module store: cleared {} files in {} ms -- {}", cleared.removed, (System.nanoTime() - t0) / 1_000_000, reason);
    }

    private void disable() {
        enabled = false;
        trusted = null;
        activeStamp = null;
        activeRepository = null;
        // The repository stores nothing on disk from now on.
        repository.setLocation(null);
        if (store != null) {
            synchronized (CLEARED_IN_THIS_JVM) {
                CLEARED_IN_THIS_JVM.remove(store);
            }
            // Without the writing option the stamp is left in place. The option that cannot write
            // does not delete it either, just as it does not clear the store.
            if (option == ModuleCompilationOptions.StoreOption.WRITE && !deleteRetrying(store.resolve(STAMP)))
                LOGGER.error("SCL module store: its stamp {} could not be removed either", store.resolve(STAMP));
        }
    }

    /**
     * Removes the plain files directly in the store root, which lie outside
     * the guarded directory.
     */
    private static void removeUnguarded(Path root) {
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(root)) {
            for (Path p : ds) {
                if (Files.isRegularFile(p))
                    files.add(p);
            }
        } catch (IOException e) {
            return;
        }
        int removed = 0;
        for (Path p : files) {
            try {
                Files.delete(p);
                removed++;
            } catch (IOException e) {
                // Files that cannot be removed are skipped
            }
        }
        if (removed > 0)
            LOGGER.info("SCL module store: removed {} unguarded files from {}", removed, root);
    }

    /**
     * Removes the contents of the store root before a baseline is extracted
     * over it.
     *
     * @return true when files could not be removed
     */
    static boolean clearBeforeBaseline(Path root) {
        if (switchedOff() || storeValidatesItself() || !Files.isDirectory(root))
            return false;
        Cleared cleared = deleteTree(root, false);
        if (!cleared.left.isEmpty()) {
            LOGGER.warn("SCL module store: {} files from before the baseline could not be removed, e.g. {}", cleared.left.size(), cleared.left.get(0));
            // The flag survives until a clear succeeds, and it forces the next check to clear the
            // store.
            baselineLeftovers = true;
            return true;
        }
        if (cleared.removed > 0)
            LOGGER.info("SCL module store: removed {} files from before the baseline", cleared.removed);
        return false;
    }

    /** Removes the baseline's stamp when files from before the baseline were left over. */
    static void afterBaselineExtracted(Path root, boolean leftoversBefore) {
        if (!leftoversBefore)
            return;
        // The baseline brings its own stamp. When old files survived under it, the stamp is
        // removed so that the mixed store is not trusted.
        if (!deleteRetrying(root.resolve(GUARDED).resolve("scl").resolve(STAMP)))
            LOGGER.error("SCL module store: the baseline's stamp {} could not be removed", root.resolve(GUARDED).resolve("scl").resolve(STAMP));
    }

    /** removed: files removed; left: paths that could not be removed. */
    private static final class Cleared {
        int removed;
        List<Path> left = Collections.emptyList();
    }

    /**
     * Deletes the contents of {@code dir}, or the whole tree, the stamp
     * first, retrying a few times while anything is left.
     */
    private static Cleared deleteTree(Path dir, boolean includingDir) {
        Cleared cleared = new Cleared();
        Path real = dir;
        try {
            if (Files.isDirectory(dir))
                real = dir.toRealPath();
        } catch (IOException ignored) {
            // The path is used as given
        }
        Path top = real;
        for (int attempt = 0; ; attempt++) {
            List<Path> left = new ArrayList<>();
            if (!deleteOnce(top.resolve(STAMP)))
                left.add(top.resolve(STAMP));
            if (left.isEmpty() && Files.isDirectory(top)) {
                List<Path> paths;
                try (Stream<Path> walk = Files.walk(top)) {
                    // Reverse order of the walk puts every path before its parent directory, so a
                    // directory is emptied before it is deleted. Example: a/b/c.class sorts before
                    // a/b, which sorts before a.
                    paths = walk.filter(candidate -> includingDir || !candidate.equals(top))
                                .sorted(Comparator.reverseOrder())
                                .collect(Collectors.toList());
                } catch (IOException | UncheckedIOException e) {
                    paths = Collections.emptyList();
                    left.add(top);
                }
                for (Path p : paths) {
                    try {
                        boolean file = !Files.isDirectory(p);
                        Files.delete(p);
                        if (file)
                            cleared.removed++;
                    } catch (NoSuchFileException alreadyGone) {
                        // Already removed
                    } catch (IOException e) {
                        left.add(p);
                    }
                }
                // A walk can miss entries created while it runs. Listing the top directory again
                // turns such entries into leftovers, so a partly cleared store is never reported
                // as empty.
                if (left.isEmpty() && !includingDir && Files.isDirectory(top)) {
                    try (Stream<Path> s = Files.list(top)) {
                        s.forEach(left::add);
                    } catch (IOException | UncheckedIOException e) {
                        left.add(top);
                    }
                }
            }
            cleared.left = left;
            // At most five passes with a pause of 100 ms between them, about half a second in all.
            // An interrupt stops the retries at once and returns whatever is left.
            if (left.isEmpty() || attempt >= 4 || !pause())
                return cleared;
        }
    }

    private static boolean deleteOnce(Path file) {
        try {
            Files.deleteIfExists(file);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean deleteRetrying(Path file) {
        for (int attempt = 0; ; attempt++) {
            if (deleteOnce(file))
                return true;
            if (attempt >= 4 || !pause())
                return false;
        }
    }

    private static boolean pause() {
        try {
            Thread.sleep(100);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static String graphs(Session session) throws DatabaseException {
        return session.syncRequest(new UniqueRead<String>() {
            @Override
            public String perform(ReadGraph graph) throws DatabaseException {
                DatabaseManagementResource DM = DatabaseManagementResource.getInstance(graph);
                Layer0 L0 = Layer0.getInstance(graph);
                SerialisationSupport ss = graph.getService(SerialisationSupport.class);
                List<String> entries = new ArrayList<>();
                for (Resource tg : graph.getObjects(DM.InstalledGraphBundles, L0.ConsistsOf)) {
                    if (!graph.isInstanceOf(tg, DM.GraphBundle))
                        continue;
                    String id = graph.getPossibleRelatedValue(tg, DM.HasVersionedId);
                    Integer hash = graph.getPossibleRelatedValue(tg, DM.HasHashCode);
                    long[] installed = graph.getPossibleRelatedValue(tg, DM.HasInstallInfo, Bindings.LONG_ARRAY);
                    // Each entry joins versioned id, hash, resource id and install-info digest. A
                    // missing value shows up as "null", or as "-" for the install info, so a
                    // missing value still takes part in the comparison.
                    entries.add(id + " " + hash + " " + ss.getRandomAccessId(tg) + " " + sha256(installed));
                }
                // Sorting makes the digest independent of the order in which the database returns
                // the graphs.
                Collections.sort(entries);
                return sha256(entries);
            }
        });
    }

    /** Java, compiler options and bundle versions of the running installation, computed once per JVM. */
    private static final class Installation {
        final List<String> lines;
        final String digest;
        final boolean development;
        final String developmentCause;

        Installation(List<String> lines, String developmentCause) {
            this.lines = lines;
            this.digest = sha256(lines);
            this.development = developmentCause != null;
            this.developmentCause = developmentCause;
        }

        /** First lines of the symmetric difference against a stamped set, for the log. */
        String differences(List<String> stamped) {
            Set<String> now = new LinkedHashSet<>(lines);
            Set<String> then = new LinkedHashSet<>(stamped);
            List<String> diff = new ArrayList<>();
            for (String line : stamped)
                if (!now.contains(line)) diff.add("-" + line);
            for (String line : lines)
                if (!then.contains(line)) diff.add("+" + line);
            // At most six differences are spelled out. Example: ten differing lines give "10 lines
            // differ: " followed by the first six and "...".
            if (diff.size() <= 6)
                return String.join(", ", diff);
            return diff.size() + " lines differ: " + String.join(", ", diff.subList(0, 6)) + ", ...";
        }
    }

    private static synchronized Installation installation() {
        if (installation == null) {
            // A launch with the OSGi development property, or with bundles
            // without a build qualifier, is a development launch.
            String cause = Activator.getContext().getProperty("osgi.dev") != null ? "osgi.dev" : null;
            List<String> unqualified = new ArrayList<>();
            List<String> bundles = new ArrayList<>();
            for (Bundle b : Activator.getContext().getBundles()) {
                if (b.getState() == Bundle.UNINSTALLED)
                    continue;
                Version v = b.getVersion();
                String line = b.getSymbolicName() + "@" + v;
                if ("qualifier".equals(v.getQualifier()))
                    unqualified.add(line);
                bundles.add(line);
            }
            if (cause == null && !unqualified.isEmpty()) {
                Collections.sort(unqualified);
                cause = unqualified.get(0) + (unqualified.size() > 1 ? " and " + (unqualified.size() - 1) + " more bundles" : "") + " without a build qualifier";
                LOGGER.warn("SCL module store: {}; the store is cleared at every start", cause);
            }
            Collections.sort(bundles);
            List<String> lines = new ArrayList<>();
            lines.add("java " + System.getProperty("java.vm.vendor") + " " + System.getProperty("java.vm.version") + " " + System.getProperty("java.specification.version"));
            // Compiler options that affect the compiled code
            lines.add("compiler nullCheckThreadLocalVariables=" + SCLCompilerConfiguration.NULL_CHECK_THREAD_LOCAL_VARIABLES
                    + " everyRuleEnforcementInSeparateMethod=" + SCLCompilerConfiguration.EVERY_RULE_ENFORCEMENT_IN_SEPARATE_METHOD
                    + " everyDatalogStratumInSeparateMethod=" + SCLCompilerConfiguration.EVERY_DATALOG_STRATUM_IN_SEPARATE_METHOD
                    + " allowOverloading=" + SCLCompilerConfiguration.ALLOW_OVERLOADING);
            lines.addAll(bundles);
            installation = new Installation(Collections.unmodifiableList(lines), cause);
        }
        return installation;
    }

    private static final class Stamp {
        final String format;
        final String installation;
        final String graphs;
        final List<String> lines;

        Stamp(String format, String installation, String graphs, List<String> lines) {
            this.format = format;
            this.installation = installation;
            this.graphs = graphs;
            this.lines = lines;
        }

        boolean sameAs(Stamp other) {
            return other != null
                    && format.equals(other.format)
                    && installation.equals(other.installation)
                    && graphs.equals(other.graphs);
        }

        static Stamp read(Path file) {
            List<String> all;
            try {
                all = Files.readAllLines(file, StandardCharsets.UTF_8);
            } catch (IOException e) {
                return null;
            }
            String format = null;
            String installation = null;
            String graphs = null;
            int i = 0;
            for (; i < all.size(); i++) {
                String line = all.get(i);
                // Parsing of the header stops at the separator, so a bundle line that happens to
                // start with "format=" cannot override a header value.
                if (line.equals(SEPARATOR))
                    break;
                else if (line.startsWith("format="))
                    format = line.substring("format=".length());
                else if (line.startsWith("installation="))
                    installation = line.substring("installation=".length());
                else if (line.startsWith("graphs="))
                    graphs = line.substring("graphs=".length());
            }
            // A stamp with any header missing counts as absent, and the store is cleared.
            if (format == null || installation == null || graphs == null)
                return null;
            // Without a separator the bundle list is empty. The digest is still compared, and only
            // the logged differences are affected.
            List<String> lines = i < all.size() ? all.subList(i + 1, all.size()) : Collections.emptyList();
            return new Stamp(format, installation, graphs, lines);
        }

        boolean write(Path store) {
            List<String> out = new ArrayList<>();
            out.add("# The compiled SCL modules beside this file were compiled by the installation below,");
            out.add("# against the database whose installed graphs digest to 'graphs'. See org.daldaren.SCLStoreGuard.");
            out.add("format=" + format);
            out.add("installation=" + installation);
            out.add("graphs=" + graphs);
            out.add(SEPARATOR);
            out.addAll(lines);
            Path file = store.resolve(STAMP);
            // Retried like the deletes
            for (int attempt = 0; ; attempt++) {
                try {
                    if (!Files.isDirectory(store))
                        Files.createDirectories(store);
                    Files.write(file, out, StandardCharsets.UTF_8);
                    return true;
                } catch (IOException e) {
                    // Up to five attempts with pauses of 100 ms between them. When all of them
                    // fail, any partial file is deleted so that no truncated stamp is ever read.
                    if (attempt >= 4 || !pause()) {
                        deleteOnce(file);
                        return false;
                    }
                }
            }
        }
    }

    private static String sha256(List<String> lines) {
        MessageDigest md = sha256();
        for (String line : lines) {
            md.update(line.getBytes(StandardCharsets.UTF_8));
            // The newline keeps ["ab","c"] and ["a","bc"] from producing the same digest.
            md.update((byte) '\n');
        }
        return hex(md.digest());
    }

    private static String sha256(long[] values) {
        if (values == null)
            return "-";
        MessageDigest md = sha256();
        // Each long takes eight big-endian bytes. Example: two values give a 16-byte input.
        ByteBuffer bb = ByteBuffer.allocate(8 * values.length);
        for (long v : values)
            bb.putLong(v);
        md.update(bb.array());
        return hex(md.digest());
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

}
