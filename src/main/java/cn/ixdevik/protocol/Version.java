/*
 * Defines the index-server packet numbers and messages on top of Wire: each getter reads one field
 * number through a typed Wire helper, and the nested Builder, a subclass of the same message,
 * writes that number through set or add. A message is made with newBuilder, filled by chained
 * setters and returned by build(), which hands back the builder itself and not a copy, so a
 * builder should not be reused once its message is out. parseFrom instead fills a new plain
 * instance through Wire.parse. Nested and repeated fields go through msg, msgs, enums and all,
 * given a constructor reference or an enum constant array, and PackageType holds the numbers for
 * the packet kinds.
 */
package cn.ixdevik.protocol;

import cn.ixdevik.protocol.ErrorCode.ErrCode;

import com.google.protobuf.ByteString;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

/** Messages of the version (index) server, written by hand in protobuf wire format; field numbers in declaration order. */
public final class Version {
  /**
   * Private constructor: the class only groups nested types.
   */
  private Version() {}

  public enum PackageType implements Internal.EnumLite {
    /**
     * Numbers are explicit and skip 6 and 8, so ordinals drift from numbers from here on:
     * PKG_GET_FULL_LIST_V2 is ordinal 5 but number 7, and PKG_DELETE_DIR is ordinal 15 but number
     * 18; only getNumber gives the wire value.
     */
    PKG_CLIENT_INFO(1), PKG_ALLOC_CLIENT_ID(2), PKG_ALLOC_UNIQUE_ID(3), PKG_AUTH_REQ(4),
    // 6 and 8 stay free: UpdateHandler sends these two with embtype = type + 1
    PKG_GET_UPDATE_LIST_V2(5), PKG_GET_FULL_LIST_V2(7),
    /**
     * PKG_CREATE_DIRECTORY is ordinal 6 but number 9; none of these numbers fall in
     * Storage.PackageType's 101 to 108.
     */
    PKG_CREATE_DIRECTORY(9), PKG_CREATE_FILE(10), PKG_UPDATE_FILE(11), PKG_FINISH_UPLOAD_FILE(12),
    PKG_RENAME_FILE(13), PKG_RENAME_DIRECTORY(14), PKG_MOVE_FILE(15), PKG_MOVE_DIR(16),
    PKG_DELETE_FILE(17), PKG_DELETE_DIR(18);
    private final int value;
    PackageType(int value) { this.value = value; }
    public int getNumber() { return value; }
    /**
     * No constant has number 6 or 8, so valueOf(6) and valueOf(8) cannot match one; what Wire.find
     * returns then is decided there.
     */
    public static PackageType valueOf(int value) { return Wire.find(values(), value); }
  }

  /**
   * Same layout as Storage.ClientInfo, one int32 version at field 1, but a separate class bound to
   * the other packet numbers.
   */
  public static class ClientInfo extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static ClientInfo parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new ClientInfo(), b); }
    public int getVersion() { return int32(1); }
    public static final class Builder extends ClientInfo {
      public ClientInfo build() { return this; }
      /**
       * Setter and getter both use field 1; change them together or built messages land at a field
       * the getter does not read.
       */
      public Builder setVersion(int v) { return set(1, v); }
    }
  }

  public static class ReplyClientInfo extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static ReplyClientInfo parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new ReplyClientInfo(), b); }
    /**
     * Unlike Storage.ReplyClientInfo, this reply carries a flag at field 1.
     */
    public boolean getAllow() { return bool(1); }
    public static final class Builder extends ReplyClientInfo {
      public ReplyClientInfo build() { return this; }
      public Builder setAllow(boolean v) { return set(1, v); }
    }
  }

  /**
   * Carries no fields; a built instance is empty, and only its packet type says what is asked.
   */
  public static class AllocClientId extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static AllocClientId parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new AllocClientId(), b); }
    public static final class Builder extends AllocClientId {
      public AllocClientId build() { return this; }
    }
  }

  public static class ReplyClientId extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static ReplyClientId parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new ReplyClientId(), b); }
    /**
     * Client id as raw bytes at field 1; AuthenReq carries a client id at field 3 and
     * Storage.Author at field 1, each as ByteString.
     */
    public ByteString getClientId() { return bytes(1); }
    public static final class Builder extends ReplyClientId {
      public ReplyClientId build() { return this; }
      public Builder setClientId(ByteString v) { return set(1, v); }
    }
  }

  /**
   * Group id as int64 at field 1 and a count as int32 at field 2.
   */
  public static class AllocUniqueId extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static AllocUniqueId parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new AllocUniqueId(), b); }
    public long getGroupId() { return int64(1); }
    /**
     * Reads field 2; this getNumber is a plain getter and has nothing to do with
     * Internal.EnumLite.getNumber, which this class does not implement.
     */
    public int getNumber() { return int32(2); }
    public static final class Builder extends AllocUniqueId {
      public AllocUniqueId build() { return this; }
      public Builder setGroupId(long v) { return set(1, v); }
      public Builder setNumber(int v) { return set(2, v); }
    }
  }

  public static class UniqueIds extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static UniqueIds parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new UniqueIds(), b); }
    /**
     * Repeated int64 at field 1 read through all(1); each addIds call appends one value in call
     * order.
     */
    public List<Long> getIdsList() { return all(1); }
    public int getIdsCount() { return count(1); }
    /**
     * Takes element i of a freshly built list and unboxes the Long, so looping over all indexes
     * rebuilds the list each time.
     */
    public long getIds(int i) { return getIdsList().get(i); }
    public static final class Builder extends UniqueIds {
      public UniqueIds build() { return this; }
      public Builder addIds(long v) { return add(1, v); }
    }
  }

  /**
   * Username as a string at field 1, password hash and client id as bytes at fields 2 and 3.
   */
  public static class AuthenReq extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static AuthenReq parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new AuthenReq(), b); }
    public String getUsername() { return str(1); }
    public ByteString getPwdHash() { return bytes(2); }
    public ByteString getClientId() { return bytes(3); }
    public static final class Builder extends AuthenReq {
      public AuthenReq build() { return this; }
      public Builder setUsername(String v) { return set(1, v); }
      public Builder setPwdHash(ByteString v) { return set(2, v); }
      public Builder setClientId(ByteString v) { return set(3, v); }
    }
  }

  public static class ReplyAuthenReq extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static ReplyAuthenReq parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new ReplyAuthenReq(), b); }
    /**
     * Five fields: flag at 1, ErrCode at 2, uid as int64 at 3, token as bytes at 4 and webToken as
     * a string at 5.
     */
    public boolean getIsOk() { return bool(1); }
    /**
     * en gets the whole ErrCode array to pick the constant stored at field 2.
     */
    public ErrCode getErrCode() { return en(2, ErrCode.values()); }
    public long getUid() { return int64(3); }
    /**
     * token is bytes while webToken at field 5 is text, so the two are read through different
     * helpers and are not interchangeable.
     */
    public ByteString getToken() { return bytes(4); }
    public String getWebToken() { return str(5); }
    public static final class Builder extends ReplyAuthenReq {
      public ReplyAuthenReq build() { return this; }
      public Builder setIsOk(boolean v) { return set(1, v); }
      public Builder setErrCode(ErrCode v) { return set(2, v); }
      public Builder setUid(long v) { return set(3, v); }
      public Builder setToken(ByteString v) { return set(4, v); }
      public Builder setWebToken(String v) { return set(5, v); }
    }
  }

  /**
   * Eleven fields, the widest message here: ids and counters as int64, vercode as int32 at 4, name
   * as a string at 5 and two hashes as bytes at 10 and 11.
   */
  public static class FileInfo extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static FileInfo parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new FileInfo(), b); }
    public long getFileid() { return int64(1); }
    /**
     * Parent directory id at field 2, the same number DirectoryInfo uses for its parent id.
     */
    public long getPdirid() { return int64(2); }
    public long getGroupId() { return int64(3); }
    /**
     * vercode is int32 while every id and size beside it is int64.
     */
    public int getVercode() { return int32(4); }
    public String getFileName() { return str(5); }
    public long getSize() { return int64(6); }
    public long getFinishId() { return int64(7); }
    public long getActionid() { return int64(8); }
    public long getCreateTime() { return int64(9); }
    public ByteString getHash() { return bytes(10); }
    public ByteString getSampleHash() { return bytes(11); }
    /**
     * Setters mirror the getters one to one by field number, 1 through 11; adding a field means
     * adding both with the same number.
     */
    public static final class Builder extends FileInfo {
      public FileInfo build() { return this; }
      public Builder setFileid(long v) { return set(1, v); }
      public Builder setPdirid(long v) { return set(2, v); }
      public Builder setGroupId(long v) { return set(3, v); }
      public Builder setVercode(int v) { return set(4, v); }
      public Builder setFileName(String v) { return set(5, v); }
      public Builder setSize(long v) { return set(6, v); }
      public Builder setFinishId(long v) { return set(7, v); }
      public Builder setActionid(long v) { return set(8, v); }
      public Builder setCreateTime(long v) { return set(9, v); }
      public Builder setHash(ByteString v) { return set(10, v); }
      public Builder setSampleHash(ByteString v) { return set(11, v); }
    }
  }

  /**
   * Eight fields: ids, name, finish id, action id and create time at 1 to 7, and groupRoot at 8.
   */
  public static class DirectoryInfo extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static DirectoryInfo parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new DirectoryInfo(), b); }
    public long getDirid() { return int64(1); }
    public long getParentDirid() { return int64(2); }
    public long getGroupId() { return int64(3); }
    public String getDirName() { return str(4); }
    public long getFinishId() { return int64(5); }
    public long getActionid() { return int64(6); }
    public long getCreateTime() { return int64(7); }
    public long getGroupRoot() { return int64(8); }
    /**
     * has(8) is the only presence test in these messages; check it before getGroupRoot when an
     * unset root must be told apart from a set one.
     */
    public boolean hasGroupRoot() { return has(8); }
    public static final class Builder extends DirectoryInfo {
      public DirectoryInfo build() { return this; }
      public Builder setDirid(long v) { return set(1, v); }
      public Builder setParentDirid(long v) { return set(2, v); }
      public Builder setGroupId(long v) { return set(3, v); }
      public Builder setDirName(String v) { return set(4, v); }
      public Builder setFinishId(long v) { return set(5, v); }
      public Builder setActionid(long v) { return set(6, v); }
      public Builder setCreateTime(long v) { return set(7, v); }
      public Builder setGroupRoot(long v) { return set(8, v); }
    }
  }

  /**
   * A group id and its last finish id, both int64 at fields 1 and 2; GetUpdateList_v2 holds a list
   * of these.
   */
  public static class GroupUpdateList extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static GroupUpdateList parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new GroupUpdateList(), b); }
    public long getGroupId() { return int64(1); }
    public long getLastFinishId() { return int64(2); }
    public static final class Builder extends GroupUpdateList {
      public GroupUpdateList build() { return this; }
      public Builder setGroupId(long v) { return set(1, v); }
      public Builder setLastFinishId(long v) { return set(2, v); }
    }
  }

  public static class GetUpdateList_v2 extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static GetUpdateList_v2 parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new GetUpdateList_v2(), b); }
    /**
     * Repeated messages at field 1, each built through GroupUpdateList::new, so elements come back
     * as plain GroupUpdateList and not Builder.
     */
    public List<GroupUpdateList> getGroupListList() { return msgs(1, GroupUpdateList::new); }
    public int getGroupListCount() { return count(1); }
    /**
     * Rebuilds the whole list on each call before taking element i, so iterate getGroupListList()
     * once instead of calling this per index.
     */
    public GroupUpdateList getGroupList(int i) { return getGroupListList().get(i); }
    /**
     * Two flags after the list: isFirst at field 2 and updateWebToken at field 3.
     */
    public boolean getIsFirst() { return bool(2); }
    public boolean getUpdateWebToken() { return bool(3); }
    public static final class Builder extends GetUpdateList_v2 {
      public GetUpdateList_v2 build() { return this; }
      /**
       * Each add appends one group at field 1, so the list keeps call order.
       */
      public Builder addGroupList(GroupUpdateList v) { return add(1, v); }
      public Builder setIsFirst(boolean v) { return set(2, v); }
      public Builder setUpdateWebToken(boolean v) { return set(3, v); }
    }
  }

  /**
   * Layout: flags at 1 and 2, then four lists: dirs at 3, files at 4, deleted dirs at 5 and
   * deleted files at 6.
   */
  public static class ReplyGetUpdateList_v2 extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static ReplyGetUpdateList_v2 parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new ReplyGetUpdateList_v2(), b); }
    public boolean getIsOk() { return bool(1); }
    public boolean getIsOver() { return bool(2); }
    public List<DirectoryInfo> getDirsList() { return msgs(3, DirectoryInfo::new); }
    public int getDirsCount() { return count(3); }
    public DirectoryInfo getDirs(int i) { return getDirsList().get(i); }
    public List<FileInfo> getFilesList() { return msgs(4, FileInfo::new); }
    public int getFilesCount() { return count(4); }
    public FileInfo getFiles(int i) { return getFilesList().get(i); }
    /**
     * Deleted entries reuse DirectoryInfo and FileInfo, so a removed item arrives with the same
     * fields as a live one, only in a different list.
     */
    public List<DirectoryInfo> getDeletedDirsList() { return msgs(5, DirectoryInfo::new); }
    public int getDeletedDirsCount() { return count(5); }
    public DirectoryInfo getDeletedDirs(int i) { return getDeletedDirsList().get(i); }
    public List<FileInfo> getDeletedFilesList() { return msgs(6, FileInfo::new); }
    public int getDeletedFilesCount() { return count(6); }
    public FileInfo getDeletedFiles(int i) { return getDeletedFilesList().get(i); }
    public static final class Builder extends ReplyGetUpdateList_v2 {
      public ReplyGetUpdateList_v2 build() { return this; }
      public Builder setIsOk(boolean v) { return set(1, v); }
      public Builder setIsOver(boolean v) { return set(2, v); }
      public Builder addDirs(DirectoryInfo v) { return add(3, v); }
      public Builder addFiles(FileInfo v) { return add(4, v); }
      public Builder addDeletedDirs(DirectoryInfo v) { return add(5, v); }
      public Builder addDeletedFiles(FileInfo v) { return add(6, v); }
    }
  }

  /**
   * One flag at field 1, its only field.
   */
  public static class GetFullList_v2 extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static GetFullList_v2 parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new GetFullList_v2(), b); }
    public boolean getIsFirst() { return bool(1); }
    public static final class Builder extends GetFullList_v2 {
      public GetFullList_v2 build() { return this; }
      public Builder setIsFirst(boolean v) { return set(1, v); }
    }
  }

  /**
   * Numbers differ from ReplyGetUpdateList_v2 although getter names match: ErrCode takes 2, so
   * isOver is 3 instead of 2, dirs 4 instead of 3 and files 5 instead of 4; code handling both
   * replies cannot share field numbers.
   */
  public static class ReplyGetFullList_v2 extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static ReplyGetFullList_v2 parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new ReplyGetFullList_v2(), b); }
    public boolean getIsOk() { return bool(1); }
    public ErrCode getErrCode() { return en(2, ErrCode.values()); }
    public boolean getIsOver() { return bool(3); }
    /**
     * Only live dirs and files are listed; unlike the update reply there are no deleted lists.
     */
    public List<DirectoryInfo> getDirsList() { return msgs(4, DirectoryInfo::new); }
    public int getDirsCount() { return count(4); }
    public DirectoryInfo getDirs(int i) { return getDirsList().get(i); }
    public List<FileInfo> getFilesList() { return msgs(5, FileInfo::new); }
    public int getFilesCount() { return count(5); }
    public FileInfo getFiles(int i) { return getFilesList().get(i); }
    public static final class Builder extends ReplyGetFullList_v2 {
      public ReplyGetFullList_v2 build() { return this; }
      public Builder setIsOk(boolean v) { return set(1, v); }
      public Builder setErrCode(ErrCode v) { return set(2, v); }
      public Builder setIsOver(boolean v) { return set(3, v); }
      public Builder addDirs(DirectoryInfo v) { return add(4, v); }
      public Builder addFiles(FileInfo v) { return add(5, v); }
    }
  }

  /**
   * actionid at 1, name at 2, parent id at 3 and group at 4; the parent id sits at 3 here but at 2
   * in DirectoryInfo.
   */
  public static class CreateDirectory extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static CreateDirectory parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new CreateDirectory(), b); }
    public long getActionid() { return int64(1); }
    public String getDirName() { return str(2); }
    public long getParentDirid() { return int64(3); }
    public long getGroupId() { return int64(4); }
    public static final class Builder extends CreateDirectory {
      public CreateDirectory build() { return this; }
      public Builder setActionid(long v) { return set(1, v); }
      public Builder setDirName(String v) { return set(2, v); }
      public Builder setParentDirid(long v) { return set(3, v); }
      public Builder setGroupId(long v) { return set(4, v); }
    }
  }

  public static class ReplyCreateDirectory extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static ReplyCreateDirectory parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new ReplyCreateDirectory(), b); }
    public boolean getIsOk() { return bool(1); }
    public ErrCode getErrCode() { return en(2, ErrCode.values()); }
    /**
     * Single nested message at field 3, built through DirectoryInfo::new.
     */
    public DirectoryInfo getDir() { return msg(3, DirectoryInfo::new); }
    public static final class Builder extends ReplyCreateDirectory {
      public ReplyCreateDirectory build() { return this; }
      public Builder setIsOk(boolean v) { return set(1, v); }
      public Builder setErrCode(ErrCode v) { return set(2, v); }
      public Builder setDir(DirectoryInfo v) { return set(3, v); }
    }
  }

  /**
   * Seven fields: actionid 1, parent dir 2, name 3, size 4, hash 5, sample hash 6, group 7.
   */
  public static class CreateFile extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static CreateFile parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new CreateFile(), b); }
    public long getActionid() { return int64(1); }
    public long getPdirid() { return int64(2); }
    public String getFileName() { return str(3); }
    public long getSize() { return int64(4); }
    public ByteString getHash() { return bytes(5); }
    public ByteString getSampleHash() { return bytes(6); }
    public long getGroupId() { return int64(7); }
    public static final class Builder extends CreateFile {
      public CreateFile build() { return this; }
      public Builder setActionid(long v) { return set(1, v); }
      public Builder setPdirid(long v) { return set(2, v); }
      public Builder setFileName(String v) { return set(3, v); }
      public Builder setSize(long v) { return set(4, v); }
      public Builder setHash(ByteString v) { return set(5, v); }
      public Builder setSampleHash(ByteString v) { return set(6, v); }
      public Builder setGroupId(long v) { return set(7, v); }
    }
  }

  /**
   * Same four fields as ReplyUpdateFile, flag, ErrCode, exists flag and nested FileInfo at 1 to 4,
   * but a separate class.
   */
  public static class ReplyCreateFile extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static ReplyCreateFile parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new ReplyCreateFile(), b); }
    public boolean getIsOk() { return bool(1); }
    public ErrCode getErrCode() { return en(2, ErrCode.values()); }
    public boolean getIsFileExists() { return bool(3); }
    /**
     * Nested FileInfo read through msg at field 4.
     */
    public FileInfo getFileInfo() { return msg(4, FileInfo::new); }
    public static final class Builder extends ReplyCreateFile {
      public ReplyCreateFile build() { return this; }
      public Builder setIsOk(boolean v) { return set(1, v); }
      public Builder setErrCode(ErrCode v) { return set(2, v); }
      public Builder setIsFileExists(boolean v) { return set(3, v); }
      public Builder setFileInfo(FileInfo v) { return set(4, v); }
    }
  }

  /**
   * fileid comes first at 1 and actionid second at 2, the reverse of CreateFile's leading fields;
   * hashes move to 4 and 5 and baseVercode takes 6.
   */
  public static class UpdateFile extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static UpdateFile parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new UpdateFile(), b); }
    public long getFileid() { return int64(1); }
    public long getActionid() { return int64(2); }
    public long getSize() { return int64(3); }
    public ByteString getHash() { return bytes(4); }
    public ByteString getSampleHash() { return bytes(5); }
    /**
     * baseVercode is int32, matching FileInfo.getVercode at field 4.
     */
    public int getBaseVercode() { return int32(6); }
    public long getGroupId() { return int64(7); }
    public static final class Builder extends UpdateFile {
      public UpdateFile build() { return this; }
      public Builder setFileid(long v) { return set(1, v); }
      public Builder setActionid(long v) { return set(2, v); }
      public Builder setSize(long v) { return set(3, v); }
      public Builder setHash(ByteString v) { return set(4, v); }
      public Builder setSampleHash(ByteString v) { return set(5, v); }
      public Builder setBaseVercode(int v) { return set(6, v); }
      public Builder setGroupId(long v) { return set(7, v); }
    }
  }

  public static class ReplyUpdateFile extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static ReplyUpdateFile parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new ReplyUpdateFile(), b); }
    public boolean getIsOk() { return bool(1); }
    public ErrCode getErrCode() { return en(2, ErrCode.values()); }
    public boolean getIsFileExists() { return bool(3); }
    public FileInfo getFileInfo() { return msg(4, FileInfo::new); }
    public static final class Builder extends ReplyUpdateFile {
      public ReplyUpdateFile build() { return this; }
      public Builder setIsOk(boolean v) { return set(1, v); }
      public Builder setErrCode(ErrCode v) { return set(2, v); }
      public Builder setIsFileExists(boolean v) { return set(3, v); }
      public Builder setFileInfo(FileInfo v) { return set(4, v); }
    }
  }

  /**
   * actionid at 1 and groupId at 2; same layout as Storage.EndUploadFile.
   */
  public static class FinishUploadFile extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static FinishUploadFile parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new FinishUploadFile(), b); }
    public long getActionid() { return int64(1); }
    public long getGroupId() { return int64(2); }
    public static final class Builder extends FinishUploadFile {
      public FinishUploadFile build() { return this; }
      public Builder setActionid(long v) { return set(1, v); }
      public Builder setGroupId(long v) { return set(2, v); }
    }
  }

  /**
   * Two flags at 1 and 2 and a nested FileInfo at 3, which is 4 in ReplyCreateFile and
   * ReplyUpdateFile.
   */
  public static class ReplyFinishUploadFile extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static ReplyFinishUploadFile parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new ReplyFinishUploadFile(), b); }
    public boolean getIsOk() { return bool(1); }
    public boolean getFinished() { return bool(2); }
    public FileInfo getInfo() { return msg(3, FileInfo::new); }
    public static final class Builder extends ReplyFinishUploadFile {
      public ReplyFinishUploadFile build() { return this; }
      public Builder setIsOk(boolean v) { return set(1, v); }
      public Builder setFinished(boolean v) { return set(2, v); }
      public Builder setInfo(FileInfo v) { return set(3, v); }
    }
  }

  /**
   * File id at 1, group at 2 and the new name as a string at 3; RenameDirectory uses the same
   * numbers with a directory id.
   */
  public static class RenameFile extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static RenameFile parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new RenameFile(), b); }
    public long getFileid() { return int64(1); }
    public long getGroupId() { return int64(2); }
    public String getNewName() { return str(3); }
    public static final class Builder extends RenameFile {
      public RenameFile build() { return this; }
      public Builder setFileid(long v) { return set(1, v); }
      public Builder setGroupId(long v) { return set(2, v); }
      public Builder setNewName(String v) { return set(3, v); }
    }
  }

  public static class ReplyRenameFile extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static ReplyRenameFile parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new ReplyRenameFile(), b); }
    /**
     * Single flag at field 1.
     */
    public boolean getSuccess() { return bool(1); }
    public static final class Builder extends ReplyRenameFile {
      public ReplyRenameFile build() { return this; }
      public Builder setSuccess(boolean v) { return set(1, v); }
    }
  }

  /**
   * Same three-field layout as RenameFile, with the directory id at field 1.
   */
  public static class RenameDirectory extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static RenameDirectory parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new RenameDirectory(), b); }
    public long getDirid() { return int64(1); }
    public long getGroupId() { return int64(2); }
    public String getNewName() { return str(3); }
    public static final class Builder extends RenameDirectory {
      public RenameDirectory build() { return this; }
      public Builder setDirid(long v) { return set(1, v); }
      public Builder setGroupId(long v) { return set(2, v); }
      public Builder setNewName(String v) { return set(3, v); }
    }
  }

  public static class ReplyRenameDirectory extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static ReplyRenameDirectory parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new ReplyRenameDirectory(), b); }
    /**
     * Single flag at field 1, as in ReplyRenameFile.
     */
    public boolean getSuccess() { return bool(1); }
    public static final class Builder extends ReplyRenameDirectory {
      public ReplyRenameDirectory build() { return this; }
      public Builder setSuccess(boolean v) { return set(1, v); }
    }
  }

  /**
   * Carries both the current group at 2 and the target group at 4, plus the new parent dir at 3,
   * so a move can change group as well as parent.
   */
  public static class MoveFile extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static MoveFile parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new MoveFile(), b); }
    public long getFileid() { return int64(1); }
    public long getGroupId() { return int64(2); }
    public long getNewPdirid() { return int64(3); }
    public long getNewGroupid() { return int64(4); }
    public static final class Builder extends MoveFile {
      public MoveFile build() { return this; }
      public Builder setFileid(long v) { return set(1, v); }
      public Builder setGroupId(long v) { return set(2, v); }
      public Builder setNewPdirid(long v) { return set(3, v); }
      public Builder setNewGroupid(long v) { return set(4, v); }
    }
  }

  public static class ReplyMoveFile extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static ReplyMoveFile parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new ReplyMoveFile(), b); }
    /**
     * Single flag at field 1.
     */
    public boolean getIsOk() { return bool(1); }
    public static final class Builder extends ReplyMoveFile {
      public ReplyMoveFile build() { return this; }
      public Builder setIsOk(boolean v) { return set(1, v); }
    }
  }

  /**
   * Same four-field layout as MoveFile with a directory id at field 1.
   */
  public static class MoveDir extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static MoveDir parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new MoveDir(), b); }
    public long getDirid() { return int64(1); }
    public long getGroupId() { return int64(2); }
    public long getNewPdirid() { return int64(3); }
    public long getNewGroupid() { return int64(4); }
    public static final class Builder extends MoveDir {
      public MoveDir build() { return this; }
      public Builder setDirid(long v) { return set(1, v); }
      public Builder setGroupId(long v) { return set(2, v); }
      public Builder setNewPdirid(long v) { return set(3, v); }
      public Builder setNewGroupid(long v) { return set(4, v); }
    }
  }

  public static class ReplyMoveDir extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static ReplyMoveDir parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new ReplyMoveDir(), b); }
    /**
     * Single flag at field 1.
     */
    public boolean getIsOk() { return bool(1); }
    public static final class Builder extends ReplyMoveDir {
      public ReplyMoveDir build() { return this; }
      public Builder setIsOk(boolean v) { return set(1, v); }
    }
  }

  /**
   * File id at 1 and group at 2, both int64.
   */
  public static class DeleteFile extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static DeleteFile parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new DeleteFile(), b); }
    public long getFileid() { return int64(1); }
    public long getGroupId() { return int64(2); }
    public static final class Builder extends DeleteFile {
      public DeleteFile build() { return this; }
      public Builder setFileid(long v) { return set(1, v); }
      public Builder setGroupId(long v) { return set(2, v); }
    }
  }

  public static class ReplyDeleteFile extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static ReplyDeleteFile parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new ReplyDeleteFile(), b); }
    /**
     * Two separate flags, isOk at 1 and deleted at 2, so reading one alone gives only part of the
     * reply.
     */
    public boolean getIsOk() { return bool(1); }
    public boolean getDeleted() { return bool(2); }
    public static final class Builder extends ReplyDeleteFile {
      public ReplyDeleteFile build() { return this; }
      public Builder setIsOk(boolean v) { return set(1, v); }
      public Builder setDeleted(boolean v) { return set(2, v); }
    }
  }

  /**
   * Directory id at 1 and group at 2, both int64.
   */
  public static class DeleteDir extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static DeleteDir parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new DeleteDir(), b); }
    public long getDirid() { return int64(1); }
    public long getGroupId() { return int64(2); }
    public static final class Builder extends DeleteDir {
      public DeleteDir build() { return this; }
      public Builder setDirid(long v) { return set(1, v); }
      public Builder setGroupId(long v) { return set(2, v); }
    }
  }

  public static class ReplyDeleteDir extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static ReplyDeleteDir parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new ReplyDeleteDir(), b); }
    /**
     * Same two flags as ReplyDeleteFile, isOk at 1 and deleted at 2.
     */
    public boolean getIsOk() { return bool(1); }
    public boolean getDeleted() { return bool(2); }
    public static final class Builder extends ReplyDeleteDir {
      public ReplyDeleteDir build() { return this; }
      public Builder setIsOk(boolean v) { return set(1, v); }
      public Builder setDeleted(boolean v) { return set(2, v); }
    }
  }
}
