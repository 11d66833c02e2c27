package com.ixreno.qunchen.aquariumlamp.ui.activity

import android.os.Bundle

import com.ixreno.qunchen.aquariumlamp.R
import com.ixreno.qunchen.aquariumlamp.ui.base.BaseActivity

import kotlinx.android.synthetic.main.activity_web_view.*

/**
 * The web page screen that AquariumsActivity and UserAgreementDialog start: it shows the page
 * given in the "url" extra (privacy policy or service agreement).
 */
class WebViewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        web_view.loadUrl(intent.getStringExtra("url")!!)
    }
}
