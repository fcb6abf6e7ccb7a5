package com.talredor.compensa.presentation.ui.webview

/**
 * Told by CompWebViewClient when a page has finished loading.
 */
interface CompWebViewNavigation {
    fun onPageLoadComplete()
}
