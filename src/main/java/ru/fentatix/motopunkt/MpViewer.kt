/*
 * Shows shared photos and videos full screen. MpViewer.show holds the current request as Compose
 * state, and close sets it to null. ViewerOverlay picks an image or video renderer by the
 * ViewerReq subtype and draws a close button over it. Video URLs whose path ends in .mp4 or .webm
 * play in ExoPlayer. Any other URL loads in a WebView, and while the page is in fullscreen its
 * fullscreen view is shown in place of the WebView.
 */
package ru.fentatix.motopunkt

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage

/** Состояние просмотрщика шэров. null — закрыт. */
object MpViewer {
    /**
     * Because this is backed by mutableStateOf, composables that read show recompose when it
     * changes.
     */
    var show: ViewerReq? by mutableStateOf(null)
    fun close() { show = null }
}


@Composable
fun ViewerOverlay(req: ViewerReq) {
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        when (req) { is ViewerReq.Img -> ImageFull(req.url); is ViewerReq.Vid -> VideoFull(req.url) }
        // The button is drawn after the content so it sits on top, and statusBarsPadding keeps it
        // below the status bar.
        Text("✕", color = Color.White, style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(16.dp)
                .clickable { MpViewer.close() })
    }
}

@Composable private fun ImageFull(url: String) {
    // Tapping anywhere on the image also closes the viewer, and Fit keeps the whole image visible.
    AsyncImage(model = url, contentDescription = "просмотр фото",
        modifier = Modifier.fillMaxSize().clickable { MpViewer.close() },
        contentScale = ContentScale.Fit)
}

/**
 * The query string is dropped before the check, so "clip.mp4?t=3" plays directly. The check is
 * case-sensitive, so "clip.MP4" goes to the WebView.
 */
private fun isDirectVideo(url: String): Boolean =
    url.substringBefore('?').endsWith(".mp4") || url.substringBefore('?').endsWith(".webm")

@Composable private fun VideoFull(url: String) {
    if (isDirectVideo(url)) ExoFull(url) else EmbedFull(url)
}

@Composable private fun ExoFull(url: String) {
    val ctx = LocalContext.current
    // Keyed on url, so one player is built per URL and kept across recompositions.
    val player = remember(url) { ExoPlayer.Builder(ctx).build() }
    // Also keyed on url: a new URL or leaving composition releases the player in onDispose.
    DisposableEffect(url) {
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare(); player.play()
        onDispose { player.release() }
    }
    AndroidView(
        factory = { PlayerView(ctx).apply { this.player = player } },
        modifier = Modifier.fillMaxSize()
    )
}

@SuppressLint("SetJavaScriptEnabled")
@Composable private fun EmbedFull(url: String) {
    val ctx = LocalContext.current
    // When this is non-null, the composable shows the page's fullscreen view instead of the
    // WebView.
    var customView by remember { mutableStateOf<View?>(null) }

    val wv = remember(url) {
        WebView(ctx).apply {
            settings.javaScriptEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.domStorageEnabled = true
            webViewClient = WebViewClient()
            // The page's fullscreen view replaces the WebView while it is shown
            webChromeClient = object : WebChromeClient() {
                private var cv: View? = null
                // cv keeps its own reference so that onHideCustomView can detach the view.
                override fun onShowCustomView(view: View, callback: CustomViewCallback) { cv = view; customView = view }
                override fun onHideCustomView() {
                    cv?.let { v -> (ctx as? Activity)?.window?.decorView?.let { (it as? ViewGroup)?.removeView(v) } }
                    cv = null; customView = null
                }
            }
        }
    }

    // While in fullscreen, Back only clears customView, which returns to the WebView without
    // leaving the viewer.
    BackHandler(enabled = customView != null) { customView = null }

    if (customView == null)
        // The factory runs each time this branch enters composition, so returning from fullscreen
        // calls loadUrl again and reloads the page.
        AndroidView(factory = { wv.apply { layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT); loadUrl(url) } },
            modifier = Modifier.fillMaxSize())
    else
        AndroidView(factory = { customView!! }, modifier = Modifier.fillMaxSize())

    DisposableEffect(Unit) { onDispose { wv.destroy() } }
}
