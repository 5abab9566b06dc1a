/*
 * Robolectric tests that drive the brick breaker view directly. They tap its own button
 * rectangles, set public fields such as balls, bricks, level, lives and score, call tick() to
 * advance one step, then read state, score and bricks back. ball and ballUnder replace every ball
 * with one placed just where a test needs it, and hpByRow reads each row's hit points from its
 * first brick. All sizes are pixels of the 1080 by 1920 surface that sizedView reports.
 */
package com.example.addresshelper.games

import android.view.MotionEvent
import com.example.addresshelper.games.BrickBreakerView.PowerUp
import com.example.addresshelper.games.BrickBreakerView.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class BrickBreakerTest {
    /**
     * Each test gets a fresh activity whose surface has already been reported as W by H before any
     * tap.
     */
    private val v = launch(BrickBreakerActivity::class.java).sizedView() as BrickBreakerView
    /**
     * Radius and serve speed scale with the screen height; for H = 1920 they are about 26.9 and
     * 23.0 pixels.
     */
    private val r = H * 0.014f
    private val serveSpeed = H * 0.012f

    /** Puts one ball in play at the given place and velocity. */
    private fun ball(x: Float, y: Float, vx: Float, vy: Float): Ball {
        // Clearing first leaves exactly this one ball in play, so pad and brick checks see only
        // it.
        v.balls.clear()
        return Ball(x, y, vx, vy, r).also { v.balls.add(it) }
    }

    /** A ball just below the brick, on its way up into it. */
    private fun ballUnder(b: Brick) = ball(b.x + b.w / 2, b.y + b.h + r + 1f, 0f, -serveSpeed)

    /**
     * Bricks are stored row by row, BRICK_COLS to a row, so chunking gives one list per row with
     * the top row first.
     */
    private fun hpByRow() = v.bricks.chunked(BrickBreakerView.BRICK_COLS).map { row -> row.first().hp }

    // B1
    @Test
    fun `start builds 8 by 6 bricks and sends a ball up from the pad`() {
        v.tap(v.rcStart)
        assertEquals(State.RUNNING, v.state)
        // Eight columns by six rows is 48 live bricks, each row at 1 hp on level 1.
        assertEquals(48, v.bricks.count { it.alive })
        assertEquals(listOf(1, 1, 1, 1, 1, 1), hpByRow())
        val b = v.balls.single()
        assertTrue(b.vy < 0 && b.y + b.r < v.padY - v.padH / 2)
    }

    @Test
    fun `higher levels make the top rows harder`() {
        v.tap(v.rcStart)
        for ((level, hp) in listOf(2 to listOf(2, 1, 1), 3 to listOf(2, 2, 1), 5 to listOf(3, 3, 1))) {
            v.level = level
            // Setting WIN first makes the start button build a fresh level from the level field,
            // as it does after a cleared board.
            v.state = State.WIN
            v.tap(v.rcStart)
            assertEquals(hp, hpByRow().take(3))
        }
    }

    // B2
    @Test
    fun `dragging a finger moves the pad with it, kept inside the edges`() {
        v.tap(v.rcStart)
        v.touch(MotionEvent.ACTION_DOWN, 300f, 1200f)
        v.touch(MotionEvent.ACTION_MOVE, 700f, 1200f)
        v.tick()
        assertEquals(700f, v.padX)
        v.touch(MotionEvent.ACTION_MOVE, 5f, 1200f)
        v.tick()
        // Dragging to x = 5 clamps the pad so its left edge stays 8 pixels in from the wall, which
        // puts its centre at half its width plus 8.
        assertEquals(v.padW / 2 + 8f, v.padX)
        v.touch(MotionEvent.ACTION_UP, 5f, 1200f)
        // Lifting the finger after a drag must not be read as the pausing tap of B7.
        assertEquals(State.RUNNING, v.state)
    }

    // B3
    @Test
    fun `the ball bounces off the walls, and each hit takes a brick's hp until it bursts`() {
        v.tap(v.rcStart)
        // One radius plus 2 from the left wall and moving left, the ball must come back with a
        // positive vx after one tick.
        val wall = ball(r + 2f, 1200f, -10f, -serveSpeed)
        v.tick()
        assertTrue(wall.vx > 0)

        // Index 40 is the first brick of the sixth and lowest row, so a ball rising under it meets
        // no other brick first.
        val brick = v.bricks[40]
        brick.hp = 2
        val up = ballUnder(brick)
        v.tick()
        assertEquals(1, brick.hp)
        assertTrue(brick.alive && up.vy > 0)
        // A brick that survives a hit bursts into no particles.
        assertTrue(v.particles.isEmpty())

        ballUnder(brick)
        v.tick()
        assertFalse(brick.alive)
        assertEquals(14, v.particles.size)
        // Only the burst scored: the whole score is that one brick's points, 10 per colour step,
        // times 3.
        assertEquals(10L * (brick.colorIdx + 1) * (1 + 2), v.score)
    }

    @Test
    fun `the pad sends the ball up at an angle set by where it hits`() {
        v.tap(v.rcStart)
        val top = v.padY - v.padH / 2
        val speed = 20f
        // A ball dropping onto the centre of the pad goes straight back up at the same speed.
        val centre = ball(v.padX, top - r - 1f, 0f, speed)
        v.tick()
        assertEquals(0f, centre.vx, 0.01f)
        assertEquals(-speed, centre.vy, 0.01f)

        val right = ball(v.padX + v.padW / 2, top - r - 1f, 0f, speed)
        v.tick()
        val left = ball(v.padX - v.padW / 2, top - r - 1f, 0f, speed)
        v.tick()
        // At the pad's edge the ball leaves 60 degrees from vertical, vx = speed × 0.866 and vy =
        // −speed × 0.5, mirrored on the left edge; for speed 20 that is about ±17.3 and −10.
        assertEquals(speed * 0.866f, abs(right.vx), 0.01f)
        assertEquals(-speed * 0.5f, right.vy, 0.01f)
        assertEquals(-right.vx, left.vx, 0.01f)
        assertEquals(right.vy, left.vy, 0.01f)
    }

    @Test
    fun `points grow with the brick's colour and the combo, which lapses after 90 idle ticks`() {
        v.tap(v.rcStart)
        val first = v.bricks[40]
        val second = v.bricks[41]
        ballUnder(first); v.tick()
        ballUnder(second); v.tick()
        // The second brick in a row of hits earns double, so with colour indexes c1 and c2 the
        // score is 10(c1+1) + 20(c2+1).
        val points = 10L * (first.colorIdx + 1) + 10L * (second.colorIdx + 1) * 2
        assertEquals(points, v.score)

        // 91 ticks with a ball that hits nothing run past the 90-tick combo window; placing the
        // ball again each tick keeps it from reaching a brick.
        repeat(91) { ball(540f, 1200f, 0f, -serveSpeed); v.tick() }
        assertEquals(0, v.combo)
        val third = v.bricks[42]
        ballUnder(third); v.tick()
        // After the lapse the third brick scores at the single rate again.
        assertEquals(points + 10L * (third.colorIdx + 1), v.score)
    }

    // B4
    @Test
    fun `a power-up caught with the pad gives another ball, a wider pad or a faster ball`() {
        v.tap(v.rcStart)
        // A power-up placed on the pad is caught on the next tick; its last argument picks the
        // kind, 0 another ball, 1 a pad 1.3 times wider, 2 every ball's speed times 1.2.
        v.powerUps.add(PowerUp(v.padX, v.padY, 1f, 0))
        v.tick()
        assertEquals(2, v.balls.size)

        val width = v.padW
        v.powerUps.add(PowerUp(v.padX, v.padY, 1f, 1))
        v.tick()
        assertEquals(width * 1.3f, v.padW, 0.01f)

        val speeds = v.balls.map { it.vy }
        v.powerUps.add(PowerUp(v.padX, v.padY, 1f, 2))
        v.tick()
        assertEquals(speeds.map { it * 1.2f }, v.balls.map { it.vy })

        // One that falls out below the bottom edge is removed and gives nothing.
        v.powerUps.add(PowerUp(10f, H - 1f, 5f, 0))
        v.tick()
        assertTrue(v.powerUps.isEmpty())
        assertEquals(2, v.balls.size)
    }

    // B5
    @Test
    fun `losing every ball costs a life and serves again, and the last life ends the game`() {
        v.tap(v.rcStart)
        // A ball below the screen counts as lost; as it was the only ball, a life goes and a new
        // ball is served.
        ball(540f, H + 40f, 0f, 5f)
        v.tick()
        assertEquals(2, v.lives)
        assertEquals(1, v.balls.size)
        assertEquals(State.RUNNING, v.state)

        v.lives = 1
        v.score = 70
        ball(540f, H + 40f, 0f, 5f)
        v.tick()
        assertEquals(State.OVER, v.state)
        // The end of the game records the score of 70 as the best.
        assertEquals(70L, v.best)
        assertTrue("游  戏  结  束" in drawnTexts { v.render(it) })
    }

    // B6
    @Test
    fun `clearing every brick shows 过关 and 下一关 builds the next, harder level`() {
        v.tap(v.rcStart)
        // Leaving only brick 0 alive lets one hit clear the whole board.
        v.bricks.drop(1).forEach { it.alive = false }
        ballUnder(v.bricks[0])
        v.tick()
        assertEquals(State.WIN, v.state)
        // The level rises as soon as the board is cleared, before 下一关 is tapped.
        assertEquals(2, v.level)
        val texts = drawnTexts { v.render(it) }
        assertTrue("🎉 过关!" in texts && "下一关" in texts)

        v.tap(v.rcStart)
        assertEquals(State.RUNNING, v.state)
        assertEquals(48, v.bricks.count { it.alive })
        assertEquals(2, hpByRow().first())
        assertEquals(1, v.balls.size)
    }

    // B7
    @Test
    fun `a tap pauses the game and a release resumes it`() {
        v.tap(v.rcStart)
        // A tap away from the buttons while running pauses, and a tick while paused leaves the
        // ball where it was.
        v.tap(540f, 1200f)
        assertEquals(State.PAUSED, v.state)
        val y = v.balls.first().y
        v.tick()
        assertEquals(y, v.balls.first().y)
        v.tap(540f, 1200f)
        assertEquals(State.RUNNING, v.state)
    }
}
