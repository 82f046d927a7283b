/*
 * Holds a student's profile, school details, current year and term, class lists and week data,
 * plus a selection flag.
 */
package brivedor.com.model;

import java.util.ArrayList;

public class Student {

    public String id;
    public String studentName;
    public String avatar;
    public String schoolMasterName;
    public String schoolAddress;
    public String schoolWebsite;
    public String schoolEmail;
    public String schoolPhone;

    public String index;
    public int currentYear;
    public int currentTerm;
    public ArrayList<String> classIds;

    public String className;
    public String studentPhone;
    public boolean fb2Parent;
    public String schoolImage;
    public String schoolName;
    public String schoolId;
    public boolean allowSendSMS;
    public ArrayList<DropDownModel> lstClass;


    public WeekResult weekResult;

    /**
     * selected has package access and starts false; outside the package it is read with isSelected
     * and changed with setSelected.
     */
    boolean selected = false;

    public boolean isSelected(){
        return selected;
    }
    public void setSelected(boolean isSelected){
        selected = isSelected;
    }

}
