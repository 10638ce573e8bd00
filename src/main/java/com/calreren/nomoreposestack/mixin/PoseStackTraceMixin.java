/*
 * Keeps the pose stack's deque from being null or empty, and reports each push and pop to
 * PoseStackTracker. Before method_22903 runs, a null or empty deque is refilled with a fresh pose
 * built through a reflected constructor, and the push is recorded after it returns. method_22909
 * is cancelled on an empty deque; otherwise the pop is recorded first. method_23760 on an empty
 * deque returns a new default pose that is also appended, so later calls find it.
 */
package com.calreren.nomoreposestack.mixin;

import com.calreren.nomoreposestack.tracker.PoseStackTracker;

import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.Deque;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4587;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

//
// 目标：net.minecraft.class_4587 (PoseStack)
//   pushPose()  = method_22903
//   popPose()   = method_22909
//   last()      = method_23760
//   deque字段   = field_20898
//   Pose内部类  = class_4587$class_4665
//
@Environment(EnvType.CLIENT)
@Mixin(class_4587.class)
public class PoseStackTraceMixin {

    /**
     * Shadowed so the handlers can read, replace and append to the target instance's own deque;
     * assigning it here sets that instance's field.
     */
    @Shadow private Deque<class_4587.class_4665> field_20898;  // 注意：是字段名，不是方法

    /**
     * Looked up once when the class loads; stays null if the lookup in the static block fails.
     */
    @Unique private static Constructor<class_4587.class_4665> nomoreposestack$poseCtor;

    static {
        try {
            // setAccessible lets reflection call this constructor whatever its access modifier;
            // any failure is only logged.
            nomoreposestack$poseCtor = class_4587.class_4665.class
                .getDeclaredConstructor(Matrix4f.class, Matrix3f.class);
            nomoreposestack$poseCtor.setAccessible(true);
        } catch (Exception e) {
            System.err.println("[NoMorePoseStack] Failed to access PoseStack.Pose constructor: " + e);
        }
    }

    /**
     * Builds a pose from freshly constructed JOML matrices; a null constructor from a failed
     * lookup raises a NullPointerException, which is caught and rethrown as a RuntimeException.
     */
    @Unique
    private static class_4587.class_4665 nomoreposestack$defaultPose() {
        try {
            return nomoreposestack$poseCtor.newInstance(new Matrix4f(), new Matrix3f());
        } catch (Exception e) {
            throw new RuntimeException("[NoMorePoseStack] Cannot create fallback Pose", e);
        }
    }

    // ── pushPose：确保 deque 不为 null ─────────────────────────────
    @Inject(method = "method_22903", at = @At("HEAD"))
    private void nomoreposestack$safePush(CallbackInfo ci) {
        // Refilling before the original body runs means the push always starts with at least one
        // pose in the deque.
        if (this.field_20898 == null || this.field_20898.isEmpty()) {
            System.err.println("[NoMorePoseStack] SAFETY: deque null/empty on pushPose — recreating.");
            if (this.field_20898 == null) this.field_20898 = new ArrayDeque<>();
            this.field_20898.addLast(nomoreposestack$defaultPose());
        }
    }
    /**
     * A RETURN injection runs only on a normal return, so a push that throws is never recorded.
     */
    @Inject(method = "method_22903", at = @At("RETURN"))
    private void nomoreposestack$onPush(CallbackInfo ci) { PoseStackTracker.onPush(); }

    // ── popPose：防止空栈 pop 崩溃 ─────────────────────────────────
    @Inject(method = "method_22909", at = @At("HEAD"), cancellable = true)
    private void nomoreposestack$onPop(CallbackInfo ci) {
        if (this.field_20898 == null || this.field_20898.isEmpty()) {
            System.err.println("[NoMorePoseStack] SAFETY: popPose() on empty/null PoseStack — skipping.");
            // Cancelling skips both the original pop and the tracker pop, so the tracker count
            // stays unchanged.
            ci.cancel();
            return;
        }
        // TRACKER is a single static deque, so pops from every pose stack instance come off the
        // same record.
        PoseStackTracker.onPop();
    }

    // ── last()：防止空栈查询崩溃（仅当元素丢失时触发）──────────────
    @Inject(method = "method_23760", at = @At("HEAD"), cancellable = true)
    private void nomoreposestack$safeLast(
            CallbackInfoReturnable<class_4587.class_4665> cir) {
        // When the deque has entries, no return value is set and the original method runs.
        if (this.field_20898 == null || this.field_20898.isEmpty()) {
            System.err.println("[NoMorePoseStack] SAFETY: deque null/empty on last() — returning default Pose.");
            class_4587.class_4665 fallback = nomoreposestack$defaultPose();
            // 把 fallback 放回 deque，防止后续连锁崩溃
            if (this.field_20898 == null) this.field_20898 = new ArrayDeque<>();
            // Appending leaves the deque non-empty, so the next call to this method takes the
            // original path and returns this same pose.
            this.field_20898.addLast(fallback);
            cir.setReturnValue(fallback);
        }
    }
}
