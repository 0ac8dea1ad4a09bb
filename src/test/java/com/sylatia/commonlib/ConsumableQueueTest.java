/*
 * Checks ConsumableQueue, which hands objects one at a time to the consumer given to its
 * constructor; here the consumer appends to a list, so the list records each hand-off in order.
 */
package com.sylatia.commonlib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ConsumableQueueTest {
    private final List<Object> handed = new ArrayList<>();
    private final ConsumableQueue queue = new ConsumableQueue(handed::add);

    @Test
    public void handsOnOneObjectAtATimeInOrder() {
        queue.add("a");
        queue.add("b");
        queue.add("c");
        assertEquals(List.of("a"), handed);
        queue.triggerCurrentEvent();
        queue.triggerNextEvent();
        queue.triggerNextEvent();
        // add hands "a" at once while "b" and "c" wait; triggerCurrentEvent hands "a" again, and
        // each triggerNextEvent hands the next waiting object.
        assertEquals(List.of("a", "a", "b", "c"), handed);
        queue.triggerNextEvent();
        queue.add("d");
        // With nothing waiting, triggerNextEvent hands nothing and the next add is handed at once.
        assertEquals(List.of("a", "a", "b", "c", "d"), handed);
    }

    @Test
    public void readdedObjectWaitsAtTheBackForTheNextAdd() {
        queue.add("a");
        queue.add("b");
        queue.readdEvent();
        assertEquals(List.of("a"), handed);
        queue.add("c");
        queue.triggerNextEvent();
        queue.triggerNextEvent();
        // readdEvent puts "a" behind "b" and hands nothing; "c" waits behind both, so the two
        // triggers hand "b", then "a".
        assertEquals(List.of("a", "b", "a", "c"), handed);
    }
}
