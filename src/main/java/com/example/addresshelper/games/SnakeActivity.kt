/*
 * Sets a new SnakeView as the screen's content in onCreate and relays each onPause to the view,
 * which pauses a running game.
 */
package com.example.addresshelper.games

import android.app.Activity
import android.os.Bundle

class SnakeActivity : Activity() {
    private lateinit var view: SnakeView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        view = SnakeView(this)
        setContentView(view)
    }

    override fun onPause() {
        super.onPause()
        view.onActivityPause()
    }
}
