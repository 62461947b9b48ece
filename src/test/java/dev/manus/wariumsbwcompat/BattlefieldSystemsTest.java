/*
 * Checks battlefield tracking end to end: each test summons entities, runs commands and scans,
 * then reads the results back from persistent data, entity tags and BattlefieldSystems.snapshot.
 * Every test shares one static server and world, so each places its entities at its own x
 * coordinates. Any config switch a test turns off is turned back on before that test's assertions
 * run, so later tests see the default settings. The server-stopping test must run last because it
 * empties the track table that every other test reads.
 */
package dev.manus.wariumsbwcompat;

import static dev.manus.wariumsbwcompat.TestServer.flag;
import static dev.manus.wariumsbwcompat.TestServer.number;
import static dev.manus.wariumsbwcompat.TestServer.string;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.minecraft.world.entity.Entity;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BattlefieldSystemsTest {
    private static final TestServer test = new TestServer(null);

    /**
     * Searches the current snapshot for the view whose id equals the text of the entity's
     * m_20148_(); it returns null when no track exists, which later assertions use to prove that a
     * track was dropped.
     */
    private static BattlefieldSystems.TrackView track(Entity entity) {
        for (BattlefieldSystems.TrackView view : BattlefieldSystems.snapshot(null, test.server.m_129921_())) {
            if (view.id().equals(entity.m_20148_().toString())) return view;
        }
        return null;
    }

    @Test
    void scanPublishesTracksWithSensorsDecoysAndEmission() {
        Entity hunter = test.summon("crusty_chunks:hunter 0 100 0");
        Entity worker = test.summon("crusty_chunks:worker 5 100 0");
        Entity flare = test.summon("crusty_chunks:flare 0 110 0 projectile 0 -1 0");
        test.run("tag " + flare.m_20148_() + " add sbw_flare");
        test.run("wariumcompat emcon " + hunter.m_20148_() + " true");
        test.scan();

        // Joining six values into one string lets a single assertion report them all: IFF, state,
        // sensor count 3, confidence 1.0, integer priority 80 and double threat score 80.0.
        assertEquals("hostile/tracking/3/1.0/80/80.0", string(hunter, "battlefield.iff") + "/" + string(hunter, "battlefield.state") + "/"
                + hunter.getPersistentData().m_128451_("warium_sbw_bridge.battlefield.sensor_count") + "/" + number(hunter, "battlefield.confidence") + "/"
                + hunter.getPersistentData().m_128451_("warium_sbw_bridge.battlefield.priority") + "/"
                + hunter.getPersistentData().m_128459_("warium_sbw_bridge.battlefield.threat_score"));
        assertTrue(hunter.m_19880_().contains("sbw_iff_hostile"));
        // Emission control was switched on for the hunter before the scan, so it neither emits nor
        // carries sbw_emitting, while the worker, left alone, gets that tag.
        assertFalse(flag(hunter, "battlefield.radar_emitting"));
        assertFalse(hunter.m_19880_().contains("sbw_emitting"));
        // The worker gets 0.65 where the hunter gets 1.0, so confidence depends on the kind of
        // contact.
        assertEquals(0.65, number(worker, "battlefield.confidence"));
        assertTrue(worker.m_19880_().contains("sbw_emitting"));
        // A decoy keeps a quarter of its confidence and the lowest priority: 0.85 * 0.25.
        assertTrue(flag(flare, "battlefield.decoy"));
        assertEquals(0.21, number(flare, "battlefield.confidence"));
        assertEquals(5, track(flare).priority());
        assertEquals(80.0, track(hunter).threatScore());
    }

    @Test
    void iffByThreatTagTeamOwnersTeamAndNamespace() {
        // Covers each way to reach an IFF verdict: no team or tag gives unknown, team membership
        // decides next, the threat tag outranks a friendly team, and a projectile follows its
        // owner or its namespace.
        test.run("team add ally_blue");
        test.run("team add enemy_red");
        Entity jet = test.summon("deepstrike:jet 20 100 0");
        Entity ally = test.summon("deepstrike:jet 22 100 0");
        Entity enemy = test.summon("deepstrike:jet 24 100 0");
        Entity tagged = test.summon("deepstrike:jet 26 100 0");
        Entity bullet = test.summon("tacz:bullet 22 99 0 projectile 1 0 0 " + ally.m_20148_());
        Entity interceptor = test.summon("sbw_air_defense:interceptor_missile 20 90 0 projectile 0 1 0");
        test.run("team join ally_blue " + ally.m_20148_());
        test.run("team join ally_blue " + tagged.m_20148_());
        test.run("team join enemy_red " + enemy.m_20148_());
        test.run("tag " + tagged.m_20148_() + " add warium_threat");
        test.scan();

        assertEquals("unknown", string(jet, "battlefield.iff"));
        assertTrue(jet.m_19880_().contains("sbw_iff_unknown"));
        assertEquals("friendly", string(ally, "battlefield.iff"));
        assertTrue(ally.m_19880_().contains("sbw_iff_friendly"));
        assertEquals("hostile", string(enemy, "battlefield.iff"));
        // Although tagged joined ally_blue, its warium_threat tag makes it hostile.
        assertEquals("hostile", string(tagged, "battlefield.iff"));
        // The bullet is on no team itself; it is friendly through the owner given as the last
        // summon argument.
        assertEquals("friendly", string(bullet, "battlefield.iff"));
        // The interceptor has no owner or team, so its friendly verdict comes from the
        // sbw_air_defense namespace.
        assertEquals("friendly", string(interceptor, "battlefield.iff"));
    }

    @Test
    void weatherCoverAndJammingLowerConfidence() {
        // The stone six blocks above covered counts as cover and costs 0.08 (0.65 to 0.57), while
        // the stone twenty blocks above high does not count.
        Entity open = test.summon("crusty_chunks:worker 40 64 0");
        Entity covered = test.summon("crusty_chunks:worker 42 64 0");
        Entity high = test.summon("crusty_chunks:worker 44 100 0");
        test.run("setblock 42 70 0 minecraft:stone");
        test.run("setblock 44 120 0 minecraft:stone");
        test.scan();
        assertEquals(0.65, number(open, "battlefield.confidence"));
        assertEquals(0.57, number(covered, "battlefield.confidence"));
        assertEquals(0.65, number(high, "battlefield.confidence"));

        test.run("weather rain");
        test.scan();
        // Rain costs 0.05 (0.65 to 0.6) and thunder costs 0.13 (0.52); under thunder the covered
        // worker pays both, 0.65 - 0.08 - 0.13 = 0.44.
        assertEquals(0.6, number(open, "battlefield.confidence"));
        test.run("weather thunder");
        test.scan();
        assertEquals(0.52, number(open, "battlefield.confidence"));
        assertEquals(0.44, number(covered, "battlefield.confidence"));
        CompatConfig.ENABLE_WEATHER_TERRAIN_EFFECTS.set(false);
        // This scan runs with the effects switched off and the weather still thunder, so the 0.65
        // below proves that the switch removes both cover and weather costs; the weather is
        // cleared only after the scan.
        test.scan();
        CompatConfig.ENABLE_WEATHER_TERRAIN_EFFECTS.set(true);
        test.run("weather clear");
        assertEquals(0.65, number(covered, "battlefield.confidence"));

        // Level 3 jamming (critical radius) costs 3 * 0.12.
        test.run("setblock 40 60 0 sbw_ew_addon:jammer");
        test.scan();
        assertEquals(0.29, number(open, "battlefield.confidence"));
        // Removing the jammer keeps it from jamming entities in later tests that share this world.
        test.run("setblock 40 60 0 minecraft:air");
    }

    @Test
    void lostTracksDecayAndExpireKillsAndDiscardedProjectilesLeave() {
        // The pig becomes a track only through the threat tag; removing the tag after the first
        // scan lets it age out. The striker is killed, and the rocket and walker are discarded
        // without any scan between.
        Entity pig = test.summon("minecraft:pig 60 64 0");
        Entity striker = test.summon("crusty_chunks:striker 62 64 0");
        Entity rocket = test.summon("crusty_chunks:rocket 64 64 0 projectile 1 0 0");
        Entity walker = test.summon("crusty_chunks:walker 66 64 0");
        test.run("tag " + pig.m_20148_() + " add warium_threat");
        test.scan();
        test.run("tag " + pig.m_20148_() + " remove warium_threat");
        test.run("kill " + striker.m_20148_());
        // A kill is reflected in the track, the assessment and the state at once, with no scan
        // needed.
        assertEquals("kill_confirmed", track(striker).state());
        assertEquals("kill_confirmed", string(striker, "battlefield.assessment"));
        assertEquals("kill_confirmed", string(striker, "battlefield.state"));
        rocket.discard();
        // A discarded projectile is removed from the table straight away, whereas the discarded
        // walker below stays as a lost track.
        assertNull(track(rocket));
        walker.discard();
        assertEquals("track_lost", track(walker).state());

        // The counts are captured here, while the striker and walker are still in the table, which
        // is why the final regex requires at least one track_lost and at least one kill_confirmed.
        String counts = test.run("wariumcompat tracks");
        test.tick(100);
        assertEquals("tracking", track(pig).state());
        assertEquals("kill_confirmed", track(striker).state());
        test.tick(20);
        assertNull(track(striker));
        assertEquals("track_lost", track(pig).state());
        // At 120 ticks the pig's confidence is half of 0.65, which is 0.325; twenty ticks later it
        // is 0.035 lower at 0.29, and it is gone by 240 ticks.
        assertEquals(0.325, track(pig).confidence());
        test.tick(20);
        assertEquals(0.29, track(pig).confidence());
        test.tick(80);
        assertEquals("track_lost", track(pig).state());
        test.tick(20);
        assertNull(track(pig));
        assertTrue(counts.matches("Warium-SBW tracks: tracking=\\d+, track_lost=[1-9]\\d*, kill_confirmed=[1-9]\\d*"), counts);
    }

    @Test
    void switchesStopScanUpdatesAndHandlers() {
        Entity fused = test.summon("crusty_chunks:worker 80 64 0");
        // With fusion off, the scan creates no track and writes no IFF, so the IFF value reads as
        // empty.
        CompatConfig.ENABLE_IFF_AND_TRACK_FUSION.set(false);
        test.scan();
        CompatConfig.ENABLE_IFF_AND_TRACK_FUSION.set(true);
        assertNull(track(fused));
        assertEquals("", string(fused, "battlefield.iff"));

        Entity unit = test.summon("crusty_chunks:worker 82 64 0");
        Entity other = test.summon("crusty_chunks:striker 84 64 0");
        test.scan();
        CompatConfig.ENABLE_BATTLEFIELD_SYSTEMS.set(false);
        // Silent emission is set directly in persistent data while the systems are off; the scan
        // that follows leaves radar_emitting true and the kill leaves the state at tracking.
        other.getPersistentData().m_128379_("warium_sbw_bridge.silent_emission", true);
        test.run("kill " + unit.m_20148_());
        test.scan();
        CompatConfig.ENABLE_BATTLEFIELD_SYSTEMS.set(true);
        assertEquals("tracking", track(unit).state());
        assertTrue(flag(other, "battlefield.radar_emitting"));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void stoppingTheServerClearsEveryTrack() {
        test.summon("crusty_chunks:worker 90 64 0");
        test.scan();
        // The snapshot holds tracks right up until the server stops, so the empty result below
        // comes from stopping and halting the server.
        assertFalse(BattlefieldSystems.snapshot(null, 0).isEmpty());
        test.run("stop");
        test.server.halt();
        assertTrue(BattlefieldSystems.snapshot(null, 0).isEmpty());
    }
}
