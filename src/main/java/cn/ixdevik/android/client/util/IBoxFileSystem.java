package cn.ixdevik.android.client.util;

public interface IBoxFileSystem {
    
    public int cutNode(long group, long parent, int count);
    
    public int copyNode(long group, long parent, int count);
    
    public int pasteNode(long group, long parent, int count);
    
    public int refresh();
    
    public int getNode(long group, long node, boolean cache);
    
    public int deleteNode(long group, long parent, int count);
    
    public int putNode(long group, long parent, String path);
    
    public int renameNode(long group, long parent, int isfile, String name);
    
    public int newNode(long group, long parent, String name);

}
