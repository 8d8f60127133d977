/*
 * Decides whether the installed version is current, may update or must update, from rules given as
 * pairs of version and since. since is compared with now after adding GRACE_SECONDS, so both are
 * in seconds.
 */
package uk.fennora.tipugpu;

/** The update policy, as plain arithmetic. */
final class Policy {
    /** Update decisions. */
    static final int CURRENT = 0;
    static final int OPTIONAL = 1;
    static final int REQUIRED = 2;

    /** One week. */
    static final long GRACE_SECONDS = 7 * 24 * 60 * 60;

    /**
     * The date by which {@code installed} must have updated: the earliest
     * {@code since} of any rule for a newer version, plus the grace period,
     * or 0 if no rule names a newer version.
     */
    static long deadline(int installed, long[][] rules) {
        long deadline = Long.MAX_VALUE;
        for (long[] rule : rules) {
            // Example: installed 5, rules {4,100}, {6,1000}, {7,500}: the earliest since above
            // version 5 is 500, so the deadline is 500 + 604800 = 605300.
            if (rule[0] > installed) deadline = Math.min(deadline, rule[1]);
        }
        return deadline == Long.MAX_VALUE ? 0 : deadline + GRACE_SECONDS;
    }

    /** No deadline, inside the grace period, or locked out. */
    static int decide(int installed, long[][] rules, long now) {
        long deadline = deadline(installed, rules);
        if (deadline == 0) return CURRENT;
        // At exactly the deadline the answer is still OPTIONAL.
        return now > deadline ? REQUIRED : OPTIONAL;
    }
}
