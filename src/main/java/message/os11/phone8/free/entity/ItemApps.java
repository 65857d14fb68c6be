/*
 * A plain holder for an app entry: icon, name and package strings, with isOpen starting true.
 */
package message.os11.phone8.free.entity;

public class ItemApps {
    public String icon;
    public String name;
    public String pkg;
    public boolean isOpen = true;

    public ItemApps(String icon, String name, String pkg) {
        this.icon = icon;
        this.name = name;
        this.pkg = pkg;
    }
}
