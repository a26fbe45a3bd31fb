package com.dalvifen.dictbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command (README "Start"), not part of the test run:
 *   mvn -B test -Dtest=StartApp [-Dword=apple]
 * Robolectric is the host: the Application and the launcher activity come from the manifest. A word given
 * with -Dword is typed into the search box and searched; the screen's word, the meaning page's text per
 * dictionary section and the list rows are printed, and a screenshot is saved to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp", shadows = StartApp.PageRecorder.class)
public class StartApp {

    /** Keeps every URL and script the app sends to a WebView, since Robolectric runs no page script. */
    @Implements(WebView.class)
    public static class PageRecorder extends ShadowWebView {
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            loaded.add(url);
            // A page (not a script) finishes loading, as in a real WebView, so the app's WebViewClient hears of it.
            if (url.startsWith("javascript:")) performNoPageLoadClientCallbacks();
            else performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(launch, 0);
        Class<? extends Activity> launcher =
                Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        launch.setClassName(context, info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper();

        String word = System.getProperty("word", "");
        EditText search = activity.findViewById(R.id.id_editsearch2);
        if (!word.isEmpty() && search != null) {
            search.setText(word);
            search.onEditorAction(EditorInfo.IME_ACTION_DONE);
            for (int i = 0; i < 50; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
        }
        System.out.println("== " + activity.getClass().getSimpleName() + ", search box: "
                + (search == null ? "(none)" : search.getText()));
        for (String url : PageRecorder.loaded) {
            int start = url.indexOf("setMeaningContent('");
            if (start < 0) continue;
            String html = url.substring(start + 19, url.lastIndexOf("','"))
                    .replace("\\'", "'").replace("\\\"", "\"").replace("\\n", "\n").replace("\\\\", "\\");
            for (Element dict : Jsoup.parse(html).select("div.dict")) {
                System.out.println("-- " + dict.select(".dict-name").text() + ": "
                        + dict.select(".dict-def").text());
            }
        }
        ListView list = activity.findViewById(R.id.list_result);
        ListAdapter rows = list == null ? null : list.getAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            StringBuilder text = new StringBuilder();
            collectText(row, text);
            System.out.println("row " + i + ":" + text);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void collectText(View view, StringBuilder out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(' ').append(((TextView) view).getText());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectText(group.getChildAt(i), out);
        }
    }
}
