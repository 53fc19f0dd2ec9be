/*
 * Stand-in for the "ddns" native library: the address-change queue natives of
 * com.tridium.niagarad.ddns.DdnsAgent, held in this process (one pending entry), and
 * DdnsLogger.setFilteredLog0, which keeps the daemon's FilteredLog for the queue's log lines.
 */
#include <jni.h>
#include <stdio.h>
#include <pthread.h>

#define AGENT(type, name) JNIEXPORT type JNICALL Java_com_tridium_niagarad_ddns_DdnsAgent_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject filteredLog;
static int created, clientType;
static jlong ticks;
static char address[256];

static void trace(JNIEnv *env, const char *msg)
{
  jobject log = filteredLog;
  if (!log) return;
  jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, log), "trace", "(Ljava/lang/String;)V");
  (*env)->CallVoidMethod(env, log, m, (*env)->NewStringUTF(env, msg));
}

JNIEXPORT void JNICALL Java_com_tridium_niagarad_ddns_DdnsLogger_setFilteredLog0(JNIEnv *env, jclass c, jobject log)
{
  if (filteredLog) (*env)->DeleteGlobalRef(env, filteredLog);
  filteredLog = log ? (*env)->NewGlobalRef(env, log) : 0;
}

AGENT(jint, createQueue0)(JNIEnv *env, jclass c)
{
  pthread_mutex_lock(&lock);
  created = 1; ticks = 0; address[0] = 0; clientType = 0;
  pthread_mutex_unlock(&lock);
  trace(env, "ddns: queue created");
  return 0;
}

AGENT(jobject, checkQueue0)(JNIEnv *env, jclass c)
{
  jclass q = (*env)->FindClass(env, "com/tridium/niagarad/ddns/DdnsQueue");
  jmethodID init = (*env)->GetMethodID(env, q, "<init>", "(JLjava/lang/String;I)V");
  pthread_mutex_lock(&lock);
  jlong t = ticks;
  int type = clientType;
  jstring a = (*env)->NewStringUTF(env, address);
  pthread_mutex_unlock(&lock);
  return (*env)->NewObject(env, q, init, t, a, type);
}

AGENT(jint, destroyQueue0)(JNIEnv *env, jclass c)
{
  pthread_mutex_lock(&lock);
  created = 0; ticks = 0; address[0] = 0;
  pthread_mutex_unlock(&lock);
  trace(env, "ddns: queue destroyed");
  return 0;
}

AGENT(jint, updateQueueTicks0)(JNIEnv *env, jclass c, jlong t)
{
  pthread_mutex_lock(&lock);
  ticks = t;
  pthread_mutex_unlock(&lock);
  return created ? 0 : -1;
}

AGENT(jint, updateQueue0)(JNIEnv *env, jclass c, jstring addr, jlong t, jint type)
{
  char msg[320];
  const char *a = (*env)->GetStringUTFChars(env, addr, 0);
  pthread_mutex_lock(&lock);
  snprintf(address, sizeof address, "%s", a);
  ticks = t; clientType = type;
  pthread_mutex_unlock(&lock);
  snprintf(msg, sizeof msg, "ddns: queued client %d address '%s' at tick %lld", (int)type, a, (long long)t);
  (*env)->ReleaseStringUTFChars(env, addr, a);
  trace(env, msg);
  return created ? 0 : -1;
}
