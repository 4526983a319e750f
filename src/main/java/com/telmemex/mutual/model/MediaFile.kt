/*
 * A media item with a general, image and video URL.
 */
package com.telmemex.mutual.model

data class MediaFile(
    val url: String,
    val imageUrl: String,
    val videoUrl: String
)
