package org.openintents.filemanager.util;

import java.util.HashMap;
import java.util.Map;

public class MimeTypes {
    
    /*
     * Map of MIME types of extensions
     */
    public Map<String,String> mimeTypeMap;

    /*
     * Create a new MimeTypes object
     */
    public MimeTypes(){
        mimeTypeMap = new HashMap<String,String>();
    }
}
