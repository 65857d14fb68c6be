/*
 * A holder for a pair of uri strings, uriTop and uriBottom, both null until assigned.
 */
package message.os11.phone8.free.entity;

public class ItemGridViewGallery {

    public String uriTop;
    public String uriBottom;

    public ItemGridViewGallery()
    {

    }
}
