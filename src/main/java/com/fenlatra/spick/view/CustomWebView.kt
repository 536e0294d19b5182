/*
 * Every constructor path turns on JavaScript and DOM storage. @JvmOverloads generates the one- and
 * two-argument constructors, including the one used when inflating from XML.
 */
package com.fenlatra.spick.view

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The in-app browser's WebView: JavaScript and DOM storage on, so shop pages run and can hand their
 * HTML to the "androidInterface" bridge.
 */
class CustomWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }
}
