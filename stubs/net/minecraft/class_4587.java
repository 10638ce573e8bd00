// Stand-in for the game's PoseStack under its intermediary names: only what the mod and the example call.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class class_4587 {
    private Deque<class_4665> field_20898 = new ArrayDeque<>();

    public class_4587() { field_20898.add(new class_4665(new Matrix4f(), new Matrix3f())); }

    // pushPose: a copy of the last pose
    public void method_22903() {
        class_4665 last = field_20898.getLast();
        field_20898.addLast(new class_4665(new Matrix4f(last.pose), new Matrix3f(last.normal)));
    }

    // popPose
    public void method_22909() { field_20898.removeLast(); }

    // last
    public class_4665 method_23760() { return field_20898.getLast(); }

    // clear: only the base pose is left
    public boolean method_22911() { return field_20898.size() == 1; }

    // Pose
    public static final class class_4665 {
        final Matrix4f pose;
        final Matrix3f normal;

        class_4665(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }

        public Matrix4f method_23761() { return pose; }
    }
}
