/*
 * A plain mutable holder whose fields start as zero, empty and null until they are set.
 */
package com.telmemex.mutual.rest

/**
 * The backend's envelope: code 0 with data on success, otherwise a code and the message to show.
 */
class Result<T> {
    var code: Int = 0
    var message: String = ""
    var data: T? = null
}
