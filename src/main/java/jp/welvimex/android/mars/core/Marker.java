/*
 * Immutable value pairing a marker id with a display label and a content colour, each set once in
 * the constructor.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

import jp.welvimex.android.mars.core.setting.ContentColor;

public class Marker {
    
    public final @NonNull String id;
    
    public final @NonNull String label;
    
    public final @NonNull ContentColor color;
    
    public Marker(@NonNull String id, @NonNull String label, @NonNull ContentColor color) {
        
        super();
        
        this.id = id;
        this.label = label;
        this.color = color;
    }
}
