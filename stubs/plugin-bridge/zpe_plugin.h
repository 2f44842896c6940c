/*
 * The plain C interface between the stand-in plugin bridge (zpe_plugin_bridge.c) and a binary
 * plugin: one exported function per native method of ZPEJNIBinaryPluginRuntime. Values cross as
 * the runtime's tagged JSON text. A result is JSON text that the plugin allocates with malloc and
 * the bridge frees; NULL (0 from create, non-zero from set_property) is a failure, explained by
 * zpe_plugin_error.
 */
#ifndef ZPE_PLUGIN_H
#define ZPE_PLUGIN_H

int zpe_plugin_abi_version(void);
const char *zpe_plugin_descriptor(void);
long long zpe_plugin_create(const char *type, const char *arguments);
char *zpe_plugin_invoke(long long object, const char *type, const char *method, const char *arguments);
char *zpe_plugin_invoke_function(const char *function, const char *arguments);
char *zpe_plugin_get_property(long long object, const char *type, const char *property);
int zpe_plugin_set_property(long long object, const char *type, const char *property, const char *value);
void zpe_plugin_destroy(long long object, const char *type);
const char *zpe_plugin_error(void);

#endif
