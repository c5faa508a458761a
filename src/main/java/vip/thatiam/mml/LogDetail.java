/*
 * Builds the row filter that Journal.homeWindow appends to its session query. The entries table
 * has no column that the extension or flag numbers could select on, and nothing gives their bits
 * a meaning, so the filter keeps every row of the session. It adds no bind argument.
 */
package vip.thatiam.mml;

final class LogDetail {
    private LogDetail() { }

    static String sqlPredicate(int requiredExtensions, int visibleFlags) {
        return "1=1";
    }
}
