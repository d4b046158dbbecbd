/*
 * Builds and hands out the app's objects by hand. Each provide function either returns an object
 * already held in a private field, or creates it, stores it and returns it. As a result, the
 * scanner, storage, database, repositories and a few use cases are shared, while most use cases
 * and view models are created fresh on each call. Providers call one another, so asking for a view
 * model pulls in its use cases, which pull in the repositories they wrap. provideUserRepository
 * and provideBeaconApiRepository first run initializeNetworkLogging, and clear drops every held
 * reference so that later calls build everything again.
 */
package com.example.ibeaconsample.di

import android.app.Application
import android.content.Context
import com.example.ibeaconsample.data.api.RetrofitClient
import com.example.ibeaconsample.data.database.AppDatabase
import com.example.ibeaconsample.data.datasource.BeaconScanner
import com.example.ibeaconsample.data.datasource.BeaconStorage
import com.example.ibeaconsample.data.datasource.PermissionManager
import com.example.ibeaconsample.data.datasource.SecureStorage
import com.example.ibeaconsample.data.datasource.algorithm.ClosestBeaconDetector
import com.example.ibeaconsample.data.parser.IBeaconParser
import com.example.ibeaconsample.data.repository.BeaconApiRepositoryImpl
import com.example.ibeaconsample.data.repository.BeaconCacheRepositoryImpl
import com.example.ibeaconsample.data.repository.BeaconRepositoryImpl
import com.example.ibeaconsample.data.repository.EventRepositoryImpl
import com.example.ibeaconsample.data.repository.NetworkEventRepositoryImpl
import com.example.ibeaconsample.data.repository.UserRepositoryImpl
import com.example.ibeaconsample.domain.repository.BeaconApiRepository
import com.example.ibeaconsample.domain.repository.BeaconCacheRepository
import com.example.ibeaconsample.domain.repository.BeaconRepository
import com.example.ibeaconsample.domain.repository.EventRepository
import com.example.ibeaconsample.domain.repository.NetworkEventRepository
import com.example.ibeaconsample.domain.repository.UserRepository
import com.example.ibeaconsample.domain.usecase.CheckRegistrationUseCase
import com.example.ibeaconsample.domain.usecase.GetRegisteredBeaconsUseCase
import com.example.ibeaconsample.domain.usecase.LoadProductionBeaconsUseCase
import com.example.ibeaconsample.domain.usecase.LogEventUseCase
import com.example.ibeaconsample.domain.usecase.LogNetworkEventUseCase
import com.example.ibeaconsample.domain.usecase.MonitorBeaconsUseCase
import com.example.ibeaconsample.domain.usecase.ObserveEventsUseCase
import com.example.ibeaconsample.domain.usecase.ObserveNetworkEventsUseCase
import com.example.ibeaconsample.domain.usecase.ParseBeaconUseCase
import com.example.ibeaconsample.domain.usecase.RangeBeaconsUseCase
import com.example.ibeaconsample.domain.usecase.RegisterBeaconUseCase
import com.example.ibeaconsample.domain.usecase.RegisterUserUseCase
import com.example.ibeaconsample.domain.usecase.ScanBeaconsUseCase
import com.example.ibeaconsample.domain.usecase.SendLocationReportUseCase
import com.example.ibeaconsample.domain.usecase.UnregisterBeaconUseCase
import com.example.ibeaconsample.presentation.viewmodel.BeaconDiscoveryViewModel
import com.example.ibeaconsample.presentation.viewmodel.PermissionRequiredViewModel
import com.example.ibeaconsample.presentation.viewmodel.RegisteredBeaconsViewModel
import com.example.ibeaconsample.presentation.viewmodel.ScannerViewModel
import com.example.ibeaconsample.presentation.viewmodel.SettingsViewModel
import com.example.ibeaconsample.presentation.viewmodel.UserRegistrationViewModel

/**
 * シンプルなサービスロケータパターンによる依存性注入
 */
object AppModule {

    /**
     * Cached instances. Null means the object has not been built yet or was dropped by clear, and
     * each field is filled lazily by its matching provide function.
     */
    private var beaconScanner: BeaconScanner? = null
    private var beaconStorage: BeaconStorage? = null
    private var beaconRepository: BeaconRepository? = null
    private var eventRepository: EventRepository? = null
    private var networkEventRepository: NetworkEventRepository? = null
    private var appDatabase: AppDatabase? = null
    private var secureStorage: SecureStorage? = null
    private var userRepository: UserRepository? = null
    private var closestBeaconDetector: ClosestBeaconDetector? = null
    private var logNetworkEventUseCase: LogNetworkEventUseCase? = null
    /**
     * Set once RetrofitClient.initialize has been called, so later calls to
     * initializeNetworkLogging skip it. Only clear turns it back to false.
     */
    private var isNetworkLoggingInitialized = false
    private var permissionManager: PermissionManager? = null
    private var beaconCacheRepository: BeaconCacheRepository? = null
    private var beaconApiRepository: BeaconApiRepository? = null
    private var loadProductionBeaconsUseCase: LoadProductionBeaconsUseCase? = null
    /**
     * MainViewModel is cached here, unlike every other view model this object builds, so all
     * callers of provideMainViewModel get the same instance until clear runs.
     */
    private var mainViewModel: com.example.ibeaconsample.presentation.viewmodel.MainViewModel? = null

    /**
     * The context passed on the first call is the one the scanner is built with. Later calls
     * ignore their own context and return the cached scanner.
     */
    fun provideBeaconScanner(context: Context): BeaconScanner {
        return beaconScanner ?: BeaconScanner(context).also {
            beaconScanner = it
        }
    }

    fun provideBeaconStorage(context: Context): BeaconStorage {
        return beaconStorage ?: BeaconStorage(context).also {
            beaconStorage = it
        }
    }

    /**
     * Both collaborators come from their own cached providers. Every use case built on this
     * repository therefore shares one scanner and one storage.
     */
    fun provideBeaconRepository(context: Context): BeaconRepository {
        return beaconRepository ?: BeaconRepositoryImpl(
            scanner = provideBeaconScanner(context),
            storage = provideBeaconStorage(context)
        ).also {
            beaconRepository = it
        }
    }

    /**
     * This use case is not cached: each call wraps the shared repository in a new instance, and
     * the same holds for the similar use case providers below.
     */
    fun provideScanBeaconsUseCase(context: Context): ScanBeaconsUseCase {
        return ScanBeaconsUseCase(provideBeaconRepository(context))
    }

    fun provideRegisterBeaconUseCase(context: Context): RegisterBeaconUseCase {
        return RegisterBeaconUseCase(provideBeaconRepository(context))
    }

    fun provideUnregisterBeaconUseCase(context: Context): UnregisterBeaconUseCase {
        return UnregisterBeaconUseCase(provideBeaconRepository(context))
    }

    fun provideGetRegisteredBeaconsUseCase(context: Context): GetRegisteredBeaconsUseCase {
        return GetRegisteredBeaconsUseCase(provideBeaconRepository(context))
    }

    fun provideRangeBeaconsUseCase(context: Context): RangeBeaconsUseCase {
        return RangeBeaconsUseCase(provideBeaconRepository(context))
    }

    /**
     * AppDatabase.getInstance receives the context as given. The result is kept, so later calls
     * return it without calling getInstance again.
     */
    fun provideAppDatabase(context: Context): AppDatabase {
        return appDatabase ?: AppDatabase.getInstance(context).also {
            appDatabase = it
        }
    }

    /**
     * The event repository reads and writes through the eventDao of the cached database.
     */
    fun provideEventRepository(context: Context): EventRepository {
        return eventRepository ?: EventRepositoryImpl(
            eventDao = provideAppDatabase(context).eventDao()
        ).also {
            eventRepository = it
        }
    }

    fun provideLogEventUseCase(context: Context): LogEventUseCase {
        return LogEventUseCase(provideEventRepository(context))
    }

    fun provideObserveEventsUseCase(context: Context): ObserveEventsUseCase {
        return ObserveEventsUseCase(provideEventRepository(context))
    }

    fun provideMonitorBeaconsUseCase(context: Context): MonitorBeaconsUseCase {
        return MonitorBeaconsUseCase(provideBeaconRepository(context))
    }

    /**
     * Needs no context and caches nothing. It returns a new use case built from a lambda that
     * forwards each scan result to IBeaconParser.parseIBeacon.
     */
    fun provideParseBeaconUseCase(): ParseBeaconUseCase {
        return ParseBeaconUseCase { result ->
            IBeaconParser.parseIBeacon(result)
        }
    }

    /**
     * Returns a new view model on every call. Its six use cases are also new, but they share the
     * cached beacon repository and event repository.
     */
    fun provideScannerViewModel(context: Context): ScannerViewModel {
        return ScannerViewModel(
            scanBeaconsUseCase = provideScanBeaconsUseCase(context),
            registerBeaconUseCase = provideRegisterBeaconUseCase(context),
            getRegisteredBeaconsUseCase = provideGetRegisteredBeaconsUseCase(context),
            rangeBeaconsUseCase = provideRangeBeaconsUseCase(context),
            logEventUseCase = provideLogEventUseCase(context),
            observeEventsUseCase = provideObserveEventsUseCase(context)
        )
    }

    fun provideRegisteredBeaconsViewModel(context: Context): RegisteredBeaconsViewModel {
        return RegisteredBeaconsViewModel(
            getRegisteredBeaconsUseCase = provideGetRegisteredBeaconsUseCase(context),
            unregisterBeaconUseCase = provideUnregisterBeaconUseCase(context),
            rangeBeaconsUseCase = provideRangeBeaconsUseCase(context)
        )
    }

    /**
     * provideCheckRegistrationUseCase goes through provideUserRepository, so building this view
     * model can also set up network logging on RetrofitClient.
     */
    fun provideSettingsViewModel(context: Context): SettingsViewModel {
        return SettingsViewModel(
            context = context.applicationContext,
            checkRegistrationUseCase = provideCheckRegistrationUseCase(context)
        )
    }

    fun provideBeaconDiscoveryViewModel(context: Context): BeaconDiscoveryViewModel {
        return BeaconDiscoveryViewModel(
            context = context.applicationContext,
            scanBeaconsUseCase = provideScanBeaconsUseCase(context),
            registerBeaconUseCase = provideRegisterBeaconUseCase(context),
            getRegisteredBeaconsUseCase = provideGetRegisteredBeaconsUseCase(context)
        )
    }

    /**
     * The detector keeps its state in a private SharedPreferences file named
     * closest_beacon_detector_prefs, opened through the application context.
     */
    fun provideClosestBeaconDetector(context: Context): ClosestBeaconDetector {
        return closestBeaconDetector ?: ClosestBeaconDetector(
            sharedPreferences = context.applicationContext.getSharedPreferences(
                "closest_beacon_detector_prefs",
                Context.MODE_PRIVATE
            )
        ).also {
            closestBeaconDetector = it
        }
    }

    fun provideSecureStorage(context: Context): SecureStorage {
        return secureStorage ?: SecureStorage(context.applicationContext).also {
            secureStorage = it
        }
    }

    /**
     * Runs before the cache check, so even a call that returns the cached repository passes
     * through initializeNetworkLogging; the flag makes every call after the first a no-op.
     */
    fun provideUserRepository(context: Context): UserRepository {
        // ネットワークロギングを初期化
        initializeNetworkLogging(context)

        // Logging is already handed to RetrofitClient by this point, so the service returned by
        // getUserApiService is fetched after that setup.
        return userRepository ?: UserRepositoryImpl(
            api = RetrofitClient.getUserApiService(),
            secureStorage = provideSecureStorage(context)
        ).also {
            userRepository = it
        }
    }

    fun provideRegisterUserUseCase(context: Context): RegisterUserUseCase {
        return RegisterUserUseCase(provideUserRepository(context))
    }

    fun provideCheckRegistrationUseCase(context: Context): CheckRegistrationUseCase {
        return CheckRegistrationUseCase(provideUserRepository(context))
    }

    fun provideSendLocationReportUseCase(context: Context): SendLocationReportUseCase {
        return SendLocationReportUseCase(provideUserRepository(context))
    }

    fun provideUserRegistrationViewModel(context: Context): UserRegistrationViewModel {
        return UserRegistrationViewModel(provideRegisterUserUseCase(context))
    }

    fun providePermissionManager(context: Context): PermissionManager {
        return permissionManager ?: PermissionManager(context.applicationContext).also {
            permissionManager = it
        }
    }

    /**
     * The cast requires the application context to be an Application. If it is not, this throws
     * ClassCastException.
     */
    fun providePermissionRequiredViewModel(context: Context): PermissionRequiredViewModel {
        return PermissionRequiredViewModel(
            application = context.applicationContext as Application,
            permissionManager = providePermissionManager(context)
        )
    }

    /**
     * The cache repository keeps only the application context, so the stored instance does not
     * hold on to whatever context the first caller passed.
     */
    fun provideBeaconCacheRepository(context: Context): BeaconCacheRepository {
        return beaconCacheRepository ?: BeaconCacheRepositoryImpl(
            context = context.applicationContext
        ).also {
            beaconCacheRepository = it
        }
    }

    fun provideBeaconApiRepository(context: Context): BeaconApiRepository {
        // ネットワークロギングを初期化
        initializeNetworkLogging(context)

        // Follows the same order as the user repository: logging setup first, then
        // RetrofitClient.getBeaconApiService.
        return beaconApiRepository ?: BeaconApiRepositoryImpl(
            apiService = RetrofitClient.getBeaconApiService()
        ).also {
            beaconApiRepository = it
        }
    }

    fun provideLoadProductionBeaconsUseCase(context: Context): LoadProductionBeaconsUseCase {
        // Built from the API and cache repositories. The first call therefore also triggers
        // network logging setup through provideBeaconApiRepository.
        return loadProductionBeaconsUseCase ?: LoadProductionBeaconsUseCase(
            apiRepository = provideBeaconApiRepository(context),
            cacheRepository = provideBeaconCacheRepository(context)
        ).also {
            loadProductionBeaconsUseCase = it
        }
    }

    /**
     * The cached view model is built with the application context, the production beacon loading
     * use case and the shared BeaconStorage.
     */
    fun provideMainViewModel(context: Context): com.example.ibeaconsample.presentation.viewmodel.MainViewModel {
        return mainViewModel ?: com.example.ibeaconsample.presentation.viewmodel.MainViewModel(
            application = context.applicationContext,
            loadProductionBeaconsUseCase = provideLoadProductionBeaconsUseCase(context),
            beaconStorage = provideBeaconStorage(context)
        ).also {
            mainViewModel = it
        }
    }

    // ================== NetworkEvent ==================

    fun provideNetworkEventRepository(context: Context): NetworkEventRepository {
        // Uses networkEventDao from the same cached database that backs the event repository.
        return networkEventRepository ?: NetworkEventRepositoryImpl(
            networkEventDao = provideAppDatabase(context).networkEventDao()
        ).also {
            networkEventRepository = it
        }
    }

    /**
     * Cached so that the instance handed to RetrofitClient is the same one every later caller of
     * this provider gets, until clear.
     */
    fun provideLogNetworkEventUseCase(context: Context): LogNetworkEventUseCase {
        return logNetworkEventUseCase ?: LogNetworkEventUseCase(
            provideNetworkEventRepository(context)
        ).also {
            logNetworkEventUseCase = it
        }
    }

    /**
     * Wraps the same cached network event repository that the logging use case writes to, so
     * observers see what RetrofitClient logs.
     */
    fun provideObserveNetworkEventsUseCase(context: Context): ObserveNetworkEventsUseCase {
        return ObserveNetworkEventsUseCase(provideNetworkEventRepository(context))
    }

    /**
     * RetrofitClientにLogNetworkEventUseCaseを注入
     * 初回呼び出し時のみ実行される
     */
    fun initializeNetworkLogging(context: Context) {
        // Example: provideUserRepository calls this first, sets the flag and initializes
        // RetrofitClient; a later provideBeaconApiRepository call skips it.
        // provideLogNetworkEventUseCase never calls back into this function, so there is no
        // recursion.
        if (!isNetworkLoggingInitialized) {
            RetrofitClient.initialize(provideLogNetworkEventUseCase(context))
            isNetworkLoggingInitialized = true
        }
    }

    /**
     * DIコンテナをクリア
     */
    fun clear() {
        // Only drops the references held here. It closes nothing and makes no call on
        // RetrofitClient, and objects already handed out keep working with their old
        // collaborators.
        beaconScanner = null
        beaconStorage = null
        beaconRepository = null
        eventRepository = null
        networkEventRepository = null
        appDatabase = null
        secureStorage = null
        userRepository = null
        closestBeaconDetector = null
        logNetworkEventUseCase = null
        // With the flag reset, the next repository request calls RetrofitClient.initialize again
        // with a newly built logging use case.
        isNetworkLoggingInitialized = false
        permissionManager = null
        beaconCacheRepository = null
        beaconApiRepository = null
        loadProductionBeaconsUseCase = null
        // Resetting this means the next provideMainViewModel call builds a new view model on top
        // of the newly built use case and storage.
        mainViewModel = null
    }
}
