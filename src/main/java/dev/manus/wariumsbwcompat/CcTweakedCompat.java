/*
 * Exposes radar and jammer block entities to ComputerCraft computers as a peripheral named
 * "warium_sbw", using reflection and dynamic proxies for every CC API type. initialize registers a
 * proxy IPeripheralProvider. Its getPeripheral builds a PeripheralHandler proxy for each supported
 * block entity, whose callMethod turns an index into METHOD_NAMES into a perform call run on the
 * server thread, with results wrapped in MethodResult. Contacts are tagged entities near the
 * block, cached per level and position for a few ticks and trimmed to a range that power, the
 * emcon flag and jamming decide. pumpEvents queues contact events to computers that attach and
 * detach record in the shared ATTACHED and ANNOUNCED maps, and does nothing until initialize has
 * succeeded.
 */
package dev.manus.wariumsbwcompat;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instances; all state is static, so one provider registration and one set of caches
 * serve the whole server.
 */
public final class CcTweakedCompat {
    private static final Logger LOGGER = LoggerFactory.getLogger("warium_sbw_compat/computercraft");
    /**
     * Order matters: CC passes a position in this array to callMethod, and the cases of the switch
     * in perform must match it, for example get_tracks at 6 goes to tracksCall and get_version at
     * 10 to modVersion.
     */
    private static final String[] METHOD_NAMES = {"get_status", "get_contacts", "get_jamming", "set_emcon", "get_power", "get_emcon", "get_tracks", "get_threats", "get_contact", "get_config", "get_version"};
    /**
     * Tried in order; the first class that loads and has registerPeripheralProvider for the
     * provider type is used.
     */
    private static final String[] API_CLASSES = {"dan200.computercraft.api.ForgeComputerCraftAPI", "dan200.computercraft.api.ComputerCraftAPI"};
    private static final String EVENT_CONTACT = "warium_sbw_contact";
    /**
     * Hard cap used both for the contact lists collectContacts builds and for the limit
     * parseOptions clamps user input to.
     */
    private static final int MAX_CONTACTS = 512;
    /**
     * Caps new-contact events per block entity per pumpEvents call; contacts over the cap stay
     * unannounced and go out on a later call if still present.
     */
    private static final int EVENTS_PER_PULSE = 8;
    /**
     * A cached scan is reused while it is younger than this many level ticks and its range matches
     * within 0.01.
     */
    private static final long CONTACT_CACHE_TICKS = 5L;
    /**
     * Persistent-data boolean on the block entity; true means emcon is on, so radar() reports not
     * emitting and the radar is inactive.
     */
    private static final String SILENT_KEY = "warium_sbw_bridge.silent_emission";
    /**
     * Weak keys let unloaded levels be collected; every access synchronizes on this map because
     * WeakHashMap is not thread safe.
     */
    private static final Map<ServerLevel, Map<BlockPos, ContactCache>> CONTACT_CACHE = new WeakHashMap<>();
    /**
     * Per-class lookup result for hasOperationalPower; an empty Optional records that the class
     * has none so the lookup is not repeated.
     */
    private static final Map<Class<?>, Optional<Method>> POWER_METHODS = new ConcurrentHashMap<>();
    /**
     * Attached computers per block entity, held in identity sets; all reads and writes of this map
     * and ANNOUNCED synchronize on this map.
     */
    private static final Map<BlockEntity, Set<Object>> ATTACHED = new WeakHashMap<>();
    /**
     * Contact UUIDs already announced per block entity; each pulse trims it to contacts still
     * present, so a contact that leaves and returns is announced again.
     */
    private static final Map<BlockEntity, Set<String>> ANNOUNCED = new WeakHashMap<>();
    /**
     * Set only after registration succeeds; queueEvent resolves IComputerAccess through it.
     */
    private static ClassLoader ccLoader;
    /**
     * Resolved on first event delivery and reused after that.
     */
    private static Method queueEventMethod;
    /**
     * Set before any check, so a missing mod or a failed registration is not retried on later
     * calls.
     */
    private static boolean initialized;
    /**
     * True only after the provider was registered; pumpEvents checks it before doing any work.
     */
    private static boolean available;

    private CcTweakedCompat() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        // Without the computercraft mod, available stays false and nothing is registered.
        if (!ModList.get().isLoaded("computercraft")) {
            return;
        }
        try {
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
            // Prefers the thread's context loader and falls back to this class's loader; the same
            // loader is used for every later CC class lookup.
            ClassLoader loader = contextLoader == null ? CcTweakedCompat.class.getClassLoader() : contextLoader;
            Class<?> providerType = Class.forName("dan200.computercraft.api.peripheral.IPeripheralProvider", false, loader);
            // Every call on the provider proxy goes to handleProvider with the chosen loader
            // captured.
            Object provider = Proxy.newProxyInstance(providerType.getClassLoader(), new Class[]{providerType}, (proxy, method, args) -> handleProvider(proxy, method, args, loader));
            // registerPeripheralProvider is static, so it is invoked with a null receiver.
            findRegisterMethod(providerType, loader).invoke(null, provider);
            ccLoader = loader;
            available = true;
        }
        catch (Throwable error) {
            available = false;
            LOGGER.warn("CC:Tweaked is installed but the warium_sbw peripheral provider could not be registered; the peripheral is disabled.", error);
        }
    }

    public static boolean isAvailable() {
        return available;
    }

    /**
     * Returns the registration method from the first API class that has it; lookup failures on one
     * candidate just move on to the next.
     */
    private static Method findRegisterMethod(Class<?> providerType, ClassLoader loader) throws NoSuchMethodException {
        for (String name : API_CLASSES) {
            try {
                Class<?> api = Class.forName(name, false, loader);
                return api.getMethod("registerPeripheralProvider", providerType);
            }
            catch (ClassNotFoundException | NoSuchMethodException ignored) {
                // Try the next candidate API class.
            }
        }
        // Reached only when no candidate class loaded with a matching method; initialize logs it
        // and leaves the peripheral disabled.
        throw new NoSuchMethodException("registerPeripheralProvider");
    }

    /**
     * Answers the Object methods itself so the proxy behaves in maps and logs; any other call is
     * treated as a peripheral lookup.
     */
    private static Object handleProvider(Object proxy, Method method, Object[] args, ClassLoader loader) throws Exception {
        String methodName = method.getName();
        switch (methodName) {
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return args != null && args.length == 1 && proxy == args[0];
            case "toString":
                return "WariumSbwPeripheralProvider";
            default: {
                Object peripheral = null;
                // Only getPeripheral with a Level and a BlockPos as its first two arguments can
                // produce a peripheral; further arguments are ignored.
                if ("getPeripheral".equals(methodName) && args != null && args.length >= 2 && args[0] instanceof Level level && args[1] instanceof BlockPos pos) {
                    BlockEntity blockEntity = level.m_7702_(pos);
                    if (isSupported(blockEntity)) {
                        peripheral = createPeripheral(blockEntity, level, pos, loader);
                    }
                }
                // The declared return type decides the wrapping, so both LazyOptional-returning
                // and plain-returning forms of the API get a fitting value, empty or null when
                // unsupported.
                if (method.getReturnType() == LazyOptional.class) {
                    if (peripheral == null) {
                        return LazyOptional.empty();
                    } else {
                        final Object value = peripheral;
                        return LazyOptional.of(() -> value);
                    }
                } else {
                    return peripheral;
                }
            }
        }
    }

    /**
     * Matches on fragments of the runtime class name, so any class whose name contains one of them
     * qualifies; null gives false.
     */
    private static boolean isSupported(BlockEntity blockEntity) {
        if (blockEntity == null) {
            return false;
        }
        String name = blockEntity.getClass().getName();
        return name.contains("JammerBlockEntity") || name.contains("RadarJammer") || name.contains("TacticalRadar") || name.contains("RadarBlockEntity");
    }

    /**
     * Each call makes a new proxy; implementing IDynamicPeripheral lets CC use getMethodNames and
     * callMethod instead of annotated methods.
     */
    private static Object createPeripheral(BlockEntity blockEntity, Level level, BlockPos pos, ClassLoader loader) throws ClassNotFoundException {
        Class<?> peripheralType = Class.forName("dan200.computercraft.api.peripheral.IPeripheral", false, loader);
        Class<?> dynamicType = Class.forName("dan200.computercraft.api.peripheral.IDynamicPeripheral", false, loader);
        return Proxy.newProxyInstance(peripheralType.getClassLoader(), new Class[]{peripheralType, dynamicType}, new PeripheralHandler(blockEntity, level, pos, loader));
    }

    /**
     * Maps a method index to its handler and returns the values Lua receives; any Throwable
     * becomes false plus the message, so scripts get a value pair instead of an error.
     */
    private static Object[] perform(BlockEntity blockEntity, Level level, BlockPos pos, int index, Object arguments, ClassLoader loader) {
        try {
            Object[] results;
            switch (index) {
                case 0 -> results = new Object[]{status(blockEntity, level, pos)};
                case 1 -> results = contactsCall(blockEntity, level, pos, arguments, loader, "distance", MAX_CONTACTS);
                case 2 -> results = new Object[]{jammingAt(level, pos, blockEntity)};
                // set_emcon takes its flag from the first Lua argument.
                case 3 -> results = setEmcon(blockEntity, argument(arguments, 0, loader));
                case 4 -> results = new Object[]{power(blockEntity)};
                // get_emcon returns the stored SILENT_KEY flag as is.
                case 5 -> results = new Object[]{blockEntity.getPersistentData().m_128471_(SILENT_KEY)};
                case 6 -> results = tracksCall(blockEntity, level, pos, arguments, loader);
                // get_threats reuses the contact listing with sort "threat" and a default limit of
                // 5.
                case 7 -> results = contactsCall(blockEntity, level, pos, arguments, loader, "threat", 5);
                case 8 -> results = contactCall(blockEntity, level, pos, arguments, loader);
                case 9 -> results = new Object[]{config()};
                case 10 -> results = new Object[]{modVersion()};
                // Only reached for an index outside 0 to 10.
                default -> results = new Object[]{false, "unknown method"};
            }
            return results;
        }
        catch (Throwable error) {
            return new Object[]{false, error.getMessage() == null ? "peripheral operation failed" : error.getMessage()};
        }
    }

    /**
     * Only a Boolean is accepted; numbers or strings from Lua get false plus "expected boolean"
     * and leave the flag unchanged.
     */
    private static Object[] setEmcon(BlockEntity blockEntity, Object value) {
        if (value instanceof Boolean silent) {
            EntityData.putBoolean(blockEntity, SILENT_KEY, silent);
            blockEntity.m_6596_();
            return new Object[]{true, silent};
        }
        else {
            return new Object[]{false, "expected boolean"};
        }
    }

    /**
     * Scans with the radar's base range so the cache is keyed on the requested range, then select
     * drops contacts past the jam-reduced range; a non-server level returns an empty list with no
     * reason.
     */
    private static Object[] contactsCall(BlockEntity be, Level level, BlockPos pos, Object arguments, ClassLoader loader, String defaultSort, int defaultLimit) throws Exception {
        Options options = parseOptions(arguments, loader, defaultSort, defaultLimit);
        Radar radar = radar(level, pos, be, options.range());
        if (level instanceof ServerLevel sl) {
            // An inactive radar yields an empty list plus the reason text as a second value.
            if (!radar.active()) {
                return new Object[]{new ArrayList<>(), radar.reason()};
            }
            List<Contact> selected = select(rawContacts(sl, pos, radar.baseRange()), options, radar);
            List<Map<String, Object>> out = new ArrayList<>(selected.size());
            for(Contact contact : selected) {
                out.add(contact.toMap());
            }

            return new Object[]{out};
        }
        else {
            return new Object[]{new ArrayList<>()};
        }
    }

    /**
     * Looks up one contact by UUID string, first among tagged entities and then among battlefield
     * tracks, always at the highest configured range; returns a lone null when nothing matches.
     */
    private static Object[] contactCall(BlockEntity be, Level level, BlockPos pos, Object arguments, ClassLoader loader) throws Exception {
        Object id = argument(arguments, 0, loader);
        if (id instanceof String uuid) {
            Radar radar = radar(level, pos, be, CompatConfig.CC_MAX_RANGE.get());
            if (level instanceof ServerLevel sl) {
                if (!radar.active()) {
                    return new Object[]{null, radar.reason()};
                }
                for(Contact contact : rawContacts(sl, pos, radar.baseRange())) {
                    // A contact exactly at the effective range still counts.
                    if (contact.uuid().equals(uuid) && !(contact.distance() > radar.range())) {
                        return new Object[]{contact.toMap()};
                    }
                }

                long now = sl.m_7654_().m_129921_();
                for(BattlefieldSystems.TrackView view : BattlefieldSystems.snapshot(dimension(sl), now)) {
                    Map<String, Object> map = trackMap(view, pos);
                    // Track distance comes from trackMap, measured from the block centre.
                    if (view.id().equals(uuid) && !(((Number)map.get("distance")).doubleValue() > radar.range())) {
                        return new Object[]{map};
                    }
                }

                return new Object[]{null};
            }
            else {
                return new Object[]{null};
            }
        }
        else {
            return new Object[]{false, "expected uuid string"};
        }
    }

    /**
     * Lists battlefield tracks rather than raw entities; unlike select, it filters on each track's
     * own state and applies the sort itself.
     */
    private static Object[] tracksCall(BlockEntity be, Level level, BlockPos pos, Object arguments, ClassLoader loader) throws Exception {
        Options options = parseOptions(arguments, loader, "distance", MAX_CONTACTS);
        Radar radar = radar(level, pos, be, options.range());
        if (level instanceof ServerLevel sl) {
            if (!radar.active()) {
                return new Object[]{new ArrayList<>(), radar.reason()};
            }

            long now = sl.m_7654_().m_129921_();
            List<Map<String, Object>> out = new ArrayList<>();
            for(BattlefieldSystems.TrackView view : BattlefieldSystems.snapshot(dimension(sl), now)) {
                Map<String, Object> map = trackMap(view, pos);
                // Range test first, then the class, iff, confidence and state filters from the
                // options.
                if (!(((Number)map.get("distance")).doubleValue() > radar.range()) && options.matches(view.classification(), view.iff(), view.confidence(), view.state())) {
                    out.add(map);
                }
            }

            // The comparator is picked from the already validated sort key; "distance" falls to
            // the default.
            Comparator<Map<String, Object>> comparator = switch (options.sort()) {
                case "threat" -> Comparator.comparingDouble((m) -> ((Number)m.get("threat_score")).doubleValue());
                case "priority" -> Comparator.comparingInt((m) -> ((Number)m.get("priority")).intValue());
                case "confidence" -> Comparator.comparingDouble((m) -> ((Number)m.get("confidence")).doubleValue());
                default -> Comparator.comparingDouble((m) -> ((Number)m.get("distance")).doubleValue());
            };
            // Distance sorts ascending; other keys sort descending with distance ascending as the
            // tie-break, so two tracks with threat 0.9 at 50 and 20 blocks come out 20 first.
            out.sort(options.sort().equals("distance") ? comparator : comparator.reversed().thenComparingDouble((m) -> ((Number)m.get("distance")).doubleValue()));
            if (out.size() > options.limit()) {
                // Copied so the result is not a view of the larger list.
                out = new ArrayList<>(out.subList(0, options.limit()));
            }

            return new Object[]{out};
        }
        else {
            return new Object[]{new ArrayList<>()};
        }
    }

    /**
     * Uses the same keys as Contact.toMap for shared fields; distance is measured from the block
     * centre, so a block at (10,64,-3) and a track at (13.5,68.5,-2.5) give dx 3, dy 4, dz 0 and
     * distance 5.
     */
    private static Map<String, Object> trackMap(BattlefieldSystems.TrackView view, BlockPos origin) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("uuid", view.id());
        map.put("type", view.type());
        map.put("class", view.classification());
        map.put("iff", view.iff());
        map.put("state", view.state());
        map.put("confidence", view.confidence());
        map.put("priority", view.priority());
        map.put("threat_score", view.threatScore());
        map.put("sensors", view.sensorCount());
        map.put("x", view.x());
        map.put("y", view.y());
        map.put("z", view.z());
        map.put("vx", view.vx());
        map.put("vy", view.vy());
        map.put("vz", view.vz());
        map.put("age_ticks", view.ageTicks());
        double dx = view.x() - (origin.m_123341_() + 0.5);
        double dy = view.y() - (origin.m_123342_() + 0.5);
        double dz = view.z() - (origin.m_123343_() + 0.5);
        map.put("distance", Math.sqrt(dx * dx + dy * dy + dz * dz));
        return map;
    }

    /**
     * Requests the highest configured range, so effective_range shows the best range left under
     * current jamming.
     */
    private static Map<String, Object> status(BlockEntity blockEntity, Level level, BlockPos pos) {
        Radar radar = radar(level, pos, blockEntity, CompatConfig.CC_MAX_RANGE.get());
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("type", blockEntity.getClass().getName());
        result.put("x", pos.m_123341_());
        result.put("y", pos.m_123342_());
        result.put("z", pos.m_123343_());
        result.put("emcon", blockEntity.getPersistentData().m_128471_(SILENT_KEY));
        result.put("emitting", radar.emitting());
        result.put("powered", radar.powered());
        result.put("jam_level", radar.jamLevel());
        result.put("effective_range", radar.range());
        result.put("line_of_sight", CompatConfig.RADAR_LINE_OF_SIGHT.get());
        // Always true here, since this map is only built through a registered CC peripheral.
        result.put("cc_tweaked", true);
        result.put("version", modVersion());
        result.put("integrations", ModIntegrationRegistry.status());
        result.put("energy", ForgeEnergyCompat.status(blockEntity));
        return result;
    }

    /**
     * Energy details plus the powered flag that isPowered decides, which may come from
     * hasOperationalPower rather than stored energy.
     */
    private static Map<String, Object> power(BlockEntity blockEntity) {
        Map<String, Object> result = new LinkedHashMap<>(ForgeEnergyCompat.status(blockEntity));
        result.put("powered", isPowered(blockEntity));
        return result;
    }

    private static Map<String, Object> config() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("max_range", CompatConfig.CC_MAX_RANGE.get());
        result.put("scan_interval_ticks", CompatConfig.SCAN_INTERVAL_TICKS.get());
        result.put("contact_events", CompatConfig.CC_EVENTS.get());
        result.put("contact_event_range", CompatConfig.CC_EVENT_RANGE.get());
        result.put("line_of_sight", CompatConfig.RADAR_LINE_OF_SIGHT.get());
        result.put("max_line_of_sight_checks", CompatConfig.MAX_LINE_OF_SIGHT_CHECKS.get());
        result.put("jam_range_penalty_per_level", CompatConfig.RADAR_JAM_RANGE_PENALTY.get());
        result.put("track_timeout_ticks", CompatConfig.TRACK_TIMEOUT_TICKS.get());
        result.put("track_expire_ticks", CompatConfig.TRACK_EXPIRE_TICKS.get());
        return result;
    }

    /**
     * Gives "unknown" when no container for the mod id is found.
     */
    private static String modVersion() {
        return ModList.get().getModContainerById(WariumSbwCompat.MOD_ID).map((container) -> container.getModInfo().getVersion().toString()).orElse("unknown");
    }

    /**
     * Base range is the request clamped to 8 up to CC_MAX_RANGE; jamming cuts it linearly per
     * level with a floor of a quarter. With max 256, penalty 0.1 and request 200: jam 3 gives
     * factor 0.7 and range 140, jam 10 gives factor 0.25 and range 50.
     */
    private static Radar radar(Level level, BlockPos pos, BlockEntity blockEntity, double requested) {
        boolean emitting = !blockEntity.getPersistentData().m_128471_(SILENT_KEY);
        boolean powered = isPowered(blockEntity);
        int jam = jammingAt(level, pos, blockEntity);
        // The floor of 8 wins even when CC_MAX_RANGE is set below 8.
        double base = Math.max(8.0, Math.min(requested, CompatConfig.CC_MAX_RANGE.get()));
        double factor = Math.max(0.25, 1.0 - CompatConfig.RADAR_JAM_RANGE_PENALTY.get() * jam);
        return new Radar(powered, emitting, jam, base, base * factor);
    }

    /**
     * Jammers themselves report zero, as does any non-server level; otherwise the strength is
     * measured at the block centre.
     */
    private static int jammingAt(Level level, BlockPos pos, BlockEntity blockEntity) {
        if (level instanceof ServerLevel sl) {
            return OptionalAddonCompat.isJammer(blockEntity) ? 0 : OptionalAddonCompat.jammerStrengthAt(sl, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
        }
        else {
            return 0;
        }
    }

    /**
     * Prefers the block entity's own hasOperationalPower when it returns a Boolean; a missing
     * method, an exception or a non-Boolean result falls back to the Forge energy check.
     */
    private static boolean isPowered(BlockEntity blockEntity) {
        Method method = POWER_METHODS.computeIfAbsent(blockEntity.getClass(), CcTweakedCompat::findPowerMethod).orElse(null);
        if (method != null) {
            try {
                Object value = method.invoke(blockEntity);
                if (value instanceof Boolean powered) {
                    return powered;
                }
            }
            catch (Throwable ignored) {
                // Fall back to the Forge energy check below.
            }
        }
        return ForgeEnergyCompat.isPowered(blockEntity);
    }

    /**
     * getMethod finds only public methods, inherited ones included.
     */
    private static Optional<Method> findPowerMethod(Class<?> type) {
        try {
            return Optional.of(type.getMethod("hasOperationalPower"));
        }
        catch (NoSuchMethodException error) {
            return Optional.empty();
        }
    }

    /**
     * Returns a shared unmodifiable list; a hit needs the same level and position, a range within
     * 0.01 and an age under five ticks, so a scan at tick 100 is reused at 104 and redone at 105.
     */
    private static List<Contact> rawContacts(ServerLevel level, BlockPos origin, double range) {
        long now = level.m_46467_();
        // The lock is held through the scan, so a second caller waits for the first scan instead
        // of running its own.
        synchronized(CONTACT_CACHE) {
            Map<BlockPos, ContactCache> levelCache = CONTACT_CACHE.computeIfAbsent(level, ignored -> new HashMap<>());
            ContactCache cached = levelCache.get(origin);
            if (cached != null && Math.abs(cached.range() - range) < 0.01 && now - cached.tick() < CONTACT_CACHE_TICKS) {
                return cached.contacts();
            }

            List<Contact> fresh = collectContacts(level, origin, range);
            // A call with a different range replaces the entry for that position.
            levelCache.put(origin, new ContactCache(now, range, fresh));
            // Once more than 256 positions are cached, entries older than 20 ticks are dropped;
            // the entry just stored always survives.
            if (levelCache.size() > 256) {
                levelCache.entrySet().removeIf((entry) -> now - entry.getValue().tick() > 20L);
            }

            return fresh;
        }
    }

    /**
     * Keeps live entities that carry a class or iff tag and lie within the sphere, sorts them
     * nearest first, applies the line-of-sight budget and stops at MAX_CONTACTS.
     */
    private static List<Contact> collectContacts(ServerLevel level, BlockPos origin, double range) {
        double cx = origin.m_123341_() + 0.5;
        double cy = origin.m_123342_() + 0.5;
        double cz = origin.m_123343_() + 0.5;
        List<Contact> found = new ArrayList<>();
        List<Entity> entities = new ArrayList<>();
        // The query box is a cube, so the spherical distance test below trims its corners.
        for(Entity entity : level.m_45976_(Entity.class, new AABB(origin).m_82400_(range))) {
            if (entity.m_6084_()) {
                String cls = entity.getPersistentData().m_128461_("warium_sbw_bridge.class");
                String iff = entity.getPersistentData().m_128461_("warium_sbw_bridge.battlefield.iff");
                // Untagged entities are skipped; a missing class or iff is reported as "unknown".
                if (!cls.isEmpty() || !iff.isEmpty()) {
                    double dx = entity.m_20185_() - cx;
                    double dy = entity.m_20186_() - cy;
                    double dz = entity.m_20189_() - cz;
                    double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    if (!(distance > range)) {
                        CompoundTag data = entity.getPersistentData();
                        String prefix = "warium_sbw_bridge.";
                        Vec3 velocity = entity.m_20184_();
                        ResourceLocation typeKey = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
                        // Emitting is the inverse of the entity's own silent_emission flag.
                        found.add(new Contact(entity.m_20148_().toString(), typeKey == null ? "unknown" : typeKey.toString(), cls.isEmpty() ? "unknown" : cls, iff.isEmpty() ? "unknown" : iff, data.m_128459_(prefix + "battlefield.confidence"), data.m_128451_(prefix + "battlefield.priority"), data.m_128459_(prefix + "battlefield.threat_score"), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), distance, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, data.m_128451_(prefix + "optional.jamming.level"), data.m_128471_(prefix + "battlefield.decoy"), !data.m_128471_(prefix + "silent_emission")));
                        // Kept parallel to found, index for index, so the line-of-sight check can
                        // reach the entity.
                        entities.add(entity);
                    }
                }
            }
        }

        // Sorting indexes instead of the lists keeps found and entities aligned.
        Integer[] order = new Integer[found.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }

        Arrays.sort(order, Comparator.comparingDouble((index) -> found.get(index).distance()));
        List<Contact> sorted = new ArrayList<>(found.size());
        boolean lineOfSight = CompatConfig.RADAR_LINE_OF_SIGHT.get();
        int losBudget = CompatConfig.MAX_LINE_OF_SIGHT_CHECKS.get();
        int losChecks = 0;
        // Rays start at the block's centre in x and z, 1.05 above its lower y.
        Vec3 from = new Vec3(cx, origin.m_123342_() + 1.05, cz);
        for(int position = 0; position < order.length; ++position) {
            int index = order[position];
            // The cap counts only contacts that passed the line-of-sight test.
            if (sorted.size() >= MAX_CONTACTS) {
                break;
            }

            // Only the nearest contacts within the budget get a line-of-sight check; the rest pass unchecked.
            if (lineOfSight && losChecks < losBudget) {
                // Every check spends budget whether it passes or not; with a budget of 2 and the
                // two nearest both hidden, the third nearest is kept unchecked.
                ++losChecks;
                if (!visible(level, from, entities.get(index))) {
                    continue;
                }
            }

            sorted.add(found.get(index));
        }

        return Collections.unmodifiableList(sorted);
    }

    /**
     * Casts a block-collider ray from the radar point to the target's mid height, ignoring fluids;
     * any hit, or any exception, counts as not visible.
     */
    private static boolean visible(ServerLevel level, Vec3 from, Entity target) {
        try {
            Vec3 to = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
            return level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, target)).m_6662_() == HitResult.Type.MISS;
        }
        catch (Throwable error) {
            return false;
        }
    }

    /**
     * Raw contacts carry no track state, so STATE_TRACKING is passed and a state filter passes
     * only when it names that state.
     */
    private static List<Contact> select(List<Contact> raw, Options options, Radar radar) {
        List<Contact> out = new ArrayList<>();
        for(Contact contact : raw) {
            if (!(contact.distance() > radar.range()) && options.matches(contact.cls(), contact.iff(), contact.confidence(), BattlefieldSystems.STATE_TRACKING)) {
                out.add(contact);
            }
        }

        // There is no distance case because the raw list is already nearest first and List.sort is
        // stable, so equal keys keep distance order.
        switch (options.sort()) {
            case "threat":
                out.sort(Comparator.comparingDouble(Contact::threat).reversed());
                break;
            case "priority":
                out.sort(Comparator.comparingInt(Contact::priority).reversed());
                break;
            case "confidence":
                out.sort(Comparator.comparingDouble(Contact::confidence).reversed());
        }

        // Copied so the caller does not get a view of the longer list.
        return out.size() > options.limit() ? new ArrayList<>(out.subList(0, options.limit())) : out;
    }

    /**
     * Reads up to the first three Lua arguments: a number at position 0 is the range, a number at
     * position 1 the limit, and a table anywhere sets any of its keys; later arguments override
     * earlier ones. Range defaults to 128.
     */
    private static Options parseOptions(Object arguments, ClassLoader loader, String defaultSort, int defaultLimit) throws Exception {
        double range = 128.0;
        int limit = defaultLimit;
        String cls = null;
        String iff = null;
        String state = null;
        String sort = defaultSort;
        double minConfidence = 0.0;
        int count = argumentCount(arguments, loader);

        for(int i = 0; i < Math.min(count, 3); ++i) {
            Object value = argument(arguments, i, loader);
            if (value instanceof Number number) {
                if (i == 0) {
                    range = number.doubleValue();
                }
                else if (i == 1) {
                    // Lua numbers arrive as doubles; the cast truncates, so 5.9 becomes 5.
                    limit = (int)number.doubleValue();
                }
            }
            else if (value instanceof Map<?, ?> table) {
                if (table.get("range") instanceof Number rangeValue) {
                    range = rangeValue.doubleValue();
                }

                if (table.get("limit") instanceof Number limitValue) {
                    limit = (int)limitValue.doubleValue();
                }

                if (table.get("class") instanceof String classValue) {
                    cls = classAlias(classValue);
                }

                if (table.get("iff") instanceof String iffValue) {
                    // Lower-cased here, so matching is against lower-case tags.
                    iff = iffValue.toLowerCase(Locale.ROOT);
                }

                if (table.get("state") instanceof String stateValue) {
                    state = stateValue.toLowerCase(Locale.ROOT);
                }

                if (table.get("min_confidence") instanceof Number minValue) {
                    minConfidence = minValue.doubleValue();
                }

                if (table.get("sort") instanceof String sortValue) {
                    sort = sortValue.toLowerCase(Locale.ROOT);
                }
            }
        }

        // An unknown sort key silently falls back to the caller's default.
        if (!sort.equals("distance") && !sort.equals("threat") && !sort.equals("priority") && !sort.equals("confidence")) {
            sort = defaultSort;
        }

        // Clamped as in radar(): a range of 4 becomes 8, a limit of 0 becomes 1 and 9999 becomes
        // 512.
        range = Math.max(8.0, Math.min(range, CompatConfig.CC_MAX_RANGE.get()));
        limit = Math.max(1, Math.min(limit, MAX_CONTACTS));
        return new Options(range, cls, iff, state, minConfidence, limit, sort);
    }

    /**
     * Maps three short names to full class tags; anything else is kept as typed, case included,
     * and must match the tag exactly.
     */
    private static String classAlias(String value) {
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "air" -> "sbw_air_target";
            case "ground" -> "sbw_ground_target";
            case "projectile" -> "sbw_projectile_target";
            default -> value;
        };
    }

    /**
     * Calls IArguments.count reflectively, loading the interface through the CC loader on each
     * call.
     */
    private static int argumentCount(Object arguments, ClassLoader loader) throws Exception {
        Class<?> argumentsType = Class.forName("dan200.computercraft.api.lua.IArguments", false, loader);
        return ((Number)argumentsType.getMethod("count").invoke(arguments)).intValue();
    }

    /**
     * An index at or past the count gives null instead of an exception.
     */
    private static Object argument(Object arguments, int index, ClassLoader loader) throws Exception {
        Class<?> argumentsType = Class.forName("dan200.computercraft.api.lua.IArguments", false, loader);
        return ((Number)argumentsType.getMethod("count").invoke(arguments)).intValue() <= index ? null : argumentsType.getMethod("get", Integer.TYPE).invoke(arguments, index);
    }

    /**
     * Looks for a static MethodResult.of; the array form takes any number of values, and the
     * no-argument form is used only when there are none. Throws if neither is found.
     */
    private static Object methodResult(ClassLoader loader, Object... values) throws Exception {
        Class<?> resultType = Class.forName("dan200.computercraft.api.lua.MethodResult", false, loader);
        for(Method method : resultType.getMethods()) {
            if (method.getName().equals("of") && Modifier.isStatic(method.getModifiers())) {
                if (method.getParameterCount() == 1 && method.getParameterTypes()[0].isArray()) {
                    // The values array is wrapped so invoke passes it as the single array
                    // parameter instead of spreading it.
                    return method.invoke(null, new Object[]{values});
                }

                if (method.getParameterCount() == 0 && values.length == 0) {
                    return method.invoke(null);
                }
            }
        }

        throw new IllegalStateException("CC:Tweaked MethodResult.of not found");
    }

    /**
     * Dimension id as a string, the key BattlefieldSystems.snapshot takes.
     */
    private static String dimension(ServerLevel level) {
        return level.m_46472_().m_135782_().toString();
    }

    /**
     * Identity sets keep each computer object once, compared by reference.
     */
    private static void attachComputer(BlockEntity blockEntity, Object computer) {
        synchronized(ATTACHED) {
            ATTACHED.computeIfAbsent(blockEntity, ignored -> Collections.newSetFromMap(new IdentityHashMap<>())).add(computer);
        }
    }

    /**
     * When the last computer leaves, the announced set goes too, so a computer attaching later
     * hears about current contacts again.
     */
    private static void detachComputer(BlockEntity blockEntity, Object computer) {
        synchronized(ATTACHED) {
            Set<Object> computers = ATTACHED.get(blockEntity);
            if (computers != null) {
                computers.remove(computer);
                if (computers.isEmpty()) {
                    ATTACHED.remove(blockEntity);
                    ANNOUNCED.remove(blockEntity);
                }
            }
        }
    }

    /**
     * Works in three phases: under the lock it prunes entries whose block entity reports m_58901_
     * true and snapshots the attachments; it scans and sends without the lock; then it merges the
     * announced set back under the lock.
     */
    static void pumpEvents(MinecraftServer server, long tick) {
        if (available && CompatConfig.CC_EVENTS.get()) {
            List<Map.Entry<BlockEntity, List<Object>>> work = new ArrayList<>();
            synchronized(ATTACHED) {
                ATTACHED.entrySet().removeIf((attachedEntry) -> attachedEntry.getKey().m_58901_());
                ANNOUNCED.keySet().removeIf(BlockEntity::m_58901_);

                for(Map.Entry<BlockEntity, Set<Object>> entry : ATTACHED.entrySet()) {
                    // Computer sets are copied so attach and detach during delivery do not touch
                    // the list being walked.
                    work.add(Map.entry(entry.getKey(), new ArrayList<>(entry.getValue())));
                }
            }

            for(Map.Entry<BlockEntity, List<Object>> entry : work) {
                BlockEntity blockEntity = entry.getKey();
                // Block entities not in a server level are skipped.
                if (blockEntity.m_58904_() instanceof ServerLevel level) {
                    BlockPos pos = blockEntity.m_58899_();
                    // Events use the configured event range as the request, not the range scripts
                    // pass to calls.
                    Radar radar = radar(level, pos, blockEntity, CompatConfig.CC_EVENT_RANGE.get());
                    if (radar.active()) {
                        Set<String> known;
                        synchronized(ATTACHED) {
                            // A copy is taken so the lock is not held during the scan and event
                            // delivery below. A block entity whose last computer detached after
                            // the snapshot gets no announced set back.
                            if (!ATTACHED.containsKey(blockEntity)) continue;
                            known = new HashSet<>(ANNOUNCED.computeIfAbsent(blockEntity, ignored -> new HashSet<>()));
                        }

                        // Holds every qualifying contact seen this pulse, including ones held back
                        // by the event cap.
                        Set<String> present = new HashSet<>();
                        int sent = 0;
                        for(Contact contact : rawContacts(level, pos, radar.baseRange())) {
                            // Only non-decoy contacts tagged "hostile" inside the effective range
                            // raise events.
                            if (!(contact.distance() > radar.range()) && !contact.decoy() && "hostile".equals(contact.iff())) {
                                present.add(contact.uuid());
                                // Contacts over the cap are not marked known, so with ten new
                                // hostiles eight are sent now and two on the next call.
                                if (!known.contains(contact.uuid()) && sent < EVENTS_PER_PULSE) {
                                    known.add(contact.uuid());
                                    ++sent;
                                    // Lua receives the event name, then uuid, class, x, y, z and
                                    // distance in this order.
                                    Object[] eventArgs = new Object[]{contact.uuid(), contact.cls(), contact.x(), contact.y(), contact.z(), contact.distance()};

                                    for(Object computer : entry.getValue()) {
                                        queueEvent(computer, eventArgs);
                                    }
                                }
                            }
                        }

                        synchronized(ATTACHED) {
                            Set<String> announced = ANNOUNCED.get(blockEntity);
                            // A null set means the last computer detached during the scan, so
                            // nothing is written back.
                            if (announced != null) {
                                // Dropping contacts no longer present means one that leaves and
                                // returns is announced again.
                                known.retainAll(present);
                                announced.clear();
                                announced.addAll(known);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Resolves IComputerAccess.queueEvent through ccLoader on first use and sends the contact
     * event to one computer.
     */
    private static void queueEvent(Object computer, Object[] eventArgs) {
        try {
            if (queueEventMethod == null) {
                Class<?> access = Class.forName("dan200.computercraft.api.peripheral.IComputerAccess", false, ccLoader);
                queueEventMethod = access.getMethod("queueEvent", String.class, Object[].class);
            }

            queueEventMethod.invoke(computer, EVENT_CONTACT, eventArgs);
        }
        catch (Throwable ignored) {
            // Event delivery is best-effort; a computer that cannot take the event is skipped.
        }
    }

    /**
     * Gives zero or false for primitive return types so unhandled proxy methods do not return null
     * where a primitive is expected; other types get null.
     */
    private static Object defaultValue(Class<?> type) {
        if (type == Boolean.TYPE) {
            return false;
        }
        else if (type == Integer.TYPE) {
            return 0;
        }
        else if (type == Long.TYPE) {
            return 0L;
        }
        else if (type == Short.TYPE) {
            return (short)0;
        }
        else if (type == Byte.TYPE) {
            return (byte)0;
        }
        else if (type == Float.TYPE) {
            return 0.0F;
        }
        else {
            return type == Double.TYPE ? 0.0D : null;
        }
    }

    /**
     * Bound to one block entity, level, position and loader; answers every IPeripheral and
     * IDynamicPeripheral call for that block.
     */
    private static final class PeripheralHandler implements InvocationHandler {
        private final BlockEntity blockEntity;
        private final Level level;
        private final BlockPos pos;
        private final ClassLoader loader;

        private PeripheralHandler(BlockEntity blockEntity, Level level, BlockPos pos, ClassLoader loader) {
            this.blockEntity = blockEntity;
            this.level = level;
            this.pos = pos;
            this.loader = loader;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();
            Object result;
            switch (methodName) {
                case "getType" -> result = "warium_sbw";
                case "getTarget" -> result = this.blockEntity;
                // Cloned so callers cannot change the shared name array.
                case "getMethodNames" -> result = METHOD_NAMES.clone();
                case "getAdditionalTypes" -> result = Set.of();
                case "attach" -> {
                    if (args != null && args.length > 0 && args[0] != null) {
                        attachComputer(this.blockEntity, args[0]);
                    }

                    result = null;
                }
                case "detach" -> {
                    if (args != null && args.length > 0 && args[0] != null) {
                        detachComputer(this.blockEntity, args[0]);
                    }

                    result = null;
                }
                // Two proxies are equal when they wrap the same block entity object, so separate
                // getPeripheral calls for one block compare equal; hashCode uses the same
                // identity.
                case "equals" -> result = args != null && args.length == 1 && this.sameTarget(args[0]);
                case "hashCode" -> result = System.identityHashCode(this.blockEntity);
                case "toString" -> result = "warium_sbw peripheral @ " + this.pos;
                case "callMethod" -> result = this.callMethod(args);
                // Any other interface method gets a zero, false or null default.
                default -> result = defaultValue(method.getReturnType());
            }

            return result;
        }

        private boolean sameTarget(Object other) {
            if (other != null && Proxy.isProxyClass(other.getClass())) {
                InvocationHandler handler = Proxy.getInvocationHandler(other);
                return handler instanceof PeripheralHandler peripheral && peripheral.blockEntity == this.blockEntity;
            }
            else {
                return false;
            }
        }

        /**
         * Expects the method index in the third argument and the IArguments object in the fourth;
         * anything else returns false plus "invalid peripheral call".
         */
        private Object callMethod(Object[] args) throws Exception {
            if (args != null && args.length >= 4 && args[2] instanceof Number && args[3] != null) {
                Object arguments = args[3];
                int methodIndex = ((Number)args[2]).intValue();
                // perform reads and changes the world, so it runs through runOnServerThread.
                Object[] values = this.runOnServerThread(() -> perform(this.blockEntity, this.level, this.pos, methodIndex, arguments, this.loader));
                return methodResult(this.loader, values);
            }
            else {
                return methodResult(this.loader, false, "invalid peripheral call");
            }
        }

        /**
         * When server.m_18695_() is false, the task is handed over through m_18691_ and waited on
         * for up to five seconds; a timeout or task failure returns false plus a message, and an
         * interrupt propagates.
         */
        private Object[] runOnServerThread(Supplier<Object[]> task) throws InterruptedException {
            MinecraftServer server = this.level.m_7654_();
            if (server != null && !server.m_18695_()) {
                try {
                    return server.m_18691_(task).get(5L, TimeUnit.SECONDS);
                }
                catch (ExecutionException | TimeoutException error) {
                    return new Object[]{false, "server thread did not answer in time"};
                }
            }
            else {
                // Runs directly when there is no server or m_18695_() is true.
                return task.get();
            }
        }
    }

    /**
     * tick is the level time of the scan and range the base range it used; rawContacts compares
     * both on lookup.
     */
    private record ContactCache(long tick, double range, List<Contact> contacts) {
    }

    /**
     * A null class, iff or state means no filter on that field.
     */
    private record Options(double range, String cls, String iff, String state, double minConfidence, int limit, String sort) {
        boolean matches(String entryClass, String entryIff, double confidence, String entryState) {
            if (this.cls != null && !this.cls.equals(entryClass)) {
                return false;
            }
            else if (this.iff != null && !this.iff.equals(entryIff)) {
                return false;
            }
            else if (this.state != null && entryState != null && !this.state.equals(entryState)) {
                return false;
            }
            else {
                // The minimum confidence is inclusive; with the default 0.0 any non-negative
                // confidence passes.
                return confidence >= this.minConfidence;
            }
        }
    }

    /**
     * Built from one scanned entity's tags and position; toMap also carries jam_level, decoy and
     * emitting, which track maps lack.
     */
    private record Contact(String uuid, String type, String cls, String iff, double confidence, int priority, double threat, double x, double y, double z, double distance, double vx, double vy, double vz, int jam, boolean decoy, boolean emitting) {
        Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("uuid", this.uuid);
            map.put("type", this.type);
            map.put("class", this.cls);
            map.put("iff", this.iff);
            map.put("confidence", this.confidence);
            map.put("priority", this.priority);
            map.put("threat_score", this.threat);
            map.put("x", this.x);
            map.put("y", this.y);
            map.put("z", this.z);
            map.put("distance", this.distance);
            map.put("vx", this.vx);
            map.put("vy", this.vy);
            map.put("vz", this.vz);
            map.put("jam_level", this.jam);
            map.put("decoy", this.decoy);
            map.put("emitting", this.emitting);
            return map;
        }
    }

    /**
     * baseRange is the clamped request used for scanning and caching; range is what remains after
     * jamming and decides which contacts are returned.
     */
    private record Radar(boolean powered, boolean emitting, int jamLevel, double baseRange, double range) {
        boolean active() {
            return this.powered && this.emitting;
        }

        String reason() {
            // Power is checked first, so a radar both unpowered and silent reports "radar has no
            // power".
            return !this.powered ? "radar has no power" : "radar is silent (emcon)";
        }
    }
}
