package com.telmemex.mutual.activity

// PLACEHOLDER: replaced by the real class.
class AvatarNameItem(val userId: String)
