/*
 * Drives the lock and activation screens through MainActivity, with the app's API URL pointed at
 * an ApiServerStub started once for the class. Each test reads or sets the gate on the activity's
 * SessionViewModel and types into fields found by their label text. It then waits up to ten
 * seconds for the server's answer to appear on screen. Each answer awaited here is a refusal,
 * either the modified-copy message or LicenceServiceStub.MESSAGE. So the tests show that requests
 * are sent and refusals are displayed, never a successful unlock.
 */
package ng.com.cannysoft.capstore.ui

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import apiserver.ApiServerStub
import apiserver.LicenceServiceStub
import java.nio.file.Files
import ng.com.cannysoft.capstore.AppTestRunner
import ng.com.cannysoft.capstore.Gate
import ng.com.cannysoft.capstore.MainActivity
import ng.com.cannysoft.capstore.data.UnusedLicenseOption
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The lock and activation screens, launched through MainActivity against the server stand-in. */
@RunWith(AppTestRunner::class)
class GateScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * ViewModelProvider on the activity returns the SessionViewModel that activity already holds,
     * so the test sees the same gate and busy state as the screens.
     */
    private fun session() = ViewModelProvider(rule.activity)[SessionViewModel::class.java]
    /**
     * Scrolls first so a button below the visible area can still be clicked.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().click()
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(text)
    /**
     * Polls the semantics tree instead of sleeping a fixed time, so a test waits only as long as
     * the answer takes, up to 10 seconds.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun openActivation() {
        // The gate is set on the UI thread, and the test then waits for idle so the activation
        // screen is composed before any field is typed into.
        rule.runOnUiThread { session().gate.value = Gate.Activate }
        rule.waitForIdle()
    }

    @Test
    fun plainStartShowsTheLockScreenForModified() {
        waitFor("Cap Store is locked")
        rule.onNodeWithText("This copy of Cap Store was modified", substring = true).assertExists()
        // With no activation, a plain start settles on Locked with the reason modified, and the
        // lock screen shows the matching text.
        assertEquals(Gate.Locked("modified"), session().gate.value)
    }

    @Test
    fun activationSubmitsTheLicenceAndShowsTheRefusal() {
        openActivation()
        type("Email", "owner@shop.ng")
        type("Password", "secret")
        type("Licence key", "CAP-1234")
        click("Activate")
        waitFor("This copy of Cap Store was modified.")
        // After the refusal the gate stays on Activate, so the form remains open for another try.
        assertEquals(Gate.Activate, session().gate.value)
    }

    @Test
    fun emptyFieldsAreRefusedBeforeAnyCall() {
        openActivation()
        click("I have an account: sign in")
        click("Forgot password?")
        click("Send reset code")
        rule.onNodeWithText("Enter your email address.").assertExists()
        rule.onNodeWithContentDescription("Back").click()
        type("Email", "owner@shop.ng")
        click("Sign in")
        rule.onNodeWithText("Enter your email and password.").assertExists()
        rule.onNodeWithContentDescription("Back").click()
        type("Password", "secret")
        click("Activate")
        rule.onNodeWithText("Enter your email, password and licence key.").assertExists()
        // busy stays false, showing that none of the three empty forms started a request.
        assertEquals(false, session().busy.value)
    }

    @Test
    fun forgotPasswordSendsTheResetRequestAndShowsTheRefusal() {
        openActivation()
        click("I have an account: sign in")
        click("Forgot password?")
        type("Email", "owner@shop.ng")
        click("Send reset code")
        waitFor(LicenceServiceStub.MESSAGE)
        // Refused, so the screen stays on the request; a code received earlier still leads on.
        click("I already have a code")
        type("Reset code", "123456")
        type("New password", "better-secret")
        type("Repeat new password", "other")
        click("Save new password")
        rule.onNodeWithText("The two passwords do not match.").assertExists()
        // Replacement rather than input, so the repeat field ends up holding exactly the matching
        // password instead of text appended to the old one.
        rule.onNodeWithText("Repeat new password").performTextReplacement("better-secret")
        click("Save new password")
        waitFor(LicenceServiceStub.MESSAGE)
    }

    @Test
    fun pickedLicenceAndPasswordChangeAreSubmitted() {
        // These modes follow server answers that the signing check never lets through here, so
        // the screen is opened in them directly.
        val session = session()
        // Set before composing, so the pick list shows one option, whose yearly plan is displayed
        // as Yearly.
        session.unusedLicenses.value = listOf(UnusedLicenseOption("CAP-9", "ends in 9", "yearly"))
        rule.runOnUiThread { rule.activity.setContent { CapStoreTheme { ActivateScreen(session, EntryMode.PickLicence) } } }
        rule.onNodeWithText("Yearly").assertExists()
        click("Use")
        waitFor("This copy of Cap Store was modified.")

        rule.runOnUiThread { rule.activity.setContent { CapStoreTheme { ActivateScreen(session, EntryMode.UpdatePassword) } } }
        type("Current password", "secret")
        type("New password", "better-secret")
        type("Repeat new password", "better-secret")
        click("Save password")
        waitFor(LicenceServiceStub.MESSAGE)
    }

    companion object {
        private lateinit var server: ApiServerStub

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // The server serves from a fresh temporary directory, and the system property points
            // the app's API URL at its base URL for every test of the class.
            server = ApiServerStub(Files.createTempDirectory("release").toFile())
            System.setProperty("capstore.api.url", server.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }
}
