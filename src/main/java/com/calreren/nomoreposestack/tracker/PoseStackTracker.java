/*
 * Holds one static deque of stack traces shared by every caller. One trace is added per recorded
 * push and one dropped per recorded pop, so what remains belongs to pushes that have no matching
 * pop. dumpAndReset prints those traces, newest first, then empties the deque.
 */
package com.calreren.nomoreposestack.tracker;

import java.util.ArrayDeque;
import java.util.Deque;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

// 记录每次 pushPose 的调用栈，用于定位未配对的 push
@Environment(EnvType.CLIENT)
public class PoseStackTracker {
    /**
     * Used as a stack: push and pop both act on the head.
     */
    public static final Deque<StackTraceElement[]> TRACKER = new ArrayDeque<>();

    public static void onPush() {
        TRACKER.push(Thread.currentThread().getStackTrace());
    }

    public static void onPop() {
        // A pop with no matching recorded push is ignored instead of throwing
        // NoSuchElementException.
        if (!TRACKER.isEmpty()) TRACKER.pop();
    }

    public static void dumpAndReset() {
        if (TRACKER.isEmpty()) {
            System.err.println("[NoMorePoseStack] Tracker empty — push likely from a different PoseStack or native call.");
            return;
        }
        System.err.println("[NoMorePoseStack] === " + TRACKER.size() + " unbalanced push(es) ===");
        int i = 1;
        // Iterates from the head, so #1 is the most recent unmatched push.
        for (StackTraceElement[] trace : TRACKER) {
            System.err.println("[NoMorePoseStack] --- #" + i++ + " ---");
            int printed = 0;
            for (StackTraceElement el : trace) {
                String cls = el.getClassName();
                // Skips frames from getStackTrace itself and from this mod's own classes, so
                // output starts at the real caller; at most 6 frames print per trace.
                if (cls.startsWith("java.lang.Thread") ||
                    cls.contains("PoseStackTraceMixin") ||
                    cls.contains("PoseStackTracker") ||
                    cls.contains("WorldRendererCheckMixin")) continue;
                System.err.println("[NoMorePoseStack]   at " + el);
                if (++printed >= 6) break;
            }
        }
        System.err.println("[NoMorePoseStack] === end ===");
        // Clearing after printing means later dumps show only pushes made after this call.
        TRACKER.clear();
    }
}
