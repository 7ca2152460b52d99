/*
 * Stand-in for the native library "sslutil" behind quatetix.saas.mobileshield.sdk.business.utils.
 * ssl.SSLUtil: the national-crypto (SM2) TLS library, which can't be had here. It carries the
 * bytes in the clear: swssl_send sends to host:port over plain TCP and returns all that comes back
 * until the peer closes; swcurl_send POSTs the data to the URL over plain HTTP (an https:// URL
 * too) and returns the body. Each answer is a 4-byte big-endian length and then the bytes; any
 * failure is four zero bytes. swssl_init_root has no root certificate to load and returns null.
 */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

static jbyteArray answer(JNIEnv *env, const char *data, size_t len)
{
    jbyteArray out = (*env)->NewByteArray(env, (jsize) (data ? len + 4 : 4));
    unsigned char head[4] = {0, 0, 0, 0};
    if (data) {
        head[0] = (unsigned char) (len >> 24);
        head[1] = (unsigned char) (len >> 16);
        head[2] = (unsigned char) (len >> 8);
        head[3] = (unsigned char) len;
        (*env)->SetByteArrayRegion(env, out, 4, (jsize) len, (const jbyte *) data);
    }
    (*env)->SetByteArrayRegion(env, out, 0, 4, (const jbyte *) head);
    return out;
}

static int connect_to(const char *host, const char *port)
{
    struct addrinfo hints, *res, *ai;
    struct timeval timeout = {20, 0};
    int fd = -1;
    memset(&hints, 0, sizeof hints);
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) != 0) {
        return -1;
    }
    for (ai = res; ai && fd < 0; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    if (fd >= 0) {
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
    }
    return fd;
}

static int send_all(int fd, const char *data, size_t len)
{
    while (len > 0) {
        ssize_t n = send(fd, data, len, 0);
        if (n <= 0) {
            return -1;
        }
        data += n;
        len -= (size_t) n;
    }
    return 0;
}

/* Reads until the peer closes; null on a read error or timeout. */
static char *read_all(int fd, size_t *len)
{
    size_t size = 4096;
    char *buf = malloc(size + 1);
    ssize_t n;
    *len = 0;
    while ((n = recv(fd, buf + *len, size - *len, 0)) > 0) {
        *len += (size_t) n;
        if (*len == size) {
            size *= 2;
            buf = realloc(buf, size + 1);
        }
    }
    if (n < 0) {
        free(buf);
        return NULL;
    }
    buf[*len] = 0;
    return buf;
}

/* Sends head and data on a new connection and answers the reply, or for HTTP its body. */
static jbyteArray exchange(JNIEnv *env, const char *host, const char *port, const char *head,
                           jbyteArray data, int http)
{
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    jbyteArray out;
    size_t got = 0;
    char *reply = NULL;
    int fd = connect_to(host, port);
    if (fd >= 0 && send_all(fd, head, strlen(head)) == 0 && send_all(fd, (const char *) bytes, (size_t) len) == 0) {
        reply = read_all(fd, &got);
    }
    if (fd >= 0) {
        close(fd);
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    if (reply && http) {
        char *body = strstr(reply, "\r\n\r\n");
        out = body ? answer(env, body + 4, got - (size_t) (body + 4 - reply)) : answer(env, NULL, 0);
    } else {
        out = answer(env, reply, got);
    }
    free(reply);
    return out;
}

JNIEXPORT jbyteArray JNICALL
Java_quatetix_saas_mobileshield_sdk_business_utils_ssl_SSLUtil_swssl_1init_1root(JNIEnv *env, jobject self, jstring root)
{
    return NULL;
}

JNIEXPORT jbyteArray JNICALL
Java_quatetix_saas_mobileshield_sdk_business_utils_ssl_SSLUtil_swssl_1send(JNIEnv *env, jobject self, jstring shost,
                                                                         jstring sport, jbyteArray data)
{
    const char *host = (*env)->GetStringUTFChars(env, shost, NULL);
    const char *port = (*env)->GetStringUTFChars(env, sport, NULL);
    jbyteArray out = exchange(env, host, port, "", data, 0);
    (*env)->ReleaseStringUTFChars(env, shost, host);
    (*env)->ReleaseStringUTFChars(env, sport, port);
    return out;
}

/* url: [scheme://]host[:port][/path]; the port defaults to 80. */
JNIEXPORT jbyteArray JNICALL
Java_quatetix_saas_mobileshield_sdk_business_utils_ssl_SSLUtil_swcurl_1send(JNIEnv *env, jobject self, jstring surl,
                                                                          jbyteArray data)
{
    const char *url = (*env)->GetStringUTFChars(env, surl, NULL);
    const char *start = strstr(url, "://") ? strstr(url, "://") + 3 : url;
    const char *path = strchr(start, '/') ? strchr(start, '/') : "/";
    size_t hostlen = strchr(start, '/') ? (size_t) (path - start) : strlen(start);
    char host[256], head[1024];
    char *colon;
    jbyteArray out;
    snprintf(host, sizeof host, "%.*s", (int) hostlen, start);
    colon = strchr(host, ':');
    if (colon) {
        *colon = 0;
    }
    snprintf(head, sizeof head,
             "POST %s HTTP/1.1\r\nHost: %s\r\nContent-Type: application/json\r\nContent-Length: %d\r\n"
             "Connection: close\r\n\r\n", path, host, (int) (*env)->GetArrayLength(env, data));
    out = exchange(env, host, colon ? colon + 1 : "80", head, data, 1);
    (*env)->ReleaseStringUTFChars(env, surl, url);
    return out;
}
