/*
 * Robolectric tests of the 2048 view. play() starts a game when none is running and writes chosen
 * rows into the live board, swipe() sends a 300-pixel drag from the middle of the screen, and the
 * tests read board, score and state back. The board is board[row][col] with row 0 at the top, as
 * the upward swipe case shows by gathering tiles into rows 0 and 1.
 */
package com.example.addresshelper.games

import com.example.addresshelper.games.Game2048View.State
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Game2048Test {
    private val v = launch(Game2048Activity::class.java).sizedView() as Game2048View

    /** Starts a game on the given rows; rows left out are empty. */
    private fun play(vararg rows: IntArray) {
        // Start only when not already running, then overwrite all four rows, wiping the two random
        // start tiles.
        if (v.state != State.RUNNING) v.tap(v.rcStart)
        // copyInto writes into the view's own row arrays instead of replacing them.
        for (r in 0 until 4) (rows.getOrNull(r) ?: IntArray(4)).copyInto(v.board[r])
    }

    private fun tiles() = v.board.sumOf { row -> row.count { it != 0 } }

    private fun swipe(dx: Float, dy: Float) = v.swipe(540f, 900f, dx, dy)

    // G1
    @Test
    fun `start gives an empty board with two tiles`() {
        v.tap(v.rcStart)
        assertEquals(State.RUNNING, v.state)
        assertEquals(2, tiles())
        assertTrue(v.board.all { row -> row.all { it == 0 || it == 2 || it == 4 } })
        assertEquals(0L, v.score)
    }

    // G2
    @Test
    fun `a swipe each way slides and merges each pair once, scores the merges and spawns a tile`() {
        val line = intArrayOf(2, 2, 2, 2)
        val column = Array(4) { intArrayOf(2, 0, 0, 0) }
        // swipe, rows to start from, the two cells that end up holding 4
        val cases = listOf(
            Triple(-300f to 0f, arrayOf(line), listOf(0 to 0, 0 to 1)),
            Triple(300f to 0f, arrayOf(line), listOf(0 to 2, 0 to 3)),
            Triple(0f to -300f, column, listOf(0 to 0, 1 to 0)),
            Triple(0f to 300f, column, listOf(2 to 0, 3 to 0))
        )
        // In every direction the two pairs of 2 merge into two 4s at the far side, one new tile
        // spawns for three in all, and the score rises by 4 + 4.
        for ((move, rows, fours) in cases) {
            play(*rows)
            val score = v.score
            swipe(move.first, move.second)
            assertTrue(fours.all { (r, c) -> v.board[r][c] == 4 })
            assertEquals(3, tiles())
            assertEquals(score + 8, v.score)
        }
    }

    @Test
    fun `a merged tile does not merge again in the same move, and a move that changes nothing spawns nothing`() {
        // 4, 4, 8 swiped left gives 8, 8: the 8 just made does not join the 8 beside it, and only
        // that one merge scores.
        play(intArrayOf(4, 4, 8, 0))
        swipe(-300f, 0f)
        assertEquals(8, v.board[0][0])
        assertEquals(8, v.board[0][1])
        assertEquals(8L, v.score)

        // 2, 4 already packed to the left cannot move, so no tile spawns.
        play(intArrayOf(2, 4, 0, 0))
        swipe(-300f, 0f)
        assertArrayEquals(intArrayOf(2, 4, 0, 0), v.board[0])
        assertEquals(2, tiles())
    }

    // G3
    @Test
    fun `making 2048 shows the win and 继续挑战 goes on with the same board`() {
        // Merging two 1024s makes 2048 and switches to WIN; tapping start then goes back to
        // RUNNING on the same board.
        play(intArrayOf(1024, 1024, 0, 0))
        swipe(-300f, 0f)
        assertEquals(State.WIN, v.state)
        val texts = drawnTexts { v.render(it) }
        assertTrue("🎉 2048!" in texts && "继续挑战" in texts)
        v.tap(v.rcStart)
        assertEquals(State.RUNNING, v.state)
        assertEquals(2048, v.board[0][0])
    }

    // G4
    @Test
    fun `a full board with no merge left ends the game and 再来一局 starts again`() {
        // Only the two 64s in row 0 touch an equal tile; the left swipe merges them for 128, the
        // new tile fills the one gap left, and with no merge remaining the game ends.
        play(
            intArrayOf(64, 64, 8, 16),
            intArrayOf(32, 256, 32, 64),
            intArrayOf(512, 32, 128, 8),
            intArrayOf(16, 8, 16, 32)
        )
        swipe(-300f, 0f)
        assertEquals(State.OVER, v.state)
        assertTrue("得分 128  最高 128" in drawnTexts { v.render(it) })
        v.tap(v.rcStart)
        assertEquals(State.RUNNING, v.state)
        assertEquals(2, tiles())
    }
}
