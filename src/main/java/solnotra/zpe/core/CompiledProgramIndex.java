package solnotra.zpe.core;

import java.util.Map;

/**
 * What ZPEKit.compile learns of a program: its top-level declarations by name, its entry point
 * (main, else start, modules searched too; null when neither) and the head of a chain of shallow
 * copies of its executable top-level statements (null when there are none).
 */
public record CompiledProgramIndex(Map<String, IAST> functions, Map<String, IAST> structures,
                                   Map<String, IAST> records, Map<String, IAST> modules,
                                   IAST entryPoint, IAST executableStatements) {
}
