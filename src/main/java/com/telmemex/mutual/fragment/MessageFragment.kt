package com.telmemex.mutual.fragment

/**
 * Log tag, private to this file, so other files cannot use it.
 */
private const val TAG = "MessageFragment"
