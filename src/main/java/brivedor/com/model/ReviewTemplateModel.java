/*
 * Holds a template entry's Id, Mark, Comment and Index, all as strings.
 */
package brivedor.com.model;

public class ReviewTemplateModel {
    public String Id;
    public String Mark;
    public String Comment;
    public String Index;
}
