// Stand-in for the game's client main: starts the loader stand-in, then makes the pose stack calls that its arguments name.
package net.minecraft.client.main;

import net.fabricmc.loader.Knot;
import net.minecraft.class_4587;
import net.minecraft.class_761;

public class Main {
    public static void main(String[] args) {
        Knot.launch();
        class_4587 poseStack = new class_4587();
        class_761 renderer = new class_761();
        for (String call : args) {
            switch (call) {
                case "push" -> poseStack.method_22903();
                case "pop" -> poseStack.method_22909();
                case "last" -> poseStack.method_23760();
                case "check" -> renderer.method_22979(poseStack);
                default -> throw new IllegalArgumentException("Unknown call: " + call);
            }
        }
        System.out.println("Pose stack back at its base: " + poseStack.method_22911());
    }
}
