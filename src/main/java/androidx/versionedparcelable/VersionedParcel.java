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
  protected final SimpleArrayMap<String, Method> readMethods;
  protected final SimpleArrayMap<String, Method> writeMethods;
  protected final SimpleArrayMap<String, Class> parcelizers;


  public VersionedParcel(SimpleArrayMap<String, Method> readCache, SimpleArrayMap<String, Method> writeCache, SimpleArrayMap<String, Class> parcelizerCache) {
    this.readMethods = readCache;
    this.writeMethods = writeCache;
    this.parcelizers = parcelizerCache;
  }

  protected abstract VersionedParcel createParcel();

  private Class getParcelizer(Class paramClass) throws ClassNotFoundException {
    // 从缓存中获取class
    Class clazz = this.parcelizers.get(paramClass.getName());
    if (clazz == null) {
      clazz = Class.forName(String.format("%s.%sParcelizer", paramClass.getPackage().getName(), paramClass.getSimpleName()), false, paramClass.getClassLoader());
      this.parcelizers.put(paramClass.getName(), clazz);
    }
    return clazz;
  }

  private Method getWriteMethod(Class paramClass) throws ClassNotFoundException, NoSuchMethodException {
    Method method = this.writeMethods.get(paramClass.getName());
    if (method == null) {
      Class clazz = getParcelizer(paramClass);
      // Class.getDeclaredMethod(String name, Class<?>... parameterTypes) 参数类型是在参数列表里面的
      method = clazz.getDeclaredMethod("write", paramClass, VersionedParcel.class);
      this.writeMethods.put(paramClass.getName(), method);
    }
    return method;
  }

  private void writeParcelizerName(VersionedObject paramVersionedParcelable) {
    try {
      Class clazz = getParcelizer(paramVersionedParcelable.getClass());
      writeStringValue(clazz.getName());
    } catch (ClassNotFoundException c) {
      throw new RuntimeException(paramVersionedParcelable.getClass().getSimpleName() + " does not have a Parcelizer", c);
    }
  }

  private Method getReadMethod(String paramString) throws ClassNotFoundException, NoSuchMethodException {
    Method method = this.readMethods.get(paramString);
    if (method == null) {
      Class clazz = Class.forName(paramString, true, VersionedParcel.class.getClassLoader());
      // Class.getDeclaredMethod(String name, Class<?>... parameterTypes) 参数类型是在参数列表里面的
      method = clazz.getDeclaredMethod("read", VersionedParcel.class);
      this.readMethods.put(paramString, method);
    }
    return method;
  }

  public void ignoreFlags(boolean paramBoolean1, boolean paramBoolean2) {}

  public void writeInt(int paramInt1, int paramInt2) {
    setOutputField(paramInt2);
    writeIntValue(paramInt1);
  }

  public void writeBoolean(boolean paramBoolean, int paramInt) {
    setOutputField(paramInt);
    writeBooleanValue(paramBoolean);
  }

  public void writeByteArray(byte[] paramArrayOfbyte, int paramInt) {
    setOutputField(paramInt);
    writeByteArrayValue(paramArrayOfbyte);
  }

  public void writeString(String paramString, int paramInt) {
    setOutputField(paramInt);
    writeStringValue(paramString);
  }

  public void writeCharSequence(CharSequence paramCharSequence, int paramInt) {
    setOutputField(paramInt);
    writeCharSequenceValue(paramCharSequence);
  }

  public void writeParcelable(Parcelable paramParcelable, int paramInt) {
    setOutputField(paramInt);
    writeParcelableValue(paramParcelable);
  }

  public void writeVersionedParcelable(VersionedObject paramVersionedParcelable, int paramInt) {
    setOutputField(paramInt);
    writeVersionedParcelableImpl(paramVersionedParcelable);
  }

  protected void writeVersionedParcelableImpl(VersionedObject paramVersionedParcelable) {
    if (paramVersionedParcelable == null) {
      writeStringValue(null);
      return;
    }
    writeParcelizerName(paramVersionedParcelable);
    VersionedParcel versionedParcel = createParcel();
    invokeWrite(paramVersionedParcelable, versionedParcel);
    versionedParcel.flushParcel();
  }

  protected void invokeWrite(VersionedObject paramVersionedParcelable, VersionedParcel paramVersionedParcel) {
    try {
      Method method = getWriteMethod(paramVersionedParcelable.getClass());
      method.invoke(null, paramVersionedParcelable, paramVersionedParcel);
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

  public boolean readBoolean(boolean paramBoolean, int paramInt) {
    if (!hasField(paramInt))
      return paramBoolean; 
    return readBooleanValue();
  }

  public int readInt(int paramInt1, int paramInt2) {
    if (!hasField(paramInt2))
      return paramInt1; 
    return readIntValue();
  }

  public String readString(String paramString, int paramInt) {
    if (!hasField(paramInt))
      return paramString; 
    return readStringValue();
  }

  public byte[] readByteArray(byte[] paramArrayOfbyte, int paramInt) {
    if (!hasField(paramInt))
      return paramArrayOfbyte; 
    return readByteArrayValue();
  }

  public Parcelable readParcelable(Parcelable paramParcelable, int paramInt) {
    if (!hasField(paramInt))
      return paramParcelable;
    return readParcelableValue();
  }

  public CharSequence readCharSequence(CharSequence paramCharSequence, int paramInt) {
    if (!hasField(paramInt))
      return paramCharSequence;
    return readCharSequenceValue();
  }

  public VersionedObject readVersionedParcelable(VersionedObject paramVersionedParcelable, int paramInt) {
    if (!hasField(paramInt))
      return paramVersionedParcelable;
    return readVersionedParcelableNullable();
  }

  protected VersionedObject readVersionedParcelableNullable() {
    String str = readStringValue();
    if (str == null)
      return null; 
    return invokeRead(str, createParcel());
  }

  protected VersionedObject invokeRead(String paramString, VersionedParcel paramVersionedParcel) {
    try {
      Method method = getReadMethod(paramString);
      return (VersionedObject)method.invoke(null, paramVersionedParcel);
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

  protected abstract void writeByteArrayValue(byte[] paramArrayOfbyte);

  protected abstract void writeBooleanValue(boolean paramBoolean);

  protected abstract void writeIntValue(int paramInt);

  protected abstract void writeStringValue(String paramString);

  protected abstract void writeCharSequenceValue(CharSequence paramCharSequence);

  protected abstract void writeParcelableValue(Parcelable paramParcelable);

  protected abstract void flushParcel();

  protected abstract boolean readBooleanValue();

  protected abstract int readIntValue();

  protected abstract String readStringValue();

  protected abstract byte[] readByteArrayValue();

  protected abstract Parcelable readParcelableValue();

  protected abstract CharSequence readCharSequenceValue();

  protected abstract boolean hasField(int paramInt);

  protected abstract void setOutputField(int paramInt);

  public boolean allowsNull() {
    return false;
  }
}
