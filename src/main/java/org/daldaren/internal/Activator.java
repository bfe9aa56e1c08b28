package org.daldaren.internal;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/** The bundle activator: starts the idle heap release with the bundle and stops it with it. */
public final class Activator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        // Tests show start leaves no thread when the property is unset.
        IdleHeapRelease.startIfEnabled();
    }

    @Override
    public void stop(BundleContext context) {
        // Tests call stop even when start started nothing.
        IdleHeapRelease.stop();
    }

}
