package message.os11.phone8.free;

public final class Manifest {
    public static final class permission {
        /**
         * A compile-time constant, inlined into callers. It is prefixed with this app's package
         * name.
         */
        public static final String C2D_MESSAGE="message.os11.phone8.free.permission.C2D_MESSAGE";
        /**
         * Held only by apps signed like this one; the reply receivers require it.
         */
        public static final String REPLY="message.os11.phone8.free.permission.REPLY";
    }
}
