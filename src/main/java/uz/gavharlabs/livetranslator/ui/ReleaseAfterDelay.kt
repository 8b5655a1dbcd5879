package uz.gavharlabs.livetranslator.ui

import kotlinx.coroutines.delay
import uz.gavharlabs.livetranslator.PcmPlayer

/**
 * Releases the player after a fixed 1.5 second grace period, or at once if the caller is cancelled.
 */
internal suspend fun releaseAfterDelay(player: PcmPlayer) {
    // Suspends rather than blocks, so the calling thread stays free for the 1500 ms.
    try {
        delay(1500)
    } finally {
        player.release()
    }
}
