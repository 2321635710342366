package tech.jalvalor.core_sdk.core

import androidx.annotation.Keep

/**
 * The ad formats. [a] is the format's label ("Banner", "App Open", ...), which ad unit configs
 * name as their type; [type] reads the same label. Banner and unified formats carry the slot
 * position of a collapsible ad, adaptive ones the width and kind ("inline" or "anchored"), custom
 * ones the size.
 */
@Keep
sealed class AdFormat(val a: String) {
    val type: String get() = a

    data class B(val position: String = "") : AdFormat("Banner")
    data class LB(val position: String = "") : AdFormat("Large Banner")
    object RB : AdFormat("Rectangle Banner")
    object LeB : AdFormat("Leaderboard Banner")
    data class AB(val w: Int, val t: String, val position: String = "") : AdFormat("Adaptive Banner")
    data class CB(val w: Int, val h: Int) : AdFormat("Custom Banner")

    data class U(val position: String = "") : AdFormat("Unified")
    data class LU(val position: String = "") : AdFormat("Large Unified")
    object RU : AdFormat("Rectangle Unified")
    object LeU : AdFormat("Leaderboard Unified")
    data class AU(val w: Int, val t: String, val position: String = "") : AdFormat("Adaptive Unified")
    data class CU(val w: Int, val h: Int) : AdFormat("Custom Unified")

    object AO : AdFormat("App Open")
    object I : AdFormat("Interstitial")
    object R : AdFormat("Rewarded")
    object RI : AdFormat("Rewarded Interstitial")
    object N : AdFormat("Native")
    object FSN : AdFormat("Full Screen Native")
}
