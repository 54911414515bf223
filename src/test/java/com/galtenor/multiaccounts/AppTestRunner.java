package com.galtenor.multiaccounts;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs each test class in a sandbox of its own, as a new process of the app: the app's static
 * state (singletons, flags, the engine stand-in's record) starts afresh for every class, whatever
 * ran before it. Each test starts with the server setting that the run was given.
 */
public class AppTestRunner extends RobolectricTestRunner {
    private static final String SERVER_SETTING = System.getProperty("multiaccounts.server");

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(getTestClass().getName() + "$Process")
                .build();
    }

    @Override
    protected void runChild(FrameworkMethod method, RunNotifier notifier) {
        if (SERVER_SETTING != null) {
            System.setProperty("multiaccounts.server", SERVER_SETTING);
        }
        super.runChild(method, notifier);
    }
}
