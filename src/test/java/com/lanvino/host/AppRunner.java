package com.lanvino.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs each test in a new app process, as a device does when a test starts the app anew: every
 * test gets a class loader of its own, so no static state of the app (singletons, the main
 * screen's page fragments, the database helper) carries over from the test before.
 */
public class AppRunner extends RobolectricTestRunner {
    private static int process;

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // A configuration that differs from every earlier one makes Robolectric build a new sandbox.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("com.lanvino.host.process" + process++).build();
    }
}
