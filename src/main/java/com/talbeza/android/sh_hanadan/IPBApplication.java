/*
 * Declares application-wide operations on top of PBContext: starting and clearing a session,
 * reading and setting the user agent, an initialization check and termination.
 */
package com.talbeza.android.sh_hanadan;

public abstract interface IPBApplication
  extends PBContext
{
  public abstract void clearSession();
  
  public abstract String getUserAgent();
  
  public abstract boolean isInitialized();
  
  public abstract void onTerminate();
  
  public abstract void setUserAgent(String userAgent);
  
  public abstract void startSession();
}
