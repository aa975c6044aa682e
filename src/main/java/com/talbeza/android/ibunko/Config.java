/*
 * Keeps the app's settings as one shared Hashtable that is written to and read from a file with
 * Java object serialization. getInstance builds the single instance on first use: it sets the file
 * path, loads the saved table or falls back to an empty one, and ensures the IsSmartPhone flag.
 * load also reads a file that holds an older Config class by copying its entries. Readers use the
 * typed getters, writers use putIfChanged, and nothing reaches disk until save is called.
 * getInstance, save and clear all lock on Config.class, so they do not run at the same time.
 */
package com.talbeza.android.ibunko;

import android.util.Log;

import com.talbeza.android.sh_hanadan.common.SLIM;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

public class Config extends Hashtable<Object, Object> {
    /**
     * Saved files are read back only while this value matches the one written, so changing it
     * makes existing files unreadable.
     */
    private static final long serialVersionUID = 1;
    /**
     * The field is volatile so that the unlocked null check in getInstance never sees a half-built
     * instance.
     */
    public static volatile Config instance;
    /**
     * This is null until getInstance first runs, and load, save and clear all depend on it, so
     * getInstance has to come first.
     */
    public static String filePath;

    public static Config getInstance() {
        if (instance == null) {
            synchronized (Config.class) {
                if (instance == null) {
                    filePath = SLIM.dataDir + "config.plist";
                    Config config = load();
                    if (config == null) {
                        instance = new Config();
                    } else {
                        instance = config;
                    }
                    // This entry is kept only in memory here. Because the boxed true is the cached
                    // Boolean.TRUE, the reference check in putIfChanged skips the put when the
                    // loaded table already holds it.
                    instance.putIfChanged("IsSmartPhone", true);
                }
            }
        }
        return instance;
    }

    /**
     * Returns the saved Config, or null when the file is missing or unreadable or a close fails,
     * and the caller then uses an empty table. If the file holds another class, it reads the file
     * a second time and converts it.
     */
    public static Config load() {
        Config cfg = null;
        ObjectInputStream pobjectInputStream = null;
        FileInputStream pfileInputStream = null;
        BufferedInputStream pbufferedInputStream = null;
        boolean needOldConfigLoad = false;
        boolean isSuccess = true;
        try {
            pfileInputStream = new FileInputStream(filePath);
            pbufferedInputStream = new BufferedInputStream(pfileInputStream);
            pobjectInputStream = new ObjectInputStream(pbufferedInputStream);
            // When the file holds an object of another class, this cast throws ClassCastException,
            // and that starts the second read below.
            cfg = (Config) pobjectInputStream.readObject();
        } catch (FileNotFoundException e) {
            // No saved config; the caller creates a new one
        } catch (ClassCastException e2) {
            // The file holds a config of the old viewer class
            needOldConfigLoad = true;
            Log.w("PUBLIS", "Config#initConfig() load old Config because Config is not found");
        } catch (Exception e3) {
            Log.w("PUBLIS", "Config#initConfig() invalid Config file");
        } finally {
            if (pobjectInputStream != null) {
                try {
                    pobjectInputStream.close();
                } catch (IOException e4) {
                    e4.printStackTrace();
                    isSuccess = false;
                }
            }
            if (pbufferedInputStream != null) {
                try {
                    pbufferedInputStream.close();
                } catch (IOException e5) {
                    e5.printStackTrace();
                    isSuccess = false;
                }
            }
            if (pfileInputStream != null) {
                try {
                    pfileInputStream.close();
                } catch (IOException e6) {
                    e6.printStackTrace();
                    isSuccess = false;
                }
            }
        }
        // Only a class mismatch goes on to the conversion below. Every other outcome returns the
        // first result, which is null if any stream failed to close.
        if (!needOldConfigLoad) {
            if (!isSuccess) {
                return null;
            }
            return cfg;
        }
        ObjectInputStream oldObjectInputStream = null;
        FileInputStream oldFileInputStream = null;
        BufferedInputStream oldBufferedInputStream = null;
        Config convertedCfg = null;
        isSuccess = true;
        try {
            // The file is opened again because the first stream has already used up the object.
            oldFileInputStream = new FileInputStream(filePath);
            oldBufferedInputStream = new BufferedInputStream(oldFileInputStream);
            oldObjectInputStream = new ObjectInputStream(oldBufferedInputStream);
            convertedCfg = new Config();
            // Entries are copied into a new Config, so the rest of the code only ever sees this
            // class. Any failure while reading or casting gives null.
            convertedCfg.putAll((com.talbeza.android.sh_hanadan.viewer.common.Config) oldObjectInputStream.readObject());
        } catch (Exception e7) {
            convertedCfg = null;
            Log.w("PUBLIS", "Config#initConfig() generate Config because old Config is not found");
        } finally {
            if (oldObjectInputStream != null) {
                try {
                    oldObjectInputStream.close();
                } catch (IOException e8) {
                    e8.printStackTrace();
                    isSuccess = false;
                }
            }
            if (oldBufferedInputStream != null) {
                try {
                    oldBufferedInputStream.close();
                } catch (IOException e9) {
                    e9.printStackTrace();
                    isSuccess = false;
                }
            }
            if (oldFileInputStream != null) {
                try {
                    oldFileInputStream.close();
                } catch (IOException e10) {
                    e10.printStackTrace();
                    isSuccess = false;
                }
            }
        }
        if (!isSuccess) {
            return null;
        }
        return convertedCfg;
    }

    /**
     * Hashtable rejects a null key by throwing NullPointerException, and that is caught here, so a
     * null key gives the default. Hashtable cannot hold null values, so a null from get always
     * means the key is absent.
     */
    public Object getWithDefault(String key, Object defaultValue) {
        Object value;
        try {
            value = get(key);
        } catch (NullPointerException e) {
            value = null;
        }
        return value == null ? defaultValue : value;
    }

    /**
     * A stored value that is not a Boolean gives false rather than the default. If defaultValue is
     * null and the key is absent, the unboxing throws NullPointerException, which this catch does
     * not handle.
     */
    public boolean getBoolean(String key, Boolean defaultValue) {
        try {
            return (Boolean) getWithDefault(key, defaultValue);
        } catch (ClassCastException e) {
            return false;
        }
    }

    /**
     * A stored value that is not an Integer gives null instead of the default.
     */
    public Integer getInteger(String key, Integer defaultValue) {
        try {
            return (Integer) getWithDefault(key, defaultValue);
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * The comparison is by reference, so an equal value held in a different object is still stored
     * and returns true. Null keys and values are refused because Hashtable would throw on them.
     * The change stays in memory until save runs.
     */
    public boolean putIfChanged(String key, Object obj) {
        Object old;
        if (key == null || obj == null) {
            return false;
        }
        try {
            old = get(key);
        } catch (NullPointerException e) {
            old = null;
        }
        if (old == obj) {
            return false;
        }
        put(key, obj);
        return true;
    }

    /**
     * Serializes the whole table to filePath while holding the class lock, and returns false on
     * any I/O or close failure. Opening the stream truncates the old file first. A value that
     * cannot be serialized fails with an IOException and ends on the false path.
     */
    public boolean save() {
        ObjectOutputStream objectOutputStream = null;
        FileOutputStream fileOutputStream = null;
        boolean isSuccess = true;
        synchronized (Config.class) {
            try {
                fileOutputStream = new FileOutputStream(filePath);
                objectOutputStream = new ObjectOutputStream(fileOutputStream);
                objectOutputStream.writeObject(this);
                objectOutputStream.flush();
                if (objectOutputStream != null) {
                    try {
                        objectOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        isSuccess = false;
                    }
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        isSuccess = false;
                    }
                }
            } catch (FileNotFoundException ie) {
                ie.printStackTrace();
                Log.e("PUBLIS", "Config#PWrite() " + ie.getClass() + ":" + (ie.getMessage() != null ? ie.getMessage() : ""));
                isSuccess = false;
                // Clearing the singleton makes the next getInstance reload the table from disk
                // instead of reusing this object.
                instance = null;
                if (objectOutputStream != null) {
                    try {
                        objectOutputStream.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                        isSuccess = false;
                    }
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                        isSuccess = false;
                    }
                }
            } catch (IOException ie2) {
                ie2.printStackTrace();
                Log.e("PUBLIS", "Config#PWrite() " + ie2.getClass() + ":" + (ie2.getMessage() != null ? ie2.getMessage() : ""));
                isSuccess = false;
                if (objectOutputStream != null) {
                    try {
                        objectOutputStream.close();
                    } catch (IOException e3) {
                        e3.printStackTrace();
                        isSuccess = false;
                    }
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e3) {
                        e3.printStackTrace();
                        isSuccess = false;
                    }
                }
            } catch (Throwable th) {
                // This branch catches unchecked errors, such as a null filePath, and only closes
                // the streams before the error is thrown again.
                if (objectOutputStream != null) {
                    try {
                        objectOutputStream.close();
                    } catch (IOException ie3) {
                        ie3.printStackTrace();
                        isSuccess = false;
                    }
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException ie4) {
                        ie4.printStackTrace();
                        isSuccess = false;
                    }
                }
                throw th;
            }
        }
        return isSuccess;
    }

    @Override // java.util.Hashtable
    public void clear() {
        synchronized (Config.class) {
            super.clear();
            new File(filePath).delete();
        }
    }
}
