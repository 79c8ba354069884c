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
 * and installs the stand-in for the Android keystore (stubs/), which Robolectric does not have.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        AndroidKeyStoreStub.install()
        val env = (sandbox as AndroidSandbox).testEnvironment
        env.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(env, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
