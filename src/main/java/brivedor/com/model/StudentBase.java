/*
 * Holds a student's id and name with the class id and name.
 */
package brivedor.com.model;

public class StudentBase {
    public String id;
    public String name;
    public String classId;
    public String className;
}
