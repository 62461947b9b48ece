package dan200.computercraft.api.peripheral;

/** Stand-in for CC: Tweaked's IComputerAccess: the computer a peripheral is attached to. */
public interface IComputerAccess {
    void queueEvent(String event, Object... arguments);
}
