package org.daldaren.internal;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.daldaren.db.impl.query.QueryCodeFingerprint;
import org.daldaren.db.impl.query.QueryFingerprint;
import org.daldaren.scl.compiler.module.options.StoreFingerprints;
import org.daldaren.scl.compiler.source.ModuleSource;
import org.daldaren.scl.osgi.SCLOsgi;
import org.daldaren.scl.osgi.internal.BundleModuleSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects the query fingerprinting to this platform: tells which SCL modules
 * are fingerprinted and computes the query code fingerprint in the background
 * through {@link QueryFingerprint#startBackground}.
 */
public final class QueryFingerprintStart {

    private static final Logger LOGGER = LoggerFactory.getLogger(QueryFingerprintStart.class);

    /**
     * Code stamp adapters backed by the SCL compiler's {@link StoreFingerprints}.
     */
    public static final QueryCodeFingerprint.CodeStamps STORE_FINGERPRINTS =
            new QueryCodeFingerprint.CodeStamps() {

                @Override
                public String classOutput(Path classpathEntry) {
                    return StoreFingerprints.classOutput(classpathEntry);
                }

                @Override
                public boolean isUnknown(String sclVersion) {
                    return StoreFingerprints.UNKNOWN.equals(sclVersion);
                }

                @Override
                public boolean modifiedDuringThisRun(BasicFileAttributes attributes) {
                    return StoreFingerprints.modifiedDuringThisRun(attributes);
                }
            };

    private QueryFingerprintStart() {
    }

    /**
     * The set of SCL modules considered, i.e. those whose module source is a
     * bundle module source.
     */
    static boolean isBundleModule(String moduleName) {
        // Names containing "://" are treated as URL-style sources rather than bundle modules, so
        // they are excluded before any repository lookup.
        if (moduleName == null || moduleName.contains("://"))
            return false;
        ModuleSource src =
                SCLOsgi.SOURCE_REPOSITORY.getModuleSource(moduleName, null);
        // The class hierarchy is compared by name rather than with instanceof, so a subclass of
        // BundleModuleSource also counts, and the check does not depend on which class loader
        // defined that class.
        for (Class<?> c = src != null ? src.getClass() : null; c != null; c = c
                .getSuperclass())
            if ("org.daldaren.scl.osgi.internal.BundleModuleSource"
                    .equals(c.getName()))
                return true;
        return false;
    }

    /**
     * Has this module's own .scl text changed since this launch first read it?
     * Answers {@code true} whenever that cannot be told.
     */
    public static boolean sclTextChanged(String moduleName) {
        // URL-style or missing names cannot be traced to a bundle .scl file, so they report a
        // change; callers get the conservative answer.
        if (moduleName == null || moduleName.contains("://"))
            return true;
        try {
            ModuleSource src =
                    SCLOsgi.SOURCE_REPOSITORY.getModuleSource(moduleName, null);
            if (!(src instanceof BundleModuleSource))
                return true;
            return ((BundleModuleSource) src).textChangedSinceFirstRead();
        } catch (VirtualMachineError vme) {
            throw vme;
        } catch (Throwable t) {
            LOGGER.debug("Could not tell whether SCL module {} changed",
                    moduleName, t);
            return true;
        }
    }

    /**
     * Registers the fingerprinted units and computes the query code
     * fingerprint of the installed bundles in the background.
     */
    public static void start(BundleContext context) {
        if (context == null)
            return;

        // The unit filter is registered before the background computation starts, so the
        // fingerprint logic sees this predicate from the beginning.
        QueryFingerprint.setFingerprintedUnits(QueryFingerprintStart::isBundleModule);

        // The mode is read once on the calling thread, and that same value is used for the
        // computation and the log line.
        QueryCodeFingerprint.Mode mode = QueryCodeFingerprint.Mode.fromSystemProperty();

        QueryFingerprint.startBackground(() -> {
            QueryCodeFingerprint.CrcCache crcs =
                    new QueryCodeFingerprint.CrcCache(
                            QueryCodeFingerprint.CrcCache.defaultDir());
            byte[] digest = QueryCodeFingerprint.compute(bundles(context),
                    mode, STORE_FINGERPRINTS, crcs);
            // The CRC cache is saved only after compute returns normally. If compute throws, the
            // cache file is not written.
            crcs.save();
            LOGGER.info(
                    "Query code fingerprint mode {}: CRC cache hits {}, misses {}",
                    mode.id, crcs.hits(), crcs.misses());
            return digest;
        });
    }

    /**
     * Fingerprint inputs for all bundles that are not uninstalled.
     */
    static List<QueryCodeFingerprint.BundleInput> bundles(BundleContext context) {
        List<String> devAll = new ArrayList<>();
        Properties devProps = devProperties(context, devAll);
        // A dev launch is any non-empty osgi.dev value, whether it names a properties file or a
        // list of paths.
        String osgiDev = context.getProperty("osgi.dev");
        boolean devLaunch = osgiDev != null && !osgiDev.isEmpty();

        List<QueryCodeFingerprint.BundleInput> result = new ArrayList<>();
        for (Bundle b : context.getBundles()) {
            if (b.getState() == Bundle.UNINSTALLED)
                continue;
            // Bundles without a symbolic name are keyed by "#" plus their location, so each one
            // still has a distinct, non-null name.
            String symbolicName = b.getSymbolicName() != null
                    ? b.getSymbolicName() : "#" + b.getLocation();
            // Passing "" to getHeaders asks for raw, unlocalized headers, so the Fragment-Host
            // test does not depend on the locale.
            boolean fragment = b.getHeaders("").get("Fragment-Host") != null;
            Path location = null;
            try {
                File f = FileLocator.getBundleFile(b);
                if (f != null)
                    location = f.toPath();
            } catch (Exception e) {
                // location stays null
            }
            String qualifier = b.getVersion().getQualifier();
            // When osgi.dev is a plain list, every bundle gets the same shared list. When it is a
            // properties file, the entry for the bundle's symbolic name is used, falling back to
            // "*".
            List<String> dev = devEntries(symbolicName, devProps, devAll);
            // class roots are collected only for DEV bundles
            List<Path> roots = Collections.emptyList();
            if (location != null
                    && QueryCodeFingerprint.classify(qualifier, location,
                            !dev.isEmpty()) == QueryCodeFingerprint.Kind.DEV)
                roots = classRoots(b, location, dev);
            result.add(new QueryCodeFingerprint.BundleInput(symbolicName,
                    b.getVersion().toString(), qualifier, fragment, location,
                    roots, !dev.isEmpty(), devLaunch));
        }
        return result;
    }

    /**
     * The bundle's class locations: the location itself when it is a file,
     * otherwise the osgi.dev entries and the Bundle-ClassPath entries of the
     * manifest, absolute or relative to the installed location.
     */
    static List<Path> classRoots(Bundle b, Path location, List<String> devEntries) {
        List<Path> roots = new ArrayList<>();
        // A jarred bundle is its own single class root. Dev and Bundle-ClassPath entries only
        // apply to directory bundles.
        if (Files.isRegularFile(location)) {
            roots.add(location);
            return roots;
        }
        for (String e : devEntries)
            addRoot(roots, location, e);
        // "." stands for the location itself and is used only without dev entries
        String bcp = b.getHeaders("").get("Bundle-ClassPath");
        List<String> entries = new ArrayList<>();
        if (bcp == null || bcp.trim().isEmpty())
            entries.add(".");
        else
            for (String part : bcp.split(","))
                {
                // Only the path before any ";" parameters counts. For example, "lib/a.jar;x=1,
                // bin" gives "lib/a.jar" and "bin".
                String e = part.split(";")[0].trim();
                if (!e.isEmpty())
                    entries.add(e);
                }
        for (String e : entries)
            if (!".".equals(e) && !"/".equals(e))
                addRoot(roots, location, e);
            else if (devEntries.isEmpty())
                addRoot(roots, location, ".");
        return roots;
    }

    private static void addRoot(List<Path> roots, Path location, String entry) {
        Path p = Paths.get(entry);
        // Relative entries are normalized so that "./bin" and "bin" resolve to the same path, and
        // the contains check then drops the duplicate.
        Path root = p.isAbsolute() ? p : location.resolve(entry).normalize();
        if (!roots.contains(root))
            roots.add(root);
    }

    /**
     * Loads osgi.dev as the URL of a properties file. When it is not one, its
     * comma-separated entries are added to {@code devAll} and null is returned.
     */
    private static Properties devProperties(BundleContext context, List<String> devAll) {
        String dev = context.getProperty("osgi.dev");
        if (dev == null || dev.isEmpty())
            return null;
        try {
            // A value that is not a valid URL, or whose stream cannot be read or parsed, ends in
            // the catch block. There it is treated as a comma-separated path list.
            URL url = new URL(dev);
            Properties props = new Properties();
            try (InputStream in = url.openStream()) {
                props.load(in);
            }
            return props;
        } catch (Exception e) {
            // not a properties file: comma-separated dev paths
            for (String s : dev.split(","))
                if (!s.trim().isEmpty())
                    devAll.add(s.trim());
            return null;
        }
    }

    private static List<String> devEntries(
            String symbolicName, Properties devProps, List<String> devAll) {
        // A null devProps means osgi.dev was absent or was a plain list. In both cases devAll is
        // returned; it is empty when osgi.dev was absent.
        if (devProps == null)
            return devAll;
        String v = devProps.getProperty(symbolicName,
                devProps.getProperty("*"));
        List<String> result = new ArrayList<>();
        if (v != null)
            for (String s : v.split(","))
                if (!s.trim().isEmpty())
                    result.add(s.trim());
        return result;
    }
}
