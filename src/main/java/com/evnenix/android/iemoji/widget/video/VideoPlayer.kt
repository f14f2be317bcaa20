/*
 * Setup calls: setDataSource with a file path, then prepare.
 */
package com.evnenix.android.iemoji.widget.video

interface VideoPlayer {
  fun setDataSource(path: String)

  fun prepare(reload: Boolean)
}
