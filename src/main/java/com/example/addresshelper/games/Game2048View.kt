/*
 * Runs a 4×4 game of 2048 on a SurfaceView, keeping board, score and state here and drawing from
 * copies. Touches become swipes or taps: a swipe calls move, which turns the board so every move
 * is a slide to the left, merges, turns it back, saves a new best and spawns a tile. A thread
 * created in surfaceCreated runs while the surface lives and is stopped in surfaceDestroyed.
 * Writes to game data and reads of board cells happen under lock; render copies the data under
 * lock and then draws outside it. New and merged tiles start small in animScale and grow each time
 * tick runs.
 */
package com.example.addresshelper.games

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import kotlin.random.Random

/**
 * surfaceChanged must run before anything is drawn, since render returns early while sw is still
 * 0.
 */
class Game2048View(context: Context) : SurfaceView(context), SurfaceHolder.Callback {

    companion object {
        const val SIZE = 4
        /**
         * A value with no entry, such as 16384, is drawn in the fallback colour given in
         * drawBoard.
         */
        private val TILE_COLORS = mapOf(
            0    to 0xFF1C2128,
            2    to 0xFF2D3441,
            4    to 0xFF3B4455,
            8    to 0xFFB5533C,
            16   to 0xFFC9622F,
            32   to 0xFFD97A2A,
            64   to 0xFFE59020,
            128  to 0xFF6B8E4E,
            256  to 0xFF5A9E60,
            512  to 0xFF3D9970,
            1024 to 0xFF2E86AB,
            2048 to 0xFF1B6FA8,
            4096 to 0xFF9B59B6,
            8192 to 0xFF8E44AD
        )
        /**
         * Only values up to 128 are listed; any larger value gets white text through the fallback
         * in drawBoard.
         */
        private val TILE_TEXT_COLORS = mapOf(
            0    to 0xFF4A5568,
            2    to 0xFFCDD9E5,
            4    to 0xFFCDD9E5,
            8    to 0xFFFFFFFF,
            16   to 0xFFFFFFFF,
            32   to 0xFFFFFFFF,
            64   to 0xFFFFFFFF,
            128  to 0xFFFFFFFF
        )
    }

    /**
     * IDLE shows the start screen, WIN is set by handleUp after a move makes a 2048 tile, and OVER
     * is set when no move is left.
     */
    enum class State { IDLE, RUNNING, PAUSED, WIN, OVER }

    private var thread: Game2048Thread? = null

    /**
     * Guards board, animScale and state changes made from both the touch handler and the drawing
     * side.
     */
    val lock = Any()

    // ── 游戏状态 ──────────────────────────────────────────────────
    val board = Array(SIZE) { IntArray(SIZE) }
    /**
     * 1 means full size; a smaller value shrinks the tile so it grows back into place.
     */
    val animScale = Array(SIZE) { FloatArray(SIZE) { 1f } }
    /**
     * Volatile so that reads outside lock, such as hasWon in handleUp, see the latest write.
     */
    @Volatile var score = 0L
    /**
     * Loaded from preferences in init and written back in move whenever score passes it.
     */
    @Volatile var best = 0L
    @Volatile var state = State.IDLE
    @Volatile var hasWon = false

    // ── 尺寸 ──────────────────────────────────────────────────────
    var sw = 0f; var sh = 0f
    var boardL = 0f; var boardT = 0f
    var tileSize = 0f; var tileGap = 0f
    var boardSize = 0f
    var tileRadius = 0f

    // ── 画笔 ──────────────────────────────────────────────────────
    private val pBg = Paint().apply { color = Color.parseColor("#0D1117") }
    private val pBoardBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#161B22") }
    private val pTile = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pShine = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; alpha = 40 }
    private val pText = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
    private val pTitle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
    private val pLabel = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#8B949E"); textAlign = Paint.Align.CENTER }
    private val pValue = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#CDD9E5"); textAlign = Paint.Align.CENTER; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
    private val pOverlay = Paint().apply { color = Color.parseColor("#CC000000") }
    private val pGreen = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#238636") }
    private val pGold = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FFD600") }
    private val pBtnText = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }

    private val prefs = context.getSharedPreferences("game2048", Context.MODE_PRIVATE)
    private var tX = 0f; private var tY = 0f

    /**
     * Set in calcLayout and used both to draw and to hit-test touches, so the two always line up.
     */
    val rcBack = RectF(); val rcStart = RectF()

    init {
        holder.addCallback(this)
        best = prefs.getLong("best2048", 0L)
    }

    // ── SurfaceHolder.Callback ────────────────────────────────────
    override fun surfaceCreated(h: SurfaceHolder) {
        // The running flag is set before start, so the thread begins with it already true.
        thread = Game2048Thread(h, this).also { it.running = true; it.start() }
    }
    override fun surfaceChanged(h: SurfaceHolder, fmt: Int, w: Int, ht: Int) { sw = w.toFloat(); sh = ht.toFloat(); calcLayout() }
    override fun surfaceDestroyed(h: SurfaceHolder) {
        thread?.running = false
        // Waits at most one second for the thread to end; an interrupted wait is ignored.
        try { thread?.join(1000) } catch (_: Exception) {}
        thread = null
    }

    /**
     * Only a running game is paused, so an idle, won or finished screen stays as it is.
     */
    fun onActivityPause() {
        synchronized(lock) { if (state == State.RUNNING) state = State.PAUSED }
    }

    // ── 布局 ──────────────────────────────────────────────────────
    private fun calcLayout() {
        // For sw = 1000, the gap is 25, the board 920, each tile (920 − 5×25) / 4 = 198.75 and
        // boardL = 40.
        tileGap = sw * 0.025f
        boardSize = sw * 0.92f
        tileSize = (boardSize - tileGap * (SIZE + 1)) / SIZE
        boardL = (sw - boardSize) / 2f
        boardT = sh * 0.22f
        tileRadius = tileSize * 0.12f
        rcBack.set(12f, 12f, 120f, 68f)
        // The start button is 55% of the width, centred, placed at 72% of the height and 8% tall.
        rcStart.set(sw * 0.225f, sh * 0.72f, sw * 0.775f, sh * 0.72f + sh * 0.08f)
    }

    // ── 游戏逻辑 ──────────────────────────────────────────────────
    private fun spawnTile() {
        val empty = mutableListOf<Pair<Int, Int>>()
        // Collects every empty cell so the new tile lands on one of them with equal chance.
        for (r in 0 until SIZE) for (c in 0 until SIZE) if (board[r][c] == 0) empty.add(r to c)
        // A full board gets no new tile.
        if (empty.isEmpty()) return
        val (r, c) = empty[Random.nextInt(empty.size)]
        // About 85% of new tiles are 2 and the rest are 4.
        board[r][c] = if (Random.nextFloat() < 0.85f) 2 else 4
        animScale[r][c] = 0.1f
    }

    fun startGame() {
        synchronized(lock) {
            // Clearing every cell first means the two spawned tiles are the only ones on the
            // board.
            for (r in 0 until SIZE) { board[r].fill(0) }
            for (r in 0 until SIZE) for (c in 0 until SIZE) animScale[r][c] = 1f
            score = 0; hasWon = false
            spawnTile(); spawnTile()
            state = State.RUNNING
        }
    }

    fun togglePause() {
        synchronized(lock) {
            state = when (state) {
                State.RUNNING -> State.PAUSED
                State.PAUSED  -> State.RUNNING
                else -> state
            }
        }
    }

    private fun slideLeft(rotations: Int): Boolean {
        var moved = false
        for (r in 0 until SIZE) {
            // Drops zeros so tiles slide together before merging.
            val line = board[r].filter { it != 0 }.toMutableList()
            // merge
            var i = 0
            // After a merge the following tile is removed and i moves past the result, so a tile
            // merges at most once per move: 2,2,2,2 becomes 4,4 and adds 8 to score.
            while (i < line.size - 1) {
                if (line[i] == line[i + 1]) {
                    line[i] *= 2; score += line[i]; line.removeAt(i + 1)
                    if (line[i] == 2048 && !hasWon) hasWon = true
                    // The merged tile is at (r, i) on the turned board; turning that cell back
                    // gives the cell that pops on screen.
                    var ar = r; var ac = i
                    // Each turn maps (ar, ac) to (ac, SIZE−1−ar), the same clockwise turn as
                    // rotate90. For an up move (3 rotations), a merge at (2,0) goes through one
                    // turn to (0,1), the top row in column 1.
                    repeat((4 - rotations) % 4) { val t = ar; ar = ac; ac = SIZE - 1 - t }
                    animScale[ar][ac] = 0.1f
                }
                i++
            }
            // Fills with zeros on the right, and moved becomes true only if a cell actually
            // changed.
            while (line.size < SIZE) line.add(0)
            for (c in 0 until SIZE) { if (board[r][c] != line[c]) moved = true; board[r][c] = line[c] }
        }
        return moved
    }

    /**
     * Returns a new array turned clockwise, so cells are never read after being overwritten.
     */
    private fun rotate90(): Array<IntArray> {
        val r = Array(SIZE) { IntArray(SIZE) }
        for (i in 0 until SIZE) for (j in 0 until SIZE) r[j][SIZE - 1 - i] = board[i][j]
        return r
    }

    private fun setBoard(b: Array<IntArray>) {
        for (r in 0 until SIZE) for (c in 0 until SIZE) board[r][c] = b[r][c]
    }

    fun move(dir: Int): Boolean {
        synchronized(lock) {
            // A move while idle, paused, won or over does nothing and returns false.
            if (state != State.RUNNING) return false
            // rotate board so we can always slide left
            // dir: 0=left, 1=up, 2=right, 3=down
            val rotations = when(dir) { 0 -> 0; 1 -> 3; 2 -> 2; 3 -> 1; else -> 0 }
            repeat(rotations) { setBoard(rotate90()) }
            val moved = slideLeft(rotations)
            // rotate back
            repeat((4 - rotations) % 4) { setBoard(rotate90()) }
            if (moved) {
                if (score > best) { best = score; prefs.edit().putLong("best2048", best).apply() }
                // A tile is added only after a real move, so a swipe into a wall changes nothing.
                spawnTile()
                // Checked after the spawn, since the new tile can fill the last empty cell.
                if (!canMove()) state = State.OVER
            }
            return moved
        }
    }

    /**
     * A game can go on while any cell is empty or two cells next to each other across or down
     * match; checking right and down from each cell covers every pair.
     */
    private fun canMove(): Boolean {
        for (r in 0 until SIZE) for (c in 0 until SIZE) {
            if (board[r][c] == 0) return true
            if (c < SIZE - 1 && board[r][c] == board[r][c + 1]) return true
            if (r < SIZE - 1 && board[r][c] == board[r + 1][c]) return true
        }
        return false
    }

    fun tick() {
        // animate tile scale
        synchronized(lock) {
            for (r in 0 until SIZE) for (c in 0 until SIZE)
                // From 0.1 a tile takes 8 ticks to reach full size: 0.1 plus 7 steps of 0.12 is
                // 0.94, and the eighth step is capped at 1.
                if (animScale[r][c] < 1f) animScale[r][c] = (animScale[r][c] + 0.12f).coerceAtMost(1f)
        }
    }

    // ── 渲染 ──────────────────────────────────────────────────────
    fun render(canvas: Canvas) {
        if (sw == 0f) return
        canvas.drawRect(0f, 0f, sw, sh, pBg)
        // snapshot
        val snap = synchronized(lock) {
            // Copies the rows while holding lock, so drawing works on one consistent frame without
            // holding the lock.
            Snap(Array(SIZE) { board[it].copyOf() }, Array(SIZE){ animScale[it].copyOf() }, score, best, state)
        }
        drawHeader(canvas, snap)
        drawBoard(canvas, snap)
        // Every state except RUNNING gets the overlay, including the start screen before the first
        // game.
        if (snap.state != State.RUNNING) drawOverlay(canvas, snap)
    }

    private fun drawHeader(canvas: Canvas, s: Snap) {
        pLabel.textSize = sh * 0.022f
        canvas.drawText("◀ 返回", rcBack.centerX(), rcBack.centerY() + pLabel.textSize * 0.4f, pLabel)

        pTitle.textSize = sh * 0.072f
        canvas.drawText("2048", sw / 2f, sh * 0.10f, pTitle)

        val cardW = sw * 0.38f; val cardH = sh * 0.08f
        val gap = sw * 0.04f
        val leftX = sw / 2f - cardW - gap / 2f
        val rightX = sw / 2f + gap / 2f

        // pBoardBg is recoloured here and again in drawBoard because the score cards and the board
        // share it.
        pBoardBg.color = Color.parseColor("#21262D")
        canvas.drawRoundRect(leftX, sh*0.12f, leftX+cardW, sh*0.12f+cardH, 12f, 12f, pBoardBg)
        canvas.drawRoundRect(rightX, sh*0.12f, rightX+cardW, sh*0.12f+cardH, 12f, 12f, pBoardBg)

        pLabel.textSize = sh * 0.018f
        canvas.drawText("SCORE", leftX + cardW/2f, sh*0.12f + cardH*0.38f, pLabel)
        pValue.textSize = sh * 0.028f
        canvas.drawText(s.score.toString(), leftX + cardW/2f, sh*0.12f + cardH*0.82f, pValue)

        canvas.drawText("BEST", rightX + cardW/2f, sh*0.12f + cardH*0.38f, pLabel)
        pGold.textSize = sh * 0.028f
        pGold.textAlign = Paint.Align.CENTER
        canvas.drawText(s.best.toString(), rightX + cardW/2f, sh*0.12f + cardH*0.82f, pGold)
        // Puts the alignment back to LEFT once the best score has been drawn.
        pGold.textAlign = Paint.Align.LEFT
    }

    private fun drawBoard(canvas: Canvas, s: Snap) {
        // board background
        pBoardBg.color = Color.parseColor("#161B22")
        canvas.drawRoundRect(boardL, boardT, boardL+boardSize, boardT+boardSize,
            tileRadius*2, tileRadius*2, pBoardBg)
        for (r in 0 until SIZE) for (c in 0 until SIZE) {
            val v = s.board[r][c]
            val scale = s.animScale[r][c]
            val cx = boardL + tileGap + c * (tileSize + tileGap) + tileSize / 2f
            val cy = boardT + tileGap + r * (tileSize + tileGap) + tileSize / 2f
            // animScale shrinks the tile around its centre; at 0.1 a tile is a tenth of full size.
            val half = tileSize / 2f * scale
            pTile.color = (TILE_COLORS[v] ?: 0xFF9B59B6).toInt()
            canvas.drawRoundRect(RectF(cx-half, cy-half, cx+half, cy+half),
                tileRadius*scale, tileRadius*scale, pTile)
            // shine
            if (v != 0) {
                pShine.alpha = 35
                canvas.drawRoundRect(RectF(cx-half+2f, cy-half+2f, cx+half-2f, cy),
                    tileRadius*scale, tileRadius*scale, pShine)
            }
            if (v > 0) {
                pText.color = TILE_TEXT_COLORS[v]?.toInt() ?: Color.WHITE
                // Text shrinks as digits grow: 0.44 of the tile for one or two digits, 0.36 for
                // three and 0.28 for four or more, also scaled with the pop.
                pText.textSize = tileSize * (when { v < 100 -> 0.44f; v < 1000 -> 0.36f; else -> 0.28f }) * scale
                canvas.drawText(v.toString(), cx, cy + pText.textSize * 0.36f, pText)
            }
        }
    }

    private fun drawOverlay(canvas: Canvas, s: Snap) {
        canvas.drawRect(0f, 0f, sw, sh, pOverlay)
        pTitle.textSize = sh * 0.065f
        // pTitle is set back to white after the heading so the 2048 title in the header stays
        // white.
        pTitle.color = when(s.state) { State.WIN -> Color.parseColor("#FFD600"); else -> Color.WHITE }
        val t = when(s.state) {
            State.OVER   -> "游  戏  结  束"
            State.WIN    -> "🎉 2048!"
            State.PAUSED -> "已  暂  停"
            else -> "2048"
        }
        canvas.drawText(t, sw/2f, sh*0.38f, pTitle)
        pTitle.color = Color.WHITE
        pLabel.textSize = sh * 0.026f
        val sub = when(s.state) {
            State.WIN    -> "得分 ${s.score}"
            State.PAUSED -> "点击任意处继续"
            State.IDLE   -> "滑动方块，合并相同数字"
            else -> "得分 ${s.score}  最高 ${s.best}"
        }
        canvas.drawText(sub, sw/2f, sh*0.48f, pLabel)
        // A paused game has no button, since any tap resumes it.
        if (s.state != State.PAUSED) {
            canvas.drawRoundRect(rcStart, 24f, 24f, pGreen)
            pBtnText.textSize = sh * 0.030f
            val btn = when(s.state) { State.WIN -> "继续挑战"; State.IDLE -> "开始游戏"; else -> "再来一局" }
            canvas.drawText(btn, rcStart.centerX(), rcStart.centerY() + pBtnText.textSize*0.38f, pBtnText)
        }
    }

    private data class Snap(val board: Array<IntArray>, val animScale: Array<FloatArray>, val score: Long, val best: Long, val state: State)

    // ── 触摸 ──────────────────────────────────────────────────────
    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { tX = e.x; tY = e.y }
            MotionEvent.ACTION_UP -> handleUp(e)
        }
        return true
    }

    private fun handleUp(e: MotionEvent) {
        val dx = e.x - tX; val dy = e.y - tY
        val dist = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
        // A movement under 30 px counts as a tap and one over 40 px as a swipe; between the two, a
        // running game ignores it.
        val isTap = dist < 30f
        when (state) {
            State.RUNNING -> {
                if (rcBack.contains(e.x, e.y) && isTap) { (context as? Game2048Activity)?.finish(); return }
                if (dist > 40f) {
                    // The larger of dx and dy sets the axis: a mostly rightward drag gives 2
                    // (right), a mostly upward one gives 1 (up).
                    val dir = if (Math.abs(dx) > Math.abs(dy)) { if (dx > 0) 2 else 0 } else { if (dy > 0) 3 else 1 }
                    move(dir)
                    // WIN is set whenever hasWon is true after a swipe, and handleUp clears hasWon
                    // only when play goes on.
                    if (hasWon) synchronized(lock) { state = State.WIN }
                }
            }
            State.PAUSED -> {
                // Any tap outside the back button resumes play, whatever the movement distance.
                if (rcBack.contains(e.x, e.y)) { (context as? Game2048Activity)?.finish(); return }
                togglePause()
            }
            else -> {
                if (rcBack.contains(e.x, e.y)) { (context as? Game2048Activity)?.finish(); return }
                // On the start, win and game-over screens, either the button or a tap anywhere
                // starts the game.
                if (rcStart.contains(e.x, e.y) || isTap) {
                    // Continuing after a win keeps the board and clears hasWon, and a board with no
                    // move left ends the game; any other finished or idle state starts a new game.
                    if (state == State.WIN) { synchronized(lock) { hasWon = false; state = if (canMove()) State.RUNNING else State.OVER } }
                    else startGame()
                }
            }
        }
    }
}
