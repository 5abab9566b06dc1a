/*
 * Makes a BrickBreakerView the whole screen in onCreate and passes each onPause on to it, so a
 * running game pauses when the screen is left.
 */
package com.example.addresshelper.games

import android.app.Activity
import android.os.Bundle

class BrickBreakerActivity : Activity() {
    private lateinit var view: BrickBreakerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        view = BrickBreakerView(this)
        setContentView(view)
    }

    override fun onPause() {
        super.onPause()
        view.onActivityPause()
    }
}
