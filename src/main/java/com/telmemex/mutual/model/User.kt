/*
 * Models a user profile and holds the account session logic. Instance methods send profile edits,
 * follow changes and block-list requests for the current user. The companion keeps the current
 * user in `self`, which is mirrored in shared preferences under "user". It also stores "token" and
 * "autoPassword" after login, registration and token refresh. refreshToken and refreshTokenSync
 * read `self` and "autoPassword" to get a new token. Every network call except refreshTokenSync is
 * asynchronous and returns its Call for cancellation.
 */
package com.telmemex.mutual.model

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.telmemex.mutual.App
import com.telmemex.mutual.R
import com.telmemex.mutual.extention.toast
import com.telmemex.mutual.rest.Client
import com.telmemex.mutual.rest.ListWrapper
import com.telmemex.mutual.rest.Result
import com.telmemex.mutual.rest.RetrofitCallback
import com.telmemex.mutual.tim.IM
import com.telmemex.mutual.tim.IMConfig
import java.io.IOException
import retrofit2.Call

class User(
        val userId: String,
        var nickName: String,
        var headImage: String,
        var mobile: String,
        var sex: Int,
        var introduction: String,
        val score: Float,
        val followUserCount: Int,
        val fansUserCount: Int,
        var birthday: String?,
        var location: String?,
        var hasSetPassword: Boolean,
        var alipayUserId: String?,
        var wxUnionid: String?,
        var businessInfo: Merchant?,
        var isFollow: Boolean,
        val imPushMessage: Boolean
) {
    /**
     * Sends the editable fields as they are now. A null location is written as JSON null, and
     * birthday is left out when it is null or empty.
     */
    fun update(callback: (success: Boolean, data: JsonObject?, msg: String) -> Unit): Call<*> {
        val call = Client.api.updateUserInfo(JsonObject().apply {
            addProperty("nick_name", nickName)
            addProperty("sex", sex)
            addProperty("introduction", introduction)
            addProperty("location", location)
            birthday?.also { if (it.isNotEmpty()) addProperty("birthday", it) }
        })
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun deleteToken(callback: (success: Boolean, data: JsonObject?, msg: String) -> Unit): Call<*> {
        // Reads the stored token, falling back to an empty string when none is saved.
        val call = Client.api.deleteToken(App.sf.getString("token", "")!!)
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun changePassword(oldPw: String,
                       newPw: String,
                       callback: (success: Boolean, data: JsonObject?, msg: String) -> Unit): Call<*> {
        // Sends mode "token" along with the old and new password.
        val call = Client.api.changePassword(JsonObject().apply {
            addProperty("mode", "token")
            addProperty("old_password", oldPw)
            addProperty("password", newPw)
        })
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun changeMobile(currentMobile: String,
                     newMobile: String,
                     validCode: String,
                     callback: (success: Boolean, data: JsonObject?, msg: String) -> Unit): Call<*> {
        val call = Client.api.changeMobile(JsonObject().apply {
            addProperty("old_mobile", currentMobile)
            addProperty("mobile", newMobile)
            addProperty("validate_code", validCode)
        })
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun bindMobile(newMobile: String,
                   validCode: String,
                   callback: (success: Boolean, data: JsonObject?, msg: String) -> Unit): Call<*> {
        // Uses the same endpoint as changeMobile but leaves out old_mobile.
        val call = Client.api.changeMobile(JsonObject().apply {
            addProperty("mobile", newMobile)
            addProperty("validate_code", validCode)
        })
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    /**
     * The userId parameter shadows the property, so this sends the target user's id, not this
     * user's. unFollow and removeFan do the same.
     */
    fun follow(userId: String, callback: (success: Boolean, data: JsonObject?, msg: String) -> Unit): Call<*> {
        val call = Client.api.follow(JsonObject().apply {
            addProperty("user_id", userId)
        })
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun unFollow(userId: String, callback: (success: Boolean, data: JsonObject?, msg: String) -> Unit): Call<*> {
        val call = Client.api.unFollow(JsonObject().apply {
            addProperty("user_id", userId)
        })
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun removeFan(userId: String, callback: (success: Boolean, data: JsonObject?, msg: String) -> Unit): Call<*> {
        val call = Client.api.removeFan(JsonObject().apply {
            addProperty("user_id", userId)
        })
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun updateHeadImage(url: String, callback: (success: Boolean, data: JsonObject?, msg: String) -> Unit): Call<*> {
        val call = Client.api.updateHeadImage(JsonObject().apply {
            addProperty("head_image", url)
        })
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun fetchBlockedUsers(callback: (success: Boolean, data: BlockUserList?, msg: String) -> Unit): Call<*> {
        val call = Client.api.fetchBlockUser()
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    fun removeBlockUser(who: String, callback: (success: Boolean, data: JsonObject?, msg: String) -> Unit): Call<*> {
        // Here userId is this object's property, sent as "userId", while the blocked user to
        // remove goes as black_user_id.
        val call = Client.api.removeBlockUser(JsonObject().apply {
            addProperty("userId", userId)
            addProperty("black_user_id", who)
        })
        call.enqueue(RetrofitCallback(callback))
        return call
    }

    companion object {
        // Cached current user, lazily restored from and persisted to shared preferences
        var self: User? = null
            get() {
                // The getter reads preferences only while the cached field is null. Once a user is
                // cached, later changes to the stored JSON are not picked up.
                if (field == null) {
                    App.sf.getString("user", null)?.also {
                        field = Gson().fromJson(it, User::class.java)
                    }
                }
                return field
            }
            set(value) {
                field = value

                // Assigning null also deletes the stored JSON, so the next read returns null
                // instead of restoring the old user.
                if (field == null) {
                    App.sf.edit().remove("user").apply()
                } else {
                    val json = Gson().toJson(field)
                    App.sf.edit().putString("user", json).apply()
                }
            }

        fun refreshSelfInfo(loginIM: Boolean = false, after: (() -> Unit)? = null) {
            Log.d("User", "refreshSelfInfo() called with: loginIM = [$loginIM], after = [$after]")
            // Without a stored token the method does nothing and `after` is never called. On a
            // failed request it shows a toast and also skips `after`.
            if (App.sf.contains("token")) {
                Client.api.userInfo().enqueue(RetrofitCallback() { success, data, msg ->
                    if (success) {
                        // `self` is set before `after` runs, so `after` sees the new profile. The
                        // IM login happens after `after`, in a further asynchronous step, and only
                        // when loginIM is true and the config loads.
                        self = data
                        after?.invoke()

                        if (loginIM) {
                            IMConfig.loadConfig { success, config, _ ->
                                if (success && config != null) {
                                    IM.initial(config.sdkAppId)
                                    IM.login(config.identifier, config.userSig)
                                }
                            }
                        }
                    } else {
                        toast(msg)
                    }
                })
            }
        }

        /**
         * Authenticates with the stored autoPassword and the mobile number of `self`. A null
         * `self` sends mobile as JSON null. `after` runs on both success and failure, and a
         * failure also shows a toast.
         */
        fun refreshToken(after: (() -> Unit)? = null): Call<*> = Client.api.refreshToken(JsonObject().apply {
            addProperty("mode", "mobile_auto_password")
            addProperty("mobile", self?.mobile)
            addProperty("auto_password", App.sf.getString("autoPassword", null))
        }).apply {
            enqueue(RetrofitCallback { success, model, msg ->
                if (success) {
                    // Each of token and autoPassword is saved only if the response contains it, so
                    // a reply without autoPassword keeps the old one.
                    model?.also { model ->
                        model.get("token")?.asString?.also {
                            App.sf.edit().putString("token", it).apply()
                        }
                        model.get("autoPassword")?.asString?.also {
                            App.sf.edit().putString("autoPassword", it).apply()
                        }
                    }

                    after?.invoke()
                } else {
                    toast(msg)
                    after?.invoke()
                }
            })
        }

        @Throws(IOException::class)
        fun refreshTokenSync(): String {
            if (self == null) {
                return ""
            }

            var newToken = ""

            val response = Client.api.refreshToken(JsonObject().apply {
                addProperty("mode", "mobile_auto_password")
                addProperty("mobile", self?.mobile)
                addProperty("auto_password", App.sf.getString("autoPassword", null))
            }).execute()

            if (response.isSuccessful) {
                response.body()?.also { body ->
                    body.data?.also { model ->
                        model.get("token")?.asString?.also {
                            newToken = it
                            App.sf.edit().putString("token", it).apply()
                        }
                        model.get("autoPassword")?.asString?.also {
                            App.sf.edit().putString("autoPassword", it).apply()
                        }
                    }
                }
            }

            return newToken
        }

        fun registration(mobile: String,
                         password: String,
                         validateCode: String,
                         callback: (success: Boolean, data: JsonObject?, msg: String) -> Unit): Call<*> {
            val call = Client.api.registration(JsonObject().apply {
                addProperty("mode", "mobile_validate_code")
                addProperty("mobile", mobile)
                addProperty("password", password)
                addProperty("validate_code", validateCode)
            })
            // On success the callback is not called directly. It is handed to loginBy, so the
            // caller receives the login result, and the token is already stored when it arrives.
            call.enqueue(RetrofitCallback { success: Boolean, data: JsonObject?, msg: String ->
                if (success) {
                    loginBy(mobile, password, callback)
                } else {
                    callback(false, data, msg)
                }
            })
            return call
        }

        fun loginBy(mobile: String,
                    password: String,
                    callback: (success: Boolean, data: JsonObject?, msg: String) -> Unit): Call<*> {
            val call = Client.api.loginBy(JsonObject().apply {
                addProperty("mode", "mobile_password")
                addProperty("mobile", mobile)
                addProperty("password", password)
            })
            call.enqueue(RetrofitCallback { success, data, msg ->
                if (success) {
                    // Token and autoPassword are saved before the callback runs, so code in the
                    // callback can make authenticated calls right away.
                    data?.get("token")?.asString?.also {
                        App.sf.edit().putString("token", it).apply()
                    }

                    data?.get("autoPassword")?.asString?.also {
                        App.sf.edit().putString("autoPassword", it).apply()
                    }

                    callback(true, data, msg)
                } else {
                    callback(false, data, msg)
                }
            })
            return call
        }

        fun loginByCode(mobile: String,
                        validateCode: String,
                        callback: (success: Boolean, data: JsonObject?, msg: String) -> Unit): Call<*> {
            // Uses the same login endpoint as loginBy, with mode mobile_validate_code and a
            // validate_code in place of the password. Storage and callback order are the same.
            val call = Client.api.loginBy(JsonObject().apply {
                addProperty("mode", "mobile_validate_code")
                addProperty("mobile", mobile)
                addProperty("validate_code", validateCode)
            })
            call.enqueue(RetrofitCallback { success: Boolean, data: JsonObject?, msg: String ->
                if (success) {
                    data?.get("token")?.asString?.also {
                        App.sf.edit().putString("token", it).apply()
                    }

                    data?.get("autoPassword")?.asString?.also {
                        App.sf.edit().putString("autoPassword", it).apply()
                    }

                    callback(true, data, msg)
                } else {
                    callback(false, data, msg)
                }
            })

            return call
        }

        /**
         * The default empty queryMap sends only the path userId.
         */
        fun getUserInfo(userId: String,
                        queryMap: Map<String, String> = mapOf(),
                        callback: (success: Boolean, data: User?, msg: String) -> Unit): Call<*> {
            val call = Client.api.getUserInfo(userId, queryMap)
            call.enqueue(RetrofitCallback(callback))
            return call
        }

        fun query(page: Int, pageSize: Int, query: String, callback: (success: Boolean, data: ListWrapper<User>?, msg: String) -> Unit): Call<*> {
            // Searches by nick_name, with page and page_size sent as strings.
            val call = Client.api.queryUser(mapOf("page" to page.toString(), "page_size" to pageSize.toString(), "nick_name" to query))
            call.enqueue(RetrofitCallback(callback))
            return call
        }
    }
}

/**
 * 性别int 转字符串
 */
fun Int.toGenderStr(): String  = if(this == 1) App.context.getString(R.string.male) else if(this == 2) App.context.getString(R.string.female) else App.context.getString(R.string.unknow_gender)
