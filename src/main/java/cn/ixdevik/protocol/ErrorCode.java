package cn.ixdevik.protocol;

/**
 * Holder for the ErrCode enum only; it has no state of its own.
 */
public final class ErrorCode {
  /**
   * Prevents instances; every member is static or nested.
   */
  private ErrorCode() {}
  /**
   * Has nothing to register, because this file declares no extensions; any registry passed in is
   * left unchanged.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }
  /**
   * Protobuf enum {@code cn.ixdevik.protocol.ErrCode}
   */
  public enum ErrCode implements com.google.protobuf.Internal.EnumLite {
    /**
     * <code>ERR_OK = 0;</code>
     *
     * <pre>
     *	正常( ok )
     * </pre>
     */
    ERR_OK(0, 0),
    /**
     * <code>ERR_USER_NOT_EXISTS = 1;</code>
     *
     * <pre>
     *	用户不存在( user not exists )
     * </pre>
     */
    ERR_USER_NOT_EXISTS(1, 1),
    /**
     * <code>ERR_USER_ALREADY_EXISTS = 2;</code>
     *
     * <pre>
     *	用户已经存在( user already exists )
     * </pre>
     */
    ERR_USER_ALREADY_EXISTS(2, 2),
    /**
     * <code>ERR_PWD_ERROR = 3;</code>
     *
     * <pre>
     *	密码错误( password error )
     * </pre>
     */
    ERR_PWD_ERROR(3, 3),
    /**
     * <code>ERR_EMAIL_ALREADY_EXISTS = 4;</code>
     *
     * <pre>
     *	 e-mail 已经存在( e-mail already exists )
     * </pre>
     */
    ERR_EMAIL_ALREADY_EXISTS(4, 4),
    /**
     * <code>ERR_CONNECT_SRV_FAILED = 5;</code>
     *
     * <pre>
     *	连接服务器失败( connect to server failed )
     * </pre>
     */
    ERR_CONNECT_SRV_FAILED(5, 5),
    /**
     * <code>ERR_RECV_PKG_ERROR = 6;</code>
     *
     * <pre>
     *    接收数据包出错( received a error package)
     * </pre>
     */
    ERR_RECV_PKG_ERROR(6, 6),
    /**
     * <code>ERR_DATA_ERROR = 50;</code>
     *
     * <pre>
     *	客户端传数据错误( client send a data error )
     * </pre>
     */
    ERR_DATA_ERROR(7, 50),
    /**
     * <code>ERR_SYS_ERROR = 100;</code>
     *
     * <pre>
     *	服务器内部错误( internal server error )
     * </pre>
     */
    ERR_SYS_ERROR(8, 100),
    /**
     * <code>ERR_CLIENT_ID_ERROR = 11;</code>
     *
     * <pre>
     *	客户端id无效( client id is in invalid )
     * </pre>
     */
    ERR_CLIENT_ID_ERROR(9, 11),
    /**
     * <code>ERR_DIR_NOT_EXISTS = 12;</code>
     *
     * <pre>
     *	文件夹不存在( the dir not exist )
     * </pre>
     */
    ERR_DIR_NOT_EXISTS(10, 12),
    /**
     * <code>ERR_DIR_HAD_DELETED = 13;</code>
     *
     * <pre>
     *	文件夹已经标记为删除( the dir had been deleted )
     * </pre>
     */
    ERR_DIR_HAD_DELETED(11, 13),
    /**
     * <code>ERR_DIR_NOT_BELONGTO_USER = 14;</code>
     *
     * <pre>
     *	文件夹不属于用户( the dir does'nt belong to user)
     * </pre>
     */
    ERR_DIR_NOT_BELONGTO_USER(12, 14),
    /**
     * <code>ERR_BRANCH_NOT_BELONGTO_USER = 15;</code>
     *
     * <pre>
     *	目录不属于用户( the branch does'nt belong to user)
     * </pre>
     */
    ERR_BRANCH_NOT_BELONGTO_USER(13, 15),
    /**
     * <code>ERR_BASE_VER_ERROR = 16;</code>
     *
     * <pre>
     *	基础版本错误，与后台记录版本不一致( base version error, is not same with server recorded )
     * </pre>
     */
    ERR_BASE_VER_ERROR(14, 16),
    /**
     * <code>ERR_CONFIRM_VERSION_ERROR = 17;</code>
     *
     * <pre>
     *	确认版本错误，与后台记录版本不一致( confirm version error, is not same with server recorded )
     * </pre>
     */
    ERR_CONFIRM_VERSION_ERROR(15, 17),
    /**
     * <code>ERR_FILE_NOT_UPLOAD = 18;</code>
     *
     * <pre>
     *	文件没有上传（后台校验）( the file had not been uploaded yet )
     * </pre>
     */
    ERR_FILE_NOT_UPLOAD(16, 18),
    /**
     * <code>ERR_CLIENT_NOT_UPLOAD = 19;</code>
     *
     * <pre>
     *	文件没有上传（客户端通知）( the file had not been uploaded yet )
     * </pre>
     */
    ERR_CLIENT_NOT_UPLOAD(17, 19),
    /**
     * <code>ERR_FILE_NOT_BELONGTO_USER = 20;</code>
     *
     * <pre>
     *	文件不属于用户( the file does'nt belong to user)
     * </pre>
     */
    ERR_FILE_NOT_BELONGTO_USER(18, 20),
    /**
     * <code>ERR_FILE_NOT_UPDATE = 21;</code>
     *
     * <pre>
     *	文件没有更新，即当前版本号大于该版本号( the file does'nt update, current version is greater then the update version )
     * </pre>
     */
    ERR_FILE_NOT_UPDATE(19, 21),
    /**
     * <code>ERR_NO_FILE = 22;</code>
     *
     * <pre>
     *	没有文件( no file )
     * </pre>
     */
    ERR_NO_FILE(20, 22),
    /**
     * <code>ERR_MOVE_DIR_ERROR = 23;</code>
     *
     * <pre>
     *	不能把文件夹移到自己名下( the file cannot be move to its child dir)
     * </pre>
     */
    ERR_MOVE_DIR_ERROR(21, 23),
    /**
     * <code>ERR_RENAME_ROOT_DIR = 24;</code>
     *
     * <pre>
     *	不能重命名AllFiles( can not rename AllFiles)
     * </pre>
     */
    ERR_RENAME_ROOT_DIR(22, 24),
    /**
     * <code>ERR_PARENT_DIR_NOT_EXISTS = 25;</code>
     *
     * <pre>
     *	父文件夹不存在( the parent dir not exist )
     * </pre>
     */
    ERR_PARENT_DIR_NOT_EXISTS(23, 25),
    /**
     * <code>ERR_PARENT_DIR_HAD_DELETED = 26;</code>
     *
     * <pre>
     *	父文件夹已经标记为删除( the parent dir had been deleted )
     * </pre>
     */
    ERR_PARENT_DIR_HAD_DELETED(24, 26),
    /**
     * Declaration order does not follow the numbers, so ordinal() and compareTo give no numeric
     * order. A new constant needs a matching case in valueOf and a matching _VALUE constant, or
     * numbers received for it will decode to null.
     */
    ;

    /**
     * <code>ERR_OK = 0;</code>
     *
     * <pre>
     *	正常( ok )
     * </pre>
     */
    public static final int ERR_OK_VALUE = 0;
    /**
     * <code>ERR_USER_NOT_EXISTS = 1;</code>
     *
     * <pre>
     *	用户不存在( user not exists )
     * </pre>
     */
    public static final int ERR_USER_NOT_EXISTS_VALUE = 1;
    /**
     * <code>ERR_USER_ALREADY_EXISTS = 2;</code>
     *
     * <pre>
     *	用户已经存在( user already exists )
     * </pre>
     */
    public static final int ERR_USER_ALREADY_EXISTS_VALUE = 2;
    /**
     * <code>ERR_PWD_ERROR = 3;</code>
     *
     * <pre>
     *	密码错误( password error )
     * </pre>
     */
    public static final int ERR_PWD_ERROR_VALUE = 3;
    /**
     * <code>ERR_EMAIL_ALREADY_EXISTS = 4;</code>
     *
     * <pre>
     *	 e-mail 已经存在( e-mail already exists )
     * </pre>
     */
    public static final int ERR_EMAIL_ALREADY_EXISTS_VALUE = 4;
    /**
     * <code>ERR_CONNECT_SRV_FAILED = 5;</code>
     *
     * <pre>
     *	连接服务器失败( connect to server failed )
     * </pre>
     */
    public static final int ERR_CONNECT_SRV_FAILED_VALUE = 5;
    /**
     * <code>ERR_RECV_PKG_ERROR = 6;</code>
     *
     * <pre>
     *    接收数据包出错( received a error package)
     * </pre>
     */
    public static final int ERR_RECV_PKG_ERROR_VALUE = 6;
    /**
     * <code>ERR_DATA_ERROR = 50;</code>
     *
     * <pre>
     *	客户端传数据错误( client send a data error )
     * </pre>
     */
    public static final int ERR_DATA_ERROR_VALUE = 50;
    /**
     * <code>ERR_SYS_ERROR = 100;</code>
     *
     * <pre>
     *	服务器内部错误( internal server error )
     * </pre>
     */
    public static final int ERR_SYS_ERROR_VALUE = 100;
    /**
     * <code>ERR_CLIENT_ID_ERROR = 11;</code>
     *
     * <pre>
     *	客户端id无效( client id is in invalid )
     * </pre>
     */
    public static final int ERR_CLIENT_ID_ERROR_VALUE = 11;
    /**
     * <code>ERR_DIR_NOT_EXISTS = 12;</code>
     *
     * <pre>
     *	文件夹不存在( the dir not exist )
     * </pre>
     */
    public static final int ERR_DIR_NOT_EXISTS_VALUE = 12;
    /**
     * <code>ERR_DIR_HAD_DELETED = 13;</code>
     *
     * <pre>
     *	文件夹已经标记为删除( the dir had been deleted )
     * </pre>
     */
    public static final int ERR_DIR_HAD_DELETED_VALUE = 13;
    /**
     * <code>ERR_DIR_NOT_BELONGTO_USER = 14;</code>
     *
     * <pre>
     *	文件夹不属于用户( the dir does'nt belong to user)
     * </pre>
     */
    public static final int ERR_DIR_NOT_BELONGTO_USER_VALUE = 14;
    /**
     * <code>ERR_BRANCH_NOT_BELONGTO_USER = 15;</code>
     *
     * <pre>
     *	目录不属于用户( the branch does'nt belong to user)
     * </pre>
     */
    public static final int ERR_BRANCH_NOT_BELONGTO_USER_VALUE = 15;
    /**
     * <code>ERR_BASE_VER_ERROR = 16;</code>
     *
     * <pre>
     *	基础版本错误，与后台记录版本不一致( base version error, is not same with server recorded )
     * </pre>
     */
    public static final int ERR_BASE_VER_ERROR_VALUE = 16;
    /**
     * <code>ERR_CONFIRM_VERSION_ERROR = 17;</code>
     *
     * <pre>
     *	确认版本错误，与后台记录版本不一致( confirm version error, is not same with server recorded )
     * </pre>
     */
    public static final int ERR_CONFIRM_VERSION_ERROR_VALUE = 17;
    /**
     * <code>ERR_FILE_NOT_UPLOAD = 18;</code>
     *
     * <pre>
     *	文件没有上传（后台校验）( the file had not been uploaded yet )
     * </pre>
     */
    public static final int ERR_FILE_NOT_UPLOAD_VALUE = 18;
    /**
     * <code>ERR_CLIENT_NOT_UPLOAD = 19;</code>
     *
     * <pre>
     *	文件没有上传（客户端通知）( the file had not been uploaded yet )
     * </pre>
     */
    public static final int ERR_CLIENT_NOT_UPLOAD_VALUE = 19;
    /**
     * <code>ERR_FILE_NOT_BELONGTO_USER = 20;</code>
     *
     * <pre>
     *	文件不属于用户( the file does'nt belong to user)
     * </pre>
     */
    public static final int ERR_FILE_NOT_BELONGTO_USER_VALUE = 20;
    /**
     * <code>ERR_FILE_NOT_UPDATE = 21;</code>
     *
     * <pre>
     *	文件没有更新，即当前版本号大于该版本号( the file does'nt update, current version is greater then the update version )
     * </pre>
     */
    public static final int ERR_FILE_NOT_UPDATE_VALUE = 21;
    /**
     * <code>ERR_NO_FILE = 22;</code>
     *
     * <pre>
     *	没有文件( no file )
     * </pre>
     */
    public static final int ERR_NO_FILE_VALUE = 22;
    /**
     * <code>ERR_MOVE_DIR_ERROR = 23;</code>
     *
     * <pre>
     *	不能把文件夹移到自己名下( the file cannot be move to its child dir)
     * </pre>
     */
    public static final int ERR_MOVE_DIR_ERROR_VALUE = 23;
    /**
     * <code>ERR_RENAME_ROOT_DIR = 24;</code>
     *
     * <pre>
     *	不能重命名AllFiles( can not rename AllFiles)
     * </pre>
     */
    public static final int ERR_RENAME_ROOT_DIR_VALUE = 24;
    /**
     * <code>ERR_PARENT_DIR_NOT_EXISTS = 25;</code>
     *
     * <pre>
     *	父文件夹不存在( the parent dir not exist )
     * </pre>
     */
    public static final int ERR_PARENT_DIR_NOT_EXISTS_VALUE = 25;
    /**
     * <code>ERR_PARENT_DIR_HAD_DELETED = 26;</code>
     *
     * <pre>
     *	父文件夹已经标记为删除( the parent dir had been deleted )
     * </pre>
     */
    public static final int ERR_PARENT_DIR_HAD_DELETED_VALUE = 26;


    /**
     * Returns the protocol number, not ordinal(). ERR_SYS_ERROR has ordinal 8 but number 100, so
     * only this value may be sent or stored.
     */
    public final int getNumber() { return value; }

    /**
     * Maps a wire number back to a constant. It returns null for any number not listed, such as 7
     * to 10, 27 to 49 or anything above 100, so callers must check for null before use. The
     * numbers in use are 0 to 6, 11 to 26, 50 and 100.
     */
    public static ErrCode valueOf(int value) {
      switch (value) {
        case 0: return ERR_OK;
        case 1: return ERR_USER_NOT_EXISTS;
        case 2: return ERR_USER_ALREADY_EXISTS;
        case 3: return ERR_PWD_ERROR;
        case 4: return ERR_EMAIL_ALREADY_EXISTS;
        case 5: return ERR_CONNECT_SRV_FAILED;
        case 6: return ERR_RECV_PKG_ERROR;
        // 50 and 100 sit before 11 only because they are declared there; case order has no effect
        // on the result.
        case 50: return ERR_DATA_ERROR;
        case 100: return ERR_SYS_ERROR;
        case 11: return ERR_CLIENT_ID_ERROR;
        case 12: return ERR_DIR_NOT_EXISTS;
        case 13: return ERR_DIR_HAD_DELETED;
        case 14: return ERR_DIR_NOT_BELONGTO_USER;
        case 15: return ERR_BRANCH_NOT_BELONGTO_USER;
        case 16: return ERR_BASE_VER_ERROR;
        case 17: return ERR_CONFIRM_VERSION_ERROR;
        case 18: return ERR_FILE_NOT_UPLOAD;
        case 19: return ERR_CLIENT_NOT_UPLOAD;
        case 20: return ERR_FILE_NOT_BELONGTO_USER;
        case 21: return ERR_FILE_NOT_UPDATE;
        case 22: return ERR_NO_FILE;
        case 23: return ERR_MOVE_DIR_ERROR;
        case 24: return ERR_RENAME_ROOT_DIR;
        case 25: return ERR_PARENT_DIR_NOT_EXISTS;
        case 26: return ERR_PARENT_DIR_HAD_DELETED;
        // Unlisted numbers, including negative ones, end up here rather than throwing.
        default: return null;
      }
    }

    /**
     * Exposes the number lookup to the protobuf runtime; the same map instance is returned on
     * every call.
     */
    public static com.google.protobuf.Internal.EnumLiteMap<ErrCode>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Lookup handed to the protobuf runtime. It delegates to valueOf, so an unknown number yields
     * null here as well.
     */
    private static com.google.protobuf.Internal.EnumLiteMap<ErrCode>
        internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<ErrCode>() {
            public ErrCode findValueByNumber(int number) {
              return ErrCode.valueOf(number);
            }
          };

    /**
     * Fixed wire number for this constant, set once in the constructor.
     */
    private final int value;

    /**
     * Only the wire number is stored; the first argument is the declaration position and is
     * dropped. ERR_DATA_ERROR is declared at position 7 but its number is 50.
     */
    private ErrCode(int index, int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:cn.ixdevik.protocol.ErrCode)
  }

}
