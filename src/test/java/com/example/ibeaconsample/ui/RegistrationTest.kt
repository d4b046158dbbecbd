/*
 * Runs MainActivity's first-start flow against the ApiServerStub that Phone.start returns. It
 * covers nickname entry, with spaces stripped, a byte counter and the register button's enabled
 * state. A successful registration saves the typed nickname, the server nickname and the device
 * UUID to secure storage. A server refusal is shown in the dialog and nothing is saved. The
 * permission screen appears after a delay, launches the settings intents, and leaves once
 * Bluetooth and battery optimisation are put right.
 */
package com.example.ibeaconsample.ui

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.example.ibeaconsample.MainActivity
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.stubs.ApiServerStub
import com.example.ibeaconsample.stubs.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var server: ApiServerStub

    @Before
    fun setUp() {
        server = Phone.start()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun firstStartRegistersTheNicknameWithTheServerAndShowsTheScanner() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Welcome to iBeacon").assertIsDisplayed()
            // An empty field disables registering. Typing "테 스 터" then gives "테스터": three
            // syllables × 3 bytes = 9 bytes.
            compose.onNode(hasSetTextAction()).performTextReplacement("")
            compose.onNodeWithText("등록하기").assertIsNotEnabled()
            compose.onNode(hasSetTextAction()).performTextReplacement("테 스 터")
            compose.onNodeWithText("등록하기").assertIsEnabled()
            compose.onNodeWithText("테스터").assertIsDisplayed()
            compose.onNodeWithText("9/18 바이트").assertIsDisplayed()
            compose.onNodeWithText("등록하기").performClick()
            waitUntil { compose.shows("iBeacon Scanner") }
            // The server keys users by server nickname, which adds "_a" to the typed one. The
            // value stored under that key equals the device UUID saved on the phone.
            assertEquals(setOf("테스터_a"), server.users.keys)
            assertFalse(compose.shows("Welcome to iBeacon"))
            val storage = AppModule.provideSecureStorage(app)
            assertEquals("테스터", storage.getUserInputNickname())
            assertEquals("테스터_a", storage.getServerNickname())
            assertEquals(server.users["테스터_a"], storage.getDeviceUuid())
        }
    }

    @Test
    fun serverRefusalIsShownInTheDialog() {
        // The server nickname is already taken by another device before the activity starts, so
        // registering is refused.
        server.users["테스터_a"] = "someone-else"
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNode(hasSetTextAction()).performTextReplacement("테스터")
            compose.onNodeWithText("등록하기").performClick()
            waitUntil { compose.shows("Nickname already taken: 테스터_a") }
            compose.onNodeWithText("Nickname already taken: 테스터_a").assertIsDisplayed()
            compose.onNodeWithText("Welcome to iBeacon").assertIsDisplayed()
            // After a refusal, no registration is kept on the device.
            assertFalse(AppModule.provideCheckRegistrationUseCase(app).hasRegistration())
        }
    }

    @Test
    fun permissionScreenAppearsAfterTheCheckDelayAndLeavesOnceAllIsGranted() {
        registerUser()
        val bluetooth = shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter)
        val power = shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
        // Bluetooth off and battery optimisation on keep the permission screen required once it is
        // shown.
        bluetooth.setEnabled(false)
        power.setIgnoringBatteryOptimizations(app.packageName, false)
        ActivityScenario.launch(MainActivity::class.java).use {
            // The screen is absent after the first runFor and present after the second, so the
            // check delay falls between the two.
            Phone.runFor(1)
            assertFalse(compose.shows("권한 설정"))
            Phone.runFor(2)
            compose.onNodeWithText("권한 설정").assertIsDisplayed()
            compose.onNodeWithText("항상 허용됨").assertIsDisplayed()
            compose.onNodeWithText("꺼짐").assertIsDisplayed()
            compose.scrollTo("최적화됨 (예외 필요)").assertIsDisplayed()

            compose.scrollTo("블루투스 설정 열기").performClick()
            // The Bluetooth button starts the system request to enable the adapter.
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).nextStartedActivity.action)
            compose.scrollTo("배터리 최적화 예외 설정").performClick()
            shadowOf(app).nextStartedActivity.let {
                // The battery button asks to be exempted for this app's own package, passed as a
                // package: URI.
                assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.action)
                assertEquals("package:${app.packageName}", it.dataString)
            }

            // With both settings fixed, the refresh button leaves the permission screen at once.
            // The Scanner title shows without waiting.
            bluetooth.setEnabled(true)
            power.setIgnoringBatteryOptimizations(app.packageName, true)
            compose.scrollTo("권한 상태 새로고침").performClick()
            compose.onNodeWithText("iBeacon Scanner").assertIsDisplayed()
        }
    }
}
