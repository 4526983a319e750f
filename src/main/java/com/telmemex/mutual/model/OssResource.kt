/*
 * Immutable holder for a stored resource's id, url, store, objType, originalName, byteLength and
 * byteToStr.
 */
package com.telmemex.mutual.model

class OssResource(
        val id: String,
        val url: String,
        val store: String,
        val objType: String,
        val originalName: String,
        val byteLength: Long,
        val byteToStr: String)
