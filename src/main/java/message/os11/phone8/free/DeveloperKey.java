package message.os11.phone8.free;

/**
 * Holds one public constant string, DEVELOPER_KEY, for other code to read.
 */
public class DeveloperKey {

    public static final String DEVELOPER_KEY = "YOUR_API_KEY";

}
