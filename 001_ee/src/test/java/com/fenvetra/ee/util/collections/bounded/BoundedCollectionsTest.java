/*
 * Tests the bounded map and queue and the SharedBoundsEnforcer policies: dropping the oldest
 * entries, failing silently, throwing, warning, calling an action, the 80% warning and lowering
 * the limit. The override policy and bounds monitor are static and shared by every collection, so
 * clearOverride resets them after each test. The anonymous logger captures warn messages so their
 * text can be asserted.
 */
package com.fenvetra.ee.util.collections.bounded;

import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentLinkedQueue;
import com.fenvetra.ee.util.logging.NoOpLogger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class BoundedCollectionsTest
{
    private final List<String> warnings = new ArrayList<String>();
    /**
     * Overrides only warn, recording each message in warnings.
     */
    private final NoOpLogger logger = new NoOpLogger() {
        @Override
        public void warn(String msg) {
            warnings.add(msg);
        }
    };

    @AfterEach
    void clearOverride() {
        // Both are static; left set, they would change every collection that later tests build.
        SharedBoundsEnforcer.setOverridePolicy(null);
        SharedBoundsEnforcer.setBoundsMonitor(null);
    }

    @Test
    void collectionsDropTheirOldestEntriesToStayWithinTheLimit() {
        List<SharedBoundsEnforcer> registered = new ArrayList<SharedBoundsEnforcer>();
        // The monitor gets each enforcer as it is created: index 0 is the map's, index 1 the
        // queue's.
        SharedBoundsEnforcer.setBoundsMonitor(registered::add);
        BoundedConcurrentHashMap<Integer, Integer> map = new BoundedConcurrentHashMap<Integer, Integer>(10, "service", "map-limit");
        BoundedConcurrentLinkedQueue<Integer> queue = new BoundedConcurrentLinkedQueue<Integer>(10);
        // 25 entries against a limit of 10: the oldest go, so 24 stays and 0 is gone.
        for (int i = 0; i < 25; i++) {
            map.put(i, i);
            queue.add(i);
        }
        assertTrue(map.size() <= 10 && map.containsKey(24) && !map.containsKey(0));
        assertTrue(queue.size() <= 10 && queue.contains(24) && !queue.contains(0));
        assertEquals("service", registered.get(0).getBoundsServiceName());
        assertEquals("map-limit", registered.get(0).getBoundsPropertyName());
        // The queue was built without a property name, so its enforcer has none.
        assertNull(registered.get(1).getBoundsPropertyName());
    }

    @Test
    void aBatchAboveTheLimitFollowsThePolicy() {
        List<Integer> batch = Arrays.asList(1, 2, 3, 4, 5);

        // Silent policy: adding 5 against a limit of 3 returns false and adds none of the batch.
        SharedBoundsEnforcer.setOverridePolicy(BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED);
        BoundedConcurrentLinkedQueue<Integer> silent = new BoundedConcurrentLinkedQueue<Integer>(3);
        assertFalse(silent.addAll(batch));
        assertTrue(silent.isEmpty());

        SharedBoundsEnforcer.setOverridePolicy(BoundsPolicy.EXCEPTION_IF_BOUND_EXCEEDED);
        // The exception policy wraps a BoundsExceededException in a RuntimeException.
        RuntimeException thrown = assertThrows(RuntimeException.class, () -> new BoundedConcurrentLinkedQueue<Integer>(3).addAll(batch));
        assertTrue(thrown.getCause() instanceof BoundsExceededException);

        // Warn policy: all 5 are added past the limit of 3.
        SharedBoundsEnforcer.setOverridePolicy(BoundsPolicy.WARN_IF_BOUND_EXCEEDED);
        BoundedConcurrentLinkedQueue<Integer> warned = new BoundedConcurrentLinkedQueue<Integer>(3);
        assertTrue(warned.addAll(batch));
        assertEquals(5, warned.size());

        SharedBoundsEnforcer.setOverridePolicy(null);
        List<IBoundedCollection> actedOn = new ArrayList<IBoundedCollection>();
        BoundedConcurrentLinkedQueue<Integer> queue = new BoundedConcurrentLinkedQueue<Integer>(100);
        // The action policy hands the collection to the action and still returns true, logging
        // that nothing was added; without an action the constructor throws
        // IllegalArgumentException.
        SharedBoundsEnforcer enforcer = new SharedBoundsEnforcer(queue, 3, BoundsPolicy.CALL_ACTION_IF_BOUND_EXCEEDED, actedOn::add);
        enforcer.setLogger(logger);
        assertTrue(enforcer.checkCapacity(5));
        assertEquals(Arrays.asList(queue), actedOn);
        assertTrue(warnings.get(0).contains("has exceeded maximum size of 3 entries.  New element not added"));
        assertThrows(IllegalArgumentException.class, () -> new SharedBoundsEnforcer(queue, 3, BoundsPolicy.CALL_ACTION_IF_BOUND_EXCEEDED));
    }

    @Test
    void warnsOnceAt80PercentAndShrinksToALowerLimit() {
        BoundedConcurrentLinkedQueue<Integer> queue = new BoundedConcurrentLinkedQueue<Integer>(100);
        // 8 entries before an enforcer with limit 10 is attached.
        for (int i = 0; i < 8; i++) {
            queue.add(i);
        }
        SharedBoundsEnforcer enforcer = new SharedBoundsEnforcer(queue, 10, BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED);
        enforcer.setLogger(logger);
        enforcer.setShouldIssue80PercentWarning(true);
        // 8 + 1 = 9 passes 80% of 10; the second check warns no more, so there is exactly one
        // warning.
        assertTrue(enforcer.checkCapacity(1));
        assertTrue(enforcer.checkCapacity(1));
        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0).contains("has exceeded 80% maximum size of 10 entries"));

        // Lowering the limit to 4 drops the oldest entries: 0..7 becomes 4, 5, 6, 7.
        enforcer.setNewLimit(4);
        assertEquals(Arrays.asList(4, 5, 6, 7), new ArrayList<Integer>(queue));
        assertEquals(4, enforcer.getUpperLimit());

        // Under the warn policy a lower limit drops nothing, so all 4 stay.
        SharedBoundsEnforcer warnOnly = new SharedBoundsEnforcer(queue, 10, BoundsPolicy.WARN_IF_BOUND_EXCEEDED);
        warnOnly.setNewLimit(2);
        assertEquals(4, queue.size());
    }

    @Test
    void thePolicyPropertyOverridesEveryCollection() throws Exception {
        String property = "com.appdynamics.bounded.collections.default.policy";
        System.setProperty(property, "EXCEPTION_IF_BOUND_EXCEEDED");
        URL classes = BoundedConcurrentLinkedQueue.class.getProtectionDomain().getCodeSource().getLocation();
        URL foundation = SharedBoundsEnforcer.class.getProtectionDomain().getCodeSource().getLocation();
        // A new loader over the two code locations, with the platform loader as parent, loads the
        // classes anew, so their static state starts again while the property is set; reflection
        // and the Collection cast are needed because these classes differ from the test's.
        try (URLClassLoader fresh = new URLClassLoader(new URL[] {classes, foundation}, ClassLoader.getPlatformClassLoader())) {
            Class<?> queueClass = fresh.loadClass(BoundedConcurrentLinkedQueue.class.getName());
            @SuppressWarnings("unchecked")
            Collection<Object> queue = (Collection<Object>) queueClass.getConstructor(int.class).newInstance(2);
            // 3 elements against a limit of 2 throw under the policy set by the property.
            assertThrows(RuntimeException.class, () -> queue.addAll(Arrays.asList(1, 2, 3)));
        } finally {
            // Cleared in finally so later tests see no override.
            System.clearProperty(property);
        }
    }
}
