/*
 * Shows a message in a dialog and closes it by itself about two seconds later. showAutoMsg
 * creates, fills and shows the dialog on the main thread, then passes it down a delayed stream
 * whose subscriber dismisses it.
 */
package com.ixreno.qunchen.aquariumlamp.ui.dialog

import android.content.Context
import android.widget.TextView

import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.ui.base.BaseDialog

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

class AutoDialog:BaseDialog{
    companion object {
        fun showAutoMsg(context: Context, message: String){
            // Because of subscribeOn below, this block runs on the main thread. The dialog is
            // emitted only after show(), so the two-second delay counts from when it appears.
            Observable.create<AutoDialog> {
                val autoDialog = AutoDialog(context)
                autoDialog.setMessage(message)
                autoDialog.show()
                it.onNext(autoDialog)
            }.delay(2, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // observeOn brings the delayed item back to the main thread, since delay emits
                    // on its own scheduler.
                    it.dismiss()
                }
        }
    }
    constructor(context: Context) : super(context){

    }

    override fun initLayout(): Int = R.layout.dialog_msg

    /**
     * Writes into tv_message of the inflated layout and returns this so calls can be chained.
     */
    fun setMessage(message:String): AutoDialog{
        val tv_message = view.findViewById<TextView>(R.id.tv_message)
        tv_message.text = message
        return this
    }

    override fun initAfter() {

    }

    override fun dismiss() {
        super.dismiss()
    }

}
