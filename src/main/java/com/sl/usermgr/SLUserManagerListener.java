/*
 * Callback base for SLUserManager events; both methods default to doing nothing.
 */
package com.sl.usermgr;

public abstract class SLUserManagerListener
{
	public void onLogin(int result) {}
    public void onResponse(int reqtype, int result, String jsondata){}
}
