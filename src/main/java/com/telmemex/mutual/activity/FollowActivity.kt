package com.telmemex.mutual.activity

// PLACEHOLDER: replaced by the real screen.
class FollowActivity : FollowAndFansActivity() {
    override fun actionText(): String = TODO()
    override fun loadData() = TODO()
}
