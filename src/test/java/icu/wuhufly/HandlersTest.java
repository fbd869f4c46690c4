/*
 * Runs CountHandler and TimerHandler inside a keyed legacy process operator, feeding lines and
 * moving processing time by hand, then checks what they emitted. Each test builds its own opened
 * harness through harness(), which keys lines by first word just as the job does. The tests cover
 * per-key counts, closing before any key is set, and timer firing, cancelling and replacing.
 */
package icu.wuhufly;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.apache.flink.api.common.typeinfo.Types;
import org.apache.flink.streaming.api.functions.ProcessFunction;
import org.apache.flink.streaming.api.operators.LegacyKeyedProcessOperator;
import org.apache.flink.streaming.util.KeyedOneInputStreamOperatorTestHarness;
import org.junit.jupiter.api.Test;

/**
 * Runs the example's handlers in the operator that keyBy(...).process(...) gives them, with
 * processing time set by hand.
 */
class HandlersTest {

    private static KeyedOneInputStreamOperatorTestHarness<String, String, String> harness(
            ProcessFunction<String, String> handler) throws Exception {
        // Example::firstWord is the same key selector as the job's keyBy, so keyed state splits by
        // key exactly as in the running job.
        KeyedOneInputStreamOperatorTestHarness<String, String, String> harness =
                new KeyedOneInputStreamOperatorTestHarness<>(
                        new LegacyKeyedProcessOperator<>(handler), Example::firstWord, Types.STRING);
        // The harness is opened here so that callers can send elements and set time right away.
        harness.open();
        return harness;
    }

    @Test
    void countsLinesPerKey() throws Exception {
        KeyedOneInputStreamOperatorTestHarness<String, String, String> harness = harness(new Example.CountHandler());
        harness.processElement("a x", 0);
        harness.processElement("a y", 0);
        harness.processElement("b z", 0);
        // Key b gets its own count starting at 1, while a counts 1 then 2.
        assertEquals(Arrays.asList("a 1", "a 2", "b 1"), harness.extractOutputValues());
    }

    @Test
    void closeBeforeAnyKeyDoesNotFail() throws Exception {
        // No element is ever processed, so close runs with no current key set.
        harness(new Example.CountHandler()).close();
        harness(new Example.TimerHandler()).close();
    }

    @Test
    void timerEmitsTextOnceAtItsTimeThenIsEmpty() throws Exception {
        Example.TimerHandler handler = new Example.TimerHandler();
        KeyedOneInputStreamOperatorTestHarness<String, String, String> harness = harness(handler);
        // Sent at time 0 with delay 2, this timer emits nothing at 1999 and emits once at 2000.
        harness.processElement("k 2 text", 0);
        harness.setProcessingTime(1999);
        assertEquals(Collections.emptyList(), harness.extractOutputValues());
        harness.setProcessingTime(2000);
        // Moving on to 9000 adds no second "text".
        harness.setProcessingTime(9000);
        assertEquals(Collections.singletonList("text"), harness.extractOutputValues());
        // isTimerEmpty reads keyed state, so key k must be made current first.
        harness.getOperator().setCurrentKey("k");
        assertTrue(handler.isTimerEmpty());
    }

    @Test
    void cancelledTimerEmitsNothingAndCancelWithoutTimerDoesNotFail() throws Exception {
        KeyedOneInputStreamOperatorTestHarness<String, String, String> harness = harness(new Example.TimerHandler());
        harness.processElement("k 2 text", 0);
        harness.processElement("k cancel", 0);
        // Key j has no pending timer to cancel.
        harness.processElement("j cancel", 0);
        harness.setProcessingTime(9000);
        assertEquals(Collections.emptyList(), harness.extractOutputValues());
    }

    @Test
    void newTimerReplacesPendingOne() throws Exception {
        KeyedOneInputStreamOperatorTestHarness<String, String, String> harness = harness(new Example.TimerHandler());
        harness.processElement("k 2 old", 0);
        harness.setProcessingTime(1000);
        // Sent at 1000 with delay 3, this timer fires at 4000, and the old one due at 2000 never
        // emits.
        harness.processElement("k 3 new", 0);
        harness.setProcessingTime(3999);
        assertEquals(Collections.emptyList(), harness.extractOutputValues());
        harness.setProcessingTime(4000);
        harness.setProcessingTime(9000);
        assertEquals(Collections.singletonList("new"), harness.extractOutputValues());
    }
}
