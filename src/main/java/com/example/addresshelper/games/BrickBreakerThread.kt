/*
 * Drives a fixed-pace loop that calls v.tick() and then v.render() on a locked canvas every pass.
 * Each pass sleeps 16 ms, and running must be set true before start().
 */
package com.example.addresshelper.games

import android.graphics.Canvas
import android.view.SurfaceHolder

class BrickBreakerThread(private val h: SurfaceHolder, private val v: BrickBreakerView) : Thread("BrickBreakerThread") {
    @Volatile var running = false
    override fun run() {
        while (running) {
            v.tick()
            var c: Canvas? = null
            // A failed or null lock skips drawing but still sleeps, so the loop retries without
            // spinning.
            try { c = h.lockCanvas() } catch (e: Exception) { sleep(16); continue }
            if (c == null) { sleep(16); continue }
            try { v.render(c) } finally { try { h.unlockCanvasAndPost(c) } catch (_: Exception) {} }
            sleep(16)
        }
    }
}
