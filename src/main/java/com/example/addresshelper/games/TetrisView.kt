/*
 * Runs a falling-block game on a SurfaceView. The state is a 10x20 board of piece-type indices,
 * where -1 means empty, plus the falling piece's type, position and rotation, and all of it is
 * guarded by `lock`. Touch handlers and the public actions (tick, moves, rotate, hardDrop,
 * holdPiece) change that state under the lock. render copies it into an immutable Snap under the
 * lock and then draws without holding it. Surface callbacks start and stop a TetrisThread and
 * compute the layout, which render waits for. Locking a piece clears full rows, scores them by
 * level and spawns the next piece; a blocked spawn ends the game and saves the best score to
 * shared preferences.
 */
package com.example.addresshelper.games

import android.content.Context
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
 * Board coordinates put row 0 at the top, so y grows downward and a piece falls by incrementing
 * curY.
 */
class TetrisView(context: Context) : SurfaceView(context), SurfaceHolder.Callback {

    companion object {
        const val COLS = 10
        const val ROWS = 20

        // I, O, T, S, Z, J, L in their flat spawn orientation
        val PIECES = arrayOf(
            arrayOf(intArrayOf(1, 1, 1, 1)),
            arrayOf(intArrayOf(1, 1), intArrayOf(1, 1)),
            arrayOf(intArrayOf(0, 1, 0), intArrayOf(1, 1, 1)),
            arrayOf(intArrayOf(0, 1, 1), intArrayOf(1, 1, 0)),
            arrayOf(intArrayOf(1, 1, 0), intArrayOf(0, 1, 1)),
            arrayOf(intArrayOf(1, 0, 0), intArrayOf(1, 1, 1)),
            arrayOf(intArrayOf(0, 0, 1), intArrayOf(1, 1, 1))
        )
        /**
         * Indexed by the same type id as PIECES and stored in board, so all three arrays must stay
         * at seven entries to match Random.nextInt(7).
         */
        val PIECE_COLORS = intArrayOf(
            0xFF00E5FF.toInt(), 0xFFFFD600.toInt(), 0xFFD500F9.toInt(), 0xFF00E676.toInt(),
            0xFFFF5252.toInt(), 0xFF2979FF.toInt(), 0xFFFF9100.toInt()
        )
        val PIECE_DARK_COLORS = intArrayOf(
            0xFF007A8A.toInt(), 0xFF8A7300.toInt(), 0xFF6A0080.toInt(), 0xFF007A3D.toInt(),
            0xFF8A1C1C.toInt(), 0xFF103C8A.toInt(), 0xFF8A4E00.toInt()
        )
        // 按一次消除的行数取分（0–4 行）
        val LINE_SCORES = intArrayOf(0, 100, 300, 500, 800)
    }

    // 游戏状态
    val board = Array(ROWS) { IntArray(COLS) { -1 } }
    /**
     * curX and curY are the board column and row of the top-left corner of the rotated shape's
     * bounding box, not of a filled cell.
     */
    @Volatile var curType = 0;   @Volatile var curX = 0
    @Volatile var curY   = 0;   @Volatile var curRot = 0
    @Volatile var nextType = Random.nextInt(7)
    /**
     * holdType -1 means the hold slot is empty; canHold goes false after a hold and only spawn()
     * or startGame() sets it back, allowing one hold per piece.
     */
    @Volatile var holdType = -1; @Volatile var canHold = true
    @Volatile var score = 0L;   @Volatile var best = 0L
    @Volatile var level = 1;    @Volatile var lines = 0
    @Volatile var state = State.IDLE
    /**
     * Rows flashed while isClearing is true; clearAnim runs from 0 up past 1 in tick() and drives
     * the flash alpha.
     */
    @Volatile var clearingRows = mutableListOf<Int>()
    @Volatile var clearAnim = 0f
    @Volatile var isClearing = false

    /**
     * IDLE holds only until the first startGame(); OVER is set only by a blocked spawn or hold.
     */
    enum class State { IDLE, RUNNING, PAUSED, OVER }

    private val prefs = context.getSharedPreferences("tetris", Context.MODE_PRIVATE)

    // Layout
    var sw = 0f; var sh = 0f; var cellSz = 0f
    /**
     * Pixel origin of the board's top-left cell, set by calcLayout(); every board drawing offsets
     * from it.
     */
    var boardL = 0f; var boardT = 0f

    // Button rects
    val rcBack  = RectF(); val rcPause = RectF()
    val rcStart = RectF()
    val rcLeft  = RectF(); val rcRotate = RectF()
    val rcDrop  = RectF(); val rcRight = RectF()
    val rcHold  = RectF()

    /**
     * Touch-down position, kept so handleUp can measure the gesture's displacement.
     */
    private var tX = 0f; private var tY = 0f

    // Paints
    private val pBg         = Paint().apply { color = Color.parseColor("#0A0E1A") }
    private val pBoard      = Paint().apply { color = Color.parseColor("#0F1524") }
    private val pGrid       = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1A2040"); style = Paint.Style.STROKE; strokeWidth = 0.8f }
    private val pBorder     = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#2A3560"); style = Paint.Style.STROKE; strokeWidth = 2f }
    private val pCell       = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pCellDark   = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pShine      = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; alpha = 70 }
    private val pGhost      = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1.5f }
    private val pGhostFill  = Paint(Paint.ANTI_ALIAS_FLAG).apply { alpha = 20 }
    private val pOverlay    = Paint().apply { color = Color.parseColor("#D8050B18") }
    private val pTitle      = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
    private val pLabel      = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#8892B0"); textAlign = Paint.Align.CENTER }
    private val pValue      = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#CDD9E5"); textAlign = Paint.Align.CENTER; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
    private val pBtnBg      = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#151B30") }
    private val pBtnBorder  = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#2A3560"); style = Paint.Style.STROKE; strokeWidth = 1.5f }
    private val pBtnText    = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
    private val pGreen      = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1B6B35") }
    private val pGold       = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FFD600"); textAlign = Paint.Align.LEFT; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
    private val pClearFlash = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val pAccentBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#58A6FF"); style = Paint.Style.STROKE; strokeWidth = 2f }

    private var thread: TetrisThread? = null

    init {
        holder.addCallback(this)
        // Restores the stored best score under key "best", the same key every game-over and
        // line-clear path writes.
        best = prefs.getLong("best", 0L)
    }

    // ==================== Thread ====================
    override fun surfaceCreated(h: SurfaceHolder) {
        // A fresh thread is built for each surface, because surfaceDestroyed drops the old one.
        thread = TetrisThread(h, this).also { it.running = true; it.start() }
    }
    override fun surfaceChanged(h: SurfaceHolder, fmt: Int, w: Int, ht: Int) {
        // Layout depends only on the surface size, so it is recomputed on every size change rather
        // than once.
        sw = w.toFloat(); sh = ht.toFloat(); calcLayout()
    }
    override fun surfaceDestroyed(h: SurfaceHolder) {
        // Clears the flag first so the thread can leave its loop, then waits at most one second;
        // an interrupted join is ignored and the reference is dropped either way.
        thread?.running = false
        try { thread?.join(1000) } catch (_: Exception) {}
        thread = null
    }

    /**
     * Only a running game is paused; IDLE, PAUSED and OVER are left as they are.
     */
    fun onActivityPause() {
        synchronized(lock) { if (state == State.RUNNING) state = State.PAUSED }
    }

    /**
     * The single monitor for all game state; every mutator and snapshot() synchronize on it, so a
     * frame never sees a half-applied move.
     */
    val lock = Object()

    // ==================== Layout ====================
    private fun calcLayout() {
        // 棋盘大小：按屏宽取格子，棋盘高度不超过屏高的 60%
        cellSz = sw * 0.057f
        // Example with a 1080x2340 surface: 1080*0.057 = 61.56 is below 2340*0.6/20 = 70.2, so the
        // width rule wins, giving a 615.6-wide board at boardL 232.2 and boardT 210.6.
        val maxCs = sh * 0.6f / ROWS
        if (cellSz > maxCs) cellSz = maxCs
        val bW = cellSz * COLS
        boardL = (sw - bW) / 2f   // 整个画面水平居中
        boardT = sh * 0.09f       // 上方留标题区

        // 头部按钮
        rcBack.set(12f, 12f, 120f, 68f)
        rcPause.set(sw - 120f, 12f, sw - 12f, 68f)

        // 主按钮（游戏中）
        val bTop  = boardT + ROWS * cellSz + sh * 0.016f
        val bBot  = sh * 0.983f
        val gap   = 6f
        // Four equal buttons inside an 8-pixel side margin: (1080 - 16 - 24) / 4 = 260 pixels each
        // in the example.
        val btnW  = (sw - 16f - 4 * gap) / 4f
        rcLeft.set(buttonRect(btnW, gap, bTop, bBot, 0))
        rcRotate.set(buttonRect(btnW, gap, bTop, bBot, 1))
        rcDrop.set(buttonRect(btnW, gap, bTop, bBot, 2))
        rcRight.set(buttonRect(btnW, gap, bTop, bBot, 3))

        // Hold 区域（右侧面板中）
        val panelX = boardL + COLS * cellSz + cellSz * 0.4f
        val panelW = sw - panelX - 8f
        val holdY = boardT + cellSz * 10f
        rcHold.set(panelX, holdY, panelX + panelW, holdY + cellSz * 1.6f)

        // 开始按钮（覆盖层）
        val btnSW = sw * 0.55f
        val btnSH = sh * 0.08f
        // Horizontally centered, 55% of the width, with its top at 53% of the height, below the
        // overlay's title and subtitle.
        rcStart.set((sw - btnSW) / 2, sh * 0.53f, (sw + btnSW) / 2, sh * 0.53f + btnSH)
    }

    /**
     * Button idx starts at 8 + idx*(gap + w); with w 260 and gap 6, idx 2 spans 540 to 800.
     */
    private fun buttonRect(w: Float, gap: Float, top: Float, bot: Float, idx: Int) =
        RectF(8f + idx * (gap + w), top, 8f + idx * (gap + w) + w, bot)

    // ==================== Game Logic ====================

    // 获取旋转后的形状
    private fun shape(type: Int, rot: Int): Array<IntArray> {
        // Rotates clockwise rot and 3 times, each pass mapping cell (r, c) to (c, rows-1-r); the T
        // piece [[0,1,0],[1,1,1]] becomes [[1,0],[1,1],[1,0]] after one pass. Rotation 0 returns
        // the shared PIECES array itself, so callers only read the result.
        var s = PIECES[type]
        repeat(rot and 3) {
            val rows = s.size; val cols = s[0].size
            val next = Array(cols) { IntArray(rows) }
            for (r in 0 until rows)
                for (c in 0 until cols)
                    next[c][rows - 1 - r] = s[r][c]
            s = next
        }
        return s
    }

    /**
     * Side walls and the floor count as solid, but filled cells above row 0 are checked only
     * against the walls, never against the board.
     */
    private fun collides(type: Int, rot: Int, px: Int, py: Int): Boolean {
        val s = shape(type, rot)
        for (r in s.indices) for (c in s[r].indices) {
            if (s[r][c] == 0) continue
            val nx = px + c; val ny = py + r
            if (nx < 0 || nx >= COLS || ny >= ROWS) return true
            if (ny >= 0 && board[ny][nx] != -1) return true
        }
        return false
    }

    /**
     * Steps down until the next row would collide; it always stops, because the floor collides at
     * ROWS.
     */
    private fun ghostY(): Int {
        var gy = curY
        while (!collides(curType, curRot, curX, gy + 1)) gy++
        return gy
    }

    private fun spawn() {
        curType = nextType
        nextType = Random.nextInt(7)
        curRot = 0
        val s = shape(curType, 0)
        curX = (COLS / 2) - s[0].size / 2
        curY = 0
        canHold = true
        if (collides(curType, curRot, curX, curY)) {
            state = State.OVER
            if (score > best) { best = score; prefs.edit().putLong("best", best).apply() }
        }
    }

    /**
     * Caller must hold the lock. Writes the piece's type id into each covered board cell, skipping
     * cells above row 0.
     */
    private fun lockPiece() {
        val s = shape(curType, curRot)
        for (r in s.indices) for (c in s[r].indices) {
            if (s[r][c] == 0) continue
            val by = curY + r; val bx = curX + c
            if (by < 0) continue
            board[by][bx] = curType
        }
        // 消行检测
        val full = mutableListOf<Int>()
        for (r in 0 until ROWS) if (board[r].all { it != -1 }) full.add(r)
        if (full.isNotEmpty()) {
            clearingRows = full.toMutableList()
            isClearing = true; clearAnim = 0f
            val cnt = full.size
            // Uses the level from before this clear: two rows at level 3 score 300*3 = 900, and
            // only afterwards does the line count change the level.
            score += (LINE_SCORES[minOf(cnt, 4)] * level).toLong()
            // Level is one plus every ten cleared lines: going from 19 to 21 lines moves the level
            // from 2 to 3.
            lines += cnt; level = lines / 10 + 1
            if (score > best) { best = score; prefs.edit().putLong("best", best).apply() }
            // 消行后移位：从上往下移除，下方待消的行下标不受影响
            for (row in full.sorted()) {
                // Rows are copied, not reassigned by reference, so no two board rows share one
                // IntArray after the shift.
                for (r in row downTo 1) board[r] = board[r - 1].copyOf()
                // The vacated top row gets a new empty array, because row 0 was just copied into
                // row 1.
                board[0] = IntArray(COLS) { -1 }
            }
        }
        // The next piece is spawned at once, even while the clear flash still runs.
        spawn()
    }

    /**
     * While a clear is animating, gravity stops: clearAnim gains 0.12 per tick, reaching 0.96
     * after eight ticks and 1.08 on the ninth, which ends the flash. Otherwise the piece moves
     * down one row, or locks if the row below is blocked.
     */
    fun tick() {
        synchronized(lock) {
            if (state != State.RUNNING) return
            if (isClearing) {
                clearAnim += 0.12f
                if (clearAnim >= 1f) { isClearing = false; clearingRows.clear() }
                return
            }
            if (collides(curType, curRot, curX, curY + 1)) lockPiece() else curY++
        }
    }

    /**
     * nextType is re-rolled before spawn() consumes it. On the empty board the spawn cannot
     * collide, so setting RUNNING afterwards always sticks.
     */
    fun startGame() {
        synchronized(lock) {
            for (r in 0 until ROWS) board[r].fill(-1)
            score = 0; level = 1; lines = 0
            holdType = -1; canHold = true
            clearingRows.clear(); isClearing = false; clearAnim = 0f
            nextType = Random.nextInt(7)
            spawn()
            state = State.RUNNING
        }
    }

    /**
     * Flips only between RUNNING and PAUSED; IDLE and OVER pass through unchanged.
     */
    fun togglePause() {
        synchronized(lock) {
            state = when (state) {
                State.RUNNING -> State.PAUSED
                State.PAUSED  -> State.RUNNING
                else -> state
            }
        }
    }

    /**
     * A blocked move is dropped silently, leaving the piece where it was.
     */
    fun moveLeft() {
        synchronized(lock) { if (state == State.RUNNING && !collides(curType, curRot, curX - 1, curY)) curX-- }
    }
    fun moveRight() {
        synchronized(lock) { if (state == State.RUNNING && !collides(curType, curRot, curX + 1, curY)) curX++ }
    }
    /**
     * The rotated shape is tried in place, then shifted by -1, +1, -2 and +2 columns; the first
     * offset that fits is kept, and if none fits the rotation is dropped. The row is never
     * adjusted.
     */
    fun rotate() {
        synchronized(lock) {
            if (state != State.RUNNING) return
            val nr = (curRot + 1) and 3
            // Wall kick
            for (kick in intArrayOf(0, -1, 1, -2, 2)) {
                if (!collides(curType, nr, curX + kick, curY)) { curX += kick; curRot = nr; return }
            }
        }
    }
    /**
     * Awards two points per row dropped (from row 3 to a ghost at row 15 gives 24) and then locks
     * immediately, without waiting for a tick.
     */
    fun hardDrop() {
        synchronized(lock) {
            if (state != State.RUNNING) return
            val gy = ghostY()
            score += (gy - curY) * 2L
            curY = gy; lockPiece()
        }
    }
    /**
     * The first hold stores the current piece and takes the queued next piece; later holds swap
     * the current and held pieces. Either way the piece restarts at rotation 0 at the spawn column
     * on row 0.
     */
    fun holdPiece() {
        synchronized(lock) {
            if (state != State.RUNNING || !canHold) return
            val tmp = holdType
            holdType = curType
            if (tmp == -1) { curType = nextType; nextType = Random.nextInt(7) }
            else curType = tmp
            curRot = 0; val s = shape(curType, 0)
            curX = (COLS / 2) - s[0].size / 2; curY = 0; canHold = false
            // The swapped-in piece restarts at the spawn spot; if that is blocked, the game ends and
            // the best score is stored, as in spawn().
            if (collides(curType, curRot, curX, curY)) {
                state = State.OVER
                if (score > best) { best = score; prefs.edit().putLong("best", best).apply() }
            }
        }
    }

    /**
     * Falls by 42 per level from 500 at level 1 (458 at level 2) and reaches the floor of 80
     * exactly at level 11, staying there for every higher level.
     */
    fun tickInterval(): Long = maxOf(80L, 500L - (level - 1) * 42L)

    // ==================== Render ====================
    private data class Snap(
        val board: Array<IntArray>, val curType: Int, val curRot: Int,
        val curX: Int, val curY: Int, val ghostY: Int,
        val nextType: Int, val holdType: Int, val canHold: Boolean,
        val score: Long, val best: Long, val level: Int, val lines: Int,
        val state: State, val clearingRows: List<Int>, val clearAnim: Float
    )

    /**
     * Board rows and clearingRows are copied while the lock is held, so drawing can run unlocked
     * while input changes the live state. ghostY is only computed when a piece is in play.
     */
    private fun snapshot(): Snap = synchronized(lock) {
        Snap(
            Array(ROWS) { board[it].copyOf() },
            curType, curRot, curX, curY,
            if (state == State.RUNNING || state == State.PAUSED) ghostY() else curY,
            nextType, holdType, canHold, score, best, level, lines, state,
            clearingRows.toList(), clearAnim
        )
    }

    /**
     * Nothing is drawn until surfaceChanged has set the size. The overlay is added for every state
     * except RUNNING.
     */
    fun render(canvas: Canvas) {
        if (sw == 0f) return
        canvas.drawRect(0f, 0f, sw, sh, pBg)
        val s = snapshot()
        drawHeader(canvas, s)
        drawBoard(canvas, s)
        drawSidePanel(canvas, s)
        drawControls(canvas)
        if (s.state != State.RUNNING) drawOverlay(canvas, s)
    }

    /**
     * Drawing uses the shared paints pLabel and pTitle, whose sizes and colors other draw methods
     * also change, so each method sets what it needs first.
     */
    private fun drawHeader(canvas: Canvas, s: Snap) {
        // 返回
        pLabel.textSize = sh * 0.021f
        canvas.drawText("◀ 返回", rcBack.centerX(), rcBack.centerY() + pLabel.textSize * 0.4f, pLabel)
        // 标题
        pTitle.textSize = sh * 0.038f
        // The title is drawn twice, first as a green outline and then filled in the saved color,
        // and the paint's style, color and stroke are restored in between.
        val titleColor = pTitle.color
        // 描边
        pTitle.color = Color.parseColor("#1B6B35")
        pTitle.style = Paint.Style.STROKE; pTitle.strokeWidth = 3f
        canvas.drawText("TETRIS", sw / 2, sh * 0.058f, pTitle)
        pTitle.style = Paint.Style.FILL; pTitle.color = titleColor; pTitle.strokeWidth = 0f
        canvas.drawText("TETRIS", sw / 2, sh * 0.058f, pTitle)
        // 暂停按钮
        if (s.state == State.RUNNING || s.state == State.PAUSED)
            canvas.drawText(if (s.state == State.PAUSED) "▶ 继续" else "⏸ 暂停",
                rcPause.centerX(), rcPause.centerY() + pLabel.textSize * 0.4f, pLabel)
    }

    /**
     * Layers go board, grid, stacked cells, ghost, falling piece, then border, so the border stays
     * on top of everything.
     */
    private fun drawBoard(canvas: Canvas, s: Snap) {
        val cs = cellSz; val bW = COLS * cs; val bH = ROWS * cs

        // 棋盘背景
        canvas.drawRect(boardL, boardT, boardL + bW, boardT + bH, pBoard)
        // 网格
        for (c in 1 until COLS) canvas.drawLine(boardL + c * cs, boardT, boardL + c * cs, boardT + bH, pGrid)
        for (r in 1 until ROWS) canvas.drawLine(boardL, boardT + r * cs, boardL + bW, boardT + r * cs, pGrid)

        // 已堆叠方块
        for (r in 0 until ROWS) for (c in 0 until COLS) {
            val t = s.board[r][c]
            if (t == -1) continue
            // 清行闪烁
            if (s.clearingRows.contains(r)) {
                // Clearing rows show a white square whose alpha grows with clearAnim: at 0.48 it
                // is 122 of 255.
                pClearFlash.alpha = (255 * s.clearAnim).toInt().coerceIn(0, 255)
                canvas.drawRect(boardL + c * cs, boardT + r * cs, boardL + c * cs + cs, boardT + r * cs + cs, pClearFlash)
                continue
            }
            drawCell(canvas, boardL + c * cs, boardT + r * cs, PIECE_COLORS[t], PIECE_DARK_COLORS[t])
        }

        if (s.state == State.RUNNING || s.state == State.PAUSED) {
            // Ghost
            val gs = shape(s.curType, s.curRot)
            pGhost.color = PIECE_COLORS[s.curType]; pGhost.alpha = 150
            pGhostFill.color = PIECE_COLORS[s.curType]; pGhostFill.alpha = 25
            for (r in gs.indices) for (c in gs[r].indices) {
                if (gs[r][c] == 0) continue
                val nx = boardL + (s.curX + c) * cs; val ny = boardT + (s.ghostY + r) * cs
                canvas.drawRoundRect(nx + 2, ny + 2, nx + cs - 2, ny + cs - 2, cs * 0.18f, cs * 0.18f, pGhostFill)
                canvas.drawRoundRect(nx + 2, ny + 2, nx + cs - 2, ny + cs - 2, cs * 0.18f, cs * 0.18f, pGhost)
            }
            // 当前方块
            val s2 = shape(s.curType, s.curRot)
            for (r in s2.indices) for (c in s2[r].indices) {
                // Cells still above the board are skipped, since they would land on the header.
                if (s2[r][c] == 0 || s.curY + r < 0) continue
                val nx = boardL + (s.curX + c) * cs; val ny = boardT + (s.curY + r) * cs
                drawCell(canvas, nx, ny, PIECE_COLORS[s.curType], PIECE_DARK_COLORS[s.curType])
            }
        }

        // 边框
        canvas.drawRect(boardL, boardT, boardL + bW, boardT + bH, pBorder)
    }

    /**
     * Draws each cell as a 6%-inset rounded block, with a darker band over the lower 40%, a bright
     * band on top and a faint left stripe; pShine's alpha is set before each use because it is
     * shared.
     */
    private fun drawCell(canvas: Canvas, x: Float, y: Float, main: Int, dark: Int) {
        val cs = cellSz; val p = cs * 0.06f; val r = cs * 0.22f
        pCell.color = main
        canvas.drawRoundRect(x + p, y + p, x + cs - p, y + cs - p, r, r, pCell)
        pCellDark.color = dark
        canvas.drawRoundRect(x + p, y + cs * 0.6f, x + cs - p, y + cs - p, r, r, pCellDark)
        pShine.alpha = 80
        canvas.drawRoundRect(x + p * 2, y + p * 2, x + cs - p * 2, y + cs * 0.48f, r, r, pShine)
        pShine.alpha = 40
        canvas.drawRoundRect(x + p, y + p, x + p + cs * 0.18f, y + cs - p, r, r, pShine)
    }

    /**
     * Switches pLabel and pValue to left alignment and cell-relative sizes, and sets them back to
     * center alignment and sh*0.022 at the end, which drawHeader and drawControls expect.
     */
    private fun drawSidePanel(canvas: Canvas, s: Snap) {
        val cs = cellSz; val px = boardL + COLS * cs + cs * 0.5f
        val miniCs = cs * 0.62f; var py = boardT + cs * 0.5f

        // Score
        pLabel.textAlign = Paint.Align.LEFT; pLabel.textSize = cs * 0.58f
        pValue.textAlign = Paint.Align.LEFT; pValue.textSize = cs * 0.72f
        pGold.textSize = cs * 0.72f

        // SCORE
        pLabel.color = Color.parseColor("#8892B0")
        canvas.drawText("SCORE", px, py, pLabel); py += cs * 0.72f
        pValue.color = Color.parseColor("#CDD9E5")
        canvas.drawText("${s.score}", px, py, pValue); py += cs * 0.6f + cs * 0.2f

        // BEST
        pLabel.color = Color.parseColor("#8892B0")
        canvas.drawText("BEST", px, py, pLabel); py += cs * 0.72f
        pGold.textSize = cs * 0.72f
        canvas.drawText("${s.best}", px, py, pGold); py += cs * 0.6f + cs * 0.3f

        // LEVEL / LINES
        canvas.drawText("LVL ${s.level}", px, py, pLabel); py += cs * 0.72f
        canvas.drawText("LINE ${s.lines}", px, py, pLabel); py += cs * 0.9f

        // NEXT 预览
        canvas.drawText("NEXT", px, py, pLabel); py += cs * 0.3f
        drawMiniPiece(canvas, s.nextType, 0, px, py, miniCs); py += miniCs * 4.5f

        // HOLD
        canvas.drawText("HOLD", px, py, pLabel); py += cs * 0.3f
        if (s.holdType != -1) {
            // The held piece is dimmed to alpha 100 while canHold is false, showing that it cannot
            // be swapped yet.
            val sc = canvas.saveLayerAlpha(null, if (s.canHold) 255 else 100)
            drawMiniPiece(canvas, s.holdType, 0, px, py, miniCs)
            canvas.restoreToCount(sc)
        } else {
            pLabel.textSize = cs * 0.5f; pLabel.color = Color.parseColor("#445070")
            canvas.drawText("none", px + miniCs, py + miniCs, pLabel)
            pLabel.color = Color.parseColor("#8892B0")
        }
        pLabel.textAlign = Paint.Align.CENTER; pValue.textAlign = Paint.Align.CENTER
        pLabel.textSize = sh * 0.022f
    }

    private fun drawMiniPiece(canvas: Canvas, type: Int, rot: Int, startX: Float, startY: Float, mcs: Float) {
        val s = shape(type, rot)
        val ox = startX + (4 - s[0].size) * mcs / 2
        for (r in s.indices) for (c in s[r].indices) {
            if (s[r][c] == 0) continue
            drawCell(canvas, ox + c * mcs, startY + r * mcs, PIECE_COLORS[type], PIECE_DARK_COLORS[type])
        }
    }

    /**
     * pShine's alpha and pLabel's size are changed per button, and pLabel's size is set back
     * afterwards for the other draw methods.
     */
    private fun drawControls(canvas: Canvas) {
        val btns = listOf(
            Pair(rcLeft,   Pair("◀", "左移")),
            Pair(rcRotate, Pair("↻", "旋转")),
            Pair(rcDrop,   Pair("⬇", "下落")),
            Pair(rcRight,  Pair("▶", "右移"))
        )
        for ((rc, label) in btns) {
            canvas.drawRoundRect(rc, 16f, 16f, pBtnBg)
            canvas.drawRoundRect(rc, 16f, 16f, pBtnBorder)
            // 高光
            val hl = RectF(rc.left + 2, rc.top + 2, rc.right - 2, rc.top + rc.height() * 0.4f)
            pShine.alpha = 25; canvas.drawRoundRect(hl, 16f, 16f, pShine)
            // 主标签
            pBtnText.textSize = rc.height() * 0.44f
            canvas.drawText(label.first, rc.centerX(), rc.centerY() + pBtnText.textSize * 0.35f, pBtnText)
            pLabel.textSize = rc.height() * 0.22f; pLabel.textAlign = Paint.Align.CENTER
            canvas.drawText(label.second, rc.centerX(), rc.bottom - rc.height() * 0.10f, pLabel)
        }
        pLabel.textSize = sh * 0.022f
    }

    /**
     * The paused overlay shows no start button, because any tap resumes; IDLE and OVER both show
     * one.
     */
    private fun drawOverlay(canvas: Canvas, s: Snap) {
        canvas.drawRect(0f, 0f, sw, sh, pOverlay)
        pTitle.textSize = sh * 0.07f
        val txt = when (s.state) {
            State.PAUSED -> "已  暂  停"
            State.IDLE   -> "TETRIS"
            else         -> "游  戏  结  束"
        }
        canvas.drawText(txt, sw / 2, sh * 0.36f, pTitle)
        pLabel.textSize = sh * 0.028f
        val sub = when (s.state) {
            State.PAUSED -> "点击任意处继续"
            State.IDLE   -> "点击开始"
            else         -> "得分 ${s.score}  最高 ${s.best}"
        }
        canvas.drawText(sub, sw / 2, sh * 0.46f, pLabel)
        if (s.state != State.PAUSED) {
            canvas.drawRoundRect(rcStart, 24f, 24f, pGreen)
            pShine.alpha = 40
            canvas.drawRoundRect(rcStart.left + 2, rcStart.top + 2, rcStart.right - 2, rcStart.centerY(), 24f, 24f, pShine)
            pBtnText.textSize = sh * 0.032f
            canvas.drawText(if (s.state == State.IDLE) "开始游戏" else "再来一局",
                rcStart.centerX(), rcStart.centerY() + pBtnText.textSize * 0.36f, pBtnText)
        }
    }

    // ==================== Touch ====================
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Returning true claims the gesture, so the matching ACTION_UP reaches this view.
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { tX = e.x; tY = e.y }
            MotionEvent.ACTION_UP   -> handleUp(e)
        }
        return true
    }

    private fun handleUp(e: MotionEvent) {
        // Classifies the finger's travel from ACTION_DOWN: under 30 pixels counts as a tap.
        val dx = e.x - tX; val dy = e.y - tY
        val dist = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
        val isTap = dist < 30f

        // Outside play, the back button wins, then a paused game resumes on any release, and
        // otherwise the start button or any tap begins a new game.
        if (state != State.RUNNING) {
            when {
                rcBack.contains(e.x, e.y) -> (context as? TetrisActivity)?.finish()
                state == State.PAUSED -> togglePause()
                rcStart.contains(e.x, e.y) || isTap -> startGame()
            }
            return
        }
        when {
            rcBack.contains(e.x, e.y)  && isTap -> { (context as? TetrisActivity)?.finish(); return }
            rcPause.contains(e.x, e.y) && isTap -> { togglePause(); return }
            // The four control buttons act on any release inside them, tap or not, and take
            // priority over swipes.
            rcLeft.contains(e.x, e.y)   -> { moveLeft();  return }
            rcRight.contains(e.x, e.y)  -> { moveRight(); return }
            rcRotate.contains(e.x, e.y) -> { rotate();    return }
            rcDrop.contains(e.x, e.y)   -> { hardDrop();  return }
        }
        when {
            // A swipe counts as horizontal when it is over 50 pixels and its |dx| exceeds 1.5
            // times |dy|: dx -80 and dy 20 move left. Otherwise 60 pixels down hard-drops, 60 up
            // holds, and a plain tap rotates.
            dist > 50f && Math.abs(dx) > Math.abs(dy) * 1.5f -> if (dx < 0) moveLeft() else moveRight()
            dy > 60f  -> hardDrop()
            dy < -60f -> holdPiece()
            isTap     -> rotate()
        }
    }
}
