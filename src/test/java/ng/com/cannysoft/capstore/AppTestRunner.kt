package ng.com.cannysoft.capstore

import androidkeystore.AndroidKeyStoreStub
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * RobolectricTestRunner that, like a real device, creates the manifest's ContentProviders
 * (androidx.startup's InitializationProvider -> WorkManagerInitializer, ...) before Application.onCreate,
 * installs the stand-in for the Android keystore (stubs/), which Robolectric does not have, and
 * lets view models see each test's own Application.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        AndroidKeyStoreStub.install()
        val env = (sandbox as AndroidSandbox).testEnvironment
        env.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(env, true)
        // androidx's AndroidViewModelFactory keeps the first Application it is given in a static field,
        // while every test gets a new Application: cleared so that view models get this test's one.
        sandbox.bootstrappedClass<Any>(Class.forName("androidx.lifecycle.ViewModelProvider\$AndroidViewModelFactory"))
            .getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
