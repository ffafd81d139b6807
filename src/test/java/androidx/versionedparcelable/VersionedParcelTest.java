/*
 * Checks VersionedParcel's field-tagged reads and writes against an in-memory subclass. Plain
 * values come back by field id, and ids never written give the caller's default. Versioned objects
 * pass through their Parcelizer's static write and read, with nested objects in child parcels.
 * Errors from a missing or failing Parcelizer reach the caller. JUnit builds a new instance, and
 * so a new parcel, for every test method.
 */
package androidx.versionedparcelable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;

import app.update.ParcelBase;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionedParcelTest {

  // A caller's format: each field's value kept in memory, a nested object's fields in a parcel of their own
  static class MemoryParcel extends VersionedParcel {
    /**
     * Holds only this level's fields, so ids may repeat across nesting levels, as Item's ids 1 to
     * 3 do.
     */
    private final Map<Integer, Object> values = new HashMap<>();
    /**
     * Child parcels are keyed by the field id they sit under, so a read finds the same child that
     * the write filled.
     */
    private final Map<Integer, MemoryParcel> nested = new HashMap<>();
    /**
     * Set by setOutputField before a write and by hasField before a read; the value methods and
     * createParcel all act on it, so that call has to come first.
     */
    private int field;

    MemoryParcel() {
      super(new SimpleArrayMap<>(), new SimpleArrayMap<>(), new SimpleArrayMap<>());
    }

    /**
     * computeIfAbsent makes the child on write and returns that same child on read, so the outer
     * item at field 1 gets back its id, name and inner item from nested.get(1).
     */
    @Override protected VersionedParcel createParcel() { return nested.computeIfAbsent(field, f -> new MemoryParcel()); }
    /**
     * Nothing is buffered, so there is nothing to flush.
     */
    @Override protected void flushParcel() {}
    @Override protected void setOutputField(int fieldId) { field = fieldId; }
    /**
     * Also records the id, so the read that follows a true result takes this field's value.
     */
    @Override protected boolean hasField(int fieldId) { field = fieldId; return values.containsKey(fieldId); }

    private void write(Object value) { values.put(field, value); }
    @SuppressWarnings("unchecked") private <T> T read() { return (T) values.get(field); }

    @Override protected void writeByteArrayValue(byte[] value) { write(value); }
    @Override protected void writeBooleanValue(boolean value) { write(value); }
    @Override protected void writeIntValue(int value) { write(value); }
    @Override protected void writeStringValue(String value) { write(value); }
    @Override protected void writeCharSequenceValue(CharSequence value) { write(value); }
    @Override protected void writeParcelableValue(Parcelable value) { write(value); }
    @Override protected boolean readBooleanValue() { return read(); }
    @Override protected int readIntValue() { return read(); }
    @Override protected String readStringValue() { return read(); }
    @Override protected byte[] readByteArrayValue() { return read(); }
    @Override protected Parcelable readParcelableValue() { return read(); }
    @Override protected CharSequence readCharSequenceValue() { return read(); }
  }

  private final MemoryParcel parcel = new MemoryParcel();

  @Test
  public void taggedValuesReadBackAndMissingFieldsGiveTheDefault() {
    Bundle bundle = new Bundle();
    bundle.putString("key", "value");
    parcel.writeInt(7, 1);
    parcel.writeBoolean(true, 2);
    parcel.writeString("text", 3);
    parcel.writeByteArray(new byte[] {1, 2}, 4);
    parcel.writeCharSequence("chars", 5);
    parcel.writeParcelable(bundle, 6);

    assertEquals(7, parcel.readInt(0, 1));
    assertTrue(parcel.readBoolean(false, 2));
    assertEquals("text", parcel.readString(null, 3));
    assertArrayEquals(new byte[] {1, 2}, parcel.readByteArray(null, 4));
    assertEquals("chars", parcel.readCharSequence(null, 5));
    assertEquals("value", ((Bundle) parcel.readParcelable(null, 6)).getString("key"));
    // Field 9 was never written, so hasField is false and the defaults come back: -1 for the int
    // and "none" for the string.
    assertEquals(-1, parcel.readInt(-1, 9));
    assertEquals("none", parcel.readString("none", 9));
  }

  @Test
  public void objectsReadBackThroughTheirParcelizerNestedAndNull() {
    parcel.writeVersionedParcelable(new Item(1, "outer", new Item(2, "inner", null)), 1);
    parcel.writeVersionedParcelable(null, 2);

    Item outer = (Item) parcel.readVersionedParcelable(null, 1);
    assertEquals(1, outer.id);
    assertEquals("outer", outer.name);
    assertEquals(2, outer.child.id);
    assertEquals("inner", outer.child.name);
    assertNull(outer.child.child);
    // A null object is recorded rather than left missing, so it reads back as null even with a
    // non-null default.
    assertNull(parcel.readVersionedParcelable(new Item(3, "default", null), 2));
  }

  @Test
  public void missingParcelizerAndParcelizerErrorsReachTheCaller() {
    try {
      parcel.writeVersionedParcelable(new Orphan(), 1);
      fail();
    } catch (RuntimeException e) {
      assertEquals("Orphan does not have a Parcelizer", e.getMessage());
    }
    try {
      parcel.writeVersionedParcelable(new Broken(), 1);
      fail();
    } catch (IllegalStateException e) {
      // The Parcelizer's own exception arrives unwrapped.
      assertEquals("write", e.getMessage());
    }
    // A versioned field holds its Parcelizer's class name, so writing that name by hand makes the
    // read call BrokenParcelizer.read without any object having been written.
    parcel.writeString(BrokenParcelizer.class.getName(), 2);
    try {
      parcel.readVersionedParcelable(null, 2);
      fail();
    } catch (IllegalStateException e) {
      assertEquals("read", e.getMessage());
    }
  }
}

/**
 * Its child is null at the innermost level, which ends the nesting.
 */
class Item extends ParcelBase {
  final int id;
  final String name;
  final Item child;

  Item(int id, String name, Item child) {
    this.id = id;
    this.name = name;
    this.child = child;
  }
}

class ItemParcelizer {
  /**
   * Ids 1 to 3 are local to the item's own child parcel, and read below must use the same ids.
   */
  static void write(Item item, VersionedParcel parcel) {
    parcel.writeInt(item.id, 1);
    parcel.writeString(item.name, 2);
    parcel.writeVersionedParcelable(item.child, 3);
  }

  static Item read(VersionedParcel parcel) {
    return new Item(parcel.readInt(0, 1), parcel.readString(null, 2), (Item) parcel.readVersionedParcelable(null, 3));
  }
}

class Orphan extends ParcelBase {
}

class Broken extends ParcelBase {
}

class BrokenParcelizer {
  static void write(Broken broken, VersionedParcel parcel) {
    throw new IllegalStateException("write");
  }

  static Broken read(VersionedParcel parcel) {
    throw new IllegalStateException("read");
  }
}
