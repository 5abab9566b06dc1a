/*
 * Builds a Game2048View in onCreate as the only content of the screen and hands every onPause to
 * it, so a running game pauses.
 */
package com.example.addresshelper.games

import android.app.Activity
import android.os.Bundle

class Game2048Activity : Activity() {
    private lateinit var view: Game2048View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        view = Game2048View(this)
        setContentView(view)
    }

    override fun onPause() {
        super.onPause()
        view.onActivityPause()
    }
}
