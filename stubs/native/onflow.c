/*
 * Stand-in for the native library "onflow" that com.jaltavan.iptvauth.LibLoader loads
 * (stubs/, see README). The product's library and keys can't be had. Every key here is
 * derived from this machine's own identity (/etc/machine-id, else the host name), so what
 * the app encrypts with them round-trips on this machine, and nothing hidden in the code
 * becomes readable. The setters keep the value they are handed.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static char handed[3][256];

static void machine_identity(char *out, size_t len) {
    FILE *f = fopen("/etc/machine-id", "r");
    out[0] = 0;
    if (f) {
        if (!fgets(out, (int) len, f)) out[0] = 0;
        fclose(f);
    }
    if (!out[0]) gethostname(out, len - 1);
}

/* hex digits of an FNV-1a chain over salt and the machine's identity */
static jstring derived(JNIEnv *env, const char *salt, int digits) {
    char id[256], hex[65];
    unsigned long long h = 1469598103934665603ULL;
    machine_identity(id, sizeof id);
    for (int i = 0; i < digits; i++) {
        if (i % 16 == 0) {
            for (const char *p = salt; *p; p++) { h ^= (unsigned char) *p; h *= 1099511628211ULL; }
            for (const char *p = id; *p; p++) { h ^= (unsigned char) *p; h *= 1099511628211ULL; }
        }
        hex[i] = "0123456789abcdef"[(h >> ((i % 16) * 4)) & 15];
    }
    hex[digits] = 0;
    return (*env)->NewStringUTF(env, hex);
}

static void keep(JNIEnv *env, jstring s, int slot) {
    if (!s) { handed[slot][0] = 0; return; }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(handed[slot], sizeof handed[slot], "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* device id */
JNIEXPORT jstring JNICALL Java_com_jaltavan_iptvauth_LibLoader_JUKeMpv937dn10HOKW4gNmCmWq4Ji2z3(JNIEnv *env, jclass c, jobject ctx) {
    return derived(env, "device", 16);
}

JNIEXPORT void JNICALL Java_com_jaltavan_iptvauth_LibLoader_God7TfCtL9y1YpEIAg1Cm7tfbRlkfdpp(JNIEnv *env, jclass c, jstring s) {
    keep(env, s, 0);
}

JNIEXPORT void JNICALL Java_com_jaltavan_iptvauth_LibLoader_on0oML88Xqb24LQSmpcu1QwrW9yeZ6jJ(JNIEnv *env, jclass c, jstring s) {
    keep(env, s, 1);
}

/* AES key of CryptoUtils (its first 16 characters are the IV) */
JNIEXPORT jstring JNICALL Java_com_jaltavan_iptvauth_LibLoader_QA0X9LSvSFIPcL6frLIVdURoEi6wH2AT(JNIEnv *env, jclass c, jobject ctx) {
    return derived(env, "crypto", 32);
}

/* database password */
JNIEXPORT jstring JNICALL Java_com_jaltavan_iptvauth_LibLoader_Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(JNIEnv *env, jclass c, jobject ctx) {
    return derived(env, "database", 32);
}

JNIEXPORT jstring JNICALL Java_com_jaltavan_iptvauth_LibLoader_wXQtOZISghqYURHo0vP3db7M54KzneEf(JNIEnv *env, jclass c, jobject ctx) {
    return derived(env, "session", 32);
}

JNIEXPORT void JNICALL Java_com_jaltavan_iptvauth_LibLoader_XpNDKowSeMjfUaIGq6ylrVFxL0CtgBwZ(JNIEnv *env, jclass c, jstring s) {
    keep(env, s, 2);
}

/* AES key of the text cache */
JNIEXPORT jstring JNICALL Java_com_jaltavan_iptvauth_LibLoader_Tv3ULemm0K7wAm965GxjAlc6nAJFme4B(JNIEnv *env, jclass c, jobject ctx) {
    return derived(env, "cache", 16);
}
