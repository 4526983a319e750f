package com.telmemex.mutual.activity

import androidx.appcompat.app.AppCompatActivity

/**
 * Log tag for this file.
 */
private const val TAG = "MainActivity"

// PLACEHOLDER: replaced by the real screen.
class MainActivity : AppCompatActivity()
