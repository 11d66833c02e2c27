/*
 * A compound view whose tv_week background shows a state: 0 paints color_default, 1 alternates
 * yellow and red every 500 ms, and any other value paints gray. setState always disposes a running
 * flash first, so changing state never leaves an old timer painting over the new color. The only
 * ongoing work is the interval subscription held in mTimer.
 */
package com.ixreno.qunchen.aquariumlamp.ui.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout
import com.ixreno.qunchen.aquariumlamp.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.view_week.view.*
import java.util.concurrent.TimeUnit

class WeekView :LinearLayout{

    constructor(context: Context) : super(context){
        inflate(getContext(), R.layout.view_week,this)
    }

    constructor(context: Context,  attrs: AttributeSet?) : super(context, attrs){
        inflate(getContext(), R.layout.view_week,this)
    }

    constructor(context: Context,  attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr){
        inflate(getContext(), R.layout.view_week,this)
    }

    private val color_gray=Color.GRAY
    private val color_default=Color.parseColor("#57B488")
    private val color_runing_1=Color.YELLOW
    private val color_runing_2=Color.RED
    fun setState(state:Int){
        stopRunning()
        when(state){
                 0-> tv_week.setBackgroundColor(color_default)
                 1->
                     {
                         startRuning()
                         // The gray lasts only until the first tick, which the interval emits at
                         // once and delivers on a later main-thread pass.
                         tv_week.setBackgroundColor(color_gray)
                     }
            else-> tv_week.setBackgroundColor(color_gray)
        }
    }

    private var mTimer: Disposable? = null
    private fun startRuning(){
        stopRunning()
        // Counts 0, 1, 2 and so on; even counts paint yellow and odd counts paint red.
        mTimer=Observable.interval(0, 500, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe{
                    if(it.toInt()%2==0){
                        tv_week.setBackgroundColor(color_runing_1)
                    }else{
                        tv_week.setBackgroundColor(color_runing_2)
                    }
                }
    }

    /**
     * Disposing leaves tv_week at whatever color the last tick set. mTimer is not cleared, and
     * disposing an already disposed subscription again has no effect.
     */
    fun stopRunning(){
        mTimer?.let {
            it.dispose()
        }
    }

}
