/*
 * Shows a message dialog whose sure button stays grey and unclickable for a set number of seconds,
 * with the seconds left shown in its label. showDialog sets the message, listener and timer before
 * show(), because show() reads mTimer to start the countdown. A one-second interval then updates
 * the label until the count runs out, and then turns the button black and clickable. Every dismiss
 * stops the interval and calls ondismiss, so a sure tap reports both ondismiss and onSure.
 */
package com.ixreno.qunchen.aquariumlamp.ui.dialog

import android.content.Context
import android.graphics.Color
import android.widget.TextView

import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.ui.base.BaseDialog

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.util.concurrent.TimeUnit

class CountDownHintDialog: BaseDialog{
    /**
     * Countdown length in seconds. It must be set before show(), since the first label and every
     * tick read it.
     */
    private var mTimer = 0L
    private var listener: HintDialogListener? = null
    /**
     * Interval subscription started in show() and disposed in dismiss().
     */
    private var mDisposable: Disposable? = null
    companion object {
        fun showDialog(context: Context,message: String,timer:Long,listener: HintDialogListener?){
            var dialog = CountDownHintDialog(context)
            dialog.setMessage(message)
            dialog.setListener(listener)
            dialog.setTimer(timer)
            dialog.show()
        }
    }
    constructor(context: Context) : super(context){

    }

    fun setListener(listener: HintDialogListener?) {
        this.listener = listener
    }

    override fun initLayout(): Int = R.layout.dialog_count_down_hint

    fun setMessage(message:String): CountDownHintDialog{
        val tv_message = view.findViewById<TextView>(R.id.tv_message)
        tv_message.text = message
        return this
    }

    override fun show() {
        super.show()
        view.findViewById<TextView>(R.id.tv_sure).let {
            it.isClickable = false
        }
        view.findViewById<TextView>(R.id.tv_sure).setTextColor(Color.GRAY)
        view.findViewById<TextView>(R.id.tv_sure).text  = java.lang.String.format("%s(%sS)", context.getString(
            R.string.sure), mTimer)
        // interval emits 0, 1, 2, ... with the first value one second after show. With mTimer = 3
        // the label reads 3 at show and at tick 0, then 2, then 1, and tick 3 enables the button.
        // Ticks continue until dismiss disposes the subscription.
        mDisposable = Observable.interval(1,TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<Long> {
                override fun accept(t: Long) {
                    if(t < mTimer){
                        view.findViewById<TextView>(R.id.tv_sure).let {
                            it .text = java.lang.String.format("%s(%ss)", context.getString(
                                R.string.sure), mTimer - t)

                            it.isClickable = false
                        }
                        view.findViewById<TextView>(R.id.tv_sure).setTextColor(Color.GRAY)
                    }else{
                        view.findViewById<TextView>(R.id.tv_sure).let {
                            it .text =  context.getString(
                                R.string.sure)
                            it.isClickable = true
                        }
                        view.findViewById<TextView>(R.id.tv_sure).setTextColor(Color.BLACK)
                    }
                }
            })
    }

    fun setTimer(timer:Long){
        this.mTimer = timer
    }

    override fun initAfter() {
        // dismiss() runs first and already calls ondismiss, so the listener hears ondismiss before
        // onSure.
        view.findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            dismiss()
            listener?.onSure()
        }
    }

    override fun dismiss() {
        super.dismiss()
        mDisposable?.dispose()
        listener?.ondismiss()
    }

    /**
     * Callbacks for the sure tap and for any dismissal of the dialog.
     */
    interface HintDialogListener{
        fun onSure()
        fun ondismiss()
    }

}
