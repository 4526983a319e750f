package com.telmemex.mutual.activity

/**
 * A user as the follows, fans and blacklist answers carry it. Every field has a default so Gson
 * builds it through the no-argument constructor and keeps the defaults for absent keys.
 */
class AvatarNameItem(
    val userId: String = "",
    val nickName: String = "",
    val headImage: String? = null,
    val sex: Int = 0,
    val introduction: String? = null,
    var isFollow: Boolean = false
)
