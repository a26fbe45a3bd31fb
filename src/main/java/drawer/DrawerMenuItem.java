package drawer;

/**
 * One row of the navigation drawer. `type`: 0 header, 1 menu entry, 2 promoted app, 3 and 4 divider.
 * `id` is the action the drawer listener runs (-1 for rows without an action).
 */
public class DrawerMenuItem {
    public int id;
    public int type;
    public String title;
    public String iconUrl;
    public int iconRes;
    public String bundleId;
    public String targetUrl;
    public String accountId;

    public DrawerMenuItem(int id, int type, String title, String iconUrl, int iconRes) {
        this(id, type, title, iconUrl, iconRes, null, null);
    }

    public DrawerMenuItem(int id, int type, String title, String iconUrl, int iconRes, String bundleId, String targetUrl) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.iconUrl = iconUrl;
        this.iconRes = iconRes;
        this.bundleId = bundleId;
        this.targetUrl = targetUrl;
    }
}
