/*
 * Lists the fans of a user through the shared FollowAndFansActivity paging, filling pages from the
 * fans API. The action removes the tapped fan through the signed-in User, drops its row only when
 * the answer is a success, and toasts the message either way.
 */
package com.telmemex.mutual.activity

import android.os.Bundle
import com.telmemex.mutual.R
import com.telmemex.mutual.extention.toast
import com.telmemex.mutual.model.User
import com.telmemex.mutual.rest.Client
import com.telmemex.mutual.rest.RetrofitCallback

/**
 * The users following userId; on one's own list the action removes the fan.
 */
class FansActivity : FollowAndFansActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter.onClickAction = { item ->
            User.self!!.removeFan(item.userId) { success, _, msg ->
                if (success) adapter.remove(item)
                toast(msg)
            }
        }
    }

    override fun actionText(): String = getString(R.string.action_remove_fan)

    override fun loadData() {
        call = Client.api.fans(mapOf("page" to "$page", "page_size" to "10", "user_id" to userId!!))
            .apply { enqueue(RetrofitCallback(::handleResult)) }
    }
}
