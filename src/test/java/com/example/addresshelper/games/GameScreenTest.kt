/*
 * Runs the same four checks over every game screen. Each Game entry bundles a screen's activity,
 * title text and loop-thread name with lambdas that read its state, buttons, best score and a
 * value the loop changes, or that play it until its best rises. Each check opens a fresh activity
 * with launch and sizedView and drives it with taps, comparing state names as strings because each
 * view has its own State enum. The loop-thread check calls the fake surface holder's callbacks by
 * hand and finds the thread by name among all live threads.
 */
package com.example.addresshelper.games

import android.app.Activity
import android.graphics.Canvas
import android.graphics.RectF
import android.view.SurfaceView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The jobs every game screen shares (A1 to A4), checked for each of the four games. */
@RunWith(RobolectricTestRunner::class)
class GameScreenTest {

    /**
     * V is the game's view type, so each lambda reaches that view's own members through its
     * receiver.
     */
    private class Game<V : SurfaceView>(
        val activity: Class<out Activity>, val title: String, val thread: String,
        val state: V.() -> Enum<*>, val start: V.() -> RectF, val back: V.() -> RectF,
        val render: V.(Canvas) -> Unit,
        /** What the loop thread's ticks change in a running game. */
        val ticked: V.() -> Any,
        val best: V.() -> Long,
        /** Plays a running game until its best score rises; returns that best. */
        val earnBest: V.() -> Long
    )

    /**
     * The Snake entry puts food at (11, 11), one cell right of the starting head, so a single tick
     * eats it and the best becomes 1.
     */
    private val games = listOf(
        Game<SnakeView>(SnakeActivity::class.java, "贪  吃  蛇", "SnakeThread",
            { state }, { rcStart }, { rcBack }, { render(it) },
            { synchronized(lock) { body.first() } }, { best.toLong() },
            { food = SnakeView.Pt(11, 11); tick(); 1L }),
        Game<TetrisView>(TetrisActivity::class.java, "TETRIS", "TetrisThread",
            { state }, { rcStart }, { rcBack }, { render(it) },
            { curY }, { best },
            {
                for (c in 4 until TetrisView.COLS) board[TetrisView.ROWS - 1][c] = 5
                curType = 0; curRot = 0; curX = 0; curY = 0
                tap(rcDrop)
                // Dropping 19 rows scores 2 a row, plus 100 for the one line at level 1.
                2L * 19 + 100
            }),
        Game<Game2048View>(Game2048Activity::class.java, "2048", "Game2048Thread",
            { state }, { rcStart }, { rcBack }, { render(it) },
            { synchronized(lock) { animScale.map { it.toList() } } }, { best },
            {
                // Clear the board and leave only two 64s, which a left swipe merges for 128.
                for (row in board) row.fill(0)
                board[0][0] = 64; board[0][1] = 64
                swipe(540f, 900f, -300f, 0f)
                128L
            }),
        Game<BrickBreakerView>(BrickBreakerActivity::class.java, "弹  球  打  砖", "BrickBreakerThread",
            { state }, { rcStart }, { rcBack }, { render(it) },
            { synchronized(lock) { balls.first().y } }, { best },
            {
                // With one life left, a ball moved 40 pixels below sh ends the game on the next
                // tick, so the score of 70 becomes the best.
                score = 70; lives = 1
                balls.first().y = sh + 40f
                tick()
                70L
            })
    )

    private fun <V : SurfaceView> Game<V>.open(): Pair<ActivityController<out Activity>, V> {
        val c = launch(activity)
        @Suppress("UNCHECKED_CAST")
        return c to (c.sizedView() as V)
    }

    private fun liveThread(name: String) = Thread.getAllStackTraces().keys.firstOrNull { it.name == name && it.isAlive }

    // A1
    @Test
    fun `each game opens on its idle screen and ticks in a loop thread while its surface lives`() {
        for (g in games) runLoop(g)
    }

    private fun <V : SurfaceView> runLoop(g: Game<V>) {
        val (_, v) = g.open()
        val texts = drawnTexts { g.render(v, it) }
        assertTrue(g.title, g.title in texts && "开始游戏" in texts)
        v.tap(g.start(v))
        assertEquals(g.title, "RUNNING", g.state(v).name)

        // Calling surfaceCreated on every callback the view registered is what starts its loop
        // thread here.
        val holder = shadowOf(v).fakeSurfaceHolder
        // Read the value before the loop starts, then poll every 10 ms for up to 3 s until it
        // changes.
        val before = g.ticked(v)
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        val thread = liveThread(g.thread)
        assertTrue(g.thread, thread != null)
        val deadline = System.currentTimeMillis() + 3000
        while (g.ticked(v) == before && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertNotEquals(g.title, before, g.ticked(v))

        // The thread must already be dead when surfaceDestroyed returns, since isAlive is checked
        // with no wait.
        holder.callbacks.forEach { it.surfaceDestroyed(holder) }
        assertFalse(g.thread, thread!!.isAlive)
    }

    // A2
    @Test
    fun `leaving the screen pauses a running game and a touch resumes it`() {
        for (g in games) pauseOnLeave(g)
    }

    private fun <V : SurfaceView> pauseOnLeave(g: Game<V>) {
        val (c, v) = g.open()
        v.tap(g.start(v))
        // c.pause() runs the activity's onPause, which reaches the view's onActivityPause.
        c.pause()
        assertEquals(g.title, "PAUSED", g.state(v).name)
        assertTrue(g.title, "已  暂  停" in drawnTexts { g.render(v, it) })
        v.tap(W / 2f, H / 2f)
        assertEquals(g.title, "RUNNING", g.state(v).name)
    }

    // A3
    @Test
    fun `the back button closes the game screen`() {
        for (g in games) backCloses(g)
    }

    private fun <V : SurfaceView> backCloses(g: Game<V>) {
        val (c, v) = g.open()
        v.tap(g.start(v))
        v.tap(g.back(v))
        // isFinishing becomes true once the back button has called finish on the activity.
        assertTrue(g.title, c.get().isFinishing)
    }

    // A4
    @Test
    fun `the best score is kept and shown when the screen opens again`() {
        for (g in games) bestKept(g)
    }

    private fun <V : SurfaceView> bestKept(g: Game<V>) {
        val (_, v) = g.open()
        v.tap(g.start(v))
        val best = g.earnBest(v)
        assertEquals(g.title, best, g.best(v))

        // A second launch builds a new activity and view, so the best it shows must have been kept
        // outside the first view.
        val (_, again) = g.open()
        assertEquals(g.title, best, g.best(again))
        // The idle screen must draw some text that contains the best as digits.
        assertTrue(g.title, drawnTexts { g.render(again, it) }.any { best.toString() in it })
    }
}
