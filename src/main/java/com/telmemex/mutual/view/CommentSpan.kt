/*
 * Builds the "nickname: content" text of a comment, colouring the nickname and making it and one
 * @mention tappable; both spans report the tapped name to clickHandler.
 */
package com.telmemex.mutual.view

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import com.telmemex.mutual.model.MomentComment

class CommentSpan(comment: MomentComment) :
    SpannableString("${comment.userInfo.nickName}: ${comment.content}") {

    companion object {
        val COLOR = Color.parseColor("#4C9AF7")
    }

    lateinit var clickHandler: (String) -> Unit

    init {
        // Covers the nickname and its colon: for "Ann", spanEnd is 4, spanning "Ann:", while the
        // reported name stays "Ann".
        val spanEnd = comment.userInfo.nickName.length + 1
        setSpan(ForegroundColorSpan(COLOR), 0, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        setSpan(
            ClickableText(comment.userInfo.nickName.substring(0, spanEnd - 1), {
                if (::clickHandler.isInitialized) {
                    clickHandler(it)
                }
            }),
            0,
            spanEnd,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // Content starts at spanEnd + 1, after ": ". For "Ann" and "@Bo: hi", at 0 and colon 3
        // give the range 5 to 8, the "@Bo" in "Ann: @Bo: hi", reporting "Bo"; only the first @ and
        // the first colon count.
        if (comment.content.contains('@')) {
            val at = comment.content.indexOf('@')
            val colon = comment.content.indexOf(':')
            // Only a mention of the form "@name:" becomes clickable
            if (colon > at) {
                setSpan(
                    ClickableText(comment.content.substring(at + 1, colon), {
                        if (::clickHandler.isInitialized) {
                            clickHandler(it)
                        }
                    }),
                    at + spanEnd + 1,
                    colon + spanEnd + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
    }
}
