package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.hypr.HYPR;
import solnotra.zpe.hypr.HYPRPlanCache;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * The runtime's shared values, and the start: java -jar zpe.jar script.zpe [arguments...] runs a
 * script through HYPR, with its lowered plans kept in the plan cache.
 */
public final class ZPE {
    public static final Undefined UNDEFINED = Undefined.getInstance();

    /**
     * Part of the HYPR plan cache key: raise it when a change makes earlier cached plans wrong.
     */
    private static final String BUILD_VERSION = "1";

    private ZPE() {
    }

    public static String getBuildVersion() {
        return BUILD_VERSION;
    }

    public static void main(String[] args) {
        if (args.length == 0 || !Files.isRegularFile(Path.of(args[0]))) {
            System.err.println("Usage: java -jar zpe.jar script.zpe [arguments...]");
            System.exit(1);
        }
        try {
            IAST program = ZPEKit.compile(Files.readString(Path.of(args[0])));
            Map<String, HYPR.HYPRExecutionPlan> plans = HYPRPlanCache.get(args[0]);
            if (plans == null) {
                plans = HYPR.lowerCacheablePlans(program);
                HYPRPlanCache.put(args[0], plans);
            }
            ZPEType[] arguments = new ZPEType[args.length - 1];
            for (int index = 0; index < arguments.length; index++) {
                arguments[index] = new ZPEString(args[index + 1]);
            }
            ZPEType result = HYPR.jitEntryPoint(program, plans).invoke(new ZPERuntimeEnvironment(), arguments);
            if (result != UNDEFINED) {
                System.out.println(result);
            }
        } catch (IOException | CompileException | HYPR.HYPRUnsupportedNodeException | ZPERuntimeException
                 | ExitHalt | BreakPointHalt failure) {
            System.err.println(failure.getMessage());
            System.exit(1);
        }
    }
}
