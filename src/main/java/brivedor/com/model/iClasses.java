package brivedor.com.model;

/**
 * One class of the school, filled by StringUtil.toClassResultJson.
 */
public class iClasses {
    public String id;
    public String name;
    public int grade;
    public int studentCount;
    public String homeroomTeacher;
}
