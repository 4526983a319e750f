/*
 * Base class for the app tests. Each test gets one shared stub backend and a reset of the static
 * state the app keeps between calls. It also gets waiting helpers that pump the main looper while
 * the HTTP answers come in on other threads. signIn and loadInitialInfo go through the app's own
 * calls and wait until the result shows in that state.
 */
package com.telmemex.mutual

import android.os.Looper
import com.telmemex.mutual.model.InitialInfo
import com.telmemex.mutual.model.User
import com.telmemex.mutual.wxapi.WXEntryActivity
import com.telmemex.stub.Backend
import com.tencent.imsdk.TIMFriendshipManager
import com.tencent.imsdk.TIMManager
import com.tencent.qcloud.tim.uikit.modules.conversation.ConversationManagerKit
import java.time.Duration
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs the app under Robolectric against the replacement backend of stubs/, which Client finds
 * through the "mutual.api.url" setting. State that outlives one test is put back before each.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * A single backend shared by all tests; resetState clears its data before each test.
     */
    protected val backend: Backend = Backend.shared()

    @Before
    fun resetState() {
        // Retrofit and OkHttp take the VM's name to know they run on Android, where answers are
        // handed to the main thread; Robolectric keeps the host JVM's name.
        System.setProperty("java.vm.name", "Dalvik")
        // Set before each test, so the app's client always points at this backend's address.
        System.setProperty("mutual.api.url", backend.baseUrl())
        backend.reset()
        // Clears the cached user, init info, pending sign-in code and IM singletons, so a test
        // never starts with the previous test's session.
        User.self = null
        InitialInfo.setSelf(null)
        WXEntryActivity.code = null
        TIMManager.getInstance().reset()
        TIMFriendshipManager.getInstance().reset()
        ConversationManagerKit.getInstance().reset()
    }

    /**
     * Runs the main looper, where the app's answers arrive, until [condition] holds. Its clock moves
     * on 10 ms a turn, so that drawing frames and short delays come round too.
     */
    protected fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // The deadline uses the wall clock, since the looper's clock moves only when it is idled.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            // The condition gets one last check before the deadline, so a condition that turns
            // true on the final turn still passes. A miss throws IllegalStateException.
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            // Real sleep gives background threads, such as HTTP calls, time to deliver.
            Thread.sleep(10)
        }
    }

    /** Runs the main looper for [ms] of real time, so that answers still on their way come in. */
    protected fun settle(ms: Long = 500) {
        val end = System.currentTimeMillis() + ms
        // The wait always takes the full ms. Because waitUntil keeps its default 10 s timeout, any
        // ms over 10_000 makes the check throw.
        waitUntil { System.currentTimeMillis() >= end }
    }

    /** Signs in through the app's own calls as a new account, and returns the refreshed user. */
    protected fun signIn(mobile: String = "13900000009", password: String = "secret1", nickName: String = "Tester"): User {
        backend.addUser(mobile, password, nickName)
        // The callback is ignored; the saved token in preferences is what marks success.
        User.loginBy(mobile, password) { _, _, _ -> }
        waitUntil { App.sf.contains("token") }
        // Needs the token saved above, so it runs only after that wait.
        User.refreshSelfInfo()
        waitUntil { User.self != null }
        return User.self!!
    }

    /** Loads the init info (OSS address, html pages, enums) as MainActivity does at start. */
    protected fun loadInitialInfo(): InitialInfo {
        InitialInfo.refreshInitialInfo()
        waitUntil { InitialInfo.getSelf() != null }
        return InitialInfo.getSelf()!!
    }
}
