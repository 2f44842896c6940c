/*
 * Saves and restores a script's map from function names to portable execution plans. The plans go
 * in a binary file under the runtime cache directory, named by a SHA-1 of the script's absolute
 * path. put writes a header (marker, format number, absolute path, modification time, length,
 * SHA-256 of the content, runtime version), then the plan count and each name/plan pair. get reads
 * the same layout in the same order and returns the plans only when every header field matches the
 * current file and runtime. Any mismatch or error gives null from get and makes put give up
 * silently.
 */
package solnotra.zpe.hypr;

import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Source-sensitive serialisation for HYPR's portable execution plans.
 *
 * <p>The cache stores every function's plan together with the source path,
 * modification timestamp, length, content hash and runtime version, so an entry
 * is only reused for the exact source and runtime that produced it.</p>
 */
public final class HYPRPlanCache {
    /**
     * get rejects any file whose leading int or short differs from these, so VERSION has to change
     * whenever the layout written by writePlan or writeConstant changes.
     */
    private static final int MAGIC = 0x48595052;
    private static final short VERSION = 4;
    /**
     * checkedCount applies this bound to every count read from disk. A corrupt stored count such
     * as -1 or 2,000,000 throws IOException, which get turns into null instead of allocating huge
     * lists.
     */
    private static final int MAX_ITEMS = 1_000_000;
    private static final String EXTENSION = ".hypr";

    private HYPRPlanCache() {
    }

    /**
     * Because || stops at the first mismatch, the path, timestamp and length checks run before the
     * more costly SHA-256 of the whole file.
     */
    public static Map<String, HYPR.HYPRExecutionPlan> get(String script) {
        File sourceFile = new File(script).getAbsoluteFile();
        File cacheEntry = entryFor(sourceFile);
        if (!sourceFile.isFile() || cacheEntry == null || !cacheEntry.isFile()) {
            return null;
        }

        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(cacheEntry)))) {
            if (input.readInt() != MAGIC || input.readShort() != VERSION) {
                return null;
            }
            String storedPath = input.readUTF();
            long storedModified = input.readLong();
            long storedLength = input.readLong();
            String storedFingerprint = input.readUTF();
            String storedRuntimeVersion = input.readUTF();
            if (!sourceFile.getAbsolutePath().equals(storedPath)
                    || sourceFile.lastModified() != storedModified
                    || sourceFile.length() != storedLength
                    || !sourceFingerprint(sourceFile).equals(storedFingerprint)
                    || !runtimeVersion().equals(storedRuntimeVersion)) {
                return null;
            }

            // Plans are read into a LinkedHashMap in stored order, so the result iterates in the
            // order put wrote them. A repeated name keeps its first position but takes the later
            // plan.
            int count = checkedCount(input.readInt());
            LinkedHashMap<String, HYPR.HYPRExecutionPlan> plans = new LinkedHashMap<>();
            for (int i = 0; i < count; i++) {
                plans.put(input.readUTF(), readPlan(input));
            }
            return plans;
        } catch (Exception readFailure) {
            // A damaged or unsupported cache entry is advisory only.
            return null;
        }
    }

    /**
     * Stores freshly compiled plans atomically.
     */
    public static void put(String script, Map<String, HYPR.HYPRExecutionPlan> plans) {
        File sourceFile = new File(script).getAbsoluteFile();
        File cacheEntry = entryFor(sourceFile);
        // An empty map is still written, producing an entry whose plan count is zero.
        if (!sourceFile.isFile() || cacheEntry == null || plans == null) {
            return;
        }

        File directory = cacheEntry.getParentFile();
        // exists is checked first because mkdirs returns false for a directory that is already
        // there.
        if (!directory.exists() && !directory.mkdirs()) {
            return;
        }

        File temporaryFile = null;
        try {
            // The temporary file sits in the cache directory itself, so the final move stays on
            // one file system, which ATOMIC_MOVE requires. Readers never see a half-written entry.
            temporaryFile = File.createTempFile("hypr-", ".tmp", directory);
            try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temporaryFile)))) {
                output.writeInt(MAGIC);
                output.writeShort(VERSION);
                output.writeUTF(sourceFile.getAbsolutePath());
                output.writeLong(sourceFile.lastModified());
                output.writeLong(sourceFile.length());
                output.writeUTF(sourceFingerprint(sourceFile));
                output.writeUTF(runtimeVersion());
                output.writeInt(plans.size());
                for (Map.Entry<String, HYPR.HYPRExecutionPlan> entry : plans.entrySet()) {
                    output.writeUTF(entry.getKey());
                    writePlan(output, entry.getValue());
                }
            }
            // REPLACE_EXISTING overwrites the script's previous entry. If anything fails, the
            // catch deletes the temporary file so it does not accumulate.
            Files.move(temporaryFile.toPath(), cacheEntry.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception ignored) {
            if (temporaryFile != null) {
                temporaryFile.delete();
            }
            // Cache writes are best-effort and must not affect program execution.
        }
    }

    /**
     * Each script maps to one fixed entry name, so rewriting a script replaces its entry. When the
     * cache directory cannot be obtained, null makes both get and put do nothing.
     */
    private static File entryFor(File sourceFile) {
        try {
            File directory = new File(ZPEInstance.getCacheDirectory(), "hypr");
            return new File(directory, HelperFunctions.sha1(sourceFile.getAbsolutePath()) + EXTENSION);
        } catch (Exception unusable) {
            return null;
        }
    }

    /**
     * Including the build version in the header makes get reject entries written by a different
     * build.
     */
    private static String runtimeVersion() {
        return "1.14.9." + ZPE.getBuildVersion();
    }

    /**
     * Produces a hexadecimal SHA-256 digest of the source file's contents.
     */
    private static String sourceFingerprint(File sourceFile) throws Exception {
        // Each byte is masked with 0xff and printed as two lowercase hex digits, giving 64
        // characters for the 32-byte hash; for example, byte -1 becomes 255 and prints as "ff".
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(Files.readAllBytes(sourceFile.toPath()));
        StringBuilder builder = new StringBuilder(hash.length * 2);
        for (byte nextByte : hash) {
            builder.append(String.format("%02x", nextByte & 0xff));
        }
        return builder.toString();
    }

    /**
     * Per plan: name, argument count, local count and local names, captured slot count and slots,
     * then the instruction count. Each instruction follows as opcode ordinal, operand, name flag
     * with optional name, and a tagged constant. readPlan reads them in exactly this order.
     */
    private static void writePlan(DataOutputStream output, HYPR.HYPRExecutionPlan plan) throws IOException {
        output.writeUTF(plan.functionName());
        output.writeInt(plan.argumentCount());
        output.writeInt(plan.localCount());
        for (int i = 0; i < plan.localCount(); i++) {
            output.writeUTF(plan.localName(i));
        }

        Set<Integer> capturedLocalSlots = plan.capturedLocalSlots();
        output.writeInt(capturedLocalSlots.size());
        for (Integer capturedLocalSlot : capturedLocalSlots) {
            output.writeInt(capturedLocalSlot);
        }

        output.writeInt(plan.instructions().size());
        for (HYPR.HYPRInstruction instruction : plan.instructions()) {
            // Opcodes are stored by enum ordinal, so adding or reordering HYPROpcode constants
            // changes what stored numbers mean. readPlan only rejects ordinals past the end of the
            // enum.
            output.writeShort(instruction.opcode().ordinal());
            output.writeInt(instruction.operand());
            output.writeBoolean(instruction.name() != null);
            if (instruction.name() != null) {
                output.writeUTF(instruction.name());
            }
            writeConstant(output, instruction.constant());
        }
    }

    private static HYPR.HYPRExecutionPlan readPlan(DataInputStream input) throws IOException {
        String functionName = input.readUTF();
        int argumentCount = checkedCount(input.readInt());
        int localCount = checkedCount(input.readInt());
        List<String> localNames = new ArrayList<>(localCount);
        for (int i = 0; i < localCount; i++) {
            localNames.add(input.readUTF());
        }

        int capturedLocalCount = checkedCount(input.readInt());
        Set<Integer> capturedLocalSlots = new LinkedHashSet<>();
        for (int i = 0; i < capturedLocalCount; i++) {
            capturedLocalSlots.add(input.readInt());
        }

        int count = checkedCount(input.readInt());
        List<HYPR.HYPRInstruction> instructions = new ArrayList<>(count);
        HYPR.HYPROpcode[] opcodes = HYPR.HYPROpcode.values();
        for (int i = 0; i < count; i++) {
            int opcodeIndex = input.readUnsignedShort();
            if (opcodeIndex >= opcodes.length) {
                throw new IOException("Unknown HYPR opcode");
            }
            HYPR.HYPROpcode opcode = opcodes[opcodeIndex];
            int operand = input.readInt();
            String name = input.readBoolean() ? input.readUTF() : null;
            ZPEType constant = readConstant(input);
            HYPR.HYPRInstruction instruction;
            // The constant is read for every instruction to keep the stream aligned. A CONSTANT
            // instruction is rebuilt from it; other instructions use the named factory when a name
            // was stored, and withOperand otherwise.
            if (opcode == HYPR.HYPROpcode.CONSTANT) {
                instruction = HYPR.HYPRInstruction.constant(constant);
            } else if (name != null) {
                instruction = HYPR.HYPRInstruction.named(opcode, name, operand);
            } else {
                instruction = HYPR.HYPRInstruction.withOperand(opcode, operand);
            }
            instructions.add(instruction);
        }

        return new HYPR.HYPRExecutionPlan(functionName, argumentCount, localCount, localNames, capturedLocalSlots,
                instructions);
    }

    /**
     * Writes a one-byte tag, then the value: 0 null, 1 undefined, 2 boolean, 3 integral number as
     * long, 4 other number as double, 5 string. Any other type throws, which makes put abandon the
     * entry. For example, an Integer 7 is written with tag 3 and read back as a ZPENumber built
     * from a long.
     */
    private static void writeConstant(DataOutputStream output, ZPEType constant) throws IOException {
        if (constant == null) {
            output.writeByte(0);
        } else if (constant instanceof Undefined) {
            output.writeByte(1);
        } else if (constant instanceof ZPEBoolean booleanValue) {
            output.writeByte(2);
            output.writeBoolean(booleanValue.getValue());
        } else if (constant instanceof ZPENumber numberValue) {
            Number value = numberValue.currentValue();
            boolean integral = value instanceof Byte || value instanceof Short
                    || value instanceof Integer || value instanceof Long;
            output.writeByte(integral ? 3 : 4);
            if (integral) {
                output.writeLong(value.longValue());
            } else {
                output.writeDouble(value.doubleValue());
            }
        } else if (constant instanceof ZPEString) {
            output.writeByte(5);
            output.writeUTF(constant.toString());
        } else {
            throw new IOException("Unsupported HYPR cached constant");
        }
    }

    private static ZPEType readConstant(DataInputStream input) throws IOException {
        // Tags outside 0 to 5 throw, so data in a different layout fails rather than being
        // misread.
        return switch (input.readUnsignedByte()) {
            case 0 -> null;
            case 1 -> Undefined.getInstance();
            case 2 -> input.readBoolean() ? ZPEBoolean.TRUE() : ZPEBoolean.FALSE();
            case 3 -> new ZPENumber(input.readLong());
            case 4 -> new ZPENumber(input.readDouble());
            case 5 -> new ZPEString(input.readUTF());
            default -> throw new IOException("Unknown HYPR constant type");
        };
    }

    private static int checkedCount(int count) throws IOException {
        if (count < 0 || count > MAX_ITEMS) {
            throw new IOException("Invalid HYPR count");
        }
        return count;
    }
}
