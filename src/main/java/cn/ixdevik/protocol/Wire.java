/*
 * Keeps a protobuf message as a sorted map from field number to every raw value seen for it, with
 * varints as Long and length-delimited fields as ByteString, and converts it to and from wire
 * bytes. Subclasses store values through add and set, which reduce numbers, booleans, strings,
 * enums and nested messages to those two forms. Typed getters read the last value stored. msg and
 * msgs parse nested bytes into fresh instances from a supplier.
 */
package cn.ixdevik.protocol;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.WireFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

/** Base of the hand-written Version and Storage messages: fields kept by number as varints (Long) or ByteStrings. */
abstract class Wire {
  /**
   * Sorted by field number, so toByteArray writes fields in ascending order. Each list keeps
   * values in the order they were added or parsed.
   */
  private final TreeMap<Integer, List<Object>> fields = new TreeMap<Integer, List<Object>>();

  public byte[] toByteArray() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    CodedOutputStream out = CodedOutputStream.newInstance(bytes);
    try {
      for (Map.Entry<Integer, List<Object>> e : fields.entrySet())
        for (Object v : e.getValue())
          if (v instanceof Long) out.writeInt64(e.getKey(), (Long) v);
          else out.writeBytes(e.getKey(), (ByteString) v);
      out.flush();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return bytes.toByteArray();
  }

  /**
   * Appends to whatever m already holds; it does not clear it first.
   */
  static <M extends Wire> M parse(M m, byte[] b) throws InvalidProtocolBufferException {
    CodedInputStream in = CodedInputStream.newInstance(b);
    try {
      // The low three bits of a tag are the wire type and the rest is the field number, and tag 0
      // marks the end of input. Fixed-width and group fields are skipped, so they are lost when
      // the message is written again.
      for (int tag = in.readTag(); tag != 0; tag = in.readTag())
        if ((tag & 7) == WireFormat.WIRETYPE_VARINT) m.list(tag >>> 3).add(in.readInt64());
        else if ((tag & 7) == WireFormat.WIRETYPE_LENGTH_DELIMITED) m.list(tag >>> 3).add(in.readBytes());
        else in.skipField(tag);
    } catch (IOException e) {
      throw (InvalidProtocolBufferException) e; // all a byte array input throws
    }
    return m;
  }

  static <E extends Internal.EnumLite> E find(E[] values, long number) {
    for (E e : values)
      if (e.getNumber() == number) return e;
    return null;
  }

  List<Object> list(int n) {
    if (!fields.containsKey(n)) fields.put(n, new ArrayList<Object>());
    return fields.get(n);
  }

  @SuppressWarnings("unchecked")
  <T> T add(int n, Object v) {
    // Example: an Integer 5 becomes 5L, true becomes 1L and a Double 2.7 becomes 2L. A ByteString
    // is stored as given.
    if (v instanceof Number) v = ((Number) v).longValue();
    else if (v instanceof Boolean) v = (Boolean) v ? 1L : 0L;
    else if (v instanceof String) v = ByteString.copyFromUtf8((String) v);
    else if (v instanceof Internal.EnumLite) v = (long) ((Internal.EnumLite) v).getNumber();
    else if (v instanceof Wire) v = ByteString.copyFrom(((Wire) v).toByteArray());
    list(n).add(v);
    return (T) this;
  }

  <T> T set(int n, Object v) {
    // Drops every earlier value, so only v remains.
    fields.remove(n);
    return add(n, v);
  }

  @SuppressWarnings("unchecked")
  <T> List<T> all(int n) {
    return (List<T>) Collections.unmodifiableList(fields.containsKey(n) ? fields.get(n) : Collections.emptyList());
  }

  private Object last(int n) {
    List<Object> l = all(n);
    return l.isEmpty() ? null : l.get(l.size() - 1);
  }

  boolean has(int n) { return fields.containsKey(n); }
  int count(int n) { return all(n).size(); }
  /**
   * An absent field, or one whose last value is bytes, reads as 0. int32 keeps the low 32 bits, so
   * 4294967297 reads as 1.
   */
  long int64(int n) { return last(n) instanceof Long ? (Long) last(n) : 0; }
  int int32(int n) { return (int) int64(n); }
  boolean bool(int n) { return int64(n) != 0; }
  ByteString bytes(int n) { return last(n) instanceof ByteString ? (ByteString) last(n) : ByteString.EMPTY; }
  String str(int n) { return bytes(n).toStringUtf8(); }

  <E extends Internal.EnumLite> E en(int n, E[] values) {
    E e = find(values, int64(n));
    // An absent field is looked up as number 0. A number that no constant has falls back to the
    // first constant.
    return e == null ? values[0] : e;
  }

  <M extends Wire> M msg(int n, Supplier<M> type) { return sub(type.get(), bytes(n)); }

  <M extends Wire> List<M> msgs(int n, Supplier<M> type) {
    List<M> r = new ArrayList<M>();
    for (Object v : all(n)) r.add(sub(type.get(), (ByteString) v));
    return r;
  }

  <E extends Internal.EnumLite> List<E> enums(int n, E[] values) {
    List<E> r = new ArrayList<E>();
    for (Object v : all(n)) {
      // Unlike en, unknown numbers are dropped rather than replaced.
      E e = find(values, (Long) v);
      if (e != null) r.add(e);
    }
    return r;
  }

  private static <M extends Wire> M sub(M m, ByteString b) {
    try {
      return parse(m, b.toByteArray());
    } catch (InvalidProtocolBufferException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
