/*
 * A Serializable summary of one thread: id, date, body, read state, attachment value, and arrays
 * of names, numbers, photo uris and recipient ids.
 */
package message.os11.phone8.free.entity;

import java.io.Serializable;

public class ItemThreadMessage implements Serializable {

    public long threadId;
    public long date;
    public String body;
    public int read;
    public String[] names;
    public String[] numbers;
    public String[] uriPhotos;
    public int hasAttach;
    public long[] recipient_ids;
}
