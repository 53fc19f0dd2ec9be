/*
 * Stand-in for a DDNS provider library, "ddns_example": the natives of
 * com.tridium.niagarad.ddns.DdnsProvider for a provider named "example" (interface 2.0). It
 * reaches no server: updateAddress0 takes the address and reports the outcome to DdnsAgent
 * through its callbacks (setOk, or disableAccount when the config has no account string).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define P(type, name) JNIEXPORT type JNICALL Java_com_tridium_niagarad_ddns_DdnsProvider_##name

static const char *TEMPLATE =
  "<ddns provider=\"example\" mode=\"disabled\"><bajaObjectGraph version=\"1.0\">"
  "<p n=\"provider\" f=\"\" t=\"d:DdnsProvider\" m=\"d=platDdns\">"
  "<p n=\"string\" f=\"\" m=\"b=baja\" t=\"b:String\" v=\"\"/>"
  "<p n=\"password\" f=\"\" t=\"b:Password\" v=\"\"/>"
  "<p n=\"timestamp\" f=\"\" t=\"b:AbsTime\" v=\"null\" x=\"showSeconds=b:true\"/>"
  "<p n=\"dynenum\" f=\"\" t=\"b:DynamicEnum\" v=\"0@{Zero=0,One=1,Two=2,Three=3}\"/>"
  "</p></bajaObjectGraph></ddns>";

P(jint, getIfMajorVersion0)(JNIEnv *env, jclass c) { return 2; }
P(jint, getIfMinorVersion0)(JNIEnv *env, jclass c) { return 0; }
P(jstring, getDisplayName0)(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, "Example DDNS Provider"); }
P(jstring, getConfigTemplate0)(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, TEMPLATE); }

static void log1(JNIEnv *env, const char *msg)
{
  jclass l = (*env)->FindClass(env, "com/tridium/niagarad/ddns/DdnsLogger");
  (*env)->CallStaticVoidMethod(env, l, (*env)->GetStaticMethodID(env, l, "log", "(ILjava/lang/String;)V"),
      1, (*env)->NewStringUTF(env, msg));
}

P(jint, updateAddress0)(JNIEnv *env, jclass c, jint client, jboolean refresh, jstring addr, jstring cfg)
{
  char msg[512];
  jclass a = (*env)->FindClass(env, "com/tridium/niagarad/ddns/DdnsAgent");
  jobject agent = (*env)->CallStaticObjectMethod(env, a,
      (*env)->GetStaticMethodID(env, a, "getInstance", "()Lcom/tridium/niagarad/ddns/DdnsAgent;"));
  const char *conf = (*env)->GetStringUTFChars(env, cfg, 0);
  const char *account = strstr(conf, "n=\"string\"");
  const char *v = account ? strstr(account, "v=\"") : 0;
  int hasAccount = v && v[3] != '"' && v < strchr(account, '>');
  (*env)->ReleaseStringUTFChars(env, cfg, conf);
  if (!hasAccount)
  {
    (*env)->CallVoidMethod(env, agent, (*env)->GetMethodID(env, a, "disableAccount", "(Ljava/lang/String;)V"),
        (*env)->NewStringUTF(env, "example: no account string in the config"));
    return -1;
  }
  const char *s = addr ? (*env)->GetStringUTFChars(env, addr, 0) : "";
  snprintf(msg, sizeof msg, "example: client %d address '%s' handed to provider%s", (int)client, s,
      refresh ? " (refresh)" : "");
  if (addr) (*env)->ReleaseStringUTFChars(env, addr, s);
  log1(env, msg);
  (*env)->CallVoidMethod(env, agent,
      (*env)->GetMethodID(env, a, "setOk", "(Ljava/lang/String;Ljava/lang/String;)V"),
      (*env)->NewStringUTF(env, "example"), addr);
  return 0;
}
