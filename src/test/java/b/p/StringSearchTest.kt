/*
 * Pins both StringSearch.indexOf overloads on small texts. It covers case rules, mask bits 2, 4
 * and 0x10, range clamping in both directions, empty ranges and absent text.
 */
package b.p

import b.p.StringSearch.Companion.indexOf
import org.junit.Assert.assertEquals
import org.junit.Test

class StringSearchTest {
    @Test
    fun firstMatchFromStartIndexWithTheMasks() {
        assertEquals(6, indexOf("Hello hello", "hello", 0, false, 0))
        assertEquals(0, indexOf("Hello hello", "hello", 0, true, 0))
        assertEquals(6, indexOf("Hello hello", "HELLO", 3, true, 0))
        // 2: from index 0; 4: case counts again.
        assertEquals(0, indexOf("Hello hello", "HELLO", 3, true, 2))
        assertEquals(-1, indexOf("Hello hello", "HELLO", 0, true, 4))
        // A StringBuilder takes the general search even when case counts.
        assertEquals(6, indexOf(StringBuilder("Hello hello"), "hello", 1, false, 0))
        assertEquals(-1, indexOf("Hello hello", "bye", 0, true, 0))
    }

    @Test
    fun rangeSearchForwardAndBackward() {
        // Each range case runs on a String and on a StringBuilder, so the regionMatches path and
        // the character loop must give the same answers.
        for (text in listOf<CharSequence>("abcABC", StringBuilder("abcABC"))) {
            assertEquals(1, indexOf(text, "bc", -2, 9, false, false, 0))
            assertEquals(4, indexOf(text, "bc", 2, 9, true, false, 0))
            // Backward from min(start, length - 1) down to max(end, 0); 0x10 searches forward.
            assertEquals(4, indexOf(text, "bc", 9, -3, true, true, 0))
            assertEquals(1, indexOf(text, "bc", 3, 0, true, true, 0))
            assertEquals(1, indexOf(text, "bc", 0, 9, true, true, 0x10))
            assertEquals(1, indexOf(text, "bc", 9, -3, false, true, 0))
            // Start 4 after end 2 going forward makes an empty range, so the answer is -1 although
            // "bc" is present.
            assertEquals(-1, indexOf(text, "bc", 4, 2, false, false, 0))
            assertEquals(-1, indexOf(text, "xy", 0, 9, true, false, 0))
        }
    }
}
