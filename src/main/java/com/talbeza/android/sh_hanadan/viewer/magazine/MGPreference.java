/*
 * Holds viewer display options as public flags, with static constants as fixed settings. Rotation
 * lock is off, while the AmiAmi, page number and Yubi icon options are on.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

public class MGPreference {

    public static final boolean PREFERENCE_USE_SCREEN_ROTATE_LOCK = false; 

    public boolean mUseLandscapeScroll;

    public boolean mShowAmiAmi;
    
    public static final boolean PREFERENCE_USE_SHOW_AMIAMI = true;

    public boolean mShowPageNum;
    
    public static final boolean PREFERENCE_USE_SHOW_PAGE_NUMBER = true;
    
    public boolean mShowYubiIcon;
    
    public static final boolean PREFERENCE_USE_SHOW_YUBI_ICON = true;

    public boolean mScreenRotateLock;
    
}
