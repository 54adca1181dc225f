/*
 * Launches MainActivity through its full Robolectric lifecycle and checks what a user first sees.
 * The applied theme's primary color must be the app's green, the WebView must have loaded the site
 * address, and the offline panel must start hidden.
 */
package com.valratro.paraguacu

import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LancamentoTest {
    // Como um lançador abre o app: splash, tema do app, layout e o site carregado
    @Test fun abreOSite() {
        val tela = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // colorPrimary is read through the activity's theme, so this checks the theme actually
        // applied and not only the color resource.
        val tema = tela.obtainStyledAttributes(intArrayOf(androidx.appcompat.R.attr.colorPrimary))
        assertEquals(tela.getColor(R.color.verde), tema.getColor(0, 0))
        tema.recycle()
        assertEquals("http://203.0.113.10:8080", shadowOf(tela.findViewById<WebView>(R.id.web)).lastLoadedUrl)
        assertEquals(View.GONE, tela.findViewById<View>(R.id.offline).visibility)
    }
}
