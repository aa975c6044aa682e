/*
 * A SimpleDateFormat whose format and parse(String) calls take a shared lock, so one instance can
 * be used from several threads, one call at a time.
 */
package com.talbeza.android.util;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

/**
 * thread safe な SimpleDateFormat
 * 
 * 通常の SimpleDateFormat は format, parse を複数スレッドから呼ぶと壊れる
 * ため、ロックで排他する。
 *
 */
public class SimpleDateFormatSafe extends SimpleDateFormat {
    /**
     * The lock is public and reentrant, so a caller can hold it across several calls on this
     * instance without blocking its own thread.
     */
    public final ReentrantLock formatLock = new ReentrantLock();

    public SimpleDateFormatSafe( String format ) {
        super( format );
    }

    @Override
    public StringBuffer format( Date date, StringBuffer sb, FieldPosition pos ) {
        // DateFormat.format(Date) goes through this overload, so plain format calls are locked
        // too.
        formatLock.lock();
        try {
            return super.format( date, sb, pos );
        } finally {
            formatLock.unlock();
        }
    }

    @Override
    public Date parse( String string ) throws ParseException {
        formatLock.lock();
        try {
            return super.parse( string );
        } finally {
            formatLock.unlock();
        }
    }
}
