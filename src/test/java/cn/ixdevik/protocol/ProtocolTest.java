/*
 * Checks that the generated protobuf classes of the Version, Storage and ErrorCode messages encode
 * and decode as the protobuf wire format requires. A fixed update-list reply from updateList is
 * parsed back and compared field by field, including the defaults of fields that were never set.
 * The same bytes cut short by one byte must fail to parse.
 */
package cn.ixdevik.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.ixdevik.protocol.ErrorCode.ErrCode;
import cn.ixdevik.protocol.Storage.ContentTransferType;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.Arrays;

import org.junit.Test;

public class ProtocolTest {
  /**
   * Copied into a ByteString, so equals compares contents when the parsed hash is checked.
   */
  private static final ByteString HASH = ByteString.copyFrom(new byte[] { 1, 2, 3 });

  private static byte[] updateList() {
    // The values test encoding edges: a negative id, a non-ASCII name that needs UTF-8, and a size
    // beyond 32 bits.
    Version.FileInfo file = Version.FileInfo.newBuilder().setFileid(-7).setGroupId(3).setVercode(4)
        .setFileName("photo é.jpg").setSize(1L << 40).setCreateTime(1355000000).setHash(HASH).build();
    return Version.ReplyGetUpdateList_v2.newBuilder().setIsOk(true).addFiles(file)
        .addDirs(Version.DirectoryInfo.newBuilder().setDirid(5).setGroupRoot(1))
        .addDeletedDirs(Version.DirectoryInfo.newBuilder().setDirid(6).build()).build().toByteArray();
  }

  @Test
  public void messagesSurviveTheWire() throws Exception {
    // Field 1 as a varint: tag 8, then 10000 in two 7-bit groups. The low group is 16 with the
    // continuation bit, 0x90 (-112 as a signed byte), followed by 78.
    assertArrayEquals(new byte[] { 8, -112, 78 }, Version.ClientInfo.newBuilder().setVersion(10000).build().toByteArray());

    Version.ReplyGetUpdateList_v2 reply = Version.ReplyGetUpdateList_v2.parseFrom(updateList());
    assertTrue(reply.getIsOk());
    assertFalse(reply.getIsOver());
    Version.FileInfo file = reply.getFiles(0);
    assertEquals(-7, file.getFileid());
    // Fields never set read back as their defaults: 0, false, empty bytes, and no repeated
    // entries.
    assertEquals(0, file.getPdirid());
    assertEquals(4, file.getVercode());
    assertEquals("photo é.jpg", file.getFileName());
    assertEquals(1L << 40, file.getSize());
    assertEquals(1355000000, file.getCreateTime());
    assertEquals(HASH, file.getHash());
    assertEquals(ByteString.EMPTY, file.getSampleHash());
    assertTrue(reply.getDirs(0).hasGroupRoot());
    assertFalse(reply.getDeletedDirs(0).hasGroupRoot());
    assertEquals(0, reply.getDeletedFilesCount());

    // A negative int survives the round trip, alongside an empty bytes field and the inline stream
    // size.
    Storage.ContentTransferBlock block = Storage.ContentTransferBlock.parseFrom(Storage.ContentTransferBlock.newBuilder()
        .setOffset(9).setBlockSize(-1).setContentBlock(ByteString.EMPTY).setInlineStreamSize(4096).build().toByteArray());
    assertEquals(-1, block.getBlockSize());
    assertEquals(4096, block.getInlineStreamSize());

    Storage.RequestDownloadFile request = Storage.RequestDownloadFile.parseFrom(Storage.RequestDownloadFile.newBuilder()
        .addTypes(ContentTransferType.CTT_ORIGINAL).addTypes(ContentTransferType.CTT_PATCH).build().toByteArray());
    // Repeated enum values come back in the order they were added.
    assertEquals(Arrays.asList(ContentTransferType.CTT_ORIGINAL, ContentTransferType.CTT_PATCH), request.getTypesList());

    assertEquals(ErrCode.ERR_NO_FILE, Version.ReplyCreateFile.parseFrom(Version.ReplyCreateFile.newBuilder()
        .setErrCode(ErrCode.ERR_NO_FILE).build().toByteArray()).getErrCode());
    // Zero bytes parse to a message with every field at its default, and the error code reads as
    // ERR_OK.
    assertEquals(ErrCode.ERR_OK, Version.ReplyCreateFile.parseFrom(new byte[0]).getErrCode());
  }

  @Test(expected = InvalidProtocolBufferException.class)
  public void truncatedBytesAreRejected() throws Exception {
    byte[] bytes = updateList();
    // Dropping the last byte leaves the final field short, which parseFrom must report as invalid.
    Version.ReplyGetUpdateList_v2.parseFrom(Arrays.copyOf(bytes, bytes.length - 1));
  }
}
