/*
 * Defines toolbar types, each tied to a fixed integer id returned by getId.
 */
package message.os11.phone8.free;

public class Config {

    public enum MAIN_TOOLBAR_TYPE {
        INBOX(0), MESSAGE_DETAIL(1);
        private int id;

        private MAIN_TOOLBAR_TYPE(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
