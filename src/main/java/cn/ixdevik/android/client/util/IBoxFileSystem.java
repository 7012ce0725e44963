/*
 * Declares operations on a node addressed by a long node and group pair, namely cut, copy, paste,
 * fetch, delete, put, rename and create, each returning an int; refresh takes no arguments.
 */
package cn.ixdevik.android.client.util;

public interface IBoxFileSystem {
    
    public int cutNode(long node, long group, int flag);
    
    public int copyNode(long node, long group, int flag);
    
    public int pasteNode(long node, long group, int flag);
    
    public int refresh();
    
    public int getNode(long node, long group, boolean force);
    
    public int deleteNode(long node, long group, int flag);
    
    public int putNode(long node, long group, String path);
    
    public int renameNode(long node, long group, int flag, String name);
    
    public int newNode(long parent, long group, String name);

}
