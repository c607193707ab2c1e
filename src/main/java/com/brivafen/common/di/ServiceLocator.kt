/*
 * Holds the app-wide objects and wires them together. Every property is lateinit, so init must run
 * before any of them is read. init creates TokenStore and SocketManager, then rebuildNetwork
 * builds the HTTP stack from the stored address. rebuildNetwork replaces the API-backed objects,
 * so code holding an earlier authRepository, parentRepository or appUpdater keeps using the old
 * address.
 */
package com.brivafen.common.di

import android.content.Context
import com.brivafen.common.data.prefs.TokenStore
import com.brivafen.common.data.remote.FamilyApi
import com.brivafen.common.data.remote.SocketManager
import com.brivafen.common.data.repository.AuthRepository
import com.brivafen.common.data.repository.ParentRepository
import com.brivafen.common.data.repository.UsageRepository
import com.brivafen.common.update.AppUpdater
import com.google.gson.Gson
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The app's single set of data objects, built once by the Application class. */
object ServiceLocator {

    private lateinit var appContext: Context
    /**
     * A single Gson is shared by TokenStore, SocketManager and the Retrofit converter.
     */
    private val gson = Gson()

    lateinit var tokenStore: TokenStore
        private set
    lateinit var authRepository: AuthRepository
        private set
    lateinit var parentRepository: ParentRepository
        private set
    lateinit var socketManager: SocketManager
        private set
    lateinit var appUpdater: AppUpdater
        private set
    lateinit var usageRepository: UsageRepository
        private set

    fun init(context: Context) {
        appContext = context.applicationContext
        // A second init replaces the socket; the old one must stop pushing into dropped flows.
        if (::socketManager.isInitialized) socketManager.disconnect()
        // The order matters: SocketManager takes tokenStore, and rebuildNetwork reads both.
        tokenStore = TokenStore(appContext, gson)
        socketManager = SocketManager(tokenStore, gson)
        usageRepository = UsageRepository(appContext)
        rebuildNetwork()
    }

    /** Re-reads the server address: new HTTP client and API users; the socket keeps its flows. */
    fun rebuildNetwork() {
        // currentBaseUrl always returns a parseable address ending in a slash, so Retrofit's
        // baseUrl below accepts it.
        val baseUrl = tokenStore.currentBaseUrl()
        val http = OkHttpClient.Builder()
            .addInterceptor { chain ->
                // Read per request, so a login or logout applies without a rebuild.
                val token = tokenStore.currentToken()
                // With no token, the request goes out unchanged, with no Authorization header.
                val request = if (token.isNullOrBlank()) chain.request()
                else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
                chain.proceed(request)
            }
            .build()
        val api = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(http)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(FamilyApi::class.java)
        authRepository = AuthRepository(api, tokenStore)
        parentRepository = ParentRepository(api)
        appUpdater = AppUpdater(appContext, api, http, baseUrl)
        // reset reconnects only if a socket was created before, so the first init opens no
        // connection.
        socketManager.reset()
    }
}
