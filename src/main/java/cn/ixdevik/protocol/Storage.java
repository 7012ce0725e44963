/*
 * Defines the storage-server packet numbers and messages on top of Wire: each getter reads one
 * field number through a typed Wire helper (int32, int64, bool, bytes, en, enums, msgs), and the
 * nested Builder writes the same number through set or add. A Builder subclasses its own message
 * and build() returns the builder itself, not a copy, so setters called after build() change the
 * message already handed out. parseFrom passes a fresh plain instance and the bytes to Wire.parse
 * and returns its result. The three enums supply numbers for packet kinds and transfer kinds, and
 * ContentTransfer is the one message nested inside others here.
 */
package cn.ixdevik.protocol;

import cn.ixdevik.protocol.ErrorCode.ErrCode;

import com.google.protobuf.ByteString;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

/** Messages of the storage server, written by hand in protobuf wire format; field numbers in declaration order. */
public final class Storage {
  /**
   * Private constructor: the class only groups nested types.
   */
  private Storage() {}

  /** Numbers apart from Version.PackageType: one box tells the two protocols apart by type. */
  public enum PackageType implements Internal.EnumLite {
    /**
     * Numbers are given explicitly, so the wire value is getNumber and not the ordinal:
     * PKG_CLIENT_INFO is ordinal 0 but number 101, and moving a constant does not change what it
     * sends.
     */
    PKG_CLIENT_INFO(101), PKG_AUTHOR(102), PKG_REQUEST_DOWNLOAD_FILE(103), PKG_BEGIN_DOWNLOAD_FILE(104),
    PKG_CONTENT_TRANSFER_BLOCK(105), PKG_REPLY_CONTENT_TRANSFER_BLOCK(106), PKG_BEGIN_UPLOAD_FILE(107),
    PKG_END_UPLOAD_FILE(108);
    private final int value;
    PackageType(int value) { this.value = value; }
    public int getNumber() { return value; }
    /**
     * Maps a received number back to a constant by handing every constant and the number to
     * Wire.find.
     */
    public static PackageType valueOf(int value) { return Wire.find(values(), value); }
  }

  public enum ContentTransferType implements Internal.EnumLite {
    CTT_ORIGINAL, CTT_PATCH;
    /**
     * Number is declaration order plus one: CTT_ORIGINAL is 1 and CTT_PATCH is 2, and no constant
     * has 0; inserting or reordering constants changes the numbers sent for the existing ones.
     */
    public int getNumber() { return ordinal() + 1; }
    public static ContentTransferType valueOf(int value) { return Wire.find(values(), value); }
  }

  public enum StreamTransferType implements Internal.EnumLite {
    STT_BLOCK, STT_INLINE_STREAM;
    /**
     * Same ordinal-plus-one rule: STT_BLOCK is 1 and STT_INLINE_STREAM is 2, so the order of these
     * two constants is part of the wire format.
     */
    public int getNumber() { return ordinal() + 1; }
    public static StreamTransferType valueOf(int value) { return Wire.find(values(), value); }
  }

  /**
   * Same layout as Version.ClientInfo, one int32 at field 1, but a separate class, so one cannot
   * stand in for the other by type.
   */
  public static class ClientInfo extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static ClientInfo parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new ClientInfo(), b); }
    public int getVersion() { return int32(1); }
    /**
     * Getter and setter both use field 1; if one of the pair changes number, a built message is
     * written at a field the getter no longer reads.
     */
    public static final class Builder extends ClientInfo {
      public ClientInfo build() { return this; }
      public Builder setVersion(int v) { return set(1, v); }
    }
  }

  /**
   * Neither the message nor its Builder declares a field, so a built instance carries nothing and
   * the reply is told apart only by its packet type.
   */
  public static class ReplyClientInfo extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static ReplyClientInfo parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new ReplyClientInfo(), b); }
    public static final class Builder extends ReplyClientInfo {
      public ReplyClientInfo build() { return this; }
    }
  }

  public static class Author extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static Author parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new Author(), b); }
    /**
     * Client id at field 1 and token at field 2, both kept as raw ByteString rather than text.
     */
    public ByteString getClientId() { return bytes(1); }
    public ByteString getToken() { return bytes(2); }
    public static final class Builder extends Author {
      public Author build() { return this; }
      public Builder setClientId(ByteString v) { return set(1, v); }
      public Builder setToken(ByteString v) { return set(2, v); }
    }
  }

  public static class ReplyAuthor extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static ReplyAuthor parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new ReplyAuthor(), b); }
    public boolean getAllow() { return bool(1); }
    /**
     * en is given the whole ErrCode constant array to pick the constant for the number stored at
     * field 2.
     */
    public ErrCode getAuthorError() { return en(2, ErrCode.values()); }
    public static final class Builder extends ReplyAuthor {
      public ReplyAuthor build() { return this; }
      public Builder setAllow(boolean v) { return set(1, v); }
      public Builder setAuthorError(ErrCode v) { return set(2, v); }
    }
  }

  /**
   * One transfer option: its kind at field 1, size as int64 at 2 and hash bytes at 3;
   * ReplyRequestDownloadFile and BeginUploadFile hold lists of these.
   */
  public static class ContentTransfer extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static ContentTransfer parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new ContentTransfer(), b); }
    public ContentTransferType getType() { return en(1, ContentTransferType.values()); }
    public long getSize() { return int64(2); }
    public ByteString getHash() { return bytes(3); }
    public static final class Builder extends ContentTransfer {
      public ContentTransfer build() { return this; }
      public Builder setType(ContentTransferType v) { return set(1, v); }
      public Builder setSize(long v) { return set(2, v); }
      public Builder setHash(ByteString v) { return set(3, v); }
    }
  }

  public static class RequestDownloadFile extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static RequestDownloadFile parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new RequestDownloadFile(), b); }
    public ByteString getHash() { return bytes(1); }
    public long getActionid() { return int64(2); }
    public long getSize() { return int64(3); }
    /**
     * Repeated enum at field 4, filled one constant per addTypes call; each call here asks enums
     * to build the list again.
     */
    public List<ContentTransferType> getTypesList() { return enums(4, ContentTransferType.values()); }
    public int getTypesCount() { return count(4); }
    /**
     * Goes through getTypesList, so looping getTypes(i) over all indexes builds the list once per
     * index; an index outside 0 to count minus 1 makes List.get throw IndexOutOfBoundsException.
     */
    public ContentTransferType getTypes(int i) { return getTypesList().get(i); }
    /**
     * groupId sits last at field 5, after the repeated types field.
     */
    public long getGroupId() { return int64(5); }
    public static final class Builder extends RequestDownloadFile {
      public RequestDownloadFile build() { return this; }
      public Builder setHash(ByteString v) { return set(1, v); }
      public Builder setActionid(long v) { return set(2, v); }
      public Builder setSize(long v) { return set(3, v); }
      public Builder addTypes(ContentTransferType v) { return add(4, v); }
      public Builder setGroupId(long v) { return set(5, v); }
    }
  }

  public static class ReplyRequestDownloadFile extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static ReplyRequestDownloadFile parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new ReplyRequestDownloadFile(), b); }
    public boolean getAllow() { return bool(1); }
    public long getSize() { return int64(2); }
    /**
     * The constructor reference lets msgs create each nested element as a plain ContentTransfer,
     * not a Builder.
     */
    public List<ContentTransfer> getTransfersList() { return msgs(3, ContentTransfer::new); }
    public int getTransfersCount() { return count(3); }
    public ContentTransfer getTransfers(int i) { return getTransfersList().get(i); }
    /**
     * Field 4 here holds StreamTransferType values, while field 4 of RequestDownloadFile holds
     * ContentTransferType; numbers are local to each message.
     */
    public List<StreamTransferType> getStreamTransfersList() { return enums(4, StreamTransferType.values()); }
    public int getStreamTransfersCount() { return count(4); }
    public StreamTransferType getStreamTransfers(int i) { return getStreamTransfersList().get(i); }
    public static final class Builder extends ReplyRequestDownloadFile {
      public ReplyRequestDownloadFile build() { return this; }
      public Builder setAllow(boolean v) { return set(1, v); }
      public Builder setSize(long v) { return set(2, v); }
      /**
       * Each add appends one element to repeated field 3, so the list keeps the order of the
       * addTransfers calls.
       */
      public Builder addTransfers(ContentTransfer v) { return add(3, v); }
      public Builder addStreamTransfers(StreamTransferType v) { return add(4, v); }
    }
  }

  /**
   * Names one range to download by offset and endOffset, both int64 at fields 1 and 2, plus one
   * content kind and one stream kind at 3 and 4.
   */
  public static class BeginDownloadFile extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static BeginDownloadFile parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new BeginDownloadFile(), b); }
    public long getOffset() { return int64(1); }
    public long getEndOffset() { return int64(2); }
    public ContentTransferType getType() { return en(3, ContentTransferType.values()); }
    public StreamTransferType getStreamType() { return en(4, StreamTransferType.values()); }
    public static final class Builder extends BeginDownloadFile {
      public BeginDownloadFile build() { return this; }
      public Builder setOffset(long v) { return set(1, v); }
      public Builder setEndOffset(long v) { return set(2, v); }
      public Builder setType(ContentTransferType v) { return set(3, v); }
      public Builder setStreamType(StreamTransferType v) { return set(4, v); }
    }
  }

  public static class ContentTransferBlock extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static ContentTransferBlock parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new ContentTransferBlock(), b); }
    /**
     * Offset is int64 but blockSize at field 2 and inlineStreamSize at field 4 are int32, so one
     * block's sizes must fit in an int while the file offset need not.
     */
    public long getOffset() { return int64(1); }
    public int getBlockSize() { return int32(2); }
    /**
     * Block payload as bytes at field 3.
     */
    public ByteString getContentBlock() { return bytes(3); }
    public int getInlineStreamSize() { return int32(4); }
    public static final class Builder extends ContentTransferBlock {
      public ContentTransferBlock build() { return this; }
      public Builder setOffset(long v) { return set(1, v); }
      public Builder setBlockSize(int v) { return set(2, v); }
      public Builder setContentBlock(ByteString v) { return set(3, v); }
      public Builder setInlineStreamSize(int v) { return set(4, v); }
    }
  }

  public static class ReplyContentTransferBlock extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static ReplyContentTransferBlock parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new ReplyContentTransferBlock(), b); }
    /**
     * Flag for the block at field 1 and the next offset as int64 at field 2.
     */
    public boolean getBlockOk() { return bool(1); }
    public long getNextOffset() { return int64(2); }
    public static final class Builder extends ReplyContentTransferBlock {
      public ReplyContentTransferBlock build() { return this; }
      public Builder setBlockOk(boolean v) { return set(1, v); }
      public Builder setNextOffset(long v) { return set(2, v); }
    }
  }

  /**
   * Fields run 1 to 8 with two repeated fields inside: ContentTransfer messages at 6 and
   * StreamTransferType values at 7, then groupId at 8.
   */
  public static class BeginUploadFile extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static BeginUploadFile parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new BeginUploadFile(), b); }
    public long getActionid() { return int64(1); }
    /**
     * parentVercode is int32, the same width as FileInfo.getVercode in Version.
     */
    public int getParentVercode() { return int32(2); }
    public long getSize() { return int64(3); }
    /**
     * Full hash at field 4 and sample hash at field 5, both bytes.
     */
    public ByteString getHash() { return bytes(4); }
    public ByteString getSampleHash() { return bytes(5); }
    public List<ContentTransfer> getTransfersList() { return msgs(6, ContentTransfer::new); }
    public int getTransfersCount() { return count(6); }
    public ContentTransfer getTransfers(int i) { return getTransfersList().get(i); }
    public List<StreamTransferType> getStreamTransfersList() { return enums(7, StreamTransferType.values()); }
    public int getStreamTransfersCount() { return count(7); }
    public StreamTransferType getStreamTransfers(int i) { return getStreamTransfersList().get(i); }
    public long getGroupId() { return int64(8); }
    public static final class Builder extends BeginUploadFile {
      public BeginUploadFile build() { return this; }
      public Builder setActionid(long v) { return set(1, v); }
      public Builder setParentVercode(int v) { return set(2, v); }
      public Builder setSize(long v) { return set(3, v); }
      public Builder setHash(ByteString v) { return set(4, v); }
      public Builder setSampleHash(ByteString v) { return set(5, v); }
      public Builder addTransfers(ContentTransfer v) { return add(6, v); }
      public Builder addStreamTransfers(StreamTransferType v) { return add(7, v); }
      public Builder setGroupId(long v) { return set(8, v); }
    }
  }

  /**
   * Seven fields: two flags, one chosen content kind and stream kind, a start and end offset as
   * int64, and a suggested block size as int32 at field 7.
   */
  public static class ReplyBeginUploadFile extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static ReplyBeginUploadFile parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new ReplyBeginUploadFile(), b); }
    public boolean getAccept() { return bool(1); }
    public boolean getNeedTransfer() { return bool(2); }
    public ContentTransferType getType() { return en(3, ContentTransferType.values()); }
    public StreamTransferType getStreamType() { return en(4, StreamTransferType.values()); }
    public long getStartOffset() { return int64(5); }
    public long getEndOffset() { return int64(6); }
    /**
     * Suggested size is int32, matching ContentTransferBlock.getBlockSize at field 2.
     */
    public int getSuggestedBlockSize() { return int32(7); }
    public static final class Builder extends ReplyBeginUploadFile {
      public ReplyBeginUploadFile build() { return this; }
      public Builder setAccept(boolean v) { return set(1, v); }
      public Builder setNeedTransfer(boolean v) { return set(2, v); }
      public Builder setType(ContentTransferType v) { return set(3, v); }
      public Builder setStreamType(StreamTransferType v) { return set(4, v); }
      public Builder setStartOffset(long v) { return set(5, v); }
      public Builder setEndOffset(long v) { return set(6, v); }
      public Builder setSuggestedBlockSize(int v) { return set(7, v); }
    }
  }

  /**
   * Same layout as Version.FinishUploadFile, actionid at 1 and groupId at 2, but a separate class.
   */
  public static class EndUploadFile extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static EndUploadFile parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new EndUploadFile(), b); }
    public long getActionid() { return int64(1); }
    public long getGroupId() { return int64(2); }
    public static final class Builder extends EndUploadFile {
      public EndUploadFile build() { return this; }
      public Builder setActionid(long v) { return set(1, v); }
      public Builder setGroupId(long v) { return set(2, v); }
    }
  }

  public static class ReplyEndUploadFile extends Wire {
    public static Builder newBuilder() { return new Builder(); }
    public static ReplyEndUploadFile parseFrom(byte[] b) throws InvalidProtocolBufferException { return parse(new ReplyEndUploadFile(), b); }
    /**
     * Single flag at field 1.
     */
    public boolean getFileComplete() { return bool(1); }
    public static final class Builder extends ReplyEndUploadFile {
      public ReplyEndUploadFile build() { return this; }
      public Builder setFileComplete(boolean v) { return set(1, v); }
    }
  }
}
