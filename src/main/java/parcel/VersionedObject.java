package parcel;

// An object that VersionedParcel writes and reads through its <Name>Parcelizer class
public interface VersionedObject {
}
