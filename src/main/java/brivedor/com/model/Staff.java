package brivedor.com.model;

/**
 * One staff member of the school. Filled by StringUtil.toStaffResultJson; the list header row
 * uses id "all".
 */
public class Staff {
    public String id;
    public String name;
    public String type;
    public String code;
    public String phone;
    public String depname;
    public String convId;
    public int userType;

    boolean selected = false;

    public boolean isSelected(){
        return selected;
    }
    public void setSelected(boolean isSelected){
        selected = isSelected;
    }
}
