/*
 * Starts its own server from TOML text and checks that settings from the file take effect: an
 * extra candidate namespace, a replacement list of guided keywords, and debug classification
 * logging. Standard output is redirected during one scan to capture that log.
 */
package dev.manus.wariumsbwcompat;

import static dev.manus.wariumsbwcompat.TestServer.flag;
import static dev.manus.wariumsbwcompat.TestServer.string;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import net.minecraft.world.entity.Entity;

/** Settings read from the config file the server starts with. */
class ConfigFileTest {
    @Test
    void extraNamespacesGuidedKeywordsAndDebugLoggingComeFromTheFile() {
        TestServer test = new TestServer("""
                [compatibility]
                extraCandidateNamespaces = ["superbwarfare"]
                [electronicWarfare]
                guidedProjectileKeywords = ["rocket"]
                [debug]
                debugLogging = true
                """);
        Entity tank = test.summon("superbwarfare:tank 0 64 0");
        assertEquals("sbw_ground_target", string(tank, "class"));
        // The tank is classified through the extra namespace but still gets no warium_threat tag.
        assertFalse(tank.m_19880_().contains("warium_threat"));

        test.run("setblock 0 64 0 sbw_ew_addon:jammer");
        Entity rocket = test.summon("crusty_chunks:rocket 2 64 0 projectile 1 0 0");
        Entity missile = test.summon("crusty_chunks:missile 2 64 2 projectile 1 0 0");
        Entity worker = test.summon("crusty_chunks:worker 3 64 0");
        worker.getPersistentData().m_128379_("warium_sbw_bridge.aircraft", true);

        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Output is captured only for this scan and restored in finally, so later output reaches
        // the console even if the scan throws.
        System.setOut(new PrintStream(log, true));
        try {
            test.scan();
        } finally {
            System.setOut(out);
        }
        assertTrue(flag(rocket, "optional.jamming.guided"));
        // With the keyword list set to "rocket", the missile is no longer guided.
        assertFalse(flag(missile, "optional.jamming.guided"));
        // The aircraft flag set after the worker joined changes its class at this scan, and the
        // log records it; no classification line for the rocket appears.
        assertTrue(log.toString().contains("Warium-SBW classified crusty_chunks:worker as air"));
        assertFalse(log.toString().contains("classified crusty_chunks:rocket"));
    }
}
