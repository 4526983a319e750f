/*
 * Logs the outcome of the conversation load under the "MessageFragment" tag and changes no state.
 */
package com.telmemex.mutual.fragment

import android.util.Log
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack

internal class MessageFragmentUiKitCallBack: IUIKitCallBack {
  override fun onSuccess(data: Any?) {
    Log.d("MessageFragment", "onSuccess() called with: data = [$data]")
  }

  override fun onError(module: String?, errCode: Int, errMsg: String?) {
    Log.d("MessageFragment", "onError() called with: module = [$module], errCode = [$errCode], errMsg = [$errMsg]")
  }

}
