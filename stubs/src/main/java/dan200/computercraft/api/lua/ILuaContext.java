package dan200.computercraft.api.lua;

/** Stand-in for CC: Tweaked's ILuaContext: the Lua state a call comes from. */
public interface ILuaContext {
}
