/*
 * Defines the byte constants for value type codes and IAST node numbers, and a lookup that names
 * either kind for error messages, as ZPEOperators and ZPEHelperFunctions do. Type codes are mostly
 * character literals, while node numbers are small integers, some of them negative, all within the
 * byte range. The static block fills one shared name table once at class load, and symbolToString
 * only reads it. Because the table is keyed by the byte alone, a type code and a node number with
 * the same value share a single name.
 */
package solnotra.zpe.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The IAST node numbers and the value type codes (see shared/language.md), with their names for
 * messages.
 */
public final class YASSByteCodes {
    // Type codes.
    public static final byte TYPE_NUMBER = 'x';
    public static final byte TYPE_STRING = 's';
    public static final byte TYPE_BOOLEAN = 'b';
    public static final byte TYPE_LIST = 'l';
    public static final byte TYPE_MAP = 'm';
    public static final byte TYPE_OBJECT = '}';
    public static final byte TYPE_FUNCTION = '|';
    public static final byte TYPE_MIXED = 'v';
    public static final byte TYPE_TUPLE = 't';
    public static final byte TYPE_RECORD = 'r';
    /**
     * The only type code that is not a character literal; it has the same value as the UNDEFINED
     * node number, so both read as undefined.
     */
    public static final byte TYPE_UNDEFINED = -3;

    // Statements.
    public static final byte ASSIGN = 16;
    /**
     * Node numbers share the byte range with the type codes; checked one by one, only UNDEFINED
     * and FUNCTION_NAME equal a type code's value.
     */
    public static final byte LET = 105;
    public static final byte DESTRUCTURE = 89;
    public static final byte ADD_ASSIGN = 48;
    public static final byte SUBTRACT_ASSIGN = 49;
    public static final byte MULTIPLY_ASSIGN = 102;
    public static final byte DIVIDE_ASSIGN = 103;
    public static final byte POWER_ASSIGN = 104;
    /**
     * Post- and pre-increment share the name ++ in messages, as the two decrements share --.
     */
    public static final byte POST_INCREMENT = 44;
    public static final byte PRE_INCREMENT = 45;
    public static final byte POST_DECREMENT = 46;
    public static final byte PRE_DECREMENT = 47;
    public static final byte UNSET = 15;
    public static final byte IF = 21;
    public static final byte ELSE = 22;
    public static final byte ELSE_IF = 23;
    public static final byte WHILE = 30;
    public static final byte DO_WHILE = 52;
    public static final byte LOOP_UNTIL = 31;
    public static final byte FOR = 32;
    public static final byte FOR_TO = 33;
    public static final byte FOR_EACH = 61;
    public static final byte WHEN = 24;
    public static final byte CASE = 25;
    public static final byte TRY = 75;
    public static final byte BREAK = 85;
    public static final byte RETURN = 84;
    /**
     * 127 is the largest value a byte can hold.
     */
    public static final byte PRINT = 127;
    public static final byte ASSERT = 93;
    public static final byte BREAKPOINT = -14;
    public static final byte LABEL = -19;
    public static final byte GOTO = -18;
    public static final byte RUNTIME_BLOCK = -20;

    // Expressions.
    public static final byte CALL = 3;
    public static final byte VARIABLE = 4;
    public static final byte INTEGER = 5;
    public static final byte DOUBLE = 6;
    public static final byte BOOLEAN = 7;
    public static final byte STRING = 8;
    public static final byte OBJECT_LITERAL = 9;
    public static final byte LIST = 10;
    public static final byte MAP = 11;
    public static final byte FUNCTION = 12;
    public static final byte EMPTY = 13;
    public static final byte IS_SET = 14;
    public static final byte PARENTHESES = 18;
    public static final byte EQUAL = 34;
    public static final byte NOT_EQUAL = 35;
    public static final byte GREATER_THAN = 36;
    public static final byte LESS_THAN = 37;
    public static final byte GREATER_THAN_OR_EQUAL = 38;
    public static final byte LESS_THAN_OR_EQUAL = 39;
    public static final byte EXACTLY_EQUAL = 40;
    public static final byte EXACTLY_NOT_EQUAL = 41;
    public static final byte AND = 42;
    public static final byte OR = 43;
    public static final byte ADD = 55;
    public static final byte MULTIPLY = 56;
    public static final byte SUBTRACT = 57;
    public static final byte DIVIDE = 58;
    public static final byte MODULO = 59;
    public static final byte POWER = 60;
    /**
     * Named div in messages; ZPEOperators computes it in the same branch as / and %.
     */
    public static final byte FLOOR_DIVIDE = -27;
    public static final byte CONCATENATE = 77;
    public static final byte TYPE = 62;
    public static final byte NEW = 65;
    public static final byte PROPERTY_CHAIN = 66;
    public static final byte DOT = 67;
    public static final byte THIS = 70;
    public static final byte LAMBDA_CALL = 71;
    public static final byte BRANCHES = 73;
    public static final byte ARROW = 83;
    public static final byte NOT = 86;
    public static final byte INDEX = 88;
    public static final byte TUPLE = 90;
    public static final byte NEGATIVE = 91;
    public static final byte COUNT = 95;
    public static final byte FALLBACK = 96;
    public static final byte MATCH = 101;
    public static final byte SCOPE_RESOLUTION = 113;
    /**
     * Equal to TYPE_FUNCTION's value, so symbolToString names this node function.
     */
    public static final byte FUNCTION_NAME = 124;
    public static final byte CONDITIONAL = -9;
    public static final byte CAST = -11;
    public static final byte TYPE_OF = -15;
    public static final byte INSTANCE_OF = -26;
    public static final byte QUERY = -25;
    public static final byte NULL = -4;
    /**
     * Same value as TYPE_UNDEFINED, so both are named undefined.
     */
    public static final byte UNDEFINED = -3;

    // Declarations.
    public static final byte VARIADIC = -7;
    public static final byte STRUCTURE = 64;
    public static final byte EXTENDS = 94;
    public static final byte STATIC_FIELD = -31;
    public static final byte STATIC_FUNCTION = 112;
    public static final byte RECORD = 110;
    public static final byte MODULE = -17;

    /**
     * Keyed by boxed Byte, filled once in the static block and only read afterwards.
     */
    private static final Map<Byte, String> NAMES = new HashMap<>();

    static {
        // Each entry is a number, one space, then the name; only the first space splits, so "89
        // destructuring assignment" maps 89 to destructuring assignment.
        String[] table = {
                "120 number", "115 string", "98 boolean", "108 list", "109 map", "125 object",
                "124 function", "118 mixed", "116 tuple", "114 record", "-3 undefined", "-4 null",
                "16 assignment", "105 let", "89 destructuring assignment", "48 +=", "49 -=", "102 *=",
                "103 /=", "104 ^=", "44 ++", "45 ++", "46 --", "47 --", "15 unset", "21 if", "22 else",
                "23 else if", "30 while", "52 do", "31 loop until", "32 for", "33 for to", "61 for each",
                "24 when", "25 case", "75 try", "85 break", "84 return", "127 print", "93 assert",
                "-14 breakpoint", "-19 label", "-18 goto", "-20 runtime block", "3 call", "4 variable",
                "5 integer", "6 double", "7 boolean literal", "8 string literal", "9 object literal",
                "10 list literal", "11 map literal", "12 function declaration", "13 empty", "14 is_set",
                "18 parentheses", "34 ==", "35 !=", "36 >", "37 <", "38 >=", "39 <=", "40 ===", "41 !==",
                "42 and", "43 or", "55 +", "56 *", "57 -", "58 /", "59 %", "60 ^", "-27 div", "77 &",
                "62 type", "65 new", "66 ->", "67 .", "70 this", "71 lambda call", "73 branches",
                "83 arrow function", "86 not", "88 index", "90 tuple", "91 negative", "95 count",
                "96 fallback", "101 match", "113 ::", "-9 conditional", "-11 cast", "-15 type of",
                "-26 instanceof", "-25 query", "-7 variadic parameter", "64 structure", "94 extends",
                "-31 static field", "112 static function", "110 record declaration", "-17 module"
        };
        // Byte.parseByte throws for a number outside -128..127, which would fail the class's
        // initialisation; putIfAbsent keeps the first name if a number is ever listed twice.
        for (String entry : table) {
            int space = entry.indexOf(' ');
            NAMES.putIfAbsent(Byte.parseByte(entry.substring(0, space)), entry.substring(space + 1));
        }
    }

    /**
     * Names a type code, else a node number; an unknown byte is named by its number.
     */
    public String symbolToString(byte symbol) {
        // The byte is boxed to Byte to match the key type; a number missing from the table, such
        // as 99, yields "symbol 99".
        String name = NAMES.get(symbol);
        return name == null ? "symbol " + symbol : name;
    }
}
