package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

/** Stand-in for Minecraft's AABB: an axis-aligned box. */
public class AABB {
    /**
     * Corners are kept private in arrays, where Minecraft's AABB exposes them as public fields
     * minX to maxZ.
     */
    private final double[] min;
    private final double[] max;

    private AABB(double[] min, double[] max) {
        this.min = min;
        this.max = max;
    }

    /** The unit box of the block. */
    public AABB(BlockPos pos) {
        this(new double[]{pos.m_123341_(), pos.m_123342_(), pos.m_123343_()},
                new double[]{pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1});
    }

    public AABB m_82400_(double amount) {
        return new AABB(new double[]{min[0] - amount, min[1] - amount, min[2] - amount},
                new double[]{max[0] + amount, max[1] + amount, max[2] + amount});
    }

    public boolean contains(Vec3 point) {
        double[] p = {point.f_82479_, point.f_82480_, point.f_82481_};
        for (int axis = 0; axis < 3; axis++) if (p[axis] < min[axis] || p[axis] >= max[axis]) return false;
        return true;
    }

    /** Whether the segment from one point to the other passes through the box. */
    public boolean clips(Vec3 from, Vec3 to) {
        double[] start = {from.f_82479_, from.f_82480_, from.f_82481_};
        double[] delta = {to.f_82479_ - start[0], to.f_82480_ - start[1], to.f_82481_ - start[2]};
        double enter = 0;
        double leave = 1;
        for (int axis = 0; axis < 3; axis++) {
            if (delta[axis] == 0) {
                if (start[axis] < min[axis] || start[axis] > max[axis]) return false;
                continue;
            }
            double a = (min[axis] - start[axis]) / delta[axis];
            double b = (max[axis] - start[axis]) / delta[axis];
            enter = Math.max(enter, Math.min(a, b));
            leave = Math.min(leave, Math.max(a, b));
            if (enter > leave) return false;
        }
        return true;
    }
}
