/*
 * Drives the account flows end to end against the stub backend. These cover form checks, password
 * sign-in, registration by code, third-party sign-in with mobile binding, token refresh, the
 * replies screen, the vendor push hand-off and notification clicks. Each test builds activities
 * with Robolectric and then asserts on started intents, toasts and the requests the backend
 * recorded. AppTest resets most shared state before each test. The overridden manufacturer and the
 * push retry timer and flag are put back afterwards here.
 */
package com.telmemex.mutual

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.meizu.cloud.pushsdk.MzPushMessageReceiver
import com.meizu.cloud.pushsdk.handler.MzPushMessage
import com.telmemex.mutual.MainActivityTest.Companion.allViews
import com.telmemex.mutual.MainActivityTest.Companion.texts
import com.telmemex.mutual.activity.BindMobileActivity
import com.telmemex.mutual.activity.LoginActivity
import com.telmemex.mutual.activity.MainActivity
import com.telmemex.mutual.activity.ReceivedReplyActivity
import com.telmemex.mutual.activity.RegistrationActivity
import com.telmemex.mutual.model.MomentComment
import com.telmemex.mutual.model.User
import com.telmemex.mutual.tim.ThirdPushManager
import com.telmemex.mutual.wxapi.WXEntryActivity
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.manager.BaseManager
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

class AccountTest : AppTest() {
    /**
     * Read when the test instance is built, before any test overrides it, so that restore has the
     * real value to write back.
     */
    private val manufacturer = Build.MANUFACTURER

    @After
    fun restore() {
        // ReflectionHelpers writes the static field directly, undoing the manufacturer a test may
        // have set.
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", manufacturer)
        // Cancelling the retry timer and clearing the ready flag stops a pending tick from this
        // test from running in a later one.
        ThirdPushManager.countDownTimer?.cancel()
        ThirdPushManager.offlinePushReady = false
    }

    /**
     * Replaces the field's whole text, as if the user had typed it into an empty field.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * performClick runs the listener at once, so any toast it shows can be read on the next line.
     */
    private fun Activity.click(id: Int) = findViewById<android.view.View>(id).performClick()

    /** Waits for the next screen [activity] starts and returns its intent. */
    private fun Activity.waitForStart(): Intent {
        var started: Intent? = null
        // nextStartedActivity removes the intent from the shadow's queue, so it is kept in started
        // the moment it appears. A second read would find the queue empty.
        waitUntil { shadowOf(this).nextStartedActivity?.also { started = it } != null }
        // waitUntil returns only after started was set and throws otherwise, so the non-null
        // assertion holds.
        return started!!
    }

    /**
     * Checks the target screen and that FLAG_ACTIVITY_CLEAR_TASK is among the flags, so the new
     * screen replaces the back stack instead of stacking on top of it.
     */
    private fun assertOnlyTask(intent: Intent, screen: Class<*>) {
        assertEquals(screen.name, intent.component?.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun loginRefusesEmptyFieldsWithoutSending() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // With both fields empty, the mobile hint is what shows, so the mobile field is checked
        // before the password.
        login.click(R.id.regisButton)
        assertEquals(login.getString(R.string.mobileFieldHint), ShadowToast.getTextOfLatestToast())
        login.type(R.id.mobileField, "13900000001")
        login.click(R.id.regisButton)
        assertEquals(login.getString(R.string.passwordFieldHint), ShadowToast.getTextOfLatestToast())
        // Lets work queued on the main thread run before the check, so "no token request" is not
        // just a request still waiting to go out.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(backend.lastRequest("POST client/v1/token"))
    }

    @Test
    fun passwordSignInStoresTokenAndOpensMain() {
        // The stub only accepts credentials it has been given.
        backend.addUser("13900000001", "pw123456", "Tom")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.mobileField, "13900000001")
        login.type(R.id.passwordField, "pw123456")
        login.click(R.id.regisButton)
        assertOnlyTask(login.waitForStart(), MainActivity::class.java)
        assertNotNull(App.sf.getString("token", null))
        assertEquals("Tom", User.self?.nickName)
    }

    @Test
    fun registrationCountsDownThenSignsIn() {
        val regis = Robolectric.buildActivity(RegistrationActivity::class.java).setup().get()
        regis.type(R.id.mobileField, "13900000002")
        regis.click(R.id.validCodeButton)
        // The button turns disabled once the countdown starts, and only then does the test read
        // the code the backend issued for this number.
        waitUntil { !regis.findViewById<Button>(R.id.validCodeButton).isEnabled }
        regis.type(R.id.validCodeField, backend.codeFor("13900000002"))
        regis.type(R.id.passwordField, "pw123456")
        regis.click(R.id.regisButton)
        assertOnlyTask(regis.waitForStart(), MainActivity::class.java)
        assertEquals("13900000002", User.self?.mobile)
    }

    @Test
    fun wechatAccountWithoutMobileBindsOneBeforeMain() {
        // A cancelled auth answer only finishes the entry screen. The LoginActivity opened after
        // it finds no code, and it sends no third-party sign-in request.
        val cancelled = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        cancelled.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        assertTrue(cancelled.isFinishing)
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(backend.lastRequest("POST client/v1/third_party/weixin"))

        val wx = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        // A successful answer stores its code and finishes. The next LoginActivity picks the code
        // up, and since the stub's account for it has no mobile, it goes to BindMobileActivity.
        wx.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wx-new" })
        assertTrue(wx.isFinishing)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(BindMobileActivity::class.java.name, login.waitForStart().component?.className)

        val bind = Robolectric.buildActivity(BindMobileActivity::class.java).setup().get()
        // The bind screen checks the mobile first, then the code, and sends no PATCH while either
        // is missing.
        bind.click(R.id.bindButton)
        assertEquals(bind.getString(R.string.mobileFieldHint), ShadowToast.getTextOfLatestToast())
        bind.type(R.id.mobileField, "13900000003")
        bind.click(R.id.bindButton)
        assertEquals(bind.getString(R.string.validCodeFieldHint), ShadowToast.getTextOfLatestToast())
        assertNull(backend.lastRequest("PATCH client/v1/user/mobile"))
        bind.click(R.id.validCodeButton)
        waitUntil { !bind.findViewById<Button>(R.id.validCodeButton).isEnabled }
        bind.type(R.id.validCodeField, backend.codeFor("13900000003"))
        bind.click(R.id.bindButton)
        assertOnlyTask(bind.waitForStart(), MainActivity::class.java)
        assertEquals("13900000003", User.self?.mobile)
    }

    @Test
    fun alipayWithoutTheAppShowsTheSdkMemo() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.click(R.id.loginAlipay)
        // Waits up to 30 s, instead of the default 10 s, for any toast to appear.
        waitUntil(30_000) { ShadowToast.getTextOfLatestToast() != null }
        // The info request went out but no result was posted, since the flow ended without a
        // sign-in result.
        assertNotNull(backend.lastRequest("GET client/v1/third_party/alipay"))
        assertNull(backend.lastRequest("POST client/v1/third_party/alipay"))
    }

    @Test
    fun expiredTokenIsRefreshedAndTheCallRetried() {
        signIn()
        val stale = App.sf.getString("token", null)
        backend.expireTokens()
        var followed: Boolean? = null
        // follow first fails on the expired token. The client signs in again with the stored auto
        // password and retries, and only the retried call's outcome reaches the callback.
        User.self!!.follow("u1") { success, _, _ -> followed = success }
        waitUntil { followed != null }
        assertTrue(followed!!)
        // A new token was saved, and the last token request used the auto-password mode.
        assertNotEquals(stale, App.sf.getString("token", null))
        assertEquals("mobile_auto_password", backend.lastRequest("POST client/v1/token")!!.get("mode").asString)
    }

    @Test
    fun failedRefreshOpensLogin() {
        signIn()
        backend.expireTokens()
        // With the stored auto password replaced, the refresh sign-in also fails, so the call
        // reports failure and the app turns to LoginActivity.
        App.sf.edit().putString("autoPassword", "stale").commit()
        var loaded: Boolean? = null
        User.getUserInfo("u1") { success, _, _ -> loaded = success }
        waitUntil { loaded != null }
        assertFalse(loaded!!)
        // LoginActivity is started from the application, so it is read from the application's
        // shadow and not an activity's.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, started?.component?.className)
    }

    @Test
    fun receivedMomentReplyIsListedAndAnswered() {
        signIn(nickName = "Tom")
        var commentId: String? = null
        // The new comment's id is taken from momentsCommentId in the response, so the reply sent
        // later can be matched to it.
        MomentComment.post("m5", "Can I bring a stall?") { _, data, _ -> commentId = data?.get("momentsCommentId")?.asString }
        waitUntil { commentId != null }
        // Alice wrote moment m5.
        User.loginBy("13800000001", "alice123") { _, _, _ -> User.refreshSelfInfo() }
        // u1 is the id the stub gives to the account signed in just above.
        waitUntil { User.self?.userId == "u1" }
        // Left before its lists are back, the screen takes no answer into views that are gone.
        val left = Robolectric.buildActivity(ReceivedReplyActivity::class.java).setup()
        // Idling lets the screen send its list requests before it is destroyed.
        shadowOf(Looper.getMainLooper()).idle()
        left.destroy()
        // settle lets those answers arrive after destroy, so a late answer that touched the views
        // would fail the test here.
        settle()

        val replies = Robolectric.buildActivity(ReceivedReplyActivity::class.java).setup().get()
        waitUntil { replies.window.decorView.texts(R.id.contentLabel).contains("Can I bring a stall?") }
        replies.click(R.id.replyButton)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // append keeps whatever the field already holds and adds the reply text after it.
        dialog.window!!.decorView.allViews().filterIsInstance<EditText>().first().append("Sure")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for a comment request that carries the captured id, so the reply targets the
        // comment posted above.
        waitUntil { backend.lastRequest("POST client/v1/moments/comment")?.get("moments_comment_id")?.asString == commentId }
        // The content sent is the commenter's nickname in the form @name: followed by the typed
        // text.
        assertEquals("@Tom:Sure", backend.lastRequest("POST client/v1/moments/comment")!!.get("content").asString)
    }

    @Test
    fun xiaomiTokenReachesImOnceImIsLoggedIn() {
        // Forces the manufacturer check onto this vendor's push path; restore puts the real value
        // back.
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "Xiaomi")
        signIn()
        // MainActivity registers; the vendor token comes before IM is logged in, so a tick of the
        // retry timer hands it over once IM is.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waits until the IM SDK reports being logged in, which happens after the vendor token has
        // already arrived.
        waitUntil { BaseManager.getInstance().isLogined }
        // Moves the looper clock on 5 s with no real waiting, long enough for the retry timer to
        // tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val token = TIMManager.getInstance().offlinePushToken
        // The token handed to IM carries the business id kept in XM_BUZID.
        assertEquals(ThirdPushManager.XM_BUZID.toLong(), token.bussid)
        assertTrue(token.token.isNotEmpty())
    }

    @Test
    fun meizuNotificationClickOpensReceivedReplies() {
        val app = RuntimeEnvironment.getApplication()
        // Sends the push SDK's message action with an empty message, which the app's receiver
        // handles as a notification click.
        app.sendBroadcast(Intent(MzPushMessageReceiver.ACTION_MESSAGE).putExtra(MzPushMessageReceiver.EXTRA_MESSAGE, MzPushMessage()))
        shadowOf(Looper.getMainLooper()).idle()
        // The receiver starts ReceivedReplyActivity from the application with
        // FLAG_ACTIVITY_CLEAR_TASK set.
        assertOnlyTask(shadowOf(app).nextStartedActivity, ReceivedReplyActivity::class.java)
    }
}
