/*
 * Keeps a draggable overlay bubble on screen and, on a bubble tap, a start intent or a clipboard
 * change, opens a resizable overlay dialog that looks words up and shows definitions in a WebView.
 * onCreate builds the bubble and close-bar windows, the clipboard listener and TTS, and
 * openSearchPopup builds and wires the dialog. performSearch fills searchResults, builds HTML and
 * renders it once the page asset has loaded (pageReady), while typing runs SearchTask for
 * suggestions. Pronunciation goes through SoundFetchTask, falling back to TextToSpeech. Bubble
 * position and popup size persist under QUICK_SEARCH_SETTING.
 */
package com.dalvifen.dictbox.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.googlecode.toolkits.stardict.StarDict;
import com.dalvifen.dictbox.AppConstants;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.TaskQueue;
import com.dalvifen.dictbox.DictionaryBase;
import com.dalvifen.dictbox.DictionaryLookup;
import com.dalvifen.dictbox.MainActivity;
import com.dalvifen.dictbox.OnlineTranslator;
import com.dalvifen.dictbox.R;
import com.dalvifen.dictbox.Section;
import com.dalvifen.dictbox.WordList;
import com.dalvifen.dictbox.WordListManager;
import com.dalvifen.dictbox.WordSettings;
import com.dalvifen.dictbox.model.MenuOption;

import util.JsEscaper;
import textutils.TextFormatter;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import util.FileUtils;

import notifycompat.NotificationChannelFactory;

import channelcompat.ChannelFlagSetter;
import channelcompat.ChannelLightColor;
import channelcompat.ChannelLockscreenVisibility;

/**
 * The service is its own key listener for the search box, the item-click listener for both the
 * suggestion and menu lists, the touch sink for the dialog and the TTS init callback.
 */
public class ServiceFloating extends Service implements View.OnKeyListener, AdapterView.OnItemClickListener,
        MeaningDialog.DialogTouchListener, TextToSpeech.OnInitListener {
    private WindowManager windowManager;
    private WindowManager.LayoutParams barParams;
    private ImageView bubbleIcon;
    private ImageView closeIcon;
    private LinearLayout bubbleContainer;
    private LinearLayout closeZone;
    /**
     * Layout of the bubble window. onCreate makes bubbleParams point at this same object, and the
     * bubble touch listener captures it too, so a change made through any of the three moves the
     * same layout.
     */
    WindowManager.LayoutParams defaultBubbleParams;
    private WindowManager.LayoutParams bubbleParams;
    SoundPool soundPool;
    ListPopupWindow menuPopup;
    EditText searchInput;
    String currentWord;
    /**
     * Bubble position captured at touch down, written back when the bubble is dropped on the close
     * target so it reappears where the drag began.
     */
    private int savedX;
    private int savedY;
    boolean searchPending = false;

    private Boolean monitorClipboard = true;
    /**
     * Pixel size of the bubble drawable, used as both the width and the height of its hit box in
     * isOverlappingDock; it is 100 if the drawable cannot be read.
     */
    int bubbleWidth;
    /**
     * Intrinsic width of the close icon, used as the side of the square drop target centred
     * horizontally on the close bar.
     */
    int barWidth;
    int screenWidth;
    int screenHeight;
    MeaningDialog meaningDialog;
    WebView meaningWebView;
    /**
     * Sections from the last full search, possibly with an online translation entry at index 0. It
     * stays null until the first search, and onDialogTouch uses that to allow dragging by the
     * content area.
     */
    List searchResults;
    FrameLayout popupContainer;
    RelativeLayout popupRoot;
    /**
     * Set when the meaning page asset finishes loading. Until then results cannot be injected by
     * script, so performSearch reloads the page and onPageFinished renders the results instead.
     */
    boolean pageReady;
    /**
     * HTML fragment read from assets, with __DICT_ID__, __DICT_NAME__, __DICT_WORD__,
     * __DICT_MEANING__ and __DISPLAY__ placeholders that are filled once per section.
     */
    String meaningTemplate;
    WebView templateWebView;
    PopupWindow resultPopup;
    private ImageView emptyIcon;
    private ImageView resizeHandle;
    SmoothProgressBar loadingBar;
    /**
     * HTML most recently built by performSearch, kept so onPageFinished can render it when the
     * page finishes loading after the search.
     */
    String meaningHtml;
    TextToSpeech tts;
    private float touchDownX;
    private float touchDownY;
    /**
     * Lower bounds for the popup size, applied both by clampPopupSize and by the resize handle.
     */
    private static final int MIN_POPUP_WIDTH = (int) AppUtils.dpToPx(280);
    private static final int MIN_POPUP_HEIGHT = (int) AppUtils.dpToPx(200);
    ListView suggestionList;
    ListView menuList;
    ImageButton clearButton;
    ImageButton favoriteButton;
    WindowManager.LayoutParams popupParams;
    /**
     * Popup size in pixels, held as floats so the resize handle can add raw touch deltas; it is
     * loaded from and saved to QUICK_SEARCH_SETTING.
     */
    private float popupWidth;
    private float popupHeight;

    int pendingCount = 0;
    /**
     * Chooses in onItemClick whether the menu rows dismiss meaningDialog (true) or resultPopup.
     */
    boolean closeOnPick = true;

    /**
     * Static so that registration and removal use the same listener object. onDestroy clears it,
     * so a later service instance builds a new one bound to itself.
     */
    private static ClipboardManager.OnPrimaryClipChangedListener clipboardListener = null;

    /**
     * draggingPopup is true while the resize handle is pressed and blocks popup moves. movingPopup
     * is set by a touch down on the popup root or on the empty content area, and only then does
     * onDialogTouch move the popup.
     */
    boolean draggingPopup;
    boolean movingPopup;

    ImageView menuButton;

    FrameLayout anchorView;

    /**
     * Set on touch up when the finger travelled 10dp or more, so the click that follows is not
     * treated as a tap.
     */
    boolean wasDragged = false;
    boolean animateOnShow;

    Date lastJsCallTime;
    /**
     * Time of the last accepted word-link tap; openWordLink drops any tap within a second of it.
     */
    Date lastSuggestTime;
    /**
     * Time of the last touch down on the bubble. A click counts only if it arrives within 500 ms
     * of it.
     */
    long lastTouchTime;
    Handler hideHandler;
    boolean docked;
    Animation showAnimation;
    Animation dockAnimation;
    /**
     * Word committed by Enter or by a suggestion pick. Suggestion results for that exact text are
     * hidden instead of shown, and the field is cleared once the typed text differs.
     */
    String lastQuery = "";
    /**
     * Starts true. It turns false once the bubble window is added and true again when it is
     * removed, so hideBubbleTask only removes a bubble that is showing.
     */
    boolean bubbleHidden = true;
    /**
     * Space kept between popup size and screen size: the popup is at most the screen width or
     * height minus 50dp.
     */
    float edgeMargin = AppUtils.dpToPx(50);

    /**
     * True after the popup dialog closes; searchWord and the popup branch of showMenu do nothing
     * while it is set. openSearchPopup clears it.
     */
    boolean dismissed;
    /**
     * Set from a STOP_SERVICE extra or by stopService. While it is true, onStartCommand does not
     * show the bubble.
     */
    boolean stopping = false;
    protected boolean nightMode = false;

    /**
     * Posted six seconds after each showBubble to take the bubble off screen if it is still shown.
     */
    Runnable hideBubbleTask = new Runnable() {
        @Override
        public void run() {
            if (!bubbleHidden) {
                ServiceFloating.this.hideBubble();
            }
        }
    };

    /**
     * Words rendered since the last search. renderMeaning uses it to skip pushing empty HTML for a
     * word already marked here.
     */
    Map loadedWords;
    /**
     * Scratch objects reused by isPointInView so that touch handling does not allocate on every
     * event.
     */
    Rect tmpRect = new Rect();
    int[] tmpLocation = new int[2];

    @Override
    public void onCreate() {
        super.onCreate();

        // On Android O and later the service runs in the foreground with a minimum-priority
        // notification on the channel from ensureNotificationChannel. The same id, 1000, is posted
        // and passed to startForeground, and any failure is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = this.ensureNotificationChannel();
            try {
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
                notificationBuilder.setSmallIcon(R.drawable.ic_stat_launcher);
                notificationBuilder.setContentTitle("Dict Box");
                notificationBuilder.setContentText("Start Live Translation Service");
                notificationBuilder.setCategory("service");
                notificationBuilder.setPriority(Notification.PRIORITY_MIN);

                Notification notification = notificationBuilder.build();
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(1000, notificationBuilder.build());
                startForeground(1000, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        this.currentWord = "";


        // A SoundPool with one stream, used for downloaded pronunciations and released in
        // onDestroy.
        this.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        this.windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The screen size must be known before the bubble and the close bar are placed below.
        this.updateScreenSize();

        // Build bubble icon view
        this.bubbleIcon = new ImageView(this);
        this.bubbleContainer = new LinearLayout(this);
        bubbleContainer.addView(bubbleIcon);
        this.setAnimateOnShow(true);
        this.bubbleIcon.setImageResource(R.drawable.ic_custom_bubble);

        this.closeIcon = new ImageView(this);
        this.closeIcon.setImageResource(R.drawable.ic_custom_stop);

        this.closeZone = new LinearLayout(this);
        this.closeZone.setBackgroundColor(this.getResources().getColor(R.color.snackbar_background));

        ViewGroup.MarginLayoutParams closeImageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        int closeIconMargin = (int) AppUtils.dpToPx(10);
        closeImageParams.setMargins(closeIconMargin, closeIconMargin, closeIconMargin, closeIconMargin);
        this.closeZone.addView(this.closeIcon, closeImageParams);

        // The overlay window type is TYPE_PHONE before Android O and TYPE_APPLICATION_OVERLAY from
        // O on. FLAG_NOT_FOCUSABLE keeps the bubble from taking keyboard focus.
        this.defaultBubbleParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            this.defaultBubbleParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }

        this.defaultBubbleParams.gravity = Gravity.TOP | Gravity.LEFT;
        // The default position puts the bubble's right edge at the screen's right edge. For
        // example, a 1080px screen and a 144px icon give x = 936. If the drawable cannot be read,
        // x falls back to 0 and the size to 100.
        try {
            if (this.bubbleIcon.getDrawable().getIntrinsicWidth() > 0) {
                this.bubbleWidth = this.bubbleIcon.getDrawable().getIntrinsicWidth();
                this.defaultBubbleParams.x = this.screenWidth - this.bubbleIcon.getDrawable().getIntrinsicWidth() + 0;
            }
        } catch (Exception ex) {
            this.defaultBubbleParams.x = 0;
            this.bubbleWidth = 100;
        }

        // The default y is 500px above the bottom of the screen, for example 1500 on a 2000px
        // screen.
        this.defaultBubbleParams.y = this.screenHeight - 500 + 0;

        // Check for saved quick search settings
        try {
            // A saved position overrides the default. A missing or malformed setting throws, and
            // the exception is ignored, keeping the default.
            JSONObject fwSetting = DictBoxApp.getSettings().getJSONObject("QUICK_SEARCH_SETTING");
            if (fwSetting != null) {
                this.defaultBubbleParams.x = fwSetting.getInt("location_x");
                this.defaultBubbleParams.y = fwSetting.getInt("location_y");
            }
        } catch (Exception ex) {

        }
        // Both fields now refer to one object, so later changes through either field, or through
        // the touch listener's params, move the same window layout.
        this.bubbleParams = this.defaultBubbleParams;

        // Create bar view
        this.barParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            this.barParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }

        this.barParams.gravity = Gravity.TOP | Gravity.LEFT;
        try {
            if (this.closeIcon.getDrawable().getIntrinsicWidth() > 0) {
                this.barWidth = this.closeIcon.getDrawable().getIntrinsicWidth();
                this.barParams.x = 0;

                // y is the screen height minus 50px minus the close icon width, for example 2000 −
                // 50 − 96 = 1854.
                this.barParams.y = this.screenHeight - 50 - this.closeIcon.getDrawable().getIntrinsicWidth();
            }
        } catch (Exception ex) {
            this.barParams.x = 0;
            this.barWidth = 100;
            this.barParams.y = this.screenHeight - 200;
        }

        try {
            // Drag handling for the bubble: the finger's offset from its touch-down point is added
            // to the position the bubble had at touch down, so the bubble follows without jumping.
            // Returning false lets the view's own handling run, so the click listener still
            // receives taps.
            this.bubbleContainer.setOnTouchListener(new View.OnTouchListener() {
                private int startX;
                private int startY;
                private float downX;
                private float downY;
                private WindowManager.LayoutParams params = defaultBubbleParams;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastTouchTime = System.currentTimeMillis();
                            // Initialize starting location
                            startX = params.x;
                            startY = params.y;

                            downX = event.getRawX();
                            downY = event.getRawY();

                            // Each new gesture resets the drag and dock state. The position before
                            // the drag is kept in case the bubble is dropped on the close target.
                            wasDragged = false;
                            docked = false;
                            if (bubbleParams != null) {
                                savedX = bubbleParams.x;
                                savedY = bubbleParams.y;
                            }

                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Example: a touch down at (500,800) with the bubble at (900,1400),
                            // then a move to (520,760), puts the bubble at (920,1360).
                            params.x = startX + (int) (event.getRawX() - downX);
                            params.y = startY + (int) (event.getRawY() - downY);
                            bubbleParams = params;

                            try {
                                windowManager.updateViewLayout(bubbleContainer, params);
                                // Any move shows the close bar, and the close icon rotates the
                                // first time the bubble overlaps its target.
                                setBubbleVisible(true);
                                animateDock();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            break;
                        case MotionEvent.ACTION_UP:
                            float mx = event.getRawX();
                            float my = event.getRawY();
                            // The straight-line travel is converted to dp. Travel of 10dp or more
                            // counts as a drag, unless the show bounce animation is still running.
                            float distanceMoved = (float) Math.sqrt(
                                    (downX - mx) * (downX - mx) +
                                            (downY - my) * (downY - my));
                            distanceMoved = AppUtils.pxToDp(distanceMoved);
                            if (distanceMoved >= 10) {
                                if (showAnimation == null || showAnimation.hasEnded()) {
                                    wasDragged = true;

                                }

                            }

                            // The drop either hides the bubble on the close target or saves the
                            // new position; after that the close icon's rotation is cleared.
                            snapBubble();
                            clearBubbleAnimation();

                            break;
                        default:
                            break;
                    }
                    return false;
                }

            });
        } catch (Exception ex) {

        }

        // A tap opens an empty popup only if no drag happened and the tap came within 500 ms of
        // the touch down.
        this.bubbleContainer.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                long elapsed = System.currentTimeMillis();

                if (!wasDragged && Math.abs(elapsed - ServiceFloating.this.lastTouchTime) < 500) {
                    ServiceFloating.this.openSearchPopup(null);

                }

            }

        });

        // Created on the service's main thread, so hideBubbleTask runs there.
        this.hideHandler = new Handler();

        // Register a clipboard changed listener
        this.registerClipboardListener();

        // Initializing TTS
        this.initTts();

        // Tells the rest of the app that the floating service is running; onDestroy sets this back
        // to false.
        DictBoxApp.getInstance().floatingServiceActive = true;
    }

    /**
     * Registers a high-importance channel with a blue light and private lock-screen visibility,
     * and returns its id for the notification builder.
     */
    private String ensureNotificationChannel() {
        // Create notification for Oreo which supports channels
        String channelId = "db_service_floating";
        CharSequence channelName = "DB Service Floating";
        int importance = android.app.NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel notificationChannel = NotificationChannelFactory.create(channelId,
                channelName, importance);
        ChannelLightColor.apply(notificationChannel, Color.BLUE);
        ChannelLockscreenVisibility.apply(notificationChannel,
                Notification.VISIBILITY_PRIVATE);
        ChannelFlagSetter.apply(notificationChannel, 0);

        NotificationManager locNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        locNotificationManager.createNotificationChannel(notificationChannel);
        return channelId;

    }

    /**
     * OPEN_POPUP opens the popup at once without the bounce, searching the word extra if it is
     * non-empty. The bubble is shown unless STOP_SERVICE was passed, and showBubble itself returns
     * early while the popup is open. START_STICKY lets the system recreate the service with a null
     * intent after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        DictBoxApp.getInstance().floatingServiceActive = true;

        if (intent != null && intent.getExtras() != null) {

            if (intent.getExtras().getBoolean(AppConstants.OPEN_POPUP, false)) {
                this.setAnimateOnShow(false);
                try {
                    String word = intent.getExtras().getString("word", "");
                    if (word != null && word.length() > 0) {
                        this.openSearchPopup(word);
                    } else {
                        this.openSearchPopup(null);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
            stopping = intent.getExtras().getBoolean(AppConstants.STOP_SERVICE, false);

        }
        if (!stopping) {
            this.showBubble();
        }
        return START_STICKY;
    }

    /**
     * TTS init callback: success sets US English as the starting language, while an error or an
     * exception drops the engine, so speakWord then returns false.
     */
    @Override
    public void onInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {
                if (this.tts != null) {
                    this.tts.setLanguage(Locale.US);
                }
            } else if (status == TextToSpeech.ERROR) {
                this.tts = null;
            }
        } catch (Exception ex) {
            this.tts = null;
        }
    }

    /**
     * Seeds the popup with the clipboard text and searches it, returning true if it did. It acts
     * only when SEARCH_CLIPBOARD_ON_OPEN is present in settings with a false value. Any exception,
     * such as a clip item with no text, yields false.
     */
    boolean searchClipboardOnStart() {
        // Search clipboard
        try {
            boolean searchClipboard = DictBoxApp.getSettings().optBoolean(AppConstants.SEARCH_CLIPBOARD_ON_OPEN);
            if (DictBoxApp.getSettings().has(AppConstants.SEARCH_CLIPBOARD_ON_OPEN)) {
                if (!searchClipboard) {
                    ClipboardManager clipboard = (ClipboardManager) this
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard.getPrimaryClip() != null) {

                        ClipData.Item item = clipboard.getPrimaryClip()
                                .getItemAt(0);
                        // The first clip item is trimmed, loses punctuation at both ends and
                        // no-break spaces, and must then be under 500 characters and pass
                        // isSearchableText.
                        String pasteData = item.getText().toString().trim();
                        pasteData = this.stripPunctuation(pasteData);
                        if (pasteData != null) {
                            Log.d("text", "paste_data length:" + pasteData.length());
                            pasteData = this.replaceNbsp(pasteData);
                            if (pasteData.length() < 500) {
                                if (AppUtils.isSearchableText(pasteData)) {
                                    this.currentWord = pasteData;

                                    this.searchInput.setText(pasteData);
                                    this.searchInput.setSelection(this.currentWord.length());
                                    // The search is recorded in history. Its play-sound argument
                                    // is the negation of the ONLINE_LOOKUP setting.
                                    this.performSearch(true, false, false, isOnlineLookupOff());
                                    AppUtils.recordClipboardText(pasteData);

                                    return true;
                                }

                            }

                        }

                    }

                }
            }

        } catch (Exception ex) {

        }

        return false;
    }

    private boolean isAutoDismissOn() {
        return DictBoxApp.getSettings().optBoolean(AppConstants.AUTO_DISMISS, false);
    }

    private boolean isClipboardSearchOn() {
        return DictBoxApp.getSettings().optBoolean(AppConstants.CLIPBOARD_SEARCH, false);
    }

    /**
     * A missing ONLINE_LOOKUP setting counts as on, so this returns false by default.
     */
    private boolean isOnlineLookupOff() {
        return !DictBoxApp.getSettings().optBoolean(AppConstants.ONLINE_LOOKUP, true);
    }

    /**
     * Reads the current display size in pixels. It is called in onCreate and each time the popup
     * opens, so a rotation since startup is picked up.
     */
    private void updateScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        this.windowManager.getDefaultDisplay().getMetrics(metrics);
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
    }

    private void setAnimateOnShow(boolean state) {
        this.animateOnShow = state;

    }

    /**
     * Shows or hides the close bar (closeZone). snapBubble reads that visibility to tell whether a
     * drag moved the bubble.
     */
    private void setBubbleVisible(boolean state) {
        if (this.closeZone != null) {
            if (state) {
                this.closeZone.setVisibility(View.VISIBLE);
            } else {
                this.closeZone.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Starts the close icon's rotate animation once per drag, the first time the bubble overlaps
     * the target. fillAfter keeps the rotated state until clearBubbleAnimation.
     */
    private void animateDock() {
        if (!this.docked && this.isOverlappingDock()) {
            this.docked = true;
            this.dockAnimation = AnimationUtils.loadAnimation(
                    this.getApplication(), R.anim.rotate_back);
            this.dockAnimation.setFillAfter(true);
            this.closeIcon.startAnimation(this.dockAnimation);

        }
    }

    private void clearBubbleAnimation() {
        if (this.closeIcon != null && this.docked) {
            this.closeIcon.clearAnimation();

        }
    }

    /**
     * The bubble's hit box is a bubbleWidth square at its position, and the target is a barWidth
     * square centred horizontally at the bar's y. Example: with a 1080px screen and barWidth 96,
     * the target spans x 492 to 588.
     */
    private boolean isOverlappingDock() {
        if (this.bubbleParams != null && this.barParams != null) {
            Rect bubbleRect = new Rect(this.bubbleParams.x, this.bubbleParams.y, this.bubbleParams.x + this.bubbleWidth, this.bubbleParams.y + this.bubbleWidth);
            Rect barRect = new Rect(this.screenWidth / 2 - this.barWidth / 2, this.barParams.y, this.screenWidth / 2 - this.barWidth / 2 + this.barWidth, this.barParams.y + this.barWidth);
            if (bubbleRect.intersect(barRect)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Acts only when the close bar is showing, that is, after a move. Dropped on the target, the
     * bubble is removed and reset to where the drag began. Dropped elsewhere, the bar is hidden
     * and the new position is written to storage.
     */
    private void snapBubble() {
        if (this.closeZone.getVisibility() == View.VISIBLE) {
            // Dropping the bubble on the close zone hides it and restores its previous position
            if (this.isOverlappingDock()) {
                this.hideBubble();
                if (this.bubbleParams != null) {
                    this.bubbleParams.x = this.savedX;
                    this.bubbleParams.y = this.savedY;
                }
            } else {
                this.setBubbleVisible(false);
                this.saveQuickSearchSettings(true);
            }
        }
    }

    /**
     * Downloads the URL's body into the file, with connect and read timeouts in milliseconds, a
     * mobile browser User-Agent and an English Accept-Language header. Network and I/O errors
     * propagate to the caller.
     */
    public static void P(URL url, File f, int connectTimeout, int readTimeout)
            throws IOException {
        URLConnection conn = url.openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.addRequestProperty("User-Agent",
                "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.144 Mobile Safari/537.36");
        conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
        conn.setReadTimeout(readTimeout);

        InputStream stream = conn.getInputStream();
        FileUtils.copyToFile(stream, f);
    }

    /**
     * Does nothing after the popup is dismissed. Otherwise it clears pending TaskQueue work and
     * starts a fresh worker thread per call to run SearchTask.
     */
    public void searchWord(String text, boolean instant) {
        if (this.dismissed) {
            return;
        }
        TaskQueue.getInstance().clearPending();
        Thread thread = new Thread(new SearchTask(this, text));
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    /**
     * Full lookup of currentWord. It optionally writes the word into the box and the history,
     * shows the spinner, and runs the dictionary search on the calling thread. It may prepend an
     * online translation, then builds the HTML and renders it, or reloads the page so
     * onPageFinished renders it. Finally it refreshes the star, hides suggestions and requests a
     * pronunciation. With an empty currentWord it only hides the empty-state icon.
     */
    public void performSearch(boolean shouldTrackHistory, boolean shouldUpdateInput,
                              boolean animateOnShow, boolean shouldPlaySound) {
        if (this.emptyIcon != null) {
            this.emptyIcon.setVisibility(View.GONE);
        }
        if (this.currentWord.length() <= 0) {
            return;
        }
        if (shouldUpdateInput) {
            this.searchInput.setText(this.currentWord);
        }
        if (shouldTrackHistory) {
            WordListManager.getInstance().recordInHistory(this.currentWord);
        }
        if (this.meaningWebView != null && this.templateWebView != null) {
            this.meaningWebView.setVisibility(View.VISIBLE);
            this.templateWebView.setVisibility(View.GONE);
        }
        this.showLoading();
        this.meaningWebView.scrollTo(0, 0);
        // loadedWords is cleared before the search and the word is marked after the build, so
        // renderMeaning sees this word as already loaded and will not push empty HTML for it.
        this.getLoadedWords().clear();
        this.searchResults = DictionaryLookup.getInstance().search(this.currentWord);

        try {
            this.ensureTranslationEntry();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.meaningHtml = this.buildMeaningHtml(this.searchResults, this.currentWord);

        this.getLoadedWords().put(this.currentWord, "1");

        // If the page is not ready, loading it again makes onPageFinished render meaningHtml and
        // searchResults.
        if (this.pageReady) {
            this.renderMeaning(this.searchResults, this.meaningHtml, this.meaningWebView, this.currentWord, animateOnShow, 2);
        } else {
            this.meaningWebView.loadUrl(this.getMeaningUrl());
        }

        this.updateFavoriteIcon();

        this.suggestionList.setVisibility(View.GONE);
        // The sound language is left null so fetchAndPlaySound detects it from the word.
        this.fetchAndPlaySound(this.currentWord, null, shouldPlaySound, false);
    }

    /**
     * Adds an online translation section at the front of searchResults, unless some result's
     * source is not read-only and does not have both C and D equal to "en".
     */
    private void ensureTranslationEntry() {
        if (this.searchResults == null || this.currentWord == null) {
            return;
        }
        boolean hasLookup = false;
        Iterator targetResult = this.searchResults.iterator();
        while (targetResult.hasNext()) {
            Section result = (Section) targetResult.next();
            if (result.source.isReadOnly()) {
                continue;
            }
            if ((result.source.C.equals("en")) && (result.source.D.equals("en"))) {
                continue;
            }
            hasLookup = true;
        }
        if (hasLookup) {
            return;
        }

        String targetLang = null;
        String sourceLang = null;

        String appLang = DictBoxApp.getInstance().getAppLanguage();
        // With no app language or English: a word that best matches English is translated from
        // English into the first target language, or English if there is none. Otherwise the best
        // match among the source languages plus English becomes the source, translated into
        // English.
        if (appLang == null || appLang.equals("en")) {
            String bestMatch2 = DictionaryLookup.getInstance().findBestMatch(this.currentWord, Arrays.asList(new String[]{"en"}));
            if (bestMatch2 == null || !bestMatch2.equals("en")) {
                List sourceLanguages = DictionaryLookup.getInstance().getSourceLanguages(true);
                sourceLanguages.add("en");
                sourceLang = DictionaryLookup.getInstance().findBestMatch(this.currentWord, sourceLanguages);
                targetLang = "en";
                if (sourceLang == null) {
                    sourceLang = "en";
                }
            } else {

                List targetLanguages = DictionaryLookup.getInstance().getTargetLanguages(true);
                if (targetLanguages != null && targetLanguages.size() > 0) {
                    targetLang = (String) targetLanguages.get(0);
                } else {
                    targetLang = "en";
                }
                sourceLang = "en";
            }
        } else {
            // With another app language, the word is matched against English and that language and
            // translated between them. Example: app language fr and a French word give source fr,
            // target en. No match counts as the app language.
            String bestMatch = DictionaryLookup.getInstance().findBestMatch(this.currentWord, Arrays.asList(new String[]{"en", appLang}));
            if (bestMatch == null) {
                bestMatch = appLang;
            }

            if (bestMatch.equals("en")) {
                sourceLang = "en";
                targetLang = appLang;
            } else {
                targetLang = "en";
                sourceLang = appLang;
            }
        }

        // The entry is skipped only when both the source and the target are English.
        if ((targetLang != null && !sourceLang.equals("en")) || !targetLang.equals("en")) {
            Section translationResult = new Section();
            translationResult.title = this.currentWord;
            OnlineTranslator translator = new OnlineTranslator(this, sourceLang, targetLang, true);
            translationResult.source = translator;
            translationResult.body = translator.getDefinitionHtml(this.currentWord);
            // Inserted at index 0 so the translation shows first in the page.
            this.searchResults.add(0, translationResult);

        }
    }

    /**
     * Clears and focuses the box, then 100 ms later shows the soft keyboard and, when asked, tries
     * the clipboard search.
     */
    public void focusSearchInput(final boolean shouldSearchInput) {
        this.searchInput.requestFocus();
        this.searchInput.setText("");
        this.searchInput.postDelayed(new Runnable() {
            public void run() {
                // Show soft keyboard
                InputMethodManager mgr = (InputMethodManager) ServiceFloating.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(ServiceFloating.this.searchInput, 0);
                if (shouldSearchInput) {
                    ServiceFloating.this.searchClipboardOnStart();
                }

            }
        }, 100);
    }

    /**
     * Two rows: row 0 opens the main app and row 1 stops the service. From the action button they
     * go into the inline menuList, handled by onItemClick; otherwise they go into a
     * ListPopupWindow anchored to anchorView, with its own click handler.
     */
    public void showMenu(boolean fromActionButton) {
        List menuItemOptions = new ArrayList();
        menuItemOptions.add(new MenuOption(1, -1, this.getString(R.string.open_dictbox), ""));
        menuItemOptions.add(new MenuOption(2, -1, this.getString(R.string.menu_stop), ""));
        MenuAdapter adapter =
                new MenuAdapter(
                        this.getApplicationContext(),
                        R.layout.menu_cell,
                        (MenuOption[]) menuItemOptions.toArray(new MenuOption[0]));

        if (fromActionButton) {
            this.menuList.setVisibility(View.VISIBLE);
            this.menuList.setAdapter(adapter);

        } else {
            this.menuPopup = new ListPopupWindow(this);
            this.menuPopup.setAdapter(adapter);
            if (this.dismissed) {
                return;
            }
            this.menuPopup.setAnchorView(this.anchorView);

            this.menuPopup
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView parent, View view,
                                                int position, long id) {
                            if (position == 0) {
                                // Opens the main activity as a new task, passing the current word
                                // if there is one, then closes both popups and stops the service.
                                Intent intent = new Intent();
                                intent.setClass(ServiceFloating.this, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (ServiceFloating.this.currentWord != null && ServiceFloating.this.currentWord.length() > 0) {
                                    Bundle bd = new Bundle();
                                    bd.putString("word", ServiceFloating.this.currentWord);
                                    intent.putExtras(bd);
                                }

                                ServiceFloating.this.startActivity(intent);
                                ServiceFloating.this.setAnimateOnShow(true);
                                ServiceFloating.this.menuPopup.dismiss();
                                ServiceFloating.this.resultPopup.dismiss();
                                ServiceFloating.this.stopService();
                            }

                            if (position == 1) {
                                ServiceFloating.this.setAnimateOnShow(true);
                                ServiceFloating.this.menuPopup.dismiss();
                                ServiceFloating.this.resultPopup.dismiss();
                                ServiceFloating.this.stopService();
                            }

                        }
                    });
            this.menuPopup.show();

        }
    }

    /**
     * Sets stopping so that a late onStartCommand will not show the bubble again, then asks the
     * system to stop the service; cleanup happens in onDestroy.
     */
    public void stopService() {
        this.stopping = true;
        this.stopSelf();
    }

    /**
     * Saves the position and size synchronously and posts the removal of the overlay windows. The
     * clipboard listener is removed before the static reference is nulled, so the same object is
     * removed. TTS and SoundPool are released last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.saveQuickSearchSettings(true);

        // Hide bubble
        this.hideBubble();


        // Hide close zone
        this.hideCloseZone();

        // Unregister clipboard listener
        this.unregisterClipboardListener();

        if (this.tts != null) {
            this.tts.shutdown();
            this.tts = null;
        }
        if (this.soundPool != null) {
            this.soundPool.release();
        }

        try {
            clipboardListener = null;

        } catch (Exception ex) {

        }

        DictBoxApp.getInstance().floatingServiceActive = false;
    }

    /**
     * The removal is posted, and any exception, such as the view not being attached, is swallowed.
     */
    public void hideCloseZone() {
        Handler mainHandler = new Handler();
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    ServiceFloating.this.windowManager.removeView(ServiceFloating.this.closeZone);
                } catch (Exception ex) {
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Posted to the main looper, so it runs after any add already posted there. bubbleHidden is
     * set only if both removals succeed.
     */
    public void hideBubble() {
        Handler mainHandler = new Handler();
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    ServiceFloating.this.windowManager.removeView(ServiceFloating.this.bubbleContainer);

                    if (ServiceFloating.this.closeZone != null && ServiceFloating.this.closeZone.getVisibility() == View.VISIBLE) {
                        ServiceFloating.this.windowManager.removeView(ServiceFloating.this.closeZone);

                    }
                    ServiceFloating.this.bubbleHidden = true;
                } catch (Exception ex) {
                }
            }
        };
        mainHandler.post(myRunnable);
    }


    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    /**
     * Shows a filled star when the word is in the bookmark list and an outline otherwise. An empty
     * word leaves the icon unchanged.
     */
    private void updateFavoriteIcon() {
        if (this.currentWord.length() > 0) {
            if (WordListManager.getInstance().bookmarkList.containsWord(this.currentWord)) {
                this.favoriteButton.setImageResource(R.drawable.ic_star_black_24dp);
            } else {
                this.favoriteButton.setImageResource(R.drawable.ic_action_favorite);
            }

        }
    }

    /**
     * Enter on key down commits the trimmed box text as both currentWord and lastQuery, so late
     * suggestions for it stay hidden. It then runs a search recorded in history, hides the
     * keyboard and the suggestions, and consumes the event. Other keys fall through.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (v == this.searchInput) {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                this.lastQuery = this.currentWord = this.replaceNbsp(this.searchInput.getText().toString()
                        .trim());
                this.performSearch(true, false, false, isOnlineLookupOff());
                this.hideKeyboard();
                this.suggestionList.setVisibility(View.GONE);

                return true;

            }

        }

        return false;
    }

    /**
     * Touch events forwarded from the dialog. Down arms a move when it lands on the popup root, or
     * on the content container while no search has run and suggestions are hidden, and only if no
     * resize is under way. Move shifts both the bubble and the popup by the delta since the
     * previous event. Up hides the suggestion and menu lists if released outside them.
     */
    @Override
    public void onDialogTouch(MotionEvent event) {
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Zero marks that no move has happened yet in this gesture.
                this.touchDownX = ServiceFloating.this.touchDownY = 0;
                this.movingPopup = false;
                if ((this.popupRoot != null && this.isPointInView(this.popupRoot, x, y))) {
                    if (!this.draggingPopup) {
                        this.movingPopup = true;
                    }

                } else if (this.isPointInView(this.popupContainer, x, y) && this.searchResults == null && this.suggestionList != null && this.suggestionList.getVisibility() == View.GONE) {
                    if (!this.draggingPopup) {
                        this.movingPopup = true;
                    }
                }

                break;
            case MotionEvent.ACTION_MOVE:
                if (this.draggingPopup) {
                    return;
                }
                if (!this.movingPopup) {
                    return;
                }
                int deltaX = 0;
                int deltaY = 0;
                // The first move only records the reference point, so its delta is zero and the
                // popup does not jump.
                if (this.touchDownX == 0) {
                    this.touchDownX = event.getRawX();
                    this.touchDownY = event.getRawY();
                }

                deltaX = (int) (event.getRawX() - this.touchDownX);
                deltaY = (int) (event.getRawY() - this.touchDownY);
                // The bubble moves with the popup, so the saved bubble position follows where the
                // popup was left.
                this.bubbleParams.x = this.bubbleParams.x + deltaX;
                this.bubbleParams.y = this.bubbleParams.y + deltaY;
                this.touchDownX = event.getRawX();
                this.touchDownY = event.getRawY();

                if (this.meaningDialog != null && this.popupParams != null) {
                    this.popupParams.x = this.popupParams.x + deltaX;
                    this.popupParams.y = this.popupParams.y + deltaY;
                    this.meaningDialog.getWindow().setAttributes(this.popupParams);

                }

                break;
            case MotionEvent.ACTION_UP:
                // Releasing outside a list closes it, which acts as tap-outside-to-dismiss for
                // suggestions and the menu.
                if (!this.isPointInView(this.suggestionList, x, y)) {
                    this.suggestionList.setVisibility(View.GONE);

                }
                if (!this.isPointInView(this.menuList, x, y)) {
                    this.menuList.setVisibility(View.GONE);

                }
                this.movingPopup = false;
                this.touchDownX = 0;
                this.touchDownY = 0;
                break;
        }
    }

    /**
     * Detects the language from the word when none is given; if there is still no language,
     * nothing is fetched. The flags go to SoundFetchTask as "true"/"false" strings because its
     * parameters are a String array. Example: word "cat", lang "en", play true, auto false gives
     * {"cat","en","true","false"}.
     */
    void fetchAndPlaySound(String word, String lang, boolean shouldPlay, boolean shouldAutoLang) {

        if (lang == null) {
            lang = DictionaryLookup.getInstance().lookupLanguage(word);
        }
        String shouldPlayStr = (lang != null && shouldPlay) ? "true" : "false";
        if (lang != null) {
            AppUtils.executeTask(new SoundFetchTask(), new String[]{word, lang, shouldPlayStr, !shouldAutoLang ? "false" : "true"});
        }
    }

    /**
     * In the background, finds or downloads a pronunciation file at <data>/sounds/<lang>/<word>.
     * Back on the main thread, it loads the file into SoundPool and plays it, or speaks the word
     * with TTS when no file was obtained.
     */
    public class SoundFetchTask extends AsyncTask {
        int soundId;
        volatile String word;
        boolean playAfterLoad;
        String language;
        boolean allowOnlineFallback;

        protected File fetchSound(String... args) {
            this.word = args[0];
            this.language = args[1];
            this.playAfterLoad = Boolean.parseBoolean(args[2]);
            this.allowOnlineFallback = Boolean.parseBoolean(args[3]);
            String soundDir = ServiceFloating.this.getSoundPath(this.language);
            File folder = new File(soundDir);
            final File file = new File(soundDir + "/" + this.word);
            File soundRoot = new File(DictBoxApp.getDataPath() + "/sounds");
            // Both the folder and the file must resolve inside the sounds root. A word or language
            // containing ".." segments that escapes it makes this return null, which leads to TTS
            // instead.
            if (!ServiceFloating.isWithin(soundRoot, folder) || !ServiceFloating.isWithin(folder, file)) {
                return null;
            }
            folder.mkdirs();

            // The candidate URLs are the per-language list under DICT_WEB_SETTING's
            // sound_urls_and_langs. If that gives none, the general template from the remote
            // config is used, with __LANG__ filled in.
            if (!file.exists()) {
                // Check online sounds
                List onlineUrls = new ArrayList();
                String generalUrlTemplate = null;
                try {
                    JSONObject urlsSettings = DictBoxApp.getRemoteConfig().getJSONObject(
                            "general-sound-url-and-langs");
                    generalUrlTemplate = urlsSettings.getString("url");

                    JSONObject dictWebSetting = DictBoxApp.getSettings().getJSONObject(
                            AppConstants.DICT_WEB_SETTING);
                    JSONObject soundUrlsAndLanguages = dictWebSetting
                            .getJSONObject("sound_urls_and_langs");
                    JSONArray availableUrls = soundUrlsAndLanguages
                            .getJSONArray(this.language);

                    for (int i = 0; i < availableUrls.length(); i++) {
                        String url = availableUrls.getString(i);
                        onlineUrls.add(url);
                    }
                } catch (Exception ex) {

                }
                if (onlineUrls.size() == 0 && generalUrlTemplate != null) {
                    onlineUrls.add(generalUrlTemplate.replace("__LANG__",
                            this.language));
                }
                // Tries the URLs in order with __WORD__ replaced by the encoded word, and stops at
                // the first download that does not throw. A file that SoundPool then fails to
                // decode (nonzero status) is deleted, so a bad download is not reused.
                for (int i = 0; i < onlineUrls.size(); i++) {
                    try {
                        String url = (String) onlineUrls.get(i);
                        url = url.replace("__WORD__", Uri.encode(this.word));
                        ServiceFloating.P(new URL(url), file, 5000, 5000);
                        ServiceFloating.this.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                            @Override
                            public void onLoadComplete(SoundPool soundPool,
                                                       int sampleId, int status) {
                                if (status != 0) {
                                    file.delete();
                                }


                            }
                        });
                        ServiceFloating.this.soundPool.load(file.getAbsolutePath(), 1);
                        break;
                    } catch (Exception ex) {
                        if (i < onlineUrls.size() - 1) {
                            // Try next url
                            continue;
                        } else {
                            break;
                        }
                    }
                }
            }

            // A second attempt reads the general template from the local DICT_WEB_SETTING, with
            // 3-second timeouts. The file is returned whether or not it now exists.
            if (!file.exists()) {

                // Fetch sound from Web in case there is no language specific data
                try {
                    JSONObject dictWebSetting1 = DictBoxApp.getSettings()
                            .getJSONObject(AppConstants.DICT_WEB_SETTING);
                    String url = (String) dictWebSetting1.getJSONObject(
                            "general-sound-url-and-langs").get("url");
                    url = url.replace("__LANG__", this.language);
                    url = url.replace("__WORD__", Uri.encode(this.word));

                    ServiceFloating.P(new URL(url), file, 3000, 3000);

                } catch (Exception ex) {
                    ex.printStackTrace();

                }

            }

            return file;

        }

        /**
         * A language of null means fetchSound never ran, so nothing happens. An existing file
         * plays only if requested: play needs the sample id returned by load, so it runs from the
         * load-complete listener using soundId. With no file, TTS speaks the word instead.
         */
        protected void onSoundFetched(File file) {
            super.onPostExecute(file);
            if (this.language == null) {
                return;
            }
            if (file != null && file.exists()) {
                // Play the downloaded sound once it is loaded
                if (this.playAfterLoad) {
                    ServiceFloating.this.soundPool
                            .setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                                @Override
                                public void onLoadComplete(SoundPool soundPool,
                                                           int sampleId, int status) {
                                    ServiceFloating.this.soundPool.play(SoundFetchTask.this.soundId, 1, 1, 1,
                                            0, AppUtils.getSpeechRate());

                                }
                            });
                    this.soundId = ServiceFloating.this.soundPool.load(
                            file.getAbsolutePath(), 1);

                }

            } else {
                if (this.playAfterLoad) {
                    ServiceFloating.this.speakWord(this.word, this.language, true);
                }
            }

        }

        /**
         * The array must be the one built by fetchAndPlaySound: word, language, play flag and
         * fallback flag, in that order.
         */
        @Override
        protected Object doInBackground(final Object[] params) {
            return fetchSound((String[]) params);
        }

        @Override
        protected void onPostExecute(Object object) {
            onSoundFetched((File) object);
        }
    }

    /**
     * Per-language folder under the app data path; fetchSound checks that it stays under the
     * sounds root.
     */
    public String getSoundPath(String language) {
        DictBoxApp.getInstance();
        return DictBoxApp.getDataPath() + "/sounds/" + language;

    }

    /**
     * True when target's canonical path starts with base's canonical path plus a separator, so
     * base itself and siblings sharing a prefix do not count. Example: with base /d/sounds,
     * /d/sounds/en is within but /d/soundsx is not. A resolution failure returns false.
     */
    private static boolean isWithin(File base, File target) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Shared by menuList and suggestionList. Menu row 0 opens the main app with the current word
     * and, if closeOnPick, saves the settings and closes the popup. Row 1 marks the service
     * inactive, closes a popup and stops the service. A suggestion pick becomes currentWord and
     * lastQuery, and its search also writes the word into the box.
     */
    @Override
    public void onItemClick(AdapterView adapterView, View view, int position,
                            long id) {
        // Go to dictbox app when clicking in the first row
        if (adapterView == this.menuList) {
            this.menuList.setVisibility(View.GONE);
            if (position == 0) {
                DictBoxApp.getInstance().floatingServiceActive = true;
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                if (this.currentWord != null && this.currentWord.length() > 0) {
                    Bundle b = new Bundle();
                    b.putString("word", this.currentWord);
                    intent.putExtras(b);
                }
                this.startActivity(intent);
                if (this.closeOnPick) {
                    this.saveQuickSearchSettings(true);
                    this.meaningDialog.dismiss();
                }
            }
            // Stop: close the popup and end the service
            if (position == 1) {
                DictBoxApp.getInstance().floatingServiceActive = false;

                if (this.closeOnPick) {
                    this.setAnimateOnShow(true);
                    this.saveQuickSearchSettings(true);
                    this.meaningDialog.dismiss();
                } else {
                    this.setAnimateOnShow(true);
                    this.resultPopup.dismiss();
                }
                this.stopService();
            }
        }

        if (adapterView == this.suggestionList) {
            this.lastQuery = this.currentWord = ((WordSettings) adapterView.getItemAtPosition(position)).getWord();
            this.performSearch(true, true, false, this.isOnlineLookupOff());
            this.hideKeyboard();
            this.suggestionList.setVisibility(View.GONE);

        }
    }

    public class WebEventClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.indexOf("bword://") >= 0) {
                // Handle with link with specified prefix
                String word = Uri
                        .decode(url.replace("bword://", ""));
                String[] replaces = new String[]{".", ",", "?", "'",
                        "\"", ";", ":", "!", "|", "/"};
                for (int i = 0; i < replaces.length; i++) {
                    String replace = replaces[i];
                    word = word.replace(replace, "");
                }

                ServiceFloating.this.currentWord = word;
                if (ServiceFloating.this.searchInput != null) {
                    ServiceFloating.this.searchInput.setText(word);
                }


                // Searches from links are not added to history and play no sound.
                ServiceFloating.this.performSearch(false, false, false, false);

                return true;
            } else
                // Check if it has dbevent:// prefix
                if (url.contains("dbevent://")) {
                    String eventPrefix = "dbevent://";
                    String paths[] = url.replace(eventPrefix, "").split("&");

                    String eventName = paths[0];
                    String param = null;
                    if (paths.length > 1) {
                        param = paths[1];
                    }
                    if (eventName.equals("onDictSpeakerClicked")) {
                        this.playDictSpeaker(ServiceFloating.this.meaningWebView, param);
                    }
                    if (eventName.equals("webview_onWLinkClicked")) {
                        this.openWordLink(ServiceFloating.this.meaningWebView, param);
                    }
                    if (eventName.equals("onMeaningLoaded")) {
                        ServiceFloating.this.scrollToTop(ServiceFloating.this.meaningWebView, param);
                    }
                    if (eventName.equals("webview_onExSpeakerClicked")) {
                        this.playExampleSpeaker(ServiceFloating.this.meaningWebView, param);
                    }
                    if (eventName.equals("webview_onTranslatorSpeakerClicked")) {
                        this.playTranslatorSpeaker(ServiceFloating.this.meaningWebView, param);
                    }
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }

        }

        /**
         * param names a dictionary, and nothing happens if none is found. The dictionary's C value
         * is passed as fetchAndPlaySound's language, with auto-language requested when it is null.
         */
        public void playDictSpeaker(final WebView webView, final String paramsJson) {
            String text = ServiceFloating.this.currentWord;
            StarDict dic = DictionaryLookup.getInstance().findDictByName(paramsJson);
            if (dic != null) {
                String dictLang = dic.C;
                ServiceFloating.this.fetchAndPlaySound(text, dictLang, true, dictLang == null);
            }
        }

        /**
         * Debounced twice: a tap within a second of the previous one is dropped at once, and the
         * search itself runs 500 ms later unless lastJsCallTime is within a second. params is a
         * URL-encoded JSON array whose second element is the word; punctuation is stripped, the
         * word is written to the box and the search is recorded in history.
         */
        public void openWordLink(final WebView webView, final String params) {
            Date now = new Date();
            long diff = 0;
            if (ServiceFloating.this.lastSuggestTime != null) {
                diff = now.getTime() - ServiceFloating.this.lastSuggestTime.getTime();
            }

            // Example: taps at 0 and 700 ms. The second sees a 700 ms gap and returns, but it
            // still moves lastSuggestTime to 700, so a third tap at 1500 ms is dropped as well.
            boolean closeCall = ServiceFloating.this.lastSuggestTime != null && Math.abs(diff) < 1000;
            ServiceFloating.this.lastSuggestTime = new Date();
            if (closeCall) {
                // Ignore too frequent click
                return;
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ServiceFloating.this.lastJsCallTime != null) {
                        Date now0 = new Date();
                        long diff0 = now0.getTime() - ServiceFloating.this.lastJsCallTime.getTime();
                        Log.v("", "diff: " + diff0);
                        if (Math.abs(diff0) < 1000) {
                            // Ignore too frequent call
                            return;
                        }
                    }

                    // Convert param json to string list
                    ArrayList wordList = new ArrayList();

                    try {
                        JSONArray listOfStrings = new JSONArray(Uri.decode(params));
                        for (int i = 0; i < listOfStrings.length(); i++) {
                            String string = listOfStrings.optString(i);
                            if (string != null) {
                                wordList.add(string);
                            }

                        }

                    } catch (Exception ex) {
                        Log.v("", "exc: " + ex.toString());
                    }
                    String word = TextFormatter.stripChars(((String) wordList.get(1)), ".,?'\";:!|/");
                    ServiceFloating.this.currentWord = word;
                    if (ServiceFloating.this.searchInput != null) {
                        ServiceFloating.this.searchInput.setText(word);
                    }
                    ServiceFloating.this.performSearch(true, false, false, false);
                }
            }, 500);
        }

        /**
         * The param is URL-encoded JSON with a lang, and the current word is played in that
         * language. optString gives "" rather than null for a missing key, so the null check only
         * catches a parse failure.
         */
        public void playExampleSpeaker(final WebView webView, final String paramsJson) {
            String lang = null;
            try {
                JSONObject jsonParams = new JSONObject(Uri.decode(paramsJson));
                lang = jsonParams.optString("lang");
            } catch (Exception ex) {
                Log.v("", "exc: " + ex.toString());
            }

            if (lang == null) {
                return;
            }
            ServiceFloating.this.fetchAndPlaySound(ServiceFloating.this.currentWord, lang, true, false);
        }

        /**
         * Plays the "sentences" text from the param in the given lang, rather than the current
         * word.
         */
        public void playTranslatorSpeaker(final WebView webView, final String paramsJson) {
            String lang = null;
            String originText = null;
            try {
                JSONObject jsonParams = new JSONObject(Uri.decode(paramsJson));
                lang = jsonParams.optString("lang");
                originText = jsonParams.optString("sentences");
            } catch (Exception ex) {
                Log.v("", "exc: " + ex.toString());
            }

            if (lang == null || originText == null) {
                return;
            }
            ServiceFloating.this.fetchAndPlaySound(originText, lang, true, false);
        }

        /**
         * Only the meaning page asset counts as ready, and once it is, the pending results are
         * rendered. Any other URL finishing in this view clears pageReady, so the next search
         * reloads the asset first.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (view == ServiceFloating.this.meaningWebView) {
                if (url.equals(ServiceFloating.this.getMeaningUrl())) {
                    ServiceFloating.this.pageReady = true;
                    ServiceFloating.this.renderMeaning(ServiceFloating.this.searchResults, ServiceFloating.this.meaningHtml, view,
                            ServiceFloating.this.currentWord, false, 1);
                } else {
                    ServiceFloating.this.pageReady = false;

                }

            }
        }
    }

    public void scrollToTop(WebView webView, String paramsJson) {
        webView.scrollTo(0, 0);
    }

    /**
     * Null sections mean no result: the spinner is hidden and the empty icon shown. Otherwise the
     * HTML is built if not given, and setMeaningContent is called with the HTML escaped for a
     * single-quoted JS string and an empty audio list; the page is then switched to tap mode.
     * Empty HTML is pushed only for a word not yet in loadedWords.
     */
    public void renderMeaning(List sections, String meaningHtml, WebView targetWebView, String forWord, boolean animateOnShow, int animateBehavior) {
        if (sections != null) {
            if (this.emptyIcon != null) {
                this.emptyIcon.setVisibility(View.GONE);
            }
            if (meaningHtml == null) {
                meaningHtml = this.buildMeaningHtml(sections, forWord);
            }

            if (meaningHtml != null && (meaningHtml.length() != 0 || !this.getLoadedWords().containsKey(forWord))) {
                if (this.meaningWebView != null && this.templateWebView != null) {
                    this.meaningWebView.setVisibility(View.VISIBLE);
                    this.templateWebView.setVisibility(View.GONE);
                }
                JSONArray renderedAudios = new JSONArray();

                targetWebView.loadUrl(String.format("javascript:setMeaningContent('%s','%s');", JsEscaper.escape(meaningHtml), renderedAudios.toString()));
                targetWebView.loadUrl(String.format("javascript:switchToTapMode(null);"));

                this.hideLoading();

            }

            if (this.favoriteButton != null) {
                this.favoriteButton.setEnabled(true);

            }
        } else {
            this.hideLoading();
            if (this.emptyIcon != null) {
                this.emptyIcon.setVisibility(View.VISIBLE);

            }

        }

    }

    private void hideLoading() {
        if (this.loadingBar != null) {
            this.loadingBar.setVisibility(View.GONE);
        }
    }

    private void showLoading() {
        if (this.loadingBar != null) {
            this.loadingBar.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Concatenates one filled template per section. Read-only sources get their block hidden and
     * an async lookup; results from an OnlineTranslator are filled in later by updateMeaningView.
     * The list's monitor is held during iteration, and null input returns "".
     */
    public String buildMeaningHtml(List defs, final String word) {
        String html = "";
        if (defs == null) {
            return html;
        }
        synchronized (defs) {
            for (int i = 0; i < defs.size(); i++) {
                Section def = (Section) defs.get(i);
                Document doc = Jsoup.parse(def.buildHtml());
                Elements images = doc.select("img");
                try {
                    for (Element image : images) {
                        // jsoup gives "" for a missing attribute, so an image is kept only if its
                        // class starts with "db". For example, "db-icon" stays, while "ad db" or
                        // no class is removed.
                        boolean shouldRender = image.attr("class") != null && image.attr("class").indexOf("db") == 0;
                        if (!shouldRender) {
                            image.remove();
                        }

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                String cleanedDef = doc.html();
                // The dictionary word is HTML-encoded; the cleaned definition HTML goes in
                // unchanged.
                String onePage = this.meaningTemplate.replace("__DICT_ID__",
                        def.source.getDictionaryName()).replace("__DICT_NAME__",
                        def.source.getTitle()).replace("__DICT_WORD__", TextUtils.htmlEncode(def.title))
                        .replace("__DICT_MEANING__", cleanedDef);
                if (def.source.isReadOnly()) {
                    onePage = onePage.replace("__DISPLAY__", "display:none;");
                } else {
                    onePage = onePage.replace("__DISPLAY__", "display:block;");
                }

                html += onePage;

                // The lookup result arrives later through the listener; only OnlineTranslator
                // results are shown, and errors are ignored.
                if (def.source.isReadOnly()) {
                    DictionaryBase dictionary = (DictionaryBase) def.source;
                    dictionary.lookupAsync(word, new DictionaryBase.DictionaryListener() {

                        @Override
                        public void onLookupResult(final DictionaryBase dictionary,
                                                   final String forWord, Object meaning, final boolean shouldRender) {
                            if (dictionary != null
                                    && dictionary instanceof OnlineTranslator) {
                                ServiceFloating.this.updateMeaningView(dictionary, forWord, shouldRender, meaning, dictionary.getDictionaryName());
                            }
                        }

                        @Override
                        public void onLookupError(DictionaryBase dictionary,
                                                  String forWord) {
                        }
                    });
                }

            }
        }

        return html;

    }

    /**
     * Called back from an online lookup; a null meaning does nothing. With shouldRender, it builds
     * a block with the word in gray and the encoded translation tagged with the target language,
     * injects it through showOnlineDict into ids derived from the dictionary name, and records the
     * translation in history. Without shouldRender, it hides that dictionary's block.
     */
    private void updateMeaningView(final DictionaryBase dictionary, final String forWord, final boolean shouldRender, Object meaning, final String id) {
        final OnlineTranslator translator = (OnlineTranslator) dictionary;

        if (meaning != null) {

            final String formatedDef = String
                    .format("<span style='color:gray'>%s</span><br/><span lang='%s'>%s<input class='b-sspk'/></span>",
                            TextUtils.htmlEncode(forWord), translator.targetLang, TextUtils.htmlEncode((String) meaning));
            if (shouldRender) {
                String htmlContent = JsEscaper.escape(formatedDef);
                String script = String
                        .format("javascript:showOnlineDict('%s','%s','%s','meaning-%s');",
                                id + "-def", htmlContent, id, id);
                this.meaningWebView.loadUrl(script);
                this.saveWordRecord(translator.currentQuery, (String) meaning,
                        translator.sourceLang, translator.targetLang, true, false);
            } else {
                String script = String.format(
                        "javascript:hideDictMeaning('%s');", id);
                this.meaningWebView.loadUrl(script);
            }
        }
    }

    /**
     * Marks and updates the word in the history list, then saves the list; errors are only logged.
     */
    private void saveWordRecord(String word, String meaning,
                                String phonetic, String lang, boolean isFromWeb, boolean userAdd) {
        try {
            WordList wordList = WordListManager.getInstance().historyList;
            wordList.markWordAction(word);
            wordList.updateWord(word, meaning, "", "", "", isFromWeb, userAdd);
            wordList.saveToFile(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Suggestion rows in the menu_cell layout show the item's path when it is enabled and its word
     * otherwise; a recycled convertView is reused.
     */
    class WordListAdapter extends ArrayAdapter {
        WordSettings[] items;
        int layoutResID;
        Context context;

        public WordListAdapter(Context context, int layoutResourceId,
                               WordSettings[] items) {
            super(context, layoutResourceId, items);
            this.items = items;
            this.layoutResID = layoutResourceId;
            this.context = context;

        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(this.layoutResID, parent, false);

            }

            WordSettings item = this.items[pos];
            String word = item.getWord();
            TextView textWordLabel = (TextView) v
                    .findViewById(R.id.label_word);
            textWordLabel.setTypeface(null, Typeface.NORMAL);

            if (item.isEnabled()) {
                textWordLabel.setText(item.getPath());
            } else {
                textWordLabel.setText(word);
            }

            return v;
        }
    }

    /**
     * Menu rows show each option's title in the same cell layout.
     */
    private class MenuAdapter extends ArrayAdapter {
        MenuOption[] items;
        int layoutResID;
        Context context;

        public MenuAdapter(Context context, int layoutResourceId,
                           MenuOption[] items) {
            super(context, layoutResourceId, items);
            this.items = items;
            this.layoutResID = layoutResourceId;
            this.context = context;

        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(this.layoutResID, parent, false);

            }

            MenuOption item = this.items[pos];
            String word = item.title;
            TextView textWordLabel = (TextView) v
                    .findViewById(R.id.label_word);
            textWordLabel.setTypeface(null, Typeface.NORMAL);
            textWordLabel.setText(word);

            return v;
        }

    }

    /**
     * Adds the shared static listener; failures are ignored.
     */
    private void registerClipboardListener() {
        try {
            // Register clipboard listener

            ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.addPrimaryClipChangedListener(this
                    .getClipboardListener());

        } catch (Exception ex) {

        }
    }

    private void unregisterClipboardListener() {
        try {
            ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.removePrimaryClipChangedListener(this
                    .getClipboardListener());

        } catch (Exception ex) {

        }
    }

    /**
     * Does nothing while the popup dialog is showing. Otherwise it re-adds the close bar hidden,
     * posts the bubble window add with an optional bounce, and restarts the six-second auto-hide.
     * If the add throws, as for a view already attached, the existing bubble just bounces.
     */
    private void showBubble() {


        if (this.meaningDialog != null && this.meaningDialog.isShowing()) {
            return;
        }
        this.showCloseZone();
        this.setBubbleVisible(false);

        Handler mainHandler = new Handler();
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    ServiceFloating.this.windowManager.addView(ServiceFloating.this.bubbleContainer, ServiceFloating.this.bubbleParams);
                    if (ServiceFloating.this.animateOnShow) {
                        ServiceFloating.this.showAnimation = AnimationUtils.loadAnimation(
                                ServiceFloating.this.getApplication(), R.anim.bounce);
                        ServiceFloating.this.bubbleIcon.startAnimation(ServiceFloating.this.showAnimation);

                    }

                    ServiceFloating.this.bubbleHidden = false;
                } catch (Exception ex) {
                    if (ServiceFloating.this.bubbleIcon != null) {
                        ServiceFloating.this.showAnimation = AnimationUtils.loadAnimation(
                                ServiceFloating.this.getApplication(), R.anim.bounce);
                        ServiceFloating.this.bubbleIcon.startAnimation(ServiceFloating.this.showAnimation);

                    }
                }
            }
        };
        mainHandler.post(myRunnable);

        try {
            if (this.hideHandler != null) {
                // Automatically hides bubble after some time
                this.hideHandler.removeCallbacks(this.hideBubbleTask);
                this.hideHandler.postDelayed(this.hideBubbleTask, 6000);
            }
        } catch (Exception ex) {

        }

    }


    /**
     * Removes the bar first so the later add does not fail on a view that is already attached; the
     * add is posted to the main looper.
     */
    private void showCloseZone() {
        try {
            this.windowManager.removeView(this.closeZone);

        } catch (Exception ex) {

        }

        Handler mainHandler = new Handler();
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    ServiceFloating.this.windowManager.addView(ServiceFloating.this.closeZone, ServiceFloating.this.barParams);

                } catch (Exception ex) {

                }
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Writes the popup size and bubble position into QUICK_SEARCH_SETTING in memory, and to
     * storage when the flag is set. onCreate reads location_x and location_y back, and
     * openSearchPopup reads width and height. Errors are swallowed.
     */
    private void saveQuickSearchSettings(final boolean shouldWriteSynchronously) {
        try {
            JSONObject fwSetting = new JSONObject();
            fwSetting.put("width", ServiceFloating.this.popupWidth);
            fwSetting.put("height", ServiceFloating.this.popupHeight);
            if (ServiceFloating.this.bubbleParams != null) {
                fwSetting.put("location_x", ServiceFloating.this.bubbleParams.x);
                fwSetting.put("location_y",
                        ServiceFloating.this.bubbleParams.y);
            }

            DictBoxApp.getSettings().put("QUICK_SEARCH_SETTING",
                    fwSetting);
            if (shouldWriteSynchronously) {
                DictBoxApp.saveSettings();

            }
        } catch (Exception ex) {

        }

    }

    /**
     * The upper bounds are applied before the lower ones, so the minimum wins on small screens.
     * Example: at 3x density the minimum width is 840px; a 900px screen allows 900 − 150 = 750,
     * which is then raised to 840.
     */
    void clampPopupSize() {
        if (this.popupWidth > this.screenWidth - this.edgeMargin) {
            this.popupWidth = this.screenWidth - this.edgeMargin;

        }
        if (this.popupHeight > this.screenHeight - this.edgeMargin) {
            this.popupHeight = this.screenHeight - this.edgeMargin;

        }
        if (this.popupWidth <= MIN_POPUP_WIDTH) {
            this.popupWidth = MIN_POPUP_WIDTH;

        }
        if (this.popupHeight <= MIN_POPUP_HEIGHT) {
            this.popupHeight = MIN_POPUP_HEIGHT;

        }
    }

    /**
     * Turns U+00A0 no-break spaces into spaces and then trims; trim alone does not remove them.
     */
    private String replaceNbsp(String source) {
        source = source.replace((char) 160, ' ');
        source = source.trim();
        return source;
    }

    /**
     * Removes runs of Unicode punctuation at both ends while inner punctuation stays, so
     * "\"well-known!\"" becomes "well-known". Null or empty input is returned unchanged.
     */
    private String stripPunctuation(String source) {
        if (source == null || source.equals("")) {
            return source;
        }
        source = source.replaceAll("^\\p{P}+|\\p{P}+$", "").trim();
        return source;
    }

    /**
     * Lazily creates one listener that is shared through the static field and bound to the
     * instance that created it. On a change, the first clip item's text is cleaned as in
     * searchClipboardOnStart and must be 1 to 499 characters long.
     */
    ClipboardManager.OnPrimaryClipChangedListener getClipboardListener() {
        if (clipboardListener == null) {
            clipboardListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged() {
                    try {
                        ClipboardManager clipboard = (ClipboardManager) ServiceFloating.this
                                .getSystemService(Context.CLIPBOARD_SERVICE);

                        if (clipboard.getPrimaryClip() != null) {
                            ClipData.Item item = clipboard.getPrimaryClip()
                                    .getItemAt(0);
                            String pasteData = item.getText().toString()
                                    .trim();
                            pasteData = ServiceFloating.this.stripPunctuation(pasteData);
                            if (pasteData != null) {

                                pasteData = ServiceFloating.this.replaceNbsp(pasteData);
                                if (pasteData.length() < 500 && pasteData.length() > 0) {
                                    // With CLIPBOARD_SEARCH on and text not ignored,
                                    // LAST_CLIPBOARD is cleared and the popup opens (AUTO_DISMISS
                                    // on) or the bubble shows. With it off, non-ignored text only
                                    // makes the bubble bounce.
                                    if (ServiceFloating.this.isClipboardSearchOn() && !TextFormatter.shouldIgnore(pasteData)) {
                                        try {
                                            DictBoxApp.getSettings().put("LAST_CLIPBOARD", "");
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                        if (ServiceFloating.this.isAutoDismissOn()) {
                                            ServiceFloating.this.openSearchPopup(null);
                                        } else {
                                            ServiceFloating.this.showBubble();
                                        }
                                    } else if (!TextFormatter.shouldIgnore(pasteData) && ServiceFloating.this.bubbleIcon != null) {
                                        ServiceFloating.this.showAnimation = AnimationUtils
                                                .loadAnimation(ServiceFloating.this.getApplication(), R.anim.bounce);
                                        ServiceFloating.this.bubbleIcon.startAnimation(ServiceFloating.this.showAnimation);

                                    }

                                }

                            }
                        }
                    } catch (Exception ex) {

                    }
                }
            };
        }

        return clipboardListener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Removes the bubble and the close bar, then builds a new MeaningDialog each time unless one
     * is already showing. The size comes from saved settings or 280×250dp and is clamped. The
     * position starts at the bubble and is pulled back so the popup stays on screen. Views are
     * then wired and the initial content chosen.
     */
    private void openSearchPopup(String word) {
        // Hide bubble
        try {
            this.windowManager.removeView(this.bubbleContainer);

            this.bubbleHidden = true;
            this.hideHandler.removeCallbacks(this.hideBubbleTask);

        } catch (Exception ex) {

        }

        try {
            this.windowManager.removeView(this.closeZone);

        } catch (Exception ex) {

        }

        if (this.meaningDialog != null && this.meaningDialog.isShowing()) {
            return;
        }

        this.updateScreenSize();

        // An application context with an overlay window type lets the dialog appear from a
        // service.
        this.meaningDialog =
                new MeaningDialog(this.getApplicationContext(), R.style.Theme_Transparent);
        this.meaningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.meaningDialog.setCanceledOnTouchOutside(true);
        this.meaningDialog.setDialogTouchListener(this);
        this.meaningDialog.setContentView(R.layout.popup_reader_web);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            this.meaningDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            this.meaningDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
        }

        this.meaningDialog.getWindow().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.colorTransparent)));

        // Set default popup size
        try {
            JSONObject fwSetting = DictBoxApp.getSettings().getJSONObject("QUICK_SEARCH_SETTING");
            if (fwSetting != null) {
                this.popupWidth = fwSetting.getInt("width");
                this.popupHeight = fwSetting.getInt("height");
            }
        } catch (Exception ex) {

        }
        // A width of 0 means nothing was loaded, so the popup defaults to 280×250dp.
        if (this.popupWidth == 0) {
            this.popupWidth = AppUtils.dpToPx(280);
            this.popupHeight = AppUtils.dpToPx(250);
            if (AppUtils.layoutMode == 0) {
                this.popupWidth = AppUtils.dpToPx(280);
                this.popupHeight = AppUtils.dpToPx(250);

            }

        }
        this.clampPopupSize();
        this.meaningDialog.getWindow().setLayout((int) this.popupWidth, (int) this.popupHeight);

        // Move popup if it exceeds screen size
        this.popupParams = this.meaningDialog.getWindow().getAttributes();
        this.popupParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Example: with a 1080px screen, an 840px popup and the bubble at x 936, 936 + 840 ≥ 1080,
        // so x becomes 1080 − 840 = 240.
        if (this.bubbleParams.x + this.popupWidth < this.screenWidth) {
            this.popupParams.x = this.bubbleParams.x;
        } else {
            this.popupParams.x = (int) (this.screenWidth - this.popupWidth);

        }

        if (this.bubbleParams.y + this.popupHeight < this.screenHeight) {
            this.popupParams.y = this.bubbleParams.y;
        } else {
            this.popupParams.y = (int) (this.screenHeight - this.popupHeight);

        }

        // Read on every open; buildMeaningHtml fills one copy of it per section.
        this.meaningTemplate = AppUtils.readAsset("js/meaning_template.html");
        this.loadingBar = (SmoothProgressBar) this.meaningDialog.findViewById(R.id.loading_indicator);
        this.templateWebView = (WebView) this.meaningDialog.findViewById(R.id.template_web_view);
        this.templateWebView.setWebChromeClient(new WebChromeClient());
        this.templateWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                ServiceFloating.this.hideLoading();

            }
        });
        this.templateWebView.getSettings().setJavaScriptEnabled(true);
        this.templateWebView.setVisibility(View.GONE);

        this.updateNightMode();

        // Page load and script injection for definitions go through this view, with WebEventClient
        // handling its links and events.
        this.meaningWebView = (WebView) this.meaningDialog.findViewById(R.id.meaning_web_view);
        this.meaningWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        this.meaningWebView.getSettings().setAllowFileAccess(true);
        this.meaningWebView.setWebViewClient(new WebEventClient());
        this.meaningWebView.getSettings().setJavaScriptEnabled(true);
        // Loads the page asset now; onPageFinished sets pageReady and renders any results.
        this.meaningWebView.loadUrl(this.getMeaningUrl());
        this.meaningWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Below Android M the long press is consumed; from M on the WebView handles it
                // itself.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                    return true;
                }

                return false;
            }
        });

        this.popupContainer = (FrameLayout) this.meaningDialog.findViewById(R.id.popup_container);
        this.popupRoot = (RelativeLayout) this.meaningDialog.findViewById(R.id.popup_root);

        this.emptyIcon = (ImageView) this.meaningDialog.findViewById(R.id.empty_icon);
        this.resizeHandle = (ImageView) this.meaningDialog.findViewById(R.id.resize_drag_handle);

        Drawable resizeIcon = this.resizeHandle.getDrawable();
        DrawableCompat.setTint(
                resizeIcon,
                ContextCompat.getColor(
                        this.getApplicationContext(), R.color.resize_handle_tint_color));
        this.draggingPopup = false;
        this.movingPopup = false;
        try {
            // The size becomes the size at touch down plus the finger's travel, clamped between
            // the minimum and the screen size minus edgeMargin, and is applied to the dialog
            // window on each move. Example: starting at 840×750, a move of +60, −40 gives 900×710.
            // Moves past the screen's right or bottom edge are ignored, and draggingPopup blocks
            // onDialogTouch moves during the gesture.
            this.resizeHandle.setOnTouchListener(new View.OnTouchListener() {
                private float downX;
                private float downY;
                private float startX;
                private float startY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            this.downX = 0;
                            this.downY = 0;
                            ServiceFloating.this.draggingPopup = false;

                            break;
                        case MotionEvent.ACTION_DOWN:
                            this.downX = 0;
                            this.downY = 0;
                            this.startX = ServiceFloating.this.popupWidth;
                            this.startY = ServiceFloating.this.popupHeight;
                            ServiceFloating.this.draggingPopup = true;

                            break;

                        case MotionEvent.ACTION_MOVE:
                            ServiceFloating.this.draggingPopup = true;
                            if (event.getRawX() > ServiceFloating.this.screenWidth) {

                                return true;
                            }
                            if (event.getRawY() > ServiceFloating.this.screenHeight) {

                                return true;
                            }
                            float deltaX = 0;
                            float deltaY = 0;
                            // Zero marks the first move of a gesture; that position becomes the
                            // reference.
                            if (this.downX == 0) {
                                this.downX = event.getRawX();
                                this.downY = event.getRawY();

                            }
                            if (this.startX == 0) {
                                this.startX = ServiceFloating.this.popupWidth;
                                this.startY = ServiceFloating.this.popupHeight;
                            }

                            deltaX = event.getRawX() - this.downX;
                            deltaY = event.getRawY() - this.downY;
                            ServiceFloating.this.popupWidth = this.startX + deltaX;
                            ServiceFloating.this.popupHeight = this.startY + deltaY;
                            if (ServiceFloating.this.popupWidth <= MIN_POPUP_WIDTH) {
                                ServiceFloating.this.popupWidth = MIN_POPUP_WIDTH;
                            }
                            if (ServiceFloating.this.popupHeight <= MIN_POPUP_HEIGHT) {
                                ServiceFloating.this.popupHeight = MIN_POPUP_HEIGHT;
                            }
                            if (ServiceFloating.this.popupWidth > ServiceFloating.this.screenWidth - ServiceFloating.this.edgeMargin) {
                                ServiceFloating.this.popupWidth = ServiceFloating.this.screenWidth - ServiceFloating.this.edgeMargin;

                            }
                            if (ServiceFloating.this.popupHeight > ServiceFloating.this.screenHeight - ServiceFloating.this.edgeMargin) {
                                ServiceFloating.this.popupHeight = ServiceFloating.this.screenHeight - ServiceFloating.this.edgeMargin;

                            }

                            if (ServiceFloating.this.meaningDialog != null) {
                                ServiceFloating.this.meaningDialog.getWindow().setLayout((int) ServiceFloating.this.popupWidth, (int) ServiceFloating.this.popupHeight);
                            }
                            break;
                    }
                    return true;
                }

            });
        } catch (Exception ex) {

        }
        this.searchInput = (EditText) this.meaningDialog.findViewById(R.id.search_input);
        this.searchInput.setOnKeyListener(this);
        // Returning false from onCreateActionMode stops the selection action bar from opening for
        // the search box.
        this.searchInput.setCustomSelectionActionModeCallback(new android.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });

        // Debounces suggestions: each focused, non-empty change cancels the pending search and
        // posts a new one 300 ms later, which runs only if the box text is unchanged. Typing "ca"
        // then "cat" within 300 ms searches only "cat". Text that differs from lastQuery clears
        // it, so suggestions show again.
        this.searchInput.addTextChangedListener(new TextWatcher() {
            Runnable pendingSearch;

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (ServiceFloating.this.searchInput.isFocused() && s.length() != 0) {
                    final String searchText = ServiceFloating.this.searchInput.getText().toString();
                    // Cancel previous search task
                    if (this.pendingSearch != null) {
                        ServiceFloating.this.searchInput.removeCallbacks(this.pendingSearch);
                    }
                    if (!ServiceFloating.this.lastQuery.equals(searchText)) {
                        ServiceFloating.this.lastQuery = "";

                    }

                    this.pendingSearch = new Runnable() {
                        public void run() {
                            if (searchText
                                    .equals(ServiceFloating.this.searchInput
                                            .getText().toString())) {
                                if (searchText.length() > 0) {
                                    ServiceFloating.this.searchWord(
                                            searchText, false);
                                }

                            }
                        }
                    };
                    ServiceFloating.this.searchInput.postDelayed(this.pendingSearch, 300);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        this.suggestionList = (ListView) this.meaningDialog.findViewById(R.id.suggestion_list);
        this.suggestionList.setOnItemClickListener(this);

        this.menuList = (ListView) this.meaningDialog.findViewById(R.id.menu_list);
        this.menuList.setOnItemClickListener(this);

        this.clearButton = (ImageButton) this.meaningDialog.findViewById(R.id.clear_button);
        this.clearButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ServiceFloating.this.focusSearchInput(false);

            }

        });

        this.favoriteButton = (ImageButton) this.meaningDialog.findViewById(R.id.favorite_button);
        this.favoriteButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                ServiceFloating.this.toggleFavorite();

            }

        });
        this.favoriteButton.setEnabled(false);
        this.menuButton = (ImageView) this.meaningDialog.findViewById(R.id.menu_button);
        this.menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ServiceFloating.this.showMenu(true);

            }

        });
        // On close, the dialog marks dismissed and saves the size and position. 50 ms later it
        // re-adds the close bar and the bubble, but only when animateOnShow is false, as after an
        // OPEN_POPUP start; the menu's open and stop actions set it true.
        this.meaningDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ServiceFloating.this.dismissed = true;
                ServiceFloating.this.saveQuickSearchSettings(true);

                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!ServiceFloating.this.animateOnShow) {
                                ServiceFloating.this.showCloseZone();
                                ServiceFloating.this.setBubbleVisible(false);
                                ServiceFloating.this.windowManager.addView(ServiceFloating.this.bubbleContainer, ServiceFloating.this.bubbleParams);

                            }
                        } catch (Exception ex) {

                        }
                    }
                };
                handler.postDelayed(r, 50);
            }
        });
        this.updateFavoriteIcon();
        this.dismissed = false;
        // A clipboard search takes precedence over a passed word. With neither, the box is
        // focused, and on Android Q and later, where clipboard reads need input focus, the
        // clipboard is tried again after focusing.
        if (this.searchClipboardOnStart()) {
            this.hideKeyboard();
        } else {
            if (word != null && word.length() > 0) {
                this.currentWord = word;
                this.searchInput.setText(word);
                this.searchInput.setSelection(this.currentWord.length());
                this.performSearch(true, false, false, this.isOnlineLookupOff());
                this.hideKeyboard();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    this.focusSearchInput(true);
                } else {
                    this.focusSearchInput(false);

                }
            }
        }
        // Shown last, after the content and listeners are in place.
        this.meaningDialog.show();

    }

    /**
     * Sets nightMode from the system UI mode; an undefined mode leaves the previous value.
     */
    public void updateNightMode() {
        try {
            int uiMode = this.getApplicationContext().getResources().getConfiguration()
                    .uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (uiMode) {
                case Configuration.UI_MODE_NIGHT_YES:
                    this.nightMode = true;
                    break;
                case Configuration.UI_MODE_NIGHT_NO:
                    this.nightMode = false;
                    break;
                default:
                    break;

            }
        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * onPageFinished compares the loaded URL with this, so nightMode must not change between the
     * page load and its finish.
     */
    public String getMeaningUrl() {
        if (this.isInNightMode()) {
            return "file:///android_asset/js/meaning_flashcard_night.html";
        }
        return "file:///android_asset/js/meaning_flashcard.html";

    }

    /**
     * Tags longer than two characters are split on '-', so "en-GB" becomes Locale(en, GB), while
     * "eng" has one part and stays Locale("eng"). If the voice reports notInstalled, a toast
     * appears and the method returns false. A negative setLanguage result shows a toast when
     * asked. Returns true only when speak was called without throwing, and false when there is no
     * TTS.
     */
    boolean speakWord(String word, String language, boolean shouldShowError) {
        boolean returnResult = false;
        if (this.tts != null) {
            Locale locale = new Locale(language);
            if (language.length() > 2) {
                String[] parts = language.split("-");
                if (parts.length >= 2) {
                    locale = new Locale(parts[0], parts[1]);
                }
            }

            int result = 0;
            result = this.tts.setLanguage(locale);

            try {
                Voice v = this.tts.getVoice();
                if (v != null) {
                    Set<String> features = v.getFeatures();
                    if (features != null) {
                        if (features.contains("notInstalled")) {
                            Toast.makeText(
                                    this.getApplicationContext(),
                                    "This language data is missing. Go to More Settings/Install TTS to install it",
                                    Toast.LENGTH_LONG).show();
                            return false;
                        }

                    }

                }

            } catch (Exception ex) {
                ex.printStackTrace();

            }

            if (result >= 0) {
                try {
                    this.tts.setSpeechRate(AppUtils.getSpeechRate());
                    int code = this.tts.speak(word, TextToSpeech.QUEUE_FLUSH, null, null);
                    Log.v("", "code: " + code);
                    returnResult = true;
                } catch (Exception t) {
                    Log.v("", "err");
                }
            } else {
                if (shouldShowError) {
                    if (DictBoxApp.isPackageInstalled("com.google.android.tts", this.getApplicationContext())) {
                        Toast.makeText(
                                this.getApplicationContext(),
                                "Voice is not available",
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(
                                this.getApplicationContext(),
                                "Voice is not available. Please go to More Settings/Install TTS to play offline sound",
                                Toast.LENGTH_LONG).show();
                    }

                }
            }

        }

        return returnResult;
    }

    /**
     * The engine is created only when the Google TTS package is installed, and is bound to it;
     * otherwise tts stays null and speakWord returns false.
     */
    private void initTts() {
        try {
            if (DictBoxApp.isPackageInstalled("com.google.android.tts", this.getApplicationContext())) {
                this.tts = new TextToSpeech(this.getApplicationContext(),
                        this, "com.google.android.tts");

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shifts the view's drawing rect to screen coordinates so it can be compared with raw touch
     * coordinates. Example: a 300×50 view at (100,200) contains (150,220).
     */
    private boolean isPointInView(View view, int x, int y) {
        view.getDrawingRect(this.tmpRect);
        view.getLocationOnScreen(this.tmpLocation);
        this.tmpRect.offset(this.tmpLocation[0], this.tmpLocation[1]);
        return this.tmpRect.contains(x, y);

    }

    /**
     * Created on first use, so callers never see null.
     */
    private Map getLoadedWords() {
        if (this.loadedWords == null) {
            this.loadedWords = new HashMap();
        }
        return this.loadedWords;
    }

    public boolean isInNightMode() {
        return this.nightMode;
    }

    /**
     * Adds currentWord to the bookmarks or removes it, saves the list synchronously and refreshes
     * the star.
     */
    private void toggleFavorite() {
        if (WordListManager.getInstance().bookmarkList
                .containsWord(this.currentWord)) {
            WordListManager.getInstance().bookmarkList.removeWord(this.currentWord);
            WordListManager.getInstance().bookmarkList.saveToFile(true);
            this.updateFavoriteIcon();
        } else {
            WordListManager.getInstance().bookmarkList
                    .addOrIncrementWord(this.currentWord);
            WordListManager.getInstance().bookmarkList.saveToFile(true);
            this.updateFavoriteIcon();

        }

    }
}
