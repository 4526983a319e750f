/*
 * Lists the users a user follows through the shared FollowAndFansActivity paging, filling pages
 * from the follows API. The action unfollows through the signed-in User, drops the row only on
 * success, and toasts the message either way.
 */
package com.telmemex.mutual.activity

import android.os.Bundle
import com.telmemex.mutual.R
import com.telmemex.mutual.extention.toast
import com.telmemex.mutual.model.User
import com.telmemex.mutual.rest.Client
import com.telmemex.mutual.rest.RetrofitCallback

/**
 * The users userId follows; on one's own list the action unfollows.
 */
class FollowActivity : FollowAndFansActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter.onClickAction = { item ->
            User.self!!.unFollow(item.userId) { success, _, msg ->
                if (success) adapter.remove(item)
                toast(msg)
            }
        }
    }

    override fun actionText(): String = getString(R.string.action_unfollow)

    override fun loadData() {
        // Each page holds ten users, and userId must be non-null here.
        call = Client.api.follows(mapOf("page" to "$page", "page_size" to "10", "user_id" to userId!!))
            .apply { enqueue(RetrofitCallback(::handleResult)) }
    }
}
