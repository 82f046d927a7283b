/*
 * Declares an empty class with no fields or methods.
 */
package brivedor.com.model;

public class UserRegister {
}
