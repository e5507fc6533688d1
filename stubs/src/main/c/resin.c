/*
 * Stand-in for the host's native library "resin": the select manager's keepalive poll over
 * poll(2), the connected socket behind JniSocketImpl and the process's descriptor limit.
 */
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/resource.h>
#include <sys/socket.h>
#include <unistd.h>

#define FLAG_HUP (((jlong) 1) << 32)
#define FLAG_READ (((jlong) 2) << 32)

/* A select handle: the registered descriptors and a pipe that breaks a waiting poll. */
typedef struct select_t {
  pthread_mutex_t lock;
  int wake[2];
  struct pollfd *fds;
  int count;
  int capacity;
  int is_closed;
  int is_selecting;
  int is_freed;
} select_t;

static void
throw_io(JNIEnv *env, const char *msg)
{
  jclass cl = (*env)->FindClass(env, "java/io/IOException");

  if (cl)
    (*env)->ThrowNew(env, cl, msg);
}

static void
wake_select(select_t *sel)
{
  char ch = 0;

  if (write(sel->wake[1], &ch, 1) < 0) {
    /* the pipe is full: a wake is already pending */
  }
}

static void
free_select(select_t *sel)
{
  close(sel->wake[0]);
  close(sel->wake[1]);
  pthread_mutex_destroy(&sel->lock);
  free(sel->fds);
  free(sel);
}

/* Removes fd from the registered set; answers 1 if it was there. Called under the lock. */
static int
unregister(select_t *sel, int fd)
{
  int i;

  for (i = 0; i < sel->count; i++) {
    if (sel->fds[i].fd == fd) {
      sel->fds[i] = sel->fds[--sel->count];
      return 1;
    }
  }

  return 0;
}

JNIEXPORT jlong JNICALL
Java_com_caucho_network_listen_JniSelectManager_createNative(JNIEnv *env, jobject obj)
{
  select_t *sel = calloc(1, sizeof(select_t));

  if (! sel)
    return 0;

  if (pipe(sel->wake) < 0) {
    free(sel);
    return 0;
  }

  fcntl(sel->wake[0], F_SETFL, O_NONBLOCK);
  fcntl(sel->wake[1], F_SETFL, O_NONBLOCK);
  pthread_mutex_init(&sel->lock, 0);

  return (jlong) (intptr_t) sel;
}

JNIEXPORT void JNICALL
Java_com_caucho_network_listen_JniSelectManager_initNative(JNIEnv *env, jobject obj, jlong handle)
{
  /* poll(2) needs nothing set up on the select thread */
}

JNIEXPORT jint JNICALL
Java_com_caucho_network_listen_JniSelectManager_addNative(JNIEnv *env, jobject obj,
                                                           jlong handle, jint nativeFd)
{
  select_t *sel = (select_t *) (intptr_t) handle;
  int result = -1;

  if (! sel)
    return -1;

  pthread_mutex_lock(&sel->lock);

  if (sel->is_closed) {
  }
  else if (sel->count < sel->capacity) {
    result = nativeFd;
  }
  else {
    int capacity = 2 * sel->capacity + 16;
    struct pollfd *fds = realloc(sel->fds, capacity * sizeof(struct pollfd));

    if (fds) {
      sel->fds = fds;
      sel->capacity = capacity;
      result = nativeFd;
    }
  }

  if (result >= 0) {
    sel->fds[sel->count].fd = nativeFd;
    sel->fds[sel->count].events = POLLIN;
    sel->fds[sel->count].revents = 0;
    sel->count++;
  }

  pthread_mutex_unlock(&sel->lock);

  if (result >= 0)
    wake_select(sel);

  return result;
}

JNIEXPORT jint JNICALL
Java_com_caucho_network_listen_JniSelectManager_removeNative(JNIEnv *env, jobject obj,
                                                              jlong handle, jint nativeFd)
{
  select_t *sel = (select_t *) (intptr_t) handle;
  int found;

  if (! sel)
    return -1;

  pthread_mutex_lock(&sel->lock);
  found = unregister(sel, nativeFd);
  pthread_mutex_unlock(&sel->lock);

  return found ? 0 : -1;
}

/*
 * Waits for data on the registered descriptors and answers how many results it wrote: each is
 * the descriptor with the read or hangup flag. A reported descriptor leaves the set (one shot),
 * as the manager hands its connection back to the caller.
 */
JNIEXPORT jint JNICALL
Java_com_caucho_network_listen_JniSelectManager_selectNative(JNIEnv *env, jobject obj,
                                                              jlong handle, jlong waitTime,
                                                              jlongArray results)
{
  select_t *sel = (select_t *) (intptr_t) handle;
  struct pollfd *fds;
  jlong values[256];
  int max = (*env)->GetArrayLength(env, results);
  int count, ready, i, n = 0, is_freed, poll_errno;

  if (! sel)
    return -1;

  if (max > 256)
    max = 256;

  pthread_mutex_lock(&sel->lock);

  if (sel->is_closed) {
    pthread_mutex_unlock(&sel->lock);
    return 0;
  }

  count = sel->count;
  fds = malloc((count + 1) * sizeof(struct pollfd));

  if (! fds) {
    pthread_mutex_unlock(&sel->lock);
    throw_io(env, "out of memory");
    return -1;
  }

  fds[0].fd = sel->wake[0];
  fds[0].events = POLLIN;
  fds[0].revents = 0;
  memcpy(fds + 1, sel->fds, count * sizeof(struct pollfd));
  sel->is_selecting = 1;

  pthread_mutex_unlock(&sel->lock);

  ready = poll(fds, count + 1, waitTime > INT_MAX ? INT_MAX : (int) waitTime);
  poll_errno = errno;

  pthread_mutex_lock(&sel->lock);

  if (ready > 0 && fds[0].revents) {
    char buf[64];

    while (read(sel->wake[0], buf, sizeof(buf)) > 0) {
    }
  }

  for (i = 1; ready > 0 && i <= count && n < max; i++) {
    short revents = fds[i].revents;

    if (revents && ! sel->is_closed && unregister(sel, fds[i].fd)) {
      jlong flags = (revents & (POLLHUP | POLLERR | POLLNVAL)) ? FLAG_HUP : 0;

      if (revents & POLLIN)
        flags |= FLAG_READ;

      values[n++] = fds[i].fd | flags;
    }
  }

  sel->is_selecting = 0;
  is_freed = sel->is_freed;

  pthread_mutex_unlock(&sel->lock);

  free(fds);

  if (is_freed)
    free_select(sel);

  if (ready < 0 && poll_errno != EINTR) {
    throw_io(env, strerror(poll_errno));
    return -1;
  }

  (*env)->SetLongArrayRegion(env, results, 0, n, values);

  return n;
}

JNIEXPORT jint JNICALL
Java_com_caucho_network_listen_JniSelectManager_closeNative(JNIEnv *env, jobject obj, jlong handle)
{
  select_t *sel = (select_t *) (intptr_t) handle;

  if (! sel)
    return -1;

  pthread_mutex_lock(&sel->lock);
  sel->is_closed = 1;
  pthread_mutex_unlock(&sel->lock);

  wake_select(sel);

  return 0;
}

JNIEXPORT jint JNICALL
Java_com_caucho_network_listen_JniSelectManager_freeNative(JNIEnv *env, jobject obj, jlong handle)
{
  select_t *sel = (select_t *) (intptr_t) handle;
  int is_selecting;

  if (! sel)
    return -1;

  pthread_mutex_lock(&sel->lock);
  is_selecting = sel->is_selecting;
  /* a select still waiting frees the handle when it returns */
  sel->is_freed = 1;
  pthread_mutex_unlock(&sel->lock);

  if (! is_selecting)
    free_select(sel);

  return 0;
}

JNIEXPORT jint JNICALL
Java_com_caucho_vfs_JniSocketImpl_nativeConnect(JNIEnv *env, jclass cl,
                                                jstring host, jint port)
{
  struct addrinfo hints, *addrs, *addr;
  const char *hostName;
  char portName[16];
  int fd = -1, code;

  memset(&hints, 0, sizeof(hints));
  hints.ai_family = AF_UNSPEC;
  hints.ai_socktype = SOCK_STREAM;
  snprintf(portName, sizeof(portName), "%d", (int) port);

  hostName = (*env)->GetStringUTFChars(env, host, 0);

  if (! hostName)
    return -1;

  code = getaddrinfo(hostName, portName, &hints, &addrs);
  (*env)->ReleaseStringUTFChars(env, host, hostName);

  if (code != 0) {
    throw_io(env, gai_strerror(code));
    return -1;
  }

  for (addr = addrs; addr && fd < 0; addr = addr->ai_next) {
    fd = socket(addr->ai_family, addr->ai_socktype, addr->ai_protocol);

    if (fd >= 0 && connect(fd, addr->ai_addr, addr->ai_addrlen) < 0) {
      code = errno;
      close(fd);
      fd = -1;
    }
  }

  freeaddrinfo(addrs);

  if (fd < 0)
    throw_io(env, strerror(code ? code : errno));

  return fd;
}

JNIEXPORT jint JNICALL
Java_com_caucho_vfs_JniSocketImpl_nativeClose(JNIEnv *env, jclass cl, jint fd)
{
  return close(fd);
}

/* The soft limit of open descriptors: -1 when unlimited, 0 when unknown. */
JNIEXPORT jint JNICALL
Java_com_caucho_bootjni_JniProcess_getFdMax(JNIEnv *env, jclass cl)
{
  struct rlimit limit;

  if (getrlimit(RLIMIT_NOFILE, &limit) < 0)
    return 0;
  else if (limit.rlim_cur == RLIM_INFINITY)
    return -1;
  else if (limit.rlim_cur > INT_MAX)
    return INT_MAX;
  else
    return (jint) limit.rlim_cur;
}
