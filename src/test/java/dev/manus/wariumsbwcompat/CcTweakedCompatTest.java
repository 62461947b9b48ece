/*
 * Drives the ComputerCraft peripheral of radar blocks in two ways: through the console command
 * "computer x y z method", which returns text, and by calling the peripheral object directly from
 * the test thread through call(). Each call asserts that the method index matches the name, so
 * reordering the peripheral's method list breaks these tests straight away. The tests cover status
 * and config, contact filtering, sorting and limits, line of sight, jamming, emission control and
 * power, and the contact events queued to attached computers. Each radar sits at its own x
 * coordinate in the shared world.
 */
package dev.manus.wariumsbwcompat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import dan200.computercraft.api.ForgeComputerCraftAPI;
import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.ObjectArguments;
import dan200.computercraft.api.peripheral.IDynamicPeripheral;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;

class CcTweakedCompatTest {
    private static final TestServer test = new TestServer(null);

    /** Calls a peripheral method from this thread, not the server's, as a computer does. */
    private static Object[] call(int x, int method, String name, Object... arguments) {
        // Looks up the peripheral inside test.server.m_18691_ and joins the result, but callMethod
        // then runs on the calling thread; queued events are dropped and the Lua context uses only
        // its default methods.
        BlockPos pos = new BlockPos(x, 64, 0);
        IDynamicPeripheral peripheral = (IDynamicPeripheral) test.server.m_18691_(() ->
                ForgeComputerCraftAPI.getPeripheral(test.server.overworld(), pos, Direction.UP).orElseThrow()).join();
        assertEquals(method, List.of(peripheral.getMethodNames()).indexOf(name));
        return peripheral.callMethod((event, args) -> {}, new ILuaContext() {}, method, new ObjectArguments(Arrays.asList(arguments))).getResult();
    }

    @SuppressWarnings("unchecked")
    private static List<String> uuids(Object[] result) {
        // Reads the list of contact maps from the first result slot and keeps each "uuid" in
        // order, so assertions compare both membership and sort order.
        return ((List<Map<String, Object>>) result[0]).stream().map(contact -> (String) contact.get("uuid")).toList();
    }

    private static String id(Entity entity) {
        return entity.m_20148_().toString();
    }

    @Test
    void statusConfigAndVersionFromTheConsole() {
        test.run("setblock 0 64 0 crusty_chunks:radar");
        assertTrue(test.run("computer 0 64 0 get_version").matches("\"\\d+\\.\\d+\\.\\d+\""));
        String status = test.run("computer 0 64 0 get_status");
        // With no jammer nearby, the effective range equals the full 512 reported by get_config.
        assertTrue(status.startsWith("{type=\"crusty_chunks.RadarBlockEntity\", x=0, y=64, z=0, emcon=false, emitting=true, powered=true, jam_level=0, effective_range=512.0"), status);
        assertTrue(status.contains("energy={supported=true, energy=10000, capacity=10000"), status);
        assertTrue(test.run("computer 0 64 0 get_config").startsWith("{max_range=512, scan_interval_ticks=20, contact_events=true, contact_event_range=128"));
    }

    @Test
    void contactsThreatsAndTracksAreFilteredSortedAndLimited() {
        test.run("setblock 1000 64 0 crusty_chunks:radar");
        test.run("team add ally_blue");
        Entity rocket = test.summon("crusty_chunks:rocket 1005 64 0 projectile 1 0 0");
        Entity hunter = test.summon("crusty_chunks:hunter 1010 64 0");
        Entity worker = test.summon("crusty_chunks:worker 1020 64 0");
        Entity jet = test.summon("deepstrike:jet 1030 64 0");
        Entity striker = test.summon("crusty_chunks:striker 1040 64 0");
        Entity tank = test.summon("crusty_chunks:tank 1050 64 0");
        test.summon("crusty_chunks:hunter 1200 64 0");
        test.run("team join ally_blue " + jet.m_20148_());
        test.run("setblock 1005 70 0 minecraft:stone");
        test.scan();

        // The default order is by distance: rocket at 5 blocks, then hunter, worker, jet, striker
        // and tank at 10 to 50; the hunter 200 blocks out appears in none of these lists.
        assertEquals(List.of(id(rocket), id(hunter), id(worker), id(jet), id(striker), id(tank)), uuids(call(1000, 1, "get_contacts")));
        // The worker, at 20 blocks, is inside 25, so it is the second argument that cuts the list
        // to the two nearest.
        assertEquals(List.of(id(rocket), id(hunter)), uuids(call(1000, 1, "get_contacts", 25.0, 2.0)));
        // The class filter matches "AIR" here and "ground" below, so case does not matter.
        assertEquals(List.of(id(hunter), id(jet)), uuids(call(1000, 1, "get_contacts", Map.of("class", "AIR"))));
        assertEquals(List.of(id(jet)), uuids(call(1000, 1, "get_contacts", Map.of("iff", "friendly"))));
        // The ground units fall below 0.7, while the air contacts and the rocket stay above it
        // even with stone over the rocket.
        assertEquals(List.of(id(rocket), id(hunter), id(jet)), uuids(call(1000, 1, "get_contacts", Map.of("min_confidence", 0.7))));
        assertEquals(List.of(), uuids(call(1000, 1, "get_contacts", Map.of("state", "track_lost"))));
        // Threat sort with limit 2 keeps the worker and striker, the nearer ground units, and
        // drops the tank.
        assertEquals(List.of(id(worker), id(striker)), uuids(call(1000, 1, "get_contacts", Map.of("class", "ground", "sort", "threat", "limit", 2.0))));
        // Threat order, five by default: hunter and jet at 80, the covered rocket at 74.8, the ground units at 32.5, nearer first.
        assertEquals(List.of(id(hunter), id(jet), id(rocket), id(worker), id(striker)), uuids(call(1000, 7, "get_threats")));

        assertEquals(List.of(id(hunter), id(jet)), uuids(call(1000, 6, "get_tracks", Map.of("class", "air"))));
        assertEquals(List.of(id(hunter), id(jet)), uuids(call(1000, 6, "get_tracks", Map.of("sort", "threat", "limit", 2.0))));

        // get_contact returns a single map, not a list, so it is wrapped in a list to reuse uuids.
        assertEquals(id(hunter), uuids(new Object[]{List.of(call(1000, 8, "get_contact", id(hunter))[0])}).get(0));
        test.run("kill " + hunter.m_20148_());
        // After the kill only ticks pass, with no scan, yet get_contact already reports the kill.
        test.tick(5);
        @SuppressWarnings("unchecked")
        Map<String, Object> track = (Map<String, Object>) call(1000, 8, "get_contact", id(hunter))[0];
        assertEquals("kill_confirmed", track.get("state"));
        assertEquals(List.of(id(hunter)), uuids(call(1000, 6, "get_tracks", Map.of("state", "kill_confirmed"))));
        // A non-string argument produces an error message in the second result slot.
        assertEquals("expected uuid string", call(1000, 8, "get_contact", 5.0)[1]);
    }

    @Test
    void aWallHidesAContactWhenLineOfSightIsRequired() {
        test.run("setblock 2000 64 0 crusty_chunks:radar");
        Entity hidden = test.summon("crusty_chunks:worker 2000.5 64 40.5");
        // Two stacked stone blocks at z=20 stand between the radar and the worker at z=40.5.
        test.run("setblock 2000 64 20 minecraft:stone");
        test.run("setblock 2000 65 20 minecraft:stone");
        test.scan();
        assertEquals(List.of(id(hidden)), uuids(call(2000, 1, "get_contacts")));
        CompatConfig.RADAR_LINE_OF_SIGHT.set(true);
        test.tick(5);
        List<String> seen = uuids(call(2000, 1, "get_contacts"));
        // The flag is restored before the assertion so that later tests run without line of sight
        // even if this assertion fails.
        CompatConfig.RADAR_LINE_OF_SIGHT.set(false);
        assertEquals(List.of(), seen);
    }

    @Test
    void jammingEmconAndPower() {
        test.run("setblock 3000 64 0 crusty_chunks:radar");
        test.run("setblock 3010 64 0 sbw_ew_addon:jammer");
        test.tick(1);
        // The radar ten blocks from the jammer is at level 3, and the jammer's own peripheral
        // reports 0; at level 3 the range drops to 512 * 0.4.
        assertEquals(3, call(3000, 2, "get_jamming")[0]);
        assertEquals(0, call(3010, 2, "get_jamming")[0]);
        assertEquals(512 * 0.4, (Double) ((Map<?, ?>) call(3000, 0, "get_status")[0]).get("effective_range"), 1e-9);

        test.run("setblock 4000 64 0 crusty_chunks:radar");
        test.summon("crusty_chunks:worker 4010 64 0");
        test.scan();
        // A non-boolean argument returns false plus an error message; true returns true twice.
        assertEquals(List.of(false, "expected boolean"), List.of(call(4000, 3, "set_emcon", 1.0)));
        assertEquals(List.of(true, true), List.of(call(4000, 3, "set_emcon", true)));
        assertEquals(true, call(4000, 5, "get_emcon")[0]);
        // While silent, the radar answers with an empty list and a reason instead of contacts.
        assertEquals(List.of(List.of(), "radar is silent (emcon)"), List.of(call(4000, 1, "get_contacts")));
        call(4000, 3, "set_emcon", false);
        assertEquals(1, uuids(call(4000, 1, "get_contacts")).size());

        assertEquals(Map.of("supported", true, "energy", 10000, "capacity", 10000, "can_extract", true, "can_receive", true, "powered", true),
                call(4000, 4, "get_power")[0]);
        // Draining all 10000 energy through the Forge energy capability flips powered to false,
        // and get_threats then fails with the no-power message.
        test.server.overworld().m_7702_(new BlockPos(4000, 64, 0)).getCapability(ForgeCapabilities.ENERGY)
                .ifPresent(energy -> energy.extractEnergy(10000, false));
        assertEquals(false, ((Map<?, ?>) call(4000, 4, "get_power")[0]).get("powered"));
        assertEquals(List.of(List.of(), "radar has no power"), List.of(call(4000, 7, "get_threats")));
    }

    @Test
    void attachedComputersHearNewHostileContactsEightPerScan() {
        test.run("setblock 5000 64 0 crusty_chunks:radar");
        assertTrue(test.run("computer 5000 64 0 get_emcon").equals("false"));
        // Ten workers and the hunter make eleven new hostile contacts; the tagged flare and the
        // drone raise no event.
        for (int i = 1; i <= 10; i++) test.summon("crusty_chunks:worker " + (5000 + 10 * i) + " 64 0");
        Entity flare = test.summon("crusty_chunks:flare 5005 70 0 projectile 0 -1 0");
        test.run("tag " + flare.m_20148_() + " add sbw_flare");
        test.summon("superbwarfare:drone 5006 70 0");
        Entity returning = test.summon("crusty_chunks:hunter 5003 80 0");

        // At most eight events are queued per scan, so eleven contacts split into 8, then 3, then
        // 0 once all have been announced.
        assertEquals(8, count(test.scan()));
        assertEquals(3, count(test.scan()));
        assertEquals(0, count(test.scan()));
        // Moving the hunter 500 blocks away, beyond the 128-block contact event range shown in
        // get_config, raises no event; bringing it back announces it again, with its class and
        // position.
        returning.setPos(new Vec3(5500, 80, 0));
        assertEquals(0, count(test.scan()));
        returning.setPos(new Vec3(5003, 80, 0));
        String events = test.scan();
        assertEquals(1, count(events));
        assertTrue(events.contains("event warium_sbw_contact \"" + id(returning) + "\" \"sbw_air_target\" 5003.0 80.0 0.0 "), events);
    }

    private static long count(String output) {
        // Counts only event lines, so any other console output in a scan's result is ignored.
        return output.lines().filter(line -> line.startsWith("event warium_sbw_contact ")).count();
    }
}
