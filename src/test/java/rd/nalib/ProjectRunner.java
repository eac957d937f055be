package rd.nalib;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for this project's tests: the classes that load a native stand-in without using android types
 * are loaded once by the app class loader, and Apache HttpClient comes from its own jar, not android-all's copies.
 */
public class ProjectRunner extends RobolectricTestRunner {
    public ProjectRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("rd.nalib.z")
                .doNotAcquireClass("com.symevan.security.JNIDukpt")
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
