/*
 * Wraps a list of AvatarNameItem entries under the field blackUserInfo.
 */
package com.telmemex.mutual.model

import com.telmemex.mutual.activity.AvatarNameItem

class BlockUserList(val blackUserInfo: List<AvatarNameItem>)
