/*
 * Unit tests of Heuristics with no server: word tokenizing, the kind decision, per-id profiles,
 * and namespace checks.
 */
package dev.manus.wariumsbwcompat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class HeuristicsTest {
    /**
     * Guided keywords passed to each profile call; "rocket" is left out on purpose for the
     * negative case.
     */
    private static final List<String> GUIDED = List.of("missile", "seeker", "guided");

    @Test
    void tokensSplitCamelCaseAcronymsAndSeparatorsAndAddSingulars() {
        // The acronym "UAV" splits from "Drones", and the singular "drone" is added next to the
        // plural.
        assertEquals(Set.of("uav", "drones", "drone"), Heuristics.tokens("UAVDrones"));
        // The null argument is skipped, and "bus" and "gas" get no singular form, as the exact set
        // shows.
        assertEquals(Set.of("heavy", "bomber", "drone", "bus", "gas"), Heuristics.tokens("heavy_bomber-drone", null, "bus gas"));
    }

    @Test
    void decidePrefersProjectileOverAirOverGround() {
        // "MissileDrone" has both an air word and a projectile word; projectile wins, and
        // "missile" makes it guided.
        assertEquals(new Heuristics.Decision(Heuristics.Kind.PROJECTILE, true),
                Heuristics.decide(Heuristics.profile("x", "MissileDrone", GUIDED), false, false));
        assertEquals(new Heuristics.Decision(Heuristics.Kind.AIR, false),
                Heuristics.decide(Heuristics.profile("tank_drone", "Mob", GUIDED), false, false));
        assertEquals(Heuristics.Kind.GROUND, Heuristics.decide(Heuristics.profile("striker", "Mob", GUIDED), false, false).kind());
        assertEquals(Heuristics.Kind.UNKNOWN, Heuristics.decide(Heuristics.profile("blob", "Mob", GUIDED), false, false).kind());
        // The aircraft flag makes a ground unit air; a projectile is airborne only by its words or its owner.
        assertEquals(Heuristics.Kind.AIR, Heuristics.decide(Heuristics.profile("striker", "Mob", GUIDED), false, true).kind());
        // Only the four-argument overload, given true, makes the shell an airborne projectile.
        assertFalse(Heuristics.decide(Heuristics.profile("shell", "Projectile", GUIDED), true, false).airProjectile());
        assertTrue(Heuristics.decide(Heuristics.profile("shell", "Projectile", GUIDED), true, false, true).airProjectile());
    }

    @Test
    void profileMatchesIdsOnTheWholePathAndGuidedKeywordsOnAnyToken() {
        // The match ignores case but needs the whole path, so "hunter_wreck" is not an air id.
        assertTrue(Heuristics.profile("Hunter", "Mob", GUIDED).airId());
        assertFalse(Heuristics.profile("hunter_wreck", "Mob", GUIDED).airId());
        assertTrue(Heuristics.profile("cruise_missile", "Projectile", GUIDED).guidedWord());
        // Of the keyword "laser guided", the token "laser" alone is enough to match "LaserBeam".
        assertTrue(Heuristics.profile("x", "LaserBeam", List.of("laser guided")).guidedWord());
        assertFalse(Heuristics.profile("rocket", "Projectile", GUIDED).guidedWord());
    }

    @Test
    void candidateAndWariumNamespaces() {
        // Namespace checks ignore case, accept a null extra list, treat any name containing
        // "warium" as a candidate, and trim and case-fold the extra entries.
        assertTrue(Heuristics.integrationNamespace("Crusty_Chunks", null));
        assertTrue(Heuristics.integrationNamespace("mywarium_addon", List.of()));
        assertTrue(Heuristics.integrationNamespace("superbwarfare", List.of(" SuperbWarfare ")));
        assertFalse(Heuristics.integrationNamespace("superbwarfare", List.of()));
        assertTrue(Heuristics.wariumNamespace("warium_extra"));
        assertFalse(Heuristics.wariumNamespace("deepstrike"));
    }
}
