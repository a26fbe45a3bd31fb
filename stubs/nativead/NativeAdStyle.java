// Stand-in for the style class of Google's native-ads template module (NativeTemplateStyle),
// which is shipped as source and not published: holds the background of a TemplateView.
package nativead;

import android.graphics.drawable.ColorDrawable;

public class NativeAdStyle {
    private ColorDrawable mainBackgroundColor;

    public ColorDrawable getMainBackgroundColor() {
        return mainBackgroundColor;
    }

    public static class NativeAdStyleBuilder {
        private final NativeAdStyle style = new NativeAdStyle();

        public NativeAdStyleBuilder withMainBackgroundColor(ColorDrawable background) {
            style.mainBackgroundColor = background;
            return this;
        }

        public NativeAdStyle build() {
            return style;
        }
    }
}
