/*
 * Bridges up to three optional addons, detected by mod id in initialize, through reflection, and
 * writes what it learns into each entity's persistent data under the shared DATA_PREFIX keys.
 * inspect tags an entity at most once per 20-tick bucket for a given air/projectile signature.
 * updateJamming turns nearby jammer radii, cached per level for one tick, into a jamming level
 * from 0 to 3 and records guided projectiles in a weak map. tickGuidance then walks that map and
 * bends those projectiles' velocity, so it relies on updateJamming having run first. Failed
 * lookups leave an adapter inactive, and any exception thrown by an addon call is swallowed.
 */
package dev.manus.wariumsbwcompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OptionalAddonCompat {
    private static final Logger LOGGER = LoggerFactory.getLogger("warium_sbw_compat/optional");
    private static final String DATA_PREFIX = "warium_sbw_bridge.optional.";
    /**
     * Drift is applied only when the projectile's f_19797_ counter is a multiple of this value,
     * for example at 0, 3 and 6.
     */
    private static final int GUIDANCE_PERIOD = 3;

    /**
     * Guards initialize so that mod detection runs once; every public entry point calls
     * initialize, so detection happens on first use.
     */
    private static boolean initialized;
    private static boolean airDefense;
    private static boolean deepStrike;
    private static boolean electronicWarfare;

    private static Class<?> jammerClass;
    private static Method activeJammersMethod;
    private static Method operationalMethod;
    private static Method jamRadiusMethod;
    private static Method moderateRadiusMethod;
    private static Method criticalRadiusMethod;

    /**
     * The resolved flag is set before the lookup is tried, so a failed lookup is never retried.
     * airDefenseUsable covers only the two targeting methods; the whitelist methods count as
     * available when adRulesGet is non-null.
     */
    private static boolean airDefenseResolved;
    private static boolean airDefenseUsable;
    private static Method adIsAirTarget;
    private static Method adIsInterceptable;
    private static Class<?> adRulesClass;
    private static Method adRulesGet;
    private static Method adGetWhitelist;
    private static Method adAddWhitelist;

    private static boolean deepStrikeResolved;
    private static boolean deepStrikeUsable;
    private static Method dsAircraft;
    private static Method dsTarget;
    private static Method dsKind;

    /**
     * All three maps use weak keys, so entries disappear once a level or projectile is no longer
     * referenced elsewhere. JAMMER_CACHE keeps one snapshot per level, WHITELISTED keeps the
     * entity type ids already handled per level, and GUIDED works as a weak set whose values are
     * always TRUE.
     */
    private static final Map<ServerLevel, JammerSnapshot> JAMMER_CACHE = new WeakHashMap<>();
    private static final Map<ServerLevel, Set<ResourceLocation>> WHITELISTED = new WeakHashMap<>();
    private static final Map<Projectile, Boolean> GUIDED = new WeakHashMap<>();

    private OptionalAddonCompat() {
    }

    /**
     * Only the electronic-warfare adapter binds eagerly. The other two resolve on the first
     * inspected entity, because their class lookup can use that entity's class loader.
     */
    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        airDefense = ModList.get().isLoaded("sbw_air_defense");
        deepStrike = ModList.get().isLoaded("deepstrike");
        electronicWarfare = ModList.get().isLoaded("sbw_ew_addon");
        if (electronicWarfare) {
            initializeJammerReflection();
        }
    }

    public static void inspect(ServerLevel level, Entity entity, boolean air, boolean projectile) {
        if (!CompatConfig.ENABLE_OPTIONAL_ADAPTERS.get() || !CompatConfig.ENABLE_RUNTIME_TAGS.get()) {
            return;
        }
        initialize();
        // Integer division groups ticks into 20-tick buckets. For example, tick 1234 gives bucket
        // 61, so ticks 1220 to 1239 share it and the signature becomes "air:not_projectile:61".
        long refreshBucket = level.m_46467_() / 20L;
        String signature = (air ? "air" : "not_air") + ":" + (projectile ? "projectile" : "not_projectile") + ":" + refreshBucket;
        String key = DATA_PREFIX + "signature";
        // A matching stored signature means this entity was already inspected in this bucket with
        // the same flags. The addon queries are then skipped, so they run at most once per entity
        // per bucket unless its flags change.
        if (signature.equals(entity.getPersistentData().m_128461_(key))) {
            return;
        }
        // The signature is stored before the adapters run, so any adapter failure still counts as
        // an inspection for this bucket.
        EntityData.putString(entity, key, signature);
        if (airDefense) {
            inspectAirDefense(level, entity, air, projectile);
        }
        if (deepStrike) {
            inspectDeepStrike(entity, air, projectile);
        }
        if (electronicWarfare) {
            markElectronicWarfareTarget(entity, air, projectile);
        }
    }

    public static void updateJamming(ServerLevel level, Entity entity) {
        if (!CompatConfig.ENABLE_OPTIONAL_ADAPTERS.get() || !CompatConfig.ENABLE_RUNTIME_TAGS.get()) {
            return;
        }
        initialize();
        if (!electronicWarfare || activeJammersMethod == null) {
            return;
        }
        // A projectile takes on its owner's stored level when that is higher. For example,
        // strength 1 at the projectile's position and an owner carrying 3 gives 3. The owner only
        // carries a level if updateJamming ran on it earlier.
        int strength = jammerStrength(level, entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
        if (entity instanceof Projectile projectile && projectile.m_19749_() != null) {
            strength = Math.max(strength, entityJamStrength(projectile.m_19749_()));
        }
        // At zero strength the level and error keys are removed and every flag is reset to false.
        // Dropping the projectile from GUIDED stops tickGuidance from drifting it.
        if (strength <= 0) {
            EntityData.remove(entity, DATA_PREFIX + "jamming.level");
            EntityData.remove(entity, DATA_PREFIX + "jamming.guidance_error");
            EntityData.putBoolean(entity, DATA_PREFIX + "jamming.control_degraded", false);
            EntityData.putBoolean(entity, DATA_PREFIX + "jamming.lock_degraded", false);
            EntityData.putBoolean(entity, DATA_PREFIX + "jamming.guided", false);
            if (entity instanceof Projectile shot) {
                GUIDED.remove(shot);
            }
            return;
        }
        EntityData.putInt(entity, DATA_PREFIX + "jamming.level", strength);
        // Control counts as degraded from level 2 upward, while lock counts as degraded at any
        // positive level.
        EntityData.putBoolean(entity, DATA_PREFIX + "jamming.control_degraded", strength >= 2);
        EntityData.putBoolean(entity, DATA_PREFIX + "jamming.lock_degraded", true);
        // Guidance error grows linearly; for example, level 3 with 0.1 per level stores 0.3.
        EntityData.putDouble(entity, DATA_PREFIX + "jamming.guidance_error", strength * CompatConfig.JAMMING_ERROR_PER_LEVEL.get());
        boolean guided = false;
        if (entity instanceof Projectile shot) {
            Entity owner = shot.m_19749_();
            // Because && binds tighter than ||, this reads as "the shot is Warium, or the owner
            // exists and is Warium". Only such shots that also pass isGuidedProjectile are
            // tracked.
            boolean wariumShot = SbwWariumBridge.isWarium(shot) || owner != null && SbwWariumBridge.isWarium(owner);
            guided = wariumShot && SbwWariumBridge.isGuidedProjectile(shot);
            if (guided) {
                GUIDED.put(shot, Boolean.TRUE);
            } else {
                GUIDED.remove(shot);
            }
        }
        EntityData.putBoolean(entity, DATA_PREFIX + "jamming.guided", guided);
    }

    /**
     * Returns quickly when nothing is tracked. If either config toggle has been turned off,
     * tracking is dropped entirely.
     */
    public static void tickGuidance() {
        if (GUIDED.isEmpty()) {
            return;
        }
        if (!CompatConfig.ENABLE_OPTIONAL_ADAPTERS.get() || !CompatConfig.ENABLE_RUNTIME_TAGS.get()) {
            GUIDED.clear();
            return;
        }
        // The loop iterates over a copy because entries are removed from GUIDED inside it.
        for (Projectile projectile : new ArrayList<>(GUIDED.keySet())) {
            // A projectile that fails either state check is dropped from tracking instead of being
            // steered.
            if (projectile == null || projectile.m_213877_() || !projectile.m_6084_()) {
                if (projectile != null) {
                    GUIDED.remove(projectile);
                }
                continue;
            }
            // Uses the level stored by the latest updateJamming rather than recomputing jammer
            // distances. A missing key reads as 0, which ends tracking.
            int strength = projectile.getPersistentData().m_128451_(DATA_PREFIX + "jamming.level");
            if (strength <= 0) {
                GUIDED.remove(projectile);
                continue;
            }
            if (projectile.f_19797_ % GUIDANCE_PERIOD == 0) {
                applyGuidanceDrift(projectile, strength);
            }
        }
    }

    /**
     * The amplitude is error × strength × 0.25; for example, 0.1 × 3 × 0.25 = 0.075. Yaw is drawn
     * uniformly from [-0.075, 0.075), and the vertical offset from the same range scaled by speed.
     */
    private static void applyGuidanceDrift(Projectile projectile, int strength) {
        double error = CompatConfig.JAMMING_ERROR_PER_LEVEL.get();
        if (error <= 0D) {
            return;
        }
        Vec3 velocity = projectile.m_20184_();
        double speed = velocity.m_82553_();
        // Near-stationary projectiles are left alone, so jitter cannot dominate their motion.
        if (speed < 0.05D) {
            return;
        }
        RandomSource random = projectile.m_9236_().m_213780_();
        double amplitude = error * strength * 0.25D;
        float yaw = (float) ((random.m_188500_() - 0.5D) * 2.0D * amplitude);
        double vertical = (random.m_188500_() - 0.5D) * 2.0D * amplitude * speed;
        Vec3 steered = velocity.m_82524_(yaw).m_82520_(0.0D, vertical, 0.0D);
        double length = steered.m_82553_();
        // Skips the step when the steered vector has almost no length, which avoids dividing by
        // almost zero below.
        if (length < 1.0E-6D) {
            return;
        }
        // Rescaling by speed / length brings the vector back to its previous speed, so only its
        // direction changes.
        projectile.m_20256_(steered.m_82490_(speed / length));
        projectile.f_19812_ = true;
    }

    /**
     * Returns false whenever no jammer class has been bound.
     */
    public static boolean isJammer(BlockEntity blockEntity) {
        initialize();
        return jammerClass != null && jammerClass.isInstance(blockEntity);
    }

    /**
     * Returns the same 0 to 3 level as updateJamming uses, or 0 when the jammer adapter is not
     * bound.
     */
    public static int jammerStrengthAt(ServerLevel level, double x, double y, double z) {
        initialize();
        if (!electronicWarfare || activeJammersMethod == null) {
            return 0;
        }
        return jammerStrength(level, x, y, z);
    }

    /**
     * Tried in order; the first class that loads and exposes all five methods looked up below is
     * bound.
     */
    private static final String[] JAMMER_CLASS_CANDIDATES = {
            "com.example.sbw_ew_addon.JammerBlockEntity",
            "net.sbw.ew.JammerBlockEntity",
            "com.sbw.electronicwarfare.JammerBlockEntity",
            "sbw.electronicwarfare.JammerBlockEntity",
            "com.sbw_ew_addon.JammerBlockEntity"
    };

    /**
     * The fields are assigned only after all five lookups succeed, so a candidate is never half
     * bound. If no candidate succeeds, everything stays null, which updateJamming and
     * jammerStrengthAt treat as inactive.
     */
    private static void initializeJammerReflection() {
        for (String candidate : JAMMER_CLASS_CANDIDATES) {
            try {
                Class<?> type = loadClass(candidate);
                Method active = type.getMethod("getActiveJammers", Level.class);
                Method operational = type.getMethod("hasOperationalPower");
                Method jamRadius = type.getMethod("getJamRadius");
                Method moderateRadius = type.getMethod("getModerateRadius");
                Method criticalRadius = type.getMethod("getCriticalRadius");
                jammerClass = type;
                activeJammersMethod = active;
                operationalMethod = operational;
                jamRadiusMethod = jamRadius;
                moderateRadiusMethod = moderateRadius;
                criticalRadiusMethod = criticalRadius;
                if (CompatConfig.debugEnabled()) {
                    LOGGER.info("Electronic Warfare jammer adapter bound to {}", candidate);
                }
                return;
            } catch (Throwable ignored) {
                // Candidate not usable; try the next one.
            }
        }
        jammerClass = null;
        activeJammersMethod = null;
        operationalMethod = null;
        jamRadiusMethod = null;
        moderateRadiusMethod = null;
        criticalRadiusMethod = null;
        if (CompatConfig.debugEnabled()) {
            LOGGER.warn("Electronic Warfare is loaded but no known jammer class resolved; jamming is inactive.");
        }
    }

    /**
     * Compares squared distance with squared radii, so no square root is taken. The critical
     * radius is checked first and gives 3, moderate gives 2 and normal gives 1, and the maximum
     * over all jammers wins. For example, with radii 32/16/8 and a distance of 10, 100 is above 64
     * but within 256, which gives 2. Any failure gives 0.
     */
    private static int jammerStrength(ServerLevel level, double x, double y, double z) {
        try {
            List<JammerInfo> jammers = activeJammers(level);
            int best = 0;
            for (JammerInfo jammer : jammers) {
                double dx = x - jammer.x();
                double dy = y - jammer.y();
                double dz = z - jammer.z();
                double distanceSquared = dx * dx + dy * dy + dz * dz;
                if (distanceSquared <= jammer.criticalSquared()) {
                    best = Math.max(best, 3);
                } else if (distanceSquared <= jammer.moderateSquared()) {
                    best = Math.max(best, 2);
                } else if (distanceSquared <= jammer.normalSquared()) {
                    best = Math.max(best, 1);
                }
            }
            return best;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Reads a level stored earlier by updateJamming; it is 0 when absent.
     */
    private static int entityJamStrength(Entity entity) {
        return entity.getPersistentData().m_128451_(DATA_PREFIX + "jamming.level");
    }

    /**
     * Calls getActiveJammers once per level per tick and shares the resulting immutable list with
     * every caller in that tick. Holding the lock means concurrent callers build the snapshot only
     * once. Reflection errors propagate to jammerStrength.
     */
    private static List<JammerInfo> activeJammers(ServerLevel level) throws Exception {
        long tick = level.m_46467_();
        synchronized (JAMMER_CACHE) {
            JammerSnapshot cached = JAMMER_CACHE.get(level);
            if (cached != null && cached.tick == tick) {
                return cached.jammers;
            }
            Object result = activeJammersMethod.invoke(null, level);
            List<JammerInfo> jammers = new ArrayList<>();
            // A result that is not a Set yields an empty list, so no jamming applies.
            if (result instanceof Set<?> raw) {
                for (Object value : raw) {
                    if (!(value instanceof BlockPos pos)) {
                        continue;
                    }
                    BlockEntity blockEntity = level.m_7702_(pos);
                    if (blockEntity == null || !jammerClass.isInstance(blockEntity)) {
                        continue;
                    }
                    // Anything other than Boolean.TRUE, including null, counts as unpowered.
                    if (!Boolean.TRUE.equals(operationalMethod.invoke(blockEntity))) {
                        continue;
                    }
                    // Negative radii are clamped to 0 before squaring, so they never match beyond
                    // the jammer's centre point.
                    double normal = Math.max(0D, ((Number) jamRadiusMethod.invoke(blockEntity)).doubleValue());
                    double moderate = Math.max(0D, ((Number) moderateRadiusMethod.invoke(blockEntity)).doubleValue());
                    double critical = Math.max(0D, ((Number) criticalRadiusMethod.invoke(blockEntity)).doubleValue());
                    // Adding 0.5 to each coordinate measures distance from the centre of the
                    // block.
                    jammers.add(new JammerInfo(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D,
                            normal * normal, moderate * moderate, critical * critical));
                }
            }
            List<JammerInfo> immutable = List.copyOf(jammers);
            JAMMER_CACHE.put(level, new JammerSnapshot(tick, immutable));
            return immutable;
        }
    }

    /**
     * Jammer block centre plus squared radii, so jammerStrength can compare them directly.
     */
    private record JammerInfo(double x, double y, double z, double normalSquared, double moderateSquared, double criticalSquared) {
    }

    /**
     * The tick this snapshot was built on; any other tick forces a rebuild.
     */
    private record JammerSnapshot(long tick, List<JammerInfo> jammers) {
    }

    /**
     * Runs once, under the class lock. The two lookups are independent: a failed targeting lookup
     * disables the whole adapter, while a failed rules lookup only disables whitelist extension.
     * The sample entity supplies an extra class loader.
     */
    private static synchronized void resolveAirDefense(Entity sample) {
        if (airDefenseResolved) {
            return;
        }
        airDefenseResolved = true;
        try {
            Class<?> targeting = loadOptionalClass("com.sbwairdefense.core.targeting.AirDefenseTargeting", sample);
            adIsAirTarget = targeting.getMethod("isAirTarget", Entity.class);
            adIsInterceptable = targeting.getMethod("isInterceptableMissileOrRocket", Entity.class);
            airDefenseUsable = true;
        } catch (Throwable ignored) {
            airDefenseUsable = false;
        }
        try {
            adRulesClass = loadOptionalClass("com.sbwairdefense.core.targeting.AirDefenseEntityTargetRules", sample);
            adRulesGet = adRulesClass.getMethod("get", ServerLevel.class);
            adGetWhitelist = adRulesClass.getMethod("getWhitelist");
            adAddWhitelist = adRulesClass.getMethod("addWhitelist", ResourceLocation.class);
        } catch (Throwable ignored) {
            adRulesGet = null;
        }
    }

    /**
     * The addon's own air-target and interceptable verdicts are always stored. The whitelist step
     * runs only with the config option on, an air or projectile entity, and resolved rules
     * methods.
     */
    private static void inspectAirDefense(ServerLevel level, Entity entity, boolean air, boolean projectile) {
        try {
            resolveAirDefense(entity);
            if (!airDefenseUsable) {
                return;
            }
            boolean addonAir = (Boolean) adIsAirTarget.invoke(null, entity);
            boolean addonProjectile = (Boolean) adIsInterceptable.invoke(null, entity);
            EntityData.putBoolean(entity, DATA_PREFIX + "air_defense.air_target", addonAir);
            EntityData.putBoolean(entity, DATA_PREFIX + "air_defense.interceptable", addonProjectile);
            if (!CompatConfig.EXTEND_AIR_DEFENSE_WHITELIST.get() || (!air && !projectile) || adRulesGet == null) {
                return;
            }
            Object rules = adRulesGet.invoke(null, level);
            if (rules == null) {
                return;
            }
            Collection<?> whitelist = (Collection<?>) adGetWhitelist.invoke(rules);
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            // An empty whitelist returns before the type is recorded in WHITELISTED, so it is
            // checked again on later inspections.
            if (id == null || whitelist == null || whitelist.isEmpty()) {
                return;
            }
            synchronized (WHITELISTED) {
                // Records each type id once per level. The id is recorded even when it was already
                // whitelisted, so it is not re-added if the addon later drops it.
                Set<ResourceLocation> done = WHITELISTED.computeIfAbsent(level, ignored -> new HashSet<>());
                if (done.contains(id)) {
                    return;
                }
                if (!whitelist.contains(id)) {
                    adAddWhitelist.invoke(rules, id);
                }
                done.add(id);
            }
        } catch (Throwable ignored) {
            // Errors from the optional addon are ignored.
        }
    }

    /**
     * Same run-once pattern as resolveAirDefense; any failed lookup leaves the deep-strike adapter
     * inactive.
     */
    private static synchronized void resolveDeepStrike(Entity sample) {
        if (deepStrikeResolved) {
            return;
        }
        deepStrikeResolved = true;
        try {
            Class<?> targets = loadOptionalClass("dev.sbw.deepstrike.game.AirDefenseTargets", sample);
            dsAircraft = targets.getMethod("aircraft", Entity.class);
            dsTarget = targets.getMethod("target", Entity.class);
            dsKind = targets.getMethod("kind", Entity.class);
            deepStrikeUsable = true;
        } catch (Throwable ignored) {
            deepStrikeUsable = false;
        }
    }

    /**
     * The casts throw on null or wrong-typed results, and the catch swallows that. Keys written
     * before the failure stay in place.
     */
    private static void inspectDeepStrike(Entity entity, boolean air, boolean projectile) {
        try {
            resolveDeepStrike(entity);
            if (!deepStrikeUsable) {
                return;
            }
            EntityData.putBoolean(entity, DATA_PREFIX + "deepstrike.aircraft", (Boolean) dsAircraft.invoke(null, entity));
            EntityData.putBoolean(entity, DATA_PREFIX + "deepstrike.target", (Boolean) dsTarget.invoke(null, entity));
            EntityData.putInt(entity, DATA_PREFIX + "deepstrike.kind", ((Number) dsKind.invoke(null, entity)).intValue());
            // Mirrors the caller's own classification rather than any verdict from the addon.
            EntityData.putBoolean(entity, DATA_PREFIX + "deepstrike.compat_candidate", air || projectile);
        } catch (Throwable ignored) {
            // Errors from the optional addon are ignored.
        }
    }

    /**
     * Only sets markers. Entities that are neither air nor projectile keep whatever keys they
     * already have.
     */
    private static void markElectronicWarfareTarget(Entity entity, boolean air, boolean projectile) {
        if (air || projectile) {
            EntityData.putBoolean(entity, DATA_PREFIX + "electronic_warfare.candidate", true);
            EntityData.putString(entity, DATA_PREFIX + "electronic_warfare.mode", "progressive_jam_bridge");
        }
    }

    /**
     * Tries the thread context loader, then the entity's loader if it differs, then this class's
     * loader. Passing false skips static initialisation, and the last attempt's
     * ClassNotFoundException reaches the caller.
     */
    private static Class<?> loadOptionalClass(String name, Entity entity) throws ClassNotFoundException {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null) {
            try {
                return Class.forName(name, false, context);
            } catch (ClassNotFoundException ignored) {
            }
        }
        ClassLoader entityLoader = entity.getClass().getClassLoader();
        if (entityLoader != null && entityLoader != context) {
            try {
                return Class.forName(name, false, entityLoader);
            } catch (ClassNotFoundException ignored) {
            }
        }
        return Class.forName(name, false, OptionalAddonCompat.class.getClassLoader());
    }

    /**
     * Same order without the entity loader, since jammer binding runs in initialize where no
     * entity is available.
     */
    private static Class<?> loadClass(String name) throws ClassNotFoundException {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null) {
            try {
                return Class.forName(name, false, context);
            } catch (ClassNotFoundException ignored) {
            }
        }
        return Class.forName(name, false, OptionalAddonCompat.class.getClassLoader());
    }
}
