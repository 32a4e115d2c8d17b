/*
 * Stand-in for libudp2tcp, the native WireGuard tunnel behind WgService: no peer and no traffic here.
 * It decodes the conf string, keeps each tunnel's tun descriptor and settings under a handle, opens the
 * tunnel's own UDP sockets, and reports what it keeps as key=value lines.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_TUNNELS 16

struct tunnel {
    int tun_fd, sock_v4, sock_v6;
    char *settings;
    long long rx_bytes, tx_bytes, last_handshake_time_sec; /* nothing is received, sent or shaken here */
};

static struct tunnel *tunnels[MAX_TUNNELS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct tunnel *find(jint handle) {
    return handle >= 0 && handle < MAX_TUNNELS ? tunnels[handle] : NULL;
}

static int base64_value(char c) {
    if (c >= 'A' && c <= 'Z') return c - 'A';
    if (c >= 'a' && c <= 'z') return c - 'a' + 26;
    if (c >= '0' && c <= '9') return c - '0' + 52;
    if (c == '+' || c == '-') return 62;
    if (c == '/' || c == '_') return 63;
    return -1;
}

/* confStr is base64 of NetConfig's JSON: returns the JSON text. */
JNIEXPORT jstring JNICALL Java_com_solritia_edux_wg_WgService_decodeConfig(JNIEnv *env, jobject self, jstring confStr) {
    const char *in = (*env)->GetStringUTFChars(env, confStr, NULL);
    char *out = malloc(strlen(in) * 3 / 4 + 1);
    size_t n = 0;
    unsigned bits = 0;
    int count = 0;
    for (const char *p = in; *p; p++) {
        int v = base64_value(*p);
        if (v < 0) continue; /* padding, line breaks */
        bits = bits << 6 | v;
        if ((count += 6) >= 8) out[n++] = (char) (bits >> (count -= 8));
    }
    out[n] = 0;
    (*env)->ReleaseStringUTFChars(env, confStr, in);
    jstring json = (*env)->NewStringUTF(env, out);
    free(out);
    return json;
}

JNIEXPORT jint JNICALL Java_com_solritia_edux_wg_WgService_wgTurnOn(JNIEnv *env, jobject self, jstring ifName, jint tunFd, jstring settings) {
    if (tunFd < 0 || settings == NULL) return -1;
    pthread_mutex_lock(&lock);
    int handle = 0;
    while (handle < MAX_TUNNELS && tunnels[handle]) handle++;
    if (handle < MAX_TUNNELS) {
        struct tunnel *t = calloc(1, sizeof *t);
        const char *s = (*env)->GetStringUTFChars(env, settings, NULL);
        t->settings = strdup(s);
        (*env)->ReleaseStringUTFChars(env, settings, s);
        t->tun_fd = tunFd;
        t->sock_v4 = socket(AF_INET, SOCK_DGRAM, 0);
        t->sock_v6 = socket(AF_INET6, SOCK_DGRAM, 0);
        tunnels[handle] = t;
    } else {
        handle = -1;
    }
    pthread_mutex_unlock(&lock);
    return handle;
}

JNIEXPORT void JNICALL Java_com_solritia_edux_wg_WgService_wgTurnOff(JNIEnv *env, jobject self, jint handle) {
    pthread_mutex_lock(&lock);
    struct tunnel *t = find(handle);
    if (t) {
        close(t->tun_fd);
        if (t->sock_v4 >= 0) close(t->sock_v4);
        if (t->sock_v6 >= 0) close(t->sock_v6);
        free(t->settings);
        free(t);
        tunnels[handle] = NULL;
    }
    pthread_mutex_unlock(&lock);
}

static jint socket_of(jint handle, int v6) {
    pthread_mutex_lock(&lock);
    struct tunnel *t = find(handle);
    jint fd = t ? (v6 ? t->sock_v6 : t->sock_v4) : -1;
    pthread_mutex_unlock(&lock);
    return fd;
}

JNIEXPORT jint JNICALL Java_com_solritia_edux_wg_WgService_wgGetSocketV4(JNIEnv *env, jobject self, jint handle) {
    return socket_of(handle, 0);
}

JNIEXPORT jint JNICALL Java_com_solritia_edux_wg_WgService_wgGetSocketV6(JNIEnv *env, jobject self, jint handle) {
    return socket_of(handle, 1);
}

/* The peer's endpoint and allowed_ip lines from the settings, then its counters; null for an unknown handle. */
JNIEXPORT jstring JNICALL Java_com_solritia_edux_wg_WgService_wgGetConfig(JNIEnv *env, jobject self, jint handle) {
    jstring config = NULL;
    pthread_mutex_lock(&lock);
    struct tunnel *t = find(handle);
    if (t) {
        size_t size = strlen(t->settings) + 128;
        char *out = malloc(size), *end = out;
        for (char *line = t->settings; *line;) {
            size_t len = strcspn(line, "\n");
            if (!strncmp(line, "endpoint=", 9) || !strncmp(line, "allowed_ip=", 11))
                end += sprintf(end, "%.*s\n", (int) len, line);
            line += len + (line[len] != 0);
        }
        snprintf(end, size - (end - out), "rx_bytes=%lld\ntx_bytes=%lld\nlast_handshake_time_sec=%lld\n",
                 t->rx_bytes, t->tx_bytes, t->last_handshake_time_sec);
        config = (*env)->NewStringUTF(env, out);
        free(out);
    }
    pthread_mutex_unlock(&lock);
    return config;
}
