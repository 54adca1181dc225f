/*
 * Shows one web site inside a WebView and keeps navigation on that site's host and port inside the
 * app. Every other link, download or intent URI is handed to other apps. A WebViewClient tracks
 * page state and shows an error panel, and a WebChromeClient handles the progress bar, file
 * uploads and fullscreen video. The page calls native code through the Ponte bridge to share
 * listings and record microphone audio. Upload state passes in order through onShowFileChooser,
 * the camera permission result, abrirSeletor and receberArquivos. The splash screen stays up until
 * the first page finishes or fails, or 3.5 seconds pass.
 */
package com.valratro.paraguacu

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File

class MainActivity : AppCompatActivity() {

    /**
     * Base address of the site: it is the fallback start page, and ehDoSite compares every link's
     * host and effective port against it.
     */
    private val site = Uri.parse("http://203.0.113.10:8080")

    private lateinit var web: WebView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var progresso: ProgressBar
    /**
     * Error panel: shown only when a main-frame load fails, and hidden again when the next page
     * starts or the retry button is pressed.
     */
    private lateinit var offline: View
    /**
     * Container that receives the page's fullscreen view; it is visible only while viewTelaCheia
     * is set.
     */
    private lateinit var telaCheia: FrameLayout

    /**
     * Pending upload callback from the WebView. It is answered with null before being replaced, on
     * cancel, or when no chooser app exists, and it is cleared once answered.
     */
    private var arquivosCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Temp file and FileProvider URI handed to the capture intent; both are reset on every
     * abrirSeletor call so an earlier chooser's file is never returned.
     */
    private var arquivoCamera: File? = null
    private var uriCamera: Uri? = null
    /**
     * Chooser parameters kept while the camera permission dialog is open; pedirCamera consumes
     * them.
     */
    private var chooserPendente: WebChromeClient.FileChooserParams? = null

    /**
     * This view and callbackTelaCheia are non-null together, and only while fullscreen video is
     * showing.
     */
    private var viewTelaCheia: View? = null
    private var callbackTelaCheia: WebChromeClient.CustomViewCallback? = null
    /**
     * Read by the splash keep-on-screen condition and written from the delayed handler and from
     * WebViewClient callbacks.
     */
    @Volatile private var pronto = false

    /**
     * Both launchers are registered as fields, during construction, which is before the activity
     * starts as the Activity Result API requires.
     */
    private val seletorArquivos = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { resultado ->
        receberArquivos(resultado.resultCode, resultado.data)
    }

    /**
     * The chooser opens whether or not the permission was granted; a denial only drops the camera
     * option and leaves the gallery.
     */
    private val pedirCamera = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { concedida ->
        chooserPendente?.let { abrirSeletor(it, concedida) }
        // Cleared so a later permission result cannot reopen an old chooser.
        chooserPendente = null
    }

    // ===== Particular: gravação de áudio para o botão 🎤 do chat =====
    // Permissão do microfone para o botão 🎤 do chat (avisa quando liberada)
    private val pedirMicrofone = registerForActivityResult(ActivityResultContracts.RequestPermission()) { concedida ->
        if (concedida) Toast.makeText(this, "Microfone liberado! Toque no 🎤 para gravar.", Toast.LENGTH_SHORT).show()
    }
    /**
     * Only one recorder exists at a time; liberarGravador stops it, releases it and sets it to
     * null.
     */
    private var gravador: MediaRecorder? = null
    /**
     * Cache file of the current recording; audioParar and audioCancelar delete it.
     */
    private var arquivoAudio: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash must be installed before super.onCreate.
        val splash = installSplashScreen()
        super.onCreate(savedInstanceState)
        splash.setKeepOnScreenCondition {
            !pronto
        }
        // Fallback so the splash leaves after 3500 ms even if no page callback ever sets pronto.
        Handler(Looper.getMainLooper()).postDelayed({ pronto = true }, 3500)
        // Content draws under the system bars; the insets listener below puts the padding back.
        WindowCompat.setDecorFitsSystemWindows(window, false) // edge-to-edge
        setContentView(R.layout.activity_main)

        web = findViewById(R.id.web)
        swipe = findViewById(R.id.swipe)
        progresso = findViewById(R.id.progresso)
        offline = findViewById(R.id.offline)
        telaCheia = findViewById(R.id.tela_cheia)

        // Respeita as barras do sistema e o teclado
        val raiz = findViewById<View>(R.id.raiz)
        // Bottom padding takes the larger of navigation bar and keyboard: with a 48 px bar and a
        // 900 px keyboard it is 900, so the chat input stays above the keyboard. Returning
        // CONSUMED stops children from applying the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(raiz) { v, insets ->
            val barras = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val teclado = insets.getInsets(WindowInsetsCompat.Type.ime())
            v.setPadding(barras.left, barras.top, barras.right, maxOf(barras.bottom, teclado.bottom))
            WindowInsetsCompat.CONSUMED
        }

        // Ícones de status claros (fundo verde)
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
        }

        configurarWebView()

        swipe.setColorSchemeResources(R.color.verde)
        swipe.setOnRefreshListener { web.reload() }
        // Evita arrastar para recarregar quando não estiver no topo da página
        swipe.setOnChildScrollUpCallback { _, _ -> web.scrollY > 0 }

        // Hides the panel before reloading; if the reload fails again, onReceivedError shows it
        // again.
        findViewById<Button>(R.id.btn_tentar).setOnClickListener {
            offline.visibility = View.GONE
            web.reload()
        }

        // Back press closes fullscreen first, then walks WebView history. Otherwise the callback
        // disables itself and dispatches again, so the default back behaviour runs.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    viewTelaCheia != null -> sairTelaCheia()
                    web.canGoBack() -> web.goBack()
                    else -> { isEnabled = false; onBackPressedDispatcher.onBackPressed() }
                }
            }
        })

        // A restored WebView keeps its own history. A fresh start opens the launching link only if
        // it belongs to the site, and otherwise opens the base address.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState)
        } else {
            val inicio = intent?.data
            web.loadUrl(if (inicio != null && ehDoSite(inicio)) inicio.toString() else site.toString())
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configurarWebView() {
        with(web.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(false)
            builtInZoomControls = false
            allowFileAccess = false
            mediaPlaybackRequiresUserGesture = true
            // O site roda em HTTP na porta 8080: permite conteúdo misto em modo de compatibilidade.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Appends an app tag and the version to the default user agent, so the server can tell
            // requests that come from the app.
            userAgentString = "$userAgentString ValraTroApp/${BuildConfig.VERSION_NAME}"
        }
        // Cookies are accepted, but third-party cookies are refused for this WebView. They are
        // flushed on page finish and on pause so the session survives the process being killed.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(web, false)
        }

        // Ponte JavaScript "AndroidApp": compartilhar anúncio (seletor de apps do Android
        // com descrição + link), versão do app e gravação de áudio.
        web.addJavascriptInterface(Ponte(), "AndroidApp")

        // Downloads de arquivo são abertos fora do app
        web.setDownloadListener { url, _, _, _, _ ->
            abrirFora(Uri.parse(url))
        }

        // Decides which URLs stay in the WebView and mirrors page state in the swipe spinner,
        // error panel and splash flag.
        web.webViewClient = object : WebViewClient() {
            // Mantém o site dentro do WebView; links de fora abrem no app/navegador do celular
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                // False lets the WebView load site URLs itself; true means the URL was handed to
                // abrirFora instead.
                if (ehDoSite(uri)) return false
                abrirFora(uri)
                return true
            }
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Every new page hides the error panel; the swipe gesture is then turned off on
                // chat pages.
                offline.visibility = View.GONE
                // Chat: desliga o puxar-para-atualizar para não interferir na rolagem
                swipe.isEnabled = !(url?.contains("/mensagens/") ?: false)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // Stops the refresh spinner, releases the splash and writes cookies to disk.
                swipe.isRefreshing = false
                pronto = true
                CookieManager.getInstance().flush()
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only main-frame failures show the panel; a failed image or script inside a page
                // is ignored.
                if (request.isForMainFrame) {
                    swipe.isRefreshing = false
                    offline.visibility = View.VISIBLE
                    pronto = true
                }
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progresso.progress = newProgress
                // The bar disappears once progress reaches 100.
                progresso.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }

            // Anexar fotos/vídeos: abre a câmera ou a galeria
            // (vídeo gravado pela câmera fica limitado a 2 minutos).
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // An older request is answered with null so the WebView is not left waiting for
                // it.
                arquivosCallback?.onReceiveValue(null)
                arquivosCallback = filePathCallback
                // With the camera permission already granted, the chooser opens at once. Otherwise
                // the params are stored and the permission is requested, and pedirCamera opens the
                // chooser afterwards.
                if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                    abrirSeletor(fileChooserParams, true)
                } else {
                    chooserPendente = fileChooserParams
                    pedirCamera.launch(Manifest.permission.CAMERA)
                }
                // True tells the WebView that the app will answer filePathCallback itself.
                return true
            }

            // Vídeo do site em tela cheia
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // A second fullscreen request while one is showing is refused at once.
                if (viewTelaCheia != null) { callback.onCustomViewHidden(); return }
                viewTelaCheia = view
                callbackTelaCheia = callback
                telaCheia.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                telaCheia.visibility = View.VISIBLE
                WindowInsetsControllerCompat(window, window.decorView).apply {
                    hide(WindowInsetsCompat.Type.systemBars())
                    // Bars stay hidden and reappear briefly on a swipe from the edge.
                    systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            }

            override fun onHideCustomView() = sairTelaCheia()
        }
    }

    /**
     * Does nothing when no fullscreen view is shown; both back press and onHideCustomView call it.
     */
    private fun sairTelaCheia() {
        val v = viewTelaCheia ?: return
        telaCheia.removeView(v)
        telaCheia.visibility = View.GONE
        viewTelaCheia = null
        // The WebView is told the custom view is hidden only after it has been removed from the
        // container.
        callbackTelaCheia?.onCustomViewHidden()
        callbackTelaCheia = null
        WindowInsetsControllerCompat(window, window.decorView)
            .show(WindowInsetsCompat.Type.systemBars())
    }

    // ===== Seletor de fotos/vídeos =====

    private fun abrirSeletor(params: WebChromeClient.FileChooserParams, comCamera: Boolean) {
        val tipos = params.acceptTypes.joinToString(",").lowercase()
        val soVideo = tipos.contains("video") && !tipos.contains("image") && tipos.isNotBlank()
        val multiplo = params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE

        val galeria = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            when {
                tipos.contains("video") && soVideo -> type = "video/*"
                (tipos.isBlank() || tipos.contains("image")) && !tipos.contains("video") -> type = "image/*"
                else -> {
                    type = "*/*"
                    putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
                }
            }
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiplo)
        }

        val iniciais = mutableListOf<Intent>()
        arquivoCamera = null
        uriCamera = null

        if (comCamera) {
            try {
                // Capture files live in cache/camera; createTempFile gives each one a unique name.
                val dir = File(cacheDir, "camera").apply { mkdirs() }
                val arquivo = File.createTempFile(if (soVideo) "video_" else "foto_", if (soVideo) ".mp4" else ".jpg", dir)
                val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", arquivo)
                arquivoCamera = arquivo
                uriCamera = uri
                val cap = Intent(if (soVideo) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    // EXTRA_DURATION_LIMIT is in seconds, so 120 gives two minutes.
                    if (soVideo) putExtra(MediaStore.EXTRA_DURATION_LIMIT, 120) // vídeo de câmera: 2 min
                    // The grant flags let the camera app write to the FileProvider URI.
                    addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                iniciais += cap
            } catch (e: Exception) { /* segue só com a galeria */ }
        }

        // The gallery is the chooser's main intent, and the capture intent is added as an extra
        // initial option.
        val escolha = Intent.createChooser(galeria, if (soVideo) "Escolher vídeo" else "Escolher fotos")
        if (iniciais.isNotEmpty()) {
            escolha.putExtra(Intent.EXTRA_INITIAL_INTENTS, iniciais.toTypedArray())
        }
        try {
            // If no app can handle the chooser, the upload is answered with null so the page is
            // not left waiting.
            seletorArquivos.launch(escolha)
        } catch (e: ActivityNotFoundException) {
            arquivosCallback?.onReceiveValue(null)
            arquivosCallback = null
            Toast.makeText(this, "Nenhum app para escolher arquivos.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds the upload answer from multiple selection (clipData) first, then a single data URI,
     * then the camera file. Any result other than OK gives null.
     */
    private fun receberArquivos(codigo: Int, dados: Intent?) {
        // Returns when the request was already answered elsewhere.
        val callback = arquivosCallback ?: return
        arquivosCallback = null
        if (codigo != Activity.RESULT_OK) { callback.onReceiveValue(null); return }

        val uris = mutableListOf<Uri>()
        dados?.clipData?.let { clip ->
            for (i in 0 until clip.itemCount) uris += clip.getItemAt(i).uri
        }
        // A single pick arrives in data when clipData is absent.
        if (uris.isEmpty()) dados?.data?.let { uris += it }
        // Veio da câmera? (intent.data fica nulo em captura direta)
        if (uris.isEmpty()) {
            val arquivo = arquivoCamera
            val uriCam = uriCamera
            // A direct capture returns OK with no data, so the temp file's URI is used if the file
            // has content. A capture that wrote nothing leaves length 0, and the answer is null.
            if (arquivo != null && uriCam != null && arquivo.length() > 0) uris += uriCam
        }
        callback.onReceiveValue(if (uris.isEmpty()) null else uris.toTypedArray())
    }

    // ===== Navegação / links =====

    private fun porta(uri: Uri) =
        if (uri.port != -1) uri.port else if (uri.scheme == "https") 443 else 80

    /**
     * Accepts only http or https links whose host matches ignoring case and whose effective port
     * matches. The port defaults to 443 for https and 80 otherwise, so with the site on 8080 a
     * link without a port gets 80 and opens outside the app.
     */
    private fun ehDoSite(uri: Uri): Boolean =
        (uri.scheme == "http" || uri.scheme == "https") &&
            uri.host.equals(site.host, ignoreCase = true) &&
            porta(uri) == porta(site)

    /**
     * intent: URIs are parsed and then stripped of component and selector, and marked BROWSABLE,
     * so the system resolves them only to browsable activities. Other schemes are opened with
     * ACTION_VIEW. Any failure, including a parse error, ends in a toast.
     */
    private fun abrirFora(uri: Uri) {
        try {
            val intent = if (uri.scheme == "intent") {
                Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    component = null
                    selector = null
                }
            } else {
                Intent(Intent.ACTION_VIEW, uri)
            }
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "Nenhum app encontrado para abrir este link.", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "Não foi possível abrir este link.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Stop and release are tried separately so release still runs when stop throws, for example
     * when nothing was recorded. It does nothing when there is no recorder.
     */
    private fun liberarGravador() {
        try { gravador?.stop() } catch (e: Exception) {}
        try { gravador?.release() } catch (e: Exception) {}
        gravador = null
    }

    /**
     * A new link for the site loads in the existing WebView; any other link is ignored.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val uri = intent.data
        if (uri != null && ehDoSite(uri)) web.loadUrl(uri.toString())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves WebView history so onCreate can restore it.
        web.saveState(outState)
    }

    override fun onResume() { super.onResume(); web.onResume() }
    /**
     * Cookies are written to disk before the WebView pauses.
     */
    override fun onPause() { CookieManager.getInstance().flush(); web.onPause(); super.onPause() }
    /**
     * The recorder is released before the WebView is destroyed.
     */
    override fun onDestroy() { liberarGravador(); web.destroy(); super.onDestroy() }

    // ===== Particular: ponte de áudio (chamada do botão 🎤 do chat via AndroidApp) =====
    inner class Ponte {
        /**
         * Bridge methods are called on a WebView background thread, which is why UI work inside
         * them goes through runOnUiThread.
         */
        @JavascriptInterface fun versao(): String = BuildConfig.VERSION_NAME

        /**
         * Returns "permissao" after asking for the microphone, "ok" once recording has started,
         * and "erro" if setup throws, in which case the recorder is released.
         */
        @JavascriptInterface fun audioIniciar(): String {
            if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
                runOnUiThread { pedirMicrofone.launch(Manifest.permission.RECORD_AUDIO) }
                return "permissao"
            }
            return try {
                // Any earlier recording is released first so only one recorder holds the
                // microphone.
                liberarGravador()
                val dir = File(cacheDir, "audio").apply { mkdirs() }
                val arquivo = File.createTempFile("audio_", ".m4a", dir)
                val rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this@MainActivity) else {
                    @Suppress("DEPRECATION") MediaRecorder()
                }
                // MediaRecorder needs this order: source, format, encoder and output, then
                // prepare, then start.
                rec.apply {
                    setAudioSource(MediaRecorder.AudioSource.MIC)
                    setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    setAudioEncodingBitRate(64_000)
                    setAudioSamplingRate(44_100)
                    setOutputFile(arquivo.absolutePath)
                    prepare(); start()
                }
                gravador = rec; arquivoAudio = arquivo
                "ok"
            } catch (e: Exception) { liberarGravador(); "erro" }
        }

        /**
         * Returns "" when nothing is recording or the file is empty. Otherwise it returns the
         * whole file as one-line Base64: 10 s at 64 kbps is about 80,000 bytes, or about 106,668
         * characters. The finally block always deletes the file.
         */
        @JavascriptInterface fun audioParar(): String {
            val rec = gravador ?: return ""
            val arquivo = arquivoAudio
            var b64 = ""
            try {
                rec.stop(); rec.release(); gravador = null
                if (arquivo != null && arquivo.length() > 0) b64 = Base64.encodeToString(arquivo.readBytes(), Base64.NO_WRAP)
            } catch (e: Exception) { liberarGravador() } finally { liberarGravador(); arquivo?.delete(); arquivoAudio = null }
            return b64
        }

        /**
         * Discards the recording without returning any data.
         */
        @JavascriptInterface fun audioCancelar() { liberarGravador(); arquivoAudio?.delete(); arquivoAudio = null }

        @JavascriptInterface
        fun share(url: String?, titulo: String?) {
            runOnUiThread {
                val texto = listOfNotNull(titulo, url).joinToString("\n")
                val envio = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, titulo ?: "")
                    putExtra(Intent.EXTRA_TEXT, texto)
                }
                startActivity(Intent.createChooser(envio, "Compartilhar anúncio"))
            }
        }
    }
}
