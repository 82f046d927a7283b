package brivedor.com.model;

import java.util.ArrayList;

/**
 * One student's review for a period, filled by Gson from GetReviewMarkByClass. Id is the
 * student id. CommentIndexs holds positions in the comment templates and starts empty.
 */
public class ReviewMarkModel {
    public String Id;
    public String StudentName;
    public String CommentText;
    public String Notes;
    public ArrayList<Integer> CommentIndexs = new ArrayList<Integer>();

    boolean selected = false;

    public boolean isSelected(){
        return selected;
    }
    public void setSelected(boolean isSelected){
        selected = isSelected;
    }
}
