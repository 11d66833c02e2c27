/*
 * Shows a consent dialog whose message text carries two tappable links, each opening
 * WebViewActivity on a URL from Constants. The companion showDialog creates the dialog, stores the
 * listener and shows it. initAfter wires the cancel and sure buttons, scans the string resource
 * for its first and last bracket pairs, and attaches a colour span and a click span to each range.
 * The buttons dismiss the dialog and then call ondismiss or onSure. This class's dismiss adds no
 * callback of its own, so each button sends one notification.
 */
package com.ixreno.qunchen.aquariumlamp.ui.dialog

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.ui.activity.WebViewActivity
import com.ixreno.qunchen.aquariumlamp.ui.base.BaseDialog
import com.ixreno.qunchen.aquariumlamp.util.Constants

class UserAgreementDialog(context: Context) : BaseDialog(context) {
    companion object {
        fun showDialog(
            context: Context,
            listener: HintDialogListener
        ) {
            val dialog = UserAgreementDialog(context)
            dialog.setListener(listener)
            dialog.show()
        }
    }

    private var listener: HintDialogListener? = null

    override fun initLayout(): Int {
        return R.layout.dialog_user_agreement
    }

    fun setListener(listener: HintDialogListener) {
        this.listener = listener
    }

    override fun initAfter() {
        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
            listener?.ondismiss()
        }
        view.findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            dismiss()
            listener?.onSure()
        }

        // The first 《》 pair links to the service agreement, the last one to the privacy policy
        var displayText = context.getString(R.string.user_agreement_content);
        var spanString = SpannableStringBuilder(displayText)
        // Start indices stay at -1 and end indices stay at 0 when the matching bracket is not
        // found.
        var startIndex = -1
        var startIndex2 = -1
        var endIndex1 = 0
        var endIndex2 = 0
        // The forward scans find the first 《 and the first 》, and the backward scans find the last
        // 《 and the last 》. Ends are i + 1, so each exclusive-end span includes the closing
        // bracket. For "a《x》b《y》" this gives startIndex = 1, endIndex1 = 4, startIndex2 = 5 and
        // endIndex2 = 8. With only one pair in the text, both ranges are the same.
        for (i in 0..displayText.length - 1) {
            if (displayText[i].toString() == "\u300a") {
                startIndex = i
                break
            }
        }
        for (i in 0..displayText.length - 1) {
            if (displayText[i].toString() == "\u300b") {
                endIndex1 = i + 1
                break
            }
        }
        for (i in displayText.length - 1 downTo 0) {
            if (displayText[i].toString() == "\u300a") {
                startIndex2 = i
                break
            }
        }
        for (i in displayText.length - 1 downTo 0) {
            if (displayText[i].toString() == "\u300b") {
                endIndex2 = i + 1
                break
            }
        }
        val span = ForegroundColorSpan(Color.parseColor("#954750"))
        val span2 = ForegroundColorSpan(Color.parseColor("#954750"))
        spanString.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // The link target reaches WebViewActivity as the "url" extra, and the dialog
                    // is not dismissed, so it stays behind the opened activity.
                    var intent = Intent(getContext(), WebViewActivity::class.java)
                    intent.putExtra("url", Constants.URL_SERVICE_AGREEMENT)
                    getContext().startActivity(intent)
                }
            },
            startIndex, endIndex1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spanString.setSpan(span, startIndex, endIndex1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanString.setSpan(span2, startIndex2, endIndex2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanString.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    var intent = Intent(getContext(), WebViewActivity::class.java)
                    intent.putExtra("url", Constants.URL_PRIVACY_POLICY)
                    getContext().startActivity(intent)
                }
            },
            startIndex2, endIndex2,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // LinkMovementMethod routes taps on the text to the ClickableSpan onClick handlers;
        // without it the links would not respond.
        view.findViewById<TextView>(R.id.tv_message).movementMethod =
            LinkMovementMethod.getInstance()
        view.findViewById<TextView>(R.id.tv_message).text = spanString
        // Back presses and outside touches do not close the dialog, so the user has to pick one of
        // the two buttons.
        setCancelable(false)
    }

    override fun dismiss() {
        super.dismiss()
    }
    /**
     * This is a separate type from HintDialog.HintDialogListener even though the methods are the
     * same, so callers of showDialog must implement this one.
     */
    interface HintDialogListener {
        fun onSure();
        fun ondismiss()
    }

}
