package com.syrovex.mapper.data.local

/**
 * Four values in one, as Pair and Triple hold two and three; used for bounding boxes.
 */
data class Quadruple<out A, out B, out C, out D>(
    val first: A,
    val second: B,
    val third: C,
    val fourth: D
)
