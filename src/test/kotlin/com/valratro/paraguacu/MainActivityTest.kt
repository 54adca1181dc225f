/*
 * Drives MainActivity under Robolectric and reaches into its WebView through the Robolectric
 * shadow. From there it calls the installed WebViewClient, WebChromeClient, download listener and
 * the JavaScript interface named "AndroidApp" directly, as the page would. Helpers build fake
 * requests and file chooser parameters, and answer the system permission screen by feeding a
 * result back to the activity. Each test opens a fresh activity. In permission flows, responder
 * must run before the next started activity is read, because the permission request is queued
 * ahead of the chooser.
 */
package com.valratro.paraguacu

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Base address of the site; loaded URLs are compared against it exactly, so only this scheme, host
 * and port count as the app's own site.
 */
private const val SITE = "http://203.0.113.10:8080"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * With a URL, the activity is launched by an ACTION_VIEW intent carrying it, as a link from
     * another app would be; with null, no intent is passed and the default page loads. setup()
     * runs create, start and resume, so the WebView has already started loading when the
     * controller is returned.
     */
    private fun abrir(url: String? = null) =
        Robolectric.buildActivity(MainActivity::class.java, url?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }).setup()

    private val MainActivity.web get() = findViewById<WebView>(R.id.web)
    private fun MainActivity.sombra() = shadowOf(web)
    /**
     * The cast fails the test if the object registered under "AndroidApp" is not a Ponte.
     */
    private fun MainActivity.ponte() = sombra().getJavascriptInterface("AndroidApp") as MainActivity.Ponte
    /**
     * True only for VISIBLE, so both INVISIBLE and GONE count as hidden.
     */
    private fun MainActivity.visivel(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * principal sets whether the request is for the main frame, which lets the error test tell a
     * page failure from a failed subresource.
     */
    private fun pedido(url: String, principal: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = principal
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun params(tipos: String, modo: Int = FileChooserParams.MODE_OPEN) = object : FileChooserParams() {
        override fun getMode() = modo
        override fun getAcceptTypes() = arrayOf(tipos)
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }

    // Responde ao pedido de permissão em aberto, como a tela do sistema; dá a permissão pedida
    private fun responder(t: MainActivity, concedida: Boolean): String {
        // The permission request shows up as an activity started for result, and reading it
        // consumes it.
        val pedido = shadowOf(t).nextStartedActivityForResult.intent
        val nomes = pedido.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // The same answer is returned for the one requested name; single() fails the test if
        // several permissions were asked at once.
        val resultado = if (concedida) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // receiveResult delivers the answer to the activity's pending request, as the system
        // permission screen would.
        shadowOf(t).receiveResult(pedido, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, nomes)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(resultado)))
        return nomes.single()
    }

    @Test fun linksDoSiteAbremNoApp() {
        assertEquals("$SITE/anuncio/5", abrir("$SITE/anuncio/5").get().sombra().lastLoadedUrl)
        // Outra porta do mesmo host não é o site
        val c = abrir("http://203.0.113.10:9090/anuncio/5")
        assertEquals(SITE, c.get().sombra().lastLoadedUrl)
        // newIntent simulates a link arriving while the activity is running; a site link
        // navigates, while a link to another host leaves the current page unchanged.
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("$SITE/mensagens/2")))
        assertEquals("$SITE/mensagens/2", c.get().sombra().lastLoadedUrl)
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://outro.example/x")))
        assertEquals("$SITE/mensagens/2", c.get().sombra().lastLoadedUrl)
    }

    @Test fun configuraOWebView() {
        val t = abrir().get()
        assertTrue(t.web.settings.javaScriptEnabled)
        assertTrue(t.web.settings.domStorageEnabled)
        // The default user agent is kept and gains a suffix with the app name and version, which
        // matches what the bridge reports in ponteDaVersaoECompartilha.
        assertTrue(t.web.settings.userAgentString.endsWith(" ValraTroApp/1.1.7"))
        assertTrue(t.sombra().getJavascriptInterface("AndroidApp") is MainActivity.Ponte)
    }

    @Test fun linksDeForaAbremFora() {
        val t = abrir().get()
        val cliente = t.sombra().webViewClient
        val abertas = shadowOf(t)
        // false means the WebView loads the site's own link itself; true means the activity took
        // the URL out of the WebView.
        assertFalse(cliente.shouldOverrideUrlLoading(t.web, pedido("$SITE/anuncio/1")))

        assertTrue(cliente.shouldOverrideUrlLoading(t.web, pedido("https://mapa.example/x")))
        abertas.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://mapa.example/x", it.dataString)
        }
        // The intent: URI is parsed into an Intent: scheme and package come from its fragment, so
        // the data becomes the pix URI with the package set, and BROWSABLE limits it to activities
        // that accept links from a browser.
        cliente.shouldOverrideUrlLoading(t.web, pedido("intent://pagar/#Intent;scheme=pix;package=com.banco;end"))
        abertas.nextStartedActivity.let {
            assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE))
            assertEquals("pix://pagar/", it.dataString)
            assertEquals("com.banco", it.`package`)
        }
        // The download is handed to another app by a started activity carrying its URL, not saved
        // by the app.
        t.sombra().downloadListener.onDownloadStart("$SITE/nota.pdf", "", "", "application/pdf", 1)
        assertEquals("$SITE/nota.pdf", abertas.nextStartedActivity.dataString)

        // checkActivities(true) makes starting an intent that no activity resolves throw, which
        // drives the activity's fallback toast for the tel link.
        shadowOf(t.application).checkActivities(true)
        cliente.shouldOverrideUrlLoading(t.web, pedido("tel:123"))
        assertEquals("Nenhum app encontrado para abrir este link.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun estadosDaPagina() {
        val t = abrir().get()
        val s = t.sombra()
        val progresso = t.findViewById<ProgressBar>(R.id.progresso)
        // Progress below 100 shows the bar with that value; 100 hides it.
        s.webChromeClient.onProgressChanged(t.web, 40)
        assertEquals(40, progresso.progress)
        assertTrue(t.visivel(R.id.progresso))
        s.webChromeClient.onProgressChanged(t.web, 100)
        assertFalse(t.visivel(R.id.progresso))

        // Puxar para atualizar recarrega; só no topo da página, e não no chat
        val swipe = t.findViewById<SwipeRefreshLayout>(R.id.swipe)
        // The refresh listener is read by reflection from SwipeRefreshLayout's private field, so a
        // refresh can be triggered without a touch gesture.
        val ouvinte = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (ouvinte.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, s.reloadInvocations)
        // With the WebView scrolled down, canChildScrollUp is true, so a pull scrolls the page
        // instead of refreshing.
        t.web.scrollTo(0, 50)
        assertTrue(swipe.canChildScrollUp())
        // A page under /mensagens disables the swipe so dragging down in the chat is not taken as
        // a refresh; any other page turns it back on.
        s.webViewClient.onPageStarted(t.web, "$SITE/mensagens/3", null)
        assertFalse(swipe.isEnabled)
        s.webViewClient.onPageStarted(t.web, "$SITE/", null)
        assertTrue(swipe.isEnabled)

        val erro = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "sem rede"
        }
        // A failed subresource, here an image, leaves the page shown; only a main-frame error
        // shows the offline panel.
        s.webViewClient.onReceivedError(t.web, pedido("$SITE/foto.jpg", principal = false), erro)
        assertFalse(t.visivel(R.id.offline))
        s.webViewClient.onReceivedError(t.web, pedido(SITE), erro)
        assertTrue(t.visivel(R.id.offline))
        // Retry hides the panel and reloads, giving the second reload after the swipe one.
        t.findViewById<Button>(R.id.btn_tentar).performClick()
        assertFalse(t.visivel(R.id.offline))
        assertEquals(2, s.reloadInvocations)
    }

    @Test fun seletorEsperaAPermissaoDaCamera() {
        val t = abrir().get()
        val app = shadowOf(t)
        // Starts as an empty array, not null, so the later null check proves the callback was
        // called with null on cancel.
        var recebidos: Array<Uri>? = emptyArray()
        val callback = ValueCallback<Array<Uri>> { recebidos = it }

        // Recusada: só a galeria; cancelar devolve nada à página
        t.sombra().webChromeClient.onShowFileChooser(t.web, callback, params("image/*", FileChooserParams.MODE_OPEN_MULTIPLE))
        assertEquals(CAMERA, responder(t, false))
        var escolha = app.nextStartedActivityForResult.intent
        assertNull(escolha.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
        val galeria = escolha.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/*", galeria.type)
        // MODE_OPEN_MULTIPLE becomes EXTRA_ALLOW_MULTIPLE on the gallery intent.
        assertTrue(galeria.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        app.receiveResult(escolha, Activity.RESULT_CANCELED, null)
        assertNull(recebidos)

        // Concedida: vídeo da câmera, 2 min, num arquivo do FileProvider em cache/camera
        t.sombra().webChromeClient.onShowFileChooser(t.web, callback, params("video/*"))
        responder(t, true)
        escolha = app.nextStartedActivityForResult.intent
        val camera = escolha.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.action)
        assertEquals(120, camera.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0))
        val uri = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The output URI comes from the app's FileProvider authority, so the camera app can write
        // into the app's cache.
        assertEquals("com.valratro.paraguacu.fileprovider", uri.authority)
        // The single file in cache/camera is the capture target; a RESULT_OK with null data then
        // hands the page that capture URI.
        File(t.cacheDir, "camera").listFiles()!!.single().writeBytes(byteArrayOf(1))
        app.receiveResult(escolha, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(uri), recebidos)
    }

    @Test fun arquivosEscolhidosChegamAPagina() {
        val t = abrir().get()
        val app = shadowOf(t)
        // Camera is already granted, so no permission screen appears and the chooser is the next
        // started activity.
        shadowOf(t.application).grantPermissions(CAMERA)
        var recebidos: Array<Uri>? = null
        val callback = ValueCallback<Array<Uri>> { recebidos = it }
        val (a, b) = listOf(Uri.parse("content://fotos/1"), Uri.parse("content://fotos/2"))

        t.sombra().webChromeClient.onShowFileChooser(t.web, callback, params("image/*,video/*", FileChooserParams.MODE_OPEN_MULTIPLE))
        var escolha = app.nextStartedActivityForResult.intent
        val galeria = escolha.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // With two accept types, the gallery asks for any type and narrows it through
        // EXTRA_MIME_TYPES.
        assertEquals("*/*", galeria.type)
        assertArrayEquals(arrayOf("image/*", "video/*"), galeria.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        // Several picks come back in ClipData, and all items reach the page in order.
        val varios = Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
        app.receiveResult(escolha, Activity.RESULT_OK, varios)
        assertArrayEquals(arrayOf(a, b), recebidos)

        // Um só arquivo
        t.sombra().webChromeClient.onShowFileChooser(t.web, callback, params(""))
        escolha = app.nextStartedActivityForResult.intent
        app.receiveResult(escolha, Activity.RESULT_OK, Intent().setData(b))
        assertArrayEquals(arrayOf(b), recebidos)
    }

    @Test fun telaCheiaEVoltar() {
        val t = abrir().get()
        val s = t.sombra()
        val tela = t.findViewById<FrameLayout>(R.id.tela_cheia)
        val video = View(t)
        var escondido = false
        // Fullscreen video from the page is placed in the tela_cheia container, which becomes
        // visible.
        s.webChromeClient.onShowCustomView(video, WebChromeClient.CustomViewCallback { escondido = true })
        assertTrue(t.visivel(R.id.tela_cheia))
        assertEquals(video, tela.getChildAt(0))

        // The first back press leaves fullscreen and calls the custom view callback without going
        // back in history; the next press goes back in the WebView; with no history left, the
        // activity finishes.
        s.setCanGoBack(true)
        t.onBackPressedDispatcher.onBackPressed()
        assertTrue(escondido)
        assertFalse(t.visivel(R.id.tela_cheia))
        assertEquals(0, s.goBackInvocations)
        t.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, s.goBackInvocations)
        s.setCanGoBack(false)
        t.onBackPressedDispatcher.onBackPressed()
        assertTrue(t.isFinishing)
    }

    @Test fun ponteDaVersaoECompartilha() {
        val t = abrir().get()
        // Matches the version in the user agent suffix.
        assertEquals("1.1.7", t.ponte().versao())
        // The share intent carries the title as its subject and the title, a newline and the URL
        // as its text, wrapped in a chooser.
        t.ponte().share("$SITE/anuncio/9", "Bicicleta")
        val escolha = shadowOf(t).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, escolha.action)
        val envio = escolha.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Bicicleta", envio.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Bicicleta\n$SITE/anuncio/9", envio.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun ponteGravaAudio() {
        val t = abrir().get()
        val ponte = t.ponte()
        // Without the microphone permission, audioIniciar returns "permissao" and asks for it;
        // granting it shows a toast but starts no recording, so audioParar returns an empty
        // string.
        assertEquals("permissao", ponte.audioIniciar())
        assertEquals(RECORD_AUDIO, responder(t, true))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Microfone liberado!"))
        assertEquals("", ponte.audioParar())

        // With the permission granted, recording goes to one file in cache/audio; stopping returns
        // the file's bytes as Base64 and deletes the file, so bytes 1, 2, 3 come back as "AQID".
        shadowOf(t.application).grantPermissions(RECORD_AUDIO)
        assertEquals("ok", ponte.audioIniciar())
        val audio = File(t.cacheDir, "audio").listFiles()!!.single()
        audio.writeBytes(byteArrayOf(1, 2, 3)) // o que o microfone gravaria
        assertEquals("AQID", ponte.audioParar())
        assertFalse(audio.exists())

        assertEquals("ok", ponte.audioIniciar())
        val outro = File(t.cacheDir, "audio").listFiles()!!.single()
        // Cancelling deletes the recording without returning its content.
        ponte.audioCancelar()
        assertFalse(outro.exists())
    }

    @Test fun recriaSemRecarregarEDestroiLiberaOGravador() {
        val c = abrir()
        // After recreation, the WebView's last loaded URL is the page it was on, not the site
        // root.
        c.get().sombra().pushEntryToHistory("$SITE/anuncio/7")
        c.recreate()
        assertEquals("$SITE/anuncio/7", c.get().sombra().lastLoadedUrl)

        shadowOf(c.get().application).grantPermissions(RECORD_AUDIO)
        val ponte = c.get().ponte()
        assertEquals("ok", ponte.audioIniciar())
        File(c.get().cacheDir, "audio").listFiles()!!.single().writeBytes(byteArrayOf(1))
        // Destroying the activity while recording releases the recorder, so audioParar on the old
        // bridge then returns an empty string.
        c.pause().stop().destroy()
        assertEquals("", ponte.audioParar())
    }
}
