/*
 * Stand-in for the LiveKit Android SDK (2.26.0): see io/livekit/android/LiveKit.kt and README.md.
 */
package io.livekit.android.renderer

import android.content.Context
import android.view.TextureView
import livekit.org.webrtc.VideoSink

/** A view that shows a video track; without a media engine it stays blank. */
open class TextureViewRenderer(context: Context) : TextureView(context), VideoSink {
    internal var initialized = false

    fun release() {
        initialized = false
    }
}
