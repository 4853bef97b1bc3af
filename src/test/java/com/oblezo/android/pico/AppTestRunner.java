/*
 * Runs every test method in a Robolectric sandbox of its own by giving each method a distinct
 * instrumentation configuration, built on the one CmsTestRunner makes, so static state never
 * carries from one method into the next.
 */
package com.oblezo.android.pico;

import com.oblezo.ws.manager.CmsTestRunner;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for the tests of the started app (AppFixture): each test method gets a
 * sandbox of its own, so the app's static state starts fresh for it, as in a new process (the
 * app keeps its login, SIP phone and CMS client in statics, which a sandbox shared by the methods
 * would carry from one test into the next). Hessian stays outside the sandbox (CmsTestRunner).
 */
public class AppTestRunner extends CmsTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /**
     * The extra name is built from the method, so it differs for every method: method dial of
     * class com.x.T gives "com.oblezo.android.pico.AppTestRunner$com_x_T_dial", and no two methods
     * get equal configurations.
     */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // a name of no class, one per method: a configuration, and so a sandbox, of its own
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(AppTestRunner.class.getName() + "$" + method.getDeclaringClass().getName().replace('.', '_')
                        + "_" + method.getName())
                .build();
    }
}
