/*
 * Parses an ISO 8601 period such as "P1Y2M3D" into mutable year, month and day fields, and can
 * scale the result. parseIso8601 matches the text, and parseNumber converts each captured part
 * with the leading sign applied. The fields are written together only after every part has parsed,
 * so a rejected string leaves the earlier values in place. multiplyBy scales all three fields and
 * then calls normalizeMonths, which carries months into years; days are never folded into months.
 */
package purchase

import java.util.regex.Pattern

/**
 * A period of years, months and days parsed from an ISO 8601 period string.
 */
class IsoPeriod {

    var days: Int = 0

    var months: Int = 0

    var years: Int = 0

    /**
     * Matcher.start gives -1 for a group that did not match, so the start check rejects an absent
     * sign group.
     */
    fun isSingleChar(text: CharSequence, start: Int, end: Int, singleChar: Char): Boolean {
        return (start >= 0) && (end == start + 1) && ((text[start]) == singleChar)
    }

    fun normalizeMonths() {
        // Carries whole years out of the month count
        val totalMonth = ((years) * 12) + (months)
        // Integer division truncates toward zero, so 1 year 14 months becomes 2 years 2 months,
        // and -14 months becomes -1 year -2 months.
        val newYears = totalMonth / 12
        val newMonths = totalMonth % 12
        if (newYears != years || newMonths != months) {
            years = newYears
            months = newMonths
        }
    }

    fun multiplyBy(multiplier: Int) {
        days *= multiplier
        months *= multiplier
        years *= multiplier

        normalizeMonths()
    }

    fun parseNumber(text: CharSequence, start: Int, end: Int, negate: Int): Int {
        // A group that did not match has index -1 and counts as 0.
        if (start < 0 || end < 0) {
            return 0
        }
        var valueFormatted = 0
        try {
            val value = Integer.parseInt(text.subSequence(start, end).toString(), 10)
            // negate is 1 or -1. multiplyExact throws on overflow, and that is rethrown as a
            // RuntimeException; a NumberFormatException from parseInt passes on to the caller.
            valueFormatted = Math.multiplyExact(value, negate)
        } catch (e: ArithmeticException) {
            throw RuntimeException("Text cannot be parsed to a Period: " + text + " " + e)
        }
        return valueFormatted
    }



    fun parseIso8601(iso8601string: String) {
        // The pattern takes an optional overall sign, then optional Y, M, W and D parts in that
        // order, each with its own sign, and ignores case.
        val matcher = Pattern.compile("([-+]?)P(?:([-+]?[0-9]+)Y)?(?:([-+]?[0-9]+)M)?(?:([-+]?[0-9]+)W)?"+"(?:([-+]?[0-9]+)D)?", Pattern.CASE_INSENSITIVE).matcher(iso8601string)
        if (!matcher.matches()) {
            throw RuntimeException("Text cannot be parsed to a Period: " + iso8601string)
        }
        var negate = 1

        if (isSingleChar(iso8601string, matcher.start(1), matcher.end(1), '-')) {

            negate = -1
        }
        val yearStart: Int = matcher.start(2)
        val yearEnd: Int = matcher.end(2)
        val monthStart: Int = matcher.start(3)
        val monthEnd: Int = matcher.end(3)
        val weekStart: Int = matcher.start(4)
        val weekEnd: Int = matcher.end(4)
        val dayStart: Int = matcher.start(5)
        val dayEnd: Int  = matcher.end(5)

        // "P" alone matches the pattern but has no part, so it is rejected here.
        if (yearStart < 0 && monthStart < 0 && weekStart < 0 && dayStart < 0) {
            throw RuntimeException("Text cannot be parsed to a Period: " +iso8601string)
        }

        try {
            val y = parseNumber(iso8601string, yearStart, yearEnd, negate)
            val m = parseNumber(iso8601string, monthStart, monthEnd, negate)
            val w = parseNumber(iso8601string, weekStart, weekEnd, negate)
            val d = parseNumber(iso8601string, dayStart, dayEnd, negate)

            // Weeks become days, so "P1Y2W3D" gives 1 year, 0 months and 17 days; "-P1Y-2M" gives
            // -1 year and 2 months.
            val res = Math.addExact(d, Math.multiplyExact(w, 7))

            years = y
            months = m
            days = res


        } catch (e: NumberFormatException) {
            throw RuntimeException("Text cannot be parsed to a Period: " +iso8601string)
        }

    }
}
