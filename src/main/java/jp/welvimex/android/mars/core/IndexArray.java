/*
 * Index buffer that is filled with setIndex, uploaded, bound and destroyed.
 */
package jp.welvimex.android.mars.core;

public interface IndexArray {
    
    int size();
    
    void setIndex(int pos, int index);
    
    void upload();
    
    void bind();
    
    void destroy();
}
