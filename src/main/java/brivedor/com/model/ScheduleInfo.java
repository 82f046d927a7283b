package brivedor.com.model;

/**
 * Holds a subject name and a teacher name.
 */
public class ScheduleInfo {
    public String subjectName;
    public String teacherName;
}
