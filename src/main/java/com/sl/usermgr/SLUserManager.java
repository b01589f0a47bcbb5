/*
 * Java side of a native user-management channel, kept as a process-wide singleton. get() creates
 * the instance, which picks a Looper for its EventHandler and passes native_setup a WeakReference
 * to itself. login, logout, request and response each pass their arguments to one native call and
 * return its int result unchanged. Native code reports back through postEventFromNative. The
 * handler turns USERMGR_LGN into onLogin and USERMGR_REQ into onResponse on the looper thread.
 * release() clears the listener, frees native state and drops queued messages.
 */
package com.sl.usermgr;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public final class SLUserManager
{
	/** 登录服务 */
	private final static int	USERMGR_LGN         = 10;
	/** 客户端从服务器接收数据 */
	private final static int    USERMGR_REQ	    = 20;

	/* ------------------------- JNI ------------------------- */

    private long        mNativeContext;
    private EventHandler mEventHandler = null;
    private SLUserManagerListener mListener = null;

    /** 初始化 */
    private native void     native_setup(Object weak_this);
    /** 释放资源 */
    private native void     native_release();
    private native int      native_login(String sid,String passwd);
    private native int      native_logout();
    private native int      native_req(int reqtype,String jsondata);
    private native int      native_res(int restype,String jsondata);

    /**
     * Static entry point for native events. obj_ref is the WeakReference given to native_setup, so
     * an event is dropped once the manager has been collected or when it has no handler.
     */
    private static void postEventFromNative(Object obj_ref,int what,int arg1,int arg2,Object obj)
    {
        if(obj_ref == null) return;

        WeakReference<SLUserManager> wref = (WeakReference<SLUserManager>)obj_ref ;
        SLUserManager mgr = wref.get();
        if (mgr != null && mgr.mEventHandler != null)
        {
            Message m =mgr.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            mgr.mEventHandler.sendMessage(m);
        }
    }

    private SLUserManager()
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
        native_setup(new WeakReference<SLUserManager>(this));
    }

    public void setSLUserManagerListener(SLUserManagerListener l)
    {
        mListener = l;
    }

    /** 登录服务 */
    public int login(String sid,String passwd)
    {
        return native_login(sid,passwd);
    }

    /** 登出服务 */
    public int logout()
    {
        return native_logout();
    }

    /** 服务请求 */
    public int request(int reqtype,String jsondata)
    {
        return native_req(reqtype,jsondata);
    }

    public int response(int restype,String jsondata)
    {
        return native_res(restype,jsondata);
    }

    private static class EventHandler extends Handler
    {
        private SLUserManager mgr = null;

        public EventHandler(SLUserManager mgr, Looper looper)
        {
            super(looper);
            this.mgr = mgr;
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Every message is ignored while mNativeContext is zero.
            if(mgr.mNativeContext == 0) return;

            switch (msg.what)
            {
                case USERMGR_LGN:
                    // Only arg1 is used, as the login result; arg2 and obj are ignored for this
                    // event.
                    if(mgr.mListener!=null) mgr.mListener.onLogin(msg.arg1);
                    break;

                case USERMGR_REQ:
                {
                    // arg1 is passed as reqtype and arg2 as result; the string concatenation turns
                    // a null obj into "null".
                    if(mgr.mListener!=null) mgr.mListener.onResponse(msg.arg1,msg.arg2,""+msg.obj);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /*--------------------*/

    private static byte[] glock = new byte[0];
    private static SLUserManager instance = null;

    public static SLUserManager get()
    {
        synchronized (glock)
        {
            if (instance == null)
            {
                instance = new SLUserManager();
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
            // again.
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
