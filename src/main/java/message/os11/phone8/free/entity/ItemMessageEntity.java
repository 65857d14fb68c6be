package message.os11.phone8.free.entity;

public class ItemMessageEntity {

    public static final int IS_SMS = 0;
    public static final int IS_MMS_IMG =1;
    public static final int IS_MMS_AUDIO = 2;

    /**
     * Incoming messages
     */
    public static final int INBOX = 1;

    /**
     * Sent messages
     */
    public static final int SENT = 2;

    /**
     * Drafted messages
     */
    public static final int DRAFT = 3;

    /**
     * Messages waiting to be sent
     */
    public static final int OUTBOX = 4;

    /**
     * Messages that failed to send
     */
    public static final int FAILED = 5;


    public long id;
    public long threadId;
    public int type;
    public long date;
    public String body;
    public int read;
    public int status;
    public int typeMMS;
    public byte[] dataMMS;

    public boolean isResending = false;

    //kiem tra tin nhan co phai la cua minh hay khong
    public boolean isMe()
    {
        return type != INBOX;
    }
}
