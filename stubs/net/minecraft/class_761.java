// Stand-in for the game's world renderer: only its end-of-frame pose stack check.
package net.minecraft;

public class class_761 {
    // checkPoseStack
    public void method_22979(class_4587 poseStack) {
        if (!poseStack.method_22911()) throw new IllegalStateException("Pose stack not empty");
    }
}
