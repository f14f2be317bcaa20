/*
 * Plays a local file with ExoPlayer onto this texture view and keeps playback within a start-end
 * range. setDataSource builds a progressive source and prepares the player. prepare then reads the
 * file's duration and sets the range to the whole file with looping on, so setDataSource must come
 * first. startPlayback and playSegment post a poller on the view's message queue every 50 ms. It
 * seeks back to the start when looping, or pauses and notifies listeners past the end. The
 * player's ENDED state also notifies listeners and restarts when looping. Video size callbacks set
 * the buffer size and aspect ratio. In an AppCompatActivity, lifecycle events pause, resume and
 * release the player.
 */
package com.evnenix.android.iemoji.widget.video

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.content.Context
import android.net.Uri
import android.support.v7.app.AppCompatActivity
import android.util.AttributeSet
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
import com.evnenix.android.iemoji.common.player.ExtractorFactory
import com.evnenix.android.iemoji.common.player.RendererFactory
import com.evnenix.android.iemoji.util.LogUtil
import com.evnenix.android.iemoji.util.VideoMetadata
import java.io.File

/**
 * A TextureView that plays a local video file with ExoPlayer, optionally looping over a range.
 */
class TextureVideoView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) : AspectRatioTextureView(context, attributeSet, defStyle), LifecycleObserver, VideoPlayer {

  /**
   * Set to null by release(). Calls made with ?. do nothing after that.
   */
  private var player: SimpleExoPlayer? = null
  private var dataSourcePath: String? = null
  private var prepared: Boolean = false
  /**
   * Set by pauseAt and cleared by playSegment. While it is true, onResume does not restart
   * playback.
   */
  var paused: Boolean = false
    private set
  /**
   * Both stay 0 until onVideoSizeChanged. CropTextureVideoView scales crop values by them.
   */
  var videoWidth: Int = 0
  var videoHeight: Int = 0
  private var startPosition: Long = 0
  /**
   * Starts at 0, so playback begun without a range hits currentPosition >= 0 at once. Without
   * looping, that pauses it and reports the end immediately.
   */
  private var endPosition: Long = 0
  private var looping: Boolean = false
  private val listeners: ArrayList<OnPlayEndListener> = ArrayList()

  /**
   * With a range of 1000 to 3000 and looping on, a check at 3010 seeks back to 1000. Without
   * looping, it pauses and notifies listeners instead, then stops reposting itself.
   */
  private val progressPoller: Runnable = object : Runnable {
    override fun run() {
      val currentPlayer = player ?: return
      if (looping) {
        if (currentPlayer.currentPosition >= endPosition) {
          seekToStart()
        }
      } else {
        if (currentPlayer.currentPosition >= endPosition) {
          pauseAtCurrent()
          dispatchPlayEnded()
          return
        }
      }
      // Reposting keeps the check alive. removeCallbacks elsewhere is the only thing that stops
      // it.
      postDelayed(this, 50)
    }
  }

  private var playerListener: Player.EventListener = object : Player.EventListener {
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
      if (playbackState == Player.STATE_ENDED) {
        // Counts only a real end of the media, where the position has reached the duration.
        if (player!!.currentPosition >= player!!.duration) {
          LogUtil.debug("TextureVideoView", "media player OnCompletion")
          dispatchPlayEnded()
          // Removes the poller before startPlayback posts it again, so no extra copy stays queued.
          removeCallbacks(progressPoller)
          if (looping) {
            // Restarts from startPosition, not from 0.
            startPlayback()
          }
        }
      }
    }

 }

  private var videoListener: VideoListener = object : VideoListener {
    override fun onVideoSizeChanged(width: Int, height: Int, rotationDegrees: Int, pixelWidthHeightRatio: Float) {
      LogUtil.debug("TextureVideoView", "media player size changed width:$width height:$height")
      videoWidth = width
      videoHeight = height
      if (videoWidth != 0 && videoHeight != 0) {
        surfaceTexture.setDefaultBufferSize(videoWidth, videoHeight)
      }
      setAspectRatio(width.toFloat() / height)
    }

    override fun onRenderedFirstFrame() {}
  }

  init {
    initPlayer()
    // Only an AppCompatActivity context gets the lifecycle callbacks. With any other context, the
    // caller must call onPause, onResume and release itself.
    if (context is AppCompatActivity) {
      context.lifecycle.addObserver(this)
    }

    resizeMode = 1
  }

  private fun initPlayer() {
    val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
    val trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)
    player = SimpleExoPlayer.Builder(context, RendererFactory(context)).setTrackSelector(trackSelector).build()
    player?.addVideoListener(videoListener)
    player?.addListener(playerListener)
  }

  private fun preparePlayer(path: String) {
    LogUtil.debug("TextureVideoView", "preparePlayer:$path")
    dataSourcePath = path
    val bandwidthMeter = DefaultBandwidthMeter()
    val dataSourceFactory = DefaultDataSourceFactory(context, Util.getUserAgent(context, "iemoji"), bandwidthMeter)
    val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory, ExtractorFactory()).createMediaSource(MediaItem.fromUri(Uri.fromFile(File(path))))
    // render the video onto this view
    player?.setVideoTextureView(this)
    player?.prepare(videoSource)
  }

  fun seekToStart() {
    player?.seekTo(startPosition)
  }

  fun playSegment(start: Long, end: Long, loop: Boolean) {
    if (paused) {
      paused = false
    }
    setPlaybackRange(start, end, loop)
    // Removes any queued poller, since startPlayback posts a new one.
    removeCallbacks(progressPoller)
    player?.seekTo(start)
    startPlayback()
  }

  fun pauseAtCurrent() {
    // Falls back to position 0 when there is no player.
    pauseAt(player?.currentPosition ?: 0)
  }

  fun pauseAt(position: Long) {
    // Only the first call stops playback. Repeated calls just seek.
    if (!paused) {
      player?.playWhenReady = false
      removeCallbacks(progressPoller)
      paused = true
    }
    player?.seekTo(position)
  }

  fun setPlaybackRange(start: Long, end: Long, loop: Boolean) {
    LogUtil.debug("TextureVideoView", "setData")
    startPosition = start
    endPosition = end
    looping = loop
  }

  fun startPlayback() {
    // The first range check runs on a later message, after playback has been requested.
    post(progressPoller)
    player?.playWhenReady = true
    player?.seekTo(startPosition)
  }

  override fun prepare(reload: Boolean) {
    // Needs the path saved by setDataSource. reload is not used.
    val metadata = VideoMetadata(dataSourcePath!!)
    // Loops the whole file, but does not start playback.
    setPlaybackRange(0, metadata.duration, true)
  }

  override fun setDataSource(path: String) {
    LogUtil.debug("TextureVideoView", "setDataSource")
    preparePlayer(path)
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
  fun onPause() {
    LogUtil.debug("TextureVideoView", "pause")
    player?.playWhenReady = false
    removeCallbacks(progressPoller)
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
  fun onResume() {
    LogUtil.debug("TextureVideoView", "resume")
    // Restarts only if playback was not paused by pauseAt and has not reached the end of the
    // media.
    if (!paused && player!!.playbackState != Player.STATE_ENDED) {
      startPlayback()
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  fun release() {
    LogUtil.debug("TextureVideoView", "release")
    if (player != null) {
      player?.release()
      player = null
      prepared = false
    }
  }

  /**
   * Null once the player has been released.
   */
  fun getPosition(): Long? = player?.currentPosition

  fun addOnPlayEndListener(listener: OnPlayEndListener) {
    listeners.add(listener)
  }

  private fun dispatchPlayEnded() {
    LogUtil.debug("TextureVideoView", "play ended")
    // Calls listeners in the order they were added. A listener added twice is called twice.
    listeners.forEach {
      it.onPlayEnded()
    }
  }

  interface OnPlayEndListener {
    fun onPlayEnded()
  }
}
