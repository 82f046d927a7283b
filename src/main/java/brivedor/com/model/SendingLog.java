package brivedor.com.model;

/**
 * One row of the sending history (sender, date and delivery counts). Announcements (media
 * messages) reuse it with id, title, content, dateSent and isRead.
 */
public class SendingLog {
    public String id;
    public String senderName;
    public String dateSent;
    public int ott;
    public int normal;
    public int failed;
    public int all;
    public boolean isPending;

    public String content;
    public String title;
    public boolean isRead;
}
