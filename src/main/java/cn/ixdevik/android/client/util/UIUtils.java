/*
 * Static helpers used across the client: platform version checks, human-readable sizes, MIME type
 * detection, and mapping of MIME types and type flags to drawables. It also holds SHA-256 and MD5
 * hashing, dp/px conversion, server result codes mapped to string resources, and recursive size
 * and cleanup of directories. getFlagType builds on getMimeType, which falls back to getExtension.
 * The flags it yields feed getFlagTypeResourceID.
 */
package cn.ixdevik.android.client.util;

import android.content.Context;
import android.os.Build;
import android.webkit.MimeTypeMap;

import cn.ixdevik.android.client.R;
import cn.ixdevik.android.client.provider.BoxContract;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;

public class UIUtils {

    /**
     * Numeric result codes; code2StringID turns them into message strings. The values are not
     * contiguous: 7 to 10, 27 to 49 and 51 to 99 have no constant.
     */
    public interface ServerInfo {
    	
        public static final int OK                                 = 0;
        public static final int USER_NOT_EXISTS                    = 1;
        public static final int USER_ALREADY_EXISTS                = 2;
        public static final int PWD_ERROR                          = 3;
        public static final int EMAIL_ALREADY_EXISTS               = 4;
        public static final int CONNECT_SRV_FAILED                 = 5;
        public static final int RECV_PKG_ERROR                     = 6;
        public static final int CLIENT_ID_ERROR                    = 11;
        public static final int DIR_NOT_EXISTS                     = 12;
        public static final int DIR_HAD_DELETED                    = 13; 
        public static final int DIR_NOT_BELONGTO_USER              = 14; 
        public static final int BRANCH_NOT_BELONGTO_USER           = 15;
        public static final int BASE_VER_ERROR                     = 16; 
        public static final int CONFIRM_VERSION_ERROR              = 17; 
        public static final int FILE_NOT_UPLOAD                    = 18;
        public static final int CLIENT_NOT_UPLOAD                  = 19; 
        public static final int FILE_NOT_BELONGTO_USER             = 20;
        public static final int FILE_NOT_UPDATE                    = 21; 
        public static final int NO_FILE                            = 22; 
        public static final int MOVE_DIR_ERROR                     = 23;
        public static final int RENAME_ROOT_DIR                    = 24; 
        public static final int PARENT_DIR_NOT_EXISTS              = 25; 
        public static final int PARENT_DIR_HAD_DELETED             = 26; 
        public static final int DATA_ERROR                         = 50;
        public static final int SYS_ERROR                          = 100; 
    }

    public static boolean isHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isICS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isTablet(Context context) {
    	// Returns false on every device, so isHoneycombTablet and isICSTablet are false as well.
    	return false;
    }

    public static boolean isHoneycombTablet(Context context) {
        // The non-short-circuit & evaluates both operands; with booleans the result is the same as
        // with &&.
        return isHoneycomb() & isTablet(context);
    }

    public static boolean isICSTablet(Context context) {
        return isICS() & isTablet(context);
    }
    
    public static File getDatabasePath(String name) {
    	// Database files go under the application's index path rather than Android's default
    	// database directory.
    	File indexPath = BoxApplication.getIndexPath();
    	
    	return new File(indexPath, name);
    }
    
    
    /**
     * Decimal units (1000 per step); formatSize(long, int) uses binary units (1024 per step).
     */
    public static String [] formatSizeKilo(long size, int iAfterDot) {
    	return formatSize(size, iAfterDot, 1000f);
    }

    public static String [] formatSize(long size, int iAfterDot) {
        return formatSize(size, iAfterDot, 1024f);
    }
    
    /**
     * Returns a pair of a formatted number and a unit. For example, 1536 with kilo 1024 and one
     * decimal divides once to 1.5, so c is 1, and the result is {"1.5", "KB"}. Zero and negative
     * sizes never enter the loop and stay in bytes.
     */
    public static String [] formatSize(long size, int iAfterDot, final float kilo) {

    	float fSize = size;
        final String  units[] = {"bytes", "KB", "MB", "GB", "TB", "PB"};
        
        int c = 0;
        
        while(fSize >= kilo) {
        	
        	fSize /= kilo;
        	c++;
        	
        }

        // "#" digits are optional, so trailing zeros are dropped: 2048 with two decimals gives
        // "2". DecimalFormat rounds half-even by default, so 2.5 with no decimals prints "2".
        String formater = "###0";
        
        if(iAfterDot != 0) {
        	
        	formater = formater + ".";
        	
        	for(int i = 0; i < iAfterDot; ++i) {
        		
        		formater = formater + "#";
        		
        	}
        	
        }
        
        DecimalFormat df = new DecimalFormat(formater);
        
        String units_size[] = {df.format(fSize), units[c]};
        
        return units_size;
    }

    /**
     * Takes the text after the last dot, so "a.tar.gz" gives "gz". A name with no dot, or one
     * ending in a dot, gives "". A dot in a directory part, as in "dir.v1/file", gives "v1/file".
     */
    public static String getExtension(String uri) {
        if (uri == null) {
            return null;
        }

        int dot = uri.lastIndexOf(".");
        return dot >= 0 ? uri.substring(dot).substring(1) : "";
    }

    /**
     * Tries three sources in order: the JDK's name-based guess, Android's extension map, and
     * finally application/octet-stream. Any non-null input therefore yields a non-null type.
     */
    public static String getMimeType(String uri) {
        String mimeType = null;

        if (uri == null)
            return mimeType;

        try {
            // Any exception from the guess is swallowed, and the extension lookup below then takes
            // over.
            mimeType = HttpURLConnection.guessContentTypeFromName(uri);
        } catch (Exception e) {

        }

        if (mimeType == null) {
            String extension = getExtension(uri);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(extension);
        }

        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }

        return mimeType;
    }
    
    /**
     * Substring tests run in order and the first match wins. For example,
     * "application/vnd.ms-excel" reaches the excel icon, and "text/plain" only reaches the text
     * icon because no earlier word appears in it. Null, empty or unmatched types keep the generic
     * file icon.
     */
    public static int getMineTypeResourceID(String mimeType) {
        
        int resourceID = R.drawable.ic_type_file;

        if(mimeType == null || mimeType.length() == 0) {
            return resourceID;
        }

        if(mimeType.contains("video")) {
            resourceID = R.drawable.ic_type_film;
        } else if(mimeType.contains("image")) {
            resourceID = R.drawable.ic_type_picture;
        } else if(mimeType.contains("audio")) {
            resourceID = R.drawable.ic_type_sound;
        } else if(mimeType.contains("word")) {
            resourceID = R.drawable.ic_type_word;
        } else if(mimeType.contains("powerpoint")) {
            resourceID = R.drawable.ic_type_powerpoint;
        } else if(mimeType.contains("excel")) {
            resourceID = R.drawable.ic_type_excel;
        } else if(mimeType.contains("pdf")) {
            resourceID = R.drawable.ic_type_acrobat;
        } else if(mimeType.contains("zip")) {
            resourceID = R.drawable.ic_type_compressed;
        } else if(mimeType.contains("text")) {
            resourceID = R.drawable.ic_type_text;
        }

        return resourceID;
    }

    /**
     * Sets at most one of the image, media or document flags, tested in that order. A null or
     * empty path, or any other type, gives 0.
     */
    public static int getFlagType(String path) {

        int flag = 0;

        if (path == null || path.length() == 0)
            return 0;

        String mimeType = getMimeType(path);

        if(mimeType.contains("image")) {

            flag |= BoxContract.Flags.TYPE_IMAGE;

        } else if(mimeType.contains("video") || mimeType.contains("audio")) {

            flag |= BoxContract.Flags.TYPE_MEDIA;

        } else if(mimeType.contains("pdf") || mimeType.contains("word") || mimeType.contains("excel") || mimeType.contains("powerpoint")) {

            flag |= BoxContract.Flags.TYPE_DOCUMENT;

        }

        return flag;
    }

    /**
     * Only the image and media bits are tested, image first. A document flag, or any other value,
     * gets the generic file icon.
     */
    public static int getFlagTypeResourceID(int flagType) {
        int resourceID = R.drawable.ic_type_file;

        if((flagType & BoxContract.Flags.TYPE_IMAGE) != 0) {

            resourceID = R.drawable.ic_type_picture;

        } else if((flagType & BoxContract.Flags.TYPE_MEDIA) != 0) {

            resourceID = R.drawable.ic_type_film;

        }

        return resourceID;
    }
    
    /**
     * Returns the 32-byte SHA-256 digest of the UTF-8 bytes of text. If the algorithm or charset
     * is missing, it returns null. text must not be null, because that NullPointerException is not
     * caught.
     */
    public static byte [] sha256sum(String text) {

    	MessageDigest digest = null;
    	byte [] hash = null;
    	
		try {
			
			digest = MessageDigest.getInstance("SHA-256");
			hash = digest.digest(text.getBytes("UTF-8"));
			
		} catch (NoSuchAlgorithmException e) {
		
			e.printStackTrace();
		
		} catch (UnsupportedEncodingException e) {
			
			e.printStackTrace();
		
		}
		    	
    	return hash;
    }

    /**
     * Same pattern as sha256sum, giving a 16-byte MD5 digest or null.
     */
    public static byte [] md5sum(String text) {

        MessageDigest digest = null;
        byte [] hash = null;

        try {

            digest = MessageDigest.getInstance("MD5");
            hash = digest.digest(text.getBytes("UTF-8"));

        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();

        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();

        }

        return hash;
    }
    
	public static int dip2px(Context context, float dipValue) { 
        final float scale = context.getResources().getDisplayMetrics().density; 
        // Adding 0.5 before the cast rounds non-negative results to the nearest pixel: 3 dip at
        // density 1.5 gives 4.5 + 0.5 = 5. The cast truncates toward zero, so negative values
        // round differently.
        return (int)(dipValue * scale + 0.5f); 
	} 

	public static int px2dip(Context context, float pxValue) { 
        final float scale = context.getResources().getDisplayMetrics().density; 
        return (int)(pxValue / scale + 0.5f); 
	} 
	
	/**
	 * Codes with no case, such as 7, fall back to server_info_unknown. OK maps to
	 * server_info_not_resporse.
	 */
	public static int code2StringID(int code) {
		
		int ret = R.string.server_info_unknown;
		
		switch(code) {
		case ServerInfo.OK:
			ret= R.string.server_info_not_resporse;
			break;
			//user info
		case ServerInfo.USER_NOT_EXISTS:
			ret= R.string.server_info_user_not_exists;    
			break;
		case ServerInfo.USER_ALREADY_EXISTS:
			ret= R.string.server_info_user_already_exists;
			break;
		case ServerInfo.PWD_ERROR:
			ret= R.string.server_info_pwd_error;    
			break;
		case ServerInfo.EMAIL_ALREADY_EXISTS:
			ret= R.string.server_info_email_already_exists;    
			break;
			//server info
		case ServerInfo.RECV_PKG_ERROR:
			ret= R.string.server_info_recv_pkg_error;    
			break;
		case ServerInfo.CLIENT_ID_ERROR:
			ret= R.string.server_info_client_id_error;    
			break;
			//dir info
		case ServerInfo.DIR_NOT_EXISTS:
			ret= R.string.server_info_dir_not_exists; 
			break;
		case ServerInfo.DIR_HAD_DELETED:
			ret= R.string.server_info_dir_had_deleted; 
			break;
		case ServerInfo.DIR_NOT_BELONGTO_USER:
			ret= R.string.server_info_dir_not_belongto_user;
			break;
		case ServerInfo.BRANCH_NOT_BELONGTO_USER:
			ret= R.string.server_info_branch_not_belongto_user;  
			break;
		case ServerInfo.BASE_VER_ERROR:
			ret= R.string.server_info_base_ver_error;
			break;
		case ServerInfo.CONFIRM_VERSION_ERROR:
			ret= R.string.server_info_confirm_version_error;
			break;
		case ServerInfo.MOVE_DIR_ERROR:
			ret= R.string.server_info_move_dir_error;
			break;
		case ServerInfo.RENAME_ROOT_DIR:
			ret= R.string.server_info_rename_root_dir;
			break;
		case ServerInfo.PARENT_DIR_NOT_EXISTS:
			ret= R.string.server_info_parent_dir_not_exists;
			break;
		case ServerInfo.PARENT_DIR_HAD_DELETED:
			ret= R.string.server_info_parent_dir_had_deleted;  
			break;		
			//file info
		case ServerInfo.FILE_NOT_UPLOAD:
			ret= R.string.server_info_file_not_upload; 
			break;
		case ServerInfo.FILE_NOT_BELONGTO_USER:
			ret= R.string.server_info_file_not_belongto_user;   
			break;
		case ServerInfo.FILE_NOT_UPDATE:
			ret= R.string.server_info_file_not_update;
			break;
		case ServerInfo.NO_FILE:
			ret= R.string.server_info_no_file;
			break;
		case ServerInfo.CLIENT_NOT_UPLOAD:
			ret= R.string.server_info_client_not_upload; 
			break;
			//程序自定义
		case ServerInfo.CONNECT_SRV_FAILED:
			ret= R.string.server_info_connect_srv_failed;    
			break;
		case ServerInfo.SYS_ERROR:
			ret= R.string.server_info_sys_error;
			break;
		case ServerInfo.DATA_ERROR:
			ret= R.string.server_info_data_error;    
			break;
		}
		
		return ret;
	}

    /**
     * Adds up the lengths of files at every depth, plus the length reported for each subdirectory
     * entry itself. Null, a non-directory, or an unreadable listing gives 0.
     */
    public static long calcDirectorySize(File directory) {
        long result = 0;

        if(directory == null || !directory.isDirectory()) {
            return result;
        }

        File [] fileList = directory.listFiles();
        if(fileList == null) {
            return result;
        }

        for(File file : fileList) {
            if(file.isFile()) {
                result += file.length();
            } else if(file.isDirectory()) {
                result += file.length();
                result += calcDirectorySize(file);
            }
        }

        return result;
    }

    /**
     * Empties the directory but keeps the directory itself. Subdirectories are emptied first so
     * that their own delete can succeed; the results of delete are ignored.
     */
    public static void cleanDirectory(File directory) {

        if(directory == null || !directory.isDirectory()) {
            return;
        }

        File [] fileList = directory.listFiles();
        if(fileList == null) {
            return;
        }

        for(File file : fileList) {
            if(file.isFile()) {
                file.delete();
            } else if(file.isDirectory()) {
                cleanDirectory(file);
                file.delete();
            }
        }
    }
}
