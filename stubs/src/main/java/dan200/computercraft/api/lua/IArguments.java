package dan200.computercraft.api.lua;

/** Stand-in for CC: Tweaked's IArguments: the values a Lua call passes. */
public interface IArguments {
    int count();

    Object get(int index);
}
