/*
 * Sorts an entity into air, ground, projectile or unknown using its registry path and class name,
 * plus a few namespace checks. profile splits the names into lowercase tokens and checks them
 * against word lists; it also matches the whole lowercased path against exact id lists. decide
 * then combines that Profile with flags known at runtime to give a Decision. Everything is static
 * and reads only constant sets, so calls can come in any order.
 */
package dev.manus.wariumsbwcompat;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/** Pure, dependency-free classification helpers. */
public final class Heuristics {
    public enum Kind { AIR, GROUND, PROJECTILE, UNKNOWN }
    /**
     * The Word flags come from token matches; the Id flags need the whole lowercased path to equal
     * a listed id.
     */
    public record Profile(boolean projectileWord, boolean airWord, boolean groundWord, boolean airId,
                          boolean groundId, boolean guidedWord) {}
    /**
     * airProjectile is set only when kind is PROJECTILE.
     */
    public record Decision(Kind kind, boolean airProjectile) {}

    /**
     * Matched against the entire lowercased path, so "a_10a" matches but "a_10a_wreck" does not.
     */
    static final Set<String> AIR_IDS = Set.of(
            "hunter", "raidscout", "reaper", "scout", "aircraft", "plane", "helicopter", "heli", "drone", "a_10a",
            "ac_130h", "ah_6", "j_16", "ju_87", "kirov", "mi_28", "su24m", "rah_66",
            "ac130", "ah1f", "ah64", "av8b", "f14", "f15e", "f16c", "fa18e", "j10", "j11", "j15t", "j16", "j20", "j20vtol", "j35", "j8", "jas39e", "jf17", "ka50", "mi24p", "mi24v", "mi8", "nh90", "q5", "rafale", "su24", "uh60", "z9",
            "advanced_drone", "bayraktar_tb2", "ukrainian_bayraktar_tb2", "lucas_drone", "heavy_bomber_drone", "geranium_2", "f15c", "mig21");
    static final Set<String> GROUND_IDS = Set.of(
            "worker", "striker", "rifler", "commander", "breacher", "decimator", "eradicator", "mortarer", "tank",
            "apc", "vehicle", "walker", "robot", "turret", "prototype_hull", "eradicator_hull", "decimator_hull",
            "assassin", "ciws");
    /**
     * Matched per token, so "jet" hits both "Jet" and "fighter_jet".
     */
    static final Set<String> AIR_WORDS = Set.of("aircraft", "airplane", "plane", "fighter", "bomber", "jet", "helicopter", "heli", "drone", "uav", "ucav", "airborne", "aircraftcarrier");
    static final Set<String> GROUND_WORDS = Set.of("tank", "apc", "ifv", "vehicle", "crawler", "walker", "robot", "striker", "rifler", "worker", "commander", "breacher", "decimator", "eradicator", "mortarer", "turret", "cannon");
    static final Set<String> PROJECTILE_WORDS = Set.of("projectile", "bullet", "shell", "rocket", "missile", "bomb", "torpedo", "grenade");
    // Splits at camelCase boundaries, including acronym-to-word transitions such as "UAVDrone".
    private static final Pattern CAMEL = Pattern.compile("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])");

    private Heuristics() {}

    /**
     * Splits each part at case changes, lowercases it, then splits again on runs of
     * non-alphanumerics. For example, "UAVDrone_Mk2s" splits into "UAV" and "Drone_Mk2s", giving
     * {uav, drone, mk2s, mk2}. Null parts are skipped.
     */
    public static Set<String> tokens(String... parts) {
        Set<String> out = new HashSet<>();
        for (String part : parts) {
            if (part == null) continue;
            for (String piece : CAMEL.split(part)) {
                for (String token : piece.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")) {
                    if (!token.isEmpty()) {
                        out.add(token);
                        // Also add a naive singular form for plural-looking tokens.
                        if (token.length() > 3 && token.endsWith("s")) out.add(token.substring(0, token.length() - 1));
                    }
                }
            }
        }
        return out;
    }

    public static Profile profile(String path, String className, Collection<? extends String> guidedKeywords) {
        // Lowercasing the path first means the case split only affects className; a null path
        // becomes empty and matches no id.
        String lowerPath = path == null ? "" : path.toLowerCase(Locale.ROOT);
        Set<String> tokens = tokens(lowerPath, className);
        Set<String> guided = new HashSet<>();
        // Each keyword is tokenized like the names, so a keyword with several words matches on any
        // one of its tokens.
        if (guidedKeywords != null) for (String word : guidedKeywords) if (word != null && !word.isBlank()) guided.addAll(tokens(word));
        return new Profile(intersects(tokens, PROJECTILE_WORDS), intersects(tokens, AIR_WORDS),
                intersects(tokens, GROUND_WORDS), AIR_IDS.contains(lowerPath), GROUND_IDS.contains(lowerPath),
                intersects(tokens, guided));
    }

    public static Decision decide(Profile profile, boolean projectileInstance, boolean aircraftFlag) {
        return decide(profile, projectileInstance, aircraftFlag, false);
    }

    /**
     * Priority is projectile, then air, then ground. A projectile counts as airborne if it looks
     * air-related itself or its owner is airborne.
     */
    public static Decision decide(Profile profile, boolean projectileInstance, boolean aircraftFlag, boolean ownerAir) {
        boolean projectile = projectileInstance || profile.projectileWord();
        boolean air = profile.airId() || profile.airWord() || aircraftFlag;
        // Air wins a conflict: a name carrying both "heli" and "tank" gives AIR.
        boolean ground = (profile.groundId() || profile.groundWord()) && !air;
        if (projectile) return new Decision(Kind.PROJECTILE, air || ownerAir);
        if (air) return new Decision(Kind.AIR, false);
        if (ground) return new Decision(Kind.GROUND, false);
        return new Decision(Kind.UNKNOWN, false);
    }

    public static boolean integrationNamespace(String namespace, Collection<? extends String> extra) {
        String n = namespace.toLowerCase(Locale.ROOT);
        // Extra entries are trimmed and lowercased before an exact match, while namespace itself
        // is only lowercased.
        if (extra != null) for (String value : extra) if (value != null && n.equals(value.trim().toLowerCase(Locale.ROOT))) return true;
        return n.equals("crusty_chunks") || n.equals("sbwdroneconfig") || n.equals("deepstrike") ||
                n.equals("warfare_vehicles") || n.equals("dragonrise_reforge") || n.equals("fcp") ||
                n.equals("vvp") || n.equals("mvp") || n.equals("sbw_air_defense") || n.contains("warium") ||
                n.equals("tacz") || n.equals("timelessandclassicszero");
    }

    public static boolean wariumNamespace(String namespace) {
        String n = namespace.toLowerCase(Locale.ROOT);
        return n.equals("crusty_chunks") || n.contains("warium");
    }

    /**
     * Returns at the first element of a that is found in b.
     */
    private static boolean intersects(Set<String> a, Set<String> b) { for (String value : a) if (b.contains(value)) return true; return false; }
}
