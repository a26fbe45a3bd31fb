package drawer;

/**
 * A drawer row promoting another app: opens `targetUrl`, or the store page of `bundleId`.
 */
public class AppPromoItem extends DrawerMenuItem {

    public AppPromoItem(int id, int type, String title, String iconUrl, int iconRes, String bundleId, String targetUrl) {
        super(id, type, title, iconUrl, iconRes, bundleId, targetUrl);
    }
}
