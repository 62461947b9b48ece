/*
 * Keeps an in-memory track table keyed by entity UUID and mirrors each track's derived values into
 * the entity's persistent data and scoreboard tags. update rebuilds a track from a relevant
 * entity's tags and data each time it is called. endScan then ages every track through tracking,
 * track_lost and removal, and the Forge event handlers move tracks to kill_confirmed or lost when
 * an entity dies or leaves its level. snapshot copies tracks into TrackView records for outside
 * readers, and the static map is shared by all of these.
 */
package dev.manus.wariumsbwcompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Track bookkeeping, IFF, target priority, simple kill assessment and decoy
 * classification (vanilla maths and persistent tags only).
 */
public final class BattlefieldSystems {
    /**
     * Track states. update always writes STATE_TRACKING, so a lost or killed track whose entity is
     * updated again returns to tracking.
     */
    public static final String STATE_TRACKING = "tracking";
    public static final String STATE_LOST = "track_lost";
    public static final String STATE_KILL = "kill_confirmed";
    /**
     * Prefix for every persistent-data key this class writes, e.g. DATA + "iff" gives
     * warium_sbw_bridge.battlefield.iff.
     */
    private static final String DATA = "warium_sbw_bridge.battlefield.";
    private static final String IFF_HOSTILE = "hostile";
    private static final String IFF_FRIENDLY = "friendly";
    private static final String IFF_UNKNOWN = "unknown";
    /**
     * One entry per tracked entity UUID, kept until endScan expires it, a discarded projectile
     * leaves, or the server stops.
     */
    private static final Map<UUID, Track> TRACKS = new HashMap<>();

    private BattlefieldSystems() {}

    /**
     * Refreshes one entity's track and publishes its derived values. lastSeenTick is set to the
     * given tick, which endScan later compares against the same counter.
     */
    static void update(ServerLevel level, Entity entity, long tick) {
        // Failing any of these checks leaves an existing track untouched, so it ages out in
        // endScan.
        if (!relevant(entity) || !CompatConfig.ENABLE_IFF_AND_TRACK_FUSION.get() || !entity.m_6084_()) return;
        Track track = TRACKS.computeIfAbsent(entity.m_20148_(), ignored -> new Track());
        String iff = iff(entity);
        boolean decoy = isDecoy(entity);
        String classification = entity.getPersistentData().m_128461_("warium_sbw_bridge.class");
        int jam = entity.getPersistentData().m_128451_("warium_sbw_bridge.optional.jamming.level");
        // Starts at one and gains one for each optional adapter flag set in persistent data,
        // giving 1 to 3.
        int sensors = 1;
        if (entity.getPersistentData().m_128471_("warium_sbw_bridge.optional.air_defense.air_target")) sensors++;
        if (entity.getPersistentData().m_128471_("warium_sbw_bridge.optional.deepstrike.target")) sensors++;
        // Base confidence is 0.45 plus 0.20 per sensor, capped at 1.0: one sensor gives 0.65, two
        // give 0.85, and three give 1.05, which the cap reduces to 1.0.
        double confidence = Math.min(1.0, 0.45 + sensors * 0.20);
        // Each jamming level removes 0.12, so level 2 with two sensors gives 0.85 - 0.24 = 0.61; a
        // high level can go negative until the clamp below.
        if (jam > 0) confidence -= jam * 0.12;
        // Decoys keep a quarter of their confidence, e.g. 0.61 becomes 0.1525.
        if (decoy) confidence *= 0.25;
        if (CompatConfig.ENABLE_WEATHER_TERRAIN_EFFECTS.get()) confidence *= environmentFactor(level, entity);
        // Clamped to 0.05..1.0 and rounded to two decimals, so 0.1525 becomes 0.15 and any
        // negative value becomes 0.05.
        confidence = Math.round(Math.max(0.05, Math.min(1.0, confidence)) * 100.0) / 100.0;
        // Priority sees the raw classification string, before an empty one is stored as "unknown"
        // on the track.
        int priority = priority(entity, classification, decoy);
        var id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        var velocity = entity.m_20184_();
        track.dimension = level.m_46472_().m_135782_().toString();
        track.type = id == null ? "unknown" : id.toString();
        track.lastSeenTick = tick;
        track.iff = iff;
        track.classification = classification.isEmpty() ? "unknown" : classification;
        track.confidence = confidence;
        track.sensorCount = sensors;
        track.priority = priority;
        // Priority times confidence, rounded to two decimals: an air target (80) at 0.85 scores
        // 68.0.
        track.threatScore = Math.round((priority * confidence) * 100.0) / 100.0;
        track.state = STATE_TRACKING;
        track.x = entity.m_20185_();
        track.y = entity.m_20186_();
        track.z = entity.m_20189_();
        track.vx = velocity.f_82479_;
        track.vy = velocity.f_82480_;
        track.vz = velocity.f_82481_;
        // iff only returns the three constants, so exactly one of the three IFF tags ends up
        // present.
        EntityData.putString(entity, DATA + "iff", iff);
        EntityData.tag(entity, "sbw_iff_hostile", IFF_HOSTILE.equals(iff));
        EntityData.tag(entity, "sbw_iff_friendly", IFF_FRIENDLY.equals(iff));
        EntityData.tag(entity, "sbw_iff_unknown", IFF_UNKNOWN.equals(iff));
        EntityData.putBoolean(entity, DATA + "decoy", decoy);
        EntityData.putInt(entity, DATA + "sensor_count", sensors);
        EntityData.putDouble(entity, DATA + "confidence", confidence);
        EntityData.putInt(entity, DATA + "priority", priority);
        EntityData.putDouble(entity, DATA + "threat_score", track.threatScore);
        EntityData.putString(entity, DATA + "state", STATE_TRACKING);
        // Emission is published as the inverse of the entity's silent_emission flag, both as data
        // and as the sbw_emitting tag.
        boolean emitting = !entity.getPersistentData().m_128471_("warium_sbw_bridge.silent_emission");
        EntityData.putBoolean(entity, DATA + "radar_emitting", emitting);
        EntityData.tag(entity, "sbw_emitting", emitting);
    }

    /**
     * Ages every track once per call. Tracking entries unseen for longer than TRACK_TIMEOUT_TICKS
     * become lost, lost entries decay until TRACK_EXPIRE_TICKS past lostAtTick and are then
     * removed, and kill_confirmed entries are removed TRACK_EXPIRE_TICKS after the kill. With both
     * at 100, a track last seen at tick 1000 turns lost on the first call after 1100.
     */
    static void endScan(long tick) {
        var iterator = TRACKS.entrySet().iterator();
        while (iterator.hasNext()) {
            Track track = iterator.next().getValue();
            if (STATE_TRACKING.equals(track.state) && tick - track.lastSeenTick > CompatConfig.TRACK_TIMEOUT_TICKS.get()) {
                markLost(track, tick);
            } else if (STATE_LOST.equals(track.state)) {
                // iterator.remove lets the map shrink while it is walked. A track marked lost in
                // this pass is not also decayed, because the branches are exclusive.
                if (tick - track.lostAtTick > CompatConfig.TRACK_EXPIRE_TICKS.get()) iterator.remove();
                else decay(track);
            } else if (STATE_KILL.equals(track.state) && tick - track.lastSeenTick > CompatConfig.TRACK_EXPIRE_TICKS.get()) {
                iterator.remove();
            }
        }
    }

    /**
     * Empties the table so no tracks carry over to a later server in the same process.
     */
    @SubscribeEvent public static void onServerStopped(ServerStoppedEvent ignored) { TRACKS.clear(); }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Deaths of entities without a track are ignored.
        if (event.getEntity().m_9236_().f_46443_ || !CompatConfig.ENABLE_BATTLEFIELD_SYSTEMS.get()) return;
        Track track = TRACKS.get(event.getEntity().m_20148_());
        if (track != null) markKill(track, event.getEntity());
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().f_46443_ || !CompatConfig.ENABLE_BATTLEFIELD_SYSTEMS.get()) return;
        Entity entity = event.getEntity();
        Track track = TRACKS.get(entity.m_20148_());
        if (track == null) return;

        // KILLED confirms a kill, and DISCARDED drops projectiles at once and marks other entities
        // lost. Any other reason leaves the track as it was, so it times out through endScan.
        Entity.RemovalReason reason = entity.m_146911_();
        if (reason == Entity.RemovalReason.KILLED) {
            markKill(track, entity);
        } else if (reason == Entity.RemovalReason.DISCARDED) {
            if (entity instanceof Projectile) TRACKS.remove(entity.m_20148_());
            else markLost(track, tickOf(entity));
        }
    }

    /**
     * Copy of one track. ageTicks counts from lastSeenTick, which for a killed track is the kill
     * tick.
     */
    public record TrackView(
            String id,
            String dimension,
            String type,
            String classification,
            String iff,
            String state,
            double confidence,
            int priority,
            double threatScore,
            int sensorCount,
            double x,
            double y,
            double z,
            double vx,
            double vy,
            double vz,
            long ageTicks
    ) {}

    /**
     * Returns every track, or only those whose dimension equals the argument when it is non-null,
     * in the HashMap's unspecified order.
     */
    public static List<TrackView> snapshot(String dimension, long nowTick) {
        List<TrackView> result = new ArrayList<>(TRACKS.size());
        for (var entry : TRACKS.entrySet()) {
            Track t = entry.getValue();
            if (dimension != null && !dimension.equals(t.dimension)) continue;
            // Age is clamped at zero, so a nowTick before lastSeenTick gives 0.
            result.add(new TrackView(
                    entry.getKey().toString(), t.dimension, t.type, t.classification, t.iff,
                    t.state, t.confidence, t.priority, t.threatScore, t.sensorCount,
                    t.x, t.y, t.z, t.vx, t.vy, t.vz,
                    Math.max(0, nowTick - t.lastSeenTick)));
        }
        return result;
    }

    /**
     * Stamps lastSeenTick with the entity's current tick so endScan's expiry counts from the kill,
     * and keeps the last confidence and threat score.
     */
    private static void markKill(Track track, Entity entity) {
        track.state = STATE_KILL;
        track.lastSeenTick = tickOf(entity);
        track.x = entity.m_20185_(); track.y = entity.m_20186_(); track.z = entity.m_20189_();
        EntityData.putString(entity, DATA + "assessment", STATE_KILL);
        EntityData.putString(entity, DATA + "state", STATE_KILL);
    }

    /**
     * Halves confidence, floored at 0.01 and left unrounded, e.g. priority 80 at 0.85 becomes
     * 0.425 with threat score 34.0.
     */
    private static void markLost(Track track, long tick) {
        track.state = STATE_LOST;
        track.lostAtTick = tick;
        track.confidence = Math.max(0.01, track.confidence * 0.50);
        track.threatScore = Math.round((track.priority * track.confidence) * 100.0) / 100.0;
    }

    /**
     * Each endScan pass on a lost track multiplies confidence by 0.9, rounds and floors at 0.01:
     * 0.425 goes to 0.38, then 0.34.
     */
    private static void decay(Track track) {
        track.confidence = Math.max(0.01, Math.round(track.confidence * 0.90 * 100.0) / 100.0);
        track.threatScore = Math.round((track.priority * track.confidence) * 100.0) / 100.0;
    }

    /**
     * Gives the event handlers, which get no tick argument, a tick from the server when m_20194_
     * returns one, otherwise from the level.
     */
    private static long tickOf(Entity entity) {
        var server = entity.m_20194_();
        return server == null ? entity.m_9236_().m_46467_() : server.m_129921_();
    }

    /**
     * Tracks entities with the class key or the warium_threat tag, and projectiles whose namespace
     * contains "warium" or equals "crusty_chunks". This namespace test is case-sensitive, unlike
     * the one in iff.
     */
    private static boolean relevant(Entity entity) {
        if (entity.getPersistentData().m_128441_("warium_sbw_bridge.class")) return true;
        if (entity.m_19880_().contains("warium_threat")) return true;
        if (entity instanceof Projectile) {
            var id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            return id != null && (id.m_135827_().contains("warium") || id.m_135827_().equals("crusty_chunks"));
        }
        return false;
    }

    /**
     * The first match wins: the warium_threat tag, then the entity's team, then a projectile
     * owner's team, then the type namespace, and otherwise unknown.
     */
    private static String iff(Entity entity) {
        if (entity.m_19880_().contains("warium_threat")) return IFF_HOSTILE;
        if (entity.m_5647_() != null) {
            String byTeam = teamIff(entity.m_5647_().m_5758_());
            if (byTeam != null) return byTeam;
        }
        if (entity instanceof Projectile projectile
                && projectile.m_19749_() != null
                && projectile.m_19749_().m_5647_() != null) {
            String byOwner = teamIff(projectile.m_19749_().m_5647_().m_5758_());
            if (byOwner != null) return byOwner;
        }
        var id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (id == null) return IFF_UNKNOWN;
        String namespace = id.m_135827_().toLowerCase(Locale.ROOT);
        if (namespace.equals("crusty_chunks") || namespace.contains("warium")) return IFF_HOSTILE;
        if (namespace.equals("superbwarfare") || namespace.equals("sbw_air_defense")
                || namespace.equals("sbwdroneconfig") || namespace.equals("vvp")) return IFF_FRIENDLY;
        return IFF_UNKNOWN;
    }

    /**
     * Matches substrings of the lower-cased name, hostile words first, so "Enemy_Allies" is
     * hostile. A null result lets iff fall through.
     */
    private static String teamIff(String teamName) {
        String team = teamName.toLowerCase(Locale.ROOT);
        if (team.contains("hostile") || team.contains("enemy") || team.contains("warium")) return IFF_HOSTILE;
        if (team.contains("friendly") || team.contains("ally") || team.contains("allied")) return IFF_FRIENDLY;
        return null;
    }

    private static boolean isDecoy(Entity entity) {
        return entity.m_19880_().contains("sbw_chaff")
                || entity.m_19880_().contains("sbw_flare")
                || entity.m_19880_().contains("sbw_decoy");
    }

    /**
     * Decoys are checked first, so a flare projectile gets 5 rather than 100.
     */
    private static int priority(Entity entity, String classification, boolean decoy) {
        if (decoy) return 5;
        if (entity instanceof Projectile || "sbw_projectile_target".equals(classification)) return 100;
        if ("sbw_air_target".equals(classification)) return 80;
        if ("sbw_ground_target".equals(classification)) return 50;
        if (entity instanceof LivingEntity) return 30;
        return 20;
    }

    /**
     * Confidence multiplier built from two level values, with a 0.12 penalty for a covered entity
     * below y 96 and a floor of 0.55. With both values at 1.0 and covered: 1.0 - 0.08 - 0.12 -
     * 0.12 = 0.68.
     */
    private static double environmentFactor(ServerLevel level, Entity entity) {
        double factor = 1.0;
        factor -= level.m_46722_(1.0F) * 0.08;
        factor -= level.m_46661_(1.0F) * 0.12;
        if (entity.m_20186_() < 96.0 && !level.m_45527_(entity.m_20183_())) factor -= 0.12;
        return Math.max(0.55, factor);
    }

    /**
     * Mutable per-entity state. computeIfAbsent creates a fresh instance per UUID, and update, the
     * mark methods and decay overwrite its fields.
     */
    private static final class Track {
        private String dimension = "";
        private String type = "unknown";
        private String iff = "unknown";
        private String classification = "unknown";
        private String state = STATE_TRACKING;
        private double confidence;
        private double threatScore;
        private int sensorCount;
        private int priority;
        private long lastSeenTick;
        /**
         * Set only by markLost and read only while the state is track_lost.
         */
        private long lostAtTick;
        private double x, y, z, vx, vy, vz;
    }
}
