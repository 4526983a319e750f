/*
 * A bottom sheet offering four actions on one MutualItem: mark as done, stick to top with a score,
 * delete, or cancel. Each server action shows an indicator and calls the item's own method. Its
 * callback hides the indicator, dismisses the sheet on success, and toasts the returned message
 * either way. Delete also runs afterDelete, and only after a successful dismiss. The done and
 * delete requests are kept in call so onDestroy can cancel the pending one.
 */
package com.telmemex.mutual.dialog

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.telmemex.mutual.R
import com.telmemex.mutual.extention.toast
import com.telmemex.mutual.model.MutualItem
import com.telmemex.mutual.view.hideIndicator
import com.telmemex.mutual.view.showIndicator

import retrofit2.Call

/**
 * The system makes the sheet again after a rotation or a restore through the no-argument
 * constructor; it has then lost its item and afterDelete, so it closes.
 */
class MutualItemOptionsDialog(
    val item: MutualItem = MutualItem(),
    var afterDelete: (() -> Unit)? = null
) : BottomSheetDialogFragment() {

    /**
     * Holds the most recent done or delete request. A later tap overwrites it, so only the last
     * stored request is reachable for cancelling.
     */
    private var call: Call<*>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_mutual_item_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only approved items that are not yet done can be marked as done
        if (item.auditStatus != 1 || item.status == 1) {
            // For example, auditStatus 0 or status 1 greys this action out and disables it.
            requireView().findViewById<TextView>(R.id.doneAction).apply {
                isEnabled = false
                setTextColor(Color.LTGRAY)
            }
        }
        requireView().findViewById<TextView>(R.id.doneAction).setOnClickListener {
            showIndicator()
            // Keeping the returned Call lets onDestroy cancel it if the sheet is destroyed before
            // the reply arrives.
            call = item.done { success, _, message ->
                hideIndicator()
                if (success) {
                    dismiss()
                }
                toast(message)
            }
        }
        requireView().findViewById<TextView>(R.id.topAction).setOnClickListener {
            // A new input view is inflated on every tap, so text typed into an earlier dialog is
            // not carried over.
            val view = View.inflate(requireContext(), R.layout.dialog_input_top_score, null)
            val scoreEditText: EditText = view.findViewById(R.id.edit_score)
            val context = requireContext()
            AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(R.string.sure) { _, _ ->
                    val score = scoreEditText.text.toString().trim().toIntOrNull()
                    if (score == null) {
                        val message = getString(R.string.invalid_score)
                        toast(message)
                    } else {
                        showIndicator()
                        item.stickTop(score) { success, _, message ->
                            hideIndicator()
                            if (success) {
                                dismiss()
                            }
                            toast(message)
                        }
                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
        requireView().findViewById<TextView>(R.id.deleteAction).setOnClickListener {
            showIndicator()
            call = item.delete { success, _, message ->
                hideIndicator()
                if (success) {
                    dismiss()
                    // afterDelete runs only on success and after the sheet is dismissed. It is
                    // null on a recreated sheet, so nothing runs then.
                    afterDelete?.invoke()
                }
                toast(message)
            }
        }
        requireView().findViewById<TextView>(R.id.cancelAction).setOnClickListener {
            dismiss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels whichever done or delete request was stored last. The call is null if neither
        // action was tapped.
        call?.cancel()
    }
}
