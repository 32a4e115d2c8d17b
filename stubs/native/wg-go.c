/*
 * Stand-in for libwg-go, the native proxy engine behind SsService and VpnServiceX: nothing leaves the
 * machine. runService keeps the tun descriptor it is given, opens a socket of its own and asks the service
 * to protect it over the service's local socket (the descriptor as 4 bytes big-endian, a 4-byte reply);
 * stopService closes what it keeps.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <stdint.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

static int tun_fd = -1, own_socket = -1;

/* Asks the service listening at path to protect fd; true when it answered 0. */
static jboolean protect_over(const char *path, int fd) {
    struct sockaddr_un address = {.sun_family = AF_UNIX};
    strncpy(address.sun_path, path, sizeof address.sun_path - 1);
    uint32_t request = htonl(fd), reply = 1;
    for (int tries = 0; tries < 50; tries++, usleep(100000)) { /* the service's socket may not be up yet */
        int s = socket(AF_UNIX, SOCK_STREAM, 0);
        if (connect(s, (struct sockaddr *) &address, sizeof address) == 0) {
            int ok = write(s, &request, 4) == 4 && read(s, &reply, 4) == 4;
            close(s);
            return ok && ntohl(reply) == 0;
        }
        close(s);
    }
    return JNI_FALSE;
}

static jboolean run(JNIEnv *env, jint tunFd, jstring socketPath) {
    tun_fd = tunFd;
    own_socket = socket(AF_INET, SOCK_DGRAM, 0);
    const char *path = (*env)->GetStringUTFChars(env, socketPath, NULL);
    jboolean protected = protect_over(path, own_socket);
    (*env)->ReleaseStringUTFChars(env, socketPath, path);
    return protected;
}

static void stop(void) {
    if (own_socket >= 0) close(own_socket);
    if (tun_fd >= 0) close(tun_fd);
    own_socket = tun_fd = -1;
}

JNIEXPORT jboolean JNICALL Java_com_solritia_edux_ss_SsService_runService(JNIEnv *env, jobject self, jstring confStr,
        jboolean isOnlyIpv6, jboolean isGlobalProxy, jint tunFd, jstring socketPath) {
    return run(env, tunFd, socketPath);
}

JNIEXPORT void JNICALL Java_com_solritia_edux_ss_SsService_stopService(JNIEnv *env, jobject self, jint action) {
    stop();
}

JNIEXPORT jboolean JNICALL Java_com_solritia_edux_ss_VpnServiceX_runService(JNIEnv *env, jobject self, jstring confStr,
        jboolean isOnlyIpv6, jboolean isGlobalProxy, jint tunFd, jstring sockPath, jstring deviceId) {
    return run(env, tunFd, sockPath);
}

JNIEXPORT void JNICALL Java_com_solritia_edux_ss_VpnServiceX_stopService(JNIEnv *env, jobject self, jint forceStop) {
    stop();
}
