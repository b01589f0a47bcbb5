/* Stand-in for the native layer of com.sl (see README): what libslp_push.so uses of libsl.so. */
#include <jni.h>

/* What postEventFromNative is handed (the object or its WeakReference) and the class it is on. */
typedef struct {
	jobject ref;
	jclass cls;
} Poster;

/* A null or empty string. */
int blank(JNIEnv *env, jstring s);
void *get_ctx(JNIEnv *env, jobject thiz);
void set_ctx(JNIEnv *env, jobject thiz, void *ctx);
void poster_init(JNIEnv *env, Poster *p, jobject thiz, jobject ref);
void poster_free(JNIEnv *env, Poster *p);
void post(JNIEnv *env, Poster *p, int what, int arg1, int arg2, jobject obj);
/* For a context that starts with its Poster: REQ echoes the JSON, with result 0, or -1 for an
 * empty one; the call returns that result. */
int request(JNIEnv *env, jobject thiz, jint reqtype, jstring json);

/* The started, connected SLPushService, which SLPush.request pushes to; libslp_push sets it. */
extern jobject sl_push_receiver;
