package com.altatix.cache

/**
 * A point-in-time report of one cache: its name and kind, how many entries it holds in how many
 * groups, their approximate size in bytes and when entries leave it.
 */
data class CacheReport(
    val name: String,
    val kind: String,
    val entries: Long,
    val approxBytes: Long,
    val groups: Int,
    val evictionPolicy: String,
)
