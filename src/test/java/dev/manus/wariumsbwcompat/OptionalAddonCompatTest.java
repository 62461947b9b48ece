/*
 * Checks the data copied for optional add-ons: air-defense and deep-strike verdicts written at
 * spawn, one-time extension of the air-defense whitelist, jamming levels by distance from a jammer
 * block, and the steering of jammed guided projectiles.
 */
package dev.manus.wariumsbwcompat;

import static dev.manus.wariumsbwcompat.TestServer.flag;
import static dev.manus.wariumsbwcompat.TestServer.number;
import static dev.manus.wariumsbwcompat.TestServer.string;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

class OptionalAddonCompatTest {
    private static final TestServer test = new TestServer(null);

    @Test
    void airDefenseAndDeepStrikeVerdictsAreCopied() {
        Entity hunter = test.summon("crusty_chunks:hunter 0 100 0");
        Entity rocket = test.summon("crusty_chunks:rocket 0 90 0 projectile 1 0 0");
        Entity worker = test.summon("crusty_chunks:worker 0 64 0");
        assertTrue(flag(hunter, "optional.air_defense.air_target"));
        assertFalse(flag(hunter, "optional.air_defense.interceptable"));
        assertTrue(flag(hunter, "optional.deepstrike.aircraft"));
        assertTrue(flag(hunter, "optional.deepstrike.target"));
        // The deep-strike kind is numeric: 1.0 for the air unit, 2.0 for the rocket, 0.0 for the
        // ground worker.
        assertEquals(1.0, number(hunter, "optional.deepstrike.kind"));
        assertTrue(flag(hunter, "optional.deepstrike.compat_candidate"));
        assertTrue(flag(rocket, "optional.air_defense.interceptable"));
        assertFalse(flag(rocket, "optional.deepstrike.aircraft"));
        assertEquals(2.0, number(rocket, "optional.deepstrike.kind"));
        assertEquals(0.0, number(worker, "optional.deepstrike.kind"));
        assertFalse(flag(worker, "optional.deepstrike.compat_candidate"));
    }

    @Test
    void whitelistIsExtendedOnceOnlyWhenEnabledAndNotEmpty() {
        // With the switch on and an empty whitelist, the scout is not added; entries are appended
        // only when the list already has something.
        CompatConfig.EXTEND_AIR_DEFENSE_WHITELIST.set(true);
        test.summon("crusty_chunks:scout 10 100 0");
        assertEquals("Air defense whitelist: []", test.run("airdefense whitelist list"));

        test.run("airdefense whitelist add minecraft:bat");
        CompatConfig.EXTEND_AIR_DEFENSE_WHITELIST.set(false);
        // With the switch off, the raidscout is not added even though the list now holds the bat.
        test.summon("crusty_chunks:raidscout 10 100 5");
        assertEquals("Air defense whitelist: [minecraft:bat]", test.run("airdefense whitelist list"));

        CompatConfig.EXTEND_AIR_DEFENSE_WHITELIST.set(true);
        // The heli is summoned twice but appears once, the bomb is added, and the ground tank is
        // not, in insertion order.
        test.summon("crusty_chunks:heli 12 100 0");
        test.summon("crusty_chunks:heli 14 100 0");
        test.summon("crusty_chunks:bomb 12 90 0 projectile 0 -1 0");
        test.summon("crusty_chunks:tank 12 64 0");
        CompatConfig.EXTEND_AIR_DEFENSE_WHITELIST.set(false);
        assertEquals("Air defense whitelist: [minecraft:bat, crusty_chunks:heli, crusty_chunks:bomb]", test.run("airdefense whitelist list"));
    }

    @Test
    void jammerRadiiSetLevelsUntilTheJammerIsRemoved() {
        test.run("setblock 200 64 0 sbw_ew_addon:jammer");
        // The entities sit 10.5, 20.5, 40.5 and 60.5 blocks from the jammer and come out at levels
        // 3, 2, 1 and 0.
        Entity critical = test.summon("crusty_chunks:scout 210.5 64.5 0.5");
        Entity moderate = test.summon("crusty_chunks:worker 220.5 64.5 0.5");
        Entity jammed = test.summon("crusty_chunks:worker 240.5 64.5 0.5");
        Entity outside = test.summon("crusty_chunks:worker 260.5 64.5 0.5");
        // The shell is 100 blocks from the jammer yet reads level 2, the level of the moderate
        // unit given as its owner.
        Entity shell = test.summon("crusty_chunks:shell 300 64 0 projectile 1 0 0 " + moderate.m_20148_());
        test.scan();

        assertEquals(List.of(3.0, 2.0, 1.0, 0.0), List.of(number(critical, "optional.jamming.level"),
                number(moderate, "optional.jamming.level"), number(jammed, "optional.jamming.level"), number(outside, "optional.jamming.level")));
        assertTrue(flag(jammed, "optional.jamming.lock_degraded"));
        assertFalse(flag(jammed, "optional.jamming.control_degraded"));
        assertTrue(flag(moderate, "optional.jamming.control_degraded"));
        // The guidance error scales with level: 3 * 0.035 = 0.105 at critical range, and no key at
        // all outside the radius.
        assertEquals(3 * 0.035, number(critical, "optional.jamming.guidance_error"), 1e-9);
        assertFalse(outside.getPersistentData().m_128441_("warium_sbw_bridge.optional.jamming.guidance_error"));
        assertEquals(2.0, number(shell, "optional.jamming.level"));
        assertTrue(flag(critical, "optional.electronic_warfare.candidate"));
        assertEquals("progressive_jam_bridge", string(shell, "optional.electronic_warfare.mode"));
        assertFalse(flag(moderate, "optional.electronic_warfare.candidate"));

        test.run("setblock 200 64 0 minecraft:air");
        test.scan();
        // Once the jammer is gone the level key is removed; number reads 0.0 for the missing key.
        assertEquals(0.0, number(critical, "optional.jamming.level"));
        assertFalse(critical.getPersistentData().m_128441_("warium_sbw_bridge.optional.jamming.level"));
        assertFalse(flag(critical, "optional.jamming.lock_degraded"));
    }

    @Test
    void jammedGuidedProjectilesTurnEveryThirdTickAtTheSameSpeed() {
        // The dart counts as guided only through this id list, the missile through its keyword,
        // and the shell through neither.
        CompatConfig.GUIDED_IDS.set(List.of("crusty_chunks:dart"));
        test.run("setblock 400 64 0 sbw_ew_addon:jammer");
        Entity missile = test.summon("crusty_chunks:missile 405 64 0 projectile 1 0 0");
        Entity dart = test.summon("crusty_chunks:dart 405 64 2 projectile 0 0 1");
        Entity shell = test.summon("crusty_chunks:shell 405 64 4 projectile 1 0 0");
        test.scan();
        assertTrue(flag(missile, "optional.jamming.guided"));
        assertTrue(flag(dart, "optional.jamming.guided"));
        assertFalse(flag(shell, "optional.jamming.guided"));

        int turns = 0;
        for (int i = 0; i < 3; i++) {
            Vec3 before = missile.m_20184_();
            test.tick(1);
            // Reference inequality detects that a new motion vector was set; over three ticks
            // exactly one turn happens, on a tick count divisible by 3.
            if (missile.m_20184_() != before) {
                turns++;
                assertEquals(0, missile.f_19797_ % 3);
            }
        }
        assertEquals(1, turns);
        // The turn changes direction only: the length m_82553_() of the motion stays 1.0.
        assertEquals(1.0, missile.m_20184_().m_82553_(), 1e-9);
        assertNotEquals(1.0, dart.m_20184_().f_82481_);
        assertEquals(1.0, shell.m_20184_().f_82479_);

        // With zero error per level, three ticks leave the motion unchanged; the default is
        // restored before the assertion.
        CompatConfig.JAMMING_ERROR_PER_LEVEL.set(0.0);
        Vec3 held = missile.m_20184_();
        test.tick(3);
        CompatConfig.JAMMING_ERROR_PER_LEVEL.set(0.035);
        assertEquals(held, missile.m_20184_());
    }
}
