package com.talbeza.android.sh_hanadan.browsefile;

/**
 * Overrides no run(), so start() ends the thread at once without doing any work.
 */
public class FtpConnection extends Thread {

    public FtpConnection() {

    }
}

/* vim: set expandtab ts=4 sw=4: */
