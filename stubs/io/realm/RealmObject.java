// Stand-in for Realm's RealmObject: the base of objects kept by the file-backed Realm stand-in.
package io.realm;

public abstract class RealmObject {

    public final void deleteFromRealm() {
        Realm.remove(this);
    }
}
