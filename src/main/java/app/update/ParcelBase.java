/*
 * Abstract VersionedObject base that adds no members of its own.
 */
package app.update;

import parcel.VersionedObject;

public abstract class ParcelBase implements VersionedObject {
}
