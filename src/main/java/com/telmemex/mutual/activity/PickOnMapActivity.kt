package com.telmemex.mutual.activity

import androidx.appcompat.app.AppCompatActivity

// PLACEHOLDER: replaced by the real screen.
class PickOnMapActivity : AppCompatActivity()
