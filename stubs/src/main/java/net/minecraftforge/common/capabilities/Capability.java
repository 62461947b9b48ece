package net.minecraftforge.common.capabilities;

/** Stand-in for Forge's Capability: a key for something a block entity may expose. */
public class Capability<T> {
}
