// Stand-in for the Realm database: objects kept in memory and written as one JSON file per class under the app's files dir (realm/) on commitTransaction.
package io.realm;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    private static File directory;
    private static final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();

    private Realm() {
    }

    public static synchronized void init(Context context) {
        File dir = new File(context.getApplicationContext().getFilesDir(), "realm");
        if (!dir.equals(directory)) {
            tables.clear();
        }
        directory = dir;
    }

    public static synchronized Realm getDefaultInstance() {
        if (directory == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm();
    }

    // Realm frees an instance's native resources here; this stand-in holds none per instance.
    public void close() {
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        synchronized (Realm.class) {
            return new RealmQuery<>((List<E>) table(clazz));
        }
    }

    /**
     * Does nothing here, so createObject and deleteFromRealm work outside a transaction, whereas
     * Realm throws IllegalStateException for writes made outside one.
     */
    public void beginTransaction() {
    }

    /**
     * Unlike Realm, which commits only the changes made in the transaction, this rewrites every
     * loaded class's file from the current in-memory objects, including field edits made outside
     * any transaction.
     */
    public void commitTransaction() {
        synchronized (Realm.class) {
            try {
                directory.mkdirs();
                for (Map.Entry<Class<?>, List<RealmObject>> entry : tables.entrySet()) {
                    JSONArray array = new JSONArray();
                    for (RealmObject object : entry.getValue()) {
                        JSONObject json = new JSONObject();
                        for (Field field : fields(entry.getKey())) {
                            json.put(field.getName(), field.get(object) == null ? JSONObject.NULL : field.get(object));
                        }
                        array.put(json);
                    }
                    try (FileOutputStream out = new FileOutputStream(file(entry.getKey()))) {
                        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException | JSONException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        synchronized (Realm.class) {
            try {
                E object = clazz.newInstance();
                table(clazz).add(object);
                return object;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    static synchronized void remove(RealmObject object) {
        List<RealmObject> table = tables.get(object.getClass());
        if (table != null) {
            table.remove(object);
        }
    }

    private static File file(Class<?> clazz) {
        return new File(directory, clazz.getName() + ".json");
    }

    /**
     * Only public instance fields are saved and restored, so private fields are lost across a
     * restart, while Realm persists managed fields whatever their access.
     */
    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Field field : clazz.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                fields.add(field);
            }
        }
        return fields;
    }

    // Loads a class's objects from its file the first time the class is used.
    private static List<RealmObject> table(Class<? extends RealmObject> clazz) {
        List<RealmObject> table = tables.get(clazz);
        if (table != null) {
            return table;
        }
        table = new ArrayList<>();
        File file = file(clazz);
        if (file.exists()) {
            try {
                byte[] data = new byte[(int) file.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readFully(data);
                }
                JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    RealmObject object = clazz.newInstance();
                    for (Field field : fields(clazz)) {
                        if (!json.has(field.getName())) {
                            continue;
                        }
                        Object value = json.get(field.getName());
                        field.set(object, value == JSONObject.NULL ? null : value);
                    }
                    table.add(object);
                }
            } catch (IOException | JSONException | ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        tables.put(clazz, table);
        return table;
    }
}
