/*
 * Keeps a process-wide map from increasing integer ids to lambda definitions, each pairing an
 * execution plan with a fixed list of capture names. register hands out the id that get later
 * resolves, and get returns null for an id that was never registered.
 */
package solnotra.zpe.hypr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * JVM-local registry linking lambda AST capture metadata to a default HYPR plan.
 */
final class HYPRLambdaRegistry {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final ConcurrentHashMap<Integer, LambdaDefinition> DEFINITIONS = new ConcurrentHashMap<>();

    private HYPRLambdaRegistry() {
    }

    static int register(HYPR.HYPRExecutionPlan plan, List<String> captures) {
        int id = NEXT_ID.incrementAndGet();
        DEFINITIONS.put(id, new LambdaDefinition(plan, captures));
        return id;
    }

    static LambdaDefinition get(int id) {
        return DEFINITIONS.get(id);
    }

    static final class LambdaDefinition {
        final HYPR.HYPRExecutionPlan plan;
        final List<String> captures;

        LambdaDefinition(HYPR.HYPRExecutionPlan plan, List<String> captures) {
            this.plan = plan;
            // The list is copied before it is wrapped, so later changes to the caller's list
            // cannot reach the definition.
            this.captures = Collections.unmodifiableList(new ArrayList<>(captures));
        }
    }
}
