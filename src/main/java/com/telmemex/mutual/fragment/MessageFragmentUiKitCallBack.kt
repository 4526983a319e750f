package com.telmemex.mutual.fragment

import android.util.Log
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack

/**
 * Only logs the result; neither success nor failure changes any state.
 */
internal class MessageFragmentUiKitCallBack: IUIKitCallBack {
  override fun onSuccess(p0: Any?) {
    Log.d("MessageFragment", "onSuccess() called with: p0 = [$p0]")
  }

  override fun onError(p0: String?, p1: Int, p2: String?) {
    Log.d("MessageFragment", "onError() called with: p0 = [$p0], p1 = [$p1], p2 = [$p2]")
  }

}
