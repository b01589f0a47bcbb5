/*
 * Stand-in for the native push library of com.sl.push.SLPushService (see README):
 * an in-process push server. A started service with a sid and password is connected and receives
 * what SLPush.request pushes (through sl_push_receiver of libsl.so, sl.c, which this links).
 * Everything runs on the calling thread, inside the call.
 */
#include <stdlib.h>

#include "sl.h"

#define CONNECTED 10
#define DISCONNECTED 11

typedef struct {
	Poster p;
	int nettype, started;
	jlong uid;
} PushService;

static jlong g_next_uid = 5000;

/* Connected: posts CONNECTED and takes pushes; else DISCONNECTED with errcode and takes none. */
static void set_online(JNIEnv *env, PushService *s, int online, int errcode)
{
	if (online) {
		sl_push_receiver = s->p.ref;
		post(env, &s->p, CONNECTED, 0, 0, NULL);
	} else {
		if (sl_push_receiver == s->p.ref) sl_push_receiver = NULL;
		post(env, &s->p, DISCONNECTED, errcode, 0, NULL);
	}
}

JNIEXPORT void JNICALL Java_com_sl_push_SLPushService_native_1setup(JNIEnv *env, jobject thiz)
{
	PushService *s = calloc(1, sizeof(PushService));
	poster_init(env, &s->p, thiz, thiz);
	set_ctx(env, thiz, s);
}

JNIEXPORT void JNICALL Java_com_sl_push_SLPushService_native_1release(JNIEnv *env, jobject thiz)
{
	PushService *s = get_ctx(env, thiz);
	if (s == NULL) return;
	if (sl_push_receiver == s->p.ref) sl_push_receiver = NULL;
	poster_free(env, &s->p);
	free(s);
	set_ctx(env, thiz, NULL);
}

JNIEXPORT jint JNICALL Java_com_sl_push_SLPushService_native_1init(JNIEnv *env, jobject thiz,
		jint nettype, jint netclass, jstring localIP, jstring localSSID)
{
	((PushService *)get_ctx(env, thiz))->nettype = nettype;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_sl_push_SLPushService_native_1start(JNIEnv *env, jobject thiz,
		jint appOrdev, jstring sid, jstring passwd)
{
	PushService *s = get_ctx(env, thiz);
	s->started = !blank(env, sid) && !blank(env, passwd);
	if (s->started) s->uid = ++g_next_uid;
	set_online(env, s, s->started, -1);
	return s->started ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_sl_push_SLPushService_native_1stop(JNIEnv *env, jobject thiz)
{
	PushService *s = get_ctx(env, thiz);
	s->started = 0;
	set_online(env, s, 0, 0);
}

JNIEXPORT jlong JNICALL Java_com_sl_push_SLPushService_native_1myUID(JNIEnv *env, jobject thiz)
{
	return ((PushService *)get_ctx(env, thiz))->uid;
}

JNIEXPORT jint JNICALL Java_com_sl_push_SLPushService_native_1req(JNIEnv *env, jobject thiz, jint reqtype, jstring json)
{
	return request(env, thiz, reqtype, json);
}

/* A started service loses its connection with the network and gets it back when it returns. */
JNIEXPORT void JNICALL Java_com_sl_push_SLPushService_native_1networkChanged(JNIEnv *env, jobject thiz,
		jint nettype, jint netclass, jstring localIP, jstring localSSID)
{
	PushService *s = get_ctx(env, thiz);
	int was = s->nettype;
	s->nettype = nettype;
	if (s->started && !was != !nettype) set_online(env, s, nettype != 0, -1);
}
