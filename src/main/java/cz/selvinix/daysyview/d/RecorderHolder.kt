package cz.selvinix.daysyview.d

import android.media.AudioRecord

/**
 * Holds the AudioRecord of the running sync session.
 */
class RecorderHolder {
  companion object {
    /**
     * Kept in the companion, so every caller shares the same recorder, or null.
     */
    var recorder: AudioRecord? = null
  }
}
