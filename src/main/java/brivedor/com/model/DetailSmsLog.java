package brivedor.com.model;

/**
 * One recipient line of a sending log, filled by StringUtil.toDetailSmsLogJson.
 */
public class DetailSmsLog {
    public String Type;
    public String Name;
    public String ErrorText;
    public String Message;
    public String Phone;
    public String Department;
    public int SMSCount;
    public int Status;

    // empty constructor
    public DetailSmsLog(){

    }
}
