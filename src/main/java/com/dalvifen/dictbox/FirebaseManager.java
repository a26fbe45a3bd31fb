/*
 * Keeps the word lists in sync with a per-account tree in the Firebase Realtime Database and
 * handles Google sign-in and sign-out. Local changes come in as EventBus events and remote changes
 * come from a child listener on words/<encoded uid>. Both are collected into shared lists, and a
 * Handler batches each list three seconds after its last change. The AsyncTasks then apply the
 * batch to the lists or write it to the database. Actions waiting to be sent, or waiting for the
 * server to confirm them, are saved in preferences under "uncommittedactions" and loaded again
 * when sync starts. startWordSync has to run first, because it builds the queues, the handlers and
 * the listener that the rest of the code uses.
 */
package com.dalvifen.dictbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dalvifen.dictbox.model.ItemInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

/**
 * Process-wide singleton reached through getInstance. It owns the auth state, the database
 * references, the sync queues and the progress dialog.
 */
public class FirebaseManager {
    /**
     * Set lazily by getInstance; the constructor does not assign it.
     */
    private static FirebaseManager instance;
    private GoogleApiClient googleApiClient;
    String tag="FirebaseManager";
    private FirebaseAuth auth;
    Context appContext;
    private FirebaseAuth.AuthStateListener authStateListener;
    private FirebaseUser user;
    /**
     * dbRef is the database root and is set in initAuth. wordRef points at the signed-in account's
     * words node; it is non-null only between startWordSync and releaseSync, and scheduleRemoval
     * checks it to tell whether sync is running.
     */
    private DatabaseReference dbRef, wordRef;
    boolean loaded = false;
    /**
     * Set to true while a RestoreTask applies a snapshot, and set back to false when the task
     * finishes or when fetchWord exits without starting one.
     */
    public boolean restoring=false;
    /**
     * Action maps already sent to the database whose completion callback has not fired yet. They
     * are saved together with uncommittedActions, so a send that never completes is retried after
     * a restart.
     */
    private List processedActions;
    /**
     * Action maps queued for sending, each with "word_action", "list" and "word-info" keys.
     * addItem, removeItem and the snapshots taken of this list all lock on this manager.
     */
    private List uncommittedActions;
    /**
     * Raw remote child maps waiting for ProcessRemoteAddsTask. The list is its own lock, and a map
     * leaves it only after its write-back completes.
     */
    private List remoteAdds;
    private List remoteRemovals;
    /**
     * ItemInfo objects from EVENT_SCHEDULE_REMOVAL events; PushActionsTask turns their
     * "word-actions" into queued actions.
     */
    private List localRemovals;
    /**
     * Created in loadUncommitted on the calling thread's looper. Each handler holds at most one
     * pending batch runnable, because that runnable is cancelled before it is posted again.
     */
    Handler remoteAddHandler,localRemoveHandler, remoteRemoveHandler;
    public boolean pendingSync=false;
    /**
     * Receives the outcome of sign-in and sign-out. The manager calls it with an empty string as
     * the error text.
     */
    public interface AuthCallback {
        public void onSignedIn(String uid);
        public void onSignedOut(String error);
        public void onSignInFailed(String error);
    }
    AuthCallback listener;
    /**
     * Encodes the string's bytes in the given charset and keeps printable ASCII as it is, except
     * space and the characters listed below. Every other byte becomes a percent sign and two
     * uppercase hex digits. Negative Java bytes are shifted into 0..255 first, so -61 becomes 195
     * and is written as "%C3". For example, "é" in UTF-8 is the two bytes C3 A9 and comes out as
     * "%C3%A9", and "a b" becomes "a%20b".
     */
    public static String percentEncode(String s, String encode) throws UnsupportedEncodingException {
        byte[] bytes = s.getBytes(encode);
        StringBuilder sb = new StringBuilder(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i];
            if (b < 0) {
                b = 0x100 + b;
            }

            if (b > 0x20 && b < 0x7f && b != 0x22 && b != 0x25 && b != 0x3c && b != 0x3e // " % < >
                    && b != 0x20 && b != 0x5b && b != 0x5c && b != 0x5d && b != 0x5e && b != 0x60 // \ [ ] ` ^
                    && b != 0x7b && b != 0x7c && b != 0x7d) { // { | }
                sb.append((char) b);
            } else {
                sb.append(String.format("%%%02X", b));
            }
        }

        return sb.toString();
    }
    /**
     * Turns an arbitrary string, such as an account email, list name or word, into a single
     * database path segment. It returns null only if the UTF-8 charset is rejected, and callers
     * such as fetchWord and startWordSync treat null as a reason to stop.
     */
    public static String encodeKey(String key) {

            try {
                String escapedKey = percentEncode(key, "UTF-8");
                // percentEncode leaves '.', '#', '$' and '/' as they are, and no database key may
                // hold them, so they are escaped here as a second step. For example, "a.b" becomes
                // "a%2Eb" and "and/or" becomes "and%2For".
                escapedKey = escapedKey.replace(".", "%2E").replace("#", "%23").replace("$", "%24").replace("/", "%2F");
                return escapedKey;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        return null;

    }

    /**
     * Creation goes through getInstance. The app singleton has to exist already, because the
     * application context is taken from it here.
     */
    public FirebaseManager() {
        appContext = DictBoxApp.getInstance().getApplicationContext();
        // Unregistering before registering leaves this object with a single EventBus subscription,
        // whatever its state was before.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        initAuth();
    }

    /**
     * Runs once per account until the first-sync flag is set. It queues an ADD action for every
     * word in every local list, so a newly linked account gets the whole local history uploaded.
     * It then always pushes whatever is queued.
     */
    public class InitialSyncTask extends AsyncTask<String, Integer, String> {
        protected String doInBackground(String... s) {

            if (DictBoxApp.getPreferencesJson().optBoolean(AppConstants.KEY_FIRST_SYNC_DONE, false)) {
                Log.d(tag,"first sync done before");
            } else {
                List allLists;
                // The set of lists and each list's words are copied under their own locks, so the
                // upload loop can run while the UI keeps changing the lists.
                synchronized (WordListManager.getInstance()) {
                    allLists = WordListManager.getInstance().getAllLists();
                }

                for(Object o: allLists) {
                    WordList wl = (WordList) o;
                    ArrayList cloneWords;
                    synchronized (wl) {
                        cloneWords = (ArrayList) ((ArrayList)wl.words).clone();
                    }
                    for (WordEntry we : (ArrayList<WordEntry>) cloneWords) {
                        Map m = new HashMap();
                        m.put("word-info",we.toMap());
                        m.put("word_action", AppConstants.ACTION_ADD);
                        m.put("list", wl.getDisplayName());
                        addItem(m,uncommittedActions);
                    }
                }

                // The flag is set before processUncommitted sends anything. The actions are
                // already queued and saved through the processed/uncommitted lists, so a failed
                // send is retried from the queue and is not redone by a second full scan.
                DictBoxApp.putPreference(AppConstants.KEY_FIRST_SYNC_DONE, Boolean.TRUE);
                DictBoxApp.savePreferences();

            }
            processUncommitted();
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // onPostExecute runs on the main thread, so the EventBus subscription starts only
            // after the initial upload has been queued.
            registerEventBus();

        }
    }

    /**
     * Turns the local changes collected by scheduleRemoval into queued database actions and sends
     * them.
     */
    public class PushActionsTask extends AsyncTask<ItemInfo, Integer, String> {
        @Override
        protected String doInBackground(ItemInfo... params) {

            List cloneList;
            // The list is snapshotted under its own lock because the main thread can add to it
            // while this loop runs. Each item is removed only after all of its actions are queued.
            synchronized (localRemovals) {
                cloneList = (List)((ArrayList)localRemovals).clone();
            }

            for(Object o:cloneList) {

                ItemInfo wi = (ItemInfo)o;
                Map m = wi.extras;
                WordList lst = wi.group;
                List alst = (List) m.get("word-actions");
                for (Object ob : alst) {
                    Map a = (Map) ob;
                    // Actions tagged with sender "remote" came from this manager applying a
                    // database change, so sending them back would echo the same change to the
                    // server.
                    if (a.get("sender") != null && a.get("sender").equals("remote")) {
                        //sent by remote skip
                    } else {

                        Map am = new HashMap();
                        am.putAll(a);
                        // The action maps do not carry the list name, so it is added from the
                        // item's group before the action is queued.
                        am.put("list", lst.getDisplayName());
                        addItem(am, uncommittedActions);

                    }
                }

                synchronized (localRemovals) {
                    localRemovals.remove(wi);
                }
            }
            processUncommitted();
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Background wrapper for processRemoteAdds, started by addsRunnable.
     */
    public class ProcessRemoteAddsTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... params) {
            processRemoteAdds();
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Applies each batched remote child to the local lists, then writes the child back with this
     * device marked in "added-to". When the child event arrives again, as it does on the next
     * attach, the listener recognises it and skips it.
     */
    private void processRemoteAdds() {
        List cloneList;
        synchronized (remoteAdds) {
            cloneList = (List)((ArrayList)remoteAdds).clone();
        }

        if (cloneList == null || cloneList.size() == 0) {
            return;
        }

        for (final Object om :cloneList) {
            try {

                Map m = (Map)om;
                if (m instanceof Map && m.get("added-to")!=null) {
                    Map am = (Map)m.get("added-to");
                    // This check repeats the listener's test, for maps whose "added-to" changed
                    // before the batch ran.
                    if (am.get(getSyncerId())!= null && (Boolean)am.get(getSyncerId())) {
                        //added by this device
                        Log.d(tag,"skip this item");
                        continue;
                    }
                }
                // The list is created if it is missing, so a word added on another device under a
                // new list name also creates that list here.
                WordList lst = WordListManager.getInstance().getOrCreateList((String)m.get("list"));
                String wrd=(String)m.get("word");
                // The stored timestamp is in seconds. For example, 1500 becomes new Date(1,500,000
                // ms).
                Date tm = new Date(AppUtils.toLong(m.get("timestamp"))*1000L);
                // The action passed to the list is the child map without the four bookkeeping
                // keys, so only the word's own action fields reach recordLookupWithAction.
                Map act = new HashMap();
                act.putAll(m);
                act.remove("word");
                act.remove("list");
                act.remove("added-to");
                act.remove("timestamp");
                Map actionInfo = new HashMap();
                actionInfo.put("sender", "remote");
                lst.recordLookupWithAction(wrd, tm, false, false, act, actionInfo);

                Map map = new HashMap();
                // A copy is marked so that the map still held in remoteAdds stays the same object,
                // and remoteAdds.remove(om) in the callback can find it.
                map.putAll(m);
                markAddedTo(map);
                DatabaseReference wRef = getWordRef(wrd, lst.getDisplayName());
                // updateChildren merges the keys into the existing child, so fields this map does
                // not have are kept.
                wRef.updateChildren(map, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference ref) {

                        // The entry leaves the queue only when the write completes, with or
                        // without an error, so it is not applied a second time while the write is
                        // in flight.
                        synchronized (remoteAdds) {
                            remoteAdds.remove(om);
                        }
                    }

                });

            } catch (Exception e) {
            }
        }
    }

    /**
     * Applies batched remote deletions to the local lists. Unlike adds, each entry is dropped from
     * the queue as soon as it has been handled, even when its list no longer exists locally.
     */
    public class RemoveRemoteTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... params) {

            List cloneList;
            synchronized (remoteRemovals) {
                cloneList = (List)((ArrayList)remoteRemovals).clone();
            }

            if (cloneList == null || cloneList.size() == 0) {
                    return null;
            }

            for (final Object om :cloneList) {
                Map m = (Map)om;
                if (m instanceof Map) {
                    String listname = (String)m.get("list");
                    // findList is used here, not getOrCreateList, so a deletion for an unknown
                    // list does not create that list.
                    WordList lst = WordListManager.getInstance().findList(listname);
                    if (lst!=null) {
                        Map am = new HashMap();
                        // The sender tag marks the resulting action as remote, so PushActionsTask
                        // will not send it back to the database.
                        am.put("sender", "remote");
                        lst.applyWordAction((String) m.get("word"), am);
                    }
                }
                synchronized (remoteRemovals) {
                    remoteRemovals.remove((Map)om);
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }
    /**
     * Each of these three runnables is the delayed body of one batch. Each event cancels the
     * pending post and posts again 3000 ms later, so events 1 s apart run a single batch 3 s after
     * the last event.
     */
    private Runnable addsRunnable = new Runnable() {
        @Override
        public void run() {
            AppUtils.executeTask(new ProcessRemoteAddsTask(), new Integer[0]);
        }
    };
    /**
     * This runnable is posted by scheduleRemoval on localRemoveHandler and starts PushActionsTask.
     */
    private Runnable removalsRunnable = new Runnable() {
        @Override
        public void run() {
            AppUtils.executeTask(new PushActionsTask(), new ItemInfo[0]);
        }
    };
    private Runnable remoteRemoveRunnable = new Runnable() {
        @Override
        public void run() {
            AppUtils.executeTask(new RemoveRemoteTask(), new Integer[0]);
        }
    };
    /**
     * Replaces local data from a full snapshot of the account's words node, recording each child
     * silently instead of going through the sync path. It then persists every list at once and
     * posts a BACKUP_FINISH event for the UI.
     */
    public class RestoreTask extends AsyncTask<DataSnapshot, Integer, String> {
        @Override
        protected String doInBackground(DataSnapshot... params) {
            // The flag is set on the worker thread, and onPostExecute clears it on the main
            // thread.
            restoring=true;
            DataSnapshot snapshot = params[0];
            try {
                Iterable<DataSnapshot> items = (Iterable<DataSnapshot>) snapshot.getChildren();
                for (DataSnapshot d : items) {

                    Map m = (Map)d.getValue();
                    // Children without a "word" key are ignored. An exception stops the rest of
                    // the loop, but the lists are still persisted and the finish event is still
                    // posted.
                    if (m instanceof Map && m.get("word")!=null) {
                        WordList lst = WordListManager.getInstance().getOrCreateList((String)m.get("list"));
                        String wrd=(String)m.get("word");
                        Date tm = new Date(AppUtils.toLong(m.get("timestamp"))*1000L);
                        Map act = new HashMap();
                        act.putAll(m);
                        act.remove("word");
                        act.remove("list");
                        act.remove("added-to");
                        act.remove("timestamp");
                        Map actionInfo = new HashMap();
                        actionInfo.put("sender", "remote");
                        lst.recordLookupSilently(wrd, tm, false, false, act, actionInfo);
                    }

                }
            } catch(Exception e) {
                e.printStackTrace();
            }


            WordListManager.getInstance().persistAllLists(true);



            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "Restoring Done!", Toast.LENGTH_SHORT).show();
            restoring=false;
            ItemInfo item = new ItemInfo("BACKUP_FINISH");
            org.greenrobot.eventbus.EventBus.getDefault().post(item);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Toast.makeText(DictBoxApp.getInstance().getApplicationContext(), "Restoring...Please wait!", Toast.LENGTH_SHORT).show();

        }
    }
    /**
     * Takes a snapshot from fetchWord's read and runs the restore off the main thread.
     */
    private void restoreSnapshot(DataSnapshot s) {
        AppUtils.executeTask(new RestoreTask(), new DataSnapshot[]{s});
    }

    /**
     * Writes the preferences JSON through SaveDataTask, which clearLocalData uses after removing
     * its keys.
     */
    public class SaveDataTask extends AsyncTask<String, Integer, String> {
        protected String doInBackground(String... s) {
            DictBoxApp.savePreferences();
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * Exchanges the Google ID token for a Firebase credential and signs in. The progress dialog is
     * tied to the activity, and both Task listeners are registered with that activity.
     */
    private void authWithGoogle(final GoogleSignInAccount acct, final Activity activity) {
        Log.d(tag, "firebaseAuthWithGoogle:" + acct.getId());
        showProgress(activity,"Login with Google");
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        auth.signInWithCredential(credential)
                .addOnCompleteListener(activity, new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        Log.d(tag, "signInWithCredential:onComplete:" + task.isSuccessful());

                        // On a failed task, both this listener and the failure listener below run,
                        // so the callback can get onSignInFailed more than once for one attempt.
                        if (!task.isSuccessful()) {
                            Log.w(tag, "signInWithCredential", task.getException());
                            Toast.makeText(appContext, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                            if (listener!=null)
                                listener.onSignInFailed("");

                        } else {
                            // The uid and name were saved by handleSignInResult before this call,
                            // so the saved values are the signed-in account's email and display
                            // name.
                            submitUserInfo(getSavedUid(), getSavedName());
                            if (listener!=null)
                                listener.onSignedIn(getSavedUid());
                        }
                        hideProgress(activity);
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (listener!=null)
                            listener.onSignInFailed("");
                        hideProgress(activity);
                    }
                });

    }

    /**
     * Creates the manager on the first call and returns that same object on every later call.
     */
    public static FirebaseManager getInstance() {
        if (instance==null) {
            instance = new FirebaseManager();
        }
        return instance;
    }
    /**
     * Sets the auth instance and the database root that the other methods build their references
     * from. The state listener updates the user field whenever it is called.
     */
    public void initAuth() {
        auth = FirebaseAuth.getInstance();
        dbRef = FirebaseDatabase.getInstance().getReference();
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {

                user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // User is signed in
                    Log.d(tag, "onAuthStateChanged:signed_in:" + user.getUid());

                } else {
                    // User is signed out
                    Log.d(tag, "onAuthStateChanged:signed_out");
                }
            }
        };

    }

    /**
     * Resets every queue and handler and reloads the saved actions. The Handlers bind to the
     * calling thread's looper, so this has to run on a thread that has one. Processed and
     * uncommitted actions were saved together, so after a restart all of them come back as
     * uncommitted and are sent again.
     */
    void loadUncommitted() {
        processedActions = new ArrayList();
        uncommittedActions = new ArrayList();
        remoteAdds = new ArrayList();
        remoteRemovals = new ArrayList();
        localRemovals = new ArrayList();
        remoteAddHandler = new Handler();
        localRemoveHandler = new Handler();
        remoteRemoveHandler = new Handler();
        JSONArray ua = null;
        try {
            ua = DictBoxApp.getPreferencesJson().getJSONArray("uncommittedactions");
        } catch(Exception e){}
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        if (ua!=null) {
            for (int i = 0; i < ua.length(); i++) {
                // Each saved element is converted to a string and parsed back by Gson into a plain
                // Map, so numbers in it come back as doubles.
                String str = ua.opt(i).toString();
                Map m = (Map)gson.fromJson(str, Map.class);
                uncommittedActions.add(m);
            }
        }
        // The saved queue is loaded before startSync, so InitialSyncTask sends it together with
        // any first-sync uploads.
        startSync();
    }
    /**
     * Stops sync first, so the listener is detached while wordRef is still set. It then signs out
     * of Firebase, Google and the Facebook login, drops all pending batches and queued events, and
     * erases the saved account and per-device sync state.
     */
    public void signOut(FragmentActivity fragment) {
        releaseSync();
        auth.signOut();
        try {
            // The Google client is built by buildGoogleClient. The listener is told about the
            // sign-out when that API returns its result.
            Auth.GoogleSignInApi.signOut(this.googleApiClient).setResultCallback(new ResultCallback() {
                @Override
                public void onResult(Result result) {
                    handleStatus((Status)result);
                }

                public void handleStatus(Status status) {
                    if (listener!=null)
                        listener.onSignedOut("");
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
            // Without a connected Google client no sign-out result comes back, so the screen is
            // told once this local sign-out has finished.
            new Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener!=null)
                        listener.onSignedOut("");
                }
            });
        }
        try {
            LoginManager.getInstance().logOut();
        } catch(Exception e) {
            e.printStackTrace();
        }

        // remoteAddHandler and remoteAdds are null until loadUncommitted has run, and the three
        // handlers or lists are created together, so one null check covers each group.
        if (remoteAddHandler!=null) {
            remoteAddHandler.removeCallbacks(addsRunnable);
            remoteRemoveHandler.removeCallbacks(remoteRemoveRunnable);
            localRemoveHandler.removeCallbacks(removalsRunnable);
        }
        if (remoteAdds!=null) {
            remoteAdds.clear();
            remoteRemovals.clear();
            localRemovals.clear();
        }
        try {
            // The uid and name are set to empty strings, which every "signed in" check in this
            // class treats the same as missing.
            DictBoxApp.getPreferencesJson().put(AppConstants.KEY_SAVED_UID,"");
            DictBoxApp.getPreferencesJson().put(AppConstants.KEY_SAVED_NAME,"");
            DictBoxApp.savePreferences();
        } catch(Exception e) {}
        clearLocalData();
    }

    /**
     * Handles the activity result for the intent from startSignIn, which uses request code 9001.
     * The account email is saved as the uid, so the database keys are built from the encoded
     * email, with its dots as %2E.
     */
    public void handleSignInResult(Activity activity, int requestCode, Intent data) {
        if (requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                Log.d(tag, "GoogleSignInResult success");
                GoogleSignInAccount acct = result.getSignInAccount();

                String item_uid = acct.getEmail();
                String item_name = acct.getDisplayName();

                Log.d(tag, "my name:"+item_name);

                try {
                    DictBoxApp.getPreferencesJson().put(AppConstants.KEY_SAVED_UID,item_uid);
                    DictBoxApp.getPreferencesJson().put(AppConstants.KEY_SAVED_NAME,item_name);
                    DictBoxApp.savePreferences();
                }
                catch(Exception e){}

                authWithGoogle(acct, activity);

            } else {
                Toast.makeText(appContext, "Sign In failed!", Toast.LENGTH_SHORT).show();
                Log.d("text", "handleOnResultActivity"+result.getStatus()+"-"+result.toString());
                if (listener!=null)
                    listener.onSignInFailed("");

            }
        }
    }

    /**
     * Removing "syncerid" makes getSyncerId create a new device id on its next call. Removing the
     * first-sync flag makes the next account upload all local words again.
     */
    void clearLocalData() {
        DictBoxApp.removePreference("syncerid");
        DictBoxApp.removePreference("uncommittedactions");
        DictBoxApp.removePreference(AppConstants.KEY_FIRST_SYNC_DONE);
        SaveDataTask saveTask = new SaveDataTask();
        AppUtils.executeInline(saveTask, new String[0]);
    }
    /**
     * Writes the queues to preferences through saveUncommitted.
     */
    public class SyncUncommittedTask extends AsyncTask<String, Integer, String> {
        protected String doInBackground(String... s) {
            saveUncommitted();
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * The event item only triggers the save; its contents are not used.
     */
    void saveUncommittedAsync(ItemInfo e) {

        SyncUncommittedTask syncTask = new SyncUncommittedTask();
        AppUtils.executeInline(syncTask, new String[0]);

    }
    /**
     * Reads the whole words node once and hands it to RestoreTask. With a null argument it reads
     * the signed-in account's node. Every path that does not start a RestoreTask clears the
     * restoring flag here.
     */
    public void fetchWord(String word) {
        if (word == null) {
            word = getSavedUid();
        }
        if (word==null || word.length()==0) {
            restoring=false;
            return;
        }
        String enc = encodeKey(word);
        if (enc==null) {
            restoring=false;
            return;
        }
        // The path matches the node that startWordSync listens on, so a restore reads the same
        // children the sync writes.
        String path = String.format("words/%s", enc);
        Log.d(tag, "subPath:" + path);
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        try {


            database.getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                        restoring = false;
                }

                @Override
                public void onDataChange(DataSnapshot snapshot) {

                    if (snapshot != null) {
                        restoreSnapshot(snapshot);
                    } else {
                        restoring = false;
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            restoring=false;
        }
    }

    /**
     * Saves the processed and uncommitted actions together under one key. For example, 2
     * unconfirmed and 3 queued actions are saved as a 5-element JSON array. It does nothing until
     * an account is saved and loadUncommitted has created the lists.
     */
    void saveUncommitted() {
        if (getSavedUid() == null || getSavedUid().length() <= 0) {
            return ;
        }
        if (processedActions == null || uncommittedActions == null) {
            return ;
        }

        List clonedProcessed;
        List clonedUnCommitted;
        // Both lists are copied under the same lock that addItem and removeItem take, so an action
        // moving from one list to the other is not caught halfway.
        synchronized(this) {
            clonedProcessed = new ArrayList();
            clonedProcessed.addAll(processedActions);
            clonedUnCommitted = (List)((ArrayList)uncommittedActions).clone();
        }
        clonedProcessed.addAll(clonedUnCommitted);
        DictBoxApp.putPreference("uncommittedactions", new JSONArray(clonedProcessed));
        DictBoxApp.savePreferences();
    }
    public void setListener(AuthCallback callback){
        this.listener= callback;
    }
    ProgressDialog progressDialog;

    /**
     * Only one dialog is kept at a time; any previous one is dismissed first. The dialog cannot be
     * cancelled, so hideProgress is the only way it closes.
     */
    public void showProgress(Activity activity,String text1) {
        if (progressDialog!=null) {
            progressDialog.dismiss();
        }
        if (activity.isFinishing()) {
            return;
        }
        progressDialog =ProgressDialog.show(activity, text1
                , activity.getString(R.string.please_wait));
        progressDialog.setCancelable(false);
    }

    /**
     * buildGoogleClient has to run first, because the sign-in intent is built from its client.
     */
    public void startSignIn(FragmentActivity fragment) {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        fragment.startActivityForResult(signInIntent, 9001);
    }
    /**
     * Returns true once the account's words node is being listened to. It needs either the sync
     * preference or isForce, plus a saved uid that can be encoded.
     */
    public boolean startWordSync(boolean isForce) {
        boolean s = DictBoxApp.getPreferencesJson().optBoolean(AppConstants.KEY_SYNC_ENABLED,false);
        if (s || isForce) {
            if (getSavedUid()!=null && getSavedUid().length()>0) {
            } else {
                return false;
            }
            String enc = encodeKey(getSavedUid());
            if (enc==null) {
                return false;
            }
            String path = String.format("words/%s", enc);
            wordRef = dbRef.child(path);
            // loadUncommitted also calls startSync, so the first-sync upload and the sending of
            // saved actions start here.
            loadUncommitted();
            // Attached once per path, so starting the sync again does not double the remote events.
            wordRef.removeEventListener(getRemoteListener());
            wordRef.addChildEventListener(getRemoteListener());
            return true;
        } else {
            return false;
        }
    }
    /**
     * The field is cleared even when the activity is finishing and the dialog is not dismissed, so
     * the next showProgress does not call dismiss on it.
     */
    public void hideProgress(Activity activity) {
        if (progressDialog!=null) {
            if (!activity.isFinishing()) {
                progressDialog.dismiss();
            }
        }
        progressDialog=null;
    }
    /**
     * Saves the queues, detaches the remote listener and clears wordRef. scheduleRemoval then
     * ignores local changes until sync starts again. Clearing the first-sync flag makes the next
     * start upload every local word again.
     */
    void releaseSync() {
        SyncUncommittedTask syncTask = new SyncUncommittedTask();
        AppUtils.executeInline(syncTask, new String[0]);

        if (wordRef!=null && getRemoteListener()!=null) {

            wordRef.removeEventListener(getRemoteListener());

            wordRef = null;

        }
        DictBoxApp.removePreference(AppConstants.KEY_FIRST_SYNC_DONE);

    }
    /**
     * Writes the email and display name under users/<encoded uid>. Missing or empty values skip
     * both writes.
     */
    void submitUserInfo(String uid,String name) {
        Log.d(tag,"Submit User Info:"+uid+"-"+name);
        if (uid==null || name==null || uid.length()==0 || name.length()==0) {
            return;
        }
        String enc = encodeKey(uid);
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        database.getReference().child("users").child(enc).child("email").setValue(uid);
        database.getReference().child("users").child(enc).child("name").setValue(name);
    }
    /**
     * Returns a per-install id used to tag this device's writes in "added-to" and "remover". It is
     * created lazily from the current time in milliseconds; digits are not changed by encodeKey,
     * so time 1500 gives "1500". The lock makes two concurrent first calls return the same id. The
     * preference is put here but saved later by another caller.
     */
    String getSyncerId() {
        synchronized (this) {
            String uid = DictBoxApp.getPreferencesJson().optString("syncerid");
            if (uid==null || uid.length()==0) {
                Date date = new Date();
                uid = encodeKey(String.format("%d", date.getTime()));
                DictBoxApp.putPreference("syncerid", uid);
            }
            return uid;
        }
    }
    /**
     * Both helpers lock on this manager, the same lock the snapshots of the processed and
     * uncommitted lists use. List.remove matches by equals, so a map identical in content to the
     * target can be removed in its place.
     */
    void addItem(Map item, List ls) {
        synchronized(this) {
            ls.add(item);
        }
    }
    void removeItem(Map item, List ls) {
        synchronized(this) {
            ls.remove(item);
        }
    }
    /**
     * Any exception while reading preferences counts as not signed in.
     */
    public boolean isSignedIn() {
        try {
            return getSavedAccountId().length()>0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Collects local changes for PushActionsTask, restarting the 3-second timer each time. Without
     * a saved account or a running sync, the item is dropped.
     */
    public void scheduleRemoval(ItemInfo item) {
        if (getSavedUid()==null || getSavedUid().length()==0) {
            return ;
        }

        if (wordRef==null) {
            return ;
        }
        localRemoveHandler.removeCallbacks(removalsRunnable);
        synchronized(localRemovals) {
            localRemovals.add(item);
        }
        localRemoveHandler.postDelayed(removalsRunnable, 3000);
    }
    /**
     * Adds this device's id to the "added-to" map. For example, {"d1": true} becomes {"d1": true,
     * <this id>: true}. A new map replaces the old one, so a map shared with a snapshot or the
     * remoteAdds queue is not changed.
     */
    void markAddedTo(Map m) {
        Map am = (Map)m.get("added-to");
        if (am==null) {
            am = new HashMap();
        }
        Map amclone = new HashMap();
        amclone.putAll(am);
        amclone.put(getSyncerId(), Boolean.valueOf(true));
        m.put("added-to", amclone);
    }
    /**
     * Moves each queued action to the processed list and sends it to the word's child. The action
     * leaves the processed list when the database reports completion. An action whose word info
     * comes back null from withTimestamp leaves the queue without being sent.
     */
    void processUncommitted() {
        //uncommitted to persist
        List cloneList;
        synchronized(this) {
            cloneList = (List)((ArrayList)uncommittedActions).clone();
        }

        for (Object o: cloneList) {
            try {

                final Map action = (Map) o;
                removeItem(action, uncommittedActions);
                String wordAction = (String) action.get("word_action");
                String listName = (String) action.get("list");
                Map wordInfo = (Map) action.get("word-info");
                wordInfo = WordListManager.withTimestamp(wordInfo);
                if (wordInfo != null) {
                    addItem(action,processedActions);

                    // The list name and this device's mark are written into the child, so other
                    // devices know which list it belongs to and this device skips its own add when
                    // the child event arrives.
                    wordInfo.put("list", listName);
                    markAddedTo(wordInfo);
                    DatabaseReference wRef = getWordRef((String) wordInfo.get("word"), listName);
                    if (wordAction.equals(AppConstants.ACTION_ADD)) {
                        wRef.updateChildren(wordInfo, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference ref) {

                                removeItem(action,processedActions);

                            }

                        });
                    } else if (wordAction.equals(AppConstants.ACTION_REMOVE)) {

                        // "remover" is written before the child is deleted, so the removed value
                        // seen by onChildRemoved normally carries this device's id and this device
                        // does not apply its own deletion a second time.
                        wRef.child("remover").setValue(getSyncerId());
                        wRef.removeValue(new DatabaseReference.CompletionListener() {

                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference ref) {
                                removeItem(action,processedActions);
                            }
                        });
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * Without an account, only the EventBus subscription is refreshed. With one, InitialSyncTask
     * runs the first-sync upload and the queue push, and then subscribes.
     */
    void startSync() {
        if (getSavedUid()==null || getSavedUid().length()==0) {
            registerEventBus();
            return ;
        }
        InitialSyncTask initTask = new InitialSyncTask();
        AppUtils.executeTask(initTask, new String[0]);
    }
    /**
     * Subscribes only while an account is saved. The unregister first keeps repeated calls down to
     * one subscription.
     */
    void registerEventBus() {
        if (getSavedUid()!=null && getSavedUid().length()>0) {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        } else {
            return;
        }
    }

    /**
     * Runs on the main thread, which owns the handler used by scheduleRemoval. The two titles are
     * checked separately, so one item could trigger both actions.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ItemInfo item) {
        Log.d(tag,"onMessageEvent"+item.title);
        if (item.title.equals(AppConstants.EVENT_SCHEDULE_REMOVAL)) {
            scheduleRemoval(item);
        }
        if (item.title.equals(AppConstants.EVENT_SAVE_UNCOMMITTED)) {
            saveUncommittedAsync(item);
        }
    }
    /**
     * Requests an ID token for the web client id, which authWithGoogle needs to build the Firebase
     * credential, along with the email and profile. enableAutoManage ties the client's connection
     * to the activity's lifecycle.
     */
    public void buildGoogleClient(FragmentActivity fragment) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(fragment.getString(R.string.default_web_client_id))
                .requestEmail()
                .requestProfile()
                .build();

        this.googleApiClient = new GoogleApiClient.Builder(fragment)
                .enableAutoManage(fragment, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        Log.d(tag, "onConnectionFailed:" + connectionResult);
                        Toast.makeText(appContext, "Google Play Services Error.", Toast.LENGTH_SHORT).show();
                    }
                })
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnectionSuspended(int i) {

                    }

                    @Override
                    public void onConnected(Bundle bundle) {

                    }
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }
    /**
     * Builds words/<encoded uid>/<encoded list>__<encoded word>. For example, list "My List" and
     * word "a b" give the key "My%20List__a%20b".
     */
    DatabaseReference getWordRef(String word, String list) {

        String wordKey = String.format("%s__%s", FirebaseManager.encodeKey(list), FirebaseManager.encodeKey(word));

        String subPath = String.format("words/%s/%s",  FirebaseManager.encodeKey(getSavedUid()), wordKey);
        return dbRef.child(subPath);
    }
    /**
     * Created once and then reused, because removeEventListener only detaches the same instance
     * that was added.
     */
    ChildEventListener remoteListener;

    /**
     * Queues remote changes for batching. When the listener is attached, Firebase also reports
     * every child that already exists as added, so a new device receives the whole remote history
     * through this path.
     */
    ChildEventListener getRemoteListener() {
        if (remoteListener!=null) {
            return remoteListener;
        }
        remoteListener = new ChildEventListener() {
                            @Override
                            public void onChildAdded(final DataSnapshot dataSnapshot, String prevChildKey) {

                                if (dataSnapshot!=null) {

                                    try {

                                        // An exception from a value that is not a map, or from a
                                        // non-boolean mark, drops the event silently.
                                        Map m = (Map)dataSnapshot.getValue();
                                        if (m instanceof Map && m.get("added-to")!=null) {
                                            Map am = (Map)m.get("added-to");
                                            if (am.get(getSyncerId())!= null && (Boolean)am.get(getSyncerId())) {
                                                //added by this device
                                                return;
                                            }
                                        }
                                        // Cancelling after the early return leaves a pending
                                        // batch in place when this event is skipped.
                                        remoteAddHandler.removeCallbacks(addsRunnable);
                                        synchronized (remoteAdds) {
                                            remoteAdds.add(m);
                                        }
                                        remoteAddHandler.postDelayed(addsRunnable, 3000);

                                    } catch(Exception e) {}
                                }

                            }
                            @Override
                            public void onChildRemoved(final DataSnapshot dataSnapshot) {

                                if (dataSnapshot!=null) {

                                    try {

                                        Map m = (Map) dataSnapshot.getValue();
                                        // A deletion this device made carries its own id in
                                        // "remover" and was already applied locally.
                                        if (m instanceof Map && m.get("remover") != null && ((String) m.get("remover")).equals(getSyncerId())) {
                                            //removed from this device
                                            return;
                                        }
                                        remoteRemoveHandler.removeCallbacks(remoteRemoveRunnable);
                                        synchronized (remoteRemovals) {
                                            remoteRemovals.add(m);
                                        }
                                        remoteRemoveHandler.postDelayed(remoteRemoveRunnable, 3000);

                                    } catch (Exception e) {
                                    }
                                }

                            }
                            @Override
                            public void onCancelled(final DatabaseError databaseError) {
                            }

                            @Override
                            public void onChildChanged(final DataSnapshot dataSnapshot, final String prevChildKey) {

                            }

                            @Override
                            public void onChildMoved(final DataSnapshot dataSnapshot, final String prevChildKey) {

                            }
                        };
        return remoteListener;
    }
    /**
     * Returns "" instead of null when no uid is saved, so isSignedIn can call length on the
     * result.
     */
    public String getSavedAccountId() {
        if (DictBoxApp.getPreferencesJson().has(AppConstants.KEY_SAVED_UID)) {
            return DictBoxApp.getPreferencesJson().optString(AppConstants.KEY_SAVED_UID, "");
        }
        return "";
    }
    /**
     * Returns null only when the key is absent. After signOut it returns "", so callers check both
     * null and length.
     */
    public String getSavedUid() {
        if (DictBoxApp.getPreferencesJson().has(AppConstants.KEY_SAVED_UID)) {
            return DictBoxApp.getPreferencesJson().optString(AppConstants.KEY_SAVED_UID, null);
        }
        return null;
    }
    /**
     * Returns null when the key is absent and "" after signOut; submitUserInfo treats both as
     * missing.
     */
    String getSavedName() {
        if (DictBoxApp.getPreferencesJson().has(AppConstants.KEY_SAVED_NAME)) {
            return DictBoxApp.getPreferencesJson().optString(AppConstants.KEY_SAVED_NAME, null);
        }
        return null;
    }
}
