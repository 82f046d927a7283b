package brivedor.com.model;

import android.util.SparseBooleanArray;

import java.util.List;

/**
 * Holds three recipient lists plus selectedIds and Type. Object fields start as null.
 */
public class SendingSms{


    public List<Staff> lstStaffs; // dùng để gửi đến các cá nhân
    public List<iClasses> lstClasses;// dùng để gửi đến các lớp
    public List<Student> lstStudent;// dùng để gửi đến danh sách học sinh
    public SparseBooleanArray selectedIds;// tập danh sách được chọn
    public int Type;


}
