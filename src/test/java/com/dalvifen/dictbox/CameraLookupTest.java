/*
 * Runs the camera lookup screen under Robolectric with a picture and its block text supplied
 * through a file setting. The tests check the permission request, the word chosen, its lookup,
 * bookmarking and the result returned to the main screen. Each test builds OcrCaptureActivity and
 * grants or denies the camera permission by hand. It then polls for the shown word, which appears
 * only after work on other threads.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvifen.dictbox.camera.OcrCameraSource;
import com.dalvifen.dictbox.camera.OcrCaptureActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Camera lookup: the camera picture's text is recognised, its first word looked up, kept and returned. */
@RunWith(RobolectricTestRunner.class)
public class CameraLookupTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DictBoxApp app;

    @Before
    public void setUp() throws Exception {
        app = DictBoxApp.getInstance();
        // get blocks until the offline dictionary task has finished, so lookups find their
        // entries.
        app.offlineDictTask.get();
        // Declares a camera on the device for the capture screen.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    /** The camera stand-in shows a 100 x 100 picture whose text is given per block (see the recognizer stand-in). */
    private void cameraSees(String blocks) throws Exception {
        File image = tmp.newFile("shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A blank 100 x 100 PNG, so pixel bounds and percentages of the picture coincide.
            Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The block text sits beside the image, at its path plus .txt, one block per line; a line
        // may start with left, top, right and bottom bounds and a tab.
        Files.write(new File(image.getPath() + ".txt").toPath(), blocks.getBytes(StandardCharsets.UTF_8));
        // The camera source reads the image path from this setting.
        DictBoxApp.setSetting(OcrCameraSource.IMAGE_SETTING, image.getPath());
    }

    /** Opens the camera screen as the main screen does; the permission is asked, then granted. */
    private ActivityController<OcrCaptureActivity> openCamera(Intent intent) {
        ActivityController<OcrCaptureActivity> camera = Robolectric.buildActivity(OcrCaptureActivity.class, intent).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(camera.get()).getLastRequestedPermission();
        // Request code 2 is checked here and reused when the result is delivered.
        assertEquals(2, asked.requestCode);
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The screen is paused while the permission dialog would show, so the result arrives
        // between pause and resume as on a device.
        camera.pause();
        camera.get().onRequestPermissionsResult(2, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        camera.resume();
        return camera;
    }

    private static TextView shownWord(Activity camera) throws InterruptedException {
        TextView word = camera.findViewById(R.id.word);
        // Up to 500 rounds of 20 ms, about 10 s, until text appears; the view is returned either
        // way, so a timeout shows as a failed equality.
        for (int i = 0; i < 500 && word.getText().length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return word;
    }

    @Test
    public void recognisedWordIsListedLookedUpBookmarkedAndReturnedToTheMainScreen() throws Exception {
        cameraSees("tree house\n");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // wordListView holds the home actions; the one whose id is 17 opens the camera options.
        ListView home = main.wordListView; // the home quick action with id 17 opens the camera options
        for (int i = 0; i < home.getCount(); i++) {
            if (((WordSettings) home.getItemAtPosition(i)).getId() == 17) {
                main.onItemClick(home, null, i, i);
            }
        }
        main.bottomSheet.findViewById(R.id.btn_camera_lookup).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // 9003 is the request code the main screen starts the camera with, and the result is later
        // delivered against the same intent.
        assertEquals(9003, started.requestCode);
        assertTrue(started.intent.getBooleanExtra("AutoFocus", false));

        ActivityController<OcrCaptureActivity> controller = openCamera(started.intent);
        OcrCaptureActivity camera = controller.get();
        // From "tree house" only the first word is shown, and its looked-up entry, containing
        // plant, fills the translation view.
        assertEquals("tree", shownWord(camera).getText().toString());
        assertTrue(((TextView) camera.findViewById(R.id.translationView)).getText().toString().contains("plant"));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.bottomPanel).getVisibility());
        assertEquals(1, ((RecyclerView) camera.findViewById(R.id.result)).getAdapter().getItemCount());

        camera.findViewById(R.id.bookmarkButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment lists = (DialogFragment) camera.getSupportFragmentManager().findFragmentByTag("BookmarkDialog");
        ListView rows = lists.getDialog().findViewById(R.id.listView1);
        // Row 0 of the bookmark dialog is the Bookmarks list.
        rows.performItemClick(null, 0, 0); // Bookmarks
        assertTrue(WordListManager.getInstance().bookmarkList.containsWord("tree"));

        camera.findViewById(R.id.confirm).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // Hands the camera's result to the main screen, which then takes the returned word as its
        // current word.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tree", main.currentWord);
        controller.pause().stop().destroy();
    }

    @Test
    public void withoutCameraPermissionTheScreenExplainsAndSendsToTheAppSettings() {
        ActivityController<OcrCaptureActivity> controller = Robolectric.buildActivity(OcrCaptureActivity.class).setup();
        OcrCaptureActivity camera = controller.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(camera).getLastRequestedPermission();
        // Denial is delivered directly, and no grant is recorded.
        camera.onRequestPermissionsResult(2, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        AlertDialog why = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(camera.getString(R.string.camera_dict_allow_permission), shadowOf(why).getMessage().toString());
        // Clears what setup started, so the next started activity is the one the dialog button
        // opens.
        shadowOf(camera).clearNextStartedActivities();
        why.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens this app's details settings and closes the camera screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(camera).getNextStartedActivity().getAction());
        assertTrue(camera.isFinishing());
        controller.pause().stop().destroy();
    }

    /**
     * Bounds are left, top, right and bottom in percent. Zebra ends above the strip, and apple
     * lies right of it. The blocks with tops 15 and 22 both overlap rows 20 to 25, and the one at
     * 15 is higher. So its first word is picked with the quote and comma trimmed and its capital
     * kept.
     */
    @Test
    public void theFirstWordOfTheTopmostBlockInTheScanRegionIsPicked() throws Exception {
        // The scan region is the strip 20..25 % from the top, 30..70 % across.
        cameraSees("0,0,100,10\tzebra crossing\n"
                + "0,22,100,30\thouse door\n"
                + "0,15,100,21\t\"Tree,\" she said\n"
                + "75,20,100,25\tapple\n");
        // Reloaded here because no main screen is built in this test.
        DictionaryLookup.getInstance().reloadDicts(); // as the main screen does at its start
        ActivityController<OcrCaptureActivity> controller = openCamera(new Intent());
        assertEquals("Tree", shownWord(controller.get()).getText().toString());
        controller.pause().stop().destroy();
    }
}
