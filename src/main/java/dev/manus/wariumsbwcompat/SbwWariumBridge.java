/*
 * Sorts entities from candidate namespaces, or entities carrying the warium threat tag, into air,
 * ground, projectile or unknown categories. It publishes each result as persistent-data strings
 * and entity tags that the public is* queries read back. Per-type facts are built once per
 * EntityType and kept in a shared concurrent cache. Classification runs when an entity joins a
 * server level and again on each scan tick, where the same pass also refreshes engagement, jamming
 * and optional battlefield tracking. Attacks on warium units record an engaged flag and the
 * attacker's UUID, which the scan later clears, and an operator command tree reports and adjusts
 * this state.
 */
package dev.manus.wariumsbwcompat;

import com.mojang.brigadier.arguments.BoolArgumentType;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SbwWariumBridge {
    private static final Logger LOGGER = LogManager.getLogger();

    public static final String PREFIX = "warium_sbw_bridge.";
    public static final String AIR_TAG = "sbw_air_target";
    public static final String GROUND_TAG = "sbw_ground_target";
    public static final String PROJECTILE_TAG = "sbw_projectile_target";
    public static final String WARIUM_TAG = "warium_threat";

    /**
     * Filled lazily by info(); because entries are keyed by type, the config lists read while
     * building a type's entry only affect types first seen after a config change.
     */
    private static final Map<EntityType<?>, TypeInfo> TYPE_INFO = new ConcurrentHashMap<>();

    /**
     * fullId is the lower-cased "namespace:path", or empty for an unregistered type; candidate
     * decides whether the scan and classify() touch the type at all, and warium marks the
     * namespace as a warium unit.
     */
    private record TypeInfo(String fullId, boolean candidate, boolean warium, Heuristics.Profile profile) {}

    private SbwWariumBridge() {}

    /**
     * Check-then-put without locking: two threads may both miss and build an entry, and the later
     * put wins.
     */
    private static TypeInfo info(final Entity entity) {
        final EntityType<?> type = entity.m_6095_();
        final TypeInfo cached = TYPE_INFO.get(type);
        if (cached != null) return cached;
        final ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
        final String className = entity.getClass().getSimpleName();
        final TypeInfo created;
        // An unregistered type is never a candidate or warium by namespace, but its class name
        // still feeds the heuristic profile.
        if (id == null) {
            created = new TypeInfo("", false, false, Heuristics.profile("", className, CompatConfig.GUIDED_KEYWORDS.get()));
        } else {
            // Only the namespace and fullId are lower-cased; the profile gets the path in its
            // original case, so "Mod:Jet" yields fullId "mod:jet" but profile input "Jet".
            final String namespace = id.m_135827_().toLowerCase(Locale.ROOT);
            created = new TypeInfo(namespace + ":" + id.m_135815_().toLowerCase(Locale.ROOT),
                    Heuristics.integrationNamespace(namespace, CompatConfig.EXTRA_CANDIDATE_NAMESPACES.get()),
                    Heuristics.wariumNamespace(namespace),
                    Heuristics.profile(id.m_135815_(), className, CompatConfig.GUIDED_KEYWORDS.get()));
        }
        TYPE_INFO.put(type, created);
        return created;
    }

    @SubscribeEvent
    public static void onRegisterCommands(final RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("wariumcompat")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("classify")
                        .executes(ctx -> {
                            // Forces a full pass over every loaded entity in every level; only
                            // candidates are classified and counted, and that count is also the
                            // command result.
                            int count = 0;
                            for (final ServerLevel level : ctx.getSource().m_81377_().m_129785_()) {
                                for (final Entity entity : level.m_8583_()) {
                                    if (isCandidate(entity)) { classify(entity); count++; }
                                }
                            }
                            // Copied into an effectively final local because the feedback supplier
                            // lambda captures it.
                            final int finalCount = count;
                            ctx.getSource().m_288197_(() -> Component.m_237113_("Warium-SBW: classified " + finalCount + " candidate entities."), true);
                            return finalCount;
                        }))
                .then(Commands.m_82127_("list")
                        .executes(ctx -> {
                            int airCount = 0, groundCount = 0, projectileCount = 0, unknownCount = 0;
                            for (final ServerLevel level : ctx.getSource().m_81377_().m_129785_()) {
                                for (final Entity entity : level.m_8583_()) {
                                    // Entities whose class value matches none of the four
                                    // categories are skipped, so total covers only entities that
                                    // already carry a published class.
                                    final String c = entity.getPersistentData().m_128461_(PREFIX + "class");
                                    if (AIR_TAG.equals(c)) airCount++;
                                    else if (GROUND_TAG.equals(c)) groundCount++;
                                    else if (PROJECTILE_TAG.equals(c)) projectileCount++;
                                    else if ("unknown".equals(c)) unknownCount++;
                                }
                            }
                            final int finalAirCount = airCount, finalGroundCount = groundCount, finalProjectileCount = projectileCount, finalUnknownCount = unknownCount;
                            final int total = finalAirCount + finalGroundCount + finalProjectileCount + finalUnknownCount;
                            ctx.getSource().m_288197_(() -> Component.m_237113_("Warium-SBW: air=" + finalAirCount + ", ground=" + finalGroundCount
                                    + ", projectiles=" + finalProjectileCount + ", unknown=" + finalUnknownCount + ", total=" + total), false);
                            return total;
                        }))
                .then(Commands.m_82127_("tracks")
                        .executes(ctx -> {
                            int tracking = 0;
                            int lost = 0;
                            int confirmed = 0;
                            final int now = ctx.getSource().m_81377_().m_129921_();
                            // Each snapshot track lands in exactly one bucket: lost,
                            // kill-confirmed, or anything else counted as tracking.
                            for (final BattlefieldSystems.TrackView track : BattlefieldSystems.snapshot(null, now)) {
                                if (BattlefieldSystems.STATE_LOST.equals(track.state())) {
                                    lost++;
                                } else if (BattlefieldSystems.STATE_KILL.equals(track.state())) {
                                    confirmed++;
                                } else {
                                    tracking++;
                                }
                            }
                            final int finalTracking = tracking;
                            final int finalLost = lost;
                            final int finalConfirmed = confirmed;
                            ctx.getSource().m_288197_(() -> Component.m_237113_("Warium-SBW tracks: tracking=" + finalTracking
                                    + ", track_lost=" + finalLost + ", kill_confirmed=" + finalConfirmed), false);
                            return finalTracking + finalLost + finalConfirmed;
                        }))
                .then(Commands.m_82127_("emcon")
                        .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                                .then(Commands.m_82129_("silent", BoolArgumentType.bool())
                                        .executes(ctx -> {
                                            // The flag is written on every selected entity whether
                                            // or not it is a candidate, so the reported count
                                            // equals the number of selected targets.
                                            final boolean silent = BoolArgumentType.getBool(ctx, "silent");
                                            int changed = 0;
                                            for (final Entity entity : EntityArgument.m_91461_(ctx, "targets")) {
                                                EntityData.putBoolean(entity, PREFIX + "silent_emission", silent);
                                                changed++;
                                            }
                                            final int finalChanged = changed;
                                            ctx.getSource().m_288197_(() -> Component.m_237113_("Warium-SBW: emission control "
                                                    + (silent ? "ON (silent)" : "OFF") + " for " + finalChanged + " entities."), true);
                                            return finalChanged;
                                        }))))
                .then(Commands.m_82127_("integrations")
                        .executes(ctx -> {
                            final StringBuilder builder = new StringBuilder("Warium-SBW integrations: ");
                            // Pairs are appended in the status map's iteration order, each
                            // followed by a space, so the message ends with a trailing space.
                            ModIntegrationRegistry.status().forEach((id, loaded) -> builder.append(id).append('=').append(loaded).append(' '));
                            ctx.getSource().m_288197_(() -> Component.m_237113_(builder.toString()), false);
                            return 1;
                        })));
    }

    @SubscribeEvent
    public static void onEntityJoin(final EntityJoinLevelEvent event) {
        // Skips any level that is not a ServerLevel; classify() then applies its own candidate
        // check.
        if (!(event.getLevel() instanceof ServerLevel)) return;
        classify(event.getEntity());
    }

    @SubscribeEvent
    public static void onWariumAttacked(final LivingAttackEvent event) {
        if (!CompatConfig.ENABLE_THREAT_RESPONSE.get()) return;

        final LivingEntity victim = event.getEntity();
        // Non-warium victims are ignored, so the handler reacts only to hits on warium units.
        if (victim.m_9236_().f_46443_ || !isWarium(victim)) return;

        // A projectile hit is attributed to the projectile's owner, so retaliation targets the
        // shooter rather than the arrow or shell.
        final Entity attacker = resolveAttacker(event.getSource());
        if (attacker == null || attacker == victim) return;

        // Hits between two warium units are ignored, as are hits where both sides return a
        // non-null m_5647_ value with equal m_5758_ results.
        if (attacker instanceof LivingEntity living && isWarium(living)) return;
        if (victim.m_5647_() != null && attacker.m_5647_() != null
                && victim.m_5647_().m_5758_().equals(attacker.m_5647_().m_5758_())) return;

        // Engagement is recorded before the proxy check, so an attacker with no living proxy still
        // leaves the victim marked engaged until refreshEngagement clears it.
        EntityData.putBoolean(victim, PREFIX + "engaged", true);
        EntityData.putUUID(victim, PREFIX + "attacker", attacker.m_20148_());

        final LivingEntity proxy = livingProxy(attacker);
        if (proxy == null || proxy == victim || isWarium(proxy)) {
            if (CompatConfig.debugEnabled()) {
                LOGGER.info("Warium unit hit by unmanned {}; no living entity to retaliate against", attacker.m_6095_());
            }
            return;
        }

        // Only Mob victims receive a target; other living warium units keep just the engaged flag
        // and attacker UUID.
        if (victim instanceof Mob mob) mob.m_6710_(proxy);
    }

    /**
     * Keeps the engaged flag and attacker UUID consistent: a non-engaged entity loses any stale
     * attacker entry, an engaged one without a readable attacker UUID is set back to not engaged,
     * and one whose attacker can no longer be looked up in this level or fails m_6084_ loses both.
     */
    private static void refreshEngagement(final ServerLevel level, final Entity entity) {
        final CompoundTag data = entity.getPersistentData();
        final String engagedKey = PREFIX + "engaged";
        final String attackerKey = PREFIX + "attacker";
        if (!data.m_128471_(engagedKey)) {
            if (data.m_128441_(attackerKey)) EntityData.remove(entity, attackerKey);
            return;
        }
        if (!data.m_128403_(attackerKey)) {
            EntityData.putBoolean(entity, engagedKey, false);
            return;
        }
        final Entity attacker = level.m_8791_(data.m_128342_(attackerKey));
        if (attacker == null || !attacker.m_6084_()) {
            EntityData.putBoolean(entity, engagedKey, false);
            EntityData.remove(entity, attackerKey);
        }
    }

    @SubscribeEvent
    public static void onServerTick(final TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so the work happens once per server tick instead of twice.
        if (event.phase != TickEvent.Phase.END) return;
        final MinecraftServer server = event.getServer();
        // Guidance ticks on every server tick, before the interval gate below.
        OptionalAddonCompat.tickGuidance();
        final int tick = server.m_129921_();
        // With an interval of 20, ticks 0, 20, 40 run the scan and all other ticks return here,
        // which also skips the event pump at the end.
        if (tick % CompatConfig.SCAN_INTERVAL_TICKS.get() != 0) return;
        final boolean battlefield = CompatConfig.ENABLE_BATTLEFIELD_SYSTEMS.get();
        for (final ServerLevel level : server.m_129785_()) {
            for (final Entity entity : level.m_8583_()) {
                if (!isCandidate(entity)) continue;
                // classify() runs before the other per-entity steps within each entity's turn of
                // the scan.
                classify(entity);
                refreshEngagement(level, entity);
                OptionalAddonCompat.updateJamming(level, entity);
                if (battlefield) BattlefieldSystems.update(level, entity, tick);
            }
        }
        // Called once per scan, after every level has been walked, and only when battlefield
        // systems are enabled.
        if (battlefield) BattlefieldSystems.endScan(tick);
        // Events are pumped on every scan tick whether or not battlefield systems are on.
        CcTweakedCompat.pumpEvents(server, tick);
    }

    /**
     * Reads the published class string, so this stays false until publish() has run with runtime
     * tags enabled.
     */
    public static boolean isAirTarget(final Entity entity) {
        return AIR_TAG.equals(entity.getPersistentData().m_128461_(PREFIX + "class"));
    }

    public static boolean isGroundTarget(final Entity entity) {
        return GROUND_TAG.equals(entity.getPersistentData().m_128461_(PREFIX + "class"));
    }

    /**
     * Unlike the air and ground checks, this ignores the published class and uses the Java type or
     * the entity tag.
     */
    public static boolean isProjectile(final Entity entity) {
        return entity instanceof Projectile || entity.m_19880_().contains(PROJECTILE_TAG);
    }

    public static boolean isWarium(final Entity entity) {
        return info(entity).warium() || entity.m_19880_().contains(WARIUM_TAG);
    }

    /**
     * True when the profile found a guided keyword, or when fullId exactly matches a configured id
     * after trimming and lower-casing, e.g. " Mod:Rocket " matches "mod:rocket".
     */
    public static boolean isGuidedProjectile(final Entity entity) {
        final TypeInfo info = info(entity);
        if (info.profile().guidedWord()) return true;
        final String id = info.fullId();
        for (final String configured : CompatConfig.GUIDED_IDS.get()) {
            if (configured != null && id.equals(configured.trim().toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    private static boolean isCandidate(final Entity entity) {
        return info(entity).candidate() || entity.m_19880_().contains(WARIUM_TAG);
    }

    /**
     * Maps the heuristic decision to one published category; for a projectile whose owner is an
     * air platform, a PROJECTILE decision with airProjectile set gives the projectile tag, kind
     * "air_projectile", and isAir and isProjectile both true for inspect().
     */
    private static void classify(final Entity entity) {
        if (!isCandidate(entity)) return;

        final TypeInfo info = info(entity);
        final boolean knownWarium = info.warium() || entity.m_19880_().contains(WARIUM_TAG);
        final boolean projectile = entity instanceof Projectile;
        final boolean aircraftFlag = isAircraftFlagged(entity);
        // The owner lookup runs only for projectiles, so non-projectiles always pass false for
        // ownerAir.
        final boolean ownerAir = projectile && ownerIsAirPlatform(entity);

        final Heuristics.Decision decision = Heuristics.decide(info.profile(), projectile, aircraftFlag, ownerAir);
        final boolean isProjectile = decision.kind() == Heuristics.Kind.PROJECTILE;
        final boolean isAir = decision.kind() == Heuristics.Kind.AIR || decision.airProjectile();

        switch (decision.kind()) {
            case PROJECTILE -> publish(entity, PROJECTILE_TAG, knownWarium,
                    decision.airProjectile() ? "air_projectile" : "ground_projectile");
            case AIR -> publish(entity, AIR_TAG, knownWarium, "air");
            case GROUND -> publish(entity, GROUND_TAG, knownWarium, "ground");
            // Any other decision kind only marks living, known-warium entities as unknown;
            // everything else keeps whatever class it had before.
            default -> {
                if (knownWarium && entity instanceof LivingEntity
                        && CompatConfig.ENABLE_RUNTIME_TAGS.get()) {
                    publishUnknown(entity, info);
                }
            }
        }

        // inspect() runs for every candidate regardless of the decision kind or the runtime-tags
        // setting.
        if (entity.m_9236_() instanceof ServerLevel serverLevel) {
            OptionalAddonCompat.inspect(serverLevel, entity, isAir, isProjectile);
        }
    }

    /**
     * Does nothing when runtime tags are disabled, so the class string, kind and tags then stay as
     * they were.
     */
    private static void publish(final Entity entity, final String categoryTag, final boolean knownWarium, final String kind) {
        if (!CompatConfig.ENABLE_RUNTIME_TAGS.get()) return;

        // Read before overwriting so the debug log fires only when the category actually changes.
        final String previous = entity.getPersistentData().m_128461_(PREFIX + "class");
        EntityData.putString(entity, PREFIX + "class", categoryTag);
        EntityData.putString(entity, PREFIX + "kind", kind);
        EntityData.putBoolean(entity, PREFIX + "classified", true);
        // The warium tag is only ever added here, never removed.
        if (knownWarium) EntityData.tag(entity, WARIUM_TAG, true);

        // Exactly one of the three category tags ends up true and the other two are cleared, so
        // reclassifying from ground to air leaves no stale ground tag.
        EntityData.tag(entity, AIR_TAG, AIR_TAG.equals(categoryTag));
        EntityData.tag(entity, GROUND_TAG, GROUND_TAG.equals(categoryTag));
        EntityData.tag(entity, PROJECTILE_TAG, PROJECTILE_TAG.equals(categoryTag));
        EntityData.putBoolean(entity, PREFIX + "airborne_projectile", PROJECTILE_TAG.equals(categoryTag) && kind.equals("air_projectile"));

        if (CompatConfig.debugEnabled() && !categoryTag.equals(previous)) {
            LOGGER.info("Warium-SBW classified {} as {}", info(entity).fullId(), kind);
        }
    }

    /**
     * Clears all three category tags and the airborne flag but always sets the warium tag; the
     * caller has already checked that runtime tags are enabled.
     */
    private static void publishUnknown(final Entity entity, final TypeInfo info) {
        final boolean changed = !"unknown".equals(entity.getPersistentData().m_128461_(PREFIX + "class"));
        EntityData.tag(entity, AIR_TAG, false);
        EntityData.tag(entity, GROUND_TAG, false);
        EntityData.tag(entity, PROJECTILE_TAG, false);
        EntityData.tag(entity, WARIUM_TAG, true);
        EntityData.putString(entity, PREFIX + "class", "unknown");
        EntityData.putString(entity, PREFIX + "kind", "unknown");
        EntityData.remove(entity, PREFIX + "airborne_projectile");
        EntityData.putBoolean(entity, PREFIX + "classified", true);
        if (changed && CompatConfig.debugEnabled()) LOGGER.info("Warium-SBW classified {} as unknown", info.fullId());
    }

    /**
     * Either this mod's own aircraft key or the "warium_invasion_v2.aircraft" key is enough to
     * flag an entity.
     */
    private static boolean isAircraftFlagged(final Entity entity) {
        return entity.getPersistentData().m_128471_(PREFIX + "aircraft")
                || entity.getPersistentData().m_128471_("warium_invasion_v2.aircraft");
    }

    /**
     * The owner's published class is checked first; failing that, the owner is judged from its
     * type profile as a non-projectile, so the owner need not be a candidate itself.
     */
    private static boolean ownerIsAirPlatform(final Entity entity) {
        if (entity instanceof Projectile projectile) {
            final Entity owner = projectile.m_19749_();
            if (owner == null) return false;

            if (AIR_TAG.equals(owner.getPersistentData().m_128461_(PREFIX + "class"))) return true;
            final TypeInfo ownerInfo = info(owner);
            return Heuristics.decide(ownerInfo.profile(), false, isAircraftFlagged(owner), false).kind() == Heuristics.Kind.AIR;
        }
        return false;
    }

    /**
     * Falls back to m_7639_ when the direct entity is not a projectile or has no owner.
     */
    private static Entity resolveAttacker(final DamageSource source) {
        final Entity direct = source.m_7640_();
        if (direct instanceof Projectile projectile && projectile.m_19749_() != null) return projectile.m_19749_();
        return source.m_7639_();
    }

    /**
     * A non-living attacker is replaced by the entity m_146895_ returns if that one is living;
     * otherwise there is no one to retaliate against and null is returned.
     */
    private static LivingEntity livingProxy(final Entity attacker) {
        if (attacker instanceof LivingEntity living) return living;
        final Entity passenger = attacker.m_146895_();
        return passenger instanceof LivingEntity living ? living : null;
    }
}
