/*
 * Stand-in for the native SIP stack behind com.fenvovan.stack.fenvovanUAJNI (library
 * "fenvovanUA"). It hands SIP to libre: REGISTER with digest auth through sipreg, calls through
 * sipsess. libre runs its own loop thread; calls from Java take the loop's lock with
 * re_thread_enter/leave. Events reach Java through the static SwigDirector_* methods of the class
 * that swig_module_init receives. Audio is a device and is not handled here: mute keeps the flag.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>
#include <re.h>

/* IStatusCommand.CALL_STATUS ordinals */
enum { ST_EARLY = 3, ST_CONNECTING = 4, ST_CONFIRMED = 5, ST_DISCONNECTED = 6 };
enum { REG_EXPIRES = 3600, MQ_WAKE = 0, MQ_STOP = 1 };

/* The native peer of a Java StackAppCallback. */
struct director {
  jobject self;
  bool weak;
};

static JavaVM *jvm;
static jclass jni_cls;
static jmethodID mid_started, mid_stopped, mid_reg, mid_call;
static struct director *current;

static pthread_mutex_t lock;
static pthread_t loop_thread;
static pthread_mutex_t ready_mutex = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t ready_cond = PTHREAD_COND_INITIALIZER;
static int ready_err = -1;
static bool running;

static struct sip *sip;
static struct sipsess_sock *sess_sock;
static struct sipsess *sess;
static struct sipreg *reg;
static struct mqueue *mq;
static struct dnsc *dnsc;
static struct sa laddr;
static bool transp_added;
static bool muted;
/* Whether the current call was answered: hanging up sends BYE then, CANCEL before. */
static bool answered;
static int ptime = 20;
static char *user, *pass, *opcode, *agent;
/* The account's address and the route through the proxy, kept from registerAccount for calls. */
static char aor[256], route[256];

static JNIEnv *env_get(void)
{
  JNIEnv *env = NULL;
  if ((*jvm)->GetEnv(jvm, (void **)&env, JNI_VERSION_1_6) == JNI_EDETACHED)
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
  return env;
}

/* Calls SwigDirector_StackAppCallback_<mid> on the current callback object. */
static void report(jmethodID mid, int a, int b, const char *text)
{
  JNIEnv *env = env_get();
  jobject self = current ? (*env)->NewLocalRef(env, current->self) : NULL;
  jstring js;
  if (!self)
    return;
  js = text ? (*env)->NewStringUTF(env, text) : NULL;
  if (mid == mid_started)
    (*env)->CallStaticVoidMethod(env, jni_cls, mid, self, js);
  else if (mid == mid_stopped)
    (*env)->CallStaticVoidMethod(env, jni_cls, mid, self, a);
  else
    (*env)->CallStaticVoidMethod(env, jni_cls, mid, self, a, b, js);
  if ((*env)->ExceptionCheck(env)) {
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
  }
  if (js)
    (*env)->DeleteLocalRef(env, js);
  (*env)->DeleteLocalRef(env, self);
}

/* Reports a call state with the response's code and reason, or with libre's error. */
static void report_call(int state, int err, const struct sip_msg *msg)
{
  char reason[128];
  if (msg) {
    pl_strcpy(&msg->reason, reason, sizeof(reason));
    report(mid_call, state, msg->scode, reason);
  }
  else {
    report(mid_call, state, err, strerror(err));
  }
}

/* Leaves the loop's lock and wakes the loop, so that timers set meanwhile are seen. */
static void leave(void)
{
  if (mq)
    mqueue_push(mq, MQ_WAKE, NULL);
  re_thread_leave();
}

static char *jstr_dup(JNIEnv *env, jstring js)
{
  char *s = NULL;
  const char *c;
  if (!js)
    return NULL;
  c = (*env)->GetStringUTFChars(env, js, NULL);
  str_dup(&s, c);
  (*env)->ReleaseStringUTFChars(env, js, c);
  return s;
}

static int auth_handler(char **username, char **password, const char *realm, void *arg)
{
  (void)realm;
  (void)arg;
  return str_dup(username, user) | str_dup(password, pass);
}

/* Adds the UDP transport on the local address that routes to the proxy. */
static int transport_for(const char *dst_str)
{
  struct sa dst, local;
  int fd, err;
  if (transp_added)
    return 0;
  sa_init(&local, AF_INET);
  if (dst_str && !sa_decode(&dst, dst_str, strlen(dst_str))) {
    fd = socket(sa_af(&dst), SOCK_DGRAM, 0);
    local.len = sizeof(local.u);
    if (fd < 0 || connect(fd, &dst.u.sa, dst.len) || getsockname(fd, &local.u.sa, &local.len))
      sa_init(&local, AF_INET);
    if (fd >= 0)
      close(fd);
    sa_set_port(&local, 0);
  }
  err = sip_transp_add(sip, SIP_TRANSP_UDP, &local);
  if (!err) {
    transp_added = true;
    err = sip_transp_laddr(sip, &laddr, SIP_TRANSP_UDP, NULL);
  }
  return err;
}

static struct mbuf *sdp_make(void)
{
  struct mbuf *mb = mbuf_alloc(256);
  if (!mb)
    return NULL;
  mbuf_printf(mb, "v=0\r\no=- %u 1 IN IP4 %j\r\ns=-\r\nc=IN IP4 %j\r\nt=0 0\r\n"
              "m=audio %u RTP/AVP 0 8\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n"
              "a=ptime:%d\r\n", rand_u32(), &laddr, &laddr, sa_port(&laddr) + 2, ptime);
  mb->pos = 0;
  return mb;
}

/* Each final answer to REGISTER, with the granted expiry, or libre's error. */
static void reg_resp_handler(int err, const struct sip_msg *msg, void *arg)
{
  char reason[128];
  (void)arg;
  if (err) {
    report(mid_reg, err, 0, strerror(err));
    return;
  }
  pl_strcpy(&msg->reason, reason, sizeof(reason));
  report(mid_reg, msg->scode, msg->scode < 300 ? (pl_isset(&msg->expires) ?
         (int)pl_u32(&msg->expires) : REG_EXPIRES) : 0, reason);
}

static int offer_handler(struct mbuf **descp, const struct sip_msg *msg, void *arg)
{
  (void)msg;
  (void)arg;
  *descp = sdp_make();
  return *descp ? 0 : ENOMEM;
}

static int answer_handler(const struct sip_msg *msg, void *arg)
{
  (void)arg;
  report_call(ST_CONNECTING, 0, msg);
  return 0;
}

static void progress_handler(const struct sip_msg *msg, void *arg)
{
  (void)arg;
  report_call(ST_EARLY, 0, msg);
}

static void estab_handler(const struct sip_msg *msg, void *arg)
{
  (void)arg;
  answered = true;
  report_call(ST_CONFIRMED, 0, msg);
}

static void close_handler(int err, const struct sip_msg *msg, void *arg)
{
  (void)arg;
  sess = mem_deref(sess);
  report_call(ST_DISCONNECTED, err, msg);
}

/* Incoming calls are not taken. */
static void conn_handler(const struct sip_msg *msg, void *arg)
{
  (void)arg;
  sip_treply(NULL, sip, msg, 480, "Temporarily Unavailable");
}

static void stop(void)
{
  sess = mem_deref(sess);
  reg = mem_deref(reg);
  sess_sock = mem_deref(sess_sock);
  if (sip)
    sip_close(sip, true);
  sip = mem_deref(sip);
  dnsc = mem_deref(dnsc);
  transp_added = false;
  re_cancel();
}

static void mq_handler(int id, void *data, void *arg)
{
  (void)data;
  (void)arg;
  if (id == MQ_STOP)
    stop();
}

static void signal_ready(int err)
{
  pthread_mutex_lock(&ready_mutex);
  ready_err = err;
  pthread_cond_signal(&ready_cond);
  pthread_mutex_unlock(&ready_mutex);
}

static void *loop(void *arg)
{
  struct sa nsv[4];
  uint32_t nsn = 4;
  char domain_buf[64];
  int err;
  (void)arg;
  env_get();
  if (dns_srv_get(domain_buf, sizeof(domain_buf), nsv, &nsn) || dnsc_alloc(&dnsc, NULL, nsv, nsn))
    dnsc = NULL;
  err = sip_alloc(&sip, dnsc, 32, 32, 32, agent, NULL, NULL);
  if (!err)
    err = sipsess_listen(&sess_sock, sip, 32, conn_handler, NULL);
  if (!err)
    err = mqueue_alloc(&mq, mq_handler, NULL);
  if (err)
    stop();
  signal_ready(err);
  /* re_main holds the loop's lock except while it waits for events. */
  if (!err)
    re_main(NULL);
  mq = mem_deref(mq);
  (*jvm)->DetachCurrentThread(jvm);
  return NULL;
}

JNIEXPORT void JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_swig_1module_1init(JNIEnv *env, jclass cls)
{
  const char *obj = "(Lcom/fenvovan/stack/StackAppCallback;";
  char sig[128];
  pthread_mutexattr_t attr;
  (*env)->GetJavaVM(env, &jvm);
  jni_cls = (*env)->NewGlobalRef(env, cls);
  re_snprintf(sig, sizeof(sig), "%sLjava/lang/String;)V", obj);
  mid_started = (*env)->GetStaticMethodID(env, cls, "SwigDirector_StackAppCallback_onStarted", sig);
  re_snprintf(sig, sizeof(sig), "%sI)V", obj);
  mid_stopped = (*env)->GetStaticMethodID(env, cls, "SwigDirector_StackAppCallback_onStopped", sig);
  re_snprintf(sig, sizeof(sig), "%sIILjava/lang/String;)V", obj);
  mid_reg = (*env)->GetStaticMethodID(env, cls, "SwigDirector_StackAppCallback_onRegCallback", sig);
  mid_call = (*env)->GetStaticMethodID(env, cls, "SwigDirector_StackAppCallback_onCallCallback", sig);
  /* Recursive, so that a Java callback may call back into the stack on the loop thread. */
  pthread_mutexattr_init(&attr);
  pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
  pthread_mutex_init(&lock, &attr);
  re_set_mutex(&lock);
}

JNIEXPORT jint JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_stackStart(JNIEnv *env, jclass cls, jstring useragent, jint pt)
{
  int err;
  (void)cls;
  if (!running) {
    err = libre_init();
    if (err)
      return err;
    mem_deref(agent);
    agent = jstr_dup(env, useragent);
    ptime = pt > 0 ? pt * 20 : 20;
    ready_err = -1;
    if (pthread_create(&loop_thread, NULL, loop, NULL))
      return -1;
    pthread_mutex_lock(&ready_mutex);
    while (ready_err == -1)
      pthread_cond_wait(&ready_cond, &ready_mutex);
    err = ready_err;
    pthread_mutex_unlock(&ready_mutex);
    if (err) {
      pthread_join(loop_thread, NULL);
      return err;
    }
    running = true;
  }
  report(mid_started, 0, 0, agent);
  return 0;
}

JNIEXPORT void JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_stackDestroy(JNIEnv *env, jclass cls)
{
  (void)env;
  (void)cls;
  if (!running)
    return;
  re_thread_enter();
  mqueue_push(mq, MQ_STOP, NULL);
  re_thread_leave();
  pthread_join(loop_thread, NULL);
  running = false;
  report(mid_stopped, 0, 0, NULL);
}

JNIEXPORT jint JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_stackRestart(JNIEnv *env, jclass cls, jstring useragent, jint pt)
{
  Java_com_fenvovan_stack_fenvovanUAJNI_stackDestroy(env, cls);
  return Java_com_fenvovan_stack_fenvovanUAJNI_stackStart(env, cls, useragent, pt);
}

JNIEXPORT jint JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_registerAccount(JNIEnv *env, jclass cls,
    jstring juser, jstring jpass, jstring jdomain, jstring jproxy, jstring jopcode)
{
  char reg_uri[256];
  const char *routev[1] = {route};
  char *domain, *proxy;
  int err;
  (void)cls;
  if (!running)
    return EINVAL;
  re_thread_enter();
  reg = mem_deref(reg);
  mem_deref(user);
  mem_deref(pass);
  mem_deref(opcode);
  user = jstr_dup(env, juser);
  pass = jstr_dup(env, jpass);
  opcode = jstr_dup(env, jopcode);
  domain = jstr_dup(env, jdomain);
  proxy = jstr_dup(env, jproxy);
  re_snprintf(reg_uri, sizeof(reg_uri), "sip:%s", domain);
  re_snprintf(aor, sizeof(aor), "sip:%s@%s", user, domain);
  re_snprintf(route, sizeof(route), "sip:%s;lr", proxy);
  err = transport_for(proxy);
  if (!err)
    err = sipreg_register(&reg, sip, reg_uri, aor, NULL, aor, REG_EXPIRES, user, routev, 1, 0,
                          auth_handler, NULL, false, reg_resp_handler, NULL, NULL,
                          "X-Opcode: %s\r\n", opcode ? opcode : "");
  leave();
  mem_deref(domain);
  mem_deref(proxy);
  if (err)
    report(mid_reg, err, 0, strerror(err));
  return err;
}

JNIEXPORT jint JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_unRegisterAccount(JNIEnv *env, jclass cls)
{
  (void)env;
  (void)cls;
  re_thread_enter();
  reg = mem_deref(reg);
  leave();
  return 0;
}

JNIEXPORT jint JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_makeCall(JNIEnv *env, jclass cls, jstring juri, jstring jopcode)
{
  const char *routev[1] = {route};
  char *uri, *op;
  struct mbuf *desc = NULL;
  int err = EINVAL;
  (void)cls;
  if (!running || !user)
    return err;
  uri = jstr_dup(env, juri);
  op = jstr_dup(env, jopcode);
  re_thread_enter();
  sess = mem_deref(sess);
  answered = false;
  desc = sdp_make();
  err = desc ? 0 : ENOMEM;
  if (!err)
    err = sipsess_connect(&sess, sess_sock, uri, NULL, aor, user, routev, 1, "application/sdp",
                          desc, auth_handler, NULL, false, offer_handler, answer_handler,
                          progress_handler, estab_handler, NULL, NULL, close_handler, NULL,
                          "X-Opcode: %s\r\n", op ? op : "");
  mem_deref(desc);
  leave();
  mem_deref(uri);
  mem_deref(op);
  if (err)
    report_call(ST_DISCONNECTED, err, NULL);
  return err;
}

/* Ends the call: BYE once answered, CANCEL while it rings; reports the end as the server's would be. */
JNIEXPORT jint JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_hangupCall(JNIEnv *env, jclass cls)
{
  (void)env;
  (void)cls;
  re_thread_enter();
  if (sess) {
    sess = mem_deref(sess);
    if (answered)
      report(mid_call, ST_DISCONNECTED, 200, "Normal call clearing");
    else
      report(mid_call, ST_DISCONNECTED, 487, "Request Terminated");
  }
  leave();
  return 0;
}

JNIEXPORT jint JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_is_1active_1call(JNIEnv *env, jclass cls)
{
  (void)env;
  (void)cls;
  return sess != NULL;
}

JNIEXPORT void JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_mute(JNIEnv *env, jclass cls, jboolean on)
{
  (void)env;
  (void)cls;
  muted = on;
}

JNIEXPORT void JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_setCallbackObject(JNIEnv *env, jclass cls, jlong cptr, jobject obj)
{
  (void)env;
  (void)cls;
  (void)obj;
  re_thread_enter();
  current = (struct director *)(intptr_t)cptr;
  leave();
}

JNIEXPORT jlong JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_new_1StackAppCallback(JNIEnv *env, jclass cls)
{
  (void)env;
  (void)cls;
  return (jlong)(intptr_t)calloc(1, sizeof(struct director));
}

JNIEXPORT void JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_delete_1StackAppCallback(JNIEnv *env, jclass cls, jlong cptr)
{
  struct director *d = (struct director *)(intptr_t)cptr;
  (void)cls;
  if (!d)
    return;
  re_thread_enter();
  if (current == d)
    current = NULL;
  leave();
  if (d->self) {
    if (d->weak)
      (*env)->DeleteWeakGlobalRef(env, d->self);
    else
      (*env)->DeleteGlobalRef(env, d->self);
  }
  free(d);
}

/* Holds the Java object strongly unless Java owns the peer, as a director does. */
static void director_ref(JNIEnv *env, struct director *d, jobject obj, bool weak)
{
  jobject old = d->self;
  bool old_weak = d->weak;
  d->self = weak ? (*env)->NewWeakGlobalRef(env, obj) : (*env)->NewGlobalRef(env, obj);
  d->weak = weak;
  if (old) {
    if (old_weak)
      (*env)->DeleteWeakGlobalRef(env, old);
    else
      (*env)->DeleteGlobalRef(env, old);
  }
}

JNIEXPORT void JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_StackAppCallback_1director_1connect(JNIEnv *env, jclass cls,
    jobject obj, jlong cptr, jboolean mem_own, jboolean weak_global)
{
  struct director *d = (struct director *)(intptr_t)cptr;
  (void)cls;
  if (d && !d->self)
    director_ref(env, d, obj, weak_global || !mem_own);
}

JNIEXPORT void JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_StackAppCallback_1change_1ownership(JNIEnv *env, jclass cls,
    jobject obj, jlong cptr, jboolean take)
{
  struct director *d = (struct director *)(intptr_t)cptr;
  (void)cls;
  if (d && d->self && d->weak != (bool)take)
    director_ref(env, d, obj, take);
}

/* The base class's own handlers do nothing; a Java subclass overrides them. */
#define BASE(name, ...) \
  JNIEXPORT void JNICALL Java_com_fenvovan_stack_fenvovanUAJNI_StackAppCallback_1##name(JNIEnv *env, jclass cls, \
      jlong cptr, jobject self, __VA_ARGS__) \
  { (void)env; (void)cls; (void)cptr; (void)self; }

BASE(onStarted, jstring msg)
BASE(onStopped, jint restart)
BASE(onRegCallback, jint status, jint expires, jstring data)
BASE(onCallCallback, jint state, jint status, jstring data)
BASE(stackLogging, jint level, jstring data)
BASE(onStartedSwigExplicitStackAppCallback, jstring msg)
BASE(onStoppedSwigExplicitStackAppCallback, jint restart)
BASE(onRegCallbackSwigExplicitStackAppCallback, jint status, jint expires, jstring data)
BASE(onCallCallbackSwigExplicitStackAppCallback, jint state, jint status, jstring data)
BASE(stackLoggingSwigExplicitStackAppCallback, jint level, jstring data)
