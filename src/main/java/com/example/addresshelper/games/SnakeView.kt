/*
 * Runs a snake game on a 20 by 22 grid inside a SurfaceView. The surface callbacks create, start
 * and stop a SnakeThread that is given the holder and this view, and the same callbacks recompute
 * the layout. tick moves the snake and touch handling changes direction or state. Both share the
 * body, food, score and state fields under lock. render copies that state under the same lock into
 * a Snap and then draws the header, grid, d-pad and any overlay from the copy. The best score is
 * kept in a private SharedPreferences file.
 */
package com.example.addresshelper.games

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * 贪吃蛇游戏视图。
 * 由 SnakeThread 驱动。
 */
class SnakeView(context: Context) : SurfaceView(context), SurfaceHolder.Callback {

    /**
     * The "snake" preferences hold only the "best" key. init reads it, and tick writes it each
     * time the record is beaten.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("snake", Context.MODE_PRIVATE)

    // ── 网格 ──
    var cell = 0f
    /**
     * gl and gt are the grid's left and top pixel offsets, and cell is the side of one square in
     * pixels. All three are set by calcLayout.
     */
    var gl = 0f
    var gt = 0f

    // ── 游戏状态 ──
    enum class State { IDLE, RUNNING, PAUSED, OVER }

    // 主线程与 SnakeThread 共享，改状态前统一 synchronized(lock)
    val lock = Any()
    /**
     * A new thread is made for each created surface because a Java Thread cannot be started twice.
     */
    private var thread: SnakeThread? = null
    private var bodyGradientShader: LinearGradient? = null
    /**
     * foodPulse bounces between 0 and 1 in steps of 0.06 per rendered frame, and foodPulseDir is
     * +1 or -1.
     */
    private var foodPulse = 0f
    private var foodPulseDir = 1f
    /**
     * Grid coordinates, with x a column in 0..GW-1 and y a row in 0..GH-1. As a data class it
     * compares by value, which body.contains and the collision checks rely on.
     */
    data class Pt(val x: Int, val y: Int)
    /**
     * The head is first and the tail is last. The body is only changed under lock, and render
     * reads a copy taken under lock.
     */
    val body = ArrayDeque<Pt>()
    @Volatile
    var food = Pt(0, 0)
    @Volatile
    var curDir = RIGHT
    @Volatile
    var nextDir = RIGHT
    @Volatile
    var state = State.IDLE
    @Volatile
    var score = 0
    @Volatile
    var best = 0
    /**
     * Position of the last ACTION_DOWN, used by handleUp to measure drag distance.
     */
    private var tX = 0f
    private var tY = 0f

    companion object {
        const val GW = 20
        const val GH = 22

        /**
         * Direction codes, where opposite directions differ by 2.
         */
        const val UP = 0
        const val RIGHT = 1
        const val DOWN = 2
        const val LEFT = 3

        // ── 配色 ──
        private const val COLOR_BG = "#0D1117"
        private const val COLOR_GRID_BG = "#161B22"
        private const val COLOR_GRID = "#1C2128"
        private const val COLOR_BORDER = "#30363D"
        private const val COLOR_BODY = "#238636"
        private const val COLOR_HEAD = "#3FB950"
        private const val COLOR_FOOD = "#FF7B72"
        private const val COLOR_ACCENT = "#58A6FF"
        private const val COLOR_LABEL = "#8B949E"
        private const val COLOR_BTN_BG = "#21262D"
    }

    // ── 屏幕与布局参数 ──
    var sw = 0f
    var sh = 0f

    // ── 命中区域（draw 和 touch 共享）──
    val rcBack = RectF()
    val rcPause = RectF()
    val rcStart = RectF()
    val rcUp = RectF()
    val rcLeft = RectF()
    val rcDown = RectF()
    val rcRight = RectF()

    // ── Paints ──
    private val pBg = Paint().apply { color = Color.parseColor(COLOR_BG) }
    private val pGridBg = Paint().apply { color = Color.parseColor(COLOR_GRID_BG) }
    private val pGrid = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor(COLOR_GRID); style = Paint.Style.STROKE; strokeWidth = 1f
    }
    private val pBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor(COLOR_BORDER); style = Paint.Style.STROKE; strokeWidth = 2f
    }
    private val pHead = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor(COLOR_HEAD) }
    private val pBody = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor(COLOR_BODY) }
    private val pFood = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor(COLOR_FOOD) }
    /**
     * The glow's alpha is overwritten every frame by drawGrid.
     */
    private val pFoodGlow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor(COLOR_FOOD); alpha = 55
    }
    private val pOverlay = Paint().apply { color = Color.parseColor("#D0000000") }
    private val pTitle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    private val pLabel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor(COLOR_LABEL); textAlign = Paint.Align.CENTER
    }
    private val pValue = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    private val pBtnBg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor(COLOR_BTN_BG)
    }
    private val pBtnText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    private val pGreen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor(COLOR_BODY)
    }
    private val pAccent = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor(COLOR_ACCENT)
    }
    /**
     * drawGrid, drawDpad and drawOverlay share pShine, so each sets its alpha before use.
     */
    private val pShine = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; alpha = 60 }
    private val pEye = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val pPupil = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }

    init {
        // Registering the callback lets the surface lifecycle drive thread start, layout and
        // thread stop.
        holder.addCallback(this)
        best = prefs.getInt("best", 0)
    }

    // ── SurfaceHolder 回调 ──
    override fun surfaceCreated(h: SurfaceHolder) {
        thread = SnakeThread(h, this)
        thread?.apply {
            running = true
            start()
        }
    }

    override fun surfaceChanged(h: SurfaceHolder, fmt: Int, w: Int, ht: Int) {
        // surfaceChanged delivers the real size after creation, and on each resize, so the layout
        // is rebuilt here.
        sw = w.toFloat(); sh = ht.toFloat()
        calcLayout()
    }

    override fun surfaceDestroyed(h: SurfaceHolder) {
        // Clearing running and then joining for up to 1 s gives the thread time to stop before the
        // surface is released. Interruption or other exceptions are ignored.
        thread?.apply {
            running = false
            try {
                join(1000)
            } catch (_: Exception) {
            }
        }
        thread = null
    }

    // ── 游戏状态逻辑 ──
    fun onActivityPause() {
        // Only a running game is paused. IDLE and OVER stay as they are.
        synchronized(lock) {
            if (state == State.RUNNING) state = State.PAUSED
        }
    }

    /**
     * The header takes 9% of the height and the d-pad 30%, and the grid gets the rest. cell is the
     * smaller of the width fit (96% of width / 20) and the height fit. Example on 1080x2000:
     * header 180, d-pad 600, grid area 1220. widthFit is 51.84 and heightFit is 55.45, so cell is
     * 51.84 and gl is 21.6.
     */
    private fun calcLayout() {
        val headerH = sh * 0.09f
        val dpadH = sh * 0.30f
        val gridAreaH = sh - headerH - dpadH
        val widthFit = (sw - sw * 0.04f) / GW
        cell = min(widthFit, gridAreaH / GH)
        gl = (sw - cell * GW) / 2f
        gt = headerH

        // Back and pause use fixed pixel boxes in the top corners and do not scale with the
        // screen.
        rcBack.set(12f, 12f, 130f, 72f)
        rcPause.set(sw - 130f, 12f, sw - 12f, 72f)

        // The d-pad is centred in the band below the grid. Each of the four squares has side 28%
        // of the d-pad height and sits 6% of that height off centre. With a 600 px band that gives
        // 168 px buttons and a 36 px gap.
        val dpadCy = gt + GH * cell + dpadH * 0.5f
        val btn = dpadH * 0.28f
        val gap = dpadH * 0.06f
        val cx = sw / 2f
        rcUp.set(cx - btn / 2f, dpadCy - btn - gap, cx + btn / 2f, dpadCy - gap)
        rcDown.set(cx - btn / 2f, dpadCy + gap, cx + btn / 2f, dpadCy + btn + gap)
        rcLeft.set(cx - btn - gap, dpadCy - btn / 2f, cx - gap, dpadCy + btn / 2f)
        rcRight.set(cx + gap, dpadCy - btn / 2f, cx + btn + gap, dpadCy + btn / 2f)

        // The start button is 55% of the width and 8% of the height, with its top at 53% of the
        // height.
        val sbW = sw * 0.55f
        val sbH = sh * 0.08f
        val sbY = sh * 0.53f
        rcStart.set(
            (sw - sbW) / 2f, sbY, (sw + sbW) / 2f, sbY + sbH
        )

        bodyGradientShader = LinearGradient(
            0f, 0f, 0f, cell,
            Color.parseColor(COLOR_HEAD),
            Color.parseColor(COLOR_BODY),
            Shader.TileMode.CLAMP
        )
    }

    /**
     * Draws random cells until one is not on the body. Callers hold lock, so the body cannot
     * change during the search.
     */
    private fun placeFood() {
        do {
            food = Pt(Random.nextInt(GW), Random.nextInt(GH))
        } while (body.contains(food))
    }

    /**
     * The snake starts at (10,11), (9,11), (8,11), heading right. score is reset but best is kept.
     */
    fun startGame() {
        synchronized(lock) {
            body.clear()
            body.addFirst(Pt(GW / 2, GH / 2))
            body.addLast(Pt(GW / 2 - 1, GH / 2))
            body.addLast(Pt(GW / 2 - 2, GH / 2))
            curDir = RIGHT; nextDir = RIGHT; score = 0
            placeFood()
            state = State.RUNNING
        }
    }

    /**
     * Only swaps RUNNING and PAUSED, so IDLE and OVER are unchanged.
     */
    fun togglePause() {
        synchronized(lock) {
            state = when (state) {
                State.RUNNING -> State.PAUSED
                State.PAUSED -> State.RUNNING
                else -> state
            }
        }
    }

    /**
     * The reversal check compares against curDir, not nextDir. Example: moving RIGHT, pressing UP
     * then LEFT before the next tick sets nextDir to UP, then LEFT is blocked because curDir is
     * still RIGHT.
     */
    fun setDir(d: Int) {
        synchronized(lock) {
            if (state != State.RUNNING) return
            val blocked = (d == UP && curDir == DOWN) || (d == DOWN && curDir == UP) ||
                    (d == LEFT && curDir == RIGHT) || (d == RIGHT && curDir == LEFT)
            if (!blocked) nextDir = d
        }
    }

    /**
     * Applies the queued direction and computes the new head. Leaving the grid or hitting the body
     * ends the game; otherwise the head is added. Eating keeps the tail, so the snake grows by
     * one; otherwise the tail is removed.
     */
    fun tick() {
        synchronized(lock) {
            if (state != State.RUNNING) return
            curDir = nextDir
            val h = body.first()
            val nx = when (curDir) {
                UP -> Pt(h.x, h.y - 1)
                DOWN -> Pt(h.x, h.y + 1)
                LEFT -> Pt(h.x - 1, h.y)
                else -> Pt(h.x + 1, h.y)
            }
            if (nx.x < 0 || nx.x >= GW || nx.y < 0 || nx.y >= GH) {
                state = State.OVER; return
            }
            // The last segment is skipped because the tail leaves its cell this tick. When eating,
            // the tail stays, but the new head is then the food cell, which placeFood kept off the
            // body.
            for (i in 0 until body.size - 1) {
                if (body[i] == nx) {
                    state = State.OVER; return
                }
            }
            body.addFirst(nx)
            if (nx == food) {
                score++
                if (score > best) {
                    best = score; prefs.edit().putInt("best", best).apply()
                }
                placeFood()
            } else {
                body.removeLast()
            }
        }
    }

    /**
     * Starts at 200 ms and drops 5 ms per point. It reaches the 60 ms floor at score 28.
     */
    fun tickInterval(): Long = max(60L, 200L - score * 5L)

    // ── 渲染 ──
    fun render(canvas: Canvas) {
        if (sw == 0f) return
        foodPulse += foodPulseDir * 0.06f
        if (foodPulse > 1f) { foodPulse = 1f; foodPulseDir = -1f }
        if (foodPulse < 0f) { foodPulse = 0f; foodPulseDir = 1f }

        canvas.drawRect(0f, 0f, sw, sh, pBg)
        // The snapshot is taken under lock so the drawing below, done outside the lock, sees body,
        // food, state and scores from the same moment.
        val s = synchronized(lock) { Snap(body.toList(), food, state, score, best) }
        drawHeader(canvas, s)
        drawGrid(canvas, s)
        drawDpad(canvas)
        // The overlay covers IDLE, PAUSED and OVER.
        if (s.state != State.RUNNING) drawOverlay(canvas, s)
    }

    private data class Snap(
        val body: List<Pt>, val food: Pt, val state: State,
        val score: Int, val best: Int
    )

    private fun drawHeader(canvas: Canvas, s: Snap) {
        /**
         * Text sizes are fractions of the screen height. Adding 0.4 times textSize to the baseline
         * roughly centres the text in its box.
         */
        pLabel.textSize = sh * 0.022f
        canvas.drawText("◀ 返回", rcBack.centerX(), rcBack.centerY() + pLabel.textSize * 0.4f, pLabel)
        pTitle.textSize = sh * 0.038f
        canvas.drawText("贪  吃  蛇", sw / 2f, sh * 0.052f, pTitle)
        pValue.textSize = sh * 0.025f
        canvas.drawText("得分  ${s.score}     最高  ${s.best}", sw / 2f, sh * 0.082f, pValue)
        /**
         * The pause label is shown only in the states where it can be used.
         */
        if (s.state == State.RUNNING || s.state == State.PAUSED) {
            val label = if (s.state == State.PAUSED) "▶ 继续" else "⏸ 暂停"
            canvas.drawText(label, rcPause.centerX(), rcPause.centerY() + pLabel.textSize * 0.4f, pLabel)
        }
    }

    private fun drawGrid(canvas: Canvas, s: Snap) {
        // Only interior lines are drawn here. The border is drawn last so it sits over the snake.
        val gw = cell * GW
        val gh = cell * GH
        canvas.drawRect(gl, gt, gl + gw, gt + gh, pGridBg)
        for (i in 1 until GW) canvas.drawLine(gl + i * cell, gt, gl + i * cell, gt + gh, pGrid)
        for (i in 1 until GH) canvas.drawLine(gl, gt + i * cell, gl + gw, gt + i * cell, pGrid)

        // food — 脉冲发光
        val fx = gl + s.food.x * cell + cell / 2f
        val fy = gt + s.food.y * cell + cell / 2f
        // The glow alpha ranges from 40 to 80 and its radius from 0.42 to 0.52 of a cell as the
        // pulse moves.
        pFoodGlow.alpha = (40 + foodPulse * 40).toInt()
        canvas.drawCircle(fx, fy, cell * (0.42f + foodPulse * 0.1f), pFoodGlow)
        canvas.drawCircle(fx, fy, cell * 0.3f, pFood)
        pShine.alpha = 100
        canvas.drawCircle(fx - cell * 0.08f, fy - cell * 0.09f, cell * 0.09f, pShine)

        // snake — 渐变身体
        s.body.forEachIndexed { i, pt ->
            val lx = gl + pt.x * cell; val ty = gt + pt.y * cell
            val p = cell * 0.08f; val r = cell * 0.30f
            // ratio falls from 1 at the head towards 1/size at the tail, so the green channel
            // fades from 0x58. Example: size 4, i = 1 gives ratio 0.75, green 0x38 + 24 = 80, so
            // the colour is rgb(0, 80, 0x36).
            val ratio = 1f - i.toFloat() / s.body.size
            if (i == 0) {
                pHead.color = Color.parseColor(COLOR_HEAD)
            } else {
                val gBase = (0x38 + (0x20 * ratio)).toInt().coerceIn(0, 255)
                pBody.color = Color.rgb(0, gBase, 0x36)
            }
            // Each segment is inset by 8% of a cell on every side, with a corner radius of 30% of
            // a cell.
            canvas.drawRoundRect(lx + p, ty + p, lx + cell - p, ty + cell - p, r, r, if (i == 0) pHead else pBody)
            if (i == 0) {
                pShine.alpha = 80
                canvas.drawRoundRect(lx + p, ty + p, lx + cell - p, ty + cell * 0.55f - p, r, r, pShine)
                // 蛇头方向眼睛
                drawSnakeEyes(canvas, pt, lx, ty)
            }
        }
        canvas.drawRect(gl, gt, gl + gw, gt + gh, pBorder)
    }

    /**
     * Eyes are placed from the live curDir rather than the snapshot. Both sit 0.15 cell forward of
     * centre and 0.18 cell to either side of the heading.
     */
    private fun drawSnakeEyes(canvas: Canvas, p: Pt, lx: Float, ty: Float) {
        val r = cell * 0.10f
        val pr = cell * 0.055f
        val cx = lx + cell / 2f; val cy = ty + cell / 2f
        val vs = arrayOf(cx, cy, cx, cy)
        when (curDir) {
            UP -> { vs[0] = cx - cell * 0.18f; vs[1] = cy - cell * 0.15f; vs[2] = cx + cell * 0.18f; vs[3] = cy - cell * 0.15f }
            DOWN -> { vs[0] = cx - cell * 0.18f; vs[1] = cy + cell * 0.15f; vs[2] = cx + cell * 0.18f; vs[3] = cy + cell * 0.15f }
            LEFT -> { vs[0] = cx - cell * 0.15f; vs[1] = cy - cell * 0.18f; vs[2] = cx - cell * 0.15f; vs[3] = cy + cell * 0.18f }
            else -> { vs[0] = cx + cell * 0.15f; vs[1] = cy - cell * 0.18f; vs[2] = cx + cell * 0.15f; vs[3] = cy + cell * 0.18f }
        }
        // Destructuring an Array uses its component1 to component4 functions.
        val (e1x, e1y, e2x, e2y) = vs
        canvas.drawCircle(e1x, e1y, r, pEye); canvas.drawCircle(e2x, e2y, r, pEye)
        canvas.drawCircle(e1x, e1y, pr, pPupil); canvas.drawCircle(e2x, e2y, pr, pPupil)
    }

    private fun drawDpad(canvas: Canvas) {
        listOf(
            rcUp to "▲", rcLeft to "◀", rcDown to "▼", rcRight to "▶"
        ).forEach { (rc, lbl) ->
            canvas.drawRoundRect(rc, 18f, 18f, pBtnBg)
            // pBorder is thinned for the buttons and reset to 2 afterwards, because drawGrid uses
            // the same paint for the grid border.
            pBorder.strokeWidth = 1.5f
            canvas.drawRoundRect(rc, 18f, 18f, pBorder)
            pShine.alpha = 30
            canvas.drawRoundRect(rc.left + 2f, rc.top + 2f, rc.right - 2f, rc.top + rc.height() * 0.45f, 18f, 18f, pShine)
            pBtnText.textSize = rc.height() * 0.46f
            canvas.drawText(lbl, rc.centerX(), rc.centerY() + pBtnText.textSize * 0.36f, pBtnText)
        }
        pBorder.strokeWidth = 2f
    }

    private fun drawOverlay(canvas: Canvas, s: Snap) {
        // A translucent black layer dims the whole frame under the text.
        canvas.drawRect(0f, 0f, sw, sh, pOverlay)
        pTitle.textSize = sh * 0.07f
        val title = when (s.state) {
            State.IDLE -> "贪  吃  蛇"
            State.PAUSED -> "已  暂  停"
            else -> "游  戏  结  束"
        }
        canvas.drawText(title, sw / 2f, sh * 0.36f, pTitle)

        pLabel.textSize = sh * 0.028f
        val sub = when (s.state) {
            State.PAUSED -> "点击任意处继续"
            State.IDLE -> "点击开始"
            else -> "得分 ${s.score}  最高 ${s.best}"
        }
        canvas.drawText(sub, sw / 2f, sh * 0.46f, pLabel)

        // No start button is drawn while paused, since handleUp resumes on a release anywhere.
        if (s.state != State.PAUSED) {
            canvas.drawRoundRect(rcStart, 24f, 24f, pGreen)
            pShine.alpha = 50
            canvas.drawRoundRect(rcStart.left + 2f, rcStart.top + 2f, rcStart.right - 2f, rcStart.centerY(), 24f, 24f, pShine)
            pBtnText.textSize = sh * 0.032f
            val btn = if (s.state == State.IDLE) "开始游戏" else "再来一局"
            canvas.drawText(btn, rcStart.centerX(), rcStart.centerY() + pBtnText.textSize * 0.36f, pBtnText)
        }
    }

    // ── 触摸交互 ──
    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { tX = e.x; tY = e.y }
            MotionEvent.ACTION_UP -> handleUp(e)
        }
        // Returning true consumes ACTION_DOWN, which is needed for the later ACTION_UP to arrive.
        return true
    }

    /**
     * A release counts as a tap when it lands less than 30 px from where it went down.
     */
    private fun handleUp(e: MotionEvent) {
        val dx = e.x - tX; val dy = e.y - tY
        val totalDist = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        val wasTap = totalDist < 30f

        // When the game is not running, back wins first. Then any release resumes a paused game.
        // In IDLE or OVER, a tap anywhere or a release on the start button starts a new game, and
        // other drags are ignored.
        if (state != State.RUNNING) {
            when {
                rcBack.contains(e.x, e.y) -> {
                    (context as? SnakeActivity)?.finish(); return
                }
                state == State.PAUSED -> { togglePause(); return }
                rcStart.contains(e.x, e.y) || wasTap -> { startGame(); return }
            }
            return
        }

        when {
            // While running, back and pause need a tap. A d-pad release inside its rect turns even
            // after a drag. Outside the buttons, a drag over 50 px turns along its larger axis,
            // with y growing downward. Example: dx 80, dy -20 turns RIGHT. A drag between 30 and
            // 50 px does nothing.
            rcBack.contains(e.x, e.y) && wasTap -> (context as? SnakeActivity)?.finish()
            rcPause.contains(e.x, e.y) && wasTap -> togglePause()
            rcUp.contains(e.x, e.y) -> setDir(UP)
            rcDown.contains(e.x, e.y) -> setDir(DOWN)
            rcLeft.contains(e.x, e.y) -> setDir(LEFT)
            rcRight.contains(e.x, e.y) -> setDir(RIGHT)
            totalDist > 50f -> {
                if (abs(dx) > abs(dy)) setDir(if (dx > 0) RIGHT else LEFT)
                else setDir(if (dy > 0) DOWN else UP)
            }
        }
    }
}
