/*
 * Static bridge to native code. When native code calls onRendererProcessStartup, it lists the
 * app's files/fonts directory, keeps files whose lower-cased names end in .ttf, .otf or .enc, and
 * registers each with the native side, marking .enc files as encrypted. It then installs the
 * external typeface provider. If the directory is missing or holds no matching file, nothing is
 * registered and the provider is not installed.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileFilter;

import jp.welvimex.chromium.base.ContextUtils;

public class Mars {
    
    public static boolean initialized;
    
    public static native void nativeInit();
    
    public static native void nativeRegisterCustomFont(String path, boolean contentEncrypted);
    
    public static native void nativeSetExternalTypefaceProvider();
    
    @SuppressWarnings("unused")
    @UsedByNative
    private static void onRendererProcessStartup() {
        
        // Register the custom fonts stored under the app's files/fonts directory
        String fontsDir = ContextUtils.getApplicationContext().getFilesDir().getAbsolutePath() + "/fonts";
        
        File[] list = new File(fontsDir).listFiles(new FileFilter() {
            
            @Override
            public boolean accept(@NonNull File file) {
                
                // Plain or encrypted font files only
                String name = file.getName().toLowerCase();
                return name.endsWith(".ttf") || name.endsWith(".otf") || name.endsWith(".enc");
            }
        });
        if (list != null && list.length >= 1) {
            
            for (File file : list) {
                
                boolean contentEncrypted = false;
                String name = file.getName().toLowerCase();
                if (name.endsWith(".enc")) {
                    
                    contentEncrypted = true;
                }
                nativeRegisterCustomFont(file.getAbsolutePath(), contentEncrypted);
            }
            nativeSetExternalTypefaceProvider();
        }
    }
}
