/*
 * Stand-in for the "daemon" native library: the natives of com.tridium.niagarad.NativePlatformProvider.
 * Reads this machine through POSIX (/proc/mounts, statvfs, sysinfo, /proc/stat, interfaces).
 * Setters (time zone, clock, host and adapter settings, log level, watchdogs, reboot, daemonize,
 * status) keep their values in this process and never change the machine; account
 * authentication always refuses.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <mntent.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <sys/sysinfo.h>
#include <sys/utsname.h>

#define F(type, name) JNIEXPORT type JNICALL Java_com_tridium_niagarad_NativePlatformProvider_##name
#define STR(s) (*env)->NewStringUTF(env, s)

static char lastError[256] = "";
static char tzName[64] = "";
static long tzOffsetMinutes;
static int tzSet, logLevel, sysLogging, daemonized, status, rebootRequested;
static long long localTime, systemTime;
static char *hostXml, *adapterXml[16], adapterXmlName[16][IFNAMSIZ];
static struct { char name[64]; int used, status, controlPID, watchdogPID; } dogs[8];

static void cstr(JNIEnv *env, jstring s, char *buf, size_t n)
{
  const char *c = s ? (*env)->GetStringUTFChars(env, s, 0) : 0;
  snprintf(buf, n, "%s", c ? c : "");
  if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

static void readLine(const char *path, char *buf, size_t n)
{
  FILE *f = fopen(path, "r");
  buf[0] = 0;
  if (f) { if (fgets(buf, n, f)) buf[strcspn(buf, "\n")] = 0; fclose(f); }
}

/* appends fmt to buf, with v (XML-escaped) in place of its '%'; a null v appends fmt as it is */
static void add(char *buf, size_t n, const char *fmt, const char *v)
{
  size_t len = strlen(buf);
  if (!v) { snprintf(buf + len, n - len, "%s", fmt); return; }
  for (; *fmt && len < n - 8; fmt++)
  {
    if (*fmt != '%') { buf[len++] = *fmt; continue; }
    for (; *v && len < n - 8; v++)
      len += *v == '&' ? sprintf(buf + len, "&amp;") : *v == '<' ? sprintf(buf + len, "&lt;")
           : *v == '"' ? sprintf(buf + len, "&quot;") : (buf[len] = *v, 1);
  }
  buf[len] = 0;
}

/* file systems: the mount points of /proc/mounts */
F(jobjectArray, getAllFileSystemNames0)(JNIEnv *env, jclass c)
{
  char names[64][256];
  int n = 0;
  struct mntent *m;
  FILE *f = setmntent("/proc/mounts", "r");
  while (f && n < 64 && (m = getmntent(f)))
  {
    int i;
    for (i = 0; i < n && strcmp(names[i], m->mnt_dir); i++);
    if (i == n) snprintf(names[n++], 256, "%s", m->mnt_dir);
  }
  if (f) endmntent(f);
  jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), 0);
  for (int i = 0; i < n; i++) (*env)->SetObjectArrayElement(env, a, i, STR(names[i]));
  return a;
}

/* the longest mount point holding the path, or its type when type is given */
static void mountOf(const char *path, char *dir, char *type)
{
  char real[4096];
  struct mntent *m;
  FILE *f = setmntent("/proc/mounts", "r");
  if (!realpath(path, real)) snprintf(real, sizeof real, "%s", path);
  dir[0] = 0;
  while (f && (m = getmntent(f)))
  {
    size_t l = strlen(m->mnt_dir);
    if (l >= strlen(dir) && !strncmp(real, m->mnt_dir, l) && (l == 1 || real[l] == '/' || !real[l]))
    {
      strcpy(dir, m->mnt_dir);
      if (type) snprintf(type, 32, "%s", m->mnt_type);
    }
  }
  if (f) endmntent(f);
}

static int vfs(JNIEnv *env, jstring fs, struct statvfs *v)
{
  char p[4096];
  cstr(env, fs, p, sizeof p);
  if (statvfs(p, v) == 0) return 1;
  snprintf(lastError, sizeof lastError, "statvfs %.200s failed", p);
  return 0;
}

F(jlong, getFreeBytes0)(JNIEnv *env, jclass c, jstring fs)
{ struct statvfs v; return vfs(env, fs, &v) ? (jlong)v.f_bavail * v.f_frsize : -1; }

F(jlong, getTotalBytes0)(JNIEnv *env, jclass c, jstring fs)
{ struct statvfs v; return vfs(env, fs, &v) ? (jlong)v.f_blocks * v.f_frsize : -1; }

F(jint, getBlockSize0)(JNIEnv *env, jclass c, jstring fs)
{ struct statvfs v; return vfs(env, fs, &v) ? (jint)v.f_bsize : -1; }

F(jlong, getMaxFileCount0)(JNIEnv *env, jclass c, jstring fs)
{ struct statvfs v; return vfs(env, fs, &v) ? (jlong)v.f_files : -1; }

F(jlong, getCurrentFileCount0)(JNIEnv *env, jclass c, jstring fs)
{ struct statvfs v; return vfs(env, fs, &v) ? (jlong)(v.f_files - v.f_ffree) : -1; }

F(jboolean, isFlash0)(JNIEnv *env, jclass c, jstring fs)
{
  char p[4096], dir[4096], type[32] = "";
  cstr(env, fs, p, sizeof p);
  mountOf(p, dir, type);
  return !strcmp(type, "jffs2") || !strcmp(type, "ubifs") || !strncmp(type, "yaffs", 5);
}

F(jstring, getFileSystemName0)(JNIEnv *env, jclass c, jstring path)
{
  char p[4096], dir[4096];
  cstr(env, path, p, sizeof p);
  mountOf(p, dir, 0);
  return STR(dir);
}

F(jboolean, isFileRegular0)(JNIEnv *env, jclass c, jstring path)
{
  char p[4096];
  struct stat s;
  cstr(env, path, p, sizeof p);
  return stat(p, &s) == 0 && S_ISREG(s.st_mode);
}

/* time: no rules are applied to the machine, so no native DST support is offered */
F(jint, getNativeDSTSupportLevel0)(JNIEnv *env, jclass c) { return 0; }

F(jstring, getCurrentNativeTimeZone0)(JNIEnv *env, jclass c)
{
  char xml[512] = "", name[64];
  time_t now = time(0);
  struct tm t;
  localtime_r(&now, &t);
  if (tzSet) snprintf(name, sizeof name, "%s", tzName);
  else if (getenv("TZ")) snprintf(name, sizeof name, "%s", getenv("TZ"));
  else { readLine("/etc/timezone", name, sizeof name); if (!name[0]) snprintf(name, sizeof name, "%s", t.tm_zone); }
  add(xml, sizeof xml, "<zone><zone id=\"%\"", name);
  sprintf(xml + strlen(xml), " utcOffset=\"%ld\"/></zone>", (tzSet ? tzOffsetMinutes * 60 : t.tm_gmtoff) * 1000L);
  return STR(xml);
}

F(jint, setNativeTimeZone0)(JNIEnv *env, jclass c, jstring name, jint offset, jint a, jint b, jint d,
    jint e, jint f, jint g, jint h, jint i, jint j, jint k, jint l, jint m, jint n, jint o, jint rules)
{
  cstr(env, name, tzName, sizeof tzName);
  tzOffsetMinutes = offset;
  tzSet = 1;
  return 0;
}

F(jint, setLocalTime0)(JNIEnv *env, jclass c, jint y, jint mo, jint d, jint h, jint mi, jint s)
{
  struct tm t = { s, mi, h, d, mo - 1, y - 1900, 0, 0, -1 };
  localTime = (long long)mktime(&t) * 1000;
  return 0;
}

F(jint, setSystemTime0)(JNIEnv *env, jclass c, jlong ms) { systemTime = ms; return 0; }

/* performance */
F(jint, getNumberCPUs0)(JNIEnv *env, jclass c) { return (jint)sysconf(_SC_NPROCESSORS_ONLN); }

F(jlong, getFreePhysicalMemoryBytes0)(JNIEnv *env, jclass c)
{ struct sysinfo s; sysinfo(&s); return (jlong)s.freeram * s.mem_unit; }

F(jlong, getTotalPhysicalMemoryBytes0)(JNIEnv *env, jclass c)
{ struct sysinfo s; sysinfo(&s); return (jlong)s.totalram * s.mem_unit; }

static long long nowMs(clockid_t id)
{
  struct timespec t;
  clock_gettime(id, &t);
  return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/* this process's share of all CPUs since the previous call (0 on the first) */
F(jint, getCurrentCPUUtilization0)(JNIEnv *env, jclass c)
{
  static long long lastCpu, lastWall;
  long long cpu = nowMs(CLOCK_PROCESS_CPUTIME_ID), wall = nowMs(CLOCK_MONOTONIC);
  long long dCpu = cpu - lastCpu, dWall = (wall - lastWall) * sysconf(_SC_NPROCESSORS_ONLN);
  if (!lastWall) dWall = 0;
  lastCpu = cpu; lastWall = wall;
  return dWall > 0 ? (jint)(dCpu * 100 / dWall > 100 ? 100 : dCpu * 100 / dWall) : 0;
}

/* the busy share of all CPUs in /proc/stat since the previous call (since boot on the first) */
F(jint, getOverallCPUUtilization0)(JNIEnv *env, jclass c)
{
  static unsigned long long lastBusy, lastTotal;
  unsigned long long v[8] = { 0 }, busy, total;
  FILE *f = fopen("/proc/stat", "r");
  if (!f || fscanf(f, "cpu %llu %llu %llu %llu %llu %llu %llu %llu", v, v+1, v+2, v+3, v+4, v+5, v+6, v+7) < 4)
  { if (f) fclose(f); return -1; }
  fclose(f);
  total = v[0] + v[1] + v[2] + v[3] + v[4] + v[5] + v[6] + v[7];
  busy = total - v[3] - v[4];
  /* idle may step back on some kernels, so the share is held within 0..100 */
  long long pct = total > lastTotal ? ((long long)busy - (long long)lastBusy) * 100 / (long long)(total - lastTotal) : 0;
  lastBusy = busy; lastTotal = total;
  return pct < 0 ? 0 : pct > 100 ? 100 : (jint)pct;
}

/* host */
F(jstring, getHostID0)(JNIEnv *env, jclass c)
{
  char id[64];
  readLine("/etc/machine-id", id, sizeof id);
  if (!id[0]) snprintf(id, sizeof id, "%08lx", gethostid());
  return STR(id);
}

F(jstring, getHostModel0)(JNIEnv *env, jclass c)
{
  char model[128];
  struct utsname u;
  readLine("/sys/devices/virtual/dmi/id/product_name", model, sizeof model);
  if (!model[0]) readLine("/proc/device-tree/model", model, sizeof model);
  if (!model[0] && uname(&u) == 0) snprintf(model, sizeof model, "%s", u.machine);
  return STR(model);
}

F(jstring, getBajaHome0)(JNIEnv *env, jclass c)
{
  jclass sys = (*env)->FindClass(env, "java/lang/System");
  jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
  jstring home = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, STR("baja.home"));
  return home ? home : getenv("BAJA_HOME") ? STR(getenv("BAJA_HOME")) : 0;
}

F(jlong, getTickCount0)(JNIEnv *env, jclass c) { return nowMs(CLOCK_MONOTONIC); }

F(jlong, getNanoCount0)(JNIEnv *env, jclass c)
{ struct timespec t; clock_gettime(CLOCK_MONOTONIC, &t); return t.tv_sec * 1000000000LL + t.tv_nsec; }

/* watchdogs: a table in this process */
static int dog(JNIEnv *env, jstring name, int create)
{
  char n[64];
  int i, free = -1;
  cstr(env, name, n, sizeof n);
  for (i = 0; i < 8; i++)
  {
    if (dogs[i].used && !strcmp(dogs[i].name, n)) return i;
    if (!dogs[i].used && free < 0) free = i;
  }
  if (!create || free < 0) return -1;
  memset(&dogs[free], 0, sizeof dogs[free]);
  snprintf(dogs[free].name, 64, "%s", n);
  dogs[free].used = 1;
  return free;
}

F(jint, createWatchdog0)(JNIEnv *env, jclass c, jstring name) { return dog(env, name, 1) < 0 ? -1 : 0; }

F(jobject, checkWatchdog0)(JNIEnv *env, jclass c, jstring name)
{
  int i = dog(env, name, 0);
  if (i < 0) return 0;
  jclass w = (*env)->FindClass(env, "com/tridium/niagarad/app/WatchdogShmem");
  return (*env)->NewObject(env, w, (*env)->GetMethodID(env, w, "<init>", "(III)V"),
      dogs[i].status, dogs[i].controlPID, dogs[i].watchdogPID);
}

F(void, updateWatchdog0)(JNIEnv *env, jclass c, jstring name, jint st, jint controlPID, jint watchdogPID)
{
  int i = dog(env, name, 0);
  if (i >= 0) { dogs[i].status = st; dogs[i].controlPID = controlPID; dogs[i].watchdogPID = watchdogPID; }
}

F(jint, destroyWatchdog0)(JNIEnv *env, jclass c, jstring name)
{
  int i = dog(env, name, 0);
  if (i < 0) return -1;
  dogs[i].used = 0;
  return 0;
}

/* logging: system log lines go to stderr */
F(jboolean, enableSystemLogging0)(JNIEnv *env, jclass c) { sysLogging = 1; return JNI_TRUE; }

F(void, setLogFilterLevel0)(JNIEnv *env, jclass c, jint level) { logLevel = level; }

F(void, log0)(JNIEnv *env, jclass c, jint level, jstring msg)
{
  char m[1024];
  cstr(env, msg, m, sizeof m);
  if (sysLogging && level >= logLevel) fprintf(stderr, "niagarad[%d]: %s\n", level, m);
}

F(jstring, getLastErrorMessage0)(JNIEnv *env, jclass c) { return STR(lastError); }

F(jint, authenticateUser0)(JNIEnv *env, jclass c, jstring user, jstring pw, jint flags)
{
  snprintf(lastError, sizeof lastError, "account authentication is not available");
  return 0;
}

/* TCP/IP: adapters from getifaddrs, gateway from /proc/net/route, DNS (the resolver's first 3) from /etc/resolv.conf */
static void adapterXML(const char *name, char *xml, size_t n)
{
  char path[128], mac[32], ip[16] = "", mask[16] = "";
  struct ifaddrs *list, *a;
  int up = 0;
  snprintf(path, sizeof path, "/sys/class/net/%s/address", name);
  readLine(path, mac, sizeof mac);
  if (getifaddrs(&list) == 0)
  {
    for (a = list; a; a = a->ifa_next)
      if (!strcmp(a->ifa_name, name))
      {
        up |= a->ifa_flags & IFF_UP;
        if (a->ifa_addr && a->ifa_addr->sa_family == AF_INET && !ip[0])
        {
          inet_ntop(AF_INET, &((struct sockaddr_in *)a->ifa_addr)->sin_addr, ip, sizeof ip);
          inet_ntop(AF_INET, &((struct sockaddr_in *)a->ifa_netmask)->sin_addr, mask, sizeof mask);
        }
      }
    freeifaddrs(list);
  }
  add(xml, n, "<adapter id=\"%\"", name);
  add(xml, n, up ? " enabled=\"true\"" : " enabled=\"false\"", 0);
  add(xml, n, " canDisable=\"false\" desc=\"%\"", name);
  add(xml, n, " macAddress=\"%\" ipv6Enabled=\"false\" canDisableIpv6=\"false\"", mac);
  add(xml, n, " ipAddress=\"%\"", ip);
  add(xml, n, " subnetMask=\"%\" canUseDhcp=\"false\" dhcpEnabled=\"false\"/>", mask);
}

F(jstring, getHostSettingsXML0)(JNIEnv *env, jclass c)
{
  char xml[16384] = "", host[256] = "", line[256], word[64], domain[256] = "", gw[16] = "", dns[1024] = "";
  unsigned dest, g, flags, ns = 0;
  struct if_nameindex *ifs, *i;
  FILE *f;
  if (hostXml) return STR(hostXml);
  gethostname(host, sizeof host);
  if ((f = fopen("/proc/net/route", "r")))
  {
    while (fgets(line, sizeof line, f))
      if (sscanf(line, "%*s %x %x %x", &dest, &g, &flags) == 3 && !dest && (flags & 2))
        inet_ntop(AF_INET, &g, gw, sizeof gw);
    fclose(f);
  }
  if ((f = fopen("/etc/resolv.conf", "r")))
  {
    while (fgets(line, sizeof line, f))
      if (sscanf(line, "nameserver %63s", word) == 1 && !strchr(word, ':') && ns++ < 3)
        add(dns, sizeof dns, "<dnsHost ipAddress=\"%\"/>", word);
      else if (!domain[0] && sscanf(line, "search %255s", domain) != 1)
        sscanf(line, "domain %255s", domain);
    fclose(f);
  }
  add(xml, sizeof xml, "<tcpIpSettings hostname=\"%\" niagaraUsesIpv6=\"false\" isIPv6Readonly=\"true\"", host);
  add(xml, sizeof xml, " usesAdapterLevelSettings=\"false\" domain=\"%\"", domain);
  add(xml, sizeof xml, " defaultGateway=\"%\"><dnsHosts limit=\"3\">", gw);
  add(xml, sizeof xml, dns, 0);
  add(xml, sizeof xml, "</dnsHosts><adapters>", 0);
  if ((ifs = if_nameindex()))
  {
    for (i = ifs; i->if_index; i++) adapterXML(i->if_name, xml + strlen(xml), sizeof xml - strlen(xml));
    if_freenameindex(ifs);
  }
  add(xml, sizeof xml, "</adapters></tcpIpSettings>", 0);
  return STR(xml);
}

F(jstring, getHostFileName0)(JNIEnv *env, jclass c) { return STR("/etc/hosts"); }

F(jobjectArray, getAdapterNames0)(JNIEnv *env, jclass c)
{
  struct if_nameindex *ifs = if_nameindex(), *i;
  int n = 0;
  for (i = ifs; i && i->if_index; i++) n++;
  jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), 0);
  for (n = 0, i = ifs; i && i->if_index; i++) (*env)->SetObjectArrayElement(env, a, n++, STR(i->if_name));
  if (ifs) if_freenameindex(ifs);
  return a;
}

static int adapterSlot(const char *name)
{
  int i;
  for (i = 0; i < 16 && adapterXmlName[i][0] && strcmp(adapterXmlName[i], name); i++);
  return i < 16 ? i : 15;
}

F(jstring, getAdapterSettingsXML0)(JNIEnv *env, jclass c, jstring name)
{
  char n[IFNAMSIZ], xml[1024] = "";
  cstr(env, name, n, sizeof n);
  int i = adapterSlot(n);
  if (adapterXml[i] && !strcmp(adapterXmlName[i], n)) return STR(adapterXml[i]);
  adapterXML(n, xml, sizeof xml);
  return STR(xml);
}

static char *keep(JNIEnv *env, jstring s, char *old)
{
  const char *c = (*env)->GetStringUTFChars(env, s, 0);
  free(old);
  old = strdup(c);
  (*env)->ReleaseStringUTFChars(env, s, c);
  return old;
}

F(jint, setHostSettingsXML0)(JNIEnv *env, jclass c, jstring xml) { hostXml = keep(env, xml, hostXml); return 0; }

F(jint, setAdapterSettingsXML0)(JNIEnv *env, jclass c, jstring name, jstring xml)
{
  char n[IFNAMSIZ];
  cstr(env, name, n, sizeof n);
  int i = adapterSlot(n);
  strcpy(adapterXmlName[i], n);
  adapterXml[i] = keep(env, xml, adapterXml[i]);
  return 0;
}

/* process: nothing here touches the machine */
F(void, reboot0)(JNIEnv *env, jclass c) { rebootRequested = 1; }

F(jstring, getTempDirPath0)(JNIEnv *env, jclass c) { return STR(getenv("TMPDIR") ? getenv("TMPDIR") : "/tmp"); }

F(jboolean, daemonize0)(JNIEnv *env, jclass c) { daemonized = 1; return JNI_TRUE; }

F(void, notifyStatus0)(JNIEnv *env, jclass c, jint st) { status = st; }
