/*
 * Declares the mod's Forge configuration in a static initializer that builds one ForgeConfigSpec
 * with compatibility, electronicWarfare, battlefield, computercraft and debug sections. Each
 * setting is exposed as a public final handle that other classes read through get(), as
 * BattlefieldSystems does with the battlefield values. SPEC is built last, after every handle is
 * defined. debugEnabled checks SPEC.isLoaded so it can be called before the file is loaded.
 */
package dev.manus.wariumsbwcompat;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public final class CompatConfig {
    /**
     * Holds the whole section tree built below; each handle's get() reads from its loaded values.
     */
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.IntValue SCAN_INTERVAL_TICKS;
    public static final ForgeConfigSpec.BooleanValue ENABLE_RUNTIME_TAGS;
    public static final ForgeConfigSpec.BooleanValue ENABLE_OPTIONAL_ADAPTERS;
    public static final ForgeConfigSpec.BooleanValue EXTEND_AIR_DEFENSE_WHITELIST;
    public static final ForgeConfigSpec.BooleanValue ENABLE_THREAT_RESPONSE;
    public static final ForgeConfigSpec.DoubleValue JAMMING_ERROR_PER_LEVEL;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> GUIDED_KEYWORDS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> GUIDED_IDS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> EXTRA_CANDIDATE_NAMESPACES;
    public static final ForgeConfigSpec.BooleanValue ENABLE_BATTLEFIELD_SYSTEMS;
    public static final ForgeConfigSpec.BooleanValue ENABLE_WEATHER_TERRAIN_EFFECTS;
    public static final ForgeConfigSpec.BooleanValue ENABLE_IFF_AND_TRACK_FUSION;
    public static final ForgeConfigSpec.IntValue TRACK_TIMEOUT_TICKS;
    public static final ForgeConfigSpec.IntValue TRACK_EXPIRE_TICKS;

    public static final ForgeConfigSpec.IntValue CC_MAX_RANGE;
    public static final ForgeConfigSpec.BooleanValue CC_EVENTS;
    public static final ForgeConfigSpec.IntValue CC_EVENT_RANGE;
    public static final ForgeConfigSpec.BooleanValue RADAR_LINE_OF_SIGHT;
    public static final ForgeConfigSpec.IntValue MAX_LINE_OF_SIGHT_CHECKS;
    public static final ForgeConfigSpec.DoubleValue RADAR_JAM_RANGE_PENALTY;

    public static final ForgeConfigSpec.BooleanValue DEBUG_LOGGING;

    static {
        // Each push opens a section and the matching pop closes it, giving keys such as
        // battlefield.trackTimeoutTicks. A missing pop would nest the next section inside the
        // previous one.
        var b = new ForgeConfigSpec.Builder();

        b.push("compatibility");
        // Accepts 1 to 1200, from every tick to once a minute at 20 ticks per second.
        SCAN_INTERVAL_TICKS = b
                .comment("How often loaded entities are rescanned. 20 = once per second.")
                .defineInRange("scanIntervalTicks", 20, 1, 1200);
        ENABLE_RUNTIME_TAGS = b
                .comment("Publish runtime Forge entity tags and persistent classification data.")
                .define("enableRuntimeTags", true);
        ENABLE_OPTIONAL_ADAPTERS = b
                .comment("Probe installed Air Defense, DeepStrike and EW APIs without hard dependencies.")
                .define("enableOptionalAdapters", true);
        EXTEND_AIR_DEFENSE_WHITELIST = b
                .comment("Opt-in: add classified entity types to an already non-empty Air Defense whitelist.")
                .define("extendAirDefenseWhitelist", false);
        ENABLE_THREAT_RESPONSE = b
                .comment("Let Warium monsters retaliate against a living attacker or projectile owner.")
                .define("enableThreatResponse", true);
        // The validator accepts only String entries. An empty list is allowed and is the default.
        EXTRA_CANDIDATE_NAMESPACES = b
                .comment(
                        "Extra entity namespaces to classify, for example [\"superbwarfare\"]. Requires a restart.",
                        "Off by default: classifying every Superb Warfare bullet and vehicle costs scan time."
                )
                .defineListAllowEmpty("extraCandidateNamespaces", List.of(), o -> o instanceof String);
        b.pop();

        b.push("electronicWarfare");
        // Ranges 0 to 0.5 radians per level. At the default 0.035, a level-3 jammer gives about
        // 0.105 radians per step.
        JAMMING_ERROR_PER_LEVEL = b
                .comment(
                        "Random course error per guidance step (every 3 ticks) per jammer level, in radians.",
                        "Only guided projectiles are affected. 0.035 is about 2 degrees; 0 disables the effect."
                )
                .defineInRange("jammingErrorPerLevel", 0.035, 0.0, 0.5);
        // Defaults to missile, seeker and guided, and may be emptied.
        GUIDED_KEYWORDS = b
                .comment("Projectile ids or class names containing one of these words count as guided. Requires a restart.")
                .defineListAllowEmpty(
                        "guidedProjectileKeywords",
                        List.of("missile", "seeker", "guided"),
                        o -> o instanceof String
                );
        GUIDED_IDS = b
                .comment("Extra projectile ids that count as guided, as namespace:path.")
                .defineListAllowEmpty("guidedProjectileIds", List.of(), o -> o instanceof String);
        b.pop();

        b.push("battlefield");
        ENABLE_BATTLEFIELD_SYSTEMS = b
                .comment("Enable track bookkeeping, IFF, target priority, kill assessment and decoy tags.")
                .define("enableBattlefieldSystems", true);
        ENABLE_WEATHER_TERRAIN_EFFECTS = b
                .comment("Apply rain, thunder and cover to the track confidence estimate.")
                .define("enableWeatherTerrainEffects", true);
        ENABLE_IFF_AND_TRACK_FUSION = b
                .comment("Publish IFF state and track data in persistent entity data.")
                .define("enableIffAndTrackFusion", true);
        // Sets a track's lifetime together with TRACK_EXPIRE_TICKS in BattlefieldSystems.endScan.
        // With both at 100, a track unseen since tick 1000 turns lost after 1100 and is deleted
        // more than 100 ticks later.
        TRACK_TIMEOUT_TICKS = b
                .comment("Ticks before a missing track becomes track_lost.")
                .defineInRange("trackTimeoutTicks", 100, 20, 2400);
        TRACK_EXPIRE_TICKS = b
                .comment("Extra ticks to keep a track_lost or kill_confirmed entry before deleting it.")
                .defineInRange("trackExpireTicks", 100, 20, 2400);
        b.pop();

        b.push("computercraft");
        CC_MAX_RANGE = b
                .comment("Maximum radar range, in blocks, a computer may request.")
                .defineInRange("maxRange", 512, 16, 1024);
        CC_EVENTS = b
                .comment("Queue a warium_sbw_contact event on attached computers when a new hostile contact appears.")
                .define("contactEvents", true);
        CC_EVENT_RANGE = b
                .comment("Range used for contact events.")
                .defineInRange("contactEventRange", 128, 8, 1024);
        RADAR_LINE_OF_SIGHT = b
                .comment("Require a clear line of sight from the radar block to a contact (costs ray casts).")
                .define("requireLineOfSight", false);
        MAX_LINE_OF_SIGHT_CHECKS = b
                .comment(
                        "Maximum ray casts per get_contacts/get_threats call when requireLineOfSight is on.",
                        "Contacts beyond this budget are returned without a line-of-sight check instead of",
                        "being silently hidden. Lower it on busy servers; raise it for strict filtering."
                )
                .defineInRange("maxLineOfSightChecks", 128, 8, 512);
        // Capped at 0.30 per level. At the default 0.20, each jammer level costs a fifth of the
        // range.
        RADAR_JAM_RANGE_PENALTY = b
                .comment("Fraction of radar range lost per jammer level at the radar block (never below 25%).")
                .defineInRange("jamRangePenaltyPerLevel", 0.20, 0.0, 0.30);
        b.pop();

        b.push("debug");
        DEBUG_LOGGING = b
                .comment("Log classification changes. Keep false on busy servers.")
                .define("debugLogging", false);
        b.pop();

        // Runs after every define so the spec includes all handles. Each final field is assigned
        // exactly once in this block.
        SPEC = b.build();
    }

    private CompatConfig() {}

    /**
     * Returns false before the spec is loaded instead of reading DEBUG_LOGGING early.
     */
    public static boolean debugEnabled() {
        return SPEC.isLoaded() && DEBUG_LOGGING.get();
    }
}
