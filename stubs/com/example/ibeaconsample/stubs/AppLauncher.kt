// The app's start on this machine: Robolectric stands in for the phone. It does the phone's part and no
// more: installs the keystore stand-in, starts the server replacement and points ibeacon.apiBaseUrl at it,
// grants the permissions and turns Bluetooth on as a user would, launches MainActivity, lets it run,
// prints what the screen shows and saves screenshots under target/. On the registration dialog it taps
// the Register button with the nickname the app proposes, as a first-time user would.
// Run: mvn test -Dtest=AppLauncher [-Dibeacon.devMode=false] [-Dibeacon.beacons=beacons.json]
package com.example.ibeaconsample.stubs

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.PowerManager
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.ibeaconsample.MainActivity
import com.example.ibeaconsample.data.api.model.BeaconListItem
import com.example.ibeaconsample.di.AppModule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        val server = Phone.start()
        System.getProperty("ibeacon.beacons")?.let { server.loadBeacons(File(it)) }
        if (server.beacons.isEmpty()) {
            server.beacons = listOf(BeaconListItem("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", "1", "1", "Entrance"))
        }
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                Phone.runFor(3)
                show("first-start")
                if (compose.onAllNodes(isRoot()).fetchSemanticsNodes().any { root -> texts(root).contains("등록하기") }) {
                    compose.onNodeWithText("등록하기").performClick()
                    Phone.runFor(3)
                    println("Server users: ${server.users.keys}")
                    show("after-registration")
                }
            }
        } finally {
            server.stop()
        }
    }

    private fun show(name: String) {
        compose.waitForIdle()
        println("=== Screen: $name ===")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root -> println(texts(root).joinToString(" | ")) }
        val file = File("target/screenshots/launcher-$name.png")
        Phone.screenshot(file)
        println("Screenshot: ${file.path}")
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
            node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) }) +
            node.children.flatMap { texts(it) }
}

/** What the phone does for the app: keystore, server, permissions, Bluetooth, time and screen. */
object Phone {

    fun start(): ApiServerStub {
        AndroidKeyStoreStub.install()
        AppModule.clear()
        val server = ApiServerStub().start()
        System.setProperty("ibeacon.apiBaseUrl", server.baseUrl)
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.POST_NOTIFICATIONS
        )
        val bluetoothManager = app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        shadowOf(bluetoothManager.adapter).setEnabled(true)
        val powerManager = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        shadowOf(powerManager).setIgnoringBatteryOptimizations(app.packageName, true)
        return server
    }

    /** Lets the app run for [seconds]: real time for its background threads, clock time for its main looper. */
    fun runFor(seconds: Int) {
        repeat(seconds * 10) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** Draws every window the app shows (activity and dialogs) into one PNG. */
    fun screenshot(file: File) {
        @Suppress("UNCHECKED_CAST")
        val views = Class.forName("android.view.WindowManagerGlobal").let { global ->
            val instance = global.getMethod("getInstance").invoke(null)
            global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        }
        val main = views.firstOrNull() ?: return
        val bitmap = Bitmap.createBitmap(main.width.coerceAtLeast(1), main.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        views.forEach { view ->
            val location = IntArray(2).also { view.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(location[0].toFloat(), location[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
