package dan200.computercraft.api.lua;

import java.util.List;

/** Stand-in for CC: Tweaked's ObjectArguments: arguments held in a list. */
public class ObjectArguments implements IArguments {
    private final List<Object> values;

    public ObjectArguments(List<Object> values) {
        this.values = values;
    }

    @Override
    public int count() {
        return values.size();
    }

    @Override
    public Object get(int index) {
        return index < values.size() ? values.get(index) : null;
    }
}
