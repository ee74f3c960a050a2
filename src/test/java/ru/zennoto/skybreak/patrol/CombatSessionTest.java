/*
 * Drives CombatSession without a screen: each test starts or practises a stage, steps it with fly
 * until the phase leaves flight, then checks the phase, upgrade choices, revives and snapshot
 * values. The phase is read as an ordinal from the first snapshot entry, and the score and tick
 * count through CombatSession.wide at entries 24 and 26. The last test runs the same stage twice
 * to show that a run repeats tick for tick.
 */
package ru.zennoto.skybreak.patrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CombatSessionTest {
    private static final CombatSession.Loadout STRONG =
            new CombatSession.Loadout(6, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3);
    private static final CombatSession.Loadout WEAK =
            new CombatSession.Loadout(0, 0, 0, 0, 0, 0, 0, 0, 0);

    private static CombatSession.Phase phase(CombatSession session) {
        // Snapshot entry 0 holds the phase's ordinal, so values() maps it back into the enum.
        return CombatSession.Phase.values()[session.snapshot().get(0)];
    }

    /** Steps until the phase leaves FLYING, reviving while revives remain when asked to. */
    private static CombatSession.Phase fly(CombatSession session, boolean revive) {
        // The 200 000 step cap turns a run that never ends into a failure instead of a hung test.
        for (int tick = 0; tick < 200_000; tick++) {
            CombatSession.Phase phase = phase(session);
            // A successful revive loops back without stepping, so the phase is read again after
            // it.
            if (phase == CombatSession.Phase.REVIVING && revive && session.revive()) continue;
            if (phase != CombatSession.Phase.FLYING && phase != CombatSession.Phase.READY) return phase;
            session.step();
        }
        throw new AssertionError("The run never ended");
    }

    @Test public void aStageEndsWhenTheWaveIsDestroyedOrTheArmourIsGone() {
        try (CombatSession session = new CombatSession()) {
            session.start(1, STRONG);
            // A choice made before any stage has ended is refused.
            assertFalse(session.choose(CombatSession.Upgrade.WEAPONS));
            assertEquals(CombatSession.Phase.UPGRADING, fly(session, false));
            long score = CombatSession.wide(session.snapshot(), 24);
            assertTrue(session.choose(CombatSession.Upgrade.ARMOR));
            assertEquals(CombatSession.Phase.FLYING, phase(session));
            assertFalse(session.skip());
            assertEquals(CombatSession.Phase.UPGRADING, fly(session, false));
            assertTrue(session.skip());
            assertTrue(score > 0);

            session.start(40, WEAK);
            // Even with revives taken until none remain, the weak loadout ends defeated, and
            // afterwards revive reports that nothing is left.
            assertEquals(CombatSession.Phase.DEFEATED, fly(session, true));
            assertFalse(session.revive());
        }
    }

    @Test public void practiceRunsBossStagesOnly() {
        try (CombatSession session = new CombatSession()) {
            assertThrows(IllegalArgumentException.class, () -> session.practice(12));
            session.practice(10);
            assertEquals(CombatSession.Phase.CLEARED, fly(session, false));
        }
    }

    @Test public void aHigherLoadoutRatesHigherAndTheRunRepeats() {
        assertTrue(CombatSession.powerRating(STRONG) > CombatSession.powerRating(WEAK));
        long[] ticks = new long[2];
        for (int run = 0; run < 2; run++) {
            try (CombatSession session = new CombatSession()) {
                session.start(3, STRONG);
                fly(session, false);
                ticks[run] = CombatSession.wide(session.snapshot(), 26);
            }
        }
        assertEquals(ticks[0], ticks[1]);
    }
}
