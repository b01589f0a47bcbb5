/*
 * Callback base for SLPushService events; each method defaults to doing nothing.
 */
package com.sl.push;

public abstract class SLPushServiceListener
{
    public void onConnected() {}
    public void onDisconnected(int errcode) {}
    public void onResponse(int reqtype, int result, String jsondata){}

	/** 推送服务检测到的消息 */
    public void onMessage(String alert, String msg) {}
}
