/*
 * Shows WordOverlayFragment full-screen over the lock screen and wallpaper, and owns a
 * TextToSpeechHelper that speaks when an ItemInfo titled TRY_PLAY_OFFLINE arrives on the default
 * EventBus. The helper is created in onCreate, receives the engine's init status through onInit
 * and activity results through onActivityResult, and is shut down in onDestroy. EventBus
 * registration follows onStart and onStop, so events are handled only while the activity is
 * started.
 */
package com.dalvifen.dictbox.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.bookmarks.WordOverlayFragment;

import com.dalvifen.dictbox.TextToSpeechHelper;
import com.dalvifen.dictbox.model.ItemInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OverlayActivity extends AppCompatActivity implements
        TextToSpeech.OnInitListener {

    TextToSpeechHelper speaker;

    private enum FragmentTag {
        OVERLAY("overlay");

        private String tag;

        FragmentTag(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }
    }

    // ------------------- EventBus -----------------------

    public void registerEventBus() {
        // EventBus rejects a second registration of the same subscriber, so any earlier
        // registration is removed first.
        EventBus.getDefault().unregister(this); // unregister first to avoid registering twice
        EventBus.getDefault().register(this);
    }

    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void finish() {
        // Any failure while clearing the flag is ignored so that closing still goes ahead.
        try {
            // no longer show over the lock screen
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } catch (Exception ex1) {

        }
        // finishAndRemoveTask closes the activity and also removes its task from the recent tasks
        // list.
        super.finishAndRemoveTask();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Exceptions from the superclass are swallowed so the speech helper still receives the
        // result.
        try {
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
        }

        // callback for text to speech engine
        if (speaker != null) {
            speaker.onActivityResult(requestCode, resultCode, data, this, this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();

        // show over the lock screen
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // show the wallpaper behind the window
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
        WindowManager.LayoutParams windowMgrParams = window.getAttributes();

        // The translucent status flag is cleared, while LAYOUT_FULLSCREEN below still lets content
        // be laid out under the status bar.
        windowMgrParams.flags &= (~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        window.setAttributes(windowMgrParams);
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);


        FragmentManager fragmentManager = getFragmentManager();
        // A fragment the manager already holds under this tag is reused, so recreating the
        // activity does not build a second overlay instance.
        Fragment fragment = fragmentManager.findFragmentByTag(FragmentTag.OVERLAY.getTag());
        if (fragment == null) {
            fragment = WordOverlayFragment.newInstance();
        }
        // Begin the transaction
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        // Replace the contents of the container with the new fragment
        ft.replace(android.R.id.content, fragment,
                FragmentTag.OVERLAY.getTag());
        ft.commit();

        speaker = new TextToSpeechHelper();
        // This activity is passed both as the context and as the OnInitListener, so the engine's
        // status comes back through onInit.
        speaker.init(true, this, this);
    }

    @Override
    protected void onDestroy() {
        if (speaker != null) {
            speaker.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int i) {
        if (speaker != null) {
            speaker.onInitStatus(i);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ItemInfo item) {
        // Only this title triggers speech; item.url and item.notes are passed to speak as they
        // stand.
        if (item.title.equals("TRY_PLAY_OFFLINE")) {
            if (speaker != null) {
                speaker.speak(item.url, item.notes, true);
            }
        }
    }

    // --------------------------- LifeCycle -----------------------------------

    @Override
    protected void onStart() {
        super.onStart();
        registerEventBus();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterEventBus();
    }

}
