/*
 * Stand-in for the native library smartcard (libsmartcard.so) that the OCF
 * client loads. It carries a request to the OCF server over TCP and returns
 * the reply, and puts an X display name into one canonical form.
 */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define OCF_PORT "8080"

static jstring serverError(JNIEnv *env, const char *what, const char *detail)
{
    char msg[512];
    jclass c = (*env)->FindClass(env, "com/sun/smartcard/SmartcardServerException");

    snprintf(msg, sizeof msg, "%s: %s", what, detail);
    if (c != NULL)
        (*env)->ThrowNew(env, c, msg);
    return NULL;
}

/*
 * Sends the request to the OCF server on hostname and returns all that the
 * server writes until it closes the connection.
 */
JNIEXPORT jstring JNICALL
Java_com_sun_smartcard_OCFClientSocket_httpOverRPC(JNIEnv *env, jobject self,
                                                   jstring hostname, jstring request)
{
    struct addrinfo hints, *res, *ai;
    const char *host, *req;
    char *reply = NULL, buf[4096];
    size_t len = 0;
    ssize_t n;
    int fd = -1, rc;
    jstring result;

    if (hostname == NULL || request == NULL)
        return serverError(env, "httpOverRPC", "null argument");
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    host = (*env)->GetStringUTFChars(env, hostname, NULL);
    rc = getaddrinfo(host, OCF_PORT, &hints, &res);
    (*env)->ReleaseStringUTFChars(env, hostname, host);
    if (rc != 0)
        return serverError(env, "cannot resolve host", gai_strerror(rc));
    for (ai = res; ai != NULL; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0)
            continue;
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
            break;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    if (fd < 0)
        return serverError(env, "cannot connect to the OCF server", "connection refused");

    req = (*env)->GetStringUTFChars(env, request, NULL);
    rc = write(fd, req, strlen(req)) == (ssize_t) strlen(req);
    (*env)->ReleaseStringUTFChars(env, request, req);
    if (!rc) {
        close(fd);
        return serverError(env, "cannot send the request", "write failed");
    }
    while ((n = read(fd, buf, sizeof buf)) > 0) {
        char *more = realloc(reply, len + n + 1);
        if (more == NULL) {
            free(reply);
            close(fd);
            return serverError(env, "cannot read the reply", "out of memory");
        }
        reply = more;
        memcpy(reply + len, buf, n);
        len += n;
    }
    close(fd);
    if (n < 0) {
        free(reply);
        return serverError(env, "cannot read the reply", "read failed");
    }
    if (reply == NULL)
        return serverError(env, "cannot read the reply", "the server sent nothing");
    reply[len] = '\0';
    result = (*env)->NewStringUTF(env, reply);
    free(reply);
    return result;
}

/*
 * Returns the display name as host:display. An empty host, "unix" or
 * "localhost" stands for this host; the screen number is dropped.
 */
JNIEXPORT jstring JNICALL
Java_com_sun_smartcard_Smartcard_getParsedDisplay(JNIEnv *env, jobject self, jstring display)
{
    const char *name, *colon;
    char host[256], out[512];
    long number;

    if (display == NULL)
        return NULL;
    name = (*env)->GetStringUTFChars(env, display, NULL);
    colon = strrchr(name, ':');
    number = colon != NULL ? strtol(colon + 1, NULL, 10) : 0;
    snprintf(host, sizeof host, "%.*s", colon != NULL ? (int) (colon - name) : (int) strlen(name), name);
    (*env)->ReleaseStringUTFChars(env, display, name);
    if (host[0] == '\0' || strcmp(host, "unix") == 0 || strcmp(host, "localhost") == 0)
        gethostname(host, sizeof host);
    host[sizeof host - 1] = '\0';
    snprintf(out, sizeof out, "%s:%ld", host, number);
    return (*env)->NewStringUTF(env, out);
}
