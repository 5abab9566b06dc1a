/*
 * Mutable motion and life state with a fixed color, kept as a data class.
 */
package com.example.addresshelper.games

data class Particle(var x: Float, var y: Float, var vx: Float, var vy: Float,
                    var life: Float, val color: Int, var size: Float)
