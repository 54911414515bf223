package com.galtenor.multiaccounts;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs each test class in a sandbox of its own, as a new process of the app: the app's static
 * state (singletons, flags, the engine stand-in's record) starts afresh for every class, whatever
 * ran before it. Each test starts with the server setting that the run was given, or with the one
 * that the class's @BeforeClass set when it started a server itself.
 */
public class AppTestRunner extends RobolectricTestRunner {
    /**
     * The setting the run was started with, read once when this class loads.
     */
    private static final String SERVER_SETTING = System.getProperty("multiaccounts.server");
    private String classSetting;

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
    protected Statement classBlock(RunNotifier notifier) {
        Statement block = super.classBlock(notifier);
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // Each class starts from the run's setting, so a server that another class started
                // does not carry over.
                restore(SERVER_SETTING);
                block.evaluate();
            }
        };
    }

    @Override
    protected void runChild(FrameworkMethod method, RunNotifier notifier) {
        // The first test runs after @BeforeClass, so this keeps whatever setting the class's own
        // server set.
        if (classSetting == null) {
            classSetting = System.getProperty("multiaccounts.server");
        }
        restore(classSetting);
        super.runChild(method, notifier);
    }

    private static void restore(String setting) {
        // A null setting leaves the property as it is. System.setProperty rejects a null value.
        if (setting != null) {
            System.setProperty("multiaccounts.server", setting);
        }
    }
}
