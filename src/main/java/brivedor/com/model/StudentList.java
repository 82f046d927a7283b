/*
 * Wraps a list of StudentBase entries in the field ret.
 */
package brivedor.com.model;

import java.util.ArrayList;

public class StudentList {
    public ArrayList<StudentBase> ret;
}
