package net.minecraft.nbt;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for Minecraft's CompoundTag: typed values under string keys. A getter reads a value of
 * its own kind (booleans count as the numbers 1 and 0) and gives the default when the key is
 * absent or holds another kind.
 */
public class CompoundTag {
    /**
     * Keys are kept sorted, so getAllKeys lists them in name order, and get returns the stored
     * Java value rather than a Tag; Minecraft's CompoundTag keeps tags in a hash map with no fixed
     * order.
     */
    private final Map<String, Object> values = new TreeMap<>();

    public boolean m_128441_(String key) {
        return values.containsKey(key);
    }

    public boolean m_128471_(String key) {
        return number(key).intValue() != 0;
    }

    public void m_128379_(String key, boolean value) {
        values.put(key, value);
    }

    public String m_128461_(String key) {
        return values.get(key) instanceof String text ? text : "";
    }

    public void m_128359_(String key, String value) {
        values.put(key, value);
    }

    public int m_128451_(String key) {
        return number(key).intValue();
    }

    public void m_128405_(String key, int value) {
        values.put(key, value);
    }

    public double m_128459_(String key) {
        return number(key).doubleValue();
    }

    public void m_128347_(String key, double value) {
        values.put(key, value);
    }

    public boolean m_128403_(String key) {
        return values.get(key) instanceof UUID;
    }

    public UUID m_128342_(String key) {
        if (values.get(key) instanceof UUID uuid) return uuid;
        throw new IllegalArgumentException("Expected UUID under " + key);
    }

    public void m_128362_(String key, UUID value) {
        values.put(key, value);
    }

    public void m_128473_(String key) {
        values.remove(key);
    }

    public Set<String> getAllKeys() {
        return values.keySet();
    }

    public Object get(String key) {
        return values.get(key);
    }

    private Number number(String key) {
        Object value = values.get(key);
        if (value instanceof Boolean flag) return flag ? 1 : 0;
        return value instanceof Number number ? number : 0;
    }
}
