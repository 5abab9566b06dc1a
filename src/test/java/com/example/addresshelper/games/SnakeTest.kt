/*
 * Robolectric tests of the snake view on its grid, where Pt(x, y) names a cell with x growing
 * rightward and y downward. start() begins a game and moves the food to (0, 0), off the snake's
 * path, so each tick() is one plain step. Tests then set or read body, direction, state and score,
 * with the body listed from head to tail.
 */
package com.example.addresshelper.games

import com.example.addresshelper.games.SnakeView.Pt
import com.example.addresshelper.games.SnakeView.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SnakeTest {
    private val v = launch(SnakeActivity::class.java).sizedView() as SnakeView

    private fun start() {
        v.tap(v.rcStart)
        // (0, 0) is the top-left cell, away from the row the snake starts on.
        v.food = Pt(0, 0)
    }

    private fun head() = v.body.first()

    // S1
    @Test
    fun `the start button starts three segments at the centre heading right with food on a free cell`() {
        v.tap(v.rcStart)
        assertEquals(State.RUNNING, v.state)
        assertEquals(listOf(Pt(10, 11), Pt(9, 11), Pt(8, 11)), v.body.toList())
        assertEquals(SnakeView.RIGHT, v.curDir)
        assertEquals(0, v.score)
        assertFalse(v.food in v.body)
    }

    // S2
    @Test
    fun `the d-pad and long swipes turn the snake, never back onto its neck`() {
        start()
        v.tap(v.rcUp); v.tick()
        assertEquals(Pt(10, 10), head())
        // A 200-pixel swipe left turns the snake from up to left.
        v.swipe(540f, 600f, -200f, 0f); v.tick()
        assertEquals(Pt(9, 10), head())
        // A swipe right now points back onto the neck, so it is ignored and the snake keeps going
        // left.
        v.swipe(540f, 600f, 200f, 0f); v.tick()
        assertEquals(Pt(8, 10), head())
        // Down from left is a legal turn.
        v.tap(v.rcDown); v.tick()
        assertEquals(Pt(8, 11), head())
    }

    @Test
    fun `two quick presses within one step cannot turn the snake back onto its neck`() {
        start()
        // Left is checked against the direction of the last step, right, so it is refused and the
        // pending up stays.
        v.tap(v.rcUp); v.tap(v.rcLeft); v.tick()
        assertEquals(State.RUNNING, v.state)
        assertEquals(Pt(10, 10), head())
    }

    // S3
    @Test
    fun `eating the food grows the snake, scores, places new food, raises the best and speeds up`() {
        start()
        // tickInterval is the delay between steps, and eating must make it shorter.
        val interval = v.tickInterval()
        // Food just ahead of the head is eaten on the next tick; the head moves onto it and the
        // tail stays, so the body grows by one.
        v.food = Pt(11, 11)
        v.tick()
        assertEquals(listOf(Pt(11, 11), Pt(10, 11), Pt(9, 11), Pt(8, 11)), v.body.toList())
        assertEquals(1, v.score)
        assertEquals(1, v.best)
        assertFalse(v.food in v.body)
        assertTrue(v.tickInterval() < interval)
    }

    // S4
    @Test
    fun `the wall ends the game, the overlay shows score and best, and 再来一局 starts again`() {
        start()
        // The head starts at x = 10; nine steps right reach the last column, x = 19, and the tenth
        // runs into the wall.
        repeat(9) { v.tick() }
        assertEquals(State.RUNNING, v.state)
        v.tick()
        assertEquals(State.OVER, v.state)
        val texts = drawnTexts { v.render(it) }
        assertTrue("得分 0  最高 0" in texts && "再来一局" in texts)
        v.tap(v.rcStart)
        assertEquals(State.RUNNING, v.state)
        assertEquals(3, v.body.size)
    }

    @Test
    fun `running into the body ends the game, but the tail cell that moves away is free`() {
        start()
        v.curDir = SnakeView.DOWN; v.nextDir = SnakeView.DOWN
        // A 2 by 2 ring: the head at (5, 5) moving down enters (5, 6), the tail cell, which is
        // vacated on the same step, so the game goes on.
        v.body.clear(); v.body.addAll(listOf(Pt(5, 5), Pt(6, 5), Pt(6, 6), Pt(5, 6)))
        v.tick()
        assertEquals(State.RUNNING, v.state)
        assertEquals(Pt(5, 6), head())

        // With a fifth segment (5, 6) is no longer the tail and stays occupied, so the same move
        // ends the game.
        v.body.clear(); v.body.addAll(listOf(Pt(5, 5), Pt(6, 5), Pt(6, 6), Pt(5, 6), Pt(4, 6)))
        v.tick()
        assertEquals(State.OVER, v.state)
    }

    // S5
    @Test
    fun `the pause button stops the steps and a touch resumes`() {
        start()
        // The pause button stops steps: a tick while paused leaves the head where it was.
        v.tap(v.rcPause)
        assertEquals(State.PAUSED, v.state)
        v.tick()
        assertEquals(Pt(10, 11), head())
        v.tap(540f, 600f)
        assertEquals(State.RUNNING, v.state)
    }
}
