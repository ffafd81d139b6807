// Stand-in for the collection library's map under the name VersionedParcel uses: androidx.collection's SimpleArrayMap.
package androidx.collection;

public class dou3007vtu3007bd_2<K, V> extends SimpleArrayMap<K, V> {
}
