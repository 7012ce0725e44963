/*
 * Models one package summary as a protobuf-lite message: a required size plus optional crc32,
 * sha1, lastPkgError and streamSize. Bytes become a PackageSummary through PARSER, which runs the
 * private stream constructor. Values set on a Builder are copied into a new message by build() or
 * buildPartial(). Message and builder each keep a bitField0_ mask with one bit per field, and that
 * mask alone decides what hasX() reports, what writeTo emits and what mergeFrom copies. A shared
 * default instance, made once in a static block, stands for the empty message.
 */
package cn.ixdevik.protocol;

/**
 * Outer holder with a private constructor, so it is never instantiated; it only groups the message
 * class, its Builder and the accessor interface.
 */
public final class Package {
  private Package() {}
  /**
   * The body is empty because these messages declare no extensions, so the registry passed in is
   * left unchanged.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }
  /**
   * Protobuf type {@code cn.ixdevik.protocol.PackageSummary}
   *
   * <pre>
   *	包摘要
   * </pre>
   */
  public static final class PackageSummary extends
      com.google.protobuf.GeneratedMessageLite
      implements PackageSummaryOrBuilder {
    // Use PackageSummary.newBuilder() to construct.
    private PackageSummary(com.google.protobuf.GeneratedMessageLite.Builder builder) {
      // Used only by Builder.buildPartial, which assigns every field and the presence mask
      // directly after this constructor returns.
      super(builder);
    }
    /**
     * Used only by the static block to create defaultInstance; fields stay at Java defaults, with
     * sha1_ null, until initFields runs there.
     */
    private PackageSummary(boolean noInit) {}

    /**
     * Shared empty message with every presence bit clear; Builder.mergeFrom compares against it by
     * identity to skip a merge that would copy nothing.
     */
    private static final PackageSummary defaultInstance;
    public static PackageSummary getDefaultInstance() {
      return defaultInstance;
    }

    public PackageSummary getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Reads tags until end of input, storing each known field and setting its presence bit; fields
     * that never appear keep the defaults from initFields, so an absent crc32 reads as 0 and
     * hasCrc32() stays false.
     */
    private PackageSummary(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      // Must run before reading so absent fields hold protobuf defaults; without it sha1_ would be
      // null for a message lacking field 3.
      initFields();
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 at end of input, which the case below turns into loop exit.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // A tag is field number shifted left by 3, OR'd with the wire type: 1<<3|0 = 8 is
            // field 1 as a varint; 16, 32 and 40 are fields 2, 4 and 5 the same way.
            case 8: {
              // If a field occurs twice in the input the later value overwrites the earlier one
              // and the bit simply stays set.
              bitField0_ |= 0x00000001;
              size_ = input.readInt32();
              break;
            }
            case 16: {
              bitField0_ |= 0x00000002;
              // readSInt32 undoes ZigZag coding used by sint32: wire value 1 becomes -1 and wire
              // value 2 becomes 1, so small negative CRCs stay short.
              crc32_ = input.readSInt32();
              break;
            }
            // 3<<3|2 = 26, field 3 with wire type 2, length-delimited; readBytes reads a varint
            // length and then that many bytes.
            case 26: {
              bitField0_ |= 0x00000004;
              sha1_ = input.readBytes();
              break;
            }
            case 32: {
              bitField0_ |= 0x00000008;
              lastPkgError_ = input.readBool();
              break;
            }
            case 40: {
              bitField0_ |= 0x00000010;
              streamSize_ = input.readInt32();
              break;
            }
            // Tags of any other field are handed to parseUnknownField to be skipped; a false
            // return ends parsing at that point.
            default: {
              if (!parseUnknownField(input, extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
          }
        }
      } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        // The partly filled message is attached to the exception so Builder.mergeFrom can still
        // merge the fields read before the failure.
        throw e.setUnfinishedMessage(this);
      } catch (java.io.IOException e) {
        // Other I/O failures are wrapped in the same exception type, also carrying the partial
        // message, so callers handle one kind of error.
        throw new com.google.protobuf.InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        makeExtensionsImmutable();
      }
    }

    /**
     * Entry point for every parseFrom overload; parsePartialFrom itself does not check the
     * required size, while the AbstractParser parseFrom methods reject a result whose
     * isInitialized() is false.
     */
    public static com.google.protobuf.Parser<PackageSummary> PARSER =
        new com.google.protobuf.AbstractParser<PackageSummary>() {
      public PackageSummary parsePartialFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        return new PackageSummary(input, extensionRegistry);
      }
    };

    @java.lang.Override
    public com.google.protobuf.Parser<PackageSummary> getParserForType() {
      return PARSER;
    }

    /**
     * Presence mask: 0x01 size, 0x02 crc32, 0x04 sha1, 0x08 lastPkgError, 0x10 streamSize; a
     * message with only size and sha1 set holds 0x05.
     */
    private int bitField0_;
    // required int32 size = 1;
    public static final int SIZE_FIELD_NUMBER = 1;
    private int size_;
    /**
     * <code>required int32 size = 1;</code>
     *
     * <pre>
     *	包大小
     * </pre>
     */
    public boolean hasSize() {
      // Presence is separate from the value: a size explicitly set to 0 reports true here, while
      // an unset size also returns 0 from getSize.
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * <code>required int32 size = 1;</code>
     *
     * <pre>
     *	包大小
     * </pre>
     */
    public int getSize() {
      return size_;
    }

    // optional sint32 crc32 = 2;
    public static final int CRC32_FIELD_NUMBER = 2;
    private int crc32_;
    /**
     * <code>optional sint32 crc32 = 2;</code>
     */
    public boolean hasCrc32() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    /**
     * <code>optional sint32 crc32 = 2;</code>
     */
    public int getCrc32() {
      return crc32_;
    }

    // optional bytes sha1 = 3;
    public static final int SHA1_FIELD_NUMBER = 3;
    private com.google.protobuf.ByteString sha1_;
    /**
     * <code>optional bytes sha1 = 3;</code>
     */
    public boolean hasSha1() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    /**
     * <code>optional bytes sha1 = 3;</code>
     */
    public com.google.protobuf.ByteString getSha1() {
      return sha1_;
    }

    // optional bool lastPkgError = 4;
    public static final int LAST_PKG_ERROR_FIELD_NUMBER = 4;
    private boolean lastPkgError_;
    /**
     * <code>optional bool lastPkgError = 4;</code>
     *
     * <pre>
     *	上个包是否有错
     * </pre>
     */
    public boolean hasLastPkgError() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    /**
     * <code>optional bool lastPkgError = 4;</code>
     *
     * <pre>
     *	上个包是否有错
     * </pre>
     */
    public boolean getLastPkgError() {
      return lastPkgError_;
    }

    // optional int32 streamSize = 5;
    public static final int STREAM_SIZE_FIELD_NUMBER = 5;
    private int streamSize_;
    /**
     * <code>optional int32 streamSize = 5;</code>
     *
     * <pre>
     *	数据流大小
     * </pre>
     */
    public boolean hasStreamSize() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    /**
     * <code>optional int32 streamSize = 5;</code>
     *
     * <pre>
     *	数据流大小
     * </pre>
     */
    public int getStreamSize() {
      return streamSize_;
    }

    /**
     * Sets protobuf defaults without touching the mask; called by the stream constructor and the
     * static block.
     */
    private void initFields() {
      size_ = 0;
      crc32_ = 0;
      sha1_ = com.google.protobuf.ByteString.EMPTY;
      lastPkgError_ = false;
      streamSize_ = 0;
    }
    /**
     * Cache of the required-field check: -1 not yet computed, 0 false, 1 true; caching holds
     * because a built message never changes.
     */
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      // size is the only required field, so this check is false exactly when field 1 was never
      // set.
      if (!hasSize()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }

    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Fills the size cache before writing; the returned value is not used here.
      getSerializedSize();
      // Only fields whose presence bit is set are written, in field-number order 1 to 5, so a
      // default-valued field that was never set costs no bytes.
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeInt32(1, size_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeSInt32(2, crc32_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, sha1_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeBool(4, lastPkgError_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeInt32(5, streamSize_);
      }
    }

    /**
     * -1 marks the size as not yet computed; any real size is zero or more.
     */
    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        // One tag byte plus a varint: size 300 costs 1 + 2 = 3 bytes, while any negative size
        // costs 1 + 10 because int32 is sign-extended to 64 bits.
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(1, size_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        // ZigZag keeps small negatives short: crc32 of -1 costs 1 tag byte + 1 value byte = 2.
        size += com.google.protobuf.CodedOutputStream
          .computeSInt32Size(2, crc32_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        // Tag, varint length, then the bytes: a 20-byte sha1 costs 1 + 1 + 20 = 22.
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(3, sha1_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        // A bool always costs 2 bytes, one for the tag and one for the value.
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(4, lastPkgError_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(5, streamSize_);
      }
      // Safe to cache since the message has no setters and its fields are not changed after
      // buildPartial or the parser returns it.
      memoizedSerializedSize = size;
      return size;
    }

    private static final long serialVersionUID = 0L;
    @java.lang.Override
    protected java.lang.Object writeReplace()
        throws java.io.ObjectStreamException {
      return super.writeReplace();
    }

    /**
     * Each parseFrom overload delegates to PARSER and fails with InvalidProtocolBufferException
     * when the bytes lack the required size.
     */
    public static cn.ixdevik.protocol.Package.PackageSummary parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static cn.ixdevik.protocol.Package.PackageSummary parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static cn.ixdevik.protocol.Package.PackageSummary parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static cn.ixdevik.protocol.Package.PackageSummary parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static cn.ixdevik.protocol.Package.PackageSummary parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return PARSER.parseFrom(input);
    }
    public static cn.ixdevik.protocol.Package.PackageSummary parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix first and then only that many bytes, so several summaries can
     * follow one another on a stream.
     */
    public static cn.ixdevik.protocol.Package.PackageSummary parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static cn.ixdevik.protocol.Package.PackageSummary parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static cn.ixdevik.protocol.Package.PackageSummary parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return PARSER.parseFrom(input);
    }
    public static cn.ixdevik.protocol.Package.PackageSummary parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }

    /**
     * newBuilder(prototype) and toBuilder copy the set fields into a fresh builder; later builder
     * changes do not affect the source message.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(cn.ixdevik.protocol.Package.PackageSummary prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }

    /**
     * Protobuf type {@code cn.ixdevik.protocol.PackageSummary}
     *
     * <pre>
     *	包摘要
     * </pre>
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          cn.ixdevik.protocol.Package.PackageSummary, Builder>
        implements cn.ixdevik.protocol.Package.PackageSummaryOrBuilder {
      // Construct using cn.ixdevik.protocol.Package.PackageSummary.newBuilder()
      private Builder() {
        // The hook does nothing here, as this message has no nested message fields needing
        // builders.
        maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Resets every field to its default and clears its bit, so hasX() is false for all five
       * afterwards.
       */
      public Builder clear() {
        super.clear();
        size_ = 0;
        bitField0_ = (bitField0_ & ~0x00000001);
        crc32_ = 0;
        bitField0_ = (bitField0_ & ~0x00000002);
        sha1_ = com.google.protobuf.ByteString.EMPTY;
        bitField0_ = (bitField0_ & ~0x00000004);
        lastPkgError_ = false;
        bitField0_ = (bitField0_ & ~0x00000008);
        streamSize_ = 0;
        bitField0_ = (bitField0_ & ~0x00000010);
        return this;
      }

      /**
       * Snapshots through buildPartial, so a builder still missing size can be cloned without an
       * exception.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public cn.ixdevik.protocol.Package.PackageSummary getDefaultInstanceForType() {
        return cn.ixdevik.protocol.Package.PackageSummary.getDefaultInstance();
      }

      /**
       * Throws an uninitialized-message exception when size was never set; use buildPartial to get
       * the message anyway.
       */
      public cn.ixdevik.protocol.Package.PackageSummary build() {
        cn.ixdevik.protocol.Package.PackageSummary result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      public cn.ixdevik.protocol.Package.PackageSummary buildPartial() {
        // Copies every value but only the bits of set fields; an unset field's value is its
        // default, since setters and clear methods are the only writers.
        cn.ixdevik.protocol.Package.PackageSummary result = new cn.ixdevik.protocol.Package.PackageSummary(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.size_ = size_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.crc32_ = crc32_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.sha1_ = sha1_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.lastPkgError_ = lastPkgError_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.streamSize_ = streamSize_;
        // The mask is assigned last; sha1_ is shared by reference, which holds because ByteString
        // is immutable.
        result.bitField0_ = to_bitField0_;
        return result;
      }

      /**
       * Copies only fields set in other, overwriting the builder's values: a builder with size 10
       * and crc32 5 merged with a message holding only size 20 ends with size 20 and crc32 5.
       */
      public Builder mergeFrom(cn.ixdevik.protocol.Package.PackageSummary other) {
        if (other == cn.ixdevik.protocol.Package.PackageSummary.getDefaultInstance()) return this;
        if (other.hasSize()) {
          setSize(other.getSize());
        }
        if (other.hasCrc32()) {
          setCrc32(other.getCrc32());
        }
        if (other.hasSha1()) {
          setSha1(other.getSha1());
        }
        if (other.hasLastPkgError()) {
          setLastPkgError(other.getLastPkgError());
        }
        if (other.hasStreamSize()) {
          setStreamSize(other.getStreamSize());
        }
        return this;
      }

      /**
       * Same rule as the message's check, but recomputed on each call because a builder's fields
       * keep changing.
       */
      public final boolean isInitialized() {
        if (!hasSize()) {

          return false;
        }
        return true;
      }

      /**
       * The finally block merges whatever was parsed, even when the parse throws, so the builder
       * keeps fields read before the error.
       */
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        cn.ixdevik.protocol.Package.PackageSummary parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          parsedMessage = (cn.ixdevik.protocol.Package.PackageSummary) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Builder-side presence mask with the same bit layout as the message's bitField0_.
       */
      private int bitField0_;

      // required int32 size = 1;
      private int size_ ;
      /**
       * <code>required int32 size = 1;</code>
       *
       * <pre>
       *	包大小
       * </pre>
       */
      public boolean hasSize() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * <code>required int32 size = 1;</code>
       *
       * <pre>
       *	包大小
       * </pre>
       */
      public int getSize() {
        return size_;
      }
      /**
       * <code>required int32 size = 1;</code>
       *
       * <pre>
       *	包大小
       * </pre>
       */
      public Builder setSize(int value) {
        bitField0_ |= 0x00000001;
        size_ = value;

        return this;
      }
      /**
       * <code>required int32 size = 1;</code>
       *
       * <pre>
       *	包大小
       * </pre>
       */
      public Builder clearSize() {
        bitField0_ = (bitField0_ & ~0x00000001);
        size_ = 0;

        return this;
      }

      // optional sint32 crc32 = 2;
      private int crc32_ ;
      /**
       * <code>optional sint32 crc32 = 2;</code>
       */
      public boolean hasCrc32() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      /**
       * <code>optional sint32 crc32 = 2;</code>
       */
      public int getCrc32() {
        return crc32_;
      }
      /**
       * <code>optional sint32 crc32 = 2;</code>
       */
      public Builder setCrc32(int value) {
        bitField0_ |= 0x00000002;
        crc32_ = value;

        return this;
      }
      /**
       * <code>optional sint32 crc32 = 2;</code>
       */
      public Builder clearCrc32() {
        bitField0_ = (bitField0_ & ~0x00000002);
        crc32_ = 0;

        return this;
      }

      // optional bytes sha1 = 3;
      private com.google.protobuf.ByteString sha1_ = com.google.protobuf.ByteString.EMPTY;
      /**
       * <code>optional bytes sha1 = 3;</code>
       */
      public boolean hasSha1() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      /**
       * <code>optional bytes sha1 = 3;</code>
       */
      public com.google.protobuf.ByteString getSha1() {
        return sha1_;
      }
      /**
       * <code>optional bytes sha1 = 3;</code>
       */
      public Builder setSha1(com.google.protobuf.ByteString value) {
        // Null is rejected so sha1_ is never null; writeTo and computeBytesSize would otherwise
        // fail later.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
        sha1_ = value;

        return this;
      }
      /**
       * <code>optional bytes sha1 = 3;</code>
       */
      public Builder clearSha1() {
        bitField0_ = (bitField0_ & ~0x00000004);
        // Restores the default instance's value, which initFields set to ByteString.EMPTY.
        sha1_ = getDefaultInstance().getSha1();

        return this;
      }

      // optional bool lastPkgError = 4;
      private boolean lastPkgError_ ;
      /**
       * <code>optional bool lastPkgError = 4;</code>
       *
       * <pre>
       *	上个包是否有错
       * </pre>
       */
      public boolean hasLastPkgError() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      /**
       * <code>optional bool lastPkgError = 4;</code>
       *
       * <pre>
       *	上个包是否有错
       * </pre>
       */
      public boolean getLastPkgError() {
        return lastPkgError_;
      }
      /**
       * <code>optional bool lastPkgError = 4;</code>
       *
       * <pre>
       *	上个包是否有错
       * </pre>
       */
      public Builder setLastPkgError(boolean value) {
        bitField0_ |= 0x00000008;
        lastPkgError_ = value;

        return this;
      }
      /**
       * <code>optional bool lastPkgError = 4;</code>
       *
       * <pre>
       *	上个包是否有错
       * </pre>
       */
      public Builder clearLastPkgError() {
        bitField0_ = (bitField0_ & ~0x00000008);
        lastPkgError_ = false;

        return this;
      }

      // optional int32 streamSize = 5;
      private int streamSize_ ;
      /**
       * <code>optional int32 streamSize = 5;</code>
       *
       * <pre>
       *	数据流大小
       * </pre>
       */
      public boolean hasStreamSize() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      /**
       * <code>optional int32 streamSize = 5;</code>
       *
       * <pre>
       *	数据流大小
       * </pre>
       */
      public int getStreamSize() {
        return streamSize_;
      }
      /**
       * <code>optional int32 streamSize = 5;</code>
       *
       * <pre>
       *	数据流大小
       * </pre>
       */
      public Builder setStreamSize(int value) {
        bitField0_ |= 0x00000010;
        streamSize_ = value;

        return this;
      }
      /**
       * <code>optional int32 streamSize = 5;</code>
       *
       * <pre>
       *	数据流大小
       * </pre>
       */
      public Builder clearStreamSize() {
        bitField0_ = (bitField0_ & ~0x00000010);
        streamSize_ = 0;

        return this;
      }

      // @@protoc_insertion_point(builder_scope:cn.ixdevik.protocol.PackageSummary)
    }

    static {
      // Runs once at class load; the mask stays 0, so the default instance reports every hasX()
      // false and fails isInitialized().
      defaultInstance = new PackageSummary(true);
      defaultInstance.initFields();
    }

    // @@protoc_insertion_point(class_scope:cn.ixdevik.protocol.PackageSummary)
  }

  /**
   * Implemented by both PackageSummary and its Builder, so code that only reads fields can accept
   * either one.
   */
  public interface PackageSummaryOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {
    // required int32 size = 1;
    /**
     * <code>required int32 size = 1;</code>
     *
     * <pre>
     *	包大小
     * </pre>
     */
    boolean hasSize();
    /**
     * <code>required int32 size = 1;</code>
     *
     * <pre>
     *	包大小
     * </pre>
     */
    int getSize();

    // optional sint32 crc32 = 2;
    /**
     * <code>optional sint32 crc32 = 2;</code>
     */
    boolean hasCrc32();
    /**
     * <code>optional sint32 crc32 = 2;</code>
     */
    int getCrc32();

    // optional bytes sha1 = 3;
    /**
     * <code>optional bytes sha1 = 3;</code>
     */
    boolean hasSha1();
    /**
     * <code>optional bytes sha1 = 3;</code>
     */
    com.google.protobuf.ByteString getSha1();

    // optional bool lastPkgError = 4;
    /**
     * <code>optional bool lastPkgError = 4;</code>
     *
     * <pre>
     *	上个包是否有错
     * </pre>
     */
    boolean hasLastPkgError();
    /**
     * <code>optional bool lastPkgError = 4;</code>
     *
     * <pre>
     *	上个包是否有错
     * </pre>
     */
    boolean getLastPkgError();

    // optional int32 streamSize = 5;
    /**
     * <code>optional int32 streamSize = 5;</code>
     *
     * <pre>
     *	数据流大小
     * </pre>
     */
    boolean hasStreamSize();
    /**
     * <code>optional int32 streamSize = 5;</code>
     *
     * <pre>
     *	数据流大小
     * </pre>
     */
    int getStreamSize();
  }
}
