/*
 * Mutable data class; alive defaults to true and hitAnim to zero.
 */
package com.example.addresshelper.games

data class Brick(var x: Float, var y: Float, var w: Float, var h: Float,
    var hp: Int, val colorIdx: Int, var alive: Boolean = true, var hitAnim: Float = 0f)
