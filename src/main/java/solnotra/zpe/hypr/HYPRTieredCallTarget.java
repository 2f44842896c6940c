package solnotra.zpe.hypr;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A call target that starts in the portable plan engine.
 *
 * <p>When the number of calls reaches the configured threshold, a target produced
 * by the compiler replaces it for subsequent invocations.</p>
 */
public final class HYPRTieredCallTarget implements HYPR.HYPRCallTarget {
    private final HYPR.HYPRExecutionPlan plan;
    private final HYPR.HYPRTargetCompiler compiler;
    private final long compilationThreshold;
    private final AtomicLong invocationCount = new AtomicLong();
    /**
     * Volatile so that a target swapped in by one thread becomes visible to calls on other
     * threads.
     */
    private volatile HYPR.HYPRCallTarget target;

    public HYPRTieredCallTarget(HYPR.HYPRExecutionPlan plan, long compilationThreshold,
                                HYPR.HYPRTargetCompiler compiler) {
        // A threshold of 1 compiles on the very first call.
        if (compilationThreshold < 1) {
            throw new IllegalArgumentException("HYPR compilation threshold must be positive.");
        }
        this.plan = plan;
        this.compilationThreshold = compilationThreshold;
        this.compiler = compiler;
        this.target = new HYPRInterpretedCallTarget(plan);
    }

    @Override
    public ZPEType invoke(ZPERuntimeEnvironment env, ZPEType[] arguments)
            throws ExitHalt, BreakPointHalt {
        // Equality rather than >= means exactly one caller triggers compilation. If the compiler
        // returns null, the count has already passed the threshold, so it is never retried and the
        // interpreted target stays in use.
        if (invocationCount.incrementAndGet() == compilationThreshold) {
            HYPR.HYPRCallTarget compiled = compiler.compile(plan);
            if (compiled != null) {
                target = compiled;
            }
        }
        // Calls already past the read of target may still run the interpreted plan while the
        // compiled one is being installed.
        return target.invoke(env, arguments);
    }

    /** Number of invocations observed by this target. */
    public long invocationCount() {
        return invocationCount.get();
    }

    /** Whether a compiled target has replaced the interpreted instruction stream. */
    public boolean isCompiled() {
        // Still true if the compiler returned a target that is itself an interpreted one.
        return !(target instanceof HYPRInterpretedCallTarget);
    }
}
