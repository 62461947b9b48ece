package dev.manus.wariumsbwcompat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.world.entity.Entity;

class WariumSbwCompatTest {
    @Test
    void modLoadsWithItsConfigEventHandlersAndCommonSetup() throws Exception {
        TestServer test = new TestServer("[compatibility]\nscanIntervalTicks = 10\n");

        // The config is registered, read from the file, and the file completed with the defaults.
        assertTrue(CompatConfig.SPEC.isLoaded());
        assertEquals(10, CompatConfig.SCAN_INTERVAL_TICKS.get());
        assertTrue(Files.readString(test.dir.resolve("config/warium_sbw_compat-common.toml")).contains("trackTimeoutTicks = 100"));

        // Common setup ran: every optional id is cached, the stand-in mods as loaded.
        assertEquals(List.of("computercraft", "advancedperipherals", "tacz", "sbw_air_defense", "deepstrike",
                "sbw_ew_addon", "drone_detector", "vvp"), List.copyOf(ModIntegrationRegistry.status().keySet()));
        assertTrue(test.run("wariumcompat integrations").contains("computercraft=true advancedperipherals=false"));

        // SbwWariumBridge hears the join, BattlefieldSystems the scan and the death.
        Entity hunter = test.summon("crusty_chunks:hunter 0 100 0");
        assertEquals("sbw_air_target", TestServer.string(hunter, "class"));
        test.tick(10);
        assertEquals("tracking", TestServer.string(hunter, "battlefield.state"));
        test.run("kill " + hunter.m_20148_());
        assertEquals("kill_confirmed", TestServer.string(hunter, "battlefield.assessment"));
    }
}
