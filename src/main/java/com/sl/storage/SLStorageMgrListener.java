/*
 * Callback base for SLStorageMgr responses; onResponse defaults to doing nothing.
 */
package com.sl.storage;

public abstract class SLStorageMgrListener
{
    public void onResponse(int reqtype, int result, String jsondata){}
}
