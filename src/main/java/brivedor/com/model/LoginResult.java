/*
 * Holds a login response: int codes, a token, the user id and a list of Student records.
 */
package brivedor.com.model;

import java.util.ArrayList;

public class LoginResult {

    public int userType;
    public int result;
    public String token;
    public String userId;
    public ArrayList<Student> students;

}
