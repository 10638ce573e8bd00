/*
 * Replaces the check in method_22979: the HEAD injection always cancels, so the original body
 * never runs. If the tracker holds entries, their traces are printed and cleared. The passed stack
 * is then popped that many times at most, stopping early when method_22911 returns true or a pop
 * throws.
 */
package com.calreren.nomoreposestack.mixin;

import com.calreren.nomoreposestack.tracker.PoseStackTracker;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4587;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// 目标：net.minecraft.class_761 (WorldRenderer)
//   checkPoseStack = method_22979
@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public class WorldRendererCheckMixin {

    @Inject(method = "method_22979", at = @At("HEAD"), cancellable = true)
    private void nomoreposestack$autoFixAndCheck(class_4587 poseStack, CallbackInfo ci) {
        // Read before dumpAndReset clears the tracker; for example, 3 recorded pushes allow up to
        // 3 pops.
        int unclosed = PoseStackTracker.TRACKER.size();
        if (unclosed > 0) {
            System.err.println("[NoMorePoseStack] AUTO-FIX: " + unclosed + " unbalanced push(es) — force popping.");
            PoseStackTracker.dumpAndReset();
            for (int i = 0; i < unclosed && !poseStack.method_22911(); i++) {
                // Each pop passes through PoseStackTraceMixin's HEAD handler, whose onPop call
                // does nothing because the tracker is already empty.
                try { poseStack.method_22909(); }
                catch (Exception e) {
                    System.err.println("[NoMorePoseStack] AUTO-FIX: pop failed at #" + (i+1) + ": " + e.getMessage());
                    break;
                }
            }
        } else {
            System.err.println("[NoMorePoseStack] checkPoseStack intercepted — tracker empty, stack has untracked entries. Cancelling crash.");
        }
        // Reached in both branches, so every call to the check is suppressed.
        ci.cancel();
    }
}
