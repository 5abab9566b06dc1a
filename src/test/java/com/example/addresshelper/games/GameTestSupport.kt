/*
 * Helpers shared by the game tests: they launch an activity through its full start, report a W by
 * H surface to its view, feed the view touch events and collect the text one frame draws. Tests
 * call launch and then sizedView before any touch, so the view knows its size first.
 */
package com.example.addresshelper.games

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.ViewGroup
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The size in pixels that every test surface is given.
 */
const val W = 1080
const val H = 1920

/** Starts the activity as Android does: created, started and resumed. */
fun <A : Activity> launch(cls: Class<A>): ActivityController<A> = Robolectric.buildActivity(cls).setup()

/** The activity's content view, after the host has reported its surface's size. */
fun ActivityController<out Activity>.sizedView(): SurfaceView {
    // The game view is the first child of the content frame that setContentView fills.
    val v = get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as SurfaceView
    shadowOf(v).fakeSurfaceHolder.emitSurfaceChanged(PixelFormat.RGBA_8888, W, H)
    return v
}

fun SurfaceView.touch(action: Int, x: Float, y: Float) {
    // Down time, event time and meta state are all 0, and the event is recycled once dispatched.
    val e = MotionEvent.obtain(0L, 0L, action, x, y, 0)
    dispatchTouchEvent(e)
    e.recycle()
}

fun SurfaceView.tap(x: Float, y: Float) {
    touch(MotionEvent.ACTION_DOWN, x, y)
    touch(MotionEvent.ACTION_UP, x, y)
}

fun SurfaceView.tap(rc: RectF) = tap(rc.centerX(), rc.centerY())

/**
 * One single move straight to the end point, then the release there.
 */
fun SurfaceView.swipe(x: Float, y: Float, dx: Float, dy: Float) {
    touch(MotionEvent.ACTION_DOWN, x, y)
    touch(MotionEvent.ACTION_MOVE, x + dx, y + dy)
    touch(MotionEvent.ACTION_UP, x + dx, y + dy)
}

/** Every text that one frame draws. */
fun drawnTexts(render: (Canvas) -> Unit): List<String> {
    val texts = mutableListOf<String>()
    // The bitmap is a tenth of the screen; each drawText is recorded instead of drawn, so the
    // texts come back in drawing order.
    render(object : Canvas(Bitmap.createBitmap(W / 10, H / 10, Bitmap.Config.ARGB_8888)) {
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            texts += text
        }
    })
    return texts
}
