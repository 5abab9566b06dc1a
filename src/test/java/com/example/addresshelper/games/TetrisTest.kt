/*
 * Robolectric tests of the Tetris view. play() starts a game when none is running and then
 * overwrites the current piece's type, column, row and rotation in place of the random one; fill()
 * marks board cells with colour 6. The board is board[row][col], 20 rows by 10 columns with row 0
 * at the top and -1 for an empty cell, and piece types are numbered with I = 0, O = 1 and T = 2.
 * Tests then tap buttons, swipe or tick and read piece, board and score back.
 */
package com.example.addresshelper.games

import com.example.addresshelper.games.TetrisView.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TetrisTest {
    private val v = launch(TetrisActivity::class.java).sizedView() as TetrisView

    private companion object {
        const val I = 0
        const val O = 1
        const val T = 2
    }

    /** Starts a game and puts the given piece in play instead of the random one. */
    private fun play(type: Int, x: Int, y: Int = 0, rot: Int = 0) {
        if (v.state != State.RUNNING) v.tap(v.rcStart)
        v.curType = type; v.curX = x; v.curY = y; v.curRot = rot
    }

    private fun fill(row: Int, cols: IntRange) {
        for (c in cols) v.board[row][c] = 6
    }

    // T1
    @Test
    fun `start clears the board and spawns a piece at the top centre with the next one ready`() {
        // A full bottom row left before start checks that start clears the board.
        fill(19, 0..9)
        v.tap(v.rcStart)
        assertEquals(State.RUNNING, v.state)
        assertTrue(v.board.all { row -> row.all { it == -1 } })
        assertEquals(0, v.curY)
        assertEquals(if (v.curType == I) 3 else 4, v.curX)
        assertTrue(v.nextType in 0..6)
    }

    // T2
    @Test
    fun `the move buttons and sideways swipes shift a column until a wall or the stack blocks`() {
        play(O, 4)
        v.tap(v.rcLeft)
        assertEquals(3, v.curX)
        v.swipe(540f, 700f, 200f, 0f)
        assertEquals(4, v.curX)
        v.tap(v.rcRight)
        assertEquals(5, v.curX)

        play(O, 0)
        v.tap(v.rcLeft)
        assertEquals(0, v.curX)

        play(O, 3)
        // The O covers columns 3 and 4 of rows 0 and 1, so a block at row 1, column 2 stops the
        // left shift.
        v.board[1][2] = 6
        v.swipe(540f, 700f, -200f, 0f)
        assertEquals(3, v.curX)
    }

    // T3
    @Test
    fun `the rotate button and a tap turn the piece`() {
        play(T, 4, 5)
        v.tap(v.rcRotate)
        assertEquals(1, v.curRot)
        v.tap(540f, 700f)
        assertEquals(2, v.curRot)
    }

    @Test
    fun `rotation kicks off a wall and stays put when no kick fits`() {
        // The rotated T does not fit at column 8, so a kick moves it one column left to 7.
        play(T, 8, 5, rot = 1)
        v.tap(v.rcRotate)
        assertEquals(2, v.curRot)
        assertEquals(7, v.curX)

        play(I, 0, 16, rot = 1)
        fill(16, 1..9)
        v.tap(v.rcRotate)
        assertEquals(1, v.curRot)
        assertEquals(0, v.curX)
    }

    // T4
    @Test
    fun `the drop button and a swipe down drop and lock the piece for 2 points a row`() {
        play(O, 4)
        v.tap(v.rcDrop)
        assertTrue(listOf(v.board[18][4], v.board[18][5], v.board[19][4], v.board[19][5]).all { it == O })
        // An O spawned at row 0 drops 18 rows to rest on rows 18 and 19, at 2 points a row, which
        // is 36.
        assertEquals(36L, v.score)
        assertEquals(0, v.curY)

        play(O, 0)
        v.swipe(540f, 300f, 0f, 200f)
        assertEquals(O, v.board[19][0])
        // The second O also drops 18 rows, 36 more.
        assertEquals(72L, v.score)
    }

    // T5
    @Test
    fun `a swipe up holds the piece once per piece`() {
        play(T, 4)
        val next = v.nextType
        // A swipe up moves the piece into hold and brings the next one in.
        v.swipe(540f, 700f, 0f, -200f)
        assertEquals(T, v.holdType)
        assertEquals(next, v.curType)
        // A second hold before the piece locks is refused.
        v.swipe(540f, 700f, 0f, -200f)
        assertEquals(T, v.holdType)
        assertEquals(next, v.curType)

        v.tap(v.rcDrop)
        // Once the drop has locked a piece, hold is allowed again and swaps the held T back in.
        v.swipe(540f, 700f, 0f, -200f)
        assertEquals(T, v.curType)
    }

    // T6
    @Test
    fun `each tick drops the piece a row at the level's pace and locks it when it cannot fall`() {
        play(O, 4)
        v.tick()
        assertEquals(1, v.curY)
        assertEquals(500L, v.tickInterval())
        v.level = 6
        assertEquals(290L, v.tickInterval())

        // An O at row 18 already rests on the floor, so the tick locks it and a new piece spawns
        // at row 0.
        play(O, 4, 18)
        v.tick()
        assertEquals(O, v.board[19][4])
        assertEquals(0, v.curY)
    }

    // T7
    @Test
    fun `full rows flash and go, scoring the lines times the level and raising lines and level`() {
        v.tap(v.rcStart)
        // With lines at 9, the two rows cleared here take it to 11 and the level to 2.
        v.lines = 9
        // Rows 18 and 19 are full except columns 0 and 1, which the O fills; the cell at row 17,
        // column 9 shows the rows above move down.
        fill(18, 2..9); fill(19, 2..9); v.board[17][9] = 3
        play(O, 0)
        v.tap(v.rcDrop)
        // The 18-row drop gives 36, plus 300 for two lines at level 1, the level before the clear
        // raised it.
        assertEquals(2L * 18 + 300, v.score)
        assertEquals(11, v.lines)
        assertEquals(2, v.level)
        // clearingRows keeps the numbers of the rows that flash while the board has already
        // shifted, so row 19 now holds the cell from row 17.
        assertEquals(listOf(18, 19), v.clearingRows)
        assertEquals(3, v.board[19][9])
        assertTrue(v.board[18].all { it == -1 })

        // The flash lasts nine ticks, and the new piece does not fall during it.
        repeat(8) { v.tick() }
        assertTrue(v.isClearing)
        assertEquals(0, v.curY)
        v.tick()
        assertFalse(v.isClearing)

        fill(19, 4..8)
        play(I, 0)
        v.tap(v.rcDrop)
        assertEquals(2L * 18 + 300 + 2 * 19 + 100 * 2, v.score)
    }

    // T8
    @Test
    fun `a blocked spawn ends the game and saves the best`() {
        play(O, 0)
        // Blocking rows 0 and 1 at the spawn columns means no new piece can appear once the drop
        // locks.
        fill(0, 3..6); fill(1, 3..6)
        v.tap(v.rcDrop)
        assertEquals(State.OVER, v.state)
        // The best is the 36 the drop scored.
        assertEquals(36L, v.best)
    }

    // T9
    @Test
    fun `the pause button stops gravity and a touch resumes`() {
        play(O, 4)
        v.tap(v.rcPause)
        assertEquals(State.PAUSED, v.state)
        // While paused a tick leaves the piece at row 0.
        v.tick()
        assertEquals(0, v.curY)
        v.tap(540f, 700f)
        assertEquals(State.RUNNING, v.state)
    }
}
