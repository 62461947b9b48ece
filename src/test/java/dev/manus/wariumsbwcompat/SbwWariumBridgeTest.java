/*
 * Checks how entities are classified when they join and at later scans, how a damaged unit
 * responds to its attacker, which config switches turn those steps off, and the wariumcompat
 * commands, including that low permission levels cannot reach them.
 */
package dev.manus.wariumsbwcompat;

import static dev.manus.wariumsbwcompat.TestServer.flag;
import static dev.manus.wariumsbwcompat.TestServer.string;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

class SbwWariumBridgeTest {
    private static final TestServer test = new TestServer(null);

    @Test
    void joiningEntitiesAreClassifiedAndPublished() {
        Entity hunter = test.summon("crusty_chunks:hunter 0 100 0");
        Entity worker = test.summon("crusty_chunks:worker 5 64 0");
        // Both projectiles are rockets; the one owned by the air hunter becomes an air projectile,
        // and the one owned by the ground worker a ground projectile.
        Entity rocket = test.summon("crusty_chunks:rocket 0 90 0 projectile 1 0 0 " + hunter.m_20148_());
        Entity shell = test.summon("crusty_chunks:rocket 0 90 0 projectile 1 0 0 " + worker.m_20148_());
        Entity blob = test.summon("crusty_chunks:blob 0 64 0");
        Entity zombie = test.summon("minecraft:zombie 3 64 3");

        assertEquals("sbw_air_target/air", string(hunter, "class") + "/" + string(hunter, "kind"));
        assertEquals(Set.of("warium_threat", "sbw_air_target"), hunter.m_19880_());
        assertEquals("sbw_ground_target/ground", string(worker, "class") + "/" + string(worker, "kind"));
        assertTrue(worker.m_19880_().contains("sbw_ground_target"));
        // A projectile is airborne when its owner is an air platform.
        assertEquals("sbw_projectile_target/air_projectile", string(rocket, "class") + "/" + string(rocket, "kind"));
        assertTrue(flag(rocket, "airborne_projectile"));
        assertEquals(Set.of("warium_threat", "sbw_projectile_target"), rocket.m_19880_());
        assertEquals("ground_projectile", string(shell, "kind"));
        assertFalse(flag(shell, "airborne_projectile"));
        // An unclassifiable entity still gets the warium_threat tag, while the vanilla zombie gets
        // no data and no tags.
        assertEquals("unknown", string(blob, "class"));
        assertEquals(Set.of("warium_threat"), blob.m_19880_());
        assertTrue(zombie.getPersistentData().getAllKeys().isEmpty());
        assertTrue(zombie.m_19880_().isEmpty());
    }

    @Test
    void rescansClassifyAtTheNextScanTickNotBefore() {
        Entity pig = test.summon("minecraft:pig 9 64 9");
        Entity striker = test.summon("crusty_chunks:striker 9 64 0");
        test.run("tag " + pig.m_20148_() + " add warium_threat");
        striker.getPersistentData().m_128379_("warium_sbw_bridge.aircraft", true);

        // Tags and flags added after joining take effect only on the scan tick: one tick before it
        // nothing has changed, and on that tick the striker swaps its ground tag for the air tag.
        test.tickToBeforeScan();
        assertEquals("", string(pig, "class"));
        assertEquals("ground", string(striker, "kind"));
        test.tick(1);
        assertEquals("unknown", string(pig, "class"));
        assertEquals("air", string(striker, "kind"));
        assertTrue(striker.m_19880_().contains("sbw_air_target"));
        assertFalse(striker.m_19880_().contains("sbw_ground_target"));
    }

    @Test
    void threatResponseTargetsTheAttackerOrTheShooterUntilTheAttackerIsGone() {
        Mob hunter = (Mob) test.summon("crusty_chunks:hunter 50 100 0");
        Entity zombie = test.summon("minecraft:zombie 50 64 0");
        test.run("damage " + hunter.m_20148_() + " 1 by " + zombie.m_20148_());
        assertTrue(flag(hunter, "engaged"));
        // The attacker is stored in persistent data and becomes the target.
        assertEquals(zombie.m_20148_(), hunter.getPersistentData().m_128342_("warium_sbw_bridge.attacker"));
        assertEquals(zombie, hunter.m_5448_());

        Mob worker = (Mob) test.summon("crusty_chunks:worker 55 64 0");
        Entity skeleton = test.summon("minecraft:skeleton 60 64 0");
        Entity arrow = test.summon("minecraft:arrow 60 65 0 projectile 1 0 0 " + skeleton.m_20148_());
        test.run("damage " + worker.m_20148_() + " 1 by " + arrow.m_20148_());
        // Damage from an arrow is answered by targeting the skeleton that shot it.
        assertEquals(skeleton, worker.m_5448_());

        // A vehicle is answered through its living passenger.
        Mob scout = (Mob) test.summon("crusty_chunks:scout 52 100 0");
        Entity jeep = test.summon("minecraft:jeep 52 64 0 entity");
        Entity driver = test.summon("minecraft:villager 52 65 0");
        driver.startRiding(jeep);
        test.run("damage " + scout.m_20148_() + " 1 by " + jeep.m_20148_());
        assertEquals(driver, scout.m_5448_());

        test.run("kill " + zombie.m_20148_());
        test.scan();
        // Once the zombie is dead, the next scan clears the hunter's engagement and stored
        // attacker; the worker stays engaged while its skeleton lives.
        assertFalse(flag(hunter, "engaged"));
        assertFalse(hunter.getPersistentData().m_128403_("warium_sbw_bridge.attacker"));
        assertTrue(flag(worker, "engaged"));
    }

    @Test
    void wariumTeammateAndUnmannedAttackersSetNoTarget() {
        Mob victim = (Mob) test.summon("crusty_chunks:striker 70 64 0");
        Entity other = test.summon("crusty_chunks:rifler 71 64 0");
        // Another Warium unit, a teammate, or a riderless minecart never becomes the target; only
        // the minecart sets engaged.
        test.run("damage " + victim.m_20148_() + " 1 by " + other.m_20148_());
        assertFalse(flag(victim, "engaged"));

        Entity mate = test.summon("minecraft:villager 72 64 0");
        test.run("team add red");
        test.run("team join red " + victim.m_20148_());
        test.run("team join red " + mate.m_20148_());
        test.run("damage " + victim.m_20148_() + " 1 by " + mate.m_20148_());
        assertFalse(flag(victim, "engaged"));

        Entity drone = test.summon("minecraft:minecart 73 64 0 entity");
        test.run("damage " + victim.m_20148_() + " 1 by " + drone.m_20148_());
        assertTrue(flag(victim, "engaged"));
        assertNull(victim.m_5448_());
    }

    @Test
    void switchesOffThreatResponseAndRuntimeTags() {
        Mob victim = (Mob) test.summon("crusty_chunks:striker 80 64 0");
        Entity zombie = test.summon("minecraft:zombie 81 64 0");
        // The switch is restored before the assertions, which show that no engagement or target
        // was recorded.
        CompatConfig.ENABLE_THREAT_RESPONSE.set(false);
        test.run("damage " + victim.m_20148_() + " 1 by " + zombie.m_20148_());
        CompatConfig.ENABLE_THREAT_RESPONSE.set(true);
        assertFalse(flag(victim, "engaged"));
        assertNull(victim.m_5448_());

        CompatConfig.ENABLE_RUNTIME_TAGS.set(false);
        Entity hunter = test.summon("crusty_chunks:hunter 80 100 0");
        CompatConfig.ENABLE_RUNTIME_TAGS.set(true);
        // Runtime tags are checked at spawn: with them off, the hunter got no data and no tags.
        assertTrue(hunter.getPersistentData().getAllKeys().isEmpty());
        assertTrue(hunter.m_19880_().isEmpty());
    }

    @Test
    void commandsCountAndMarkForAdminsOnly() {
        String before = test.run("wariumcompat list");
        int candidates = Integer.parseInt(test.run("wariumcompat classify").replaceAll("\\D", ""));
        Entity hunter = test.summon("crusty_chunks:hunter 90 100 0");
        // Classify and list counts are read before the hunter is summoned, so each must rise by
        // exactly one.
        assertEquals("Warium-SBW: classified " + (candidates + 1) + " candidate entities.", test.run("wariumcompat classify"));
        int air = Integer.parseInt(before.replaceAll(".*air=(\\d+).*", "$1"));
        assertTrue(test.run("wariumcompat list").contains("air=" + (air + 1) + ", "));

        test.scan();
        assertTrue(test.run("wariumcompat tracks").matches("Warium-SBW tracks: tracking=\\d+, track_lost=\\d+, kill_confirmed=\\d+"));
        assertEquals("Warium-SBW: emission control ON (silent) for 1 entities.", test.run("wariumcompat emcon " + hunter.m_20148_() + " true"));
        assertTrue(flag(hunter, "silent_emission"));
        test.run("wariumcompat emcon " + hunter.m_20148_() + " false");
        assertFalse(flag(hunter, "silent_emission"));
        assertTrue(test.run("wariumcompat integrations").contains("sbw_ew_addon=true drone_detector=false vvp=false"));

        // Run with the extra argument 1 or 0, both commands come back as unknown, and the emcon
        // flag set earlier to false stays false.
        assertTrue(test.run("wariumcompat emcon " + hunter.m_20148_() + " true", 1).startsWith("Unknown or incomplete command"));
        assertTrue(test.run("wariumcompat integrations", 0).startsWith("Unknown or incomplete command"));
        assertFalse(flag(hunter, "silent_emission"));
    }
}
