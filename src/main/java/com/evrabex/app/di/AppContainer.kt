/*
 * Builds the app's object graph by hand: each client, API service and repository is a lazy
 * property, created on first access and then reused. All API services share one Retrofit instance
 * and one authenticated OkHttp client. On that client, AuthInterceptor reads from secureStorage,
 * and TokenAuthenticator answers authentication challenges through a separate bare client.
 * Repositories pair these API services with DAOs from the local database and share one Json
 * configuration. Because construction is deferred, touching one property builds everything it
 * depends on; for example, authRepository also builds tokenAuthenticator, rawOkHttpClient and
 * secureStorage.
 */
package com.evrabex.app.di

import android.content.Context
import com.evrabex.app.BuildConfig
import com.evrabex.app.data.local.BebshaDatabase
import com.evrabex.app.data.local.EncryptedPreferencesSecureStorage
import com.evrabex.app.data.local.SecureStorage
import com.evrabex.app.data.remote.api.AppUpdateApiService
import com.evrabex.app.data.remote.api.AuthApiService
import com.evrabex.app.data.remote.api.FinanceApiService
import com.evrabex.app.data.remote.api.MasterDataApiService
import com.evrabex.app.data.remote.api.NotificationApiService
import com.evrabex.app.data.remote.api.OperationsApiService
import com.evrabex.app.data.remote.api.SalesApiService
import com.evrabex.app.data.remote.api.SyncApiService
import com.evrabex.app.data.remote.authenticator.TokenAuthenticator
import com.evrabex.app.data.remote.interceptor.AuthInterceptor
import com.evrabex.app.data.repository.AppUpdateRepositoryImpl
import com.evrabex.app.data.repository.AuthRepositoryImpl
import com.evrabex.app.data.repository.FinanceRepositoryImpl
import com.evrabex.app.data.repository.MasterDataRepositoryImpl
import com.evrabex.app.data.repository.NotificationRepositoryImpl
import com.evrabex.app.data.repository.OperationsRepositoryImpl
import com.evrabex.app.data.repository.SalesRepositoryImpl
import com.evrabex.app.data.repository.SyncRepositoryImpl
import com.evrabex.app.domain.repository.AppUpdateRepository
import com.evrabex.app.domain.repository.AuthRepository
import com.evrabex.app.domain.repository.FinanceRepository
import com.evrabex.app.domain.repository.MasterDataRepository
import com.evrabex.app.domain.repository.NotificationRepository
import com.evrabex.app.domain.repository.OperationsRepository
import com.evrabex.app.domain.repository.SalesRepository
import com.evrabex.app.domain.repository.SyncRepository
import com.evrabex.app.printer.BluetoothPrinterManager
import com.evrabex.app.printer.RealBluetoothPrinterManager
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

// Composition root for manual DI: wires interceptors, clients, Retrofit, and APIs.
class AppContainer(private val context: Context) {
    /**
     * The same instance goes to AuthInterceptor, TokenAuthenticator, authRepository and
     * notificationRepository, so all of them read and write one store.
     */
    val secureStorage: SecureStorage by lazy { EncryptedPreferencesSecureStorage(context) }

    /**
     * Retrofit's converter and the repositories use this one configuration. Unknown JSON fields
     * are skipped. A null or an unknown enum value for a property that has a default falls back to
     * that default. Lenient parsing accepts loosely formatted input such as unquoted strings.
     */
    private val json: Json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = true
    }

    /**
     * Read once when tokenAuthenticator and retrofit are first built; changing it later does not
     * reach either of them. The system property evrabex.baseUrl (set for local runs and tests)
     * overrides the build's default.
     */
    var baseUrl: String = System.getProperty("evrabex.baseUrl") ?: BuildConfig.DEFAULT_BASE_URL
        private set

    /**
     * This client has no AuthInterceptor and no authenticator. OkHttp therefore never calls
     * tokenAuthenticator for responses received here, so a request sent by the authenticator
     * cannot loop back into it.
     */
    private val rawOkHttpClient: OkHttpClient by lazy { // Used only by TokenAuthenticator.
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            // Request and response lines are logged only in debug builds; release builds log
            // nothing.
            level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BASIC else HttpLoggingInterceptor.Level.NONE
        }

        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(loggingInterceptor)
            .build()
    }

    /**
     * Captures baseUrl when constructed. Being lazy, it is first built when
     * authenticatedOkHttpClient or authRepository is accessed.
     */
    val tokenAuthenticator: TokenAuthenticator by lazy {
        TokenAuthenticator(
            secureStorage = secureStorage,
            rawOkHttpClient = rawOkHttpClient,
            baseUrl = baseUrl,
        )
    }

    /**
     * This is the client behind every Retrofit API service. It uses the same timeouts as
     * rawOkHttpClient (15 s connect, 20 s read and write) but is a separate instance.
     */
    val authenticatedOkHttpClient: OkHttpClient by lazy {
        val authInterceptor = AuthInterceptor(secureStorage)
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BASIC else HttpLoggingInterceptor.Level.NONE
        }

        // Application interceptors run in the order they are added, so the logging interceptor
        // sees each request after AuthInterceptor has changed it. OkHttp consults the
        // authenticator only when a response challenges the request, for example with a 401.
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(authInterceptor)
            .addInterceptor(loggingInterceptor)
            .authenticator(tokenAuthenticator)
            .build()
    }

    /**
     * Retrofit.Builder.baseUrl throws if the string is not a valid HTTP URL. A bad evrabex.baseUrl
     * override therefore fails on the first API service access, not when the container is created.
     */
    private val retrofit: Retrofit by lazy {
        val mediaType = "application/json".toMediaType()
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(authenticatedOkHttpClient)
            .addConverterFactory(json.asConverterFactory(mediaType))
            .build()
    }

    /**
     * Each create call returns a proxy for the interface, and the lazy delegate keeps one proxy
     * per service.
     */
    val authApiService: AuthApiService by lazy { retrofit.create(AuthApiService::class.java) }
    val masterDataApiService: MasterDataApiService by lazy { retrofit.create(MasterDataApiService::class.java) }

    /**
     * Every repository below takes its DAOs from this one database property.
     */
    val database: BebshaDatabase by lazy { BebshaDatabase.getInstance(context) }

    /**
     * notificationRepository also receives this same instance, so building that repository builds
     * this one too.
     */
    val masterDataRepository: MasterDataRepository by lazy {
        MasterDataRepositoryImpl(
            masterDataApiService = masterDataApiService,
            categoryDao = database.categoryDao(),
            productDao = database.productDao(),
            customerDao = database.customerDao(),
            syncQueueDao = database.syncQueueDao(),
            json = json,
        )
    }

    val salesApiService: SalesApiService by lazy { retrofit.create(SalesApiService::class.java) }

    val salesRepository: SalesRepository by lazy {
        SalesRepositoryImpl(
            salesApiService = salesApiService,
            syncQueueDao = database.syncQueueDao(),
            context = context,
            json = json,
        )
    }

    /**
     * Needs only the context and does not depend on the network stack or the database.
     */
    val bluetoothPrinterManager: BluetoothPrinterManager by lazy {
        RealBluetoothPrinterManager(context)
    }

    val syncApiService: SyncApiService by lazy { retrofit.create(SyncApiService::class.java) }

    /**
     * The same syncQueueDao accessor feeds masterDataRepository, salesRepository and this
     * repository.
     */
    val syncRepository: SyncRepository by lazy {
        SyncRepositoryImpl(
            syncApiService = syncApiService,
            categoryDao = database.categoryDao(),
            productDao = database.productDao(),
            customerDao = database.customerDao(),
            syncQueueDao = database.syncQueueDao(),
            json = json,
        )
    }

    val financeApiService: FinanceApiService by lazy { retrofit.create(FinanceApiService::class.java) }

    /**
     * Built from the API service alone, with no DAO or storage.
     */
    val financeRepository: FinanceRepository by lazy {
        FinanceRepositoryImpl(
            financeApiService = financeApiService,
        )
    }

    val operationsApiService: OperationsApiService by lazy { retrofit.create(OperationsApiService::class.java) }

    val operationsRepository: OperationsRepository by lazy {
        OperationsRepositoryImpl(
            api = operationsApiService,
            productDao = database.productDao(),
            customerDao = database.customerDao(),
        )
    }

    val notificationApiService: NotificationApiService by lazy { retrofit.create(NotificationApiService::class.java) }

    /**
     * Building this also builds masterDataRepository and masterDataApiService if they have not
     * been accessed yet.
     */
    val notificationRepository: NotificationRepository by lazy {
        NotificationRepositoryImpl(
            notificationApiService = notificationApiService,
            productDao = database.productDao(),
            customerDao = database.customerDao(),
            secureStorage = secureStorage,
            masterDataRepository = masterDataRepository,
        )
    }

    /**
     * Reading sessionRevokedEvents forces tokenAuthenticator, and with it rawOkHttpClient, to be
     * built even before any authenticated request has been made.
     */
    val authRepository: AuthRepository by lazy {
        AuthRepositoryImpl(
            authApiService = authApiService,
            secureStorage = secureStorage,
            sessionRevokedEvents = tokenAuthenticator.sessionRevokedEvents,
        )
    }

    val appUpdateApiService: AppUpdateApiService by lazy {
        retrofit.create(AppUpdateApiService::class.java)
    }

    /**
     * Like every API service here, its requests go through authenticatedOkHttpClient via the
     * shared retrofit.
     */
    val appUpdateRepository: AppUpdateRepository by lazy {
        AppUpdateRepositoryImpl(apiService = appUpdateApiService)
    }
}
