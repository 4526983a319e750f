/*
 * Drives model and API calls directly against the test backend and checks that what each call
 * stores comes back through the matching fetch. Every call goes through await, which turns the
 * callback style into a blocking return and fails the test when the callback reports refusal. The
 * code helper asks for a validation code and reads it back from the backend, so calls that need a
 * code can run. The two round-trip tests chain calls so that each later step depends on an earlier
 * one, such as logging in with the password and mobile just changed.
 */
package com.telmemex.mutual

import com.google.gson.JsonObject
import com.telmemex.mutual.model.BlockUserList
import com.telmemex.mutual.model.CertInfo
import com.telmemex.mutual.model.GoodsComment
import com.telmemex.mutual.model.Merchant
import com.telmemex.mutual.model.MerchantEnv
import com.telmemex.mutual.model.NotificationSettings
import com.telmemex.mutual.model.User
import com.telmemex.mutual.model.InitialInfo
import com.telmemex.mutual.rest.Client
import com.telmemex.mutual.rest.CommonApi
import com.telmemex.mutual.rest.Result
import com.telmemex.mutual.rest.RetrofitCallback
import retrofit2.Response
import com.telmemex.mutual.rest.ListWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** The model calls that no screen of the app makes yet still reach the backend and come back. */
class ModelCallsTest : AppTest() {
    /**
     * Wraps a callback-style call: start receives a lambda that records the ok flag and the data,
     * and the wait polls until that pair is set. A false flag throws IllegalStateException with
     * "call refused", and the message argument is dropped. The returned data can still be null
     * when ok is true.
     */
    private fun <T> await(start: (callback: (Boolean, T?, String?) -> Unit) -> Unit): T? {
        var answer: Pair<Boolean, T?>? = null
        start { ok, data, _ -> answer = ok to data }
        // answer is only written from the callback, so a call that never answers keeps this wait
        // from ending.
        waitUntil { answer != null }
        check(answer!!.first) { "call refused" }
        return answer!!.second
    }

    /**
     * Requests a code for the mobile first, because the backend can only hand out a code it has
     * issued.
     */
    private fun code(mobile: String): String {
        await<JsonObject> { CommonApi.requestValidateCode(mobile, it) }
        return backend.codeFor(mobile)
    }

    @Test
    fun accountCallsRoundTrip() {
        val me = signIn()
        me.nickName = "Renamed"
        await<JsonObject> { me.update(it) }
        await<JsonObject> { me.updateHeadImage("${backend.host()}/files/me.png", it) }
        val fetched = await<User> { User.getUserInfo(me.userId, callback = it) }!!
        assertEquals("Renamed" to "${backend.host()}/files/me.png", fetched.nickName to fetched.headImage)
        await<JsonObject> { me.changePassword("secret1", "secret2", it) }
        await<JsonObject> { me.changeMobile("13900000009", "13900000010", code("13900000010"), it) }
        // The login with "secret2" on the new mobile only succeeds because the two calls above
        // changed both the password and the number.
        await<JsonObject> { User.loginBy("13900000010", "secret2", it) }
        await<JsonObject> { User.loginByCode("13900000010", code("13900000010"), it) }
        assertEquals("u1", await<ListWrapper<User>> { User.query(1, 10, "Alice", it) }!!.list.single().userId)

        await<JsonObject> { CommonApi.blockUser("u2", it) }
        // Blocking u2 through CommonApi must show up in the user's own block list, and removing it
        // must leave that list empty.
        assertEquals(listOf("u2"), await<BlockUserList> { me.fetchBlockedUsers(it) }!!.blackUserInfo.map { it.userId })
        await<JsonObject> { me.removeBlockUser("u2", it) }
        assertEquals(0, await<BlockUserList> { me.fetchBlockedUsers(it) }!!.blackUserInfo.size)

        await<JsonObject> { CertInfo("Tom", "110101199001011234").post(it) }
        assertEquals("Tom", await<CertInfo> { CertInfo.getCertInfo(it) }!!.certName)
        val settings = await<NotificationSettings> { NotificationSettings.get(it) }!!
        settings.fans = false
        await<JsonObject> { settings.update(it) }
        assertFalse(await<NotificationSettings> { NotificationSettings.get(it) }!!.fans)

        // Runs last, after every call that uses the signed-in session.
        await<JsonObject> { me.deleteToken(it) }
    }

    @Test
    fun merchantAndGoodsCommentCallsRoundTrip() {
        val me = signIn()
        await<JsonObject> {
            Merchant.applyJoin(JsonObject().apply {
                addProperty("name", "Tom's Tools")
                addProperty("type_id", "gt2")
            }, it)
        }
        // The merchant is read from the user's businessInfo after applyJoin; the !! fails the test
        // if joining attached none.
        val merchant = await<User> { User.getUserInfo(me.userId, callback = it) }!!.businessInfo!!
        await<JsonObject> { MerchantEnv.add(listOf("${backend.host()}/files/shop.png"), it) }
        assertEquals(listOf("${backend.host()}/files/shop.png"), await<ListWrapper<MerchantEnv>> { merchant.loadEnv(it) }!!.list.map { it.imageUrl })

        await<JsonObject> { GoodsComment.post("g1", "Tasty", callback = it) }
        val comments = await<ListWrapper<GoodsComment>> { GoodsComment.load(mapOf("good_advice_press_id" to "g1", "page" to "1", "page_size" to "10"), it) }!!
        assertEquals("Tasty", comments.list.single().content)
    }

    @Test
    fun answerWithoutDataIsAFailure() {
        var answer: Pair<Boolean, String>? = null
        // The Result is built with a message and no data inside a successful HTTP response, and
        // the callback must still report false with that message.
        RetrofitCallback<InitialInfo> { ok, _, msg -> answer = ok to msg }
            .onResponse(Client.api.initialInfo(), Response.success(Result<InitialInfo>().apply { message = "nothing here" }))
        assertEquals(false to "nothing here", answer)
    }

    @Test
    fun wrongCodeSignsNobodyIn() {
        backend.addUser("13900000011", "secret1", "Code")
        // The wrong code is derived from the real one so it can never match: a real "000000" gives
        // "000001", and any other real code gives "000000".
        val wrong = if (code("13900000011") == "000000") "000001" else "000000"
        var refused = false
        User.loginByCode("13900000011", wrong) { ok, _, _ -> refused = !ok }
        // refused only becomes true on a false answer, so a successful login would keep this wait
        // from ending.
        waitUntil { refused }
        assertFalse(App.sf.contains("token"))
    }
}
