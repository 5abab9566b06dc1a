/*
 * Render loop that draws every 16 ms pass but calls v.tick() only once v.tickInterval()
 * milliseconds have passed since the last tick. This keeps game speed apart from frame rate.
 */
package com.example.addresshelper.games

import android.graphics.Canvas
import android.view.SurfaceHolder

class SnakeThread(private val h: SurfaceHolder, private val v: SnakeView) : Thread("SnakeThread") {
    @Volatile var running = false
    /**
     * Starting at zero makes the first pass tick at once.
     */
    private var lastTick = 0L
    override fun run() {
        while (running) {
            val now = System.currentTimeMillis()
            // With a 150 ms interval and 16 ms sleeps, tick fires about every tenth pass.
            if (now - lastTick >= v.tickInterval()) { v.tick(); lastTick = now }
            var c: Canvas? = null
            try { c = h.lockCanvas() } catch (e: Exception) { sleep(16); continue }
            if (c == null) { sleep(16); continue }
            try { v.render(c) } finally { try { h.unlockCanvasAndPost(c) } catch (_: Exception) {} }
            sleep(16)
        }
    }
}
