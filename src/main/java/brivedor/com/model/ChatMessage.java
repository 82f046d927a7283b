/*
 * Holds one chat message with its text, sender name and id, its own id, a date string and a flag
 * for messages sent by the current user. The flag is read with getIsme and set with setMe, and the
 * sender id with getUserId and setUserId.
 */
package brivedor.com.model;

public class ChatMessage{
    private String message;
    private String fromUserName;
    private String fromUserId;
    /**
     * isMe starts false, so a message counts as not from the current user until setMe(true) is
     * called.
     */
    private boolean isMe;
    private String dateTime;
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean getIsme() {
        return isMe;
    }

    public void setMe(boolean isMe) {
        this.isMe = isMe;
    }

    public String getMessage() {
        return message;
    }

    public String getFromuserName() {
        return this.fromUserName;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getUserId() {
        return fromUserId;
    }

    public void setUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getDate() {
        return dateTime;
    }

    public void setDate(String dateValue) {
        dateTime = dateValue;
    }
}
