package com.telmemex.mutual.model

import com.telmemex.mutual.App
import com.telmemex.mutual.R

/**
 * 性别int 转字符串
 */
fun Int.toGenderStr(): String  = if(this == 1) App.context.getString(R.string.male) else if(this == 2) App.context.getString(R.string.female) else App.context.getString(R.string.unknow_gender)
