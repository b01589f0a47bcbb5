/*
 * Process-wide push service backed by the slp_push native library, which the static block loads
 * when the class is first initialized. Calls follow the order init, start, optional stop, then
 * release. init records the Application and creates an SLNetManager. start launches native work
 * and registers that manager for connectivity broadcasts, and NetworkListenerImpl forwards network
 * changes to native. Native code posts connect, disconnect and response events through
 * postEventFromNative onto EventHandler, which calls the SLPushServiceListener on the looper
 * thread. glock guards the singleton and the mInited and mStarted flags.
 */
package com.sl.push;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sl.SLNetManager;

public final class SLPushService
{
    static
    {
        System.loadLibrary("slp_push");
    }

    //------------------------------------------------
    // constructor

    private static byte[] glock = new byte[0];
    private static SLPushService instance = null;

    /**
     * Lazily creates the single instance under glock; after release() a call here builds a new,
     * uninitialized one.
     */
    public static SLPushService getInstance()
    {
        synchronized (glock)
        {
            if (instance == null)
            {
                instance = new SLPushService();
            }
        }
        return instance;
    }

    //------------------------------------------------
    // SLPushService

    private long        mNativeContext;
    private EventHandler mEventHandler = null;
    private Application mContext = null;
    private SLNetManager netmgr = null;
    private boolean mInited = false;
    private boolean mStarted = false;

    private SLPushService()
    {
        // Events go to the constructing thread's looper if it has one, else to the main looper;
        // with no handler, postEventFromNative drops every event.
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
        native_setup();
    }

    /**
     * Only the first call per instance does work; later calls return 0 without touching native
     * code. The network type, local IP and SSID are read from the new SLNetManager outside the
     * lock and passed to native_init with netclass 0, and native_init's result is returned.
     */
    public int init(Application context)
    {
        synchronized (glock)
        {
            if (mInited) return 0;
            mContext = context;
            mInited = true;
            netmgr = new SLNetManager(context,new NetworkListenerImpl());
        }
        int nettype = netmgr.getNetType();
        String localIP = netmgr.getLocalIP();
        String localSSID = netmgr.getSSID();
        return native_init(nettype,0,localIP,localSSID);
    }

    /**
     * Returns -1 before init and 0 if already started; otherwise it returns native_start's result.
     * mStarted is set before native_start and is not reset by that result, so a second start
     * returns 0 until stop runs.
     */
    public int start(int appOrdev,String sid,String passwd)
    {
        synchronized (glock)
        {
            if (!mInited) return -1;
            if(mStarted) return 0;
            mStarted = true;
        }

        int rs = native_start(appOrdev,sid,passwd);
        if(netmgr!=null && mContext!=null)
        {
            // Connectivity broadcasts go to netmgr only after start. NetworkListenerImpl then
            // forwards changes to native.
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(netmgr,filter);
        }
        return rs;
    }

    /** 停止服务 */
    public void stop()
    {
        // _stop requires glock, so stop takes it here; calling stop before start does nothing.
        synchronized (glock)
        {
            _stop();
        }
    }

    /** 停止服务 <无锁调用> */
    private void _stop()
    {
        // The caller must hold glock. This does nothing unless started. The receiver is
        // unregistered before native_stop; netmgr stays for the next start.
        if (!mStarted) return;
        mStarted = false;
        if(netmgr!=null && mContext!=null)
        {
            mContext.unregisterReceiver(instance.netmgr);
        }
        native_stop();
    }

    /**
     * The listener is cleared first, so no handler event reaches it during teardown. _stop then
     * unregisters the receiver and stops native work while instance still points at this object,
     * after which native_release runs and queued messages are dropped. A later getInstance needs
     * init and start again, because mInited and mStarted belong to the new instance.
     */
    public static void release()
    {
        synchronized (glock)
        {
            if (instance != null)
            {
                instance.mSLPushServiceListener = null;
                instance._stop();
                instance.native_release();
                if (instance.mEventHandler != null)
                {
                    instance.mEventHandler.removeCallbacksAndMessages(null);
                }
                instance = null;
            }
        }
    }

    public long myUID()
    {
        return native_myUID();
    }

    public int request(int reqtype,String jsondata)
    {
        return native_req(reqtype,jsondata);
    }

    //-----------------------------------------------------------------
    //native method -- jni

    /** <初始化> */
    private native void     native_setup();
    /** <释放> */
    private native void     native_release();
    /** <准备> */
    private native int      native_init(int nettype,int netclass,String localIP,String localSSID);
    /** <启动> */
    private native int      native_start(int appOrdev,String sid,String passwd);
    /** <停止> */
    private native void     native_stop();
    /**<my uid> */
    private native long     native_myUID();
    /** <request> */
    private native int      native_req(int reqtype, String jsondata);
    /** <网络已经改变> */
    private native void    native_networkChanged(int nettype,int netclass,String localIP,String localSSID);


    //-----------------------------------------------------------------
    //cb for jni

    private static void postEventFromNative(Object obj_ref,int what,int arg1,int arg2,Object obj)
    {
        // obj_ref is cast straight to SLPushService rather than unwrapped from a WeakReference; a
        // null reference or a missing handler drops the event.
        SLPushService service = (SLPushService)obj_ref;
        if (service!= null && service.mEventHandler != null)
        {
            Message m =service.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            service.mEventHandler.sendMessage(m);
        }
    }

    //-----------------------------------------------------------------
    // Event

    /** 网络状态改变监听器的实现类 */
    private class NetworkListenerImpl implements SLNetManager.SLNetworkListener
    {
        @Override
        public void onNetworkChanged(int nettype, int netclass, String ip, String ssid)
        {
            // Network changes from SLNetManager go straight to native on the reporting thread,
            // with no handler or lock in between.
            native_networkChanged(nettype,netclass,ip,ssid);
        }
    }

    private final static int    PUSHSVC_CONNECTED       	= 10;
    private final static int    PUSHSVC_DISCONNECTED    	= 11;
    private final static int    PUSHSVC_REQ                 = 20;

    private static class EventHandler extends Handler
    {
        private SLPushService service;

        public EventHandler(SLPushService service, Looper looper)
        {
            super(looper);
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Every message is dropped while mNativeContext is zero.
            if(service.mNativeContext== 0) return;

            switch (msg.what)
            {
                case PUSHSVC_CONNECTED:
                {
                    if (service.mSLPushServiceListener != null) service.mSLPushServiceListener.onConnected();
                    break;
                }
                case PUSHSVC_DISCONNECTED:
                {
                    // arg1 carries the disconnect error code.
                    if (service.mSLPushServiceListener != null) service.mSLPushServiceListener.onDisconnected(msg.arg1);
                    break;
                }
                case PUSHSVC_REQ:
                {
                    // arg1 is the request type and arg2 the result; a null obj reaches the
                    // listener as the string "null".
                    if(service.mSLPushServiceListener!=null) service.mSLPushServiceListener.onResponse(msg.arg1,msg.arg2,""+msg.obj);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /** 消息检测回调 */
	private void __onMessage(String alert, String msg)
    {
        // Unlike the handler events, this calls onMessage directly on whatever thread invokes it.
        if(mSLPushServiceListener!=null) mSLPushServiceListener.onMessage(alert,msg);
    }

    public void setStateListener(SLPushServiceListener l)
    {
        mSLPushServiceListener = l;
    }

    private SLPushServiceListener mSLPushServiceListener = null;
}
