// Stand-in for Realm's RealmResults: the objects a RealmQuery found, as a list.
package io.realm;

import java.util.ArrayList;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {
}
