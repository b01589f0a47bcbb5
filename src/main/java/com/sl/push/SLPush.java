/*
 * Java side of a native request channel, kept as a process-wide singleton. get() creates the
 * instance, which picks a Looper for its EventHandler and passes native_setup a WeakReference to
 * itself. request() hands a type and a JSON string to native_req. Native code reports back through
 * postEventFromNative, which queues a Message on that handler, and the handler delivers PUSH_REQ
 * events to the listener on the looper thread. release() clears the listener, frees native state
 * and drops queued messages.
 */
package com.sl.push;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public final class SLPush
{
	/* protocol */

	/** 客户端从服务器接收数据 */
	private final static int    PUSH_REQ	    = 20;

	/* ------------------------- JNI ------------------------- */

    private long        mNativeContext;
    private EventHandler mEventHandler = null;
    private SLPushListener mListener = null;

    /** 初始化 */
    private native void     native_setup(Object weak_this);
    /** 释放资源 */
    private native void     native_release();
    private native int      native_req(int reqtype,String jsondata);

    /**
     * Static entry point for native events. obj_ref is the WeakReference given to native_setup, so
     * an event is dropped once the SLPush has been collected or when it has no handler; what,
     * arg1, arg2 and obj are copied into the Message unchanged.
     */
    private static void postEventFromNative(Object obj_ref,int what,int arg1,int arg2,Object obj)
    {
        if(obj_ref == null) return;

        WeakReference<SLPush> wref = (WeakReference<SLPush>)obj_ref ;
        SLPush push = wref.get();
        if (push != null && push.mEventHandler != null)
        {
            Message m =push.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            push.mEventHandler.sendMessage(m);
        }
    }

    private SLPush()
    {
        // Events are delivered on the constructing thread's looper if it has one, otherwise on the
        // main looper.
        Looper looper = null;
        if ((looper = Looper.myLooper()) != null)
        {
            mEventHandler = new EventHandler(this, looper);
        }
        else if ((looper = Looper.getMainLooper()) != null)
        {
            mEventHandler = new EventHandler(this, looper);
        }
        else
        {
            mEventHandler = null;
        }
        native_setup(new WeakReference<SLPush>(this));
    }

    public void setSLPushListener(SLPushListener l)
    {
        mListener = l;
    }


    /** 服务请求 */
    public int request(int reqtype,String jsondata)
    {
        return native_req(reqtype,jsondata);
    }


    private static class EventHandler extends Handler
    {
        private SLPush push = null;

        public EventHandler(SLPush push, Looper looper)
        {
            super(looper);
            this.push = push;
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Every message is ignored while mNativeContext is zero.
            if(push.mNativeContext == 0) return;

            switch (msg.what)
            {
                case PUSH_REQ:
                {
                    // arg1 is passed as reqtype and arg2 as result; the string concatenation turns
                    // a null obj into "null".
                    if(push.mListener!=null) push.mListener.onResponse(msg.arg1,msg.arg2,""+msg.obj);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /*--------------------*/

    private static byte[] glock = new byte[0];
    private static SLPush instance = null;

    public static SLPush get()
    {
        synchronized (glock)
        {
            if (instance == null)
            {
                instance = new SLPush();
            }
        }
        return instance;
    }

    public static void release()
    {
        synchronized (glock)
        {
            // The listener is cleared before native_release, so messages handled from here on
            // reach no listener. The next get() builds a fresh instance and runs native_setup
            // again, and the old listener is not carried over.
            if(instance!=null){
                instance.mListener = null;
                instance.native_release();
                if (instance.mEventHandler != null)
                {
                    instance.mEventHandler.removeCallbacksAndMessages(null);
                }
                instance = null;
            }
        }
    }
}
