/*
 * Collects a tank's length, width and height as text plus a name, and reports them through onSure
 * with the sizes as integers. The sure button works in two steps. If the sizes changed since the
 * name was last set, a tap writes a generated name built from the sizes into the name field. A
 * later tap with no size change submits. Text watchers and a focus listener move mState between 1
 * and 2 to drive that choice, and mName follows the name field. Cancel only dismisses and calls
 * ondismiss.
 */
package com.ixreno.qunchen.aquariumlamp.ui.dialog

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.ui.base.BaseDialog
import com.ixreno.qunchen.aquariumlamp.util.ResUtil

class CustomTankSizeDialog :BaseDialog{
    private var listener: HintDialogListener? = null
    /**
     * The three size strings are refreshed from their fields on every sure tap, not kept live.
     */
    private var mLength: String =""
    private var mWidth: String =""
    private var mHeight: String =""
    /**
     * 0 means untouched. 1 means a size was edited, or the name was emptied. 2 means the name
     * field holds non-empty text.
     */
    private var mState = 0
    /**
     * Holds the last non-empty text seen in the name field, or the last generated name.
     */
    private var mName: String =""

    constructor(context: Context) : super(context){

    }
    /**
     * Optional. With no listener set, the buttons still dismiss but report nothing.
     */
    fun setListener(listener: HintDialogListener) {
        this.listener = listener
    }
    override fun initLayout(): Int = R.layout.dialog_custom_tank_size

    override fun initAfter() {
        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
            listener?.ondismiss()
        }

        // Example flow: typing sizes sets state 1. The first tap generates a name, and its setText
        // makes the name watcher set state 2. The second tap then submits.
        view.findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            mWidth = findViewById<EditText>(R.id.edt_width).text.toString()
            mLength = findViewById<EditText>(R.id.edt_length).text.toString()
            mHeight = findViewById<EditText>(R.id.edt_height).text.toString()
            // A tap with any size field empty does nothing at all.
            if(!TextUtils.isEmpty(mLength)&&!TextUtils.isEmpty(mWidth)
                && !TextUtils.isEmpty(mHeight)){
                // Submits only when the name field last held text and no size was edited since.
                if(mState == 2&& !TextUtils.isEmpty(mName)){
                    dismiss()

                    listener?.onSure(mLength.toInt(),mWidth.toInt(),mHeight.toInt(),mName)
                }else{
                    // Sizes 100, 40 and 50 give "100 x 40 x 50" followed by the tank string
                    // resource.
                    val name= mLength + " x " + mWidth + " x " + mHeight + ResUtil.getString(
                        R.string.tank
                    )
                    // If the name is unchanged, setText is skipped, so mState is set to 2 here instead
                    // of by the name watcher.
                    if(name!=mName){
                        mName = name
                        // setText fires the name watcher below, which stores the same text in
                        // mName and sets state 2.
                        findViewById<EditText>(R.id.edt_name).setText(mName)
                    }else{
                        mState = 2
                    }
                }
            }
        }

        // Changing a size falls back to state 1, so the next sure tap regenerates the name instead
        // of submitting.
        view.findViewById<EditText>(R.id.edt_width).addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable) {
                mState = 1
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

        })
        view.findViewById<EditText>(R.id.edt_length).addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable) {
                mState = 1
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

        })
        view.findViewById<EditText>(R.id.edt_height).addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable) {
                mState = 1
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

        })

        // Focusing the name field wipes it, and the name watcher then drops mState to 1. Leaving
        // it empty means the next tap regenerates the name.
        view.findViewById<EditText>(R.id.edt_name).setOnFocusChangeListener(object :View.OnFocusChangeListener{
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                if(hasFocus){
                    mName = ""
                    findViewById<EditText>(R.id.edt_name).setText(mName)
                }
            }

        })

        view.findViewById<EditText>(R.id.edt_name).addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable) {
                // Only non-empty text replaces mName. Emptying the field keeps the old mName but
                // forces regeneration through state 1.
                mState = if(!TextUtils.isEmpty(s.toString())){
                    mName = s.toString()
                    2
                }else{
                    1
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

        })
    }


    /**
     * onSure receives the sizes parsed from text together with the chosen name. ondismiss fires
     * only on cancel here, not after a submit.
     */
    interface HintDialogListener{

        fun onSure(length:Int,width:Int,height:Int,name:String)
        fun ondismiss()
    }

}
