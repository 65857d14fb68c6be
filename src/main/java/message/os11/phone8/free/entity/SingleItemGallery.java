/*
 * A holder for one gallery image, stored as a uri string.
 */
package message.os11.phone8.free.entity;

public class SingleItemGallery {

    public String imageUri;
}
