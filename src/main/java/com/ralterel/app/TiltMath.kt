package com.ralterel.app

import kotlin.math.tan

/**
 * 由手机瞄准底部/顶部时的仰角、俯角，算出底部到顶部的【高度】。
 *
 *   高度 = 手机到目标的水平距离 × (tan(顶部角) − tan(底部角))
 *
 * 例：水平距离 8 m，底部 −1°、顶部 36° → 8 × (tan36°+tan1°) ≈ 5.95 m。
 *
 * 角度单位：度（不是百分比）。正值 = 仰角（向上看），负值 = 俯角（向下看）。
 * 传入的距离已经是水平距离，所以不再乘 cos(仰角)。
 *
 * 纯数学，没有任何传感器依赖。
 */
object TiltMath {

    /**
     * distanceM must already be horizontal. Angles near ±90° make tan, and so the height, grow
     * very large.
     */
    fun heightM(distanceM: Double, topDeg: Double, baseDeg: Double): Double {
        val alpha = Math.toRadians(topDeg)
        val beta = Math.toRadians(baseDeg)
        // A negative base angle has a negative tan, so subtracting it adds the part of the height
        // below eye level.
        return distanceM * (tan(alpha) - tan(beta))
    }
}
