/*
 * Loads, expands and saves playlists on an IntentService worker thread, reporting each outcome as
 * a local broadcast and recording a PlaylistStatus in private shared preferences that other
 * components poll through the static read helpers. LOAD opens a file with a PlaylistLoader, checks
 * its age and publishes the result as the static current playlist; EXPAND feeds four resource
 * string arrays plus the current playlist's metadata to a PlaylistExpander and can then save; SAVE
 * writes the current playlist. CANCEL is handled on the main thread in onStartCommand, where it
 * flags the volatile loader and expander that queued work is using. setStatus must run before any
 * error or not-loaded broadcast, because those copy the status field into EXTRA_STATUS.
 */
package com.mivorio.dev540689.app537644;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600218489_cc2aea1611_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL =      "com.mivorio.dev540689.app537644.Audioplayer_1600218489_cc2aea1611.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD =        "com.mivorio.dev540689.app537644.Audioplayer_1600218489_cc2aea1611.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =      "com.mivorio.dev540689.app537644.Audioplayer_1600218489_cc2aea1611.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =        "com.mivorio.dev540689.app537644.Audioplayer_1600218489_cc2aea1611.PlaylistManager.action.SAVE";

    private static final String BROADCAST_PREFIX =   "com.mivorio.dev540689.app537644.Audioplayer_1600218489_cc2aea1611.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =    BROADCAST_PREFIX + "ERROR";

    // Parameters to LOAD Intents
    private static final String EXTRA_FILENAME =         "com.mivorio.dev540689.app537644.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev540689.app537644.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Return parameters from LOAD Intents
    private static final String EXTRA_STATUS = "com.mivorio.dev540689.app537644.PlaylistManager.extra.STATUS";

    // Parameters to EXPAND Intents
    private static final String EXTRA_FILES_RES_ID =     "com.mivorio.dev540689.app537644.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =    "com.mivorio.dev540689.app537644.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =  "com.mivorio.dev540689.app537644.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540689.app537644.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540689.app537644.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Return parameters from EXPAND Intents
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540689.app537644.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * 86,400,000 ms, which fits in int arithmetic; used as the LOAD max age when the intent
     * carries no EXTRA_MAX_AGE.
     */
    static final long ONE_DAY_IN_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set only by a CANCEL in onStartCommand; nothing here clears it, so it stays true for every
     * later intent this service instance handles.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Preferences file holding a single key, "STATUS", with the name of a PlaylistStatus constant.
     */
    private final static String SHARED_PREFS_NAME = "com.mivorio.dev540689.app537644.Audioplayer_1600218489_cc2aea1611.PlaylistManager" ;

    /**
     * Stores the current Playlist globally.
     */
    private static Playlist currentPlaylist;

    /**
     * Every ACTION_ constant and the BROADCAST_PREFIX begin with this string; the EXTRA_ keys do
     * not.
     */
    static public String getActionPrefix() {
        return "com.mivorio.dev540689.app537644.Audioplayer_1600218489_cc2aea1611.PlaylistManager.";
    }

    /**
     * Static, so the playlist outlives each service instance; it is set by the loaded and expanded
     * broadcast helpers and read by EXPAND and SAVE.
     */
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1600218489_cc2aea1611_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The name given to the IntentService worker thread.
     */
    public Audioplayer_1600218489_cc2aea1611_PlaylistManager() {
        super("Audioplayer_1600218489_cc2aea1611_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist reuses the loader field, so the SAVING check keeps destruction from marking
        // a save's loader cancelled; only a load still pending or running is stopped.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before any work, so isLoadingOrExpanding reports true while the load
                // runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day; createLoadIntent sends 0, which turns the age
                // check off in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, ONE_DAY_IN_MILLISECS);
                // A null filename is left out of the error broadcast, while an empty string is
                // still sent as EXTRA_FILENAME.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel wins even if a playlist came back: loadPlaylist has already told
                    // AudioService, but currentPlaylist is not set and no LOADED broadcast goes
                    // out. A cancelled expander left from an earlier EXPAND also counts here.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // The status set by loadPlaylist travels in EXTRA_STATUS. It is NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Stays null only when there is no current playlist, so that error broadcast
                // carries no id.
                String errorPlaylistId = null;
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audioplayer_1600218489_cc2aea1611_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    errorPlaylistId = playlist.id;
                    // Missing resource ids default to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String outFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than ""; a missing filename
                    // (null) passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(outFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before the expander exists is reported here; the final
                    // branch below skips its error because cancelled is true.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so a CANCEL handled in onStartCommand, or onDestroy,
                            // can stop it while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The current playlist's metadata is copied onto the expander
                                // before the arrays are expanded.
                                expander.artist = playlist.artist;
                                expander.artUrl = playlist.artUrl;
                                expander.ownerClass = playlist.ownerClass;
                                expander.album = playlist.album;
                                expander.genre = playlist.genre;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }

                    // Catches a cancel that arrived during expand, including one that made expand
                    // return early.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, errorPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is written and broadcast before any save, which then replaces
                        // the stored status with SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, the broadcast and currentPlaylist all get the expanded one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, outFilename);
                        }
                    } else if (!cancelled) {
                        // a cancel seen before the expander was made has been reported above
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, errorPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand; the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist writes SAVING again; a null current playlist or missing filename
                // turns it into ERROR_SAVING there.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = Audioplayer_1600218489_cc2aea1611_PlaylistManager.currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so this flag and the cancel calls
        // reach a load or expand already running in onHandleIntent. The intent still goes to super
        // and is queued, but onHandleIntent does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Replaces any earlier loader; the field lets onStartCommand and onDestroy cancel this
        // one.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so age is measured from when the request began.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled open leaves the status at LOADING and returns null; onHandleIntent
                // then sees the cancelled loader and reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.lastModified;
                    // Example: with maxAge 86,400,000 a file modified 2 hours ago has age
                    // 7,200,000 and loads as FRESH, while one modified 25 hours ago is STALE. A
                    // negative age (modified after now) is STALE unless maxAge is 0 or less, which
                    // loads regardless of age.
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        playlist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String outFilename) {
        // A null playlist, or a filename that is null or "", is rejected before any loader is
        // made.
        if (playlist == null || outFilename == null || "".equals(outFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save loader takes over the loader field, which is why onDestroy checks for
            // SAVING before cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, outFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(outFilename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(outFilename, null);
                }
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Publishing happens here, so a LOAD sets the current playlist only when its LOADED
            // broadcast is sent.
            Audioplayer_1600218489_cc2aea1611_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audioplayer_1600218489_cc2aea1611_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so the caller's last setStatus decides which value receivers
        // see.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an ERROR Intent with the current {@link PlaylistStatus}, the
     * filename (if any) that was passed
     * as a parameter to this Service, and the playlist ID (if any) of the new
     * Playlist to Intent extras.
     */
    private void broadcastError(String outFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (outFilename != null) {
            intent.putExtra(EXTRA_FILENAME, outFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The persisted copy lets readStatus and the is... helpers see the state from other
        // components, and it keeps the last value after the service stops.
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus val) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor =  prefs.edit();
            if (editor != null) {
                editor.putString(key, val.name());
                // commit writes synchronously on the worker thread, so the value is stored before
                // the following broadcast is sent.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String strStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf would throw for an unknown name, but the only writer stores
                // PlaylistStatus names.
                status = PlaylistStatus.valueOf(strStatus);
            }
        }
        return status;
    }

    /**
     * Reflects the last persisted status, so it stays true if the stored value was never moved
     * past LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600218489_cc2aea1611_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist load the file however old it is.
        serviceIntent.putExtra(EXTRA_MAX_AGE, 0L);
        return serviceIntent;
    }
}
