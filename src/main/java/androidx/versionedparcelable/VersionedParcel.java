/*
 * Writes and reads values in a format the subclasses supply, with every value tagged by a field
 * id. Each typed write sets the output field and then hands the value to an abstract hook. Each
 * typed read checks hasField first and falls back to the caller's default. A nested
 * VersionedObject is stored as its parcelizer's class name, followed by whatever that parcelizer's
 * static write method puts into a child parcel from createParcel. Reading reverses this: it reads
 * the name, then invokes the named class's static read on a new child parcel. Reflection results
 * are kept in the three caller-supplied maps, so each class is resolved only once per map.
 */
package androidx.versionedparcelable;

import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import parcel.VersionedObject;

/**
 * Reads and writes values tagged with field ids. Subclasses supply the underlying format.
 *
 * <p>Objects are written and read through "&lt;Name&gt;Parcelizer" classes that are looked up by
 * reflection and cached.
 */
public abstract class VersionedParcel {
  /**
   * Keyed by the fully qualified parcelizer class name as read from the stream, not by the
   * object's class name.
   */
  protected final SimpleArrayMap<String, Method> readMethods;
  /**
   * Keyed by the object's class name, the same key the parcelizers map uses.
   */
  protected final SimpleArrayMap<String, Method> writeMethods;
  protected final SimpleArrayMap<String, Class> parcelizers;


  /**
   * The maps are stored as given, so parcels built with the same map instances share every
   * reflective lookup.
   */
  public VersionedParcel(SimpleArrayMap<String, Method> readCache, SimpleArrayMap<String, Method> writeCache, SimpleArrayMap<String, Class> parcelizerCache) {
    this.readMethods = readCache;
    this.writeMethods = writeCache;
    this.parcelizers = parcelizerCache;
  }

  /**
   * Supplies the child parcel that a nested VersionedObject is written into or read from.
   */
  protected abstract VersionedParcel createParcel();

  private Class getParcelizer(Class objectClass) throws ClassNotFoundException {
    // 从缓存中获取class
    Class clazz = this.parcelizers.get(objectClass.getName());
    if (clazz == null) {
      // Builds the name from the package plus the simple name, so a.b.Foo maps to
      // a.b.FooParcelizer. A nested class Outer.Inner maps to a.b.InnerParcelizer, because the
      // simple name drops the outer class. The class is loaded with the object's own loader and is
      // not initialized here.
      clazz = Class.forName(String.format("%s.%sParcelizer", objectClass.getPackage().getName(), objectClass.getSimpleName()), false, objectClass.getClassLoader());
      this.parcelizers.put(objectClass.getName(), clazz);
    }
    return clazz;
  }

  private Method getWriteMethod(Class objectClass) throws ClassNotFoundException, NoSuchMethodException {
    Method method = this.writeMethods.get(objectClass.getName());
    if (method == null) {
      Class clazz = getParcelizer(objectClass);
      // Class.getDeclaredMethod(String name, Class<?>... parameterTypes) 参数类型是在参数列表里面的
      method = clazz.getDeclaredMethod("write", objectClass, VersionedParcel.class);
      this.writeMethods.put(objectClass.getName(), method);
    }
    return method;
  }

  /**
   * Writes the name that getReadMethod later loads, so both sides resolve the same class.
   */
  private void writeParcelizerName(VersionedObject versionedObject) {
    try {
      Class clazz = getParcelizer(versionedObject.getClass());
      writeStringValue(clazz.getName());
    } catch (ClassNotFoundException c) {
      // Turns a missing parcelizer into an unchecked error that names the object's simple class
      // name.
      throw new RuntimeException(versionedObject.getClass().getSimpleName() + " does not have a Parcelizer", c);
    }
  }

  private Method getReadMethod(String parcelizerName) throws ClassNotFoundException, NoSuchMethodException {
    Method method = this.readMethods.get(parcelizerName);
    if (method == null) {
      // Unlike the write path, this resolves the class through VersionedParcel's own loader and
      // initializes it.
      Class clazz = Class.forName(parcelizerName, true, VersionedParcel.class.getClassLoader());
      // Class.getDeclaredMethod(String name, Class<?>... parameterTypes) 参数类型是在参数列表里面的
      method = clazz.getDeclaredMethod("read", VersionedParcel.class);
      this.readMethods.put(parcelizerName, method);
    }
    return method;
  }

  /**
   * No-op in this base class, so any flag arguments have no effect here.
   */
  public void ignoreFlags(boolean paramBoolean1, boolean paramBoolean2) {}

  /**
   * Every typed write follows the same order: select the field id first, then emit the value.
   */
  public void writeInt(int value, int fieldId) {
    setOutputField(fieldId);
    writeIntValue(value);
  }

  public void writeBoolean(boolean value, int fieldId) {
    setOutputField(fieldId);
    writeBooleanValue(value);
  }

  public void writeByteArray(byte[] value, int fieldId) {
    setOutputField(fieldId);
    writeByteArrayValue(value);
  }

  public void writeString(String value, int fieldId) {
    setOutputField(fieldId);
    writeStringValue(value);
  }

  public void writeCharSequence(CharSequence value, int fieldId) {
    setOutputField(fieldId);
    writeCharSequenceValue(value);
  }

  public void writeParcelable(Parcelable value, int fieldId) {
    setOutputField(fieldId);
    writeParcelableValue(value);
  }

  public void writeVersionedParcelable(VersionedObject versionedObject, int fieldId) {
    setOutputField(fieldId);
    writeVersionedParcelableImpl(versionedObject);
  }

  protected void writeVersionedParcelableImpl(VersionedObject versionedObject) {
    // A null object is stored as a null name, and readVersionedParcelableNullable turns that back
    // into null.
    if (versionedObject == null) {
      writeStringValue(null);
      return;
    }
    writeParcelizerName(versionedObject);
    // The object's fields go into a separate child parcel, and flushParcel is called on it once
    // the parcelizer's write returns.
    VersionedParcel versionedParcel = createParcel();
    invokeWrite(versionedObject, versionedParcel);
    versionedParcel.flushParcel();
  }

  protected void invokeWrite(VersionedObject versionedObject, VersionedParcel parcel) {
    try {
      Method method = getWriteMethod(versionedObject.getClass());
      // Passing null as the receiver requires write to be static; an instance method would fail
      // here.
      method.invoke(null, versionedObject, parcel);
    } catch (IllegalAccessException illegalAccessException) {
      throw new RuntimeException("VersionedParcel encountered IllegalAccessException", illegalAccessException);
    } catch (InvocationTargetException invocationTargetException) {
      // A RuntimeException thrown by the parcelizer itself is rethrown unchanged, while checked
      // causes and Errors are wrapped.
      if (invocationTargetException.getCause() instanceof RuntimeException)
          throw (RuntimeException) invocationTargetException.getCause();
      throw new RuntimeException("VersionedParcel encountered InvocationTargetException", invocationTargetException);
    } catch (NoSuchMethodException noSuchMethodException) {
      throw new RuntimeException("VersionedParcel encountered NoSuchMethodException", noSuchMethodException);
    } catch (ClassNotFoundException classNotFoundException) {
      throw new RuntimeException("VersionedParcel encountered ClassNotFoundException", classNotFoundException);
    } 
  }

  /**
   * When hasField is false, the default is returned and nothing is read, so the stream position is
   * untouched.
   */
  public boolean readBoolean(boolean defaultValue, int fieldId) {
    if (!hasField(fieldId))
      return defaultValue; 
    return readBooleanValue();
  }

  public int readInt(int defaultValue, int fieldId) {
    if (!hasField(fieldId))
      return defaultValue; 
    return readIntValue();
  }

  public String readString(String defaultValue, int fieldId) {
    if (!hasField(fieldId))
      return defaultValue; 
    return readStringValue();
  }

  public byte[] readByteArray(byte[] defaultValue, int fieldId) {
    if (!hasField(fieldId))
      return defaultValue; 
    return readByteArrayValue();
  }

  public Parcelable readParcelable(Parcelable defaultValue, int fieldId) {
    if (!hasField(fieldId))
      return defaultValue;
    return readParcelableValue();
  }

  public CharSequence readCharSequence(CharSequence defaultValue, int fieldId) {
    if (!hasField(fieldId))
      return defaultValue;
    return readCharSequenceValue();
  }

  public VersionedObject readVersionedParcelable(VersionedObject defaultValue, int fieldId) {
    if (!hasField(fieldId))
      return defaultValue;
    return readVersionedParcelableNullable();
  }

  protected VersionedObject readVersionedParcelableNullable() {
    // Reads the name written by writeParcelizerName; a null name means a null object was written.
    String parcelizerName = readStringValue();
    if (parcelizerName == null)
      return null; 
    return invokeRead(parcelizerName, createParcel());
  }

  protected VersionedObject invokeRead(String parcelizerName, VersionedParcel parcel) {
    try {
      Method method = getReadMethod(parcelizerName);
      // The static read(VersionedParcel) result is cast to VersionedObject, so a parcelizer
      // returning another type fails with ClassCastException.
      return (VersionedObject)method.invoke(null, parcel);
    } catch (IllegalAccessException illegalAccessException) {
      throw new RuntimeException("VersionedParcel encountered IllegalAccessException", illegalAccessException);
    } catch (InvocationTargetException invocationTargetException) {
      if (invocationTargetException.getCause() instanceof RuntimeException)
          throw (RuntimeException) invocationTargetException.getCause();
      throw new RuntimeException("VersionedParcel encountered InvocationTargetException", invocationTargetException);
    } catch (NoSuchMethodException noSuchMethodException) {
      throw new RuntimeException("VersionedParcel encountered NoSuchMethodException", noSuchMethodException);
    } catch (ClassNotFoundException classNotFoundException) {
      throw new RuntimeException("VersionedParcel encountered ClassNotFoundException", classNotFoundException);
    } 
  }

  protected abstract void writeByteArrayValue(byte[] value);

  protected abstract void writeBooleanValue(boolean value);

  protected abstract void writeIntValue(int value);

  protected abstract void writeStringValue(String value);

  protected abstract void writeCharSequenceValue(CharSequence value);

  protected abstract void writeParcelableValue(Parcelable value);

  protected abstract void flushParcel();

  protected abstract boolean readBooleanValue();

  protected abstract int readIntValue();

  protected abstract String readStringValue();

  protected abstract byte[] readByteArrayValue();

  protected abstract Parcelable readParcelableValue();

  protected abstract CharSequence readCharSequenceValue();

  /**
   * Answers whether the given field id is present for reading; every typed read relies on it.
   */
  protected abstract boolean hasField(int fieldId);

  /**
   * Must be called before the matching value hook, because each value is tagged with the id set
   * here.
   */
  protected abstract void setOutputField(int fieldId);

  /**
   * Returns false in this base class.
   */
  public boolean allowsNull() {
    return false;
  }
}
