/*
 * Checks that a tracker run counts every map in ADConcurrentHashMap's static tracker, and their
 * entries, as a difference from a first run, since other code in the JVM may already have made
 * maps.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.memory;

import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ADConcurrentHashMapTrackerTest
{
    @Test
    void countsTheTrackedMapsAndTheirEntries() {
        ADConcurrentHashMapTracker tracker = new ADConcurrentHashMapTracker();
        tracker.run();
        int maps = tracker.getLastNMaps();
        int entries = tracker.getLastTotalEntries();

        List<ADConcurrentHashMap<Integer, Integer>> live = new ArrayList<ADConcurrentHashMap<Integer, Integer>>();
        for (int size : new int[] {2, 3, 5}) {
            ADConcurrentHashMap<Integer, Integer> map = new ADConcurrentHashMap<Integer, Integer>();
            for (int i = 0; i < size; i++) {
                map.put(i, i);
            }
            live.add(map);
        }
        // Three maps of 2, 3 and 5 entries add 3 maps and 10 entries, and the map delta is 3
        // divided by the interval in seconds.
        tracker.run();

        assertEquals(maps + 3, tracker.getLastNMaps());
        assertEquals(entries + 10, tracker.getLastTotalEntries());
        assertEquals(3.0 / ADConcurrentHashMapTracker.SCHEDULE_INTERVAL_SEC, tracker.getnMapDelta());
        // Reading live here keeps the maps strongly reachable until after the second run, so their
        // weak references cannot be cleared before it.
        assertEquals(3, live.size());
    }
}
