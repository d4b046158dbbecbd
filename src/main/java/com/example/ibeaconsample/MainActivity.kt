/*
 * Entry activity that collects location and Bluetooth permissions and then starts the foreground
 * beacon monitoring service, but only when the user is registered and at least one beacon is
 * registered. Dependencies come lazily from AppModule with the application context, and the view
 * models are internal so the package's effect classes can reach them. Foreground permissions are
 * requested first, and their result chains into the background-location request and a monitoring
 * start. onResume re-reads the permission state and starts the service again when everything is
 * granted.
 */
package com.example.ibeaconsample

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.example.ibeaconsample.di.AppModule
import com.example.ibeaconsample.domain.config.BeaconConfiguration
import com.example.ibeaconsample.presentation.service.BeaconMonitoringService
import com.example.ibeaconsample.presentation.ui.theme.IBeaconTheme

class MainActivity : ComponentActivity() {
    /**
     * lazy delays the AppModule call until first use, which comes after the activity has a
     * context; a plain initializer would run during construction, before applicationContext is
     * available.
     */
    internal val checkRegistrationUseCase by lazy {
        AppModule.provideCheckRegistrationUseCase(applicationContext)
    }

    internal val scannerViewModel by lazy {
        AppModule.provideScannerViewModel(applicationContext)
    }

    internal val registeredBeaconsViewModel by lazy {
        AppModule.provideRegisteredBeaconsViewModel(applicationContext)
    }

    internal val settingsViewModel by lazy {
        AppModule.provideSettingsViewModel(applicationContext)
    }

    internal val beaconDiscoveryViewModel by lazy {
        AppModule.provideBeaconDiscoveryViewModel(applicationContext)
    }

    internal val userRegistrationViewModel by lazy {
        AppModule.provideUserRegistrationViewModel(applicationContext)
    }

    internal val permissionRequiredViewModel by lazy {
        AppModule.providePermissionRequiredViewModel(applicationContext)
    }

    internal val mainViewModel by lazy {
        AppModule.provideMainViewModel(applicationContext)
    }

    private val permissionManager by lazy {
        AppModule.providePermissionManager(applicationContext)
    }

    /**
     * Launchers are registered in property initializers because registerForActivityResult must be
     * called before the activity reaches STARTED.
     */
    private val requestForegroundPermissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val allGranted = permissions.values.all { it }
        if (allGranted) {
            // Background location is asked only after the foreground grants, since Android
            // requires foreground location first. Monitoring is started at once without waiting
            // for that answer; a later background grant starts it again through the second
            // launcher.
            requestBackgroundLocationPermission()
            startBackgroundMonitoringIfNeeded()
        }
    }

    private val requestBackgroundPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            startBackgroundMonitoringIfNeeded()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppModule.initializeNetworkLogging(applicationContext)

        // This runs on every onCreate, including recreation. When nothing is missing, it goes
        // straight to the background request and the monitoring start.
        requestPermissionsIfNeeded()

        setContent {
            IBeaconTheme {
                // MainActivityContent returns a composable lambda, which is invoked here inside
                // the theme.
                MainActivityContent(this@MainActivity)()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The state is re-read on every resume, so changes made while the app was away are picked
        // up.
        val state = permissionManager.refreshPermissionState()
        Log.d("MainActivity", "onResume: allPermissionsGranted=${state.allPermissionsGranted}")
        Log.d("MainActivity", "onResume: location=${state.isLocationGranted}, bgLocation=${state.isBackgroundLocationGranted}")
        Log.d("MainActivity", "onResume: bluetooth=${state.isBluetoothGranted}, btEnabled=${state.isBluetoothEnabled}")
        Log.d("MainActivity", "onResume: batteryOptDisabled=${state.isBatteryOptimizationDisabled}")
        if (state.allPermissionsGranted) {
            restartMonitoringServiceIfNeeded()
        }
    }

    /**
     * Uses the same two gates as startBackgroundMonitoringIfNeeded: a registration, then a
     * non-empty registered-beacon list. Only the log lines differ.
     */
    private fun restartMonitoringServiceIfNeeded() {
        if (!checkRegistrationUseCase.hasRegistration()) {
            Log.d("MainActivity", "restartMonitoringServiceIfNeeded: User not registered, skipping")
            return
        }
        // The use case is requested from AppModule on each call instead of being held in a lazy
        // field.
        val monitorBeaconsUseCase = AppModule.provideMonitorBeaconsUseCase(applicationContext)
        val hasBeacons = monitorBeaconsUseCase.getRegisteredBeacons().isNotEmpty()
        Log.d("MainActivity", "restartMonitoringServiceIfNeeded: hasBeacons=$hasBeacons")
        if (hasBeacons) {
            Log.d("MainActivity", "Starting BeaconMonitoringService after permission granted")
            val serviceIntent = Intent(this, BeaconMonitoringService::class.java).apply {
                action = "com.example.ibeaconsample.START_MONITORING"
            }
            // ContextCompat uses startForegroundService on Android 8 and later and plain
            // startService on older versions.
            ContextCompat.startForegroundService(this, serviceIntent)
        }
    }

    private fun requestPermissionsIfNeeded() {
        Log.d("MainActivity", "requestPermissionsIfNeeded() called")
        val permissionsToRequest = mutableListOf<String>()

        permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION)
        permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION)

        // The BLUETOOTH_SCAN and BLUETOOTH_CONNECT runtime permissions exist only from Android 12
        // (S), so older versions ask for location only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionsToRequest.add(Manifest.permission.BLUETOOTH_SCAN)
            permissionsToRequest.add(Manifest.permission.BLUETOOTH_CONNECT)
        }

        // Notification permission is asked only in dev mode and only on Android 13 (TIRAMISU) and
        // later.
        if (BeaconConfiguration.isDevMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Only permissions not yet granted remain. For example, on Android 12 with both location
        // permissions already granted, the four entries shrink to BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT.
        val missingPermissions = permissionsToRequest.filter {
            ContextCompat.checkSelfPermission(
                this,
                it
            ) != PackageManager.PERMISSION_GRANTED
        }

        Log.d("MainActivity", "permissionsToRequest=${missingPermissions.size}: $missingPermissions")
        if (missingPermissions.isNotEmpty()) {
            Log.d("MainActivity", "Requesting permissions...")
            requestForegroundPermissionLauncher.launch(missingPermissions.toTypedArray())
        } else {
            Log.d("MainActivity", "All permissions granted, starting monitoring")
            requestBackgroundLocationPermission()
            startBackgroundMonitoringIfNeeded()
        }
    }

    private fun requestBackgroundLocationPermission() {
        // ACCESS_BACKGROUND_LOCATION exists only from Android 10 (Q); on earlier versions nothing
        // is requested here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestBackgroundPermissionLauncher.launch(
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                )
            }
        }
    }

    /**
     * Internal because PermissionGrantedEffect also calls it. It can run several times, from
     * onCreate, from both launchers and from that effect, and each passing call sends another
     * start intent.
     */
    internal fun startBackgroundMonitoringIfNeeded() {
        Log.d("MainActivity", "startBackgroundMonitoringIfNeeded() called")
        if (!checkRegistrationUseCase.hasRegistration()) {
            Log.d("MainActivity", "startBackgroundMonitoringIfNeeded: User not registered, skipping")
            return
        }
        val monitorBeaconsUseCase = AppModule.provideMonitorBeaconsUseCase(applicationContext)
        val registeredBeacons = monitorBeaconsUseCase.getRegisteredBeacons()
        val hasBeacons = registeredBeacons.isNotEmpty()
        Log.d("MainActivity", "hasBeacons=$hasBeacons, count=${registeredBeacons.size}")
        if (hasBeacons) {
            Log.d("MainActivity", "Starting BeaconMonitoringService...")
            val serviceIntent = Intent(this, BeaconMonitoringService::class.java).apply {
                action = "com.example.ibeaconsample.START_MONITORING"
            }
            ContextCompat.startForegroundService(this, serviceIntent)
        } else {
            Log.d("MainActivity", "No beacons registered, skipping")
        }
    }

}
