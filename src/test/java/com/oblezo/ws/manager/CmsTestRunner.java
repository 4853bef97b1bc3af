/*
 * Runs the CMS tests under Robolectric, with the com.caucho packages loaded outside its sandbox.
 */
package com.oblezo.ws.manager;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner that leaves hessian to the test's own class loader. Hessian checks the
 * serializers it lists against its own interfaces through every parent class loader; with a
 * second copy of it inside the sandbox those checks fail.
 */
public class CmsTestRunner extends RobolectricTestRunner {

    public CmsTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from Robolectric's default configuration for this method and only adds the
        // exclusion, so every other package keeps its usual instrumentation.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.caucho.")
                .build();
    }
}
