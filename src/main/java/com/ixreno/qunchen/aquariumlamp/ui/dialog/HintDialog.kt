/*
 * Builds and shows a message dialog with cancel and sure buttons on top of BaseDialog, plus a
 * timed variant with no buttons. The companion factories create an instance, set the message text
 * and optionally a listener, red text or hidden buttons, then call show. The modifiers change
 * views in the dialog's layout, so they run after construction and before show. Button taps
 * dismiss the dialog and report to the optional listener. The overridden dismiss also reports
 * ondismiss, so the listener hears about every dismissal that goes through this class.
 */
package com.ixreno.qunchen.aquariumlamp.ui.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.ui.base.BaseDialog

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

class HintDialog(context: Context) : BaseDialog(context) {
    companion object {
        /**
         * Hides only the cancel button, leaving sure as the one button. The listener is optional
         * here, unlike in the other factories.
         */
        fun showTrueOnlyDialog(
            context: Context,
            message: String,
            listener: HintDialogListener?
        ) {
            val dialog = HintDialog(context)
            dialog.setMessage(message)
            if (listener != null) {
                dialog.setListener(listener)
            }
            dialog.cancelGone()
            dialog.show()
        }

        fun showDialog(
            context: Context,
            message: String,
            listener: HintDialogListener
        ) {
            val dialog = HintDialog(context)
            dialog.setMessage(message)
            dialog.setListener(listener)
            dialog.show()
        }

        fun showRedMsgDialog(
            context: Context,
            message: String,
            listener: HintDialogListener
        ) {
            val dialog = HintDialog(context)
            dialog.setMessage(message)
            dialog.setListener(listener)
            dialog.setMessageColor(Color.RED)
            dialog.show()
        }

        // Shows a button-less message and dismisses it after two seconds
        @SuppressLint("CheckResult")
        fun showAutoMsg(context: Context, message: String) {
            // subscribeOn builds and shows the dialog on the main thread. delay then moves the
            // emission to a timer thread, so observeOn brings it back to the main thread before
            // dismiss runs, two seconds after showing. The returned Disposable is not kept.
            Observable.create(ObservableOnSubscribe<HintDialog?> { emitter ->
                val dialog = HintDialog(context)
                dialog.setMessage(message)
                dialog.btnGone()
                dialog.msgWraplayout()
                dialog.show()
                emitter.onNext(dialog)
            }).delay(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe { dialog -> dialog!!.dismiss() }
        }
    }

    /**
     * Nullable because showTrueOnlyDialog and showAutoMsg can leave it unset, so every callback
     * goes through a safe call.
     */
    private var listener: HintDialogListener? = null

    fun cancelGone() {
        view.findViewById<TextView>(R.id.tv_cancel).visibility = View.GONE
    }

    fun btnGone() {
        // Hides the whole button row, leaving no button that dismisses the dialog; showAutoMsg
        // relies on its timer instead.
        view.findViewById<LinearLayout>(R.id.ll_btn).visibility = View.GONE
    }

    fun msgWraplayout() {
        // setPadding takes raw pixels, so the 20 is not scaled by screen density.
        view.findViewById<TextView>(R.id.tv_message).layoutParams =
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        view.findViewById<TextView>(R.id.tv_message).setPadding(20, 20, 20, 20)
    }

    override fun initLayout(): Int {
        return R.layout.dialog_hint
    }

    fun setListener(listener: HintDialogListener) {
        this.listener = listener
    }

    fun setMessage(message: String): HintDialog {
        this.view.findViewById<TextView>(R.id.tv_message).text = message
        return this
    }

    fun setMessageColor(color: Int): HintDialog{
        this.view.findViewById<TextView>(R.id.tv_message).setTextColor(color)
        return this
    }

    override fun initAfter() {
        // The overridden dismiss already calls ondismiss, so a cancel tap notifies ondismiss
        // twice: first from dismiss, then here.
        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
            listener?.ondismiss()
        }
        // dismiss runs first, so the listener gets ondismiss before onSure.
        view.findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            dismiss()
            listener?.onSure()
        }
    }

    /**
     * Every dismissal through this method notifies the listener if one is set, including the timed
     * one in showAutoMsg.
     */
    override fun dismiss() {
        super.dismiss()
        listener?.ondismiss()
    }

    interface HintDialogListener {
        fun onSure();
        fun ondismiss()
    }

}
