package brivedor.com.model;

/**
 * One drawer or home action row: a title, an icon resource id, a counter shown when
 * isCounterVisible, and the screen id that the row opens (null when built without one).
 */
public class NavDrawerItem {

    private String title;
    private int icon;
    private String count = "0";
    private boolean isCounterVisible = false;
    private String id;

    public NavDrawerItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public NavDrawerItem(String title, int icon, String id) {
        this.title = title;
        this.icon = icon;
        this.id = id;
    }

    public NavDrawerItem(String title, int icon, boolean isCounterVisible, String count) {
        this.title = title;
        this.icon = icon;
        this.isCounterVisible = isCounterVisible;
        this.count = count;
    }

    public NavDrawerItem(String title, int icon, boolean isCounterVisible, String count, String id) {
        this(title, icon, isCounterVisible, count);
        this.id = id;
    }

    public String getTitle() {
        return this.title;
    }

    public int getIcon() {
        return this.icon;
    }

    public String getCount() {
        return this.count;
    }

    public boolean getCounterVisibility() {
        return this.isCounterVisible;
    }

    public String getId() {
        return this.id;
    }

    public void setCount(String count) {
        this.count = count;
    }
}
