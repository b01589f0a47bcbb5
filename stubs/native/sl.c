/*
 * Stand-in for the native layer of com.sl (see README): an in-process "cloud" that
 * answers the Java classes through their own mNativeContext, postEventFromNative and __ callbacks.
 * The real P2P relay, servers, codecs and renderer are not rebuilt. The started device (an
 * SLService in the SL_DEV role) is the one device this cloud can reach. Everything runs on the
 * calling thread, inside the call. libslp_push.so (slp_push.c) links against this library.
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "sl.h"

/* ---------------------------------------------------------------- helpers */

static char *dupstr(JNIEnv *env, jstring s)
{
	if (s == NULL) return NULL;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static const char *nz(const char *s) { return s ? s : ""; }

static int empty(const char *s) { return s == NULL || *s == 0; }

int blank(JNIEnv *env, jstring s)
{
	return s == NULL || (*env)->GetStringUTFLength(env, s) == 0;
}

static void setstr(char **dst, JNIEnv *env, jstring s)
{
	free(*dst);
	*dst = dupstr(env, s);
}

static jstring jstr(JNIEnv *env, const char *s)
{
	return (*env)->NewStringUTF(env, nz(s));
}

void *get_ctx(JNIEnv *env, jobject thiz)
{
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativeContext", "J");
	return (void *)(intptr_t)(*env)->GetLongField(env, thiz, f);
}

void set_ctx(JNIEnv *env, jobject thiz, void *ctx)
{
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativeContext", "J");
	(*env)->SetLongField(env, thiz, f, (jlong)(intptr_t)ctx);
}

void poster_init(JNIEnv *env, Poster *p, jobject thiz, jobject ref)
{
	p->ref = (*env)->NewGlobalRef(env, ref);
	p->cls = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, thiz));
}

void poster_free(JNIEnv *env, Poster *p)
{
	(*env)->DeleteGlobalRef(env, p->ref);
	(*env)->DeleteGlobalRef(env, p->cls);
}

void post(JNIEnv *env, Poster *p, int what, int arg1, int arg2, jobject obj)
{
	if (p == NULL || p->ref == NULL || (*env)->ExceptionCheck(env)) return;
	jmethodID m = (*env)->GetStaticMethodID(env, p->cls, "postEventFromNative",
			"(Ljava/lang/Object;IIILjava/lang/Object;)V");
	(*env)->CallStaticVoidMethod(env, p->cls, m, p->ref, what, arg1, arg2, obj);
}

static void post_str(JNIEnv *env, Poster *p, int what, int arg1, int arg2, const char *s)
{
	jstring js = s ? jstr(env, s) : NULL;
	post(env, p, what, arg1, arg2, js);
	if (js) (*env)->DeleteLocalRef(env, js);
}

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

static jobject new_object(JNIEnv *env, const char *cls_name)
{
	jclass cls = (*env)->FindClass(env, cls_name);
	return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

static int int_field(JNIEnv *env, jobject obj, const char *name)
{
	return (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I"));
}

/* A Java callback's int answer; an exception it threw counts as a refusal and stays pending. */
static int answer(JNIEnv *env, int r)
{
	return (*env)->ExceptionCheck(env) ? -1 : r;
}

static jlong g_next_id = 1000; /* uids, commIDs and session ids */

/* ---------------------------------------------------------------- SLService */

#define MINE_STATE_CHG 10
#define PRECONN_STATE_CHG 20
#define ON_MESSAGE 30
#define SL_DEV 1

typedef struct Preconn {
	char *sid;
	jlong uid;
	int state;
	struct Preconn *next;
} Preconn;

typedef struct {
	Poster p;
	int role, nettype, netclass, channels, audios, vstypes, maxconn;
	char *sid, *passwd, *ip, *ssid;
	int started, state, commid;
	jlong uid;
	Preconn *preconns;
} Service;

static Service *g_service; /* the SLService instance */
static Service *g_device;  /* the started device, registered under its sid */

JNIEXPORT void JNICALL Java_com_sl_SLService_native_1setup(JNIEnv *env, jobject thiz)
{
	Service *s = calloc(1, sizeof(Service));
	poster_init(env, &s->p, thiz, thiz);
	set_ctx(env, thiz, s);
	g_service = s;
}

JNIEXPORT void JNICALL Java_com_sl_SLService_native_1release(JNIEnv *env, jobject thiz)
{
	Service *s = get_ctx(env, thiz);
	if (s == NULL) return;
	if (g_device == s) g_device = NULL;
	if (g_service == s) g_service = NULL;
	while (s->preconns) {
		Preconn *n = s->preconns->next;
		free(s->preconns->sid);
		free(s->preconns);
		s->preconns = n;
	}
	free(s->sid); free(s->passwd); free(s->ip); free(s->ssid);
	poster_free(env, &s->p);
	free(s);
	set_ctx(env, thiz, NULL);
}

JNIEXPORT jint JNICALL Java_com_sl_SLService_native_1init(JNIEnv *env, jobject thiz, jobject context,
		jint appOrdev, jstring sid, jstring passwd, jint nettype, jint netclass, jstring ip, jstring ssid,
		jint channelCount, jint audioCount, jint videoStreamTypes, jint maxConnections)
{
	Service *s = get_ctx(env, thiz);
	char *c_sid = dupstr(env, sid);
	if (appOrdev == SL_DEV && empty(c_sid)) {
		free(c_sid);
		return -1;
	}
	s->role = appOrdev;
	s->sid = c_sid;
	setstr(&s->passwd, env, passwd);
	setstr(&s->ip, env, ip);
	setstr(&s->ssid, env, ssid);
	s->nettype = nettype;
	s->netclass = netclass;
	s->channels = channelCount;
	s->audios = audioCount;
	s->vstypes = videoStreamTypes;
	s->maxconn = maxConnections;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_sl_SLService_native_1start(JNIEnv *env, jobject thiz)
{
	Service *s = get_ctx(env, thiz);
	s->started = 1;
	s->uid = ++g_next_id;
	s->commid = (int)++g_next_id;
	s->state = s->nettype ? 2 : 1;
	if (s->role == SL_DEV) g_device = s;
	post(env, &s->p, MINE_STATE_CHG, s->state, 0, NULL);
	return 0;
}

JNIEXPORT void JNICALL Java_com_sl_SLService_native_1stop(JNIEnv *env, jobject thiz)
{
	Service *s = get_ctx(env, thiz);
	s->started = 0;
	s->state = 0;
	if (g_device == s) g_device = NULL;
	post(env, &s->p, MINE_STATE_CHG, 0, 0, NULL);
}

static void sources_network_changed(JNIEnv *env, int nettype);

JNIEXPORT void JNICALL Java_com_sl_SLService_native_1networkChanged(JNIEnv *env, jobject thiz,
		jint nettype, jint netclass, jstring ip, jstring ssid)
{
	Service *s = get_ctx(env, thiz);
	s->nettype = nettype;
	s->netclass = netclass;
	setstr(&s->ip, env, ip);
	setstr(&s->ssid, env, ssid);
	if (!s->started) return;
	s->state = nettype ? 2 : 1;
	post(env, &s->p, MINE_STATE_CHG, s->state, 0, NULL);
	sources_network_changed(env, nettype);
}

static Preconn **find_preconn(Service *s, const char *sid)
{
	Preconn **pc = &s->preconns;
	while (*pc && strcmp((*pc)->sid, sid) != 0) pc = &(*pc)->next;
	return pc;
}

JNIEXPORT jint JNICALL Java_com_sl_SLService_native_1enablePreconnect(JNIEnv *env, jobject thiz, jstring sid, jlong uid)
{
	Service *s = get_ctx(env, thiz);
	char *c_sid = dupstr(env, sid);
	if (empty(c_sid)) {
		free(c_sid);
		return -1;
	}
	Preconn **pc = find_preconn(s, c_sid);
	if (*pc == NULL) {
		*pc = calloc(1, sizeof(Preconn));
		(*pc)->sid = c_sid;
	} else {
		free(c_sid);
	}
	(*pc)->uid = uid;
	(*pc)->state = (g_device && strcmp(g_device->sid, (*pc)->sid) == 0) ? 2 : 1;
	post(env, &s->p, PRECONN_STATE_CHG, (*pc)->state, 0, sid);
	return 0;
}

JNIEXPORT void JNICALL Java_com_sl_SLService_native_1disablePreconnect(JNIEnv *env, jobject thiz, jstring sid)
{
	Service *s = get_ctx(env, thiz);
	char *c_sid = dupstr(env, sid);
	if (empty(c_sid)) {
		free(c_sid);
		return;
	}
	Preconn **pc = find_preconn(s, c_sid);
	if (*pc) {
		Preconn *gone = *pc;
		*pc = gone->next;
		free(gone->sid);
		free(gone);
	}
	free(c_sid);
	post(env, &s->p, PRECONN_STATE_CHG, 0, 0, sid);
}

JNIEXPORT jint JNICALL Java_com_sl_SLService_native_1preconnectState(JNIEnv *env, jobject thiz)
{
	Service *s = get_ctx(env, thiz);
	for (Preconn *pc = s->preconns; pc; pc = pc->next)
		post_str(env, &s->p, PRECONN_STATE_CHG, pc->state, 0, pc->sid);
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_sl_SLService_native_1getPreconnInfo(JNIEnv *env, jobject thiz, jstring sid)
{
	Service *s = get_ctx(env, thiz);
	char *c_sid = dupstr(env, sid);
	Preconn *pc = empty(c_sid) ? NULL : *find_preconn(s, c_sid);
	free(c_sid);
	if (pc == NULL) return NULL;
	char buf[512];
	snprintf(buf, sizeof buf, "{\"sid\":\"%s\",\"uid\":%lld,\"state\":%d}", pc->sid, (long long)pc->uid, pc->state);
	return jstr(env, buf);
}

JNIEXPORT jint JNICALL Java_com_sl_SLService_native_1commID(JNIEnv *env, jobject thiz)
{
	return ((Service *)get_ctx(env, thiz))->commid;
}

JNIEXPORT jint JNICALL Java_com_sl_SLService_native_1myState(JNIEnv *env, jobject thiz)
{
	return ((Service *)get_ctx(env, thiz))->state;
}

JNIEXPORT jlong JNICALL Java_com_sl_SLService_native_1myUID(JNIEnv *env, jobject thiz)
{
	return ((Service *)get_ctx(env, thiz))->uid;
}

/* ---------------------------------------------------------------- requests and push */

#define LGN 10
#define REQ 20

/* SLUserManager, SLPush and SLStorageMgr: a Poster on the WeakReference they hand in. */
static void requester_setup(JNIEnv *env, jobject thiz, jobject weak_this)
{
	Poster *p = calloc(1, sizeof(Poster));
	poster_init(env, p, thiz, weak_this);
	set_ctx(env, thiz, p);
}

static void requester_release(JNIEnv *env, jobject thiz)
{
	Poster *p = get_ctx(env, thiz);
	if (p == NULL) return;
	poster_free(env, p);
	free(p);
	set_ctx(env, thiz, NULL);
}

int request(JNIEnv *env, jobject thiz, jint reqtype, jstring json)
{
	int bad = blank(env, json);
	post(env, get_ctx(env, thiz), REQ, reqtype, bad ? -1 : 0, json);
	return bad ? -1 : 0;
}

JNIEXPORT void JNICALL Java_com_sl_usermgr_SLUserManager_native_1setup(JNIEnv *env, jobject thiz, jobject weak_this)
{
	requester_setup(env, thiz, weak_this);
}

JNIEXPORT void JNICALL Java_com_sl_usermgr_SLUserManager_native_1release(JNIEnv *env, jobject thiz)
{
	requester_release(env, thiz);
}

JNIEXPORT jint JNICALL Java_com_sl_usermgr_SLUserManager_native_1login(JNIEnv *env, jobject thiz, jstring sid, jstring passwd)
{
	post(env, get_ctx(env, thiz), LGN, (blank(env, sid) || blank(env, passwd)) ? -1 : 0, 0, NULL);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_sl_usermgr_SLUserManager_native_1logout(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_sl_usermgr_SLUserManager_native_1req(JNIEnv *env, jobject thiz, jint reqtype, jstring json)
{
	return request(env, thiz, reqtype, json);
}

static void sources_incoming_data(JNIEnv *env, jstring json);

/* A response goes to the started SLService as ON_MESSAGE and to every connected SLDataSource. */
JNIEXPORT jint JNICALL Java_com_sl_usermgr_SLUserManager_native_1res(JNIEnv *env, jobject thiz, jint restype, jstring json)
{
	if (g_service && g_service->started) post(env, &g_service->p, ON_MESSAGE, restype, 0, json);
	sources_incoming_data(env, json);
	return 0;
}

JNIEXPORT void JNICALL Java_com_sl_storage_SLStorageMgr_native_1setup(JNIEnv *env, jobject thiz, jobject weak_this)
{
	requester_setup(env, thiz, weak_this);
}

JNIEXPORT void JNICALL Java_com_sl_storage_SLStorageMgr_native_1release(JNIEnv *env, jobject thiz)
{
	requester_release(env, thiz);
}

JNIEXPORT jint JNICALL Java_com_sl_storage_SLStorageMgr_native_1req(JNIEnv *env, jobject thiz, jint reqtype, jstring json)
{
	return request(env, thiz, reqtype, json);
}

jobject sl_push_receiver;

JNIEXPORT void JNICALL Java_com_sl_push_SLPush_native_1setup(JNIEnv *env, jobject thiz, jobject weak_this)
{
	requester_setup(env, thiz, weak_this);
}

JNIEXPORT void JNICALL Java_com_sl_push_SLPush_native_1release(JNIEnv *env, jobject thiz)
{
	requester_release(env, thiz);
}

/* Also pushes the JSON to the push service, with its "alert" string as the alert. */
JNIEXPORT jint JNICALL Java_com_sl_push_SLPush_native_1req(JNIEnv *env, jobject thiz, jint reqtype, jstring json)
{
	int r = request(env, thiz, reqtype, json);
	if (r < 0 || sl_push_receiver == NULL) return r;
	jclass cls = (*env)->FindClass(env, "org/json/JSONObject");
	jobject obj = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V"), json);
	jstring alert = NULL;
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env); /* not JSON: no alert */
	} else {
		jstring key = jstr(env, "alert"), none = jstr(env, "");
		alert = (*env)->CallObjectMethod(env, obj, (*env)->GetMethodID(env, cls, "optString",
				"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;"), key, none);
	}
	if (alert == NULL) alert = jstr(env, "");
	(*env)->CallVoidMethod(env, sl_push_receiver, method(env, sl_push_receiver, "__onMessage",
			"(Ljava/lang/String;Ljava/lang/String;)V"), alert, json);
	return 0;
}

/* ---------------------------------------------------------------- channels */

typedef struct {
	jlong session; /* a device's channel: its session id; 0 for an app's */
	char *sid, *uname, *passwd, *ip;
	jlong uid;
	int by_ip, port;
	int reqtype, chno, mask, vstype;
} Channel;

#define MASK_VIDEO 1
#define MASK_AUDIO 2

JNIEXPORT void JNICALL Java_com_sl_SLChannel_native_1setup(JNIEnv *env, jobject thiz, jlong sessionID)
{
	Channel *c = calloc(1, sizeof(Channel));
	c->session = sessionID;
	set_ctx(env, thiz, c);
}

JNIEXPORT void JNICALL Java_com_sl_SLChannel_native_1release(JNIEnv *env, jobject thiz)
{
	Channel *c = get_ctx(env, thiz);
	if (c == NULL) return;
	free(c->sid); free(c->uname); free(c->passwd); free(c->ip);
	free(c);
	set_ctx(env, thiz, NULL);
}

static void set_login(JNIEnv *env, Channel *c, jstring uname, jstring passwd)
{
	setstr(&c->uname, env, uname);
	setstr(&c->passwd, env, passwd);
}

JNIEXPORT jint JNICALL Java_com_sl_SLChannel_native_1setParams(JNIEnv *env, jobject thiz,
		jstring sid, jlong uid, jstring uname, jstring passwd)
{
	Channel *c = get_ctx(env, thiz);
	if (blank(env, sid)) return -1;
	setstr(&c->sid, env, sid);
	c->uid = uid;
	c->by_ip = 0;
	set_login(env, c, uname, passwd);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_sl_SLChannel_native_1setParams2(JNIEnv *env, jobject thiz,
		jstring ip, jint port, jstring uname, jstring passwd)
{
	Channel *c = get_ctx(env, thiz);
	if (port <= 0) return -1;
	setstr(&c->ip, env, ip);
	c->port = port;
	c->by_ip = 1;
	set_login(env, c, uname, passwd);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_sl_SLChannel_native_1setRequest(JNIEnv *env, jobject thiz,
		jint type, jint channelNum, jint streamMask, jint videoStreamType)
{
	Channel *c = get_ctx(env, thiz);
	if (channelNum < 0) return -1;
	c->reqtype = type;
	c->chno = channelNum;
	c->mask = streamMask;
	c->vstype = videoStreamType;
	return 0;
}

/* ---------------------------------------------------------------- data sources */

/* SLDataSource and SLPlaybackDataSource events */
#define SRC_RECONNECTING 10
#define SRC_CONNECTED 20
#define SRC_AUTH 30
#define SRC_RATE 40
#define SRC_DISCONNECTED 50
#define SRC_INFO 60

enum { LIVE, PLAYBACK, OSS };
#define REQ_PLAYBACK 2 /* the request type a playback source sends */
#define RECORDING_SECONDS 60

struct Player;

typedef struct Source {
	int kind;
	Poster p;           /* none for OSS */
	Channel *chan;      /* none for OSS */
	char *file;         /* PLAYBACK and OSS */
	int start_ts;
	int connected;
	struct Player *player;
	struct Source *next; /* in g_sources while connected */
} Source;

static Source *g_sources;

static void source_connect(Source *s, int on)
{
	Source **ps = &g_sources;
	while (*ps && *ps != s) ps = &(*ps)->next;
	if (*ps) *ps = s->next;
	s->connected = on;
	if (on) {
		s->next = g_sources;
		g_sources = s;
	}
}

static void source_post_connected(JNIEnv *env, Source *s)
{
	Channel *c = s->chan;
	if (c->by_ip)
		post_str(env, &s->p, SRC_CONNECTED, 1, c->port, c->ip);
	else
		post_str(env, &s->p, SRC_CONNECTED, 0, 0, g_device ? g_device->ip : "");
}

static void sources_network_changed(JNIEnv *env, int nettype)
{
	for (Source *s = g_sources; s; s = s->next) {
		post(env, &s->p, SRC_RECONNECTING, 0, 0, NULL);
		if (nettype) source_post_connected(env, s);
	}
}

static void sources_incoming_data(JNIEnv *env, jstring json)
{
	if (json == NULL) return;
	const char *c = (*env)->GetStringUTFChars(env, json, NULL);
	jsize n = (jsize)strlen(c);
	jbyteArray bytes = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *)c);
	(*env)->ReleaseStringUTFChars(env, json, c);
	for (Source *s = g_sources; s; s = s->next) {
		if (s->kind == LIVE)
			(*env)->CallVoidMethod(env, s->p.ref, method(env, s->p.ref, "__incomingData", "([B)V"), bytes);
	}
	(*env)->DeleteLocalRef(env, bytes);
}

static Source *source_setup(JNIEnv *env, jobject thiz, int kind, jlong chan)
{
	Source *s = calloc(1, sizeof(Source));
	s->kind = kind;
	s->chan = (Channel *)(intptr_t)chan;
	if (kind != OSS) poster_init(env, &s->p, thiz, thiz);
	set_ctx(env, thiz, s);
	return s;
}

static void source_release(JNIEnv *env, jobject thiz);
static jint source_set_player(JNIEnv *env, jobject thiz, jlong player);

JNIEXPORT void JNICALL Java_com_sl_media_SLDataSource_native_1setup(JNIEnv *env, jobject thiz, jlong context)
{
	source_setup(env, thiz, LIVE, context);
}

JNIEXPORT void JNICALL Java_com_sl_media_SLDataSource_native_1release(JNIEnv *env, jobject thiz)
{
	source_release(env, thiz);
}

JNIEXPORT jint JNICALL Java_com_sl_media_SLDataSource_native_1setPlayerDataSource(JNIEnv *env, jobject thiz, jlong player)
{
	return source_set_player(env, thiz, player);
}

/* A playback asks the device for the recording of channel chno, video and audio. */
JNIEXPORT void JNICALL Java_com_sl_media_SLPlaybackDataSource_native_1setup(JNIEnv *env, jobject thiz,
		jlong context, jstring file, jint chno, jint start_ts)
{
	Source *s = source_setup(env, thiz, PLAYBACK, context);
	s->file = dupstr(env, file);
	s->start_ts = start_ts;
	s->chan->reqtype = REQ_PLAYBACK;
	s->chan->chno = chno;
	s->chan->mask = MASK_VIDEO | MASK_AUDIO;
}

JNIEXPORT void JNICALL Java_com_sl_media_SLPlaybackDataSource_native_1release(JNIEnv *env, jobject thiz)
{
	source_release(env, thiz);
}

JNIEXPORT jint JNICALL Java_com_sl_media_SLPlaybackDataSource_native_1setPlayerDataSource(JNIEnv *env, jobject thiz, jlong player)
{
	return source_set_player(env, thiz, player);
}

JNIEXPORT void JNICALL Java_com_sl_media_SLOSSDataSource_native_1setup(JNIEnv *env, jobject thiz,
		jstring file, jint storageType, jint startTs)
{
	Source *s = source_setup(env, thiz, OSS, 0);
	s->file = dupstr(env, file);
	s->start_ts = startTs;
}

JNIEXPORT void JNICALL Java_com_sl_media_SLOSSDataSource_native_1release(JNIEnv *env, jobject thiz)
{
	source_release(env, thiz);
}

JNIEXPORT jint JNICALL Java_com_sl_media_SLOSSDataSource_native_1setPlayerDataSource(JNIEnv *env, jobject thiz, jlong player)
{
	return source_set_player(env, thiz, player);
}

/* ---------------------------------------------------------------- renderer */

typedef struct {
	Poster p;
	int width, height;
	struct Player *player;
} Renderer;

JNIEXPORT void JNICALL Java_com_sl_media_MViewRenderer_native_1setup(JNIEnv *env, jobject thiz)
{
	Renderer *r = calloc(1, sizeof(Renderer));
	poster_init(env, &r->p, thiz, thiz);
	set_ctx(env, thiz, r);
}

JNIEXPORT jint JNICALL Java_com_sl_media_MViewRenderer_native_1lockRender(JNIEnv *env, jobject thiz)
{
	return get_ctx(env, thiz) ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_sl_media_MViewRenderer_native_1unlockRender(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT jint JNICALL Java_com_sl_media_MViewRenderer_getVideoWidth(JNIEnv *env, jobject thiz)
{
	Renderer *r = get_ctx(env, thiz);
	return r ? r->width : 0;
}

JNIEXPORT jint JNICALL Java_com_sl_media_MViewRenderer_getVideoHeight(JNIEnv *env, jobject thiz)
{
	Renderer *r = get_ctx(env, thiz);
	return r ? r->height : 0;
}

/* ---------------------------------------------------------------- capture */

typedef struct {
	int width, height, fps, kbps;
	struct Player *player;
} Capture;

/* ---------------------------------------------------------------- player */

#define MEDIA_PREPARED 1
#define MEDIA_PLAYBACK_COMPLETE 2
#define MEDIA_SET_VIDEO_SIZE 5
#define MEDIA_ERROR 100
#define FRAME_COLOUR 0xFF0000FF /* the plain frame the stand-in paints: blue */

enum { CTRL_PAUSE = 1, CTRL_RESUME, CTRL_SEEK };

typedef struct Player {
	Poster p;
	Source *source;
	Renderer *renderer;
	Capture *capture;
	jlong session; /* open session on g_device, 0 for none */
	int opened;    /* MASK_ bits opened in that session */
	int chno, vstype;
	int prepared, playing, paused, call_ok;
	int width, height, downstream;
	int start, duration, pos;
} Player;

static jint source_set_player(JNIEnv *env, jobject thiz, jlong player)
{
	Source *s = get_ctx(env, thiz);
	Player *p = (Player *)(intptr_t)player;
	s->player = p;
	p->source = s;
	return 0;
}

static void source_release(JNIEnv *env, jobject thiz)
{
	Source *s = get_ctx(env, thiz);
	if (s == NULL) return;
	source_connect(s, 0);
	if (s->player) s->player->source = NULL;
	if (s->kind != OSS) poster_free(env, &s->p);
	free(s->file);
	free(s);
	set_ctx(env, thiz, NULL);
}

JNIEXPORT jint JNICALL Java_com_sl_media_MViewRenderer_native_1setPlayerRenderer(JNIEnv *env, jobject thiz, jlong player)
{
	Renderer *r = get_ctx(env, thiz);
	Player *p = (Player *)(intptr_t)player;
	r->player = p;
	p->renderer = r;
	return 0;
}

JNIEXPORT void JNICALL Java_com_sl_media_MViewRenderer_native_1release(JNIEnv *env, jobject thiz)
{
	Renderer *r = get_ctx(env, thiz);
	if (r == NULL) return;
	if (r->player) r->player->renderer = NULL;
	poster_free(env, &r->p);
	free(r);
	set_ctx(env, thiz, NULL);
}

static void player_error(JNIEnv *env, Player *p)
{
	post(env, &p->p, MEDIA_ERROR, 1, -1, NULL);
}

/* Closes what the session opened on the device, then the session itself. */
static void close_session(JNIEnv *env, Player *p)
{
	if (p->session == 0) return;
	if (g_device) {
		jobject dev = g_device->p.ref;
		if (p->opened & MASK_VIDEO)
			(*env)->CallVoidMethod(env, dev, method(env, dev, "__onVideoClose", "(II)V"), p->chno, p->vstype);
		if (p->opened & MASK_AUDIO)
			(*env)->CallVoidMethod(env, dev, method(env, dev, "__onAudioClose", "(I)V"), p->chno);
		(*env)->CallVoidMethod(env, dev, method(env, dev, "__outgoingSession", "(J)V"), p->session);
	}
	p->session = 0;
	p->opened = 0;
}

/*
 * Opens a session on the registered device for the source's channel: 0 when it is open, else
 * -1 after the source and the device have been told.
 */
static int open_session(JNIEnv *env, Player *p, Source *s)
{
	Channel *c = s->chan;
	Service *d = g_device;
	if (d == NULL || (!c->by_ip && strcmp(nz(c->sid), d->sid) != 0)) {
		post(env, &s->p, SRC_DISCONNECTED, -1, 0, NULL);
		return -1;
	}
	jobject dev = d->p.ref;
	jstring sid = jstr(env, d->sid), passwd = jstr(env, c->passwd), token = jstr(env, c->uname);
	int ok = strcmp(nz(c->passwd), nz(d->passwd)) == 0;
	if (ok) {
		p->session = ++g_next_id;
		ok = answer(env, (*env)->CallIntMethod(env, dev, method(env, dev, "__incomingSession",
				"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;JI)I"),
				sid, passwd, token, p->session, c->reqtype)) >= 0;
	}
	if (!ok) {
		close_session(env, p);
		source_post_connected(env, s);
		post(env, &s->p, SRC_AUTH, -1, 0, NULL);
		return -1;
	}
	p->chno = c->chno;
	p->vstype = c->vstype;
	if (c->mask & MASK_VIDEO) {
		jobject fmt = new_object(env, "com/sl/prot/SLAVFormat$SLVideoFormat");
		ok = (*env)->CallBooleanMethod(env, dev, method(env, dev, "__hasVideoPermission",
				"(Ljava/lang/String;II)Z"), token, c->chno, c->vstype)
			&& answer(env, (*env)->CallIntMethod(env, dev, method(env, dev, "__onVideoOpen",
				"(JIILcom/sl/prot/SLAVFormat$SLVideoFormat;)I"), p->session, c->chno, c->vstype, fmt)) >= 0;
		if (!ok) goto refused;
		p->opened |= MASK_VIDEO;
		p->width = int_field(env, fmt, "width");
		p->height = int_field(env, fmt, "height");
	}
	if (c->mask & MASK_AUDIO) {
		jobject fmt = new_object(env, "com/sl/prot/SLAVFormat$SLAudioFormat");
		ok = (*env)->CallBooleanMethod(env, dev, method(env, dev, "__hasAudioPermission",
				"(Ljava/lang/String;I)Z"), token, c->chno)
			&& answer(env, (*env)->CallIntMethod(env, dev, method(env, dev, "__onAudioOpen",
				"(JILcom/sl/prot/SLAVFormat$SLAudioFormat;)I"), p->session, c->chno, fmt)) >= 0;
		if (!ok) goto refused;
		p->opened |= MASK_AUDIO;
	}
	source_post_connected(env, s);
	post(env, &s->p, SRC_AUTH, 0, 0, NULL);
	char info[512];
	snprintf(info, sizeof info, "{\"sid\":\"%s\",\"channelCount\":%d,\"audioCount\":%d,\"videoStreamTypes\":%d}",
			d->sid, d->channels, d->audios, d->vstypes);
	post_str(env, &s->p, SRC_INFO, 0, 0, info);
	source_connect(s, 1);
	return 0;
refused:
	close_session(env, p);
	return -1;
}

JNIEXPORT void JNICALL Java_com_sl_media_MediaPlayer_native_1setup(JNIEnv *env, jobject thiz, jobject weak_this)
{
	Player *p = calloc(1, sizeof(Player));
	poster_init(env, &p->p, thiz, weak_this);
	set_ctx(env, thiz, p);
}

JNIEXPORT void JNICALL Java_com_sl_media_MediaPlayer_native_1release(JNIEnv *env, jobject thiz)
{
	Player *p = get_ctx(env, thiz);
	if (p == NULL) return;
	close_session(env, p);
	if (p->source) p->source->player = NULL;
	if (p->renderer) p->renderer->player = NULL;
	if (p->capture) p->capture->player = NULL;
	poster_free(env, &p->p);
	free(p);
	set_ctx(env, thiz, NULL);
}

JNIEXPORT void JNICALL Java_com_sl_media_MediaPlayer_prepare(JNIEnv *env, jobject thiz)
{
	Player *p = get_ctx(env, thiz);
	Source *s = p->source;
	p->prepared = p->playing = p->paused = 0;
	close_session(env, p);
	if (s == NULL) {
		player_error(env, p);
		return;
	}
	if (s->kind == OSS) {
		if (empty(s->file)) {
			player_error(env, p);
			return;
		}
		jobject fmt = new_object(env, "com/sl/prot/SLAVFormat$SLVideoFormat");
		p->width = int_field(env, fmt, "width");
		p->height = int_field(env, fmt, "height");
	} else if ((s->kind == PLAYBACK && (empty(s->file) || s->chan->chno < 0)) || open_session(env, p, s) < 0) {
		player_error(env, p);
		return;
	}
	p->start = p->pos = s->kind == LIVE ? 0 : s->start_ts;
	p->duration = s->kind == LIVE ? 0 : RECORDING_SECONDS;
	p->prepared = 1;
	post(env, &p->p, MEDIA_PREPARED, 0, 0, NULL);
	post(env, &p->p, MEDIA_SET_VIDEO_SIZE, p->width, p->height, NULL);
	if (p->renderer) {
		p->renderer->width = p->width;
		p->renderer->height = p->height;
		jobject r = p->renderer->p.ref;
		(*env)->CallObjectMethod(env, r, method(env, r, "prepareBitmap", "(II)Landroid/graphics/Bitmap;"),
				p->width, p->height);
	}
}

static void post_rate(JNIEnv *env, Player *p)
{
	if (p->source == NULL || p->source->kind == OSS) return;
	int up = (p->capture && p->call_ok) ? p->capture->kbps : 0;
	post(env, &p->source->p, SRC_RATE, up, p->downstream, NULL);
}

/* Paints the prepared bitmap one plain colour, has it drawn and reports the data rate. */
JNIEXPORT void JNICALL Java_com_sl_media_MediaPlayer_native_1start(JNIEnv *env, jobject thiz)
{
	Player *p = get_ctx(env, thiz);
	if (!p->prepared) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "start before prepare");
		return;
	}
	Source *s = p->source;
	p->playing = 1;
	p->paused = 0;
	p->call_ok = 0;
	if (p->capture && s && s->kind == LIVE) {
		Channel *c = s->chan;
		p->call_ok = answer(env, (*env)->CallIntMethod(env, s->p.ref, method(env, s->p.ref, "__onVideoCallReq",
				"(IIILcom/sl/prot/SLAVFormat;)I"), c->chno, c->mask, c->vstype, new_object(env, "com/sl/prot/SLAVFormat"))) >= 0;
	}
	if (p->renderer) {
		jobject r = p->renderer->p.ref;
		jclass rc = (*env)->GetObjectClass(env, r);
		jobject bitmap = (*env)->GetObjectField(env, r, (*env)->GetFieldID(env, rc, "mCanvasBitmap", "Landroid/graphics/Bitmap;"));
		if (bitmap) {
			(*env)->CallVoidMethod(env, bitmap, method(env, bitmap, "eraseColor", "(I)V"), (jint)FRAME_COLOUR);
			(*env)->CallVoidMethod(env, r, method(env, r, "postRender", "(Landroid/graphics/Bitmap;)V"), bitmap);
		}
	}
	p->downstream = p->width * p->height * 16 / 1000; /* kbit of one RGB_565 frame */
	post_rate(env, p);
}

JNIEXPORT void JNICALL Java_com_sl_media_MediaPlayer_native_1stop(JNIEnv *env, jobject thiz)
{
	Player *p = get_ctx(env, thiz);
	p->prepared = p->playing = p->paused = 0;
	close_session(env, p);
	if (p->source && p->source->connected) {
		source_connect(p->source, 0);
		post(env, &p->source->p, SRC_DISCONNECTED, 0, 0, NULL);
	}
}

JNIEXPORT void JNICALL Java_com_sl_media_MediaPlayer_native_1reset(JNIEnv *env, jobject thiz)
{
	Java_com_sl_media_MediaPlayer_native_1stop(env, thiz);
}

JNIEXPORT jboolean JNICALL Java_com_sl_media_MediaPlayer_isPlaying(JNIEnv *env, jobject thiz)
{
	Player *p = get_ctx(env, thiz);
	return p->playing && !p->paused;
}

/* An SLDataSource also answers each playback control through __onPlaybackCtrlRes. */
static int ctrl_result(JNIEnv *env, Player *p, int cmd, int result)
{
	Source *s = p->source;
	if (s && s->kind == LIVE)
		(*env)->CallVoidMethod(env, s->p.ref, method(env, s->p.ref, "__onPlaybackCtrlRes", "(II)V"), cmd, result);
	return result;
}

JNIEXPORT void JNICALL Java_com_sl_media_MediaPlayer_native_1seekTo(JNIEnv *env, jobject thiz, jint pos)
{
	Player *p = get_ctx(env, thiz);
	p->pos = pos;
	if (p->duration > 0 && pos >= p->start + p->duration) {
		p->pos = p->start + p->duration;
		p->playing = 0;
		post(env, &p->p, MEDIA_PLAYBACK_COMPLETE, 0, 0, NULL);
	}
	ctrl_result(env, p, CTRL_SEEK, 0);
}

JNIEXPORT jint JNICALL Java_com_sl_media_MediaPlayer_native_1getStartPosition(JNIEnv *env, jobject thiz)
{
	return ((Player *)get_ctx(env, thiz))->start;
}

JNIEXPORT jint JNICALL Java_com_sl_media_MediaPlayer_native_1getCurrentPosition(JNIEnv *env, jobject thiz)
{
	return ((Player *)get_ctx(env, thiz))->pos;
}

JNIEXPORT jint JNICALL Java_com_sl_media_MediaPlayer_native_1getDuration(JNIEnv *env, jobject thiz)
{
	return ((Player *)get_ctx(env, thiz))->duration;
}

JNIEXPORT jint JNICALL Java_com_sl_media_MediaPlayer_native_1pause(JNIEnv *env, jobject thiz)
{
	Player *p = get_ctx(env, thiz);
	if (!p->playing || p->paused) return ctrl_result(env, p, CTRL_PAUSE, -1);
	p->paused = 1;
	return ctrl_result(env, p, CTRL_PAUSE, 0);
}

JNIEXPORT jint JNICALL Java_com_sl_media_MediaPlayer_native_1resume(JNIEnv *env, jobject thiz)
{
	Player *p = get_ctx(env, thiz);
	if (!p->paused) return ctrl_result(env, p, CTRL_RESUME, -1);
	p->paused = 0;
	return ctrl_result(env, p, CTRL_RESUME, 0);
}

/* ---------------------------------------------------------------- AndroidCaptureSource */

JNIEXPORT void JNICALL Java_com_sl_media_AndroidCaptureSource_native_1setup(JNIEnv *env, jobject thiz,
		jobject shared_context, jboolean isScreencast, jlong renderer_ref)
{
	set_ctx(env, thiz, calloc(1, sizeof(Capture)));
}

JNIEXPORT void JNICALL Java_com_sl_media_AndroidCaptureSource_native_1release(JNIEnv *env, jobject thiz)
{
	Capture *c = get_ctx(env, thiz);
	if (c == NULL) return;
	if (c->player) c->player->capture = NULL;
	free(c);
	set_ctx(env, thiz, NULL);
}

JNIEXPORT void JNICALL Java_com_sl_media_AndroidCaptureSource_native_1initVideoCapturer(JNIEnv *env, jobject thiz,
		jobject capturer, jobject context, jobject observer)
{
	(*env)->CallVoidMethod(env, capturer, method(env, capturer, "initialize",
			"(Landroid/content/Context;Lorg/webrtc/VideoCapturer$CapturerObserver;)V"), context, observer);
}

JNIEXPORT void JNICALL Java_com_sl_media_AndroidCaptureSource_native_1setPlayerCaptureSource(JNIEnv *env, jobject thiz, jlong player)
{
	Capture *c = get_ctx(env, thiz);
	Player *p = (Player *)(intptr_t)player;
	c->player = p;
	p->capture = c;
}

static void set_encoder(Capture *c, int width, int height, int fps, int kbps)
{
	c->width = width;
	c->height = height;
	c->fps = fps;
	c->kbps = kbps;
}

JNIEXPORT void JNICALL Java_com_sl_media_AndroidCaptureSource_nativeEncoderReconfig(JNIEnv *env, jobject thiz,
		jint width, jint height, jint fps, jint kbps)
{
	set_encoder(get_ctx(env, thiz), width, height, fps, kbps);
}

JNIEXPORT void JNICALL Java_com_sl_media_AndroidCaptureSource_nativeCapturerStarted(JNIEnv *env, jobject thiz,
		jboolean success, jint width, jint height, jint fps, jint kbps)
{
	if (success) set_encoder(get_ctx(env, thiz), width, height, fps, kbps);
}

JNIEXPORT void JNICALL Java_com_sl_media_AndroidCaptureSource_nativeCapturerStopped(JNIEnv *env, jobject thiz)
{
}

/* A frame is sent while the player plays a video call the device accepted. */
static void send_frame(JNIEnv *env, jobject thiz)
{
	Capture *c = get_ctx(env, thiz);
	if (c->player && c->player->playing && c->player->call_ok) post_rate(env, c->player);
}

JNIEXPORT void JNICALL Java_com_sl_media_AndroidCaptureSource_nativeOnByteBufferFrameCaptured(JNIEnv *env, jobject thiz,
		jbyteArray data, jint length, jint width, jint height, jint rotation, jlong timeStamp)
{
	send_frame(env, thiz);
}

JNIEXPORT void JNICALL Java_com_sl_media_AndroidCaptureSource_nativeOnTextureFrameCaptured(JNIEnv *env, jobject thiz,
		jint width, jint height, jint oesTextureId, jfloatArray transformMatrix, jint rotation, jlong timestamp)
{
	send_frame(env, thiz);
}
