/*
 * Finds one CharSequence inside another and returns the match's start index, or -1. The
 * five-argument form applies its mask, then either hands a case-sensitive String search to
 * String.indexOf or calls the seven-argument form on the rest of the text. That form clamps start
 * and end into a forward or backward index progression and tests each candidate. It uses
 * regionMatches when both sides are Strings and a character loop otherwise.
 */
package b.p

class StringSearch {

    companion object {
        /**
         * 从[startIndex]开始查找第一个与[string]相等的子串。
         *
         * @param mask 含2时[startIndex]取0，含4时[ignoreCase]取false。
         */
        @JvmStatic
        fun indexOf(
            sequence: CharSequence, string: String, startIndex: Int, ignoreCase: Boolean, mask: Int
        ): Int {
            // Kotlin parameters are read-only, so the mask overrides work on local copies.
            @Suppress("NAME_SHADOWING") var startIndex = startIndex
            @Suppress("NAME_SHADOWING") var ignoreCase = ignoreCase
            // Bit 2 resets startIndex to 0 and bit 4 resets ignoreCase to false, whatever values
            // were passed in.
            if ((mask and 2) != 0) startIndex = 0
            if ((mask and 4) != 0) ignoreCase = false
            // A case-sensitive search in a String uses String.indexOf directly. Every other case
            // uses the general forward search, where mask 16 forces last to false.
            return if (!ignoreCase && sequence is String) {
                // "Hello hello" searched for "hello" from 0 gives 6, since "Hello" differs in
                // case.
                sequence.indexOf(string, startIndex)
            } else {
                // The end is the sequence length, so every index from startIndex on is a
                // candidate.
                indexOf(sequence, string, startIndex, sequence.length, ignoreCase, false, 16)
            }
        }

        /**
         * 在[sequence]中从[startIndex]到[endIndex]查找与[other]相等的子序列，[last]为true时从后向前查找。
         *
         * @param sequence 在此序列中查找的字符序列。
         * @param other 要查找的字符序列。
         * @param startIndex 开始查找的索引。
         * @param endIndex 结束查找的索引。
         * @param ignoreCase true为忽略大小写，false为不忽略大小写。
         * @param mask 含0x10时按[last]为false处理。
         * @return 如果找到符合条件的子序列则返回该子序列第一个字符对应的索引，否则返回-1。
         */
        @JvmStatic
        fun indexOf(
            sequence: CharSequence, other: CharSequence, startIndex: Int, endIndex: Int,
            ignoreCase: Boolean, last: Boolean, mask: Int
        ): Int {
            // Forward search clamps the range to [max(start,0), min(end,length)]. For example,
            // length 5, start -2 and end 9 give 0..5. Backward search steps by -1 from
            // min(start,length-1) down to max(end,0).
            val range = if ((mask and 0x10) != 0 || !last) IntRange(startIndex.coerceAtLeast(0), endIndex.coerceAtMost(sequence.length))
            else IntProgression.fromClosedRange(startIndex.coerceAtMost(sequence.length - 1), endIndex.coerceAtLeast(0), -1)

            val first = range.first
            // A backward example: with length 6, start 9 and end -3 give 5 down to 0. Ignoring
            // case, index 5 fails and 4 matches "BC".
            val step = range.step
            val end = range.last
            if (sequence is String && other is String) {
                @Suppress("NAME_SHADOWING") var first = first
                // One condition covers both directions. An empty range, such as first > end going
                // forward, runs no iterations and returns -1.
                while ((step >= 0 && first <= end) || (step < 0 && first >= end)) {
                    // regionMatches returns false when the region would run past either end, so
                    // candidates near the end need no separate bound check. In "abcABC", "bc"
                    // ignoring case from 2: indexes 2 and 3 fail and 4 matches.
                    if (other.regionMatches(0, sequence, first, other.length, ignoreCase)) return first
                    // Stop at end itself so first is never stepped past the last index of the
                    // range.
                    if (first == end) break
                    first += step
                }
            } else {
                @Suppress("NAME_SHADOWING") var first = first
                while ((step >= 0 && first <= end) || (step < 0 && first >= end)) {
                    val length = other.length
                    // A candidate must start at or after 0 and leave room for the whole of other,
                    // so first <= sequence.length - length.
                    var match = first >= 0 && other.length - length >= 0 && first <= sequence.length - length
                    // 逐个比较字符，忽略大小写时比较大写或小写形式
                    var i = 0
                    while (match && i < length) {
                        val c1 = other[0 + i]; val c2 = sequence[first + i]
                        // Upper and lower forms are both compared because some characters only
                        // agree under one of the two mappings.
                        match = c1 == c2 || ignoreCase && (c1.uppercaseChar() == c2.uppercaseChar() || c1.lowercaseChar() == c2.lowercaseChar())
                        i++
                    }
                    // An empty other matches at once, at the first index of a non-empty range.
                    if (match) return first
                    if (first == end) break
                    first += step
                }
            }
            // Reached for an empty range or when no candidate matched, as "xy" in "abcABC" does.
            return -1
        }
    }
}
