/*
 * Holds the Math module's functions as nested command classes. Each command's call checks its
 * arguments, then either returns a ZPENumber or throws a ZPERuntimeException that a program's
 * try/catch can catch.
 */
package solnotra.zpe.core.modules;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPENumber;

import java.util.concurrent.ThreadLocalRandom;

/**
 * The Math module's functions, called as Math::name(arguments).
 */
public final class MathModule {
    /**
     * No instances are made; the class only holds the command classes.
     */
    private MathModule() {
    }

    /**
     * random_number(low, high): a random whole number from low to high, both included.
     */
    public static final class random_number_Command {
        public ZPEType call(ZPEType[] arguments, ZPERuntimeEnvironment environment) {
            if (arguments.length != 2 || !(arguments[0] instanceof ZPENumber)
                    || !(arguments[1] instanceof ZPENumber)) {
                throw new ZPERuntimeException("Math::random_number requires two numbers.");
            }
            // longValue truncates a fractional argument, so 2.7 acts as 2.
            long low = ((ZPENumber) arguments[0]).longValue();
            long high = ((ZPENumber) arguments[1]).longValue();
            if (low > high) {
                throw new ZPERuntimeException("Math::random_number requires its lower bound first.");
            }
            // nextLong excludes its upper bound, so high + 1 brings high in: (1, 6) draws from
            // nextLong(1, 7), and (4, 4) gives 4.
            return new ZPENumber(ThreadLocalRandom.current().nextLong(low, high + 1));
        }
    }
}
