/*
 * A Realm-stored contact with a phone number, a name and an isDND flag that starts false. Its
 * realmGet$ and realmSet$ methods read and write the public fields directly.
 */
package message.os11.phone8.free.entity;

import io.realm.RealmObject;

public class ContactEntity extends RealmObject {
    public String phoneNumber;
    public String phoneName;
    public boolean isDND ;

    public ContactEntity()
    {
        this.isDND = false;
    }

    public boolean realmGet$isDND() {
        return isDND;
    }

    public void realmSet$isDND(boolean value) {
        isDND = value;
    }

    public void realmSet$phoneName(String value) {
        phoneName = value;
    }

    public void realmSet$phoneNumber(String value) {
        phoneNumber = value;
    }
}
