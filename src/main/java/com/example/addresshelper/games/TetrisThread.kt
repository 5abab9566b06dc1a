package com.example.addresshelper.games

import android.graphics.Canvas
import android.view.SurfaceHolder

// Tetris — thread guards + tick rate taken from the view
class TetrisThread(private val h: SurfaceHolder, private val v: TetrisView) : Thread("TetrisThread") {
    @Volatile var running = false
    /**
     * Starts at 0, so the first pass always ticks.
     */
    private var lastTickTime = 0L

    override fun run() {
        while (running) {
            val now = System.currentTimeMillis()
            // Read each pass, so a new interval from the view applies on the next check.
            val ms  = v.tickInterval()
            if (now - lastTickTime >= ms) { v.tick(); lastTickTime = now }

            var canvas: Canvas? = null
            // Lock can fail while the surface is unavailable; skip drawing and retry after 16 ms.
            try { canvas = h.lockCanvas() } catch (e: Exception) { sleep(16); continue }
            if (canvas == null) { sleep(16); continue }
            try { v.render(canvas) }
            finally {
                // Ignore failures when posting the canvas back to the surface
                try { h.unlockCanvasAndPost(canvas) } catch (e: Exception) {}
            }
            sleep(16)
        }
    }
}
