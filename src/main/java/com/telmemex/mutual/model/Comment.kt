/*
 * Abstract base; each subclass decides how these four values are supplied.
 */
package com.telmemex.mutual.model

abstract class Comment {
    abstract val id: String // 评论ID
    abstract val content: String // 评论内容
    abstract val createTime: String // 发表时间
    abstract val userInfo: User // 发表人
}
