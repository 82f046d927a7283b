/*
 * Holds one SMS record as SqlLiteProviders reads and writes it, with int constants for the sender
 * type codes.
 */
package brivedor.com.model;

/**
 * This model class represent a sms.
 */
public class SMS {
	public static final int SystemAdmin = 1;
    public static final int SchoolAdmin = 2;
    public static final int Teacher = 3;
    public static final int Partner = 6;
    public static final int EducationManager = 7;
    public static final int EducationOfficer = 8;
    public static final int SchoolManager = 9;
    public static final int YouthManager = 10;
    public static final int CustomerService = 11;
    public static final int PartnerAdmin = 13;
    public static final int Editor = 14;

    /**
     * senderType defaults to SystemAdmin (1) and is stored in the INTEGER SenderType column.
     */
    public int senderType = SystemAdmin;
    public String senderTypeName;

	public String id;
	public String content;
	public String dateReceived;
    public String studentId;
    /**
     * isRead starts false, which is stored as 0.
     */
    public boolean isRead = false;
}
