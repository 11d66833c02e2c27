/*
 * Base for fragments: it inflates getLayoutId() into mView, runs init() once per instance after
 * the activity is created, and registers on the bus for the fragment's lifetime only if
 * isGetOnBus() is overridden to return true.
 */
package com.ixreno.qunchen.aquariumlamp.ui.base

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ixreno.qunchen.aquariumlamp.util.BusProvider

abstract class BaseFragment : Fragment() {

    protected var isInit = false
    /**
     * Set in onCreateView; reading it before then throws UninitializedPropertyAccessException.
     */
    protected lateinit var mView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(getLayoutId(), container, false)
        return mView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(isGetOnBus()) {
            BusProvider.getBus().register(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if(isGetOnBus()){
            BusProvider.getBus().unregister(this)
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // isInit survives view recreation, such as a return from the back stack, so init() does
        // not run again for the new mView.
        if (!isInit) {
            isInit = true
            init()
        }
    }

    /**
     * 是否拦截数据传递
     */
    protected open fun isGetOnBus()=false

    /**
     * 布局
     * @return id
     */
    abstract fun getLayoutId(): Int

    /**
     * 初始化数据
     */
    abstract fun init()

}
