package com.ralsator.sourateyasinmustaphalahouni;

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
import android.graphics.PorterDuff;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the music control buttons and as the row click and row context
 * menu listener for the EpisodeAdapter it creates in refreshAdapter.
 */
public class Audio219012 extends AndromoActivity implements View.OnClickListener,
       EpisodeAdapter.ItemClickListener, EpisodeAdapter.ItemContextListener
{
	private static boolean restoreSettings = true;

	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached, passing this activity and "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Dialog ids for showDialog and removeDialog. GETTING_TRACK_INFO_DIALOG is a progress dialog
	 * shown while info loads, and showTrackInfo replaces it with TRACK_INFO_DIALOG.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Used both as the requestPermissions request code and as the key that selects the
	 * RingtoneManager sound type in setSoundWithPermission and onRequestPermissionsResult.
	 */
	private static final int PERMISSION_RINGTONE = 1;
	private static final int PERMISSION_NOTIFICATION = 2;
	private static final int PERMISSION_ALARM = 3;

	/**
	 * Request code for the system write settings screen; onActivityResult matches it to resume the
	 * pending sound request.
	 */
	private static final int REQUEST_SHOW_SETTINGS = 50;

	/**
	 * 24 hours (24 × 60 × 60 × 1000 ms), passed as the maximum playlist age to loadPlaylist at
	 * creation and restart.
	 */
	private static final long NETWORK_EXPIRY_TIME_MILLISECS = 86400000L;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set only in onCreateOptionsMenu when needRefreshAction is true; showRefreshAction and
	 * hideRefreshAction swap its action view between a spinner and nothing.
	 */
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show the
	 * spinner once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;

	private int toolbarColor;
	/**
	 * Fallback tint until applyToolbarTheme derives the accent and secondary colors from the
	 * toolbar theme or swatch.
	 */
	private int accentColor;
	private int secondaryColor;

	/**
	 * Inflated by onCreateDialog for TRACK_INFO_DIALOG; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True from showTrackInfo until the info dialog's OK button or cancel; saved and restored so
	 * the dialog is shown again after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Cleared in onCreate and after each auto-play attempt; when true and autoPlayTrack is -1,
	 * refreshAdapter or the service connection plays index 0.
	 */
	private boolean pendingAutoPlay;
	/**
	 * List index requested by the launching intent, or -1 for none; consumed once by
	 * refreshAdapter or onServiceConnected.
	 */
	private int autoPlayTrack;
	/**
	 * Mirror of the title text; other code compares it with the no_track string to decide whether
	 * a title may be overwritten or cleared.
	 */
	private String statusText;

	private boolean serviceBound;
	/**
	 * Set before bindService and cleared in onStop, so onStart and playTrackAt do not bind twice
	 * while a connection is pending.
	 */
	private boolean bindRequested;
	private boolean cacheBound;
	/**
	 * Same pairing as bindRequested and serviceBound, for the cache service connection.
	 */
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private PlayerType playerType;

	/**
	 * Toggles the current time label while playback is paused; started on Paused and stopped by
	 * stopTimeBlink.
	 */
	private BlinkTimer blinkTimer;
	private boolean blinkVisible;

	/**
	 * Each receiver is registered in onStart only while its field is null and is unregistered and
	 * nulled in onStop.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Started when the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Views cached lazily by the setters that use them; onStop nulls seekBar and titleView so they
	 * are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Restored from saved state or computed in onCreate; when true, onStop saves the playlist and
	 * onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;

	private Playlist playlist;
	/**
	 * One Toast reused by showToast, so a new message replaces the previous one instead of queuing
	 * another.
	 */
	private Toast toast;

	private AudioCacheApi cacheApi;

	/**
	 * -1 until onCreate fills it from ColorUtils.getPrimaryColor; passed to ColorUtils.getTitle
	 * for the default share text.
	 */
	int themeIndex;

	/**
	 * Request code and list index of a pending sound change, or -1 for none. They carry the
	 * request across the confirm dialog, the permission prompt and the settings screen, and every
	 * exit path resets both.
	 */
	private int permissionRequestCode;
	private int permissionItemIndex;

	/**
	 * Saved and restored with instance state; isNewStatus compares a stream URL against it to
	 * decide whether live stream info must be fetched.
	 */
	volatile String lastStatusHtml;

	// rotation tracking
	private int displayRotation;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	boolean retainingInstance;

	/**
	 * All five flags are set true in the constructor; they gate the share action and the context
	 * menu entries and their handlers.
	 */
	private boolean shareMenuVisible;
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareTrackEnabled;

	/**
	 * Track whose info is being fetched; non-null while GETTING_TRACK_INFO_DIALOG is pending, and
	 * saved so onCreate can restart the fetch after recreation.
	 */
	private AudioItem trackInfoItem;
	/**
	 * Text shown by TRACK_INFO_DIALOG; all of it is saved and restored so the dialog can be
	 * rebuilt without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Running info fetch; cancelled by the progress dialog's cancel and by onDestroy, and cleared
	 * by showTrackInfo.
	 */
	InfoLoaderTask trackInfoTask;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that constructs the
	 * activity; used to run dialog changes from info callbacks.
	 */
	private final Handler handler;

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * onCreate dereferences R.id.recycler from this layout without a null check, so audio_main
	 * must contain it.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * -1 in themeIndex, permissionRequestCode, permissionItemIndex, displayRotation and
	 * autoPlayTrack marks "not set yet".
	 */
	public Audio219012()
	{
		themeIndex = -1;
		permissionRequestCode = -1;
		permissionItemIndex = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		accentColor = 0xdfffffff;
		secondaryColor = 0xdfffffff;
		serviceBound = false;
		bindRequested = false;
		ringtoneEnabled = true;
		notificationEnabled = true;
		alarmEnabled = true;
		shareTrackEnabled = true;
		shareMenuVisible = true;
		blinkVisible = false;
		handler = new Handler();
		displayRotation = -1;
		autoPlayTrack = -1;
		// Each tick flips the current time label between visible and invisible. stopTimeBlink
		// stops this and leaves the label visible.
		blinkTimer = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio219012_activity_title);
	}

	/**
	 * Builds the share text for an item: the title with an optional parenthesised "artist, album,
	 * date" tail, then the URL when the item has a shareable one, all wrapped in the listening_to
	 * string. For title "A", artist "B", no album and date "2001" the inner text is "A (B, 2001)".
	 * With no title the URL alone is used, and a null item or one with neither title nor URL
	 * yields "".
	 */
	private String describeItem(AudioItem item)
	{
		String message = "";
		if (item != null && item.title != null && item.title.length() > 0)
		{
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String date = item.date;

			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasDate = date != null && date.length() > 0;

			// Only the present parts are joined, each after the first preceded by ", ", so no
			// empty slots appear; for album "C" alone the tail is " (C)".
			if (hasArtist || hasAlbum || hasDate)
			{
				title += " (";
				if (hasArtist)
				{
					title += artist;
					if (hasAlbum)
						title += ", " + album;

					if (hasDate)
						title += ", " + date;
				}
				else if (hasAlbum)
				{
					title += album;
					if (hasDate)
						title += ", " + date;
				}
				else if (hasDate)
				{
					title += date;
				}
				title += ")";
			}

			if (!item.hasShareableUrl())
				message = title;
			else
			{
				if (title.length() > 0)
					title += " ";
				title += item.url;
				message = title;
			}
		}
		else if (item != null && item.url != null && item.url.length() > 0)
		{
			message = item.url;
		}

		// An empty result is returned unwrapped so callers can detect it and substitute the app
		// title.
		return message.length() > 0 ? getString(R.string.listening_to, message) : message;
	}

	/**
	 * Stores the request before anything else because the rationale dialog and
	 * onRequestPermissionsResult read it later. With storage write permission already granted it
	 * sets the sound at once and clears the stored request; otherwise it asks, through the
	 * rationale dialog when the platform says one is due.
	 */
	private void setSoundWithPermission(int requestCode, int position)
	{
		permissionRequestCode = requestCode;
		permissionItemIndex = position;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// showConfirmDialog attaches this listener to both buttons, so the button
						// id decides between requesting the permission and dropping the stored
						// request.
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio219012.this,
									new String[]
								{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							permissionRequestCode = -1;
							permissionItemIndex = -1;
							break;
						}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]
					{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// A code outside the three known values sets nothing, and the stored request is still
			// cleared below.
			switch (requestCode)
			{
			case PERMISSION_RINGTONE:
				setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_NOTIFICATION:
				setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_ALARM:
				setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
				break;
			}

			permissionRequestCode = -1;
			permissionItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file, accepting it if no older
	 * than maxAgeMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
	 * PlaylistManagerReceiver, and the latter starts expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// Launch a service to handle loading the playlist.
		Intent intent = new Intent("com.ralsator.sourateyasinmustaphalahouni.Audio219012.PlaylistManager.action.LOAD",
				null, this, Audio219012_PlaylistManager.class);
		intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.FILENAME",
				"Audio219012_playlist.json");
		intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Callback target of the info tasks. It clears the pending fetch state first, so a save and
	 * restore in between does not restart a finished fetch, then posts the UI work to the handler
	 * to swap the progress dialog for the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		// post the show to the UI thread
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					final String newLine = System.getProperty("line.separator");
					String shoutcast = "";
					// Reference comparison against the shared empty instance: with null or empty
					// info only the item title is shown and the stream section stays blank, which
					// hides it.
					if (info == null || info == StreamInfo.empty())
					{
						trackInfoTitle = item.title;
					}
					else
					{
						// A non-empty stream title is placed under the item title after one blank
						// line.
						trackInfoTitle = info.getStreamTitle().length() > 0 ?
								item.title + newLine + newLine + info.getStreamTitle()
								: item.title;

						// A non-zero streamStatus reads as online. The listener, peak, maximum and
						// bitrate lines follow, one per line.
						shoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ newLine
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for every track shown this way.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// The new content starts at the top; only a restored dialog keeps a saved
					// scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewStatus(item.url);
				}
			});
		}
	}

	/**
	 * SHUFFLE only retints the current icon with the accent color. SEQUENTIAL, and any other mode,
	 * resets the shuffle drawable and tints it with the secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton imageView =
				(ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView == null)
			return;

		switch (mode)
		{
		case SHUFFLE:
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			break;
		case SEQUENTIAL:
		default:
			imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_shuffle_black_24dp));
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * Applies a mode to both the activity playlist and the service queue, updates the indicator,
	 * persists the mode and optionally toasts. The activity playlist is shuffled first so its
	 * order can be reused for the service queue.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String userMessage)
	{
		// Set the shuffle mode in the activity's playlist and create a new
		// shuffle order if needed.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist serviceQueue = null;
		if (audioService != null)
			serviceQueue = audioService.getPlaylist();

		// Set the shuffle mode in the service queue. Reuse the activity's
		// shuffle order when it fits the queue, otherwise shuffle the queue.
		if (serviceQueue != null)
		{
			serviceQueue.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean copied = false;
				// The order is copied when the queue is empty or has the same length. For example,
				// a 10-item order is copied to a 10-item queue so both play alike, while an 8-item
				// queue gets its own shuffle.
				if (playlist != null && playlist.shuffleOrder != null
						&& (serviceQueue.items == null || serviceQueue.items.size() == 0
						|| playlist.shuffleOrder.size() == serviceQueue.items.size()))
				{
					// A new list is built so later reshuffles of one playlist do not change the
					// other's order.
					serviceQueue.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					copied = true;
				}
				if (!copied)
					serviceQueue.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Save the value in preferences.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// Menu selections pass null, so only the indicator button shows a toast.
		if (userMessage != null && userMessage.length() > 0)
			showToast(userMessage);
	}

	/**
	 * Picks icon and tint per mode: ALL_TRACKS and ONE_TRACK use the accent color, with the
	 * repeat-one icon for a single track, while OFF and unknown modes use the plain repeat icon in
	 * the secondary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView imageView =
				(ImageView)findViewById(R.id.indicator_repeat);
		if (imageView == null)
			return;

		switch (mode)
		{
		case ALL_TRACKS:
			imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
			imageView.setColorFilter(
					ThemeResolver.getColor(Audio219012.this,
							R.attr.colorPrimary));
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			break;
		case ONE_TRACK:
			imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_one_black_24dp));
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			break;
		case OFF:
		default:
			imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_repeat_black_24dp));
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * Pushes the mode to the service and to the activity playlist, refreshes the indicator and
	 * stores the mode name under REPEAT_MODE for loadRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String userMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Save the value in preferences.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (userMessage != null && userMessage.length() > 0)
			showToast(userMessage);
	}

	/**
	 * The same click listener serves OK and Cancel, so it must check the button id; dismissing
	 * with back or outside touch reaches cancelListener instead.
	 */
	private void showConfirmDialog(String confirmMessage,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog dialog
				= new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(confirmMessage).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/**
	 * Keeps exactly one of play and pause visible when both exist. A playing service only shows
	 * pause when its queue is this playlist; for example, playing another screen's playlist leaves
	 * play visible here.
	 */
	private void updatePlayPauseVisibility(boolean playing)
	{
		// Only show the 'pause' button while this activity's playlist is playing.
		playing = playing && isPlaylistActive();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False for a missing service or a null or empty name; otherwise checks that the path the
	 * cache service builds for the name exists on disk.
	 */
	private boolean hasCachedFile(AudioCacheService cacheService, String fileName)
	{
		return cacheService != null && fileName != null
				&& fileName.length() > 0
				&& new File(cacheService.getCachedFilePath(fileName)).exists();
	}

	/**
	 * A null status never counts as new; any other value is new unless it equals the last saved
	 * status.
	 */
	private boolean isNewStatus(String status)
	{
		return status != null && !status.equals(lastStatusHtml);
	}

	/**
	 * Stores the request, then offers to open the system write settings page for this package.
	 * onActivityResult resumes the request when the user returns, and declining or cancelling
	 * resets the stored request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		permissionRequestCode = requestCode;
		permissionItemIndex = position;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.ralsator.sourateyasinmustaphalahouni"));
					startActivityForResult(intent, REQUEST_SHOW_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
				{
					permissionRequestCode = -1;
					permissionItemIndex = -1;
					break;
				}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		});
	}

	/**
	 * Gives the service a freshly loaded playlist while keeping its position and player state.
	 * When the service queue is a different instance, it must represent the same playlist;
	 * otherwise the method returns and the service keeps its queue. A null service queue skips the
	 * carry-over but still installs the new playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
			return;

		Playlist serviceQueue = audioService.getPlaylist();
		if (serviceQueue != null)
		{
			Playlist.isDebugEnabled();
			if (!serviceQueue.isSameInstance(playlist))
			{
				if (!serviceQueue.isSamePlaylist(newPlaylist))
					return;

				// Find the service's current track in the new playlist.
				int index = serviceQueue.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(serviceQueue.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem current = audioService.getCurrentItem();
					if (current != null)
					{
						index = newPlaylist.indexOf(current);
						if (index == -1)
							index = newPlaylist.indexOfUrl(current.url);
					}
					else
					{
						index = -1;
					}
				}
				// An index of -1, or one past the new list, leaves the new playlist's own current
				// index unchanged.
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			newPlaylist.state = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 0;
	}

	private void showToast(String message)
	{
		if (message == null || message.length() == 0)
			return;

		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Resolves the accent color and paints the controls. A swatch of -1 takes the accent from the
	 * toolbar theme's background when the theme names one, and otherwise keeps the current accent.
	 * The secondary color is derived from the toolbar theme and accent, or equals the accent when
	 * there is no theme. Buttons, title and times get the accent, while shuffle and repeat get the
	 * secondary color until their update methods retint them per mode.
	 */
	private void applyToolbarTheme(int swatch)
	{
		if (swatch == -1)
		{
			// Get the color swatch attribute in the theme, if there is one.
			int toolbarTheme = ThemeResolver.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				swatch = ThemeResolver.getBackgroundColor(ThemeResolver.obtainStyle(this, toolbarTheme));
				accentColor = swatch;
			}
			// otherwise keep current accent color
		}
		else
		{
			// use the swatch as the accent color
			accentColor = swatch;
		}

		secondaryColor = accentColor;

		// Get/calculate the secondary color.
		int toolbarTheme = ThemeResolver.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeResolver.getSecondaryColor(ThemeResolver.obtainStyle(this, toolbarTheme), accentColor);
		}

		ImageView imageView =
				(ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(accentColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(accentColor);

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(accentColor);
	}

	/**
	 * Runs the checks in order, each failing with a long toast: storage mounted, playlist present,
	 * valid item, not a live stream, and phone service for ringtones only. It then hands the item,
	 * its folder and the sound type to SetRingtoneService, whose result is broadcast as
	 * RINGTONE_SET or ERROR.
	 */
	private void setSoundFromItem(int itemIndex, int soundType)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
		else
		{
			if (playlist == null)
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			AudioItem item = playlist.isValidIndex(itemIndex)
					? playlist.getItem(itemIndex) : null;
			if (item == null)
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
				return;
			}

			if (item.type.isLiveStream())
			{
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
						getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
				return;
			}

			if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.SetRingtoneService.AUDIO_FOLDER",
					playlist.folder);
			intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.SetRingtoneService.RINGTONE_TYPE", soundType);
			startService(intent);
		}
	}

	private void setTotalTimeText(String totalTime)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	/**
	 * Polls the service once a second while it plays and reschedules itself only in that case.
	 * Playback stopping, a missing service or the seekBar being nulled in onStop ends the loop. A
	 * position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;

			if (seekBar == null)
				return;

			int playOffsetMilliseconds = audioService.getPosition();
			if (playOffsetMilliseconds != -1)
			{
				seekBar.setProgress(playOffsetMilliseconds);
				setCurrentTimeText(TimeFormatter.format(playOffsetMilliseconds));
			}
			else
			{
				seekBar.setProgress(playOffsetMilliseconds);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(progressRunnable, 1000);
		}
	};

	/**
	 * Sets the playlist's current index, then hands the whole playlist to the service and asks it
	 * to play that index. The adapter must be an EpisodeAdapter. When no item exists at position,
	 * the index is still set but nothing plays.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item == null)
			return;

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			// Playback started from this list runs with caching disabled and player type 0,
			// matching the PLAYER_TYPE extra sent in onStart.
			audioService.setCacheEnabled(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.TRACK_INDEX", position);
			startService(intent);

			// the title view is looked up again on the next update
			titleView = null;

			// Binding with the play intent lets onServiceConnected refresh the UI once connected;
			// when already bound the UI is refreshed here.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, serviceConnection,
						Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerUi();
			}
		}
	}

	private void setCurrentTimeText(String currentTime)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	/**
	 * Maps a RingtoneManager type to its display string and throws for any other type; callers
	 * pass only the three types used in this class.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;
		switch (type)
		{
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * statusText is stored even when the view is missing, so saved state and the no_track
	 * comparisons still see the latest text.
	 */
	private void setTrackTitleText(String title)
	{
		statusText = title;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * Hands the manager an empty playlist carrying the id, current modes and episode class through
	 * the static setter, then starts the EXPAND action with the resource array ids. The manager
	 * saves after expanding. The refresh spinner stays until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist()
	{
		// Expand the playlist in a service so the work isn't lost if the
		// user rotates or otherwise leaves the activity.

		Intent intent = new Intent("com.ralsator.sourateyasinmustaphalahouni.Audio219012.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio219012_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Same id as the playlist built directly in onCreate, so both paths produce the same
		// playlist identity.
		builder.id = "Audio219012/playlist_0";
		builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.episodeClassName = getClass().getName();
		Playlist playlist = builder.build();
		Audio219012_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio219012_track_files);
		intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio219012_track_titles);
		intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio219012_track_descriptions);
		intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio219012_track_types);
		intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.FILENAME",
				"Audio219012_playlist.json");
		intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * An empty grantResults array counts as denied. The stored request is cleared in every case,
	 * including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case PERMISSION_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setSoundFromItem(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case PERMISSION_NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setSoundFromItem(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case PERMISSION_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setSoundFromItem(permissionItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	/**
	 * Row click from the adapter; a negative position is ignored.
	 */
	@Override
	public void openEpisode(int position)
	{
		if (position < 0)
			return;

		playTrackAt(position);
		getEventTag();
		getActivityTitleForAnalytics();
	}

	/**
	 * Installs or updates the adapter, restores the saved scroll and then runs any pending
	 * auto-play. Playback starts only when the service is stopped, or paused on a different
	 * playlist, so playing audio and a paused session of this same playlist are left alone.
	 * Without a service nothing is consumed, and onServiceConnected handles the request later.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			// The activity serves as all three adapter callbacks: context, click listener and
			// context menu listener.
			recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist));
		}
		else
		{
			EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListScroll();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches))
					playTrackAt(autoPlayTrack);

				// Cleared whether or not it played, so the requested track is auto-played at most
				// once.
				autoPlayTrack = -1;
			}
			else if (pendingAutoPlay)
			{
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches))
					playTrackAt(0);
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * One file shared by the audio screens for shuffle and repeat modes, unlike getPreferences,
	 * which saveListState uses per activity.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences(
				"com.ralsator.sourateyasinmustaphalahouni.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * loadShuffleMode falls back to SEQUENTIAL inside the preference read, so the playlist and
	 * service fallbacks here run only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = getAppPreferences();
		// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
		return prefs != null ? Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE",
						Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences prefs = getAppPreferences();
		return prefs != null ? Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Installs the connected service and aligns queues. An empty queue receives this playlist. A
	 * matching queue is adopted as the activity's own instance so both share one position and
	 * state, and the adapter is pointed at it. A different non-empty queue is left playing.
	 * Pending auto-play then runs without the stopped or paused check used by refreshAdapter.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder myBinder = (ServiceBinder)service;
			// The service instance comes from the binder's serviceReference and may be null; every
			// later use below checks for that.
			audioService = (AudioService)myBinder.serviceReference.get();
			serviceBound = true;

			updatePlayerUi();

			// A session already paused on this playlist resumes blinking the time label as soon as
			// the screen reconnects.
			if (audioService != null && isPlaylistActive())
			{
				if (audioService.getState() == AudioService.PlayerState.Paused)
				{
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				// Keep the same playlist in this activity and the service.
				Playlist serviceQueue = audioService.getPlaylist();
				if (serviceQueue == null
						|| serviceQueue.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setCacheEnabled(false);
				}
				else if (playlist.isSamePlaylist(serviceQueue))
				{
					// Identical playlists - use the service's queue.
					playlist = serviceQueue;
					audioService.playerType = 0;
					audioService.setCacheEnabled(false);
					EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(serviceQueue);
				}

				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag changes; onStop checks it before unbinding.
			serviceBound = false;
		}
	};

	/**
	 * Once connected, points the cache at the shared file, calls mergeAndDelete with this screen's
	 * cache file name and starts a CacheSyncTask over the current playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder myBinder = (ServiceBinder)service;
			cacheService = (AudioCacheService)myBinder.serviceReference.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio219012_cache.dat");

			// Brings the cache entries of this playlist in line with the files and the player.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio219012.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheApi = null;
		}
	};

	/**
	 * Applies player broadcasts to the controls, and ignores all of them unless this screen's
	 * playlist is the service queue.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaylistActive())
				return;

			if ("com.ralsator.sourateyasinmustaphalahouni.broadcast.STATE_CHANGED".equals(action))
			{
				String playerStateName = intent.getStringExtra(
						"com.ralsator.sourateyasinmustaphalahouni.extra.STATE");
				intent.getIntExtra("com.ralsator.sourateyasinmustaphalahouni.extra.PLAYER_TYPE", 0);

				// valueOf throws when the STATE extra is null or not a PlayerState name.
				AudioService.PlayerState playerState =
						AudioService.PlayerState.valueOf(playerStateName);
				switch (playerState)
				{
				// Preparing already shows the pause button and resets the position to 0:00 before
				// sound starts.
				case Preparing:
					if (audioService != null)
						setTrackTitleText(audioService.getNowPlayingText());
					updatePlayPauseVisibility(true);
					stopTimeBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Playing:
					updatePlayerUi();
					updatePlayPauseVisibility(true);
					stopTimeBlink();
					break;
				case Paused:
					updatePlayPauseVisibility(false);
					if (blinkTimer != null)
						blinkTimer.start();
					break;
				case Stopped:
				{
					// Looks the seek bar up again here if it was cleared.
					seekBar = seekBar == null ? (SeekBar)findViewById(R.id.seekbar) : seekBar;
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseVisibility(false);
					stopTimeBlink();
					// keep the "no track" text, otherwise clear the title
					if (statusText == null ||
							statusText.equals(Audio219012.this.getString(R.string.no_track)))
						break;

					setTrackTitleText("");
					break;
				}
				default:
					break;
				}

				// Every state change redraws the rows so each row's play state indicator follows
				// the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.ralsator.sourateyasinmustaphalahouni.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped while there is no seek bar; the extra is in
				// milliseconds and defaults to 0.
				if (seekBar == null)
					return;

				int playOffsetMilliseconds = intent.getIntExtra(
						"com.ralsator.sourateyasinmustaphalahouni.extra.SEEK_POSITION", 0);
				seekBar.setProgress(playOffsetMilliseconds);
				setCurrentTimeText(TimeFormatter.format(
						playOffsetMilliseconds));
			}
			else if ("com.ralsator.sourateyasinmustaphalahouni.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.ralsator.sourateyasinmustaphalahouni.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track string, which updatePlayerUi later treats as
				// replaceable.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null
							&& !statusText.equals(Audio219012.this.getString(R.string.no_track)))
					{
						// clear the status text after a track ends
						text = "";
					}
				}
				setTrackTitleText(text);
			}
			else if ("com.ralsator.sourateyasinmustaphalahouni.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.ralsator.sourateyasinmustaphalahouni.broadcast.ERROR".equals(action))
			{
				// The error text goes into the title line; updatePlayerUi leaves that line alone
				// when the service has no current track, so the error stays visible.
				String errorText = intent.getStringExtra(
						"com.ralsator.sourateyasinmustaphalahouni.extra.ERROR_MESSAGE");
				if (errorText != null)
					setTrackTitleText(errorText);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ralsator.sourateyasinmustaphalahouni.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ralsator.sourateyasinmustaphalahouni.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reacts to playlist manager results. LOADED and EXPANDED install the manager's playlist,
	 * NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ralsator.sourateyasinmustaphalahouni.Audio219012.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				// Check if the service queue needs to be replaced.
				boolean doChangeQueue = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				// Modes are read before the new playlist is assigned, so persisted preferences
				// override the modes stored in the loaded file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio219012_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is written back through the manager; the EXPANDED branch
					// skips this because expandPlaylist already asks for a save after expanding.
					savePlaylist();

					if (doChangeQueue)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updatePlayerUi();

					if (audioService != null && isPlaylistActive())
					{
						if (audioService.getState() == AudioService.PlayerState.Paused)
						{
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			}
			else if ("com.ralsator.sourateyasinmustaphalahouni.Audio219012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				expandPlaylist();
			}
			else if ("com.ralsator.sourateyasinmustaphalahouni.Audio219012.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				// Check if the service queue needs to be replaced.
				boolean doChangeQueue = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio219012_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (doChangeQueue)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// Runs even when the manager has no playlist, so the spinner never stays up after
				// an expansion result.
				hideRefreshAction();
			}
			else if ("com.ralsator.sourateyasinmustaphalahouni.Audio219012.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
			}
			else if ("com.ralsator.sourateyasinmustaphalahouni.Audio219012.PlaylistManager.broadcast.ERROR"
					.equals(action))
			{
				String statusName = intent.getStringExtra(
						"com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws for a status text that is not an ExpandStatus name; statuses
					// other than ERROR_EXPANDING are ignored.
					ExpandStatus status = ExpandStatus.valueOf(statusName);
					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache entries of the activity's playlist with files on disk and the player,
	 * off the UI thread. It returns whether any entry changed so onPostExecute redraws the list
	 * only when needed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio219012 activity;

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Read once: onStop and onDestroy null the activity's fields while this may still run.
			final AudioCacheService cache = activity.cacheService;
			final AudioService audio = activity.audioService;
			boolean changed = false;
			if (activity.playlist != null && cache != null)
			{
				// Read once per run; when isMobileConnected is true, queued streamable, non-live
				// entries are downloaded below.
				boolean preload = NetworkState.isMobileConnected(activity);

				if (audio != null)
				{
					boolean matchesQueue = activity.playlist.isSamePlaylist(audio.getPlaylist());
					// The value of current only matters when matchesQueue is true, since both
					// later uses also test matchesQueue.
					AudioItem current = matchesQueue ? audio.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i)
					{
						// Checked per item so cancel from onStop ends the loop early; items
						// already changed stay changed.
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String url = item.url;
						boolean isCurrent = item.matches(current);

						if (cache.isDownloaded(url))
						{
							CacheItem cacheItem = cache.getCacheItem(url);
							// An entry flagged as having a local file loses the flag when its file
							// is gone.
							if (cacheItem.downloaded)
							{
								if (!activity.hasCachedFile(cache, cacheItem.filePath))
								{
									// update the cache entry - local file was deleted by user
									cache.setFlag(url, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A downloaded entry without the flag gets it back if the file
								// exists. Otherwise it falls back to NONE.
								if (activity.hasCachedFile(cache, cacheItem.filePath))
								{
									// update the cache entry to indicate local file
									cache.setFlag(url, true);
								}
								else
								{
									// update the cache entry to indicate no file
									cache.setState(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							if (preload && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isStreamable() && !item.type.isLiveStream())
									cache.download(item.url, false);
							}
							else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!matchesQueue || !isCurrent))
							{
								cache.setState(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current item's state is then set from the player: STREAMING or
						// PLAYING while playing, PAUSED while paused. Any other player state
						// leaves the entry as reconciled above.
						if (matchesQueue && isCurrent)
						{
							CacheItem.CacheState playState;
							if (audio.isPlaying())
							{
								playState = audio.isStreaming()
										? CacheItem.CacheState.STREAMING
										: CacheItem.CacheState.PLAYING;
							}
							else if (audio.isPaused())
							{
								playState = CacheItem.CacheState.PAUSED;
							}
							else
							{
								continue;
							}
							cache.setState(url, playState);
							changed = true;
						}
					}
				}
				else // audio service is not bound yet; check cached status only
				{
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String url = item.url;

						if (cache.isDownloaded(url))
						{
							CacheItem cacheItem = cache.getCacheItem(url);
							if (cacheItem.downloaded)
							{
								if (!activity.hasCachedFile(cache, cacheItem.filePath))
								{
									cache.setFlag(url, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (activity.hasCachedFile(cache, cacheItem.filePath))
								{
									// update the cache entry to indicate local file
									cache.setFlag(url, true);
								}
								else
								{
									// update the cache entry to indicate no file
									cache.setState(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// A run that changed nothing, or was cancelled, does not redraw the list.
			if (!isCancelled() && result && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Checks the radio entries matching the persisted modes; any shuffle mode other than
	 * SEQUENTIAL checks "on", and an unlisted repeat mode keeps "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Update the shuffle mode menu item.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem subItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		// Update the repeat mode menu item.
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				item = subMenu.findItem(menuId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Class names read from a string array resource for the parent screen lookup.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Stores what onCreate needs to rebuild the track info flow: a pending fetch item, the shown
	 * dialog's text and scroll, the refresh action flags, expandability and the title text. The
	 * scroll offset is saved only while the dialog is showing and its scroll view exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		outState.putString("LastBad7Html", lastStatusHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Runs each time a dialog is shown. For GETTING_TRACK_INFO_DIALOG it starts the fetch that
	 * ends in showTrackInfo; for TRACK_INFO_DIALOG it fills the inflated view from the trackInfo
	 * fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case GETTING_TRACK_INFO_DIALOG:
		{
			final AudioItem item = trackInfoItem;
			if (item == null)
			{
				// With no item there is nothing to fetch; the removal is posted so it runs after
				// the dialog has finished showing rather than inside its preparation.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					});
				}
				break;
			}

			if (item.type.isLiveStream())
			{
				// live stream - get stream info
				if (isNewStatus(item.url))
				{
					trackInfoItem = item;
					final InfoLoaderCallback listener = new InfoLoaderCallback()
					{
						@Override
						public void onInfoLoadComplete(StreamInfo info)
						{
							showTrackInfo(item, info);
						}
					};
					TrackInfoDownloadTask task = new TrackInfoDownloadTask(listener);
					trackInfoTask = task;
					task.execute(item.url);
				}
				else
				{
					showTrackInfo(item, StreamInfo.empty());
				}
			}
			else
			{
				trackInfoItem = item;
				final InfoLoaderCallback listener = new InfoLoaderCallback()
				{
					@Override
					public void onInfoLoadComplete(StreamInfo info)
					{
						showTrackInfo(item, info);
					}
				};

				// Bundled assets are read through an asset file descriptor at the item's path
				// inside the playlist folder; other items are read from their URL.
				if (item.isAsset())
				{
					final AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try
					{
						task.execute(getAssets().openFd(item.assetPath(playlist.folder)));
					}
					catch (IOException ex)
					{
						// If the asset cannot be opened, the pending state is cleared and the
						// dialog falls back to the title with empty info, posted to the handler.
						ex.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(GETTING_TRACK_INFO_DIALOG);
									showTrackInfo(item, StreamInfo.empty());
								}
							});
						}
					}
				}
				else
				{
					final StreamInfoTask task = new StreamInfoTask(listener);
					trackInfoTask = task;
					task.execute(item.url);
				}
			}
			break;
		}
		case TRACK_INFO_DIALOG:
		{
			// Skips filling when the dialog is not meant to show, or before onCreateDialog has
			// inflated the view.
			if (!showingTrackInfo)
				break;
			if (trackInfoView == null)
				break;

			// populate the track info view items
			TextView titleText =
					(TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
			{
				titleText.setText(
						trackInfoTitle != null && trackInfoTitle.length() > 0
						? trackInfoTitle
						: Audio219012.this.getString(R.string.track_has_no_title));
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Each section's heading, separator line and text appear together for a non-empty
			// value and are all hidden otherwise; the same rule repeats for album, year, stream
			// and description.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistText != null)
					artistText.setVisibility(View.GONE);
			}
			//
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumText != null)
					albumText.setVisibility(View.GONE);
			}
			//
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearText != null)
					yearText.setVisibility(View.GONE);
			}
			//
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}
			//
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView)trackInfoView
							.findViewById(R.id.scrollview);

					// The scroll is posted so it runs after the view lays out the new description;
					// scrolling immediately would clamp against the old content height.
					if (scrollView != null)
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
				}
			}
			else
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			}
			break;
		}
		default:
		{
			// no customization is done for other dialogs
			break;
		}
		}

	}

	/**
	 * Dialogs are created once per id until removeDialog discards them. The progress dialog's
	 * cancel stops the fetch and removes the dialog so the next request builds a fresh one. The
	 * info dialog's OK and cancel both clear showingTrackInfo so it is not restored after
	 * recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case GETTING_TRACK_INFO_DIALOG:
		{
			final ProgressDialog gettingTrackInfo = new ProgressDialog(this);
			gettingTrackInfo.setMessage(getString(R.string.getting_track_info));
			gettingTrackInfo.setIndeterminate(true);
			gettingTrackInfo.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			return gettingTrackInfo;
		}
		case TRACK_INFO_DIALOG:
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			// trackInfoView is replaced whenever the info dialog is rebuilt after removeDialog, so
			// onPrepareDialog always fills the current instance.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Cancels a running info fetch, interrupting it, and drops the pending item and service
	 * reference before the activity goes away.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * After the system settings screen returns, a stored sound request continues through
	 * setSoundWithPermission, which may still ask for storage permission; without write access the
	 * request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_SHOW_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionItemIndex != -1)
					setSoundWithPermission(permissionRequestCode, permissionItemIndex);
			}
			else
			{
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private static String getEventTag()
	{
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Inflates the list menu, then shows or removes the share action. When needRefreshAction is
	 * true it keeps the refresh item and, if a spinner was requested before the menu existed,
	 * shows it now; otherwise the refresh item is removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// Inflate the menu resource.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show and connect the share menu item
		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * A backColor of -1 leaves the controls background unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int backColor, int textColor)
	{
		// store the toolbar color and use it as the music controls background
		if (backColor != -1)
		{
			toolbarColor = backColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		// textColor is passed as the swatch argument, so -1 there makes the accent come from the
		// theme.
		applyToolbarTheme(textColor);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Reads the play mode preference, binds the audio service and both starts and binds the cache
	 * service, registers the four local receivers, then refreshes the controls. Binding uses the
	 * flags to avoid a second request while one is outstanding, and each receiver is registered
	 * only when its field is null.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.ralsator.sourateyasinmustaphalahouni.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent intent = new Intent("com.ralsator.sourateyasinmustaphalahouni.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so unbinding in onStop does not stop
			// it.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.DELETED");
			filter.addAction("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.LOADED");
			filter.addAction("com.ralsator.sourateyasinmustaphalahouni.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			// broadcastManager is set in onCreate, which the lifecycle runs before onStart.
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ralsator.sourateyasinmustaphalahouni.broadcast.STATE_CHANGED");
			filter.addAction("com.ralsator.sourateyasinmustaphalahouni.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ralsator.sourateyasinmustaphalahouni.broadcast.POSITION_CHANGED");
			filter.addAction("com.ralsator.sourateyasinmustaphalahouni.broadcast.TRACK_CHANGED");
			filter.addAction("com.ralsator.sourateyasinmustaphalahouni.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.ralsator.sourateyasinmustaphalahouni.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ralsator.sourateyasinmustaphalahouni.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.ralsator.sourateyasinmustaphalahouni.Audio219012.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ralsator.sourateyasinmustaphalahouni.Audio219012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ralsator.sourateyasinmustaphalahouni.Audio219012.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ralsator.sourateyasinmustaphalahouni.Audio219012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ralsator.sourateyasinmustaphalahouni.Audio219012.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		updatePlayerUi();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Each restart refreshes the playlist: an EXPANDED status expands again and a SAVED status
		// reloads a file up to 24 hours old. Any other status, or a playlist built from resources,
		// triggers nothing.
		if (playlistExpandable)
		{   // no refresh for local playlist
			AdManager.onActivityRestart();
			ExpandStatus status = Audio219012_PlaylistManager.readStatus(this);
			if (status == ExpandStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == ExpandStatus.SAVED)
			{
				loadPlaylist(NETWORK_EXPIRY_TIME_MILLISECS);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Persists scroll and playback state so restoreListScroll can return to the same row.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, and unbinds and unregisters everything onStart set up. It then nulls the cached
	 * views, which also ends the progress polling loop.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio219012_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Saved while cacheService is still set; the unbind below drops it.
		AudioCacheService.requestSave(this, cacheService);
		if (cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * The manager reads the playlist through the static setter, so it must be set before the
	 * service starts; completion is broadcast as PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.ralsator.sourateyasinmustaphalahouni.Audio219012.PlaylistManager.action.SAVE",
				null, this, Audio219012_PlaylistManager.class);
		intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.PlaylistManager.extra.FILENAME",
				"Audio219012_playlist.json");

		// The playlist manager service picks up the playlist to save from here.
		Audio219012_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shows a spinner in the refresh item, or, if the menu is not built yet, records the request
	 * for onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		boolean needShowProgress = true;
		if (refreshMenuItem != null)
		{
			needShowProgress = false;
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
		}
		startProgressWhenReady = needShowProgress;
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		startProgressWhenReady = false;
	}

	/**
	 * Rebuilds the controls from the service. It re-finds the seek bar each time and does nothing
	 * without one. While this playlist is active it sets duration, position, times and buttons,
	 * replacing the title only when none is shown or it shows no_track, and starts polling while
	 * playing. Otherwise it resets everything to the stopped "no track" look.
	 */
	private void updatePlayerUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if (audioService != null && isPlaylistActive())
		{
			seekBar.setEnabled(true);

			if (audioService.hasCurrentTrack())
			{
				int durationMilliseconds = audioService.getDuration();
				seekBar.setMax(durationMilliseconds);

				if (titleView == null  || statusText == null
						|| statusText.equals(Audio219012.this.getString(R.string.no_track)))
					setTrackTitleText(audioService.getNowPlayingText());

				int playOffsetMilliseconds = audioService.getPosition();
				// A position of -1 shows the start of the track.
				if (playOffsetMilliseconds != -1)
				{
					seekBar.setProgress(playOffsetMilliseconds);
					setCurrentTimeText(TimeFormatter.format(playOffsetMilliseconds));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				durationMilliseconds = audioService.getDuration();
				setTotalTimeText(durationMilliseconds != -1
						? TimeFormatter.format(durationMilliseconds) : "0:00");

				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			}
			else
			{
				// don't change the text - used to display errors
				seekBar.setProgress(0);
			}

			// The listener is replaced on each refresh. Dragging seeks the service only while this
			// playlist is active, but the time label follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser)
						{
							if (fromUser && audioService != null)
							{
								if (isPlaylistActive())
									audioService.seekTo(progress);

								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					}
			);

			// update the play/pause buttons
			updatePlayPauseVisibility(audioService.isPlaying());
		}
		else
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseVisibility(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			stopTimeBlink();

			// The inactive branch redraws rows so none keeps a play state indicator.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * True only with a service and a playlist whose isSamePlaylist matches the service queue; most
	 * of the controls key off this.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Stops the blinking of the current time and leaves it visible.
	private void stopTimeBlink()
	{
		if (blinkTimer == null)
			return;

		TextView view = currentTimeView;
		if (view == null)
			return;

		blinkTimer.stop();
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * state name and current index, in this activity's own preferences.
	 */
	private void saveListState()
	{
		// Save the scroll position and the playback state of the list.
		if (layoutManager == null)
			return;

		int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (scrollIndex == RecyclerView.NO_POSITION)
			scrollIndex = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", scrollIndex);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.state.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Scrolls back to the row saved by saveListState, defaulting to the top.
	 */
	private void restoreListScroll()
	{
		// Restore the scroll position saved by saveListState.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int scrollIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(scrollIndex);
		}
	}

	/**
	 * Sets up the broadcast manager, controls, list and saved state, then obtains the playlist in
	 * one of three ways: a manager load for expandable playlists, a direct build from resource
	 * arrays, or waiting for a manager already at work.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio219012_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id from their own layout instead of taking
			// one from the stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1)
			themeIndex = ColorUtils.getPrimaryColor(this);

		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			// restoringTrackInfo becomes true when the track info dialog was showing, or when its data
			// was still being fetched.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;

			lastStatusHtml = savedInstanceState.getString("LastBad7Html");

			// A pending fetch item restarts the info flow when its dialog is shown again.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				restoringTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitleText(statusText); // display while getting track name from service
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent activityIntent = getIntent();
		if (activityIntent != null && savedInstanceState == null)
		{
			// -1 means no track was asked for. Otherwise refreshAdapter or the service connection
			// plays this index once; a recreated screen does not read it again.
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			activityIntent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		if (!Audio219012_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio219012_track_types,
					R.array.Audio219012_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// A max age of 0 is passed while a track info dialog is being restored; otherwise
				// files up to 24 hours old are accepted.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo
						? NETWORK_EXPIRY_TIME_MILLISECS : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio219012/playlist_0";
				Playlist.PlaylistBuilder playlistBuilder = builder.loadTracks(this,
						R.array.Audio219012_track_files,
						R.array.Audio219012_track_titles,
						R.array.Audio219012_track_descriptions,
						R.array.Audio219012_track_types);

				playlistBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.episodeClassName = getClass().getName();

				playlist = playlistBuilder.build();
				refreshAdapter();
			}
		}
		else
		{
			// While the manager is busy its result arrives by broadcast; expandability is computed
			// only on a fresh start because saved state already carries it.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio219012_track_types,
						R.array.Audio219012_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If the playlist manager is busy, show the refresh action.
			if (Audio219012_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		applyToolbarTheme(-1);
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Builds a row's context menu where the group id selects the action and the item id carries
	 * the row index. For example, long-pressing row 7 and picking ringtone yields group 1, item 7.
	 * Groups 11 to 19 used by onContextItemSelected are not added here.
	 */
	@Override
	public void onCreateItemMenu(ContextMenu menu, final int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
			return;

		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry is offered only when the device reports telephony.
		if (ringtoneEnabled && hasPhoneService())
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

		if (notificationEnabled)
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

		if (alarmEnabled)
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

		if (shareTrackEnabled)
			menu.add(4, index, 0, R.string.audio_context_menu_share);
	}

	/**
	 * A missing telephony manager counts as having phone service; otherwise any phone type other
	 * than NONE does.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	private boolean canWriteSettings()
	{
		// Before Android M there is no separate write settings permission, so access is assumed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Dispatches on the group id set in onCreateItemMenu and uses the item id as the playlist
	 * index; an id of -1 goes to the superclass. Groups without a case also go there, and every
	 * handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
		// Setting a sound needs the write settings permission.
		case 1:
			// Each sound type first needs write settings access and then storage write permission,
			// which setSoundWithPermission requests.
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
					setSoundWithPermission(PERMISSION_RINGTONE, index);
				else
					requestWriteSettingsPermission(PERMISSION_RINGTONE, index);
			}
			break;

		case 2:
			if (notificationEnabled)
			{
				if (canWriteSettings())
					setSoundWithPermission(PERMISSION_NOTIFICATION, index);
				else
					requestWriteSettingsPermission(PERMISSION_NOTIFICATION, index);
			}
			break;

		case 3:
			if (alarmEnabled)
			{
				if (canWriteSettings())
					setSoundWithPermission(PERMISSION_ALARM, index);
				else
					requestWriteSettingsPermission(PERMISSION_ALARM, index);
			}
			break;

		case 4:
			if (shareTrackEnabled)
			{
				Intent shareIntent = null;
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null)
					{
						String message = describeItem(playlistItem);
						if (message.length() == 0)
							message = getString(R.string.listening_to, ColorUtils.getTitle(this, themeIndex));

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, message);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null)
					startActivity(shareIntent);
			}
			break;

		// Only records the item and shows the progress dialog; onPrepareDialog starts the fetch.
		case 6:
			if (playlist != null)
			{
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null)
				{
					trackInfoItem = trackItem;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			break;

		// Builds a pending play request for the audio service with the index, playlist id, manager
		// prefix and title, plus a nested pending intent that reloads the playlist file. It then
		// asks the cache to download the track and fire the request when done, directly when bound
		// and through a DOWNLOAD intent otherwise.
		case 11: // download, then play
		{
			if (playlist != null)
			{
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null && trackItem.isStreamable() && !trackItem.type.isLiveStream())
				{
					// Separate IdGenerator values keep the two pending intents from being merged
					// with earlier ones, since PendingIntent matches by request code as well as
					// intent.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = trackItem.title;
					Intent playIntent = new Intent("com.ralsator.sourateyasinmustaphalahouni.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
					{
						playIntent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.PLAYLIST_MANAGER_PREFIX",
							Audio219012_PlaylistManager.getPreferencesPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.TITLE", title);

					// the playlist is loaded before playback starts
					Intent loadIntent = Audio219012_PlaylistManager.createLoadIntent(this,
							"Audio219012_playlist.json");
					playIntent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent != null)
					{
						if (cacheService != null)
						{
							cacheService.downloadWithOptions(trackItem.url, false, true, autoplayIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.ralsator.sourateyasinmustaphalahouni.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.FROM_URI",
									trackItem.url);
							downloadIntent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.AUTOPLAY_INTENT",
									autoplayIntent);
							startService(downloadIntent);
						}
						getEventTag();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
								.show();
					}
				}
			}
			break;
		}

		case 12: // download
		{
			if (playlist != null)
			{
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null && trackItem.isStreamable() && !trackItem.type.isLiveStream())
				{
					if (cacheService == null)
					{
						Intent intent = new Intent("com.ralsator.sourateyasinmustaphalahouni.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.FROM_URI", trackItem.url);
						intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.AUTOPLAY", false);
						startService(intent);
					}
					else
					{
						cacheService.download(trackItem.url, false);
					}
				}
			}
			break;
		}

		case 13: // cancel download
		{
			if (playlist != null && cacheService != null)
			{
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null)
					cacheService.cancelDownload(trackItem.url);
			}
			break;
		}

		case 14:
		case 15: // play
		{
			playTrackAt(index);
			getEventTag();
			getActivityTitleForAnalytics();
			break;
		}

		// Pause and stop apply only when the row is the current track of the playlist the service
		// is playing.
		case 16: // pause
		{
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				audioService.playerType = 0;
				audioService.setCacheEnabled(false);
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
			break;
		}

		case 17: // stop
		{
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				audioService.playerType = 0;
				audioService.setCacheEnabled(false);
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			break;
		}

		// Rewinds the current track of the active playlist and resets its cached progress; for any
		// other row only the cached progress is reset, which needs the cache service. The list is
		// redrawn when either happened.
		case 18: // rewind to the start
		{
			if (audioService != null && playlist != null)
			{
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 0;
					audioService.setCacheEnabled(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setProgress(playlist.getUrl(index), 0);
					changed = true;
				}
				else if (cacheService != null)
				{
					cacheService.setProgress(playlist.getUrl(index), 0);
					changed = true;
				}

				if (changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		}

		case 19: // delete
		{
			if (playlist != null)
			{
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null)
				{
					if (cacheService == null)
					{
						Intent intent = new Intent("com.ralsator.sourateyasinmustaphalahouni.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.FROM_URI", trackItem.url);
						startService(intent);
					}
					else
					{
						cacheService.deleteCachedFile(trackItem.url);
					}
				}
			}
			break;
		}

		default:
		{
			return super.onContextItemSelected(item);
		}
		}
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Handles the control buttons. Play hands this playlist to the service and plays its current
	 * index, or 0 without a playlist. Previous and next go to the service while this playlist is
	 * active, and otherwise move the list selection locally. Shuffle toggles, and repeat cycles
	 * OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ralsator.sourateyasinmustaphalahouni.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventTag();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			if (isPlaylistActive())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlaylistActive())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			switch (getRepeatMode())
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * goto_current_track only shows the no_current_track toast. Refresh saves list state and
	 * starts an expansion. Repeat items need a playlist, and the shuffle items are applied without
	 * marking the event handled. Share builds text from the service's now playing title and
	 * shareable URL, else from the playlist's current item, else from the app title.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case R.id.refresh:
		{
			// Save the UI state and expand the playlist in a background service.
			saveListState();
			expandPlaylist();
			getEventTag();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.repeat_mode_off:
		{
			if (playlist == null)
				break;

			setRepeatMode(Playlist.RepeatMode.OFF, null);
			handled = true;
			break;
		}
		case R.id.repeat_mode_all:
		{
			if (playlist == null)
				break;

			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			handled = true;
			break;
		}
		case R.id.repeat_mode_single:
		{
			if (playlist == null)
				break;

			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case R.id.shuffle_mode_on:
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.stop:
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			handled = true;
			break;
		}
		case R.id.share:
		{
			String audioName = "";

			if (audioService != null && audioService.hasCurrentTrack())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
					audioName = getString(R.string.listening_to, title);

				// append the URL of the current item when it can be shared
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUrl())
				{
					if (audioName.length() > 0)
						audioName += " ";
					audioName += currentItem.url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem currentItem = playlist.getCurrentItem();
				audioName = describeItem(currentItem);
			}

			if (audioName.length() == 0)
				audioName = getString(R.string.listening_to, ColorUtils.getTitle(this, themeIndex));

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, audioName);
			startActivity(intent);
			handled = true;
			break;
		}
		default:
			break;
		}

		// Items not marked handled, the shuffle entries included, still reach the superclass.
		return handled || super.onOptionsItemSelected(item);
	}
}
