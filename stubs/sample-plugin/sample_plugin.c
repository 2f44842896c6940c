/*
 * A sample binary plugin (libzpe_sample_plugin.so) for the stand-in bridge's C interface
 * (../plugin-bridge/zpe_plugin.h), ABI 1. It offers the object type Counter: new Counter(start),
 * the number property value, and the method add(amount), which adds amount to value and gives
 * the new value. Its function double_it(v) doubles a number, repeats a string, doubles a list's
 * items and a map's values, gives a new Counter holding twice an object's value, and gives a
 * boolean, null or undefined back as it came. Its JSON reader and writer handle only the tagged
 * values that cross.
 */
#include <ctype.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "zpe_plugin.h"

static const char *DESCRIPTOR = "{\"abiVersion\":1,\"name\":\"sample\",\"version\":\"1.0\","
        "\"objects\":[{\"name\":\"Counter\",\"constructorParameters\":[{\"name\":\"start\",\"type\":\"number\"}],"
        "\"properties\":[{\"name\":\"value\",\"type\":\"number\"}],"
        "\"methods\":[{\"name\":\"add\",\"parameters\":[{\"name\":\"amount\",\"type\":\"number\"}],"
        "\"returnType\":\"number\"}]}],"
        "\"functions\":[{\"name\":\"double_it\",\"parameters\":[{\"name\":\"value\",\"type\":\"number\"}],"
        "\"returnType\":\"number\"}]}";

/* A JSON node: kind is '{', '[', '"', 'n' (number), 't', 'f' or '0' (null). */
typedef struct json {
    char kind;
    char *key;
    char *text;
    int integral;
    long long integer;
    double real;
    struct json *child, *next;
} json;

typedef struct {
    json value;
} counter;

typedef struct {
    char *data;
    size_t length;
} buffer;

static char error[256];

static void *failed(const char *reason, const char *name) {
    snprintf(error, sizeof error, reason, name);
    return NULL;
}

static void skip(const char **s) {
    while (isspace((unsigned char) **s)) {
        (*s)++;
    }
}

static char *read_string(const char **s) {
    char *text = malloc(strlen(*s) + 1), *out = text;
    for ((*s)++; **s && **s != '"'; (*s)++) {
        char c = **s;
        if (c == '\\') {
            c = *++*s;
            if (c == 'n') c = '\n';
            else if (c == 't') c = '\t';
            else if (c == 'r') c = '\r';
            else if (c == 'b') c = '\b';
            else if (c == 'f') c = '\f';
            else if (c == 'u') {
                unsigned code = 0;
                sscanf(*s + 1, "%4x", &code);
                *s += 4;
                if (code >= 0x800) {
                    *out++ = (char) (0xE0 | code >> 12);
                    *out++ = (char) (0x80 | (code >> 6 & 0x3F));
                } else if (code >= 0x80) {
                    *out++ = (char) (0xC0 | code >> 6);
                }
                c = (char) (code >= 0x80 ? 0x80 | (code & 0x3F) : code);
            }
        }
        *out++ = c;
    }
    (*s)++;
    *out = 0;
    return text;
}

static json *read_json(const char **s) {
    json *node = calloc(1, sizeof *node);
    skip(s);
    node->kind = **s;
    if (**s == '{' || **s == '[') {
        json **last = &node->child;
        for ((*s)++, skip(s); **s && **s != '}' && **s != ']'; skip(s)) {
            char *key = NULL;
            if (node->kind == '{') {
                key = read_string(s);
                skip(s);
                (*s)++;
            }
            *last = read_json(s);
            (*last)->key = key;
            last = &(*last)->next;
            skip(s);
            if (**s == ',') (*s)++;
        }
        (*s)++;
    } else if (**s == '"') {
        node->text = read_string(s);
    } else if (**s == 't' || **s == 'f' || **s == 'n') {
        node->kind = **s == 'n' ? '0' : **s;
        *s += **s == 'f' ? 5 : 4;
    } else {
        char *end;
        node->kind = 'n';
        node->integer = strtoll(*s, &end, 10);
        node->integral = strchr(".eE", *end) == NULL || *end == 0;
        node->real = strtod(*s, &end);
        *s = end;
    }
    return node;
}

static json *parse(const char *text) {
    return read_json(&text);
}

static void release(json *node) {
    while (node != NULL) {
        json *next = node->next;
        release(node->child);
        free(node->key);
        free(node->text);
        free(node);
        node = next;
    }
}

static void put(buffer *out, const char *format, ...) {
    va_list arguments;
    va_start(arguments, format);
    int length = vsnprintf(NULL, 0, format, arguments);
    va_end(arguments);
    out->data = realloc(out->data, out->length + length + 1);
    va_start(arguments, format);
    vsnprintf(out->data + out->length, length + 1, format, arguments);
    va_end(arguments);
    out->length += length;
}

static void write_string(buffer *out, const char *text) {
    put(out, "\"");
    for (; *text; text++) {
        if (*text == '"' || *text == '\\') put(out, "\\%c", *text);
        else if ((unsigned char) *text < 0x20) put(out, "\\u%04x", *text);
        else put(out, "%c", *text);
    }
    put(out, "\"");
}

static void write_json(buffer *out, const json *node) {
    if (node->kind == '{' || node->kind == '[') {
        put(out, "%c", node->kind);
        for (json *item = node->child; item != NULL; item = item->next) {
            if (item != node->child) put(out, ",");
            if (item->key != NULL) {
                write_string(out, item->key);
                put(out, ":");
            }
            write_json(out, item);
        }
        put(out, node->kind == '{' ? "}" : "]");
    } else if (node->kind == '"') {
        write_string(out, node->text);
    } else if (node->kind == 'n' && node->integral) {
        put(out, "%lld", node->integer);
    } else if (node->kind == 'n') {
        char number[32];
        snprintf(number, sizeof number, "%.17g", node->real);
        put(out, strpbrk(number, ".eni") ? "%s" : "%s.0", number);
    } else {
        put(out, node->kind == 't' ? "true" : node->kind == 'f' ? "false" : "null");
    }
}

static json *field(const json *node, const char *key) {
    for (json *item = node == NULL ? NULL : node->child; item != NULL; item = item->next) {
        if (strcmp(item->key, key) == 0) return item;
    }
    return NULL;
}

static int is(const json *tagged, const char *type) {
    json *tag = field(tagged, "type");
    return tag != NULL && strcmp(tag->text, type) == 0;
}

static void add(json *number, const json *amount) {
    if (number->integral && amount->integral) {
        number->integer += amount->integer;
    } else {
        number->real = (number->integral ? number->integer : number->real)
                + (amount->integral ? amount->integer : amount->real);
        number->integral = 0;
    }
}

static counter *new_counter(const json *start) {
    counter *made = calloc(1, sizeof *made);
    made->value.kind = 'n';
    made->value.integral = 1;
    if (start != NULL) add(&made->value, start);
    return made;
}

static char *number_result(const json *number) {
    buffer out = {0};
    put(&out, "{\"kind\":\"value\",\"value\":{\"type\":\"number\",\"value\":");
    write_json(&out, number);
    put(&out, "}}");
    return out.data;
}

/* The tagged number that is the first argument, else NULL. */
static json *number_argument(const json *arguments) {
    json *first = arguments->child;
    return first != NULL && is(first, "number") ? field(first, "value") : NULL;
}

static void double_value(json *tagged) {
    json *value = field(tagged, "value");
    if (is(tagged, "number")) {
        add(value, value);
    } else if (is(tagged, "string")) {
        size_t length = strlen(value->text);
        value->text = realloc(value->text, 2 * length + 1);
        memcpy(value->text + length, value->text, length + 1);
    } else if (is(tagged, "list")) {
        for (json *item = value->child; item != NULL; item = item->next) double_value(item);
    } else if (is(tagged, "map")) {
        for (json *entry = value->child; entry != NULL; entry = entry->next) double_value(field(entry, "value"));
    } else if (is(tagged, "object")) {
        json *handle = field(tagged, "handle");
        counter *copy = new_counter(&((counter *) (intptr_t) handle->integer)->value);
        add(&copy->value, &copy->value);
        handle->integer = (long long) (intptr_t) copy;
    }
}

int zpe_plugin_abi_version(void) {
    return 1;
}

const char *zpe_plugin_descriptor(void) {
    return DESCRIPTOR;
}

const char *zpe_plugin_error(void) {
    return error;
}

long long zpe_plugin_create(const char *type, const char *arguments) {
    if (strcmp(type, "Counter") != 0) return (long long) (intptr_t) failed("No object type %s.", type);
    json *parsed = parse(arguments);
    counter *made = new_counter(number_argument(parsed));
    release(parsed);
    return (long long) (intptr_t) made;
}

char *zpe_plugin_invoke(long long object, const char *type, const char *method, const char *arguments) {
    if (strcmp(method, "add") != 0) return failed("Counter has no method %s.", method);
    json *parsed = parse(arguments), *amount = number_argument(parsed);
    counter *target = (counter *) (intptr_t) object;
    if (amount != NULL) add(&target->value, amount);
    release(parsed);
    return amount == NULL ? failed("%s needs a number.", method) : number_result(&target->value);
}

char *zpe_plugin_invoke_function(const char *function, const char *arguments) {
    if (strcmp(function, "double_it") != 0) return failed("No function %s.", function);
    json *parsed = parse(arguments), *value = parsed->child;
    if (value == NULL) {
        release(parsed);
        return failed("%s needs a value.", function);
    }
    double_value(value);
    buffer out = {0};
    if (is(value, "object")) {
        put(&out, "{\"kind\":\"object\",\"objectType\":\"Counter\",\"handle\":%lld}", field(value, "handle")->integer);
    } else {
        put(&out, "{\"kind\":\"value\",\"value\":");
        write_json(&out, value);
        put(&out, "}");
    }
    release(parsed);
    return out.data;
}

char *zpe_plugin_get_property(long long object, const char *type, const char *property) {
    if (strcmp(property, "value") != 0) return failed("Counter has no property %s.", property);
    return number_result(&((counter *) (intptr_t) object)->value);
}

int zpe_plugin_set_property(long long object, const char *type, const char *property, const char *value) {
    if (strcmp(property, "value") != 0) return failed("Counter has no property %s.", property) == NULL;
    json *parsed = parse(value);
    int wrong = !is(parsed, "number");
    if (wrong) {
        failed("%s needs a number.", property);
    } else {
        counter *target = (counter *) (intptr_t) object;
        target->value = *field(parsed, "value");
        target->value.key = NULL;
        target->value.next = NULL;
    }
    release(parsed);
    return wrong;
}

void zpe_plugin_destroy(long long object, const char *type) {
    free((void *) (intptr_t) object);
}
