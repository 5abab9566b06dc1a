/*
 * Background loop that calls v.tick() on every pass and renders between lockCanvas and
 * unlockCanvasAndPost. Setting running false ends it after the current pass.
 */
package com.example.addresshelper.games

import android.graphics.Canvas
import android.view.SurfaceHolder

class Game2048Thread(private val h: SurfaceHolder, private val v: Game2048View) : Thread("Game2048Thread") {
    @Volatile var running = false
    override fun run() {
        while (running) {
            v.tick()
            var c: Canvas? = null
            try { c = h.lockCanvas() } catch (e: Exception) { sleep(16); continue }
            if (c == null) { sleep(16); continue }
            // The finally block releases the canvas even when render throws; a failure while
            // posting is ignored.
            try { v.render(c) } finally { try { h.unlockCanvasAndPost(c) } catch (_: Exception) {} }
            sleep(16)
        }
    }
}
