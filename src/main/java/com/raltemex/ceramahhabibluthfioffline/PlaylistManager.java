/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Every intent first passes through onStartCommand on
 * the main thread, so a CANCEL can flag the loader or expander that an earlier intent is still
 * using. The static current playlist links the jobs: LOAD and EXPAND replace it through
 * broadcast(), while EXPAND and SAVE read it as their input, so a LOAD or a setCurrentPlaylist
 * call must come before them. Each job's progress is kept in a status field and also persisted to
 * SharedPreferences, where readStatus and the is* helpers can query it from other components.
 */
package com.raltemex.ceramahhabibluthfioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load, expand or save a playlist in the background.
 *
 * Execute an operation by invoking the IntentService with an Intent that specifies:
 *
 * - The action: LOAD, EXPAND or SAVE
 * - The action-dependent parameters:
 *   - "FILENAME":
 *     - For load action, the playlist file to load from.
 *     - For save action, the playlist file to save to.
 *     - For expand action, the file to save the expanded playlist to.
 *   - "MAX_AGE_MILLISECS": The age, in milliseconds, after which a saved playlist file is considered
 *     stale. A value of zero or less disables the check.
 *   The following parameters are only read in for an expand action:
 *   - "FILES_RES_ID"
 *   - "TITLES_RES_ID"
 *   - "DESCRIPTIONS_RES_ID"
 *   - "TRACK_TYPES_RES_ID"
 *   - "SAVE_AFTER_EXPANDING"
 *
 * Upon an error, the service will broadcast a message, with the following parameters set.
 *
 * - The action: "ERROR"
 * - The status that describes the error.
 * - The filename, if known.
 * - The playlist Id, if known.
 * That broadcast message's category is: "DEFAULT".
 *
 * If loading successfully completed, the service will broadcast a message, with the following parameters set,
 *
 * - The action: "PLAYLIST_LOADED"
 * - The filename.
 * - The playlist Id.
 * That broadcast message's category is: "DEFAULT".
 *
 * If loading did not produce a playlist, the service will broadcast a message, with the following parameters set,
 *
 * - The action: "PLAYLIST_NOT_LOADED"
 * - The status.
 * - The filename.
 * That broadcast message's category is: "DEFAULT".
 *
 * If expanding successfully completed, the service will broadcast a message, with the following parameters set,
 *
 * - The action: "PLAYLIST_EXPANDED"
 * - The playlist Id.
 * That broadcast message's category is: "DEFAULT".
 *
 * If saving successfully completed, the service will broadcast a message, with the following parameters set,
 *
 * - The action: "PLAYLIST_SAVED"
 * - The filename.
 * That broadcast message's category is: "DEFAULT".
 *
 * The operation that the service is performing can be cancelled by invoking it with
 * the "CANCEL" action, which also stops the service.
 *
 * If a playlist is expanded and the "SAVE_AFTER_EXPANDING" argument is set to true,
 * the expanded playlist will be saved to the specified file.
 */
public class PlaylistManager extends IntentService
{
    /**
     * onStartCommand and onHandleIntent compare incoming actions to these with equals, so senders
     * must use exactly these strings, as createLoadIntent does for LOAD.
     */
    private static final String ACTION_LOAD
            = "com.examplestudio.ceramahhabibluthfioffline.Audioplayer_1605461126_e16399df3e.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND
            = "com.examplestudio.ceramahhabibluthfioffline.Audioplayer_1605461126_e16399df3e.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE
            = "com.examplestudio.ceramahhabibluthfioffline.Audioplayer_1605461126_e16399df3e.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL
            = "com.examplestudio.ceramahhabibluthfioffline.Audioplayer_1605461126_e16399df3e.PlaylistManager.action.CANCEL";

    /**
     * Suffixes of the outgoing broadcast actions; each is appended to getActionPrefix() before
     * sending and is never sent on its own.
     */
    private static final String ACTION_PLAYLIST_LOADED     = "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED   = "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED      = "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR               = "broadcast.ERROR";

    /**
     * Extra keys shared by request intents and outgoing broadcasts; FILENAME and PLAYLIST_ID
     * travel in both directions, STATUS only outward.
     */
    private static final String PARAM_FILENAME
            = "com.examplestudio.ceramahhabibluthfioffline.PlaylistManager.extra.FILENAME";
    private static final String PARAM_MAX_AGE_MILLISECS
            = "com.examplestudio.ceramahhabibluthfioffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PARAM_STATUS
            = "com.examplestudio.ceramahhabibluthfioffline.PlaylistManager.extra.STATUS";
    private static final String PARAM_PLAYLIST_ID
            = "com.examplestudio.ceramahhabibluthfioffline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read only by EXPAND, where each value is passed to Resources.getStringArray.
     */
    private static final String PARAM_FILES_RES_ID
            = "com.examplestudio.ceramahhabibluthfioffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String PARAM_TITLES_RES_ID
            = "com.examplestudio.ceramahhabibluthfioffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PARAM_DESCRIPTIONS_RES_ID
            = "com.examplestudio.ceramahhabibluthfioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PARAM_TRACK_TYPES_RES_ID
            = "com.examplestudio.ceramahhabibluthfioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PARAM_SHOULD_SAVE_AFTER_EXPANDING
            = "com.examplestudio.ceramahhabibluthfioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, so a saved playlist older than one day counts as
     * stale. This default applies only when the intent carries no MAX_AGE_MILLISECS extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * setStatus and readStatus must use this same preferences name and the STATUS key below, or
     * queries would not see the stored status.
     */
    private static final String PREFERENCES_NAME
            = "com.examplestudio.ceramahhabibluthfioffline.Audioplayer_1605461126_e16399df3e.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Shared by every instance of the service. EXPAND and SAVE read it as their input, and
     * broadcast() replaces it with each loaded or expanded playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand runs on the main thread and writes them
     * while onHandleIntent uses them on the IntentService worker thread.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set in onCreate; every broadcast helper dereferences it, so none may run before onCreate.
     * LocalBroadcastManager delivers only to receivers in this app.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Once set by a CANCEL, nothing here resets it, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Always change this through setStatus() so the persisted copy read by readStatus() matches
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Lets other code supply the input for a later EXPAND or SAVE, since those intents carry no
     * playlist of their own.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    /**
     * Returns null until a playlist has been loaded, expanded or set.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs after stopSelf from a CANCEL or once the service stops; it gives unfinished work a last
     * cancellation.
     */
    @Override
    public void onDestroy()
    {
        // A loader that is saving is left to finish.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null))
        {
            // Only loads still pending or running are marked cancelled; loads that have finished
            // or failed keep their state.
            if ((this.playlistLoader.state == Playlist.PlaylistFile.LoadState.PENDING) ||
                    (this.playlistLoader.state == Playlist.PlaylistFile.LoadState.RUNNING)
                    )
            {
                // Try to cancel.
                this.playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }

        // The expander is cancelled through its cancel() method, whereas the loader is cancelled
        // by writing its state field directly.
        if ((this.playlistExpander != null) &&
                ((this.playlistExpander.state == Playlist.PlaylistBuilder.ExpandState.PENDING) ||
                (this.playlistExpander.state == Playlist.PlaylistBuilder.ExpandState.RUNNING))
           )
        {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is queued. That lets CANCEL reach a loader or
     * expander while an earlier intent is still being handled on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent skips the cancellation check and is handed to the superclass unchanged.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // onHandleIntent reads this flag for LOAD and EXPAND, so work that has not yet
                // created its loader or expander still reports cancellation.
                this.cancelled = true;

                // Unlike onDestroy, this marks the loader cancelled whatever its state and status,
                // including the PlaylistFile that savePlaylist stores in this same field.
                if (this.playlistLoader != null)
                {
                    // Try to cancel.
                    // The load state is checked before reporting the intent
                    // result.
                    this.playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }

                if (this.playlistExpander != null)
                {
                    this.playlistExpander.cancel();
                }

                // Stopping leads to onDestroy, which again cancels any loader or expander that is
                // still pending or running.
                stopSelf();
            }
        }

        // A CANCEL intent is still passed on and queued, so onHandleIntent later receives it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the single worker thread, so intents are handled one at a time in arrival order.
     * Each branch first sets a working status, so readStatus reports LOADING, EXPANDING or SAVING
     * while the job runs.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // An intent without this extra gets the one-day default, while createLoadIntent
                // always sends 0, which turns the check off.
                long maxAgeMillis     = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename is reported as ERROR_LOADING without creating a loader.
                if (filename != null && !"".equals(filename))
                {
                    // loadPlaylist stores its PlaylistFile in playlistLoader, which lets the
                    // cancellation check below consult the same loader.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a playlist that loaded anyway
                    // is still reported as CANCELLED_LOADING.
                    if (this.cancelled ||
                            ((this.playlistLoader != null) && this.playlistLoader.isCancelled()) ||
                            ((this.playlistExpander != null) && this.playlistExpander.isCancelled())
                            )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // The status is FRESH here, not EXPANDED, so broadcast() sends
                        // PLAYLIST_LOADED with both filename and playlist id.
                        broadcast(playlist, filename);
                    }
                    else
                    {
                        // The status here is whatever loadPlaylist left, for example STALE or
                        // NOT_FOUND.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status goes out as its enum name; receivers can turn it back with
                        // PlaylistStatus.valueOf.
                        broadcastIntent.putExtra(PARAM_STATUS, this.status.name());
                        broadcastIntent.putExtra(PARAM_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // The error broadcast includes the filename only if it is non-null, so an
                    // empty string is still sent.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            else if (ACTION_EXPAND.equals(action))
            {
                // Example path: with a current playlist and no CANCEL, a built playlist gives
                // EXPANDED, then SAVED or ERROR_SAVING if saving was asked for.
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                Playlist playlist = null;
                // EXPAND needs a current playlist set beforehand, by an earlier load broadcast or
                // setCurrentPlaylist(). Without one it reports ERROR_EXPANDING with no playlist
                // id.
                Playlist playlistInput = getCurrentPlaylist();

                if (playlistInput != null)
                {
                    // Captured early so that every error broadcast after this point can name the
                    // input playlist.
                    playlistId = playlistInput.id;

                    // All four ids must name string-array resources; a missing extra yields 0,
                    // which names none.
                    int
                            filesResId             = intent.getIntExtra(PARAM_FILES_RES_ID, 0),
                            titlesResId            = intent.getIntExtra(PARAM_TITLES_RES_ID, 0),
                            descriptionsResId      = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0),
                            trackTypesResId        = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);

                    final String
                            filename = intent.getStringExtra(PARAM_FILENAME);

                    // An empty filename turns saving off. A null filename passes this check, but
                    // savePlaylist then reports ERROR_SAVING after the expand broadcast.
                    boolean shouldSaveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(PARAM_SHOULD_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrived before this intent was handled skips building
                    // altogether.
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistInput.id);
                    }
                    else if (playlistInput != null)
                    {
                        Resources res;
                        // With no Resources, no playlist is built and the ERROR_EXPANDING branch
                        // below reports it.
                        if ((res = getResources()) != null)
                        {
                            // The builder is stored in the field so that CANCEL and onDestroy can
                            // call cancel() on it while addTracks runs.
                            this.playlistExpander
                                    = new Playlist.PlaylistBuilder(
                                            playlistInput.id,
                                            playlistInput.name
                                        );
                            if (this.playlistExpander != null)
                            {
                                // All four arrays are read before addTracks runs; how their
                                // entries are paired into tracks is up to PlaylistBuilder.
                                String[]
                                        filesArray        = res.getStringArray(filesResId),
                                        titlesArray       = res.getStringArray(titlesResId),
                                        descriptionsArray = res.getStringArray(descriptionsResId),
                                        trackTypesArray   = res.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the header fields of the input
                                // playlist; only the tracks come from the resource arrays.
                                this.playlistExpander.title = playlistInput.title;
                                this.playlistExpander.description = playlistInput.description;
                                this.playlistExpander.subtitle = playlistInput.subtitle;
                                this.playlistExpander.artwork = playlistInput.artwork;


                                // addTracks returns the builder, so build() finishes that same
                                // instance; a cancel() made during addTracks is detected right
                                // after.
                                playlist = this.playlistExpander
                                        .addTracks(
                                                filesArray,
                                                titlesArray,
                                                descriptionsArray,
                                                trackTypesArray
                                            )
                                        .build();

                            }
                        }
                    }

                    // An expander cancellation wins over any playlist it produced.
                    if ((this.playlistExpander != null) && this.playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // The status must be EXPANDED before broadcast(), which picks
                        // PLAYLIST_EXPANDED over PLAYLIST_LOADED only from this status.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the expanded playlist before the broadcast goes
                        // out and before it becomes the current playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        // The filename is null here, so the expanded broadcast carries only the
                        // playlist id. This call also makes the expanded playlist the current one.
                        broadcast(playlist, null);

                        // Saving runs after the expand broadcast, so its SAVED or ERROR_SAVING
                        // status replaces EXPANDED.
                        if (shouldSaveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else if (!this.cancelled)
                    {
                        // The guard avoids a second error broadcast when the earlier cancelled
                        // branch has already sent CANCELLED_EXPANDING.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No current playlist exists, so playlistId is still null and the broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again only when its inputs are valid; this earlier call
                // covers the time until then.
                setStatus(PlaylistStatus.SAVING);

                // SAVE writes whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist  = getCurrentPlaylist();
                // A missing FILENAME extra gives null, which savePlaylist rejects with
                // ERROR_SAVING.
                final String   filename = intent.getStringExtra(PARAM_FILENAME);

                savePlaylist(playlist, filename);
            }

            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.

                // No-op
            }
        }
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws. In each case the status
     * tells which, except that a cancelled or FAILED load leaves LOADING.
     */
    private Playlist loadPlaylist(String filenameOrUrl, long maxAgeMillis)
    {
        Playlist                    playlist = null;
        // Each load replaces the field with a new PlaylistFile, so a CANCEL reaches the loader for
        // the current job.
        this.playlistLoader = new Playlist.PlaylistFile();

        if (this.playlistLoader != null)
        {
            try
            {
                // The time is taken before loading, so the load's own duration does not count
                // toward the file's age.
                long systemTimeAtLoadStart = System.currentTimeMillis();

                // load fills the loader's state and timestamp, which the checks below read; file
                // errors surface as the exceptions caught further down.
                this.playlistLoader.load(this, filenameOrUrl);

                if (!this.playlistLoader.isCancelled() &&
                        !(this.playlistLoader.state == Playlist.PlaylistFile.LoadState.FAILED)
                        )
                {
                    // Example: a file saved 90,000,000 ms before the load started has age
                    // 90,000,000, which is stale under the one-day default.
                    long age = systemTimeAtLoadStart - this.playlistLoader.timestamp;

                    // A maxAgeMillis of zero or less skips the check. A negative age, meaning a
                    // timestamp later than now, is treated as stale.
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Only a fresh load builds a Playlist; a stale one leaves the result null
                        // so onHandleIntent sends PLAYLIST_NOT_LOADED.
                        playlist = new Playlist(this.playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent checks for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fileNotFoundException)
            {
                // This catch must stay before the IOException catch, because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();
                // The exception is logged and turned into a status; nothing is rethrown, so
                // onHandleIntent sees a null result.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Any null playlist, null or empty filename, or IOException falls through to ERROR_SAVING;
     * only a successful save returns early.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // Example: a null playlist with filename "list" skips this block and ends in ERROR_SAVING
        // with filename "list" in the broadcast.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // SAVING is set before playlistLoader is replaced, so onDestroy sees SAVING and leaves
            // the saving file alone.
            setStatus(PlaylistStatus.SAVING);

            // The playlist is wrapped in a PlaylistFile that does the writing; it replaces any
            // earlier loader in the field.
            this.playlistLoader = new Playlist.PlaylistFile(playlist);

            if (this.playlistLoader == null)
            {
                return;
            }

            try
            {
                // The status becomes SAVED only after save returns without throwing, so a failed
                // write never reports SAVED.
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // The SAVED status is persisted before this broadcast, so a receiver calling
                // readStatus sees SAVED.
                broadcastSaved(filename);
                return;
            }
            catch (IOException ioException)
            {
                // After logging, control leaves the try and reaches the shared ERROR_SAVING path
                // below.
                ioException.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcastError includes the filename only when it is non-null, and never a playlist id
        // for save failures.
        broadcastError(filename, null);
    }

    /**
     * The status is also persisted so that other components, and later instances of the service,
     * can query it through readStatus().
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is written first because broadcastError and broadcast read this.status, not
        // the persisted copy.
        this.status = status;
        persistStatus(STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status)
    {
        // MODE_PRIVATE limits the preferences file to this app.
        SharedPreferences preferences
                = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (preferences != null)
        {
            SharedPreferences.Editor preferencesEditor
                    = preferences.edit();

            if (preferencesEditor != null)
            {
                // The enum name is stored, which is what readStatus passes to valueOf.
                preferencesEditor.putString(key, status.name());
                // commit() writes synchronously, so the stored status is on disk before the
                // broadcast that follows it.
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored name no longer matches a PlaylistStatus constant, so renaming a constant breaks
     * values already saved.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences
                = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        // The contains check is what leaves UNKNOWN for a status that was never written.
        if ((preferences != null) && preferences.contains(STATUS))
        {
            status = PlaylistStatus.valueOf(
                            preferences.getString(
                                    STATUS,
                                    PlaylistStatus.UNKNOWN.name()
                                )
                        );
        }

        return status;
    }

    /**
     * These helpers read the persisted copy, so they work from any component without a reference
     * to the service. They report the last status written, not whether a job is actually running.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // True for either working status of the two operations that build a playlist.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // True while the service may be writing or about to write a playlist file.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A maximum age of 0 turns the staleness check off, so a file loaded through this intent is
     * used however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // The explicit class makes this intent start this service; the caller still has to pass it
        // to startService.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Requires a non-null playlist. As a side effect it makes the playlist the current one.
     */
    private void broadcast(Playlist playlist, String filename)
    {
        Intent broadcastIntent = new Intent();
        // Chosen from the status field, so callers must set EXPANDED before calling to get
        // PLAYLIST_EXPANDED; every other status gives PLAYLIST_LOADED.
        String action = (status == PlaylistStatus.EXPANDED)
                            ? ACTION_PLAYLIST_EXPANDED
                            : ACTION_PLAYLIST_LOADED;
        broadcastIntent.setAction(getActionPrefix() + action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is replaced before sending, so receivers reading
        // getCurrentPlaylist() see the new one.
        setCurrentPlaylist(playlist);

        // Expansion passes a null filename, so its broadcast carries only the playlist id.
        if (filename != null)
        {
            broadcastIntent.putExtra(PARAM_FILENAME, filename);
        }
        broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);

        // sendBroadcast queues delivery to registered receivers on the main thread and returns
        // without waiting for them.
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends PLAYLIST_SAVED with the filename; callers invoke it only after setting SAVED.
     */
    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(PARAM_FILENAME, filename);

        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The reported status is whatever setStatus last stored, so every caller sets the error or
        // cancel status before calling.
        broadcastIntent.putExtra(PARAM_STATUS, status.name());

        if (filename != null)
        {
            broadcastIntent.putExtra(PARAM_FILENAME, filename);
        }
        // Load and save errors pass only a filename, and expand errors only a playlist id, so at
        // most one of these extras is usually present.
        if (playlistId != null)
        {
            broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast actions are this prefix followed by the "broadcast." name, for example the prefix
     * plus "broadcast.PLAYLIST_LOADED". Receivers must register with that same concatenation.
     */
    public static String getActionPrefix()
    {
        // The value ends in a dot, so joining it with "broadcast.ERROR" gives one dotted action
        // name.
        return "com.examplestudio.ceramahhabibluthfioffline.Audioplayer_1605461126_e16399df3e.PlaylistManager.";
    }
}
