package de.telvedex.ocrlibrary.util

/**
 * Similarity of two strings from 0.0 (nothing in common) to 1.0 (equal, ignoring case): one minus
 * the Levenshtein distance divided by the length of the longer string.
 */
fun similarity(a: String, b: String): Double {
    val s = a.lowercase()
    val t = b.lowercase()
    val longer = maxOf(s.length, t.length)
    // Both strings empty count as equal; this also avoids dividing by zero.
    if (longer == 0) return 1.0
    // costs[j] holds the edit distance between the first i characters of s and the first j of t.
    var costs = IntArray(t.length + 1) { it }
    // "kitten" against "sitting" has distance 3 and longer length 7, giving 4/7 ≈ 0.571.
    for (i in 1..s.length) {
        val next = IntArray(t.length + 1)
        next[0] = i
        for (j in 1..t.length) {
            val change = if (s[i - 1] == t[j - 1]) 0 else 1
            next[j] = minOf(costs[j] + 1, next[j - 1] + 1, costs[j - 1] + change)
        }
        costs = next
    }
    return (longer - costs[t.length]) / longer.toDouble()
}
