/*
 * Shows one non-cancelable progress dialog at a time and hides it again. Both methods share the
 * single dialog reference, so every showProgress needs a later dismiss to clear it.
 */
package com.ixreno.qunchen.aquariumlamp.util

import android.app.ProgressDialog
import android.content.Context
import android.widget.ProgressBar

import com.ixreno.qunchen.aquariumlamp.MyApplication
import com.ixreno.qunchen.aquariumlamp.R

object ProgressUtil {
    private var mProgressDialog: ProgressDialog? = null

    private var mProgressbar: ProgressBar? = null

    fun showProgress(context: Context, info: String) {
        if (mProgressbar == null) mProgressbar = ProgressBar(MyApplication.mInstance)

        try {
            if (mProgressDialog != null) {
                // While a dialog is still showing, a new call does nothing, so its message is
                // ignored.
                if (mProgressDialog!!.isShowing()) return
            }
            // The dialog is built on the caller's context; any failure while creating or showing
            // it is printed and swallowed.
            mProgressDialog = ProgressDialog(context, R.style.CustomProgressDialog)
            mProgressDialog!!.setMessage(info)
            mProgressDialog!!.setCancelable(false)
            mProgressDialog!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun dismiss() {
        try {
            // A dialog that exists but is no longer showing is neither dismissed nor cleared;
            // showProgress replaces it on its next call.
            if (mProgressDialog != null && mProgressDialog!!.isShowing()) {
                mProgressDialog!!.dismiss()
                mProgressDialog = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
