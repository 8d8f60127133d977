/*
 * Checks Policy.deadline and Policy.decide against one fixed table of three pairs.
 */
package uk.fennora.tipugpu;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PolicyTest {
    private final long[][] rules = {{4, 100}, {6, 1000}, {7, 500}};

    @Test
    public void theEarliestNewerReleaseSetsTheDeadline() {
        // Of the pairs above 5, 7 at 500 comes before 6 at 1000, so 500 sets the expected
        // deadline.
        assertEquals(500 + Policy.GRACE_SECONDS, Policy.deadline(5, rules));
        assertEquals(0, Policy.deadline(7, rules));
    }

    @Test
    public void decideIsOptionalUpToTheDeadlineAndRequiredPastIt() {
        assertEquals(Policy.CURRENT, Policy.decide(7, rules, Long.MAX_VALUE));
        assertEquals(Policy.OPTIONAL, Policy.decide(5, rules, 500 + Policy.GRACE_SECONDS));
        // The deadline second itself is still optional; one second past it is required.
        assertEquals(Policy.REQUIRED, Policy.decide(5, rules, 501 + Policy.GRACE_SECONDS));
    }
}
