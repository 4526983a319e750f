package com.telmemex.mutual.activity

/**
 * Log tag for this file.
 */
private const val TAG = "MainActivity"
