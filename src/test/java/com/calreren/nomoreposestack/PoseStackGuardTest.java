/*
 * Checks that the mod's guards keep push, pop and last on class_4587 from failing when its private
 * deque is empty or null, that the end-of-frame check on class_761 pops unpaired pushes instead of
 * throwing, and that the tracker report lists pushes newest first. Each test writes the broken
 * deque in through reflection and reads the printed messages back from captured System.err. After
 * each test, System.err is restored and PoseStackTracker.TRACKER is cleared.
 */
package com.calreren.nomoreposestack;

import static org.junit.jupiter.api.Assertions.*;

import com.calreren.nomoreposestack.tracker.PoseStackTracker;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;

import net.fabricmc.loader.Knot;
import net.minecraft.class_4587;
import net.minecraft.class_761;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// No game type in a signature: JUnit would load it before the launch.
class PoseStackGuardTest {
    static { Knot.launch(); }

    private final PrintStream stderr = System.err;
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    /**
     * These are the two broken states each loop installs in turn. JUnit makes a new instance per
     * test by default, so the deque a push fills here is empty again in the next test.
     */
    private final Object[] emptied = {new ArrayDeque<>(), null};

    @BeforeEach
    void captureErr() { System.setErr(new PrintStream(err, true)); }

    @AfterEach
    void restore() { System.setErr(stderr); PoseStackTracker.TRACKER.clear(); }

    /**
     * Gives tests the private deque of class_4587 so they can swap in an empty deque or null.
     */
    private static Field deque() throws Exception {
        Field field = class_4587.class.getDeclaredField("field_20898");
        field.setAccessible(true);
        return field;
    }

    /**
     * This is a separate method so that its name appears as a frame in the recorded push trace,
     * which the report test searches for.
     */
    private static void pushAgain(Object stack) { ((class_4587) stack).method_22903(); }

    @Test
    void pushOnEmptyOrNullStackSeedsIdentityAndIsTracked() throws Exception {
        class_4587 stack = new class_4587();
        for (Object deque : emptied) {
            deque().set(stack, deque);
            stack.method_22903();
            // Two entries: the guard first seeds an identity pose into the empty deque (or a new
            // one in place of null), then the push copies it.
            assertEquals(2, ((Deque<?>) deque().get(stack)).size());
            assertEquals(new Matrix4f(), stack.method_23760().method_23761());
        }
        // One push is tracked per loop pass.
        assertEquals(2, PoseStackTracker.TRACKER.size());
    }

    @Test
    void popOnEmptyOrNullStackIsSkippedUntracked() throws Exception {
        class_4587 stack = new class_4587();
        stack.method_22903();
        stack.method_22903();
        stack.method_22909();
        assertEquals(2, ((Deque<?>) deque().get(stack)).size());
        for (Object deque : emptied) {
            deque().set(stack, deque);
            stack.method_22909();
        }
        // Split gives one piece more than the number of matches, so 3 means both skipped pops
        // printed the message.
        assertEquals(3, err.toString().split("SAFETY: popPose").length);
        // Skipped pops remove no tracker entry: 2 pushes minus 1 real pop leaves 1.
        assertEquals(1, PoseStackTracker.TRACKER.size());
    }

    @Test
    void lastOnEmptyOrNullStackStoresIdentity() throws Exception {
        class_4587 stack = new class_4587();
        for (Object deque : emptied) {
            deque().set(stack, deque);
            assertEquals(new Matrix4f(), stack.method_23760().method_23761());
            // The identity pose is stored in the stack rather than rebuilt on each call, so both
            // calls return the same object.
            assertSame(stack.method_23760(), stack.method_23760());
        }
    }

    @Test
    void checkPopsUnpairedPushesInsteadOfCrashing() {
        class_4587 stack = new class_4587();
        stack.method_22903();
        stack.method_22903();
        new class_761().method_22979(stack);
        assertTrue(err.toString().contains("AUTO-FIX: 2 unbalanced") && err.toString().contains("=== 2 unbalanced"));
        assertTrue(stack.method_22911() && PoseStackTracker.TRACKER.isEmpty());
        // This leaves a tracker entry for another stack, yet the check still finds the balanced
        // stack at its base.
        new class_4587().method_22903();
        new class_761().method_22979(stack);
        assertTrue(stack.method_22911());
        stack.method_22903();
        PoseStackTracker.TRACKER.clear();
        // The tracker is empty but the stack is not, so no tracked push can be popped; the check
        // must cancel the crash rather than throw.
        new class_761().method_22979(stack);
        assertTrue(err.toString().contains("Cancelling crash"));
    }

    @Test
    void reportShowsNewestFirstSixFramesEachThenClears() {
        class_4587 stack = new class_4587();
        stack.method_22903();
        pushAgain(stack);
        PoseStackTracker.dumpAndReset();
        String report = err.toString();
        int newest = report.indexOf("pushAgain");
        // The later push, made through pushAgain, must print before the header of entry #2, which
        // means newest first.
        assertTrue(0 <= newest && newest < report.indexOf("--- #2 ---"));
        // Thirteen pieces mean 12 frames, six for each of the two pushes.
        assertEquals(13, report.split("  at ").length);
        assertFalse(report.contains("java.lang.Thread") || report.contains("PoseStackTracker"));
        assertTrue(PoseStackTracker.TRACKER.isEmpty());
        PoseStackTracker.dumpAndReset();
        assertTrue(err.toString().contains("Tracker empty"));
    }
}
