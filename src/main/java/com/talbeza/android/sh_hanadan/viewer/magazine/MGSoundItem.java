/*
 * Mutable holder for one sound's path, volume, start and end times, and playing state.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

public class MGSoundItem {

    public String path;

    public int volume = 1;
    
    public int startTime = 0;
    
    public int endTime = 0;

    public boolean isPlaying = false;
}
