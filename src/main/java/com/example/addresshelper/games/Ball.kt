/*
 * Data class holding five mutable float fields, changed in place.
 */
package com.example.addresshelper.games

data class Ball(var x: Float, var y: Float, var vx: Float, var vy: Float, var r: Float)
