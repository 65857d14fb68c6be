// Stand-in for Realm's RealmQuery: filters the stored objects of one class by field values.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final List<E> objects;

    /**
     * Copies the list, so results are a snapshot, unlike Realm's live results that update after
     * later writes.
     */
    RealmQuery(List<E> objects) {
        this.objects = new ArrayList<>(objects);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        try {
            for (int i = objects.size() - 1; i >= 0; i--) {
                E object = objects.get(i);
                Object fieldValue = object.getClass().getField(fieldName).get(object);
                if (value == null ? fieldValue != null : !value.equals(fieldValue)) {
                    objects.remove(i);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Invalid field name: " + fieldName, e);
        }
        return this;
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>();
        results.addAll(objects);
        return results;
    }
}
