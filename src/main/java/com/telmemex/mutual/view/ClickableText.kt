/*
 * Clickable span that passes its stored text to clickHandler on a tap and draws in
 * CommentSpan.COLOR without the usual underline.
 */
package com.telmemex.mutual.view

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class ClickableText(val text: String, var clickHandler: ((String) -> Unit)) :
    ClickableSpan() {

    override fun onClick(widget: View) {
        clickHandler(text)
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = CommentSpan.COLOR
        ds.isUnderlineText = false
    }
}
