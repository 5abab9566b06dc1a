/*
 * Creates a TetrisView in onCreate as the full screen content and forwards every onPause to it, so
 * leaving the screen pauses play.
 */
package com.example.addresshelper.games

import android.app.Activity
import android.os.Bundle

class TetrisActivity : Activity() {
    private lateinit var view: TetrisView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        view = TetrisView(this)
        setContentView(view)
    }

    override fun onPause() {
        super.onPause()
        view.onActivityPause()
    }
}
