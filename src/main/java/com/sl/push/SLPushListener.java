/*
 * Callback base for SLPush responses; onResponse defaults to doing nothing.
 */
package com.sl.push;

public abstract class SLPushListener
{
    public void onResponse(int reqtype, int result, String jsondata){}
}
