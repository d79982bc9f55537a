/*
 * Shows a podcast's episodes in a RecyclerView and runs playback and downloads through two bound
 * services: AudioService plays, and AudioCacheService keeps the download cache.
 * Podcast27274_PlaylistManager loads, expands and saves the playlist. The playlist is either built
 * straight from resource arrays or, when those arrays are expandable, requested from the playlist
 * manager; its results come back as local broadcasts to PlaylistManagerReceiver, which pushes them
 * into the adapter and the audio service. onStart binds both services and registers four local
 * receivers, and onStop saves, cancels the cache refresh task, unbinds and unregisters, so the two
 * must stay paired. Row context menus carry the action as the menu group id and the track position
 * as the item id.
 */
package com.ralsator.sourateyasinmustaphalahouni;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as the click and context-menu listener for EpisodeAdapter rows; openEpisode and
 * onCreateItemMenu are the callbacks the adapter invokes.
 */
public class Podcast27274 extends AndromoActivity implements View.OnClickListener,
		EpisodeAdapter.ItemClickListener,
		EpisodeAdapter.ItemContextListener {

	/**
	 * Gates the download and download-and-play entries in onCreateItemMenu; being static, one
	 * value is shared by all instances of this screen.
	 */
	private static boolean downloadAndPlayEnabled = false;
	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;
	private AudioCacheApi cacheCheck;
	private AudioCacheService cacheService;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Ringtone request in progress: 1 ringtone, 2 notification, 3 alarm, or -1 for none. It and
	 * pendingTrackIndex are set together when a request starts and reset to -1 together when it
	 * ends, is refused or is cancelled, because the permission callbacks bring back only the
	 * request code.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Static, so one checker serves all instances; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	/**
	 * Playlist file name given to the playlist manager for load, save and expand, and inside the
	 * load intent that every play intent carries.
	 */
	private static final String MANAGER_FILENAME = "Podcast27274_playlist.json";
	private static final String PLAYLIST_ID = "podcast_playlist_2";
	/**
	 * Per-screen cache record file, passed to mergeAndDelete right after the shared
	 * "audio_cache.dat" is made the current file, on each cache connection and on restart while
	 * still bound.
	 */
	private static final String CACHE_FILENAME = "Podcast27274_cache.dat";
	/**
	 * Stored in every playlist this screen builds as the episode class name.
	 */
	private static final String EPISODE_CLASS_NAME = "com.ralsator.sourateyasinmustaphalahouni.Podcast27274_Episode";
	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * serviceBinding is set when onStart calls bindService and keeps onStart from binding again
	 * before onServiceConnected runs; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Same pairing for the cache service: cacheBinding is set at bindService, cacheBound at
	 * connection, and onStop clears both.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * Ringtone, notification, alarm and share context actions are carried out only while the
	 * matching flag is true, and onCreateItemMenu offers Share only while shareEnabled is true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareMenuVisible = false;
	private MenuItem refreshItem;
	/**
	 * Set when a refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu then starts the spinner once it finds refreshItem.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh menu item is kept; saved across recreation.
	 */
	private boolean refreshAction;
	/**
	 * True when the track resources must be expanded by the playlist manager. It chooses between
	 * manager loading and direct building in onCreate, and decides whether onStop and onRestart
	 * talk to the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * Managed dialog ids for showDialog: the track info view and the progress dialog shown while
	 * info is fetched.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * True while the track info dialog is up; saved and restored so the dialog content survives
	 * recreation, and cleared by its OK button or by cancelling.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	private boolean autoPlayFirst;
	/**
	 * Track index from the AutoPlayTrack intent extra, -1 for none; consumed at most once by
	 * onServiceConnected or updateAdapter, whichever first finds both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	private boolean configChanging;
	/**
	 * Phase of the blinking time view, flipped on every blinker tick.
	 */
	private boolean blinkVisible = false;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private int lastPosition = -536870913;
	private int lastDuration = -536870913;
	private final Handler handler = new Handler();
	private int toolbarColor;
	/**
	 * Display rotation read in onCreate, -1 when no display was found.
	 */
	private int rotation = -1;
	/**
	 * Last status or error text, saved across recreation and shown again in onCreate.
	 */
	private String statusText;
	/**
	 * -1 until onCreate reads the primary colour index; later used to fetch the app title for
	 * share text.
	 */
	int themeIndex = -1;

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service instance, so the activity calls
			// AudioService methods directly instead of sending intents.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// If the service already holds the same playlist, the service's instance is adopted so
			// the list shows its current track and state. If it holds none, it receives this
			// screen's playlist. If it holds another playlist, it is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// Player type 2 is the same value every play intent from this screen
						// carries.
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
				}
				// make sure cache items already in cache
				cacheRefreshTask = new CacheRefreshTask();
				// Rerun because the service's current item and state are only now known, so cache
				// records can be marked playing, paused or stopped.
				if (cacheRefreshTask != null) {
					cacheRefreshTask.execute();
				}
				// An explicit autoPlayTrack wins over autoPlayFirst, and both are cleared so the
				// play request fires only once, even if the service reconnects.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// The go-to-current-track item depends on audioService, so the menu is rebuilt.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/*
		Defines callbacks for cache service binding, passed to bindService()
	*/
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// The shared record file is made current before the per-screen file is merged into it;
			// the adapter and the refresh task then read the merged state.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete(CACHE_FILENAME);
			// Cache use on the audio service is switched on only if the service holds this
			// screen's playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setCacheEnabled(true);
			}
			// The adapter reads each row's download state from the cache service.
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}
			// make sure cache items already in cache
			cacheRefreshTask = new CacheRefreshTask();
			if (cacheRefreshTask != null) {
				cacheRefreshTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The adapter is detached from the cache so rows stop querying a disconnected service;
			// cacheService itself is left as it is.
			cacheBound = false;
			cacheCheck = null;
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
		}
	};

	// toggles the visibility of the current time view
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				// Shows the time view on one tick and hides it on the next. The flag is flipped
				// after it is used, so the first tick, with blinkVisible false, hides the view.
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// updates the seek bar once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 from the service means no position, and the label then
					// reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reschedules itself every 1000 ms only while playing, so the loop ends on its
					// own once playback stops or pauses.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Latest cache reconciliation task; a new one replaces it on each run, and onStop cancels it.
	 */
	private CacheRefreshTask cacheRefreshTask;
	private SeekBar seekBar;

	/**
	 * Wraps the play intent as a service PendingIntent under the caller's request code. With flags
	 * 0 the platform returns an existing PendingIntent for an equal intent with the same code and
	 * keeps its old extras, so callers pass a fresh code from IdGenerator.next().
	 */
	static PendingIntent buildPendingIntent(Context context, Playlist playlist, int trackIndex, String notificationTitle, int requestCode) {
		Intent playIntent = buildPlayIntent(context, playlist, trackIndex, notificationTitle);
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id
	 * when a playlist is given, the playlist manager's action prefix, an optional non-empty title,
	 * and a PendingIntent that starts a playlist manager load of MANAGER_FILENAME.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String notificationTitle) {
		Intent intent = new Intent("com.ralsator.sourateyasinmustaphalahouni.audio.action.PLAY", null, context,
				AudioService.class);
		intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast27274_PlaylistManager.getActionPrefix());
		if (notificationTitle != null && !notificationTitle.isEmpty()) {
			intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.TITLE", notificationTitle);
		}
		Intent loadIntent = Podcast27274_PlaylistManager.createLoadIntent(context, MANAGER_FILENAME);
		intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast27274_activity_title);
		// Fixed size and a vertical linear layout; layoutManager is kept for saving and restoring
		// the scroll position.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIndex == -1) {
			themeIndex = ColorUtils.getPrimaryColor(this);
		}
		boolean restoringTrackInfo;
		// Restores the track info and status state. restoringTrackInfo becomes true if the info
		// dialog was showing or an item was still being fetched, and in that case the max age
		// passed to loadPlaylist below is 0 instead of the default.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		// A recreated screen does not read the auto-play index again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// While the manager is still loading for an earlier instance, no new request is made; the
		// result arrives through PlaylistManagerReceiver once onStart registers it.
		if (!Podcast27274_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27274_track_types,
					R.array.Podcast27274_track_files);
			if (playlistExpandable) {
				// The refresh menu item is shown only for an expandable playlist.
				refreshAction = true;
				// a saved playlist older than one day is reloaded, unless track info is being restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo
						? Podcast27274_PlaylistManager.DEFAULT_CACHED_PLAYLIST_AGE : 0L);
			} else {
				// Non-expandable tracks are built here from the four resource arrays, with manual
				// expand, repeat off and the current shuffle mode, and are shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast27274/" + PLAYLIST_ID;
				Playlist.PlaylistBuilder trackBuilder = builder.loadTracks(this, R.array.Podcast27274_track_files,
						R.array.Podcast27274_track_titles,
						R.array.Podcast27274_track_descriptions,
						R.array.Podcast27274_track_types);
				trackBuilder.expandPolicy = Playlist.ExpandPolicy.MANUAL;
				trackBuilder.shuffleMode = currentShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.episodeClassName = EPISODE_CLASS_NAME;
				playlist = trackBuilder.build();
				updateAdapter();
			}
		} else {
			// A recreated screen keeps its saved flags; only a fresh start recomputes them.
			if (savedInstanceState == null) {
				refreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27274_track_types,
						R.array.Podcast27274_track_files);
			}
			// While the manager expands, the spinner is started, or deferred until the menu
			// exists.
			if (Podcast27274_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Loads a banner ad into contentAdLayout; onDelayedAdLoad repeats this later.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	@Override
	public void onDestroy() {
		// The info fetch is cancelled with interruption, and the pending item and the service
		// reference are dropped before the superclass tears down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public final void openEpisode(int position) {
		// Negative positions are ignored. The episode screen receives only the index; the playlist
		// it indexes is handed over through the playlist manager's current playlist, and an
		// interstitial is shown before IntentLauncher starts that screen.
		if (position < 0) {
			return;
		}

		Intent episodeIntent = new Intent(this, Podcast27274_Episode.class);
		// CLEAR_TOP removes screens above an existing episode screen instead of stacking another
		// one.
		episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		episodeIntent.putExtra("TRACK_INDEX", position);
		Podcast27274_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.showInterstitial(this, new IntentLauncher(this, episodeIntent));
	}

	/**
	 * Off the main thread, reconciles the cache records of the playlist's items with the files on
	 * disk and with what the audio service is doing. It returns true when any record changed, and
	 * onPostExecute then redraws the list.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Void, Boolean> {
		CacheRefreshTask() {
		}

		@Override
		protected final Boolean doInBackground(Object... params) {
			// Read once: onStop and onDestroy null the fields while this may still run.
			final AudioCacheService cacheService = Podcast27274.this.cacheService;
			final AudioService audioService = Podcast27274.this.audioService;
			boolean changed = false;
			if (playlist != null && cacheService != null) {
				// On a mobile connection, QUEUED items that are streamable and not live are sent
				// to download again.
				boolean mobile = NetworkState.isMobileConnected(Podcast27274.this);
				if (audioService != null) {
					// Playback state is attributed to items only when the service holds this
					// playlist; otherwise nowPlaying is the empty item that the matches call
					// compares against.
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem nowPlaying = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int nItems = playlist.size();
					for(int i = 0; i < nItems && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.url;
						boolean isItem = item.matches(nowPlaying);
						// check if item has been downloaded and still exists
						if (cacheService.isDownloaded(url)) {
							CacheItem cacheItem = cacheService.getCacheItem(url);
							// An item flagged as downloaded whose file is gone has its flag
							// cleared. An item in state DOWNLOADED without the flag gets the flag
							// if its file exists, or state NONE if not. Both cases mark the list
							// as changed.
							if (cacheItem.downloaded) {
								// downloaded item: remove if no longer exists
								if (!isExistingFile(cacheService, cacheItem.filePath)) {
									cacheService.setFlag(url, false); // remove from cache
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// make sure file still exists and update cacheState
								if (isExistingFile(cacheService, cacheItem.filePath)) {
									cacheService.setFlag(url, true);
								} else {
									// file no longer exists so uncache it
									cacheService.setState(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// QUEUED items are requeued only on mobile. Records still marked
							// PLAYING or STREAMING become STOPPED unless the item is the service's
							// current item in this same playlist.
							if (mobile && state == CacheItem.CacheState.QUEUED) {
								if (item.isStreamable() && !item.type.isLiveStream()) {
									cacheService.download(item.url, false);
								}
							} else if (state == CacheItem.CacheState.PLAYING||
									state == CacheItem.CacheState.STREAMING) {
								// check if still playing current item
								if (!samePlaylist || !isItem) {
									// mark as stopped
									cacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// then check if item is now playing and update state
						if (samePlaylist && isItem) {
							// For the current item the record follows the service: STREAMING or
							// PLAYING while it plays, PAUSED while it is paused. Any other service
							// state leaves the record untouched.
							CacheItem.CacheState nextState;
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									nextState = CacheItem.CacheState.STREAMING;
								} else {
									nextState = CacheItem.CacheState.PLAYING;
								}
								cacheService.setState(url, nextState);
								changed = true;
							} else if (audioService.isPaused()) {
								nextState = CacheItem.CacheState.PAUSED;
								cacheService.setState(url, nextState);
								changed = true;
							}
						}
					}
				} else {
					// check episodes currently in playlist
					int nItems = playlist.size();
					// Without a bound audio service only file existence is checked, and playing
					// states stay as they are.
					for (int i = 0; i < nItems && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.url;
						if (cacheService.isDownloaded(url)) {
							CacheItem cacheItem = cacheService.getCacheItem(url);
							if (cacheItem.downloaded) {
								// downloaded item
								if (!isExistingFile(cacheService, cacheItem.filePath)) {
									// no longer exists: remove from cache
									cacheService.setFlag(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// make sure file still exists
								if (isExistingFile(cacheService, cacheItem.filePath)) {
									cacheService.setFlag(url, true);
								} else {
									// file no longer exists so uncache it
									cacheService.setState(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				if (cacheService != null) {
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled task or an unchanged cache causes no redraw.
			if (!isCancelled() && result) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Reacts to AudioCacheService broadcasts: status changes redraw the list, a deleted file from
	 * this playlist raises a toast, a reload of either record file reruns reconciliation, and
	 * error broadcasts with text are toasted.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.ralsator.sourateyasinmustaphalahouni.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOfUrl(fromUri);
				}
			} else if ("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ralsator.sourateyasinmustaphalahouni.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					// The toast appears only if the deleted uri belongs to this playlist.
					// indexOfUrl gives -1 otherwise.
					if (playlist.indexOfUrl(fromUri) != -1) {
						Toast.makeText(Podcast27274.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.ralsator.sourateyasinmustaphalahouni.extra.FILENAME");
				// Only the shared record file or this screen's own file triggers a rerun; loads of
				// other files are ignored.
				if (fileName != null && (fileName.equals("audio_cache.dat") ||
						fileName.equals(Podcast27274.CACHE_FILENAME))) {
					// make sure cache items already in cache
					cacheRefreshTask = new CacheRefreshTask();
					if (cacheRefreshTask != null) {
						cacheRefreshTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ralsator.sourateyasinmustaphalahouni.extra.ERROR_MESSAGE");
				// A missing or empty message shows nothing.
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast27274.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Follows AudioService broadcasts: state changes redraw the list, position changes move the
	 * seek bar and the time label, and errors become status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistActive()) {
				// only pay attention to this if its playlist is current
				return;
			}

			if ("com.ralsator.sourateyasinmustaphalahouni.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ralsator.sourateyasinmustaphalahouni.extra.STATE");
				int type = intent.getIntExtra("com.ralsator.sourateyasinmustaphalahouni.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ralsator.sourateyasinmustaphalahouni.broadcast.POSITION_CHANGED".equals(action)) {
				// Nothing happens while the seek bar is null, which onStop ensures after stopping;
				// the time view is looked up lazily.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.ralsator.sourateyasinmustaphalahouni.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if (timeCurrentView == null) {
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						timeCurrentView.setText(TimeFormatter.format(seekPosition));
					}
				}
			} else if ("com.ralsator.sourateyasinmustaphalahouni.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.ralsator.sourateyasinmustaphalahouni.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ralsator.sourateyasinmustaphalahouni.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ralsator.sourateyasinmustaphalahouni.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED replace the playlist with the
	 * manager's current one, set repeat to off and the current shuffle mode, and hand it to the
	 * service and the adapter. Only LOADED saves it again, and only EXPANDED stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralsator.sourateyasinmustaphalahouni.Podcast27274.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The && binds tighter than ||. doChangeQueue is false when the service is unbound or
				// holds a different playlist, and true when it holds this playlist or none at all.
				boolean doChangeQueue = true;
				if (audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist)) {
					doChangeQueue = false;
				}
				// doChangeQueue is computed before the field is replaced, so it compares the
				// service's playlist with the previous one.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newList = Podcast27274_PlaylistManager.getCurrentPlaylist();
				// A null current playlist leaves the old list showing.
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					// Saves through the manager, which reads the current playlist that
					// savePlaylist sets.
					savePlaylist();
					if (doChangeQueue) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.ralsator.sourateyasinmustaphalahouni.Podcast27274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so the tracks are expanded afresh.
				refreshPlaylist();
			} else if ("com.ralsator.sourateyasinmustaphalahouni.Podcast27274.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean doChangeQueue = true;
				if (audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist)) {
					doChangeQueue = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newList = Podcast27274_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					if (doChangeQueue) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if ("com.ralsator.sourateyasinmustaphalahouni.Podcast27274.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ralsator.sourateyasinmustaphalahouni.Podcast27274.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException for a string that names no
					// ExpandStatus constant; only ERROR_EXPANDING stops the spinner.
					ExpandStatus status = ExpandStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralsator.sourateyasinmustaphalahouni.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ralsator.sourateyasinmustaphalahouni.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * True only when both exist and the service's playlist is the same playlist as this screen's;
	 * used to route the transport buttons and to filter service broadcasts.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// hands the given playlist to the audio service, keeping the service's current track if it matches
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a bound service or a new playlist. When the service holds a
		// playlist that is neither the instance in the playlist field nor the same playlist as the
		// new one, the method returns and the service keeps its playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebugEnabled();
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The current index is the service list's index when that slot still holds the
					// service's current item. Otherwise the current item is looked up in the new
					// list, first as the same item and then by URL. Example: the service list
					// reports -1 while the service still plays an episode that sits at index 5 of
					// the new list; the lookup gives 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(current.url);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so that onCreateItemMenu, which reads playlist.state,
				// agrees with the service.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Builds share text: the title, then a bracket of album, artist and short date in that order,
	 * skipping empty parts, then the URL; without a title, just the URL. Example: title Ep, album
	 * A, no artist and a date give "Ep (A, short date) url". The result is always wrapped in the
	 * listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String date = item.date;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				if (hasAlbum || hasArtist || hasDate) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasDate) {
							Date dateObj = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this, dateObj.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						title += artist;
						if (hasDate) {
							Date dateObj = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this, dateObj.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasDate) {
						Date dateObj = DateParser.parse(date);
						title += DateUtils.formatDateTime(this, dateObj.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				if (title.length() > 0) {
					title += " ";
				}
				title += item.url;
				result = title;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					result = url;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * First stores the request so the permission callbacks can finish it. Without storage
	 * permission it asks the system, showing an explanation dialog first when the platform says
	 * one is due, and onRequestPermissionsResult completes the request. With permission it applies
	 * the ringtone type at once and clears the request.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// permission has already been granted?
		if (android.support.v4.content.ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// no
			// should we explain the request?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The stored code is sent, so the result can be mapped
										// back to ringtone, notification or alarm.
										ActivityCompat.requestPermissions(Podcast27274.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// no explanation needed; go ahead and request it
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// yes
			switch (requestCode) {
				// Codes 1, 2 and 3 map to the ringtone, notification and alarm types.
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The result carries no track index, so the stored pendingTrackIndex is used. A denied or
		// empty result does nothing, and the pending request is cleared for every code afterwards.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * True for any non-null string other than lastBadHtml; used to skip a live-stream URL already
	 * remembered as bad.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 is the request code of the system write-settings screen. On return, if writing is now
		// allowed and a request is pending, the storage permission step follows; otherwise the
		// request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands this playlist to the service, then starts PLAY at the playlist's current
			// index, or at 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.PLAYER_TYPE", 2);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Prev and next go to the service when it plays this playlist; otherwise only the
				// local current index moves and the list is redrawn.
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				switch(repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Applies a repeat mode to the service and the playlist, stores its name under REPEAT_MODE in
	 * a private preferences file with a synchronous commit, and shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs =
				getSharedPreferences("com.ralsator.sourateyasinmustaphalahouni.SoundBoardActivity",
						MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toastMessage != null && toastMessage.length() > 0) {
				// One Toast is created lazily and reused, so rapid changes replace its text
				// instead of queueing several toasts.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items built in onCreateItemMenu carry the track position as item id and the action as
		// group id; -1 or an unknown group goes to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;
		int groupId = item.getGroupId();
		switch(groupId) {
			// Ringtone, notification and alarm first need the system write-settings right, then
			// storage permission; each path carries the code 1, 2 or 3 together with the position.
			case 1: // Ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2: // Notification
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3: // Alarm
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			// Share sends the item's description as plain text; a missing playlist or item gives a
			// toast instead.
			case 4: // Share
				if (shareEnabled) {
					int toastId = 0;
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(position);
						if (playlistItem != null) {
							String message = describeItem(playlistItem);
							// An empty description falls back to the listening_to text with the
							// app title.
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										ColorUtils.getTitle(this, themeIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							toastId = R.string.error_could_not_get_selected_item;
						}
					} else {
						toastId = R.string.error_no_playlist;
					}
					if (toastId != 0) {
						Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Storing the item and then showing the progress dialog starts the fetch, because
			// onPrepareDialog picks a loader for trackInfoItem.
			case 6: // Show Track Info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Streamable, non-live items only. A fresh request code keeps each auto-play
			// PendingIntent separate. A bound cache service receives it directly; otherwise the
			// service is started with a DOWNLOAD intent that has AUTOPLAY set.
			case 11: // Download and Play
				if (playlist != null) {
					AudioItem episode = playlist.getItem(position);
					if (episode != null) {
						if (episode.isStreamable() && !episode.type.isLiveStream()) {
							int requestCode = IdGenerator.next();
							PendingIntent autoplayIntent =
									buildPendingIntent(Podcast27274.this, playlist, position,
											episode.title, requestCode);
							if (autoplayIntent != null) {
								if (cacheService != null) {
									cacheService.downloadWithOptions(episode.url, false, true, autoplayIntent);
								} else {
									intent = new Intent("com.ralsator.sourateyasinmustaphalahouni.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.FROM_URI", episode.url);
									intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.AUTOPLAY", true);
									intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(Podcast27274.this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			// The same download without auto-play; when the cache service is unbound, it is
			// started with a DOWNLOAD intent.
			case 12: // Download
				if (playlist != null) {
					AudioItem episode = playlist.getItem(position);
					if (episode != null) {
						if (episode.isStreamable() && !episode.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(episode.url, false);
							} else {
								intent = new Intent("com.ralsator.sourateyasinmustaphalahouni.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.FROM_URI", episode.url);
								intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; without one nothing happens.
			case 13: // Cancel Download
				if (playlist != null && cacheService != null) {
					AudioItem episode = playlist.getItem(position);
					if (episode != null) {
						cacheService.cancelDownload(episode.url);
					}
				}
				break;
			// Stream and Play share one path, and playTrack resumes at the cached progress when
			// there is one.
			case 14: // Stream
			case 15: // Play
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and Stop act only on the service's current track in this playlist.
			case 16: // Pause
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setCacheEnabled(true);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// For the current track of the active playlist, the service seeks to 0 and the saved
			// progress is reset. For any other track only the saved progress is reset, which needs
			// the cache service. The list is redrawn when anything changed.
			case 18: // Rewind
				if (audioService != null && playlist != null) {
					boolean doNotify = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 2;
						audioService.setCacheEnabled(true);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(position), 0);
						}
						doNotify = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUrl(position), 0);
						doNotify = true;
					}
					if (doNotify) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Delete goes to the bound cache service, or starts it with a DELETE intent.
			case 19: // Delete
				if (playlist != null) {
					AudioItem episode = playlist.getItem(position);
					if (episode != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(episode.url);
						} else {
							intent = new Intent("com.ralsator.sourateyasinmustaphalahouni.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.FROM_URI", episode.url);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group reports true, even when its action was disabled or did nothing.
		return true;
	}

	/**
	 * Builds a row's context menu, using the group id as the action code that
	 * onContextItemSelected switches on and the item id as the position; an invalid position gets
	 * no items.
	 */
	@Override
	public void onCreateItemMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Download, play and delete entries need a bound cache service; without one only Share
			// can be offered.
			if (cacheService != null) {
				boolean forSamePlaylist = false;
				// hasFile, not isDownloaded: a queued, downloading or streamed item has an entry but no file.
				if (item != null && item.isStreamable() && !item.isLocalFile()
						&& !cacheService.hasFile(item.url)) {
					// Download entries need downloadAndPlayEnabled and an item that is not queued,
					// downloading, downloaded or playing; download-and-play is also hidden while
					// the item streams.
					if (downloadAndPlayEnabled) {
						CacheItem.CacheState state = cacheService.getState(item.url);
						boolean enable = cacheService != null &&
								state != CacheItem.CacheState.QUEUED &&
								state != CacheItem.CacheState.DOWNLOADING &&
								state != CacheItem.CacheState.DOWNLOADED &&
								state != CacheItem.CacheState.PLAYING;
						if (enable) {
							if (cacheService.getState(item.url) != CacheItem.CacheState.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					// Cancel appears only during a download. Stream appears unless the item is
					// streaming, downloading, downloaded or playing.
					CacheItem.CacheState state = cacheService.getState(item.url);
					boolean enable = cacheService != null &&
							state == CacheItem.CacheState.DOWNLOADING;
					if (enable) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					state = cacheService.getState(item.url);
					enable = cacheService != null &&
							state != CacheItem.CacheState.STREAMING &&
							state != CacheItem.CacheState.DOWNLOADING &&
							state != CacheItem.CacheState.DOWNLOADED &&
							state != CacheItem.CacheState.PLAYING;
					if (enable) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					// Pause and Stop apply when this row is the service's current track in this
					// playlist. Rewind appears when the service position is above 0, or otherwise
					// when the saved cache progress is above 0.
					forSamePlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);
					if (forSamePlaylist && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (forSamePlaylist && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(item.url) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// Local or downloaded items take their state from playlist.state, which
					// syncServicePlaylist copies from the service. Play is hidden only while this
					// row plays, Pause shows while playing or preparing, Stop unless stopped, and
					// Delete when the cache reports the item downloaded.
					forSamePlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);
					AudioService.PlayerState state = playlist.state;
					if (!forSamePlaylist || state != AudioService.PlayerState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (forSamePlaylist) {
						if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlayerState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService.getProgress(item.url) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					if (item != null && cacheService.isDownloaded(item.url)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Sets the current index and looks the item up in the adapter. With both an item and a
	 * service, it gives the service this playlist and starts PLAY at the index, seeking to the
	 * cached progress when that is 0 or more. The service is started before binding, and is bound
	 * with the same intent if it is not bound yet. A missing adapter, item or service changes only
	 * the index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		} else {
			item = null;
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheEnabled(true);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.TRACK_INDEX", index);
			if (cacheService != null) {
				int seekTo = cacheService.getProgress(item.url);
				if (seekTo >= 0) {
					intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);
			// Dropped so the next status text looks the title view up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Share becomes an always-shown icon only while shareMenuVisible. Refresh stays only while
	 * refreshAction, and a spinner deferred by startRefreshAnimation starts now that refreshItem
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		Intent intent = null;
		switch (item.getItemId()) {
			// Repeat choices need a playlist; without one the item is left unconsumed and passed
			// to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					consumed = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					consumed = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					consumed = false;
				}
				break;
			// Shuffle choices are left unconsumed and fall through to the superclass.
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				consumed = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				consumed = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(),
							null, Podcast27274.this, audioService.getClass());
				}
				if (intent != null) {
					startService(intent);
				}
				break;
			// currentTrack is assigned inside the condition, so it is set only after playlist and
			// service exist and match, and -1 there still means no current track. The episode
			// screen receives the index, and the playlist goes through the manager; no
			// interstitial is shown here.
			case R.id.goto_current_track:
				intent = null;
				int currentTrack = -1;
				String errorMessage = null;
				if (playlist == null || audioService == null ||
						!playlist.isSamePlaylist(audioService.getPlaylist()) ||
						(currentTrack = playlist.getCurrentIndex()) == -1) {
					errorMessage = getString(R.string.no_current_track);
				}
				if (errorMessage != null) {
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				} else {
					intent = new Intent(this, Podcast27274_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);
					Podcast27274_PlaylistManager.setCurrentPlaylist(this.playlist);
					startActivity(intent);
				}
				break;
			// Share text prefers the service's now-playing text, unless it is empty or the
			// no_track text, followed by the current item's URL. Next comes the description of the
			// playlist's current item, and last the listening_to text with the app title.
			case R.id.share:
				intent = null;
				String shareString = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlayingString = audioService.getNowPlayingText();
					if (nowPlayingString == null || nowPlayingString.length() == 0 ||
							nowPlayingString.equals(getString(R.string.no_track))) {
					} else {
						shareString = getString(R.string.listening_to, nowPlayingString);
					}
					AudioItem nowPlaying = audioService.getCurrentItem();
					if (nowPlaying != null) {
						if (shareString.length() > 0) {
							shareString += " ";
						}
						shareString += nowPlaying.url;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						shareString = describeItem(playlist.getCurrentItem());
					}
				}
				if (shareString.length() == 0) {
					shareString = getString(R.string.listening_to,
							ColorUtils.getTitle(this, themeIndex));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareString);
				startActivity(intent);
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			// The scroll position is saved before expanding, and updateAdapter restores it when
			// the expanded list arrives.
			case R.id.refresh:
				saveScrollState();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			default:
				consumed = false;
				break;
		}
		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current-track is shown under the same conditions that onOptionsItemSelected needs
		// in order to open it.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean enabled = true;
			if (playlist == null || audioService == null ||
					!playlist.isSamePlaylist(audioService.getPlaylist()) ||
					playlist.getCurrentIndex() == -1) {
				enabled = false;
			}
			item.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast27274_activity_title);
	}

	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Asks the playlist manager to expand the track resources. A playlist with this screen's id
	 * and settings, built without loading tracks, becomes the manager's current playlist, and the
	 * intent names the four resource arrays and the file to save to after expanding. The result
	 * returns as PLAYLIST_EXPANDED or ERROR, which stop the spinner started here.
	 */
	private void refreshPlaylist() {

		Intent intent = new Intent("com.ralsator.sourateyasinmustaphalahouni.Podcast27274.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast27274_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast27274/" + PLAYLIST_ID;
		builder.expandPolicy = Playlist.ExpandPolicy.MANUAL;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.episodeClassName = EPISODE_CLASS_NAME;
		Playlist newPlaylist = builder.build();
		Podcast27274_PlaylistManager.setCurrentPlaylist(newPlaylist);

		intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast27274_track_files);
		intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast27274_track_titles);
		intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast27274_track_descriptions);
		intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast27274_track_types);
		intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.FILENAME", MANAGER_FILENAME);
		intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, or gives the existing one the new playlist and the cache
	 * if bound, then restores the scroll. Auto-play runs only with a bound service that is
	 * stopped, or paused on another playlist, so a track this playlist is already playing or
	 * pausing is not restarted. Without a service, the flags are kept for onServiceConnected.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// create new adapter
			recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, cacheService));
		} else {
			EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCache(cacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				// Cleared even when nothing played, so the request is never replayed later.
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Scrolls to the index stored under listIndex in this activity's private preferences, or to 0
	 * when none was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, together with the
	 * playlist's player state and current index, and commits synchronously.
	 */
	private void saveScrollState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll is saved on every pause, so a later refresh or reload can restore it.
		saveScrollState();
		configChanging = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return from the background, an expanded playlist is expanded again, and a saved one
		// is reloaded with the default maximum age.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			ExpandStatus expandStatus = Podcast27274_PlaylistManager.getStatus(this);
			if (expandStatus == ExpandStatus.EXPANDED) {
				// refresh playlist
				refreshPlaylist();
			} else if (expandStatus == ExpandStatus.SAVED) {
				loadPlaylist(Podcast27274_PlaylistManager.DEFAULT_CACHED_PLAYLIST_AGE);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the screen is being kept across a configuration change; onPause resets the
		// flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The keys match those onCreate reads; the info dialog's scroll offset is captured only
		// while the dialog shows and its view exists.
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The play mode preference is read again on every start.
		playerType = PodcastPreferences.getPlayMode(this);

		Intent intent;
		// Binding is skipped while a bind is pending or established; the START intent here only
		// binds and does not start the audio service.
		if (!serviceBound && !serviceBinding) {
			// Bind to AudioService
			serviceBinding = true;
			intent = new Intent("com.ralsator.sourateyasinmustaphalahouni.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.PLAYER_TYPE", 2);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so it keeps running after onStop unbinds;
		// BIND_IMPORTANT raises its priority while bound.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			intent = new Intent("com.ralsator.sourateyasinmustaphalahouni.AudioCache.action.START", null, getApplicationContext(),
					AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound) {
			// If the cache service is still bound, the record files are merged again, as the
			// connection callback would do.
			if (cacheService != null) {
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.mergeAndDelete(CACHE_FILENAME);
			}
		}
		// Each receiver is registered once per start, then unregistered and nulled in onStop so
		// the next onStart registers it again; all four use the app-local broadcast manager.
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralsator.sourateyasinmustaphalahouni.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ralsator.sourateyasinmustaphalahouni.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ralsator.sourateyasinmustaphalahouni.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ralsator.sourateyasinmustaphalahouni.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ralsator.sourateyasinmustaphalahouni.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralsator.sourateyasinmustaphalahouni.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ralsator.sourateyasinmustaphalahouni.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ralsator.sourateyasinmustaphalahouni.Podcast27274.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ralsator.sourateyasinmustaphalahouni.Podcast27274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ralsator.sourateyasinmustaphalahouni.Podcast27274.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ralsator.sourateyasinmustaphalahouni.Podcast27274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ralsator.sourateyasinmustaphalahouni.Podcast27274.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving it.
		if (playlistExpandable) {
			// save playlist only if not saving via PlaylistManager
			if (!Podcast27274_PlaylistManager.isSaving(this)) {
				savePlaylist(); // playlist might need saved
			}
		}
		// Cancelled before the services it reads are unbound.
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The adapter drops the cache before unbinding, and the save request is made while
		// cacheService is still set.
		EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache(null);
		}
		AudioCacheService.requestSave(this, cacheService);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// View references are dropped, which also stops the seek bar updates from the position
		// broadcasts until the views are found again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A cache path counts only if it is non-empty and a file exists at the path the cache service
	 * resolves for it.
	 */
	private boolean isExistingFile(AudioCacheService cacheService, String filepath) {
		return cacheService != null && filepath != null && filepath.length() > 0 &&
				new File(cacheService.getCachedFilePath(filepath)).exists();
	}

	/**
	 * With the refresh item present, its action view becomes a ProgressBar; otherwise
	 * progressWhenReady defers this to onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean needPost = true;
		if (refreshItem != null) {
			needPost = false;
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
		}
		progressWhenReady = needPost;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * The manager reads its current playlist, so that is set before the SAVE service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ralsator.sourateyasinmustaphalahouni.Podcast27274.PlaylistManager.action.SAVE", null,
				this, Podcast27274_PlaylistManager.class);
		intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.FILENAME", MANAGER_FILENAME);
		Podcast27274_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to load MANAGER_FILENAME subject to the given maximum age; the outcome
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.ralsator.sourateyasinmustaphalahouni.Podcast27274.PlaylistManager.action.LOAD", null,
				this, Podcast27274_PlaylistManager.class);
		intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.FILENAME", MANAGER_FILENAME);
		intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Contents of the track info dialog, kept in fields so onSaveInstanceState can save them and
	 * onPrepareDialog can fill the view again after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; non-null means the progress dialog still awaits a result,
	 * and it is saved across recreation.
	 */
	AudioItem trackInfoItem;
	InfoLoaderTask trackInfoTask;
	volatile String lastBadHtml; // used to avoid trying to load invalid html over and over

	/**
	 * Called when a loader finishes. It clears the task and item first, then, on the handler's
	 * thread, removes the progress dialog, fills the info fields and shows the info dialog. With
	 * stream info the title becomes the item title, two line separators and the stream title, for
	 * example Show, a blank line, Song; the status block lists online state, listeners, peak,
	 * maximum and bitrate.
	 */
	private void loadTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				if (info != null && info != StreamInfo.empty()) {
					String separator = System.getProperty("line.separator");
					trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + separator + separator +
							info.getStreamTitle() : item.title;
					trackInfoShoutcast = getString(info.streamStatus != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) + separator +
							getString(R.string.metadata_current_listeners, info.currentListeners,
									info.uniqueListeners) + separator +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
							getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
							getString(R.string.metadata_bitrate, info.bitrate);
				} else {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewHtml(item.url);
			}
		});
	}

	/**
	 * Stores the text for saving and writes it to the track title view, which is looked up lazily.
	 */
	private void setStatusText(String string) {
		statusText = string;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(string);
		}
	}

	/**
	 * Writes to the current time view, found lazily because onStop clears nothing here but the
	 * view may not exist yet.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Managed dialogs are created once per id until removeDialog is called, and onPrepareDialog
	 * fills them on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels a running fetch and removes the dialog so
				// it is created anew the next time.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
			// Each section's heading, line and text are shown only when its text is non-empty and
			// set to GONE otherwise; the description's scroll offset is restored in a post, after
			// layout.
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					View view = trackInfoView;
					TextView tv = (TextView) view.findViewById(R.id.title_text);
					if (tv != null) {
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
								getString(R.string.track_has_no_title));
					}
					View lineView = null;
					View headingView = view.findViewById(R.id.artist_heading);
					lineView = view.findViewById(R.id.artist_line);
					tv = (TextView) view.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					headingView = view.findViewById(R.id.album_heading);
					lineView = view.findViewById(R.id.album_line);
					tv = (TextView) view.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView !=null) lineView.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					headingView = view.findViewById(R.id.year_heading);
					lineView = view.findViewById(R.id.year_line);
					tv = (TextView) view.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					headingView = view.findViewById(R.id.shoutcast_heading);
					lineView = view.findViewById(R.id.shoutcast_line);
					tv = (TextView) view.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
					headingView = view.findViewById(R.id.description_heading);
					lineView = view.findViewById(R.id.description_line);
					tv = (TextView) view.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
				}
				break;
			// Chooses the loader for trackInfoItem. Live streams use TrackInfoDownloadTask unless
			// the URL equals lastBadHtml, which shows empty info at once. Assets are read through
			// an AssetFileDescriptor under the playlist folder, and a failure to open them falls
			// back to empty info. Other items use StreamInfoTask. Every callback ends in
			// loadTrackInfo.
			case DIALOG_GETTING_TRACK_INFO:
				if (trackInfoItem != null) {
					final AudioItem item = trackInfoItem;
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.url)) {
							trackInfoItem = item;
							final InfoLoaderCallback callback = new InfoLoaderCallback() {
								public void onInfoLoadComplete(StreamInfo info) {
									loadTrackInfo(item, info);
								}
							};
							TrackInfoDownloadTask task = new TrackInfoDownloadTask(callback);
							trackInfoTask = task;
							task.execute(item.url);
						} else {
							loadTrackInfo(item, StreamInfo.empty());
						}
					} else {
						trackInfoItem = item;
						final InfoLoaderCallback callback = new InfoLoaderCallback() {
							public void onInfoLoadComplete(StreamInfo info) {
								loadTrackInfo(item, info);
							}
						};
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.folder));
								task.execute(afd);
							} catch (IOException ioe) {
								ioe.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											loadTrackInfo(item, StreamInfo.empty());
										}
									});
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(item.url);
						}
					}
				} else {
					// Without an item, the progress dialog is removed on a later pass of the main
					// loop.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the banner into the same layout that onCreate used.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Checks, in order, that external storage is mounted, that the index gives an item, that it is
	 * not a live stream and, for the ringtone type, that there is a phone radio; each failure is
	 * toasted. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		// ringtone type:
		// 1 = ringtone
		// 2 = notification sound
		// 4 = alarm sound
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (audioItem != null) {
				// unsupported formats include live streams
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasPhone()) {
					if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Names the ringtone type for messages; any other type throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String text;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				text = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				text = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				text = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return text;
	}

	/**
	 * Stores the request, then offers the system write-settings screen for this package; its
	 * result returns to onActivityResult under code 50.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ralsator.sourateyasinmustaphalahouni"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Before Android M the right is not checked and counts as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasPhone() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as having a phone; only PHONE_TYPE_NONE means no
		// phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		// Storage counts as usable only in the MEDIA_MOUNTED state, which excludes read-only
		// mounts.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	protected void onToolbarSwatchReady(int backColor, int textColor) {
		// -1 is ignored, so the previous colour is kept.
		if (backColor != -1) {
			toolbarColor = backColor;
		}
	}
}
