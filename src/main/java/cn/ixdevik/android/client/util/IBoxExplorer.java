/*
 * Declares a back action and accessors that return long node and group values.
 */
package cn.ixdevik.android.client.util;

public interface IBoxExplorer {
    
    public boolean back();
    
    public long getGroup();
    
    public long getNode();

}
