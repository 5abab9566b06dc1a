/*
 * Runs a brick-breaker game on a SurfaceView, sizing everything as fractions of the surface width
 * and height captured in surfaceChanged. The surface callbacks start and stop a
 * BrickBreakerThread. tick advances one frame: the paddle follows the finger, the combo ages, and
 * power-ups, particles and balls move and collide, then lost balls cost lives and a cleared board
 * marks a win. render copies the shared lists and fields into a Snap while holding the same lock
 * that tick, startGame and the level advance in onTouchEvent hold, then draws from that copy.
 * onTouchEvent steers the paddle through touchX and turns short taps into pause, back, start or
 * next-level actions depending on state, and the best score is loaded from SharedPreferences at
 * construction and saved on game over or level clear.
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
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * 弹球打砖块 Canvas 游戏引擎
 *
 * 功能：
 *  - 多球物理反弹（墙壁、板子角度、砖块碰撞）
 *  - 砖块 HP 分层：1击/2击/3击三种砖块
 *  - Combo 连击系统：时间窗口内连续击碎砖块
 *  - 砖块击碎粒子特效
 *  - 关卡系统：全清才推进，并提高难度
 *  - 道具系统：加宽板子、多球、球加速
 *  - 触摸左右滑动控制板子
 *  - 点击暂停/继续
 *  - 最高分持久化
 */
class BrickBreakerView(context: Context) : SurfaceView(context), SurfaceHolder.Callback {

    // ── 状态 ──────────────────────────────────────────────────────────────────
    enum class State { IDLE, READY, RUNNING, PAUSED, WIN, OVER }

    /**
     * type 0, 1 or 2 picks multi-ball, wider paddle or faster balls in applyPowerUp and the colour
     * and label in drawPowerUps; y grows by vy every running tick until the paddle catches it or
     * it falls below the surface.
     */
    data class PowerUp(var x: Float, var y: Float, var vy: Float, val type: Int, var alive: Boolean = true)

    // ── 游戏状态 ──────────────────────────────────────────────────────────────
    @Volatile var state          = State.IDLE
    /**
     * Each brick hit adds 10 × (colorIdx + 1) × combo, so a chain raises the value of every later
     * hit.
     */
    @Volatile var score          = 0L
    /**
     * Loaded from the "bestBrick" preference in init and written back whenever score beats it at
     * game over or level clear.
     */
    @Volatile var best           = 0L
    @Volatile var lives          = 3
    @Volatile var level          = 1
    /**
     * Counts hits since comboTimer last ran out; drawCombo shows a banner once it reaches 3.
     */
    @Volatile var combo          = 0
    /**
     * Set to 90 on every hit and lowered by 1 per running tick, so the combo resets on the first
     * tick after 90 ticks without a hit.
     */
    @Volatile var comboTimer     = 0f
    /**
     * Surface width and height from surfaceChanged; they stay 0 until then, and render draws
     * nothing while sw is 0.
     */
    var sw = 0f; var sh = 0f

    // 板子
    @Volatile var padX           = 0f
    /**
     * padX is the paddle centre and padW its full width, so its edges are padX ± padW / 2 in both
     * collision and drawing.
     */
    @Volatile var padY           = 0f   // 固定 Y 坐标
    @Volatile var padW           = 0f   // 板子宽度
    @Volatile var padH           = 0f
    /**
     * Rebuilt in calcLayout and after the widen power-up so the gradient spans the paddle's
     * current extent.
     */
    private var padGradient: LinearGradient? = null

    // 游戏对象
    val lock = Any()
    val bricks = mutableListOf<Brick>()
    val balls  = mutableListOf<Ball>()
    val particles = mutableListOf<Particle>()
    val powerUps  = mutableListOf<PowerUp>()

    // 触摸位置
    private var touchX = -1f

    // ── 画笔 ─────────────────────────────────────────────────────────────────
    private val pBg          = Paint().apply { color = 0xFF050B14.toInt() }
    private val pBrick       = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pBrickDark   = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pBrickHit    = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val pShine       = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; alpha = 50 }
    private val pBall        = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pBallGlow    = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pPad         = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pPadShine    = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; alpha = 60 }
    private val pParticle    = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pTitle       = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    private val pLabel       = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF8B949E.toInt(); textAlign = Paint.Align.CENTER
    }
    private val pValue       = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    private val pOverlay     = Paint().apply { color = 0xCC000000.toInt() }
    private val pGreen       = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF238636.toInt() }
    private val pBtnText     = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    private val pHp          = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    private val pCombo       = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFD600.toInt(); textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    private val pPowerUp     = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pLife        = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFF5252.toInt() }

    /**
     * Hit areas for the back label and the overlay button, positioned in calcLayout and tested in
     * onTouchEvent.
     */
    val rcBack   = RectF()
    val rcStart  = RectF()
    // 按下位置，用于区分点击与拖动
    private var lastTouchX = -1f

    private var thread: BrickBreakerThread? = null
    private val prefs: SharedPreferences

    /**
     * A level always holds BRICK_COLS × BRICK_ROWS = 48 bricks.
     */
    companion object {
        const val BRICK_COLS = 8
        const val BRICK_ROWS = 6

        // 砖块颜色（按 colorIdx 取色）
        private val BRICK_COLORS = intArrayOf(
            0xFFFF5252.toInt(), 0xFFFF9100.toInt(), 0xFFFFD600.toInt(),
            0xFF00E676.toInt(), 0xFF00B0FF.toInt(), 0xFFEA80FC.toInt()
        )
        /**
         * Paired by index with BRICK_COLORS to draw the lower band of each brick; colorIdx is
         * always 0..5 from buildLevel.
         */
        private val BRICK_DARK_COLORS = intArrayOf(
            0xFF901000.toInt(), 0xFF904000.toInt(), 0xFF907000.toInt(),
            0xFF007030.toInt(), 0xFF005090.toInt(), 0xFF602080.toInt()
        )
    }

    /**
     * Reading best here means the HUD shows the stored record before any game is played.
     */
    init {
        prefs = context.getSharedPreferences("brickbreaker", Context.MODE_PRIVATE)
        holder.addCallback(this)
        best = prefs.getLong("bestBrick", 0L)
    }

    // ── SurfaceHolder ─────────────────────────────────────────────────────────
    override fun surfaceCreated(h: SurfaceHolder) {
        // A new thread is made on every surface creation, because surfaceDestroyed stops the old
        // one and drops the reference.
        val t = BrickBreakerThread(h, this)
        t.running = true
        t.start()
        thread = t
    }
    /**
     * calcLayout recentres the paddle and resets its width on every size change, including during
     * a game.
     */
    override fun surfaceChanged(h: SurfaceHolder, fmt: Int, w: Int, ht: Int) {
        sw = w.toFloat(); sh = ht.toFloat(); calcLayout()
    }
    override fun surfaceDestroyed(h: SurfaceHolder) {
        // Clears running so the thread can leave its loop, then waits up to one second;
        // interruption or other exceptions from join are ignored.
        thread?.let { it.running = false; try { it.join(1000) } catch (e: Exception) {} }
        thread = null
    }

    /**
     * Only a running game is paused, so an overlay state such as OVER or WIN is left as it is.
     */
    fun onActivityPause() { synchronized(lock) { if (state == State.RUNNING) state = State.PAUSED } }

    /**
     * On a 1080 × 2340 surface: padW = 280.8, padH ≈ 51.5, padY ≈ 2059.2, and rcStart is 594 wide,
     * 187.2 tall, starting at y = 1216.8.
     */
    private fun calcLayout() {
        padW = sw * 0.26f
        padH = sh * 0.022f
        padX = sw / 2f
        padY = sh * 0.88f
        rcBack.set(12f, 12f, 120f, 64f)
        val bw = sw * 0.55f; val bh = sh * 0.08f
        rcStart.set((sw - bw) / 2f, sh * 0.52f, (sw + bw) / 2f, sh * 0.52f + bh)
        padGradient = LinearGradient(padX - padW / 2, padY, padX + padW / 2, padY,
            0xFF58A6FF.toInt(), 0xFF3FB950.toInt(), Shader.TileMode.CLAMP)
        pPad.shader = padGradient
    }

    // ── 游戏初始化 ────────────────────────────────────────────────────────────
    fun startGame() {
        // Resets score, lives and level as well as the board, unlike the next-level path in
        // onTouchEvent, which keeps them.
        synchronized(lock) {
            bricks.clear(); balls.clear(); particles.clear(); powerUps.clear()
            score = 0L; lives = 3; level = 1; combo = 0; comboTimer = 0f
            padX = sw / 2f; padW = sw * 0.26f
            buildLevel(level)
            val ballR = sh * 0.014f
            // The ball starts centred, 2 px above the paddle top, moving up and slightly right,
            // with a radius of 1.4% of the height.
            balls.add(Ball(sw / 2f, padY - padH / 2 - ballR - 2f, sw * 0.003f, -sh * 0.012f, ballR))
            state = State.RUNNING
        }
    }

    private fun buildLevel(lv: Int) {
        // The 8 columns share 96% of the width, leaving 2% margins; at width 1080 each cell is
        // 129.6 wide and the drawn brick 124.2 after the 5.4 gap.
        val brickW = (sw - sw * 0.04f) / BRICK_COLS
        val brickH = sh * 0.048f
        val gapX   = sw * 0.005f
        val gapY   = sh * 0.008f
        val topOff = sh * 0.12f
        for (row in 0 until BRICK_ROWS) {
            for (col in 0 until BRICK_COLS) {
                // First match wins: level 2 hardens only row 0 to 2 hits, levels 3–4 make rows 0–1
                // take 2 hits, and level 5 onward makes them take 3; all other rows take 1.
                val hp = when {
                    lv >= 5 && row < 2 -> 3   // 高层砖块更硬
                    lv >= 3 && row < 2 -> 2
                    lv >= 2 && row == 0 -> 2
                    else -> 1
                }
                // Colours shift diagonally and rotate with the level; row 1, column 2 on level 1
                // gives (1 + 2 + 1) % 6 = 4.
                val ci = (row + col + lv) % BRICK_COLORS.size
                bricks.add(Brick(
                    x = sw * 0.02f + col * brickW + gapX / 2,
                    y = topOff + row * (brickH + gapY),
                    w = brickW - gapX, h = brickH,
                    hp = hp, colorIdx = ci
                ))
            }
        }
    }

    /**
     * Only swaps RUNNING and PAUSED; any other state is kept unchanged.
     */
    fun togglePause() {
        synchronized(lock) {
            state = when (state) {
                State.RUNNING -> State.PAUSED
                State.PAUSED  -> State.RUNNING
                else          -> state
            }
        }
    }

    // ── Game Tick ─────────────────────────────────────────────────────────────
    fun tick() {
        synchronized(lock) {
            // Nothing moves outside RUNNING, so a pause or an overlay freezes the board as drawn.
            if (state != State.RUNNING) return
            // 板子跟随触摸
            if (touchX > 0f) {
                // touchX is -1 when no finger is down; the clamp keeps the paddle 8 px from each
                // side wall.
                padX = touchX.coerceIn(padW / 2 + 8f, sw - padW / 2 - 8f)
            }
            // 连击计时
            if (comboTimer > 0) comboTimer--
            else if (comboTimer <= 0) combo = 0

            // 道具下落
            val puIt = powerUps.iterator()
            while (puIt.hasNext()) {
                val p = puIt.next()
                p.y += p.vy
                // Catch radius is 2% of the height, slightly smaller than the 2.2% radius
                // drawPowerUps draws.
                val pr = sh * 0.02f
                // 捡取
                if (p.y + pr >= padY - padH / 2 && p.y <= padY + padH / 2 &&
                    p.x >= padX - padW / 2 && p.x <= padX + padW / 2) {
                    // Removing through the iterator keeps the loop valid, and continue skips the
                    // off-screen check for a caught power-up.
                    applyPowerUp(p.type); puIt.remove(); continue
                }
                if (p.y > sh) puIt.remove()
            }
            // 粒子
            val pit = particles.iterator()
            while (pit.hasNext()) {
                val p = pit.next()
                // Gravity adds 0.15 to vy each tick, and life falls from 1 to 0 in about 29 ticks
                // (1 / 0.035 ≈ 28.6).
                p.x += p.vx; p.y += p.vy; p.vy += 0.15f; p.life -= 0.035f
                if (p.life <= 0) pit.remove()
            }
            // 砖块动画
            for (b in bricks) if (b.hitAnim > 0f) b.hitAnim -= 0.1f

            // 球
            val toRemove = mutableListOf<Ball>()
            // Lost balls are collected and removed after the loop because removing from balls
            // while iterating it would throw.
            for (ball in balls) updateBall(ball, toRemove)
            for (b in toRemove) balls.remove(b)

            // 球全丢
            if (balls.isEmpty()) {
                lives--
                if (lives <= 0) {
                    state = State.OVER
                    if (score > best) { best = score; prefs.edit().putLong("bestBrick", best).apply() }
                } else {
                    val ballR = sh * 0.014f
                    // The replacement ball starts above the paddle's current position, with a
                    // random horizontal direction.
                    balls.add(Ball(padX, padY - padH / 2 - ballR - 2f,
                        sw * 0.003f * (if (Random.nextBoolean()) 1 else -1), -sh * 0.012f, ballR))
                }
            }

            // 全清砖块 → 下一关
            if (bricks.none { it.alive }) {
                level++; state = State.WIN
                if (score > best) { best = score; prefs.edit().putLong("bestBrick", best).apply() }
            }
        }
    }

    private fun updateBall(ball: Ball, toRemove: MutableList<Ball>) {
        // Each tick moves the ball in three thirds and checks walls, paddle and bricks after each
        // one, so a fast ball is less likely to skip past a thin brick or the paddle.
        val steps = 3  // 子步碰撞
        repeat(steps) {
            ball.x += ball.vx / steps; ball.y += ball.vy / steps
            // 左右墙
            if (ball.x - ball.r < 0)   { ball.x = ball.r;           ball.vx =  Math.abs(ball.vx) }
            if (ball.x + ball.r > sw)  { ball.x = sw - ball.r;      ball.vx = -Math.abs(ball.vx) }
            // 上墙（砖块区域上方）
            if (ball.y - ball.r < sh * 0.07f) { ball.y = sh*0.07f + ball.r; ball.vy = Math.abs(ball.vy) }
            // 底部（失球）
            if (ball.y - ball.r > sh) { toRemove.add(ball); return }
            // 板子碰撞
            val padL = padX - padW / 2; val padR = padX + padW / 2
            val padTop = padY - padH / 2; val padBot = padY + padH / 2
            // Requiring downward motion stops the ball from being bounced again while it is still
            // inside the paddle on its way up.
            if (ball.vy > 0 && ball.y + ball.r >= padTop && ball.y - ball.r <= padBot &&
                ball.x >= padL - ball.r && ball.x <= padR + ball.r) {
                // 根据击打位置调整角度
                val hitRatio = ((ball.x - padX) / (padW / 2)).coerceIn(-1f, 1f)
                val angle = Math.PI / 2 + hitRatio * Math.PI / 3  // 30°~150°
                val speed = Math.hypot(ball.vx.toDouble(), ball.vy.toDouble()).toFloat()
                ball.vx = (cos(angle) * speed).toFloat()
                // Within 30°–150°, sin is at least 0.5, so the new velocity keeps the old speed
                // and always points up.
                ball.vy = -(speed * sin(angle).toFloat().coerceAtLeast(0.4f))
                // Placing the ball on the paddle top keeps the next substep from detecting the
                // same contact.
                ball.y = padTop - ball.r
            }
            // 砖块碰撞
            val aliveBricks = bricks.filter { it.alive }
            for (brick in aliveBricks) {
                if (ball.x + ball.r < brick.x || ball.x - ball.r > brick.x + brick.w) continue
                if (ball.y + ball.r < brick.y || ball.y - ball.r > brick.y + brick.h) continue
                // 确定碰撞方向
                val overL = ball.x + ball.r - brick.x
                val overR = brick.x + brick.w - (ball.x - ball.r)
                val overT = ball.y + ball.r - brick.y
                val overB = brick.y + brick.h - (ball.y - ball.r)
                val minOver = minOf(overL, overR, overT, overB)
                if (minOver == overL) {
                    ball.vx = -Math.abs(ball.vx)
                    ball.x  = brick.x - ball.r
                } else if (minOver == overR) {
                    ball.vx = Math.abs(ball.vx)
                    ball.x  = brick.x + brick.w + ball.r
                } else if (minOver == overT) {
                    ball.vy = -Math.abs(ball.vy)
                    ball.y  = brick.y - ball.r
                } else {
                    ball.vy = Math.abs(ball.vy)
                    ball.y  = brick.y + brick.h + ball.r
                }
                brick.hp--
                brick.hitAnim = 1f
                combo++; comboTimer = 90f
                // Example: colorIdx 2 with combo 3 gives 10 × 3 × 3 = 90 points.
                val pts = 10L * (brick.colorIdx + 1) * combo
                score += pts
                if (brick.hp <= 0) {
                    brick.alive = false
                    spawnParticles(brick.x + brick.w / 2, brick.y + brick.h / 2, BRICK_COLORS[brick.colorIdx])
                    // 随机道具
                    if (Random.nextFloat() < 0.12f) {
                        val fallSpeed = sh * 0.004f
                        powerUps.add(PowerUp(brick.x + brick.w / 2, brick.y + brick.h / 2, fallSpeed,
                            Random.nextInt(3)))
                    }
                }
            }
        }
        // 速度上限
        val maxSpd = sh * 0.018f; val minSpd = sh * 0.008f
        val spd = Math.hypot(ball.vx.toDouble(), ball.vy.toDouble()).toFloat()
        if (spd > maxSpd) { ball.vx = ball.vx / spd * maxSpd; ball.vy = ball.vy / spd * maxSpd }
        // The minimum only lifts vy, and only while the ball moves up.
        if (spd < minSpd && ball.vy < 0) ball.vy = -minSpd
    }

    private fun applyPowerUp(type: Int) {
        when (type) {
            0 -> { // 多球
                // Copies the first ball mirrored horizontally; with no ball present nothing is
                // added.
                val src = balls.firstOrNull() ?: return
                balls.add(Ball(src.x, src.y, src.vx * -1.1f, src.vy * 0.9f, src.r))
            }
            1 -> { // 加宽板
                // Each pickup grows the paddle by 30% up to half the width: 280.8 → 365.0 → 474.6
                // → 540 on a 1080-wide surface.
                padW = (padW * 1.3f).coerceAtMost(sw * 0.5f)
                padGradient = LinearGradient(padX - padW / 2, padY, padX + padW / 2, padY,
                    0xFF58A6FF.toInt(), 0xFF3FB950.toInt(), Shader.TileMode.CLAMP)
                pPad.shader = padGradient
            }
            2 -> { // 球加速
                // Only the vertical component is scaled, and the cap in updateBall then limits the
                // resulting speed.
                for (b in balls) { b.vy *= 1.2f }
            }
        }
    }

    private fun spawnParticles(cx: Float, cy: Float, color: Int) {
        // Fourteen particles burst in random directions with a slight upward bias of 0.3% of the
        // height, and each has a random size.
        repeat(14) {
            val angle = Random.nextFloat() * 2 * PI.toFloat()
            val spd   = Random.nextFloat() * sh * 0.008f + sh * 0.002f
            particles.add(Particle(cx, cy,
                cos(angle) * spd, sin(angle) * spd - sh * 0.003f,
                1f, color, Random.nextFloat() * sh * 0.008f + sh * 0.003f))
        }
    }

    // ── Render ────────────────────────────────────────────────────────────────
    fun render(canvas: Canvas) {
        if (sw == 0f) return
        canvas.drawRect(0f, 0f, sw, sh, pBg)

        // Copying under the lock keeps the lists stable while drawing; the ArrayList copies hold
        // the same element objects, not clones.
        val snap = synchronized(lock) { Snap(ArrayList(bricks), ArrayList(balls), ArrayList(particles),
            ArrayList(powerUps), padX, padW, score, best, lives, level, combo, state) }

        // Later calls paint on top, so the overlay drawn last covers everything when the game is
        // not running.
        drawHud(canvas, snap)
        drawBricks(canvas, snap)
        drawPad(canvas, snap)
        drawBalls(canvas, snap)
        drawParticles(canvas, snap)
        drawPowerUps(canvas, snap)
        if (snap.combo >= 3) drawCombo(canvas, snap)
        if (snap.state != State.RUNNING) drawOverlay(canvas, snap)
    }

    private data class Snap(
        val bricks: List<Brick>, val balls: List<Ball>, val particles: List<Particle>,
        val powerUps: List<PowerUp>,
        val padX: Float, val padW: Float,
        val score: Long, val best: Long, val lives: Int, val level: Int, val combo: Int,
        val state: State
    )

    private fun drawHud(canvas: Canvas, s: Snap) {
        pLabel.textSize = sh * 0.021f
        canvas.drawText("◀ 返回", rcBack.centerX(), rcBack.centerY() + pLabel.textSize * 0.4f, pLabel)
        pValue.textSize = sh * 0.025f
        canvas.drawText("得分 ${s.score}", sw / 2f, sh * 0.042f, pValue)
        pLabel.textSize = sh * 0.020f
        canvas.drawText("最高 ${s.best}  关卡 ${s.level}", sw / 2f, sh * 0.065f, pLabel)
        // 生命
        val lifeSz = sh * 0.025f
        /**
         * Always three life slots, drawn right to left, with lost ones dimmed to alpha 60.
         */
        for (i in 0 until 3) {
            pLife.alpha = if (i < s.lives) 255 else 60
            canvas.drawCircle(sw - 16f - i * (lifeSz + 6) - lifeSz / 2, sh * 0.038f, lifeSz / 2, pLife)
        }
    }

    private fun drawBricks(canvas: Canvas, s: Snap) {
        val br = sh * 0.008f  // 圆角
        s.bricks.filter { it.alive }.forEach { b ->
            pBrick.color = BRICK_COLORS[b.colorIdx]
            pBrickDark.color = BRICK_DARK_COLORS[b.colorIdx]
            // 主色
            val rc = RectF(b.x, b.y, b.x + b.w, b.y + b.h)
            if (b.hitAnim > 0f) {
                // While hitAnim is above 0, a white flash fading from alpha 220 replaces the
                // normal colours.
                pBrickHit.alpha = (b.hitAnim * 220).toInt()
                canvas.drawRoundRect(rc, br, br, pBrickHit)
            } else {
                canvas.drawRoundRect(rc, br, br, pBrick)
                // 底部暗色带
                val darkRc = RectF(b.x, b.y + b.h * 0.6f, b.x + b.w, b.y + b.h)
                canvas.drawRoundRect(darkRc, br, br, pBrickDark)
                // 高光
                pShine.alpha = 55
                canvas.drawRoundRect(RectF(b.x + 2, b.y + 2, b.x + b.w - 2, b.y + b.h * 0.42f), br, br, pShine)
            }
            // HP 数字
            if (b.hp > 1) {
                pHp.textSize = b.h * 0.52f
                canvas.drawText("${b.hp}", b.x + b.w / 2, b.y + b.h / 2 + pHp.textSize * 0.35f, pHp)
            }
        }
    }

    private fun drawPad(canvas: Canvas, s: Snap) {
        val left = s.padX - s.padW / 2; val right = s.padX + s.padW / 2
        // Height and vertical position come from the live fields, not the snapshot; the gradient
        // is rebuilt each frame so it spans the paddle's current edges.
        val top  = padY - padH / 2;     val bot   = padY + padH / 2
        val cr   = padH * 0.5f
        pPad.shader = LinearGradient(left, padY, right, padY,
            0xFF58A6FF.toInt(), 0xFF3FB950.toInt(), Shader.TileMode.CLAMP)
        canvas.drawRoundRect(left, top, right, bot, cr, cr, pPad)
        pPadShine.alpha = 80
        canvas.drawRoundRect(left + 2, top + 2, right - 2, padY, cr, cr, pPadShine)
    }

    private fun drawBalls(canvas: Canvas, s: Snap) {
        for (b in s.balls) {
            // Two translucent halos, at 2.2× and 1.5× the radius, sit beneath the solid white
            // ball.
            pBallGlow.color = 0x3058A6FF
            canvas.drawCircle(b.x, b.y, b.r * 2.2f, pBallGlow)
            pBallGlow.color = 0x6058A6FF
            canvas.drawCircle(b.x, b.y, b.r * 1.5f, pBallGlow)
            pBall.color = Color.WHITE
            canvas.drawCircle(b.x, b.y, b.r, pBall)
            pShine.alpha = 120
            canvas.drawCircle(b.x - b.r * 0.28f, b.y - b.r * 0.28f, b.r * 0.35f, pShine)
        }
    }

    private fun drawParticles(canvas: Canvas, s: Snap) {
        for (p in s.particles) {
            // Alpha and radius both shrink with life, so particles fade and shrink together.
            pParticle.color = p.color; pParticle.alpha = (255 * p.life).toInt()
            canvas.drawCircle(p.x, p.y, p.size * p.life, pParticle)
        }
    }

    private fun drawPowerUps(canvas: Canvas, s: Snap) {
        val pr = sh * 0.022f
        for (p in s.powerUps) {
            pPowerUp.color = when (p.type) {
                0 -> 0xFF00E5FF.toInt()
                1 -> 0xFF76FF03.toInt()
                else -> 0xFFFFD740.toInt()
            }
            canvas.drawCircle(p.x, p.y, pr, pPowerUp)
            pHp.textSize = pr * 1.3f
            val lbl = when (p.type) { 0 -> "●●"; 1 -> "↔"; else -> "⚡" }
            canvas.drawText(lbl, p.x, p.y + pr * 1.3f * 0.36f, pHp)
        }
    }

    private fun drawCombo(canvas: Canvas, s: Snap) {
        // Drawn only when combo is 3 or more, just above the paddle.
        pCombo.textSize = sh * 0.042f; pCombo.alpha = 220
        canvas.drawText("COMBO ×${s.combo}!", sw / 2f, sh * 0.80f, pCombo)
    }

    private fun drawOverlay(canvas: Canvas, s: Snap) {
        canvas.drawRect(0f, 0f, sw, sh, pOverlay)
        pTitle.textSize = sh * 0.065f
        val title = when (s.state) {
            State.IDLE    -> "弹  球  打  砖"
            State.PAUSED  -> "已  暂  停"
            State.WIN     -> "🎉 过关!"
            else          -> "游  戏  结  束"
        }
        canvas.drawText(title, sw / 2f, sh * 0.36f, pTitle)
        pLabel.textSize = sh * 0.026f
        val sub = when (s.state) {
            State.IDLE    -> "左右滑动控制挡板"
            State.PAUSED  -> "点击任意处继续"
            State.WIN     -> "得分 ${s.score}  准备下一关"
            else          -> "得分 ${s.score}  最高 ${s.best}"
        }
        canvas.drawText(sub, sw / 2f, sh * 0.46f, pLabel)
        // A paused game shows no button; a release anywhere resumes it.
        if (s.state != State.PAUSED) {
            canvas.drawRoundRect(rcStart, 24f, 24f, pGreen)
            pBtnText.textSize = sh * 0.03f
            val btn = when (s.state) { State.IDLE -> "开始游戏"; State.WIN -> "下一关"; else -> "再来一局" }
            canvas.drawText(btn, rcStart.centerX(), rcStart.centerY() + pBtnText.textSize * 0.38f, pBtnText)
        }
    }

    // ── Touch ─────────────────────────────────────────────────────────────────
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // ACTION_DOWN records the press position for tap detection; ACTION_MOVE only updates
        // touchX, which tick uses to steer.
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { touchX = e.x; lastTouchX = e.x }
            MotionEvent.ACTION_MOVE -> { touchX = e.x }
            MotionEvent.ACTION_UP   -> {
                // A release counts as a tap when the finger moved less than 30 px horizontally
                // since it went down.
                val ref = if (lastTouchX >= 0) lastTouchX else e.x
                val isTap = Math.abs(e.x - ref) < 30f
                when (state) {
                    State.RUNNING -> {
                        if (rcBack.contains(e.x, e.y) && isTap) {
                            (context as? BrickBreakerActivity)?.finish()
                        } else if (isTap) {
                            togglePause()
                        }
                    }
                    // While paused, any release outside the back area resumes the game, even after
                    // a drag.
                    State.PAUSED -> {
                        if (rcBack.contains(e.x, e.y)) {
                            (context as? BrickBreakerActivity)?.finish()
                        } else togglePause()
                    }
                    else -> {
                        if (rcBack.contains(e.x, e.y)) {
                            (context as? BrickBreakerActivity)?.finish()
                        } else if (rcStart.contains(e.x, e.y) || isTap) {
                            // Rebuilds the board for the level already raised in tick, keeping
                            // score, lives and combo.
                            if (state == State.WIN) {
                                // 下一关
                                synchronized(lock) {
                                    bricks.clear(); balls.clear(); particles.clear(); powerUps.clear()
                                    padX = sw / 2f; padW = sw * 0.26f
                                    buildLevel(level)
                                    val ballR = sh * 0.014f
                                    balls.add(Ball(sw / 2f, padY - padH / 2 - ballR - 2f, sw * 0.003f, -sh * 0.012f, ballR))
                                    state = State.RUNNING
                                }
                            } else startGame()
                        }
                    }
                }
                // Resetting touchX makes tick stop moving the paddle until the next touch.
                touchX = -1f
            }
        }
        // Consuming every event keeps later MOVE and UP events coming to this view.
        return true
    }
}
