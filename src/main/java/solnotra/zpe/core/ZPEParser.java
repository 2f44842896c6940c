/*
 * Turns ZPE source text into a linked IAST chain. The constructor tokenises the whole text once
 * through ZPELexer, and parseProgram drives the recursive descent: block, then statement and
 * simpleStatement, the declaration methods, then expression, binary, unary, postfix and primary.
 * Every method shares the token list and one cursor, position. Only next moves it forward,
 * directly or through accept and expect, and the backtracking spots save and restore it. Sibling
 * nodes are linked through next and children sit in value, left and middle; parseProgram then
 * indexes the declarations and picks an entry point. Position is never reset, so each parser
 * object serves one parseProgram call.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.ZPELexer.Kind;
import solnotra.zpe.core.ZPELexer.Token;
import solnotra.zpe.core.exceptions.CompileException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * A recursive-descent parser from ZPE source text to the IAST chain of shared/language.md. Line
 * breaks carry no meaning. Two forms are told apart by looking ahead and backtracking: a postfix
 * `a if c else b` is taken only when an `else` follows the condition, and a `[` after an
 * expression is an index only when the bracket holds one value. Holder nodes that only group
 * fields (a for loop's initialiser and step, a match's default) are -19 no-ops.
 */
final class ZPEParser {
    /**
     * These words cannot start a label or a typed declaration. They cannot stand alone as a bare
     * name in an expression, and they stop a `return` from taking a value.
     */
    private static final Set<String> RESERVED = Set.of("if", "else", "end", "while", "for", "do",
            "loop", "when", "is", "try", "catch", "return", "break", "print", "assert", "breakpoint",
            "goto", "unset", "let", "structure", "module", "public", "private", "protected", "static");
    /**
     * Any type word missing from this map is taken as a structure name and coded TYPE_OBJECT, in
     * typeNode, function return types and record fields alike.
     */
    private static final Map<String, Byte> TYPES = Map.of("number", TYPE_NUMBER, "string", TYPE_STRING,
            "boolean", TYPE_BOOLEAN, "list", TYPE_LIST, "map", TYPE_MAP, "object", TYPE_OBJECT,
            "function", TYPE_FUNCTION, "mixed", TYPE_MIXED, "tuple", TYPE_TUPLE, "record", TYPE_RECORD);
    /**
     * Looked up by simpleStatement only when the operator token is a symbol, so a string literal's
     * text never counts as an operator.
     */
    private static final Map<String, Byte> COMPOUND = Map.of("+=", ADD_ASSIGN, "-=", SUBTRACT_ASSIGN,
            "*=", MULTIPLY_ASSIGN, "/=", DIVIDE_ASSIGN, "^=", POWER_ASSIGN);
    // Binary operators from the loosest level to the tightest; `not` prefixes the comparison level.
    private static final int COMPARISON = 2;
    /**
     * binary(level) reads its operands at level + 1, so later maps bind tighter. For example, `1 +
     * 2 * 3` becomes ADD{left 1, right MULTIPLY{2, 3}}, and `a - b - c` becomes
     * SUBTRACT{SUBTRACT{a, b}, c}. The unary level (minus, `!`, `^`) sits below the last map.
     */
    private static final List<Map<String, Byte>> LEVELS = List.of(
            Map.of("or", OR, "||", OR),
            Map.of("and", AND, "&&", AND),
            Map.of("==", EQUAL, "!=", NOT_EQUAL, "===", EXACTLY_EQUAL, "!==", EXACTLY_NOT_EQUAL,
                    ">", GREATER_THAN, "<", LESS_THAN, ">=", GREATER_THAN_OR_EQUAL, "<=", LESS_THAN_OR_EQUAL),
            Map.of("&", CONCATENATE),
            Map.of("+", ADD, "-", SUBTRACT),
            Map.of("*", MULTIPLY, "/", DIVIDE, "%", MODULO, "div", FLOOR_DIVIDE));

    /**
     * peek clamps every read to the final token, so reading past the end keeps returning that
     * token.
     */
    private final List<Token> tokens;
    /**
     * Index of the next unread token.
     */
    private int position;
    /**
     * Gives each `matcher(...)` lambda made by this parser its own parameter name.
     */
    private int matchers;

    /**
     * Lexing happens eagerly, so lexical errors surface here as CompileException before any
     * parsing.
     */
    ZPEParser(String source) throws CompileException {
        tokens = ZPELexer.tokenize(source);
    }

    /**
     * The program's chain of top-level nodes, its first node carrying the CompiledProgramIndex. An
     * empty program is one -19 no-op, so it runs and returns undefined.
     */
    IAST parseProgram() throws CompileException {
        // block stops at closing words, so a stray top-level `end`, `else`, `is` or `catch` leaves
        // a non-END token and is reported as unexpected.
        IAST program = block();
        if (peek().kind() != Kind.END) throw unexpected(peek());
        // block returns null for an empty text, and this holder gives the index a first node to
        // hang on.
        if (program == null) program = node(LABEL, 0);
        // Insertion order is kept. A duplicate name makes the later node replace the earlier one
        // in its map, at the earlier one's position.
        Map<String, IAST> functions = new LinkedHashMap<>();
        Map<String, IAST> structures = new LinkedHashMap<>();
        Map<String, IAST> records = new LinkedHashMap<>();
        Map<String, IAST> modules = new LinkedHashMap<>();
        IAST head = null;
        IAST tail = null;
        // Only the top-level chain is walked; functions inside a module reach the index only
        // through their module.
        for (IAST node = program; node != null; node = node.next) {
            switch (node.type) {
                case FUNCTION -> functions.put(node.id, node);
                case STRUCTURE -> structures.put(node.id, node);
                case RECORD -> records.put(node.id, node);
                case MODULE -> modules.put(node.id, node);
                // Nodes of these codes are neither indexed nor copied into the statement chain.
                case -33, -32, -29, -12, -1 -> {
                }
                default -> {
                    // Every other top-level node is copied shallowly into a separate chain, so its
                    // next links leave the original chain intact. Children are shared, and scope
                    // and return types are not carried over.
                    IAST copy = new IAST();
                    copy.type = node.type;
                    copy.id = node.id;
                    copy.label = node.label;
                    copy.value = node.value;
                    copy.left = node.left;
                    copy.middle = node.middle;
                    copy.programStart = node.programStart;
                    copy.programEnd = node.programEnd;
                    if (head == null) head = copy;
                    else tail.next = copy;
                    tail = copy;
                }
            }
        }
        // `main` is searched everywhere before `start`, so a module's `main` wins over a top-level
        // `start`.
        IAST entryPoint = entryPoint(program, modules, "main");
        if (entryPoint == null) entryPoint = entryPoint(program, modules, "start");
        // The index is stored on the first node of the original chain, which is the node handed
        // back.
        program.compiledProgramIndex = new CompiledProgramIndex(functions, structures, records, modules,
                entryPoint, head);
        return program;
    }

    /**
     * Searches top-level functions first, then each module's body chain (module.left) in
     * declaration order, returning the first match or null.
     */
    private static IAST entryPoint(IAST program, Map<String, IAST> modules, String name) {
        for (IAST node = program; node != null; node = node.next) {
            if (node.type == FUNCTION && name.equals(node.id)) return node;
        }
        for (IAST module : modules.values()) {
            for (IAST node = module.left; node != null; node = node.next) {
                if (node.type == FUNCTION && name.equals(node.id)) return node;
            }
        }
        return null;
    }

    // Statements.

    /**
     * Statements up to the end of the text or a word that closes a block: end, else, is, catch, or
     * the `loop while` of a do loop.
     */
    private IAST block() throws CompileException {
        IAST head = null;
        IAST tail = null;
        while (true) {
            Token token = peek();
            if (token.kind() == Kind.END || token.is("end") || token.is("else") || token.is("is")
                    || token.is("catch") || token.is("loop") && peek(1).is("while")) {
                return head;
            }
            IAST statement = statement();
            if (head == null) head = statement;
            else tail.next = statement;
            tail = statement;
        }
    }

    /**
     * Keyword statements are tried first, then labels, typed declarations and destructuring;
     * anything else goes to simpleStatement.
     */
    private IAST statement() throws CompileException {
        Token first = peek();
        int start = first.start();
        if (first.kind() == Kind.NAME) {
            switch (first.text()) {
                // A visibility word always starts a declaration.
                case "public", "private", "protected":
                    return declaration();
                case "function", "structure", "record", "module":
                    // `function(` starts an expression; `record $r` declares a typed variable.
                    if (peek(1).kind() == Kind.NAME) return declaration();
                    break;
                case "if":
                    return ifStatement();
                case "while": {
                    next();
                    IAST condition = condition();
                    IAST body = block();
                    // close requires the two words `end while`.
                    close("while");
                    return node(WHILE, start, condition, body, null);
                }
                // The body ends at the `loop while` that block stops at; the condition then
                // follows, with no `end`.
                case "do": {
                    next();
                    IAST body = block();
                    expect("loop");
                    expect("while");
                    return node(DO_WHILE, start, condition(), body, null);
                }
                case "loop": {
                    next();
                    expect("until");
                    IAST condition = condition();
                    // The colon after the condition is optional.
                    accept(":");
                    IAST body = block();
                    close("loop");
                    return node(LOOP_UNTIL, start, condition, body, null);
                }
                case "for":
                    return forStatement();
                case "when":
                    return whenStatement();
                // The catch variable is optional. The TRY node holds its name (or null) in value,
                // the body in left and the handler in middle.
                case "try": {
                    next();
                    IAST body = block();
                    expect("catch");
                    String name = null;
                    if (accept("(")) {
                        name = expect(Kind.VARIABLE, "a variable").text();
                        expect(")");
                    }
                    IAST handler = block();
                    close("try");
                    return node(TRY, start, name, body, handler);
                }
                case "break":
                    next();
                    return node(BREAK, start);
                case "return": {
                    next();
                    // A value is taken only if the next token can start an expression. For
                    // example, `return` followed by `end function` returns no value, because `end`
                    // is reserved.
                    return node(RETURN, start, null, startsExpression() ? expression() : null, null);
                }
                case "print": {
                    next();
                    // The `(` is read here because arguments expects it already consumed; the
                    // argument chain goes in left.
                    expect("(");
                    return node(PRINT, start, null, arguments(), null);
                }
                case "assert": {
                    next();
                    expect("(");
                    IAST condition = expression();
                    IAST message = null;
                    if (accept(",")) {
                        // The message must be a string literal, not an expression.
                        Token text = expect(Kind.STRING, "a message");
                        message = node(STRING, text.start(), text.text(), null, null);
                    }
                    expect(")");
                    // The cast makes the line a Long like other integer literals. This INTEGER
                    // node carries the assert word's line number and spans that word.
                    IAST line = node(INTEGER, start, (long) first.line(), null, null);
                    line.programEnd = first.end();
                    return node(ASSERT, start, condition, message, line);
                }
                case "breakpoint":
                    next();
                    return node(BREAKPOINT, start);
                case "goto": {
                    next();
                    // The label name is stored in id; nothing here checks that the label exists.
                    String label = expect(Kind.NAME, "a label").text();
                    IAST jump = node(GOTO, start);
                    jump.id = label;
                    return jump;
                }
                case "unset": {
                    next();
                    expect("(");
                    // postfix lets the target be a variable, an index or a member chain.
                    IAST target = postfix();
                    expect(")");
                    return node(UNSET, start, null, target, null);
                }
                case "let": {
                    next();
                    // The type is optional. The LET node gets value = expression, left = type and
                    // middle = variable; the expression is parsed inside the argument list, so the
                    // node's span covers it.
                    IAST type = peek().kind() == Kind.NAME ? typeNode() : null;
                    IAST variable = variable();
                    expect("=");
                    IAST let = node(LET, start, expression(), type, variable);
                    return let;
                }
                default:
                    break;
            }
            // A non-reserved name followed by a colon, such as `again:`. Both tokens are consumed
            // and the name goes into the label field.
            if (peek(1).is(":") && !RESERVED.contains(first.text())) {
                next();
                next();
                IAST label = node(LABEL, start);
                label.label = first.text();
                return label;
            }
            // A non-reserved name followed by a variable declares a typed variable. For example,
            // `number $x = 5` becomes ASSIGN{value 5, left TYPE, middle $x}.
            if (peek(1).kind() == Kind.VARIABLE && !RESERVED.contains(first.text())) {
                // A declared type: number $x = e, Point $p = e.
                IAST type = typeNode();
                IAST variable = variable();
                expect("=");
                return node(ASSIGN, start, assignedValue(variable), type, variable);
            }
        }
        // `[` at the start of a statement begins a destructuring. `[$a, $b] = e` becomes
        // DESTRUCTURE{value e, left chain $a → $b}, and at least one variable is required.
        if (first.is("[")) {
            next();
            IAST head = null;
            IAST tail = null;
            do {
                IAST variable = variable();
                if (head == null) head = variable;
                else tail.next = variable;
                tail = variable;
            } while (accept(","));
            expect("]");
            expect("=");
            return node(DESTRUCTURE, start, expression(), head, null);
        }
        return simpleStatement();
    }

    /**
     * An assignment, a compound assignment, an increment or decrement, or a call.
     */
    private IAST simpleStatement() throws CompileException {
        Token first = peek();
        int start = first.start();
        // Both the prefix and postfix forms require a plain variable, which mutation checks.
        if (first.is("++") || first.is("--")) {
            next();
            return mutation(first.is("++") ? PRE_INCREMENT : PRE_DECREMENT, postfix(), start);
        }
        IAST target = postfix();
        Token operator = peek();
        if (operator.is("++") || operator.is("--")) {
            next();
            return mutation(operator.is("++") ? POST_INCREMENT : POST_DECREMENT, target, start);
        }
        if (operator.is("=")) {
            next();
            // For `$o.p = 1`, the ASSIGN replaces the member inside the DOT node. The DOT node,
            // with its span widened to the value, is the statement.
            if (target.type == DOT && target.value instanceof IAST member && member.type == VARIABLE) {
                // $v.p = e: the assignment goes inside the dot node.
                IAST value = expression();
                target.value = node(ASSIGN, member.programStart, value, null, member);
                target.programEnd = previousEnd();
                return target;
            }
            // A `->` chain is reshaped by propertyTarget; otherwise only a variable or an index
            // may be assigned.
            IAST destination = target.type == PROPERTY_CHAIN ? propertyTarget(target, false)
                    : assignable(target);
            return node(ASSIGN, start, assignedValue(destination), null, destination);
        }
        Byte compound = operator.kind() == Kind.SYMBOL ? COMPOUND.get(operator.text()) : null;
        if (compound != null) {
            next();
            IAST destination = target.type == PROPERTY_CHAIN ? propertyTarget(target, true)
                    : assignable(target);
            // The compound node gets value = right side and left = destination.
            return node(compound, start, expression(), destination, null);
        }
        // A statement that is no assignment must be a call-like form. A lone `$x` fails with
        // "Expected a statement" at its first token.
        switch (target.type) {
            case CALL, PROPERTY_CHAIN, DOT, LAMBDA_CALL, SCOPE_RESOLUTION:
                return target;
            default:
                throw error("Expected a statement", first);
        }
    }

    private IAST assignable(IAST target) throws CompileException {
        // Only plain variables and indexes pass; a `->` chain never reaches here, because
        // simpleStatement sends chains to propertyTarget.
        if (target.type != VARIABLE && target.type != INDEX) throw error("Cannot assign to this", target);
        return target;
    }

    /**
     * The right side of an assignment; `(1, "a")` assigned to a variable fills its tuple.
     */
    private IAST assignedValue(IAST destination) throws CompileException {
        // The tuple attempt needs a comma: `$t = (1, "a")` becomes TUPLE{middle chain 1 → "a", id
        // $t}. `$t = ($a + 1)` has no comma, so the cursor is restored and the text is parsed
        // again as an ordinary parenthesised expression. An error inside the attempt likewise
        // falls back to that plain parse, which reports its own error.
        if (destination.type == VARIABLE && peek().is("(")) {
            int save = position;
            int start = peek().start();
            try {
                next();
                IAST head = expression();
                if (accept(",")) {
                    IAST tail = head;
                    do {
                        tail.next = expression();
                        tail = tail.next;
                    } while (accept(","));
                    expect(")");
                    IAST tuple = node(TUPLE, start, null, null, head);
                    tuple.id = destination.id;
                    return tuple;
                }
            } catch (CompileException notATuple) {
                // Parsed again below as an ordinary expression.
            }
            position = save;
        }
        return expression();
    }

    /**
     * Turns a -> chain into an assignment target: 66 {middle = receiver, value = 4 var} (with
     * left = receiver instead for a compound assignment), or 88 {left = collection, value =
     * index} when the chain ends in an index.
     */
    private IAST propertyTarget(IAST chain, boolean compound) throws CompileException {
        // Walks to the chain's last member, keeping the one before it. For `$o->a->b = 1`, b is
        // detached into a new PROPERTY_CHAIN{value b, middle chain `$o->a`}.
        IAST previous = null;
        IAST last = (IAST) chain.value;
        while (last.next != null) {
            previous = last;
            last = last.next;
        }
        // A chain ending in a call is not assignable.
        if (last.type == CALL) throw error("Cannot assign to a call", last);
        if (previous != null) {
            previous.next = null;
            IAST access = node(PROPERTY_CHAIN, chain.programStart, last, null, chain);
            access.programEnd = chain.programEnd;
            chain.programEnd = previous.programEnd;
            chain = access;
        }
        // For `$o->p[1] = 2`, postfix already made INDEX{left p, value 1}. The chain is cut back
        // to `$o->p` and becomes the index's left. After a call, as in `$o->f()[0]`, the index has
        // no left, so the receiver chain `$o->f()` is put there instead.
        if (last.type == INDEX) {
            if (last.left != null) {
                chain.value = last.left;
                chain.programEnd = last.left.programEnd;
                last.left = chain;
            } else {
                last.left = chain.middle;
            }
            // The index's span is moved to start where its collection starts.
            last.programStart = last.left.programStart;
            return last;
        }
        // A compound assignment expects the receiver in left rather than middle.
        if (compound) {
            chain.left = chain.middle;
            chain.middle = null;
        }
        return chain;
    }

    private IAST mutation(byte type, IAST target, int start) throws CompileException {
        if (target.type != VARIABLE) throw error("Only a variable can be incremented or decremented", target);
        return node(type, start, null, target, null);
    }

    /**
     * `else if` and `else` branches are chained from the IF node's middle, and a plain `else` ends
     * the chain. A single `end if` closes the whole statement, so a second `else` fails at close.
     */
    private IAST ifStatement() throws CompileException {
        int start = next().start();
        IAST condition = condition();
        IAST body = block();
        IAST head = null;
        IAST tail = null;
        while (peek().is("else")) {
            int branchStart = next().start();
            IAST branch;
            if (accept("if")) {
                IAST branchCondition = condition();
                branch = node(ELSE_IF, branchStart, branchCondition, block(), null);
            } else {
                branch = node(ELSE, branchStart, null, block(), null);
            }
            if (head == null) head = branch;
            else tail.next = branch;
            tail = branch;
            if (branch.type == ELSE) break;
        }
        close("if");
        return node(IF, start, condition, body, head);
    }

    private IAST forStatement() throws CompileException {
        int start = next().start();
        // `for each (source as $item)` gives a holder {left source, middle item}, and FOR_EACH
        // gets left = holder, middle = body.
        if (accept("each")) {
            expect("(");
            IAST source = expression();
            expect("as");
            IAST item = variable();
            expect(")");
            IAST body = block();
            close("for");
            IAST each = node(LABEL, source.programStart, null, source, item);
            return node(FOR_EACH, start, null, each, body);
        }
        expect("(");
        // The initialiser is a simpleStatement such as `$i = 0`, followed either by `to limit` or
        // by `; condition; step`.
        IAST initialiser = simpleStatement();
        IAST loop;
        if (accept("to")) {
            IAST limit = expression();
            expect(")");
            // FOR_TO gets a holder {value limit} in value and a holder {left initialiser} in
            // middle.
            loop = node(FOR_TO, start, node(LABEL, limit.programStart, limit, null, null), null,
                    node(LABEL, initialiser.programStart, null, initialiser, null));
        } else {
            expect(";");
            IAST condition = expression();
            expect(";");
            IAST step = simpleStatement();
            expect(")");
            // FOR gets the condition in value and a holder {value step, left initialiser} in
            // middle.
            loop = node(FOR, start, condition, null,
                    node(LABEL, initialiser.programStart, step, initialiser, null));
        }
        // The body follows a -19 marker.
        loop.left = node(LABEL, start);
        // The marker keeps left non-null even when the body is empty.
        loop.left.next = block();
        close("for");
        // The span is widened to `end for`, because node captured its end before the body was
        // parsed.
        loop.programEnd = previousEnd();
        return loop;
    }

    private IAST whenStatement() throws CompileException {
        int start = next().start();
        expect("(");
        // The subject must be a variable; its name goes in the WHEN node's id.
        String subject = expect(Kind.VARIABLE, "a variable").text();
        expect(")");
        IAST head = null;
        IAST tail = null;
        while (peek().is("is")) {
            int branchStart = next().start();
            // A branch matches one constant, not an expression.
            Object constant = constant();
            IAST branch = node(CASE, branchStart, constant, block(), null);
            if (head == null) head = branch;
            else tail.next = branch;
            tail = branch;
        }
        IAST otherwise = accept("else") ? block() : null;
        close("when");
        // The WHEN node holds its first CASE in value and the optional else block in middle.
        IAST when = node(WHEN, start, head, null, otherwise);
        when.id = subject;
        return when;
    }

    /**
     * A when branch's raw constant: Long, Double, String or Boolean.
     */
    private Object constant() throws CompileException {
        // A leading minus is allowed only before a number. `is -3` yields Long -3, while a minus
        // before a string or boolean is an error.
        boolean negative = accept("-");
        Token token = next();
        if (token.kind() == Kind.NUMBER) {
            Object number = number(token);
            if (!negative) return number;
            return number instanceof Long ? (Object) (-(Long) number) : (Object) (-(Double) number);
        }
        if (!negative && token.kind() == Kind.STRING) return token.text();
        if (!negative && (token.is("true") || token.is("false"))) return Boolean.valueOf(token.text());
        throw error("Expected a constant but found " + describe(token), token);
    }

    // Declarations.

    private IAST declaration() throws CompileException {
        int start = peek().start();
        // A missing visibility word counts as public.
        byte scope = visibility();
        if (accept("function")) return function(start, scope, FUNCTION, expect(Kind.NAME, "a name").text());
        if (accept("structure")) {
            String name = expect(Kind.NAME, "a name").text();
            IAST parent = null;
            if (peek().is("extends")) {
                // The parent name goes into an EXTENDS node, which the structure keeps in middle.
                int parentStart = next().start();
                parent = node(EXTENDS, parentStart);
                parent.id = expect(Kind.NAME, "a structure name").text();
                parent.programEnd = previousEnd();
            }
            IAST head = null;
            IAST tail = null;
            // Members are read until `end`; each comes from member(), and the chain goes in the
            // structure's value.
            while (!peek().is("end")) {
                IAST member = member();
                if (head == null) head = member;
                else tail.next = member;
                tail = member;
            }
            close("structure");
            IAST structure = node(STRUCTURE, start, head, null, parent);
            structure.id = name;
            structure.scope = scope;
            return structure;
        }
        if (accept("record")) {
            String name = expect(Kind.NAME, "a name").text();
            expect("(");
            IAST head = null;
            IAST tail = null;
            // `record Name(number $x = 1, $y)` has no `end`. Each field node's type is its type
            // code (TYPE_MIXED when untyped), its id is the field name and its value is the
            // default.
            while (!accept(")")) {
                if (head != null) expect(",");
                int fieldStart = peek().start();
                byte type = TYPE_MIXED;
                if (peek().kind() == Kind.NAME) {
                    Byte code = TYPES.get(next().text());
                    // An unknown type name becomes TYPE_OBJECT, and the name itself is not kept.
                    type = code == null ? TYPE_OBJECT : code;
                }
                // The variable text loses its first character, so `$x` becomes field `x`.
                String field = expect(Kind.VARIABLE, "a field").text().substring(1);
                IAST value = accept("=") ? expression() : null;
                IAST node = node(type, fieldStart, value, null, null);
                node.id = field;
                if (head == null) head = node;
                else tail.next = node;
                tail = node;
            }
            IAST record = node(RECORD, start, head, null, null);
            record.id = name;
            return record;
        }
        if (accept("module")) {
            String name = expect(Kind.NAME, "a name").text();
            // A module body is a full block, so it may hold any statements, not only declarations.
            IAST body = block();
            close("module");
            IAST module = node(MODULE, start, null, body, null);
            module.id = name;
            return module;
        }
        // A visibility word followed by anything other than a declaration keyword.
        throw unexpected(peek());
    }

    /**
     * Codes: private 1, protected 0, public or none 2; the `public` word is optional.
     */
    private byte visibility() {
        if (accept("private")) return 1;
        if (accept("protected")) return 0;
        accept("public");
        return 2;
    }

    private IAST member() throws CompileException {
        int start = peek().start();
        byte scope = visibility();
        // `static` changes a function to STATIC_FUNCTION and a field to STATIC_FIELD.
        boolean isStatic = accept("static");
        if (accept("function")) {
            return function(start, scope, isStatic ? STATIC_FUNCTION : FUNCTION,
                    expect(Kind.NAME, "a name").text());
        }
        // A field node gets value = default, left = optional type and middle = variable, with
        // scope set from the visibility word.
        IAST type = peek().kind() == Kind.NAME ? typeNode() : null;
        IAST variable = variable();
        IAST value = accept("=") ? expression() : null;
        IAST field = node(isStatic ? STATIC_FIELD : ASSIGN, start, value, type, variable);
        field.scope = scope;
        return field;
    }

    /**
     * The rest of a function after its name (id "" for an anonymous one): parameters, return
     * types and body.
     */
    private IAST function(int start, byte scope, byte type, String id) throws CompileException {
        expect("(");
        IAST head = null;
        IAST tail = null;
        // Parameters are separated by commas; a leading or trailing comma fails, because
        // parameter() then finds no variable.
        while (!accept(")")) {
            if (head != null) expect(",");
            IAST parameter = parameter();
            if (head == null) head = parameter;
            else tail.next = parameter;
            tail = parameter;
        }
        byte[] returnTypes = null;
        List<String> objectTypes = new ArrayList<>();
        // For `: number | Point | string`, returnTypes is [TYPE_NUMBER, TYPE_OBJECT, TYPE_STRING]
        // and returnObjectTypes is ["Point"]. The names follow the order of the non-built-in
        // entries, not their positions, and the built-in `object` adds no name.
        if (accept(":")) {
            StringBuilder codes = new StringBuilder();
            do {
                String name = expect(Kind.NAME, "a type").text();
                Byte code = TYPES.get(name);
                if (code == null) objectTypes.add(name);
                // The codes pass through chars. Casting back with (byte) keeps only the low eight
                // bits, so even negative codes come back unchanged.
                codes.append((char) (code == null ? TYPE_OBJECT : code));
            } while (accept("|"));
            returnTypes = new byte[codes.length()];
            for (int index = 0; index < returnTypes.length; index++) returnTypes[index] = (byte) codes.charAt(index);
        }
        IAST body = block();
        close("function");
        IAST function = node(type, start, head, body, null);
        function.id = id;
        function.scope = scope;
        function.returnTypes = returnTypes;
        // Null when no return types were declared.
        function.returnObjectTypes = returnTypes == null ? null : objectTypes.toArray(new String[0]);
        return function;
    }

    private IAST parameter() throws CompileException {
        int start = peek().start();
        // `...$rest` gives a VARIADIC node whose id is the variable.
        if (accept("...")) {
            IAST variadic = node(VARIADIC, start);
            variadic.id = expect(Kind.VARIABLE, "a variable").text();
            variadic.programEnd = previousEnd();
            return variadic;
        }
        IAST type = peek().kind() == Kind.NAME ? typeNode() : null;
        IAST variable = variable();
        IAST value = accept("=") ? expression() : null;
        // A plain `$x` stays a VARIABLE node. A type or default wraps it as ASSIGN{value default,
        // left type, middle variable}.
        return type == null && value == null ? variable : node(ASSIGN, start, value, type, variable);
    }

    /**
     * A declared type: 62 {value = the type code, id = the structure name or null}.
     */
    private IAST typeNode() throws CompileException {
        // Built-in names leave id null. Any other name is coded TYPE_OBJECT and kept in id.
        Token name = expect(Kind.NAME, "a type");
        Byte code = TYPES.get(name.text());
        IAST type = node(TYPE, name.start(), code == null ? TYPE_OBJECT : code, null, null);
        type.id = code == null ? name.text() : null;
        return type;
    }

    /**
     * A cast's target or a tuple slot: a node whose type is the type code.
     */
    private IAST typeCodeNode() throws CompileException {
        // The code moves from value into the node's own type, so `cast($x, string)` yields a node
        // whose type is TYPE_STRING; structure names keep their id.
        IAST type = typeNode();
        type.type = ((Byte) type.value);
        type.value = null;
        return type;
    }

    // Expressions.

    private IAST expression() throws CompileException {
        int start = peek().start();
        // The branches are parsed by expression itself, so these forms nest to the right: `a ? b :
        // c ? d : e` puts `c ? d : e` in the no branch.
        IAST value = binary(0);
        if (accept("?")) {
            IAST yes = expression();
            expect(":");
            IAST no = expression();
            // CONDITIONAL{value condition, left BRANCHES{left yes, middle no}}.
            return node(CONDITIONAL, start, value, node(BRANCHES, yes.programStart, null, yes, no), null);
        }
        if (accept("??")) {
            IAST fallback = expression();
            // `a ?? b` puts the fallback as the left of a FALLBACK holder.
            return node(CONDITIONAL, start, value, node(FALLBACK, fallback.programStart, null, fallback, null), null);
        }
        // `v if c else w` is tried speculatively and kept only if `else` follows the condition.
        // Otherwise the cursor is restored, so a following if statement is parsed as a statement.
        // For example, `return $x` followed by `if ($y) ... end if` ends the return at `$x`.
        if (peek().is("if")) {
            int save = position;
            try {
                next();
                IAST condition = binary(0);
                if (accept("else")) {
                    IAST otherwise = expression();
                    // The condition goes in value, and the value before `if` becomes the yes
                    // branch.
                    return node(CONDITIONAL, start, condition, node(BRANCHES, start, null, value, otherwise), null);
                }
            } catch (CompileException notPostfix) {
                // An if statement follows.
            }
            position = save;
        }
        return value;
    }

    /**
     * Each pass of the loop adds a right operand parsed one level tighter, which makes operators
     * left-associative. start is the beginning of the first operand, so every node built here
     * spans from there.
     */
    private IAST binary(int level) throws CompileException {
        if (level == LEVELS.size()) return unary();
        int start = peek().start();
        IAST left = operand(level);
        while (true) {
            Token token = peek();
            // `$p instanceof Point` gives INSTANCE_OF{left $p, id Point}, and the test can be
            // followed by further comparisons.
            if (level == COMPARISON && token.is("instanceof")) {
                next();
                String name = expect(Kind.NAME, "a structure name").text();
                IAST test = node(INSTANCE_OF, start, null, left, null);
                test.id = name;
                left = test;
                continue;
            }
            // A string token is never taken as an operator, whatever its text.
            Byte type = token.kind() == Kind.STRING ? null : LEVELS.get(level).get(token.text());
            if (type == null) return left;
            next();
            IAST right = operand(level);
            left = node(type, start, null, left, right);
        }
    }

    private IAST operand(int level) throws CompileException {
        // `not` negates a whole comparison: `not $a == $b` becomes NOT{$a == $b}. By contrast, `!`
        // in unary binds tightly: `!$a == $b` compares NOT $a with $b.
        if (level == COMPARISON && peek().is("not")) {
            int start = next().start();
            return node(NOT, start, binary(COMPARISON), null, null);
        }
        return binary(level + 1);
    }

    private IAST unary() throws CompileException {
        int start = peek().start();
        if (accept("-")) {
            // `-5` is folded into an INTEGER -5 whose span includes the minus. The fold is skipped
            // before `^`, so `-2^2` becomes NEGATIVE{POWER{2, 2}}.
            if (peek().kind() == Kind.NUMBER && !peek(1).is("^")) {
                IAST literal = primary();
                literal.value = literal.value instanceof Long whole ? (Object) (-whole) : (Object) (-(Double) literal.value);
                literal.programStart = start;
                return literal;
            }
            return node(NEGATIVE, start, unary(), null, null);
        }
        if (accept("!")) return node(NOT, start, unary(), null, null);
        IAST base = postfix();
        // The right side is another unary, so `^` groups to the right: `2^3^2` is POWER{2,
        // POWER{3, 2}}, and `2^-1` is allowed.
        if (accept("^")) return node(POWER, start, null, base, unary());
        return base;
    }

    /**
     * A primary followed by calls, indexes, -> chains and dot members.
     */
    private IAST postfix() throws CompileException {
        int start = peek().start();
        IAST expression = primary();
        // These track the last member of the current `->` chain and the member before it, so a
        // following index can attach or take a member's place.
        IAST previousMember = null;
        IAST lastMember = null;
        while (true) {
            // A bracket is an index only if it holds exactly one expression followed by `]`. Line
            // breaks carry no meaning, so `$x` followed by `[$a, $b] = e` leaves `$x` alone once
            // the comma shows up.
            if (peek().is("[")) {
                int save = position;
                IAST index = null;
                try {
                    next();
                    index = expression();
                    if (!accept("]")) index = null;
                } catch (CompileException notAnIndex) {
                    index = null;
                }
                if (index == null) {
                    // A bracket holding a comma starts a destructuring statement.
                    position = save;
                    return expression;
                }
                // `$a[0][1]` wraps the whole expression each time: INDEX{left INDEX{left $a, value
                // 0}, value 1}.
                if (lastMember == null) {
                    expression = node(INDEX, start, index, expression, null);
                } else if (lastMember.type == VARIABLE) {
                    // $o->p[i]: 88 {left = 4 var p, value = i} takes the member's place.
                    IAST access = node(INDEX, lastMember.programStart, index, lastMember, null);
                    if (previousMember == null) expression.value = access;
                    else previousMember.next = access;
                    lastMember = access;
                } else {
                    // After a call or index member, an INDEX with no left is appended. Its start
                    // is one character before the index expression, which is the bracket when
                    // nothing sits between them.
                    lastMember.next = node(INDEX, index.programStart - 1, index, null, null);
                    previousMember = lastMember;
                    lastMember = lastMember.next;
                }
                expression.programEnd = previousEnd();
            } else if (peek().is("->")) {
                next();
                Token name = next();
                if (name.kind() != Kind.NAME && name.kind() != Kind.VARIABLE) {
                    throw error("Expected a member name but found " + describe(name), name);
                }
                IAST member = member(name);
                // The first `->` wraps the receiver as PROPERTY_CHAIN{value first member, middle
                // receiver}; later members are appended through next. `$o->a->b()` gives middle $o
                // and value a → call b.
                if (lastMember == null) {
                    expression = node(PROPERTY_CHAIN, start, member, null, expression);
                    previousMember = null;
                } else {
                    lastMember.next = member;
                    previousMember = lastMember;
                    expression.programEnd = previousEnd();
                }
                lastMember = member;
            } else if (peek().is(".")) {
                next();
                IAST member = member(expect(Kind.NAME, "a member name"));
                // A dot ends any `->` chain. A later `->` therefore starts a new chain around the
                // DOT node.
                expression = node(DOT, start, member, expression, null);
                lastMember = null;
            } else if (peek().is("(") && callable(expression)) {
                next();
                expression = node(LAMBDA_CALL, start, arguments(), expression, null);
                lastMember = null;
            } else {
                return expression;
            }
        }
    }

    /**
     * Only results that can yield a function are callable. A literal followed by `(` ends the
     * postfix chain instead.
     */
    private static boolean callable(IAST expression) {
        return switch (expression.type) {
            case VARIABLE, PARENTHESES, FUNCTION, LAMBDA_CALL, INDEX, CALL, PROPERTY_CHAIN, DOT, SCOPE_RESOLUTION -> true;
            default -> false;
        };
    }

    /**
     * A member after -> or a dot: 3 call when arguments follow, else 4 var.
     */
    private IAST member(Token name) throws CompileException {
        // A variable member keeps its text with its sigil as id; a call member gets the name as id
        // and its argument chain as value.
        if (accept("(")) {
            IAST call = node(CALL, name.start(), arguments(), null, null);
            call.id = name.text();
            return call;
        }
        IAST variable = node(VARIABLE, name.start());
        variable.id = name.text();
        return variable;
    }

    private IAST primary() throws CompileException {
        // Consumes one token and dispatches on its kind.
        Token token = next();
        int start = token.start();
        switch (token.kind()) {
            case NUMBER:
                Object number = number(token);
                return node(number instanceof Long ? INTEGER : DOUBLE, start, number, null, null);
            case STRING:
                return node(STRING, start, token.text(), null, null);
            case VARIABLE: {
                IAST variable = node(VARIABLE, start);
                variable.id = token.text();
                return variable;
            }
            case NAME:
                return named(token);
            default:
                break;
        }
        if (token.is("(")) {
            // `($x) => body` is checked three tokens ahead before anything is consumed, so a plain
            // `($x)` remains a parenthesised expression. The ARROW node holds the body in value
            // and the parameter in id.
            if (peek().kind() == Kind.VARIABLE && peek(1).is(")") && peek(2).is("=>")) {
                String parameter = next().text();
                next();
                next();
                IAST arrow = node(ARROW, start, expression(), null, null);
                arrow.id = parameter;
                return arrow;
            }
            IAST inner = expression();
            expect(")");
            return node(PARENTHESES, start, inner, null, null);
        }
        if (token.is("[")) return collection(start, null);
        // `{name: e, "key": e}` becomes OBJECT_LITERAL with a chain of VARIABLE nodes, each
        // carrying the key text as id and the expression as value.
        if (token.is("{")) {
            IAST head = null;
            IAST tail = null;
            while (!accept("}")) {
                if (head != null) expect(",");
                Token name = next();
                if (name.kind() != Kind.NAME && name.kind() != Kind.STRING) {
                    throw error("Expected a property name but found " + describe(name), name);
                }
                expect(":");
                IAST field = node(VARIABLE, name.start(), expression(), null, null);
                field.id = name.text();
                if (head == null) head = field;
                else tail.next = field;
                tail = field;
            }
            return node(OBJECT_LITERAL, start, head, null, null);
        }
        throw unexpected(token);
    }

    private IAST named(Token token) throws CompileException {
        int start = token.start();
        String text = token.text();
        switch (text) {
            case "true", "false":
                return node(BOOLEAN, start, Boolean.valueOf(text), null, null);
            case "null":
                return node(NULL, start);
            case "undefined":
                return node(UNDEFINED, start);
            case "this", "super": {
                IAST self = node(THIS, start);
                self.id = text;
                return self;
            }
            case "function":
                // An anonymous function gets public scope and an empty id.
                return function(start, (byte) 2, FUNCTION, "");
            case "new": {
                String name = expect(Kind.NAME, "a structure name").text();
                expect("(");
                IAST creation = node(NEW, start, arguments(), null, null);
                creation.id = name;
                return creation;
            }
            case "ordered":
                // `ordered [` passes a LABEL marker, which forces a map. Without a following `[`,
                // `ordered` is an ordinary name.
                if (accept("[")) return collection(start, node(LABEL, start));
                break;
            case "from":
                // `from` starts a query only when a variable follows.
                if (peek().kind() == Kind.VARIABLE) return query(start);
                break;
            default:
                break;
        }
        // These built-in words are special only when directly followed by `(`; anything else
        // becomes a CALL by name.
        if (peek().is("(")) {
            next();
            switch (text) {
                case "matcher": {
                    // The first matcher made by a parser gets parameter `$hypr_matcher_0`.
                    // `matcher(1 => "a"; else => "b")` becomes ARROW{id param, value MATCH{value =
                    // that variable}}.
                    String parameter = "$hypr_matcher_" + matchers++;
                    IAST subject = node(VARIABLE, start);
                    subject.id = parameter;
                    IAST match = branches(node(MATCH, start, subject, null, null), ")");
                    IAST arrow = node(ARROW, start, match, null, null);
                    arrow.id = parameter;
                    return arrow;
                }
                case "match": {
                    IAST subject = expression();
                    expect(")");
                    expect("{");
                    return branches(node(MATCH, start, subject, null, null), "}");
                }
                case "cast": {
                    IAST value = expression();
                    expect(",");
                    IAST type = typeCodeNode();
                    expect(")");
                    // CAST{left value, middle type code node}.
                    return node(CAST, start, null, value, type);
                }
                case "type": {
                    IAST value = expression();
                    expect(")");
                    return node(TYPE_OF, start, value, null, null);
                }
                // These three differ only in node type, with the value in left.
                case "count", "empty", "is_set": {
                    IAST value = expression();
                    expect(")");
                    return node(text.equals("count") ? COUNT : text.equals("empty") ? EMPTY : IS_SET,
                            start, null, value, null);
                }
                case "tuple": {
                    // `tuple(number, string)` gives TUPLE{left chain of type code nodes}. This
                    // differs from the TUPLE of assignedValue, which holds values in middle.
                    IAST head = typeCodeNode();
                    for (IAST tail = head; accept(","); tail = tail.next) tail.next = typeCodeNode();
                    expect(")");
                    return node(TUPLE, start, null, head, null);
                }
                default: {
                    IAST call = node(CALL, start, arguments(), null, null);
                    call.id = text;
                    return call;
                }
            }
        }
        // `Point::$count` becomes a VARIABLE with id `Point~$count`. `Point::make(1)` becomes
        // SCOPE_RESOLUTION{id Point, left CALL make}.
        if (accept("::")) {
            Token member = next();
            if (member.kind() == Kind.VARIABLE) {
                IAST variable = node(VARIABLE, start);
                variable.id = text + "~" + member.text();
                return variable;
            }
            if (member.kind() == Kind.NAME && accept("(")) {
                IAST call = node(CALL, member.start(), arguments(), null, null);
                call.id = member.text();
                IAST scope = node(SCOPE_RESOLUTION, start, null, call, null);
                scope.id = text;
                return scope;
            }
            throw error("Expected a static member but found " + describe(member), member);
        }
        // A reserved word as a bare name is rejected, e.g. `$x = end`.
        if (RESERVED.contains(text)) throw unexpected(token);
        // Any other bare name, such as a function passed by name.
        IAST name = node(FUNCTION_NAME, start);
        name.id = text;
        return name;
    }

    /**
     * A list or map literal after its `[`; an ordered map gets a middle node.
     */
    private IAST collection(int start, IAST ordered) throws CompileException {
        // The first item decides the kind. If `=>` follows it, every item needs `=>`; in a list,
        // an `=>` after a later item fails at the comma check.
        IAST head = null;
        IAST tail = null;
        boolean map = ordered != null;
        while (!accept("]")) {
            if (head != null) expect(",");
            IAST item = expression();
            if (head == null && peek().is("=>")) map = true;
            if (map) {
                expect("=>");
                // In a map the value hangs on the key's next, so `[1 => "a", 2 => "b"]` gives the
                // chain 1 → "a" → 2 → "b", with tail on the value.
                item.next = expression();
            }
            if (head == null) head = item;
            else tail.next = item;
            tail = item.next == null ? item : item.next;
        }
        // `[]` gives a LIST with a null value chain, and `ordered []` gives a MAP with no entries
        // and the marker in middle.
        return node(map ? MAP : LIST, start, head, null, ordered);
    }

    /**
     * `pattern => result;` branches up to the closing symbol, and `else => default;`.
     */
    private IAST branches(IAST match, String close) throws CompileException {
        // In `match($x) { 1 => "a"; else => "b" }`, each CASE{left pattern, middle result} is
        // chained from the MATCH node's left. The else result goes in a holder in middle, and a
        // later else replaces an earlier one.
        IAST tail = null;
        while (!accept(close)) {
            int start = peek().start();
            if (accept("else")) {
                expect("=>");
                match.middle = node(LABEL, start, null, expression(), null);
            } else {
                IAST pattern = expression();
                expect("=>");
                IAST branch = node(CASE, start, null, pattern, expression());
                if (tail == null) match.left = branch;
                else tail.next = branch;
                tail = branch;
            }
            // Branches may be separated by `;`, by `,` or by nothing.
            if (!accept(";")) accept(",");
        }
        // The span is widened to cover the closing symbol.
        match.programEnd = previousEnd();
        return match;
    }

    /**
     * `from $n in $l where $n > 1 select $n * 2` gives QUERY{value select, left source, middle
     * where}. The where and select parts are one-parameter ARROW nodes whose id is the item
     * variable. binary(0) stops at `where` and `select` because neither is an operator, and it
     * leaves out unparenthesised ternaries.
     */
    private IAST query(int start) throws CompileException {
        String item = next().text();
        expect("in");
        IAST source = binary(0);
        IAST where = null;
        if (peek().is("where")) {
            int whereStart = next().start();
            where = node(ARROW, whereStart, binary(0), null, null);
            where.id = item;
        }
        int selectStart = expect("select").start();
        IAST select = node(ARROW, selectStart, binary(0), null, null);
        select.id = item;
        return node(QUERY, start, select, source, where);
    }

    /**
     * Values separated by commas up to a closing parenthesis, whose `(` has been read.
     */
    private IAST arguments() throws CompileException {
        // Consumes the closing `)` and returns null for `()`; a trailing comma fails.
        IAST head = null;
        IAST tail = null;
        while (!accept(")")) {
            if (head != null) expect(",");
            IAST argument = expression();
            if (head == null) head = argument;
            else tail.next = argument;
            tail = argument;
        }
        return head;
    }

    private IAST condition() throws CompileException {
        expect("(");
        IAST condition = expression();
        expect(")");
        return condition;
    }

    private IAST variable() throws CompileException {
        Token token = expect(Kind.VARIABLE, "a variable");
        IAST variable = node(VARIABLE, token.start());
        variable.id = token.text();
        return variable;
    }

    /**
     * `++`, `--` and reserved names do not count as a start. Neither does a name followed by a
     * colon, which starts a label statement.
     */
    private boolean startsExpression() {
        Token token = peek();
        return switch (token.kind()) {
            case VARIABLE, NUMBER, STRING -> true;
            case NAME -> !RESERVED.contains(token.text()) && !peek(1).is(":");
            case SYMBOL -> token.is("(") || token.is("[") || token.is("{") || token.is("-") || token.is("!");
            default -> false;
        };
    }

    /**
     * A dot makes the literal a Double, otherwise a Long. An integer beyond the Long range, such
     * as 9223372036854775808, is reported as out of range.
     */
    private Object number(Token token) throws CompileException {
        try {
            return token.text().contains(".") ? (Object) Double.valueOf(token.text()) : (Object) Long.valueOf(token.text());
        } catch (NumberFormatException tooLarge) {
            throw error("Number out of range", token);
        }
    }

    // Tokens and nodes.

    private Token peek() {
        return peek(0);
    }

    /**
     * Clamped to the last token, so lookahead past the end never throws.
     */
    private Token peek(int ahead) {
        return tokens.get(Math.min(position + ahead, tokens.size() - 1));
    }

    private Token next() {
        Token token = peek();
        // The cursor never moves past the last token, so repeated reads at the end keep returning
        // it.
        if (position < tokens.size() - 1) position++;
        return token;
    }

    private boolean accept(String text) {
        if (!peek().is(text)) return false;
        next();
        return true;
    }

    private Token expect(String text) throws CompileException {
        if (!peek().is(text)) throw error("Expected `" + text + "` but found " + describe(peek()), peek());
        return next();
    }

    private Token expect(Kind kind, String what) throws CompileException {
        if (peek().kind() != kind) throw error("Expected " + what + " but found " + describe(peek()), peek());
        return next();
    }

    /**
     * Closing words come in pairs, e.g. `end while`.
     */
    private void close(String word) throws CompileException {
        expect("end");
        expect(word);
    }

    /**
     * End of the last consumed token, or 0 before any token is read.
     */
    private int previousEnd() {
        return position == 0 ? 0 : tokens.get(position - 1).end();
    }

    /**
     * A node spanning from start to the end of the last token read.
     */
    private IAST node(byte type, int start) {
        // programEnd is captured at this call, so children must be parsed first. Parsing them
        // inside node's argument list does this, because Java evaluates arguments before the call.
        // Math.max keeps the end at or after start, as for the empty program's node at 0.
        IAST node = new IAST();
        node.type = type;
        node.programStart = start;
        node.programEnd = Math.max(start, previousEnd());
        return node;
    }

    private IAST node(byte type, int start, Object value, IAST left, IAST middle) {
        IAST node = node(type, start);
        node.value = value;
        node.left = left;
        node.middle = middle;
        return node;
    }

    /**
     * A string token is described by kind, not by its content.
     */
    private static String describe(Token token) {
        return switch (token.kind()) {
            case END -> "end of text";
            case STRING -> "a string";
            default -> "`" + token.text() + "`";
        };
    }

    private CompileException unexpected(Token token) {
        return error("Unexpected " + describe(token), token);
    }

    private CompileException error(String what, Token token) {
        return ZPELexer.error(what, token.line(), token.start());
    }

    /**
     * The error is placed at the first token starting at or after the node's start, for its line
     * number, or at the current token if none does.
     */
    private CompileException error(String what, IAST node) {
        for (Token token : tokens) {
            if (token.start() >= node.programStart) return error(what, token);
        }
        return error(what, peek());
    }
}
