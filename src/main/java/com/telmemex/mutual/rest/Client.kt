/*
 * Builds the single Retrofit implementation of Api used by the app. Every request passes through
 * an interceptor that adds the camelize and token headers, then through a body-level logger. A 401
 * goes to an authenticator that refreshes the token and retries, up to three refreshes per
 * request, before sending the user to LoginActivity. Gson is configured so booleans travel as 1 or
 * 0 and dates as strings.
 */
package com.telmemex.mutual.rest

import android.content.Intent
import android.util.Log
import com.blankj.utilcode.util.TimeUtils
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.telmemex.mutual.App
import com.telmemex.mutual.activity.LoginActivity
import com.telmemex.mutual.model.User
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Api客户端管理
 *
 */
object Client {
    var ACTION_RELOGIN = "action.relogin"
        private set

    /**
     * The authenticator writes this under its lock to count the 401s within one request's retry
     * chain.
     */
    var retryCounter = 0

    /**
     * Built on first access. Kotlin's default lazy is synchronized, so concurrent first callers
     * share one instance. The base URL comes from the system property mutual.api.url, falling back
     * to the built-in default, and it must end in a slash for Retrofit to accept it and resolve
     * relative paths under it.
     */
    val api: Api by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("mutual.api.url", "http://service.example/api/"))
            .client(OkHttpClient.Builder()
                .authenticator(object : Authenticator {
                    // One 401 at a time, so that concurrent ones neither race on the counter nor
                    // refresh the token side by side.
                    @Synchronized
                    override fun authenticate(route: Route?, response: Response): Request? {
                        val requestUrl = response.request.url
                        // This is an exact match on the full encoded path, so only 401s for the
                        // moments list itself are given up at once, without a refresh or login.
                        // Subpaths such as moments/like still go through the refresh.
                        if (requestUrl.encodedPath == "/api/client/v1/moments") {
                            return null
                        }
                        // The count is per request: its first 401 starts it, each retry refused
                        // again adds one.
                        if (response.priorResponse == null) retryCounter = 0
                        retryCounter ++
                        if (retryCounter > 3) {
                            App.self.startActivity(Intent(App.context, LoginActivity::class.java).apply {
                                this.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            })
                            return null
                        }
                        // Runs synchronously on the thread executing the call, while the lock is
                        // held. An empty string is treated as a failed refresh.
                        val token = User.refreshTokenSync()
                        Log.i("Authenticator", "token refreshed")
                        return if (token.isEmpty()) {
                            App.self.startActivity(Intent(App.context, LoginActivity::class.java).apply {
                                this.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            })
                            retryCounter = 0
                            null
                        } else {
                            // Replaces the stale token, which the request already carries.
                            response.request.newBuilder().header("token", token).build()
                        }
                    }
                })
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val request = chain.request()
                        val builder = request.newBuilder()
                        // A request that already sends camelize: 0 keeps it; every other request
                        // gets camelize: 1 added. The check needs both the name and the value to
                        // match, so a camelize header with any other value still gets 1 added
                        // alongside it.
                        if (!request.headers.contains("camelize" to "0")) {
                            builder.addHeader("camelize", "1")
                        }
                        // The token is read from App.sf on every request, so a token saved after a
                        // refresh applies to the next call. With no stored token, the header is
                        // simply left off.
                        val token = App.sf.getString("token", null)
                        if (token != null) {
                            builder.apply {
                                this.addHeader("token", token)
                            }
                        }
                        return chain.proceed(builder.build())
                    }
                }).apply {
                    // Added after the header interceptor, so the logged request shows the camelize
                    // and token headers. BODY level logs full request and response bodies.
                    with(HttpLoggingInterceptor()) {
                        this.level = HttpLoggingInterceptor.Level.BODY
                        addInterceptor(this)
                    }

                }.build()).addConverterFactory(GsonConverterFactory.create(
                GsonBuilder()
                    .registerTypeAdapter(Boolean::class.java, object : TypeAdapter<Boolean>() {
                        override fun write(out: JsonWriter?, value: Boolean?) {
                            value?.let {
                                if (it) out?.value(1L) else out?.value(0L)
                            }
                        }

                        override fun read(reader: JsonReader?): Boolean {
                            return reader!!.nextInt() == 1
                        }

                    })
                    .registerTypeAdapter(Date::class.java, object : TypeAdapter<Date>() {
                        // Dates are written and parsed as strings using TimeUtils' default pattern
                        // in both directions, so the server's format has to match that pattern.
                        override fun write(out: JsonWriter?, value: Date?) {
                            if (value != null) {
                                out?.value(TimeUtils.date2String(value))
                            }
                        }

                        override fun read(reader: JsonReader?): Date {
                            return TimeUtils.string2Date(reader!!.nextString())
                        }
                    }).create()
                )).build()
            .create(Api::class.java)
    }
}
