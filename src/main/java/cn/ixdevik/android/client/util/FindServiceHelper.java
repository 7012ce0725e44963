/*
 * Lazily creates one shared instance on the first getInstance call and returns that same object
 * afterwards.
 */
package cn.ixdevik.android.client.util;

public class FindServiceHelper {
    private static FindServiceHelper sHelper;
    
    private FindServiceHelper(){}
    
    public static FindServiceHelper getInstance(){
        if (sHelper == null)
            sHelper = new FindServiceHelper();
        return sHelper;
    }
    
}
