/*
 * Runs a camera text scanner that looks recognized words up in the dictionary and shows them in a
 * bottom panel. onCreate wires the views and checks camera permission, startCamera builds a
 * TextRecognizer feeding a TextProcessor, and onResume starts the preview through
 * startCameraSource. The processor calls back into onTextDetected, which stores the first word in
 * currentText and starts a LookupTask thread whose display work is posted to the UI thread. The
 * shared flags resultSent and lookupInProgress gate new lookups, and the bookmark dialog sends
 * list changes back through onItemQueried.
 */
package com.dalvifen.dictbox.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.text.TextRecognizer;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import app.bookmarks.BookmarkListDialog;
import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.DictionaryLookup;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.WordEntry;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.model.SortOption;
import textutils.TextFormatter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity for the Camera Dict feature.
 * Shows the camera preview and recognizes text inside a scan region.
 * The first detected word is looked up and shown in the bottom panel
 * with its definition and a bookmark button; the 'fab' button pauses
 * or resumes scanning.
 * Tapping a word from the result list pauses scanning and looks it up.
 */
public final class OcrCaptureActivity extends AppCompatActivity implements OcrCameraSource.CameraSourceListener, TextProcessor.ProcessorListener, WordListAdapter.OnWordSelectedListener, BookmarkListDialog.CopyListener {

    // UI
    ViewGroup bottomPanel;
    TextView translationView;
    TextView wordView;
    RecyclerView recyclerView;
    /**
     * Built around the same results list that addToHistory later reorders, so each change there is
     * followed by refresh().
     */
    WordListAdapter resultAdapter;
    TextView confirmButton;
    ImageView torchButton;
    ImageButton bookmarkButton;
    FloatingActionButton fab;
    ViewGroup adContainer;

    // Camera
    private OcrCameraSource cameraSource;
    private CameraSourcePreview cameraPreview;
    private GraphicOverlay graphicOverlay;
    private ScaleGestureDetector scaleDetector;
    /**
     * Fractions of the preview: 0.3 to 0.7 spans the middle 0.4 of the width, 0.2 to 0.25 a thin
     * 0.05 band of height. The same RectF object is passed to both the TextProcessor and the
     * camera source in startCamera.
     */
    private RectF scanRegion = new RectF(0.3f, 0.2f, 0.7f, 0.25f); // default scan region, relative to the preview
    /**
     * Overwritten in onCreate from the "UseFlash" extra before the camera is built; the torch
     * button then flips it.
     */
    private boolean torchOn = false; // Default: torch off

    // Lookup
    ArrayList results = new ArrayList();
    /**
     * Raw list of recent words, newest first, with no duplicates; addToHistory keeps both rules.
     */
    boolean hasResults = false;
    /**
     * Holds only the most recently started lookup; onDestroy interrupts this one.
     */
    Thread lookupThread;

    // State
    String currentText = "";
    /**
     * Also serves as the "scanning paused" flag. The fab, the confirm button, a tapped word and the
     * first result all set it, and onTextDetected ignores text while it is true.
     */
    boolean resultSent = false;
    /**
     * Set before each lookup thread starts and cleared on the UI thread after display or when no
     * translation is found; onTextDetected and onWordSelected drop new words while it is true.
     */
    boolean lookupInProgress = false;
    /**
     * Stays null until startCamera runs, so every use below checks for null.
     */
    TextProcessor textProcessor;

    // ─── Lifecycle ───────────────────────────────────────────────────────────

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_capture);
        super.setTitle("Camera Dict");

        cameraPreview = (CameraSourcePreview) findViewById(R.id.preview);
        graphicOverlay = (GraphicOverlay) findViewById(R.id.graphicOverlay);
        bottomPanel = (ViewGroup) findViewById(R.id.bottomPanel);
        // Hidden until LookupTask has a translation to show.
        bottomPanel.setVisibility(View.GONE);
        translationView = (TextView) findViewById(R.id.translationView);
        wordView = (TextView) findViewById(R.id.word);

        // Bookmark button
        bookmarkButton = (ImageButton) findViewById(R.id.bookmarkButton);
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBookmarkDialog();
            }
        });

        // Word tokens list
        recyclerView = (RecyclerView) findViewById(R.id.result);
        // Uses the application context rather than the activity.
        resultAdapter = new WordListAdapter(results, this.getApplicationContext());
        RecyclerView.LayoutManager laymgr = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(laymgr);
        recyclerView.setAdapter(resultAdapter);
        resultAdapter.setOnWordSelectedListener(this);

        // Confirm button (returns the current text as result)
        confirmButton = (TextView) findViewById(R.id.confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pauses auto lookups even if the text is empty; the result is returned and the
                // activity finished only when currentText holds something.
                resultSent = true;
                if (currentText != null && currentText.length() > 0) {
                    Intent data = new Intent();
                    data.putExtra(AppConstants.EXTRA_RESULT_TEXT, currentText);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });

        // Torch toggle
        torchButton = (ImageView) findViewById(R.id.flashButton);
        torchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon follows the flag right away, while the camera change below happens only
                // if a source exists.
                torchOn = !torchOn;
                if (torchOn) {
                    torchButton.setImageResource(R.drawable.flash_active_icon);
                } else {
                    torchButton.setImageResource(R.drawable.flash_inactive_icon);
                }
                // Apply torch to running camera if possible
                try {
                    // Before the camera is built (no permission yet) only the icon changes; any
                    // exception from setFlashMode is printed instead of escaping the click
                    // handler.
                    if (cameraSource != null) {
                        if (torchOn) {
                            cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        } else {
                            cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Pause/resume scanning
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Stays hidden until LookupTask shows the first result.
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles pause: true shows the play icon and deactivates the processor, false
                // shows pause and reactivates it, so both flags stay in step.
                resultSent = !resultSent;
                if (resultSent) {
                    fab.setImageResource(R.drawable.ic_play_circle_filled_black_24dp);
                    if (textProcessor != null) textProcessor.setActive(false);
                } else {
                    fab.setImageResource(R.drawable.ic_pause_button);
                    if (textProcessor != null) textProcessor.setActive(true);
                }
            }
        });

        // Start camera
        boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", false);
        boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);
        torchOn = useFlash; // Sync with intent (defaults to false unless true)

        // The camera is only built here when permission is already granted and the device has a
        // camera; otherwise nothing is built until the permission callback.
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                startCamera(autoFocus, useFlash);
            } else {
                Toast.makeText(this, "Your device doesn't have camera !", Toast.LENGTH_SHORT).show();
            }
        } else {
            ensurePermission(Manifest.permission.CAMERA, CAMERA_PERMISSION_REQUEST_ID, getString(R.string.camera_dict_allow_permission));
        }

        // Created last; onTouchEvent uses it without a null check.
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
    }

    // Permission handling
    private static final int CAMERA_PERMISSION_REQUEST_ID = 2;

    /**
     * Returns at once when already granted. Otherwise it either explains first in a dialog that
     * cannot be cancelled, where OK requests and Cancel finishes the activity, or requests
     * directly.
     */
    private void ensurePermission(final String permission, final int permisstionRequestId, String message) {
        int rc = ContextCompat.checkSelfPermission(this, permission);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)){

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            requestPermission(permission, permisstionRequestId);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            finish();
                            break;
                    }
                }
            };

            // setCancelable(false) forces a choice between the two buttons, so the listener always
            // runs.
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.okok), listener)
                    .setNegativeButton(getString(R.string.cancell), listener)
                    .setCancelable(false)
                    .show();

        } else {
            // camera permission has not been granted yet. Request it directly.
            requestPermission(permission, permisstionRequestId);
        }
    }

    private void requestPermission(String permission, int requestid) {
        //only request permission on Android M
        if (Build.VERSION.SDK_INT >= 23){
            // Below API 23 nothing is requested, since runtime permissions exist only from that
            // level.
            requestPermissions(new String[]{permission}, requestid);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Results for other request codes are ignored.
        if (requestCode != CAMERA_PERMISSION_REQUEST_ID) {
            return;
        }

        // On grant only the source is built here; the preview itself is started by
        // startCameraSource, which runs from onResume.
        if (DictBoxApp.getInstance().hasPermission(Manifest.permission.CAMERA)) {
            startCamera(getIntent().getBooleanExtra("AutoFocus", false), getIntent().getBooleanExtra("UseFlash", false));
            return;
        }

        // Below API 23 a denial leaves the activity open with no camera and no dialog.
        if (Build.VERSION.SDK_INT >= 23){
            //only call on Android M and above because shouldShowRequestPermissionRationale() was
            //added in Android M.
            boolean shouldShowRequest =
                    shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);

            // True when the user denied without "don't ask again", so asking again is still
            // possible.
            if (shouldShowRequest) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                requestPermission(Manifest.permission.CAMERA, CAMERA_PERMISSION_REQUEST_ID);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                finish();
                                break;
                        }
                    }
                };

                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.camera_dict_allow_permission))
                        .setPositiveButton(getString(R.string.okok), listener)
                        .setNegativeButton(getString(R.string.cancell), listener)
                        .setCancelable(false)
                        .show();
            } else {
                //permission can only be requested by going into app settings
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    // Reached when the system will no longer show the request; OK opens this app's
                    // system settings page and closes the activity, so returning starts it fresh.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                            finish();
                        }
                    }
                };

                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.camera_dict_allow_permission))
                        .setPositiveButton(getString(R.string.ok1), listener)
                        .setCancelable(false)
                        .show();
            }
        }
    }

    @SuppressLint("InlinedApi")
    private void startCamera(boolean autoFocus, boolean useFlash) {
        Context context = getApplicationContext();

        // 1. Create the TextRecognizer with TextProcessor from GraphicOverlay
        TextRecognizer textRecognizer = new TextRecognizer.Builder(context).build();
        // Draws detections on the overlay and reports text back through onTextDetected because
        // this activity is its listener.
        textProcessor = new TextProcessor(graphicOverlay);
        textProcessor.setScanRegion(scanRegion);
        textProcessor.setListener(this);
        textRecognizer.setProcessor(textProcessor);

        // A recognizer that is not operational is still used below; this block only logs, and adds
        // a toast when storage is low.
        if (!textRecognizer.isOperational()) {
            Log.w("OcrCaptureActivity", "Detector dependencies are not yet available.");
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Passing a null receiver returns the current sticky broadcast for the filter, or
            // null, so a non-null result means the low-storage broadcast is active.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;
            if (hasLowStorage) {
                Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
                Log.w("OcrCaptureActivity", getString(R.string.low_storage_error));
            }
        }

        // 2. Create the camera source - Enable torch if requested
        cameraSource = new OcrCameraSource.CameraSourceBuilder(getApplicationContext(), textRecognizer)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1280, 1024)
                .setRequestedFps(2.0f)
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .setFocusMode(autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null)
                .build();
        // Gives the camera source the same region object as the processor.
        cameraSource.setScanRegion(scanRegion);
        // A null flash mode means the builder was given no torch request, so the indicator shows
        // only when "UseFlash" was true.
        if (cameraSource.flashMode != null) {
            findViewById(R.id.flash_indicator).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.flash_indicator).setVisibility(View.GONE);
        }
    }

    private void startCameraSource() {
        // A Play services problem only shows the error dialog with request code RC_HANDLE_GMS; the
        // camera start below is still attempted.
        int code = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        // Null when permission or the camera is missing, or after an earlier start failure.
        if (cameraSource != null) {
            try {
                cameraPreview.start(cameraSource, graphicOverlay);
            } catch (IOException e) {
                Log.e("OcrCaptureActivity", "Unable to start camera source.", e);
                // Released and cleared so later resumes skip the broken source instead of retrying
                // it.
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    @Override
    public void onBitmapCaptured(Bitmap bitmap) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        loadAdView();
        // Runs on every resume, including the first, so this is where the preview starts after
        // onCreate or a permission grant.
        startCameraSource();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only stops the preview; release happens in onDestroy, so a later onResume can restart
        // the same source.
        if (cameraPreview != null) {
            cameraPreview.stop();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Only sets the interrupt flag on the last lookup thread; earlier threads are not
            // tracked.
            if (lookupThread != null)
                lookupThread.interrupt();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stops before releasing, then releases the camera source, in that order.
        if (cameraPreview != null) {
            cameraPreview.stop();
            cameraPreview.release();
        }
        if (cameraSource != null) {
            cameraSource.release();
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flags are reapplied every time the window regains focus, for example after a dialog
        // closes.
        if (hasFocus) {
            // immersive sticky full screen
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }


    /**
     * Pauses auto scanning when a word is selected (tap) from result tokens
     * and looks the selected word up.
     */
    @Override
    public void onWordSelected(String word) {
        // Pauses scanning the same way the fab does, even when the lookup below is skipped.
        resultSent = true;
        fab.setImageResource(R.drawable.ic_play_circle_filled_black_24dp);
        if (textProcessor != null) textProcessor.setActive(false);

        // Don't re-lookup if we already have this "word"
        if (lookupInProgress || currentText.equals(word)) {
            return;
        }
        // Reached only when no lookup is running and the tapped word differs, e.g. tapping "cat"
        // while "dog" is shown.
        currentText = word;
        lookupInProgress = true;
        // false keeps a tapped word from being re-added to or reordered in the results list.
        lookupThread = new Thread(new LookupTask(false));
        lookupThread.start();
    }


    // ─── Auto-scan: called by TextProcessor when text is detected ────────

    /**
     * Called by TextProcessor with the detected text.
     * Looks up the first word unless scanning is paused
     * or a lookup is already running.
     */
    @Override
    public void onTextDetected(String text) {
        // Drops text while a lookup runs or while scanning is paused by the fab, a tap, the
        // confirm button or the first result.
        if (lookupInProgress || resultSent || text == null || text.length() <= 0)
            return;
        // Only element 0 of the split is used; a null or empty split is ignored.
        String[] words = TextFormatter.splitWords(text);
        if (words == null || words.length <= 0)
            return;

        // Get the first word
        String word = words[0];

        // Don't re-lookup if word hasn't changed
        if (currentText.equals(word)) {
            return;
        }

        // Repeated frames of the same word stop at the check above, so one word such as "apple"
        // seen over many frames is looked up only once.
        currentText = word;

        // Launch lookup
        lookupInProgress = true;
        // true makes LookupTask add the word to the results list.
        lookupThread = new Thread(new LookupTask(true));
        lookupThread.start();
    }

    /**
     * Look up the current word in the dictionary and show
     * the bottom panel with word + definition.
     */
    public class LookupTask implements Runnable {
        /**
         * True for auto-scanned words, which go into the history list; false for tapped words,
         * which are already in it.
         */
        boolean fillInput = false;

        public LookupTask(boolean fillInput) {
            this.fillInput = fillInput;
        }

        public void run() {
            // Set again in case run() is invoked without the caller setting it.
            lookupInProgress = true;
            if (currentText != null && currentText.length() > 0) {

                final String translation = DictionaryLookup.getInstance().getPlainMeaning(currentText.trim());
                // With no translation the flag is cleared and nothing is shown, so the panel keeps
                // the previous word.
                if (translation == null || translation.length() <= 0) {
                    lookupInProgress = false;
                    return;
                }

                // The first branch applies only if run() is called directly on the UI thread;
                // started through a Thread, it takes the runOnUiThread branch, since views may
                // only be touched on the UI thread.
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    if (translationView != null && wordView != null) {
                        wordView.setText(currentText.trim());
                        updateBookmarkIcon();
                        // Add to the recent words list
                        if (fillInput) {
                            addToHistory(currentText.trim());
                        }
                        translationView.setText(translation);
                    }
                    lookupInProgress = false;
                    // Show the bottom panel
                    if (bottomPanel != null) {

                        bottomPanel.setVisibility(View.VISIBLE);
                        fab.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Reads currentText again when the posted runnable runs, not when the
                    // translation was fetched.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (translationView != null && wordView != null) {
                                wordView.setText(currentText.trim());
                                updateBookmarkIcon();
                                // Add to the recent words list
                                if (fillInput) {
                                    addToHistory(currentText.trim());
                                }
                                translationView.setText(translation);
                            }
                            // Cleared only after the views are updated, so a new lookup cannot
                            // start while this one is still being displayed.
                            lookupInProgress = false;
                            if (bottomPanel != null) {
                                bottomPanel.setVisibility(View.VISIBLE);
                                fab.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        }
    }

    private void addToHistory(String word) {
        // Uses equals, so a word already present is moved instead of duplicated.
        if (results.contains(word) == false) {
            // New words go to index 0, selected there, and the list scrolls to show them.
            results.add(0, word);
            resultAdapter.selectedIndex = 0;
            resultAdapter.refresh();
            recyclerView.scrollToPosition(0);
            // After the very first result the processor is deactivated through its field.
            // resultSent and the fab icon are set to the paused state as well.
            if (hasResults == false) {
                // Runs once per activity, since hasResults is never reset.
                hasResults = true;
                resultSent = true;
                fab.setImageResource(R.drawable.ic_play_circle_filled_black_24dp);
                if (textProcessor != null)
                    textProcessor.active = false;
            }
        } else {
            // Move to front: with results ["b", "a"] and word "a", removal gives ["b"] and the
            // insert gives ["a", "b"]; selectedIndex is not changed here.
            results.remove(word);
            results.add(0, word);
            resultAdapter.refresh();
            recyclerView.scrollToPosition(0);
        }
    }


    // ─── Bookmark ────────────────────────────────────────────────────────────


    private void showBookmarkDialog() {
        // Uses the word on screen, not currentText, which may already hold a newer tapped or
        // scanned word.
        String word = "";
        if (wordView != null) {
            word = wordView.getText().toString();
        }
        // No dialog opens before the first displayed word.
        if (word == null || word.length() <= 0) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        BookmarkListDialog dl = new BookmarkListDialog();
        dl.setStyle(androidx.fragment.app.DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
        // Configured and registered as the dialog's CopyListener, whose methods this class
        // implements below.
        dl.copyMode = true;
        dl.bookmarksFirst = true;
        dl.setIncludeWordLists(true);
        dl.setQuery(word);
        dl.setListener(this);
        dl.show(fm, "BookmarkDialog");
    }


    @Override
    public void onItemQueried(SortOption item, String text) {
        // Type 1 is the bookmarks list, 8 the remembered list and 2 a named user list; any other
        // type does nothing.
        switch (item.type) {
            case 1: // bookmarks
            {
                // A word already in the list goes through markWordAction; a new word is added and
                // the list is saved in each branch.
                if (WordListManager.getInstance().bookmarkList.containsWord(text)) {
                    WordListManager.getInstance().bookmarkList.markWordAction(text);
                    WordListManager.getInstance().bookmarkList.saveToFile(true);
                    updateBookmarkIcon();
                } else {
                    // When history has an entry with a non-empty definition, its meaning is stored
                    // with the word; otherwise only the lookup is recorded.
                    WordEntry we = WordListManager.getInstance().historyList.findWordByWord(text);
                    if (we != null && we.getDefinition().length() > 0) {
                        WordListManager.getInstance().bookmarkList.updateWord(text, we.meaning, "", "", "", true, false);
                        WordListManager.getInstance().bookmarkList.saveToFile(true);
                    } else {
                        WordListManager.getInstance().bookmarkList.recordLookup(text);
                        WordListManager.getInstance().bookmarkList.saveToFile(true);
                    }
                    updateBookmarkIcon();
                }
                break;
            }

            // Same rules as bookmarks, but the bookmark icon is not refreshed because it only
            // reflects the bookmark list.
            case 8: // remembered words
            {
                if (WordListManager.getInstance().rememberedList.containsWord(text)) {
                    WordListManager.getInstance().rememberedList.markWordAction(text);
                    WordListManager.getInstance().rememberedList.saveToFile(true);
                } else {
                    WordEntry we = WordListManager.getInstance().historyList.findWordByWord(text);
                    if (we != null && we.getDefinition().length() > 0) {
                        WordListManager.getInstance().rememberedList.updateWord(text, we.meaning, "", "", "", true, false);
                        WordListManager.getInstance().rememberedList.saveToFile(true);
                    } else {
                        WordListManager.getInstance().rememberedList.recordLookup(text);
                        WordListManager.getInstance().rememberedList.saveToFile(true);
                    }
                }
                break;
            }

            case 2: // user word list
            {
                // Fetched by name, and created if missing, so a list chosen in the dialog always
                // exists here.
                WordList list = WordListManager.getInstance().getOrCreateList(item.listName);
                if (list.containsWord(text)) {
                    list.markWordAction(text);
                    list.saveToFile(true);
                    Toast.makeText(this, "Removed From " + item.title,  Toast.LENGTH_SHORT).show();
                } else {
                    list.recordLookup(text);
                    list.saveToFile(true);
                    Toast.makeText(this, "Added To " + item.title, Toast.LENGTH_SHORT).show();
                }
                // Saved under the list name as well as to its file after either branch.
                WordListManager.getInstance().saveListAs(item.listName, list);
                break;
            }
        }
    }

    /**
     * Filled icon when the shown word is in the bookmark list, outline otherwise; does nothing
     * while no word is shown.
     */
    private void updateBookmarkIcon() {
        String word = "";
        if (wordView != null) {
            word = wordView.getText().toString();
        }
        if (word == null || word.length() <= 0) {
            return;
        }
        if (WordListManager.getInstance().bookmarkList.containsWord(word)) {
            bookmarkButton.setImageResource(R.drawable.ic_bookmark_24dp);
        } else {
            bookmarkButton.setImageResource(R.drawable.ic_bookmark_border_24dp);
        }
    }

    @Override
    public void onItemCopied(SortOption item) {

    }


    @Override
    public void onDismissed(String text) {

    }

    @Override
    public void onItemSelected(SortOption sortOption) {

    }


    /**
     * Touch event handler for camera zoom gesture.
     *
     * @param e The motion event.
     * @return True if the event was handled, false otherwise.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The gesture detector sees each event first; the default handler runs only when the
        // detector does not handle it.
        boolean b = scaleDetector.onTouchEvent(e);
        return b || super.onTouchEvent(e);
    }

    /**
     * Listener that handles pinch-to-zoom gestures on the camera preview.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Zoom is applied once, when the pinch ends, not on each move.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (cameraSource != null) {
                // Because onScale returns false, the detector keeps adding up movement, so this
                // factor covers the whole pinch; spreading the fingers to about twice the starting
                // distance gives a factor near 2.0.
                cameraSource.setZoom(detector.getScaleFactor());
            }
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning false tells the detector the event was not handled.
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Must return true or the detector stops tracking this gesture.
            return true;
        }
    }

    /**
     * Called on every resume, so it rebuilds the container contents each time.
     */
    void loadAdView() {
        adContainer = (ViewGroup) findViewById(R.id.dict_ad_box);
        if (adContainer == null)
            return;

        // Cleared first so repeated resumes never stack several banners.
        adContainer.removeAllViews();
        // When canShowFullAds() is true the container is hidden and no banner is added.
        if (DictBoxApp.canShowFullAds()) {
            adContainer.setVisibility(View.GONE);
        } else {
            adContainer.setBackgroundColor(0x00000000);
            View adView = DictBoxApp.getInstance().getBannerAd(this);
            // A View can have only one parent, so the shared banner is detached from its previous
            // container before it is added here.
            if (adView.getParent() != null)
                ((ViewGroup) adView.getParent()).removeView(adView);

            adContainer.addView(adView);
            adContainer.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Request code passed to the Play services error dialog in startCameraSource.
     */
    private static final int RC_HANDLE_GMS = 9001;
}
