/*
 * Lists one podcast's tracks and drives their playback through AudioService and downloads through
 * AudioCacheService. The playlist comes either from the playlist manager service, which loads
 * saved JSON or expands bundled resource arrays and reports back by broadcast, or from a
 * PlaylistExpander built directly in onCreate; either way it ends up in a PlaylistAdapter via
 * bindListAdapter. onStart binds both services and registers four broadcast receivers. onStop
 * saves the playlist, unbinds the services and unregisters the receivers. Context-menu entries
 * carry the action in the group id and the list position in the item id. Package-level static
 * helpers let the separate receiver, connection and listener classes reach private members.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Activity showing list of tracks in the Podcast19624 podcast. Uses Playlist to handle all track
 * related operations, and AudioService for playback.
 */
public class Podcast19624 extends SherlockListActivity implements View.OnClickListener {
	/** Whether the download options are offered in the context menu. */
	private static boolean downloadEnabled = false;
	/**
	 * Shared by every instance; onCreate asks it only whether the list logo is shown in the action
	 * bar.
	 */
	private static DisplaySettings displaySettings = new DisplaySettings();

	/** Thread used to get a list of playlist items. */
	PlaylistLoadTask playlistLoadTask;

	/** Used to show track info for the selected item. */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog's scroll view, captured in onSaveInstanceState
	 * while the dialog shows and restored in onCreate with a default of 0.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are filled by applyTrackInfo and saved and restored with the instance state.
	 * onPrepareDialog shows them in dialog 2, where a null or empty value hides that section's
	 * heading, line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while track info for this item is being fetched; it is saved as GettingTrackInfo so
	 * that onCreate knows a fetch was pending across a restart.
	 */
	AudioItem trackInfoItem;

	/** Used to retrieve track info for the selected track. */
	TrackInfoLoader trackInfoTask;
	/**
	 * Volatile so that a write from another thread is seen by the UI thread. For live streams,
	 * onPrepareDialog starts an HTML loader only when the item's URI differs from this value.
	 */
	volatile String lastBad7Html;

	/**
	 * True when the playlist is managed by the playlist manager service; only then does onStop
	 * save it and onRestart reload or re-expand it.
	 */
	private boolean playlistIsExpandable;
	/**
	 * When set, the next bindListAdapter call that has both a playlist and a service may start
	 * track 0, and it clears the flag either way.
	 */
	boolean needsInitialSync;
	private boolean retainingConfig;

	/** Used to restore the list scroll position in the list when the activity restarts. */
	private Parcelable listState;
	/**
	 * Held only while the options menu contains the refresh item; showRefreshProgress and
	 * hideRefreshProgress swap its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a spinner was requested before the menu existed; onCreateOptionsMenu starts it
	 * once refreshMenuItem is known.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is open; saved and restored so that a restart reloads the
	 * playlist with a zero age limit.
	 */
	boolean showingTrackInfo;

	/** The offset in the total list that the items in the adapter start at. */
	private int listOffset;

	/** The current playlist. */
	Playlist playlist;
	CacheManager cacheManager;
	/**
	 * Updated by the audio service receiver on POSITION_CHANGED only while non-null; onStop drops
	 * it.
	 */
	SeekBar seekBar;
	TextView timeCurrentView;
	/**
	 * Looked up lazily by setStatusText and cleared in playTrack and onStop, so the next status
	 * update finds the view again.
	 */
	private TextView trackTitleView;
	private ImageView backgroundImage;
	/**
	 * Last status text, saved with the instance state and shown again by onCreate after a restart.
	 */
	private String statusText;

	/** The current player. */
	AudioService audioService;
	private Podcast19624$AudioServiceReceiver audioServiceReceiver;
	/**
	 * These two flags follow the same scheme as serviceBound and serviceBindRequested, for the
	 * cache service bound in onStart.
	 */
	boolean cacheServiceBound;
	private boolean cacheServiceBindPending;

	/** Used to download and cache streaming audio on the device. */
	AudioCacheService audioCacheService;
	private Podcast19624$AudioCacheServiceReceiver cacheServiceReceiver;
	private Podcast19624$SetRingtoneReceiver ringtoneReceiver;
	private Podcast19624$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * -1 marks the type as not yet resolved; onCreate asks MenuHelper for it on first creation.
	 */
	int playerType = -1;
	private PlayMode playbackMode = PlayMode.STREAM;

	/** Toast used to show the selected repeat mode. */
	private Toast toast = null;

	/**
	 * serviceBindRequested covers the time between bindService and the connection. Together the
	 * two flags stop a second bind. onStop unbinds and resets both when either is set.
	 */
	boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags gate context groups 1, 2 and 3 in onContextItemSelected, so those selections do
	 * nothing while a flag is false.
	 */
	private boolean contextRingtoneEnabled = false;
	private boolean contextNotificationEnabled = false;
	private boolean contextAlarmEnabled = false;
	/**
	 * Gates the share entry (group 4) both when the context menu is built and when it is selected.
	 */
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of wiring a
	 * ShareActionProvider to it.
	 */
	private boolean shareMenuEnabled = false;
	boolean contextMenuOpen = false;

	/**
	 * Created with the looper of the thread that constructs the activity, which is the main
	 * thread, so posted runnables can touch views.
	 */
	private final Handler handler = new Handler();
	private int lastRotationValue = -1;

	/**
	 * These two connections are the objects passed to bindService and unbindService, so each
	 * binding is released with the same instance that created it.
	 */
	private ServiceConnection audioServiceConnection = new AudioConnection(this);
	private ServiceConnection audioCacheConnection = new CacheConnection(this);

	/** Used to update the UI with information about the current playback position. */
	private ProgressTimer progressTracker = new ProgressTimer(new ProgressListener(this));

	Runnable deferredRunnable = new DeferredRunnable(this);

	/**
	 * Formats the millisecond seek position from a POSITION_CHANGED broadcast for the current-time
	 * label.
	 */
	static String formatPosition(int position) {
		return TimeFormatter.formatMillis(position);
	}

	/**
	 * Builds the text for sharing a track. The title is followed by optional parenthesised
	 * details, then a space and the URI. An item without a title yields just its URI, and a null
	 * item or an empty URI yields an empty string. All cases are wrapped in the listening_to
	 * format.
	 */
	private String getTrackDescription(AudioItem item) {
		String trackTitle;

		if (item != null) {
			String title = item.getTitle();
			if ((title != null) && (title.length() > 0)) {
				String artistName = item.getArtist();
				String albumName = item.getAlbum();
				String publishedDate = item.getPublishedDate();

				boolean artist = (artistName != null) && (artistName.length() > 0);
				boolean album = (albumName != null) && (albumName.length() > 0);
				boolean date = (publishedDate != null) && (publishedDate.length() > 0);
				// Details appear only when at least one of artist, album and date is present, in
				// that order and separated by ", ". For example, title "Ep 1" with album "Show"
				// and a date gives "Ep 1 (Show, " followed by the abbreviated date and ")".
				if (artist || album || date) {
					String details = title + " (";
					if (artist) {
						details += artistName;
						if (album) {
							details += ", " + albumName;
						}
						if (date) {
							details += ", " + DateUtils.formatDateTime(this,
									DateParser.parse(publishedDate).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (album) {
						details += albumName;
						if (date) {
							details += ", " + DateUtils.formatDateTime(this,
									DateParser.parse(publishedDate).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if (date) {
						details += DateUtils.formatDateTime(this,
								DateParser.parse(publishedDate).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					title = details + ")";
				}

				// The title is non-empty at this point, so a space always separates it from the
				// URI.
				trackTitle = ((title.length() > 0) ? title + " " : title) + item.getUri();
			} else {
				String uri = item.getUri();
				if ((uri != null) && (uri.length() > 0)) {
					trackTitle = item.getUri();
				} else {
					trackTitle = "";
				}
			}
		} else {
			trackTitle = "";
		}

		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Checks in turn for mounted external storage, a playlist, a valid index, a non-live item and,
	 * for ringtones only, a phone. Each failed check shows a toast and stops. The rest of the work
	 * goes to SetRingtoneService by intent, and its outcome arrives as a broadcast for
	 * SetRingtoneReceiver.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null) {
					if (audioItem.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// Are we on a phone or a tablet?
						TelephonyManager theTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A device without a TelephonyManager is treated as a phone, so the
						// ringtone check below does not block it.
						boolean isPhone = (theTelephonyManager != null) ? (theTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) : true;
						// Only TYPE_RINGTONE needs a phone; notification and alarm sounds are
						// still set on devices without one.
						if (!isPhone && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							// Only phones can have ringtones.
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent startServiceIntent = new Intent(this, SetRingtoneService.class);
							startServiceIntent.putExtra("cloud.eltalio.kabeimamimahirmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
							startServiceIntent.putExtra("cloud.eltalio.kabeimamimahirmp3.SetRingtoneService.AUDIO_FOLDER", playlist.getAssetFolder());
							startServiceIntent.putExtra("cloud.eltalio.kabeimamimahirmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(startServiceIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file within the given age. The outcome
	 * returns to PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Start a service to load the playlist.
		Intent startServiceIntent = new Intent("cloud.eltalio.kabeimamimahirmp3.Podcast19624.PlaylistManager.action.LOAD", null, this,
				Podcast19624_PlaylistManager.class);
		startServiceIntent.putExtra("cloud.eltalio.kabeimamimahirmp3.PlaylistManager.extra.FILENAME", "Podcast19624_playlist.json");
		startServiceIntent.putExtra("cloud.eltalio.kabeimamimahirmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(startServiceIntent);
	}

	/** Sets the ListAdapter object that binds the list items to the UI used
	 *  to display them.
	 * @param listView The list that should be bound to the backing list.
	 */
	private void bindListAdapter(ListView listView) {
		// A null list view makes this a no-op, including the initial sync below.
		if (listView != null) {
			// The first call creates the adapter; later calls reuse it, swapping in the current
			// playlist and the cache service only when one is bound. This leaves the null cache
			// manager that onStop sets in place until a service is available again.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, this.playlist, this.audioCacheService));
			} else {
				PlaylistAdapter arrayAdapter = (PlaylistAdapter) getListAdapter();
				if (arrayAdapter != null) {
					arrayAdapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						arrayAdapter.setCacheManager(audioCacheService);
					}
				}
			}

			// Restores the first visible row and its pixel offset saved by saveListPosition; with
			// nothing saved both are 0, which is the top of the list.
			SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				int listIndex = pref.getInt("listIndex", 0);
				int listTop = pref.getInt("listTop", 0);

				this.getListView().setSelectionFromTop(listIndex, listTop);
			}

			// Runs at most once per set flag. Track 0 starts when the service is stopped, or when
			// it is paused on a different playlist. For example, a service paused on this same
			// playlist has haveCurrent true, so nothing starts.
			if (needsInitialSync && (playlist != null) && (audioService != null)) {
				boolean haveCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !haveCurrent)) {
					playTrack(0);
				}
				needsInitialSync = false;
			}
		}
	}

	private void showTrackInfo(AudioItem trackItem, TrackInfo trackInfo) {
		// Clearing the task and item first marks the fetch as finished, so onSaveInstanceState no
		// longer records it as pending.
		trackInfoTask = null;
		trackInfoItem = null;

		// Posting moves the dialog work onto the main thread, since loaders may call back from
		// elsewhere.
		if (handler != null) {
			handler.post(new ShowTrackInfoRunnable(this, trackItem, trackInfo));
		}
	}

	static void refreshListAdapter(Podcast19624 activity, ListView listView) {
		activity.bindListAdapter(listView);
	}

	/** Fills the track info fields from the item and the stream metadata, if any. */
	static void applyTrackInfo(Podcast19624 activity, AudioItem item, TrackInfo trackInfo) {
		// Identity comparison: only the shared empty() instance counts as no metadata, and that
		// case falls back to the item's own title with no stream block.
		if ((trackInfo != null) && (trackInfo != TrackInfo.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty song title from the stream is put under the item title after a blank
			// line.
			if (trackInfo.getSongTitle().length() > 0) {
				activity.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + trackInfo.getSongTitle();
			} else {
				activity.trackInfoTitle = item.getTitle();
			}
			// The stream block has five lines: online or offline by a non-zero server status, then
			// current and unique listeners, peak, maximum and bitrate.
			activity.trackInfoShoutcast = new StringBuilder()
					.append(trackInfo.getServerStatus() != 0
							? activity.getString(R.string.metadata_status_online)
							: activity.getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(activity.getString(R.string.metadata_current_listeners,
							trackInfo.getCurrentListeners(), trackInfo.getUniqueListeners()))
					.append(lineSeparator)
					.append(activity.getString(R.string.metadata_peak_listeners,
							trackInfo.getPeakListeners()))
					.append(lineSeparator)
					.append(activity.getString(R.string.metadata_max_listeners,
							trackInfo.getMaxListeners()))
					.append(lineSeparator)
					.append(activity.getString(R.string.metadata_bitrate,
							trackInfo.getBitrate()))
					.toString();
		} else {
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared here, so onPrepareDialog hides those sections
		// for every fetched track.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
	}

	/**
	 * Applies the mode to the bound service and to the playlist, then stores its enum name under
	 * REPEAT_MODE in the shared preferences file. A null or empty description, as the options menu
	 * passes, shows no toast; the repeat indicator passes text.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String modeDescription) {
		// Set the repeat mode in the audio service.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// Set the repeat mode in the playlist.
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		// Save the repeat mode.
		SharedPreferences sharedPrefs = getSharedPreferences("cloud.eltalio.kabeimamimahirmp3.SoundBoardActivity", Context.MODE_PRIVATE);
		// commit writes synchronously, so the stored mode is on disk before the toast is shown.
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((modeDescription != null) && (modeDescription.length() > 0)) {
			if ((modeDescription != null) && (modeDescription.length() > 0)) {
				// Let the user know which mode was set.
				if (toast == null) {
					// One toast is created and reused, so repeated taps replace its text instead
					// of queuing new toasts.
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null) {
					toast.setText(modeDescription);
					toast.show();
				}
			}
		}
	}

	static boolean isPositionLogEnabled() {
		return false;
	}

	/**
	 * True only with a bound cache service, a non-empty URI, and an existing file at the path the
	 * service maps that URI to.
	 */
	static boolean isCachedFile(Podcast19624 activity, String uri) {
		return (activity.audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(activity.audioCacheService.getPath(uri)).exists();
	}

	/**
	 * A null URI gives false, so onPrepareDialog shows empty info instead of starting the HTML
	 * loader.
	 */
	private boolean isNewTrackHtml(String uri) {
		return (uri != null) && !uri.equals(lastBad7Html);
	}

	/**
	 * Hands the playlist to the service with play-when-ready set, then sends the service's play
	 * action with the track index and any stored bookmark. It binds when not yet bound. The
	 * adapter must already be set, since the item is read from it.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The current track is set on the playlist before it reaches the service, so the
			// service receives the playlist with this track already selected.
			playlist.setCurrentTrack(trackIndex);
		}

		AudioItem toPlayItem = (AudioItem) getListAdapter().getItem(trackIndex);
		if ((toPlayItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.updatePlaylist();
			audioService.setPlayWhenReady(true);

			// Start playing the newly selected track.
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				// Only a non-negative stored progress is sent as SEEK_TO, so playback resumes
				// where the cache service last recorded it.
				int currentBookmark = audioCacheService.getProgress(toPlayItem.getUri());
				if (currentBookmark >= 0) {
					startIntent.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.SEEK_TO", currentBookmark);
				}
			}
			startService(startIntent);
			// Dropping the cached view makes the next status update look up track_title again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	static void deliverTrackInfo(Podcast19624 activity, AudioItem item, TrackInfo trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}

	/** Hands the updated playlist to the audio service, keeping its current track. */
	static void syncServicePlaylist(Podcast19624 activity, Playlist newPlaylist) {
		// Does nothing without a bound service or a new playlist. When the service has a playlist
		// that does not match the activity's, the service keeps it unless it isSameAs the new one;
		// in that case its current track is carried over. The service's playback state is copied
		// and the new playlist is handed over.
		if ((activity.audioService != null) && (newPlaylist != null)) {
			Playlist currentPlaylist = activity.audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.beginUpdate();

				if (!currentPlaylist.matches(activity.playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						// The service plays an unrelated playlist, so it is left untouched.
						return;
					}

					int currentTrackIndex = currentPlaylist.getCurrentTrackIndex();
					// The old index is trusted only when it still points at the item the service
					// is playing. Otherwise the playing item is searched in the new playlist,
					// first as an item and then by URI. For example, if the item at old index 4
					// moved to 6, the lookup returns 6.
					if ((currentTrackIndex == -1) || !AudioItem.isSameItem(currentPlaylist.getItem(currentTrackIndex),
							activity.audioService.getCurrentItem())) {
						// No current track index set yet, or the current index does not
						// match the currently playing item, so look the item up in the new playlist.
						AudioItem currentItem = activity.audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrackIndex = newPlaylist.indexOfItem(currentItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							currentTrackIndex = -1;
						}
					}

					// A lookup that failed leaves -1, which is not valid, so the new playlist
					// keeps its own current track.
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentTrack(currentTrackIndex);
					}
				}

				// The playback state is copied even when the playlists match, so the list can show
				// play, pause and stop states for the new copy.
				newPlaylist.setPlaybackState(activity.audioService.getPlaybackState());
			}

			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.updatePlaylist();
		}
	}

	/**
	 * Stores the text for onSaveInstanceState and shows it in the track_title view, which is
	 * looked up only when not cached.
	 */
	private void setStatusText(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	static boolean isNowPlayingLogEnabled() {
		return false;
	}

	static boolean checkNewTrackHtml(Podcast19624 activity, String uri) {
		return activity.isNewTrackHtml(uri);
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;

		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return ringtoneTypeName;
	}

	/**
	 * Always true; the cache receiver passes it to setPlayWhenReady when it autoplays a finished
	 * download.
	 */
	static boolean isAutoPlayEnabled() {
		return true;
	}

	static int resetTrackInfoScroll(Podcast19624 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}

	/**
	 * PlaylistManagerReceiver applies this mode to every playlist it loads or expands.
	 */
	static RepeatMode defaultRepeatMode() {
		return RepeatMode.OFF;
	}

	static AudioItem clearTrackInfoItem(Podcast19624 activity) {
		activity.trackInfoItem = null;
		return null;
	}

	static boolean isLoadLogEnabled() {
		return false;
	}

	static TrackInfoLoader clearTrackInfoTask(Podcast19624 activity) {
		activity.trackInfoTask = null;
		return null;
	}

	/**
	 * Asks PlaylistManager to expand the playlist so that our list contains all
	 * the files of the podcast.
	 */
	final void expandPlaylist() {
		// Builds a base playlist from the bundled asset folder and makes it the manager's current
		// playlist. It then asks the manager to expand it from the four resource arrays and save
		// the result to the playlist file. A null build shows a toast and rebinds the list with
		// the existing playlist instead of starting the service.
		Intent intent = new Intent("cloud.eltalio.kabeimamimahirmp3.Podcast19624.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast19624_PlaylistManager.class);

		Playlist basePlaylist = new PlaylistExpander(this).setAssetFolder("Podcast19624/podcast_playlist_578598_409637_19624")
				.setExpandSource(ExpandSource.MANUAL).setShuffleMode(getShuffleMode())
				.setRepeatMode(RepeatMode.OFF).setDetailActivity("cloud.eltalio.kabeimamimahirmp3.Podcast19624_Episode").build();

		if (basePlaylist != null) {
			// The request carries resource ids and a file name but no playlist, so the base
			// playlist is shared through the manager's static current playlist before the service
			// starts.
			Podcast19624_PlaylistManager.setCurrentPlaylist(basePlaylist);

			intent.putExtra("cloud.eltalio.kabeimamimahirmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast19624_track_files);
			intent.putExtra("cloud.eltalio.kabeimamimahirmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast19624_track_titles);
			intent.putExtra("cloud.eltalio.kabeimamimahirmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast19624_track_descriptions);
			intent.putExtra("cloud.eltalio.kabeimamimahirmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast19624_track_types);

			intent.putExtra("cloud.eltalio.kabeimamimahirmp3.PlaylistManager.extra.FILENAME", "Podcast19624_playlist.json");
			intent.putExtra("cloud.eltalio.kabeimamimahirmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			// The spinner stays until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
			// ERROR_EXPANDING status, or onStop hides it.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			bindListAdapter(getListView());
		}
	}

	/**
	 * Supplies the shuffle mode for every playlist built, loaded or expanded here; the shuffle
	 * indicator in onClick compares it with SEQUENTIAL.
	 */
	final ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores the first visible row and the top offset of its view for bindListAdapter to restore.
	 * It also stores the player state name and current track index when there is a playlist. These
	 * go to the activity-private preferences.
	 */
	private void saveListPosition() {
		// Save the current list position.
		int currentIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// An empty list has no child view, so the offset falls back to 0.
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putInt("listIndex", currentIndex);
				edit.putInt("listTop", top);

				if (playlist != null) {
					edit.putString("playerState", playlist.getPlayerState().name());
					edit.putInt("currentTrack", playlist.getCurrentTrackIndex());
				}

				edit.commit();
			}
		}
	}

	/**
	 * Checks if the playlist associated with this activity is the one used by the audio service.
	 * @return True if it is, false if not.
	 */
	final boolean isPlayingPlaylist() {
		// The audio service receiver, and the prev and next buttons, act on the service only when
		// this returns true.
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Builds the plain-text share intent. While the service is active, the text is the now-playing
	 * text unless it equals the no_track string, followed by the current item's URI. Otherwise it
	 * describes the local current track. With nothing found it names the player category.
	 */
	private Intent createShareIntent() {
		String shareText = "";

		if ((audioService != null) && audioService.isActive()) {
			String stationName = audioService.getNowPlayingText();
			// For example, a now-playing text equal to no_track with a current item leaves the
			// share text as just that item's URI.
			if ((stationName != null) && (stationName.length() > 0) &&
					!stationName.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, stationName);
			}

			AudioItem trackItem = audioService.getCurrentItem();
			if (trackItem != null) {
				if (shareText.length() > 0) {
					shareText += " ";
				}

				shareText += trackItem.getUri();
			}
		} else if ((playlist != null) && (playlist.getCurrentTrackIndex() != -1)) {
			// The service is inactive, so the local playlist's current track, when one is set, is
			// described instead.
			shareText = getTrackDescription(playlist.getCurrentItem());
		}

		String text = (shareText.length() == 0) ? getString(R.string.listening_to, MenuHelper.getCategoryName(this, playerType)) : shareText;

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);

		return intent;
	}

	static void setTimeCurrentText(Podcast19624 activity, String text) {
		// The view is looked up once and cached; the field stays null when the layout lacks
		// time_current, so later calls do nothing.
		if (activity.timeCurrentView == null) {
			activity.timeCurrentView = (TextView) activity.findViewById(R.id.time_current);
		}
		if (activity.timeCurrentView != null) {
			activity.timeCurrentView.setText(text);
		}
	}

	/** Displays a progress spinner for the UI element associated with
	 *  the Refresh item in our menu. If we don't have a handle to
	 *  the refresh item, we flag ourselves to start progress when
	 *  we do get the menu resource. */
	private void showRefreshProgress() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	static void updateStatusText(Podcast19624 activity, String text) {
		activity.setStatusText(text);
	}

	/**
	 * Clears the progress bar that showRefreshProgress created, if any.
	 */
	final void hideRefreshProgress() {
		// Without the refresh item there is no action view to clear.
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(null);
		}

		// Always cleared, so a later onCreateOptionsMenu does not restart a spinner that was
		// already cancelled.
		startProgressWhenReady = false;
	}

	/**
	 * Called by the cache receiver when the cache file is loaded; onStop cancels the task stored
	 * here.
	 */
	static void startPlaylistLoadTask(Podcast19624 activity) {
		activity.playlistLoadTask = new PlaylistLoadTask(activity);
		if (activity.playlistLoadTask != null) {
			activity.playlistLoadTask.execute();
		}
	}

	/**
	 * Saves the current playlist to an internal file.
	 */
	final void savePlaylist() {
		// Start a service to save the playlist.
		Intent startServiceIntent = new Intent("cloud.eltalio.kabeimamimahirmp3.Podcast19624.PlaylistManager.action.SAVE", null, this,
				Podcast19624_PlaylistManager.class);
		// The intent carries only the file name, so the manager's static current playlist is set
		// to this playlist before the service starts.
		startServiceIntent.putExtra("cloud.eltalio.kabeimamimahirmp3.PlaylistManager.extra.FILENAME", "Podcast19624_playlist.json");
		Podcast19624_PlaylistManager.setCurrentPlaylist(playlist);
		startService(startServiceIntent);
	}

	// Binds to the audio service.
	final void bindAudioService() {
		// Binds only; the service is not started here. onStop resets the flags when unbinding.
		// The podcast player type is also sent by onClick and the cache receiver.
		if (!serviceBound && !serviceBindRequested) {
			// The flag is set before bindService, so a second call before the connection is made
			// returns without binding again.
			serviceBindRequested = true;
			Intent startServiceIntent = new Intent("cloud.eltalio.kabeimamimahirmp3.audio.action.START",
					null,
					this,
					AudioService.class);
			startServiceIntent.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.PLAYER_TYPE", MenuHelper.PLAYER_TYPE_PODCAST);
			bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	static void playFirstTrack(Podcast19624 activity) {
		activity.playTrack(0);
	}

	static boolean clearInitialSync(Podcast19624 activity) {
		activity.needsInitialSync = false;
		return false;
	}

	static CacheManager clearCacheManager(Podcast19624 activity) {
		activity.cacheManager = null;
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		LifecycleLogger.onBackPressed(this);

		super.onBackPressed();
	}

	/**
	 * Play resends the activity's playlist and current index (0 without a playlist or a current track). Prev and Next
	 * command the service only when it plays this playlist. Otherwise they move the local current
	 * track and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		// A null view is ignored. The repeat indicator steps through OFF, ONE_TRACK, ALL_TRACKS
		// and back to OFF, with a toast naming each mode.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Resume playback.
				if (audioService != null) {
					// Set the playlist and the current track index.
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();

					Intent startService = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					// Math.max turns a current index of -1 into 0; for example, a playlist with no
					// current track plays from its first item.
					startService.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.TRACK_INDEX",
							(playlist != null) ? Math.max(playlist.getCurrentTrackIndex(), 0) : 0);
					startService.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.PLAYER_TYPE", MenuHelper.PLAYER_TYPE_PODCAST);
					startService(startService);

					Analytics.trackEvent("Podcast", "Play", "Podcast19624");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// Pause playback.
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					// Stop playback.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Move to the previous track. If we're not playing, just move
				// our local values.
				if (isPlayingPlaylist()) {
					// The service owns the current track while it plays this playlist, so the
					// command goes to it; otherwise only the local index moves and the list is
					// redrawn.
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter arrayAdapter = (BaseAdapter) getListAdapter();
					if (arrayAdapter != null) {
						arrayAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Move to the next track. If we're not playing, just move
				// our local values.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceSource.MANUAL);
					BaseAdapter arrayAdapter = (BaseAdapter) getListAdapter();
					if (arrayAdapter != null) {
						arrayAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					getString(R.string.audio_shuffle_is_on);
				} else {
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Without a playlist the cycle starts at OFF, and setRepeatMode still updates the
				// service and the stored preference.
				RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		// Item ids are the list positions set in onCreateContextMenu, and group ids select the
		// action. An id of -1 and any unknown group are left to the superclass.
		int offsetIndex = item.getItemId();

		if (offsetIndex != -1) {
			// Adding listOffset turns the adapter position into a playlist index.
			int currentIndex = offsetIndex + this.listOffset;

			// Groups: 1 to 3 set ringtone, notification and alarm sounds; 4 shares; 6 fetches
			// track info; 11 and 12 download with and without autoplay; 13 cancels a download; 14
			// and 15 play; 16 pauses; 17 stops; 18 rewinds; 19 deletes the cached file.
			switch (item.getGroupId()) {
				case 1:
					if (this.contextRingtoneEnabled) {
						setRingtone(currentIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;

				case 2:
					if (this.contextNotificationEnabled) {
						setRingtone(currentIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;

				case 3:
					if (this.contextAlarmEnabled) {
						setRingtone(currentIndex, RingtoneManager.TYPE_ALARM);
					}
					break;

				case 4:
					if (this.shareEnabled) {
						Intent intent = null;
						if (this.playlist != null) {
							AudioItem trackItem = this.playlist.getItem(currentIndex);
							if (trackItem != null) {
								String description = getTrackDescription(trackItem);
								String shareText = (description.length() == 0)
										? getString(R.string.listening_to, MenuHelper.getCategoryName(this, this.playerType))
										: description;

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case 6:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(currentIndex);
						if (audioItem != null) {
							audioItem.getType().isLiveStream();
							// onPrepareDialog for dialog 3 reads this field to choose and start a
							// loader, so it must be set before showDialog.
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;

				case 11:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(currentIndex);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
							// A bound cache service downloads directly. Otherwise the service is
							// started by intent with AUTOPLAY true, and its DOWNLOADED broadcast
							// lets the cache receiver start playback.
							if (this.audioCacheService != null) {
								this.audioCacheService.download(audioItem.getUri(), false, true);
							} else {
								// Start the audio caching service if it has not already been started.
								Intent startServiceIntent = new Intent("cloud.eltalio.kabeimamimahirmp3.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								startServiceIntent.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI", audioItem.getUri());
								startServiceIntent.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.AUTOPLAY", true);
								startService(startServiceIntent);
							}

							Analytics.trackEvent("Podcast", "Play", "Podcast19624");
						}
					}
					break;

				case 12:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(currentIndex);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(audioItem.getUri(), false, false);
								// This break leaves the switch, so a bound service never also gets
								// the start intent below.
								break;
							}

							// Start the audio caching service if it has not already been started.
							Intent startServiceIntent = new Intent("cloud.eltalio.kabeimamimahirmp3.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							startServiceIntent.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI", audioItem.getUri());
							startServiceIntent.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.AUTOPLAY", false);
							startService(startServiceIntent);
						}
					}
					break;

				case 13:
					if ((this.playlist != null) && (this.audioCacheService != null)) {
						AudioItem audioItem = this.playlist.getItem(currentIndex);
						if (audioItem != null) {
							this.audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;

				case 14:
					playTrack(currentIndex);

					Analytics.trackEvent("Podcast", "Play", "Podcast19624");
					break;

				case 15:
					playTrack(currentIndex);

					Analytics.trackEvent("Podcast", "Play", "Podcast19624");
					break;

				case 16:
					// Pause and stop act only when the service plays this playlist and the chosen
					// row is its current track; otherwise the selection is consumed with no
					// effect.
					if ((this.audioService != null) && (this.playlist != null)
							&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(currentIndex)) {
						this.audioService.updatePlaylist();
						this.audioService.setPlayWhenReady(true);
						startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
					break;

				case 17:
					if ((this.audioService != null) && (this.playlist != null)
							&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(currentIndex)) {
						this.audioService.updatePlaylist();
						this.audioService.setPlayWhenReady(true);
						startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
					break;

				// For the track currently playing from this playlist, the service seeks to 0 and
				// the stored progress is reset. Any other track only has its stored progress
				// reset, which needs the cache service. The list is redrawn when either happened.
				case 18:
					if ((this.audioService != null) && (this.playlist != null)) {
						boolean saveChanges;
						if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(currentIndex)) {
							this.audioService.updatePlaylist();
							this.audioService.setPlayWhenReady(true);

							// Go back to the beginning of the track.
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.setProgress(this.playlist.getUri(currentIndex), 0);
							}
							saveChanges = true;
						} else if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(currentIndex), 0);
							saveChanges = true;
						} else {
							saveChanges = false;
						}

						// The list is redrawn so rows that show stored progress pick up the reset.
						if (saveChanges) {
							BaseAdapter arrayAdapter = (BaseAdapter) getListAdapter();
							if (arrayAdapter != null) {
								arrayAdapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(currentIndex);
						if (audioItem != null) {
							// A bound cache service deletes directly; otherwise a DELETE intent
							// starts it. The resulting DELETED broadcast shows a toast when the
							// URI is in this playlist.
							if (this.audioCacheService != null) {
								this.audioCacheService.deleteItem(audioItem.getUri());
								break;
							}

							// Start the audio caching service if it has not already been started.
							Intent startServiceIntent = new Intent("cloud.eltalio.kabeimamimahirmp3.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							startServiceIntent.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI", audioItem.getUri());
							startService(startServiceIntent);
						}
					}
					break;

				// This returns straight away, skipping the handled flag below.
				default:
					return super.onContextItemSelected(item);
			}

			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		Analytics.init(this);

		// Resolved only on first creation; the field keeps its value while this instance lives.
		if (this.playerType == -1) {
			this.playerType = MenuHelper.getPlayerType(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			MenuHelper.setupActionBar(actionBar, false, displaySettings.isLogoEnabled(this, "list"));
			MenuHelper.applyPlayerType(this, actionBar, this.playerType);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast19624_background_image);
		}

		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			frostingView.setBackgroundColor(0x7F333333);
		}

		boolean gettingTrackInfo;
		// A restart restores the track-info fields, status text and refresh flags.
		// gettingTrackInfo is true when a fetch was pending or the dialog was showing.
		if (savedInstanceState != null) {
			boolean wasShowingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (this.trackInfoItem != null) ? true : wasShowingTrackInfo;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setStatusText(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		// There are three cases: an idle manager with an expandable playlist loads the saved file;
		// an idle manager with a fixed playlist builds it here and binds it at once; a busy
		// manager is left to finish, and its result arrives through the receiver registered in
		// onStart.
		this.needsInitialSync = false;
		if (!Podcast19624_PlaylistManager.isLoading(this)) {
			// Expandability decides whether the refresh item appears and whether onStop and
			// onRestart save and reload the playlist.
			this.playlistIsExpandable = Playlist.isExpandable(this);
			if (this.playlistIsExpandable) {
				this.needRefreshAction = true;
				// A day, or 0 while track info is needed.
				loadPlaylist((!this.showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A playlist that cannot be expanded is built directly from the asset folder, so
				// no service round trip is needed before binding.
				this.playlist = new PlaylistExpander(this).setAssetFolder("Podcast19624/podcast_playlist_578598_409637_19624")
						.setContentHintProvider(this).setExpandSource(ExpandSource.MANUAL).setShuffleMode(getShuffleMode())
						.setRepeatMode(RepeatMode.OFF).setDetailActivity("cloud.eltalio.kabeimamimahirmp3.Podcast19624_Episode").build();
				bindListAdapter(listView);
			}
		} else {
			// A restored bundle already holds both flags, so they are computed only on a fresh
			// start.
			if (savedInstanceState == null) {
				this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this);
			}

			// The spinner is only requested here; it appears once onCreateOptionsMenu has the
			// refresh item.
			if (Podcast19624_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleLogger.setupContentLayout(this, (LinearLayout) findViewById(R.id.contentLayout));

		ScreenHelper.setup(this);

		// The display rotation is recorded at creation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotationValue = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The menu is built from info.position. Every added item uses that position as its id,
		// which onContextItemSelected turns back into a playlist index.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int offsetIndex = info.position;
		int currentIndex = this.listOffset + offsetIndex;

		// An invalid index, or no playlist, adds no items and no title.
		if ((this.playlist != null) && this.playlist.isValidIndex(currentIndex)) {
			AudioItem selectedTrackItem = this.playlist.getItem(currentIndex);

			// Set the menu title.
			if (selectedTrackItem != null) {
				menu.setHeaderTitle(selectedTrackItem.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Without a bound cache service only the share entry can be added. The first branch
			// covers downloadable, non-local items that are not cached; the second covers the rest
			// and reads the player state from the local playlist.
			if (this.audioCacheService != null) {
				if ((selectedTrackItem != null) && selectedTrackItem.isDownloadable() &&
						!selectedTrackItem.isLocalFile() &&
						!this.audioCacheService.isCached(selectedTrackItem.getUri())) {
					// downloadEnabled is assigned only at its declaration, so groups 11 and 12 are
					// never added here.
					if (downloadEnabled) {
						String sourceFile = selectedTrackItem.getUri();
						CacheStatus status;

						// Don't allow additional downloads while one is in progress, or already downloaded.
						boolean canDownload = (audioCacheService != null)
								&& ((status = audioCacheService.getStatus(sourceFile)) != CacheStatus.QUEUED)
								&& (status != CacheStatus.DOWNLOADING)
								&& (status != CacheStatus.DOWNLOADED)
								&& (status != CacheStatus.PLAYING);
						if (canDownload) {
							if (audioCacheService.getStatus(selectedTrackItem.getUri()) != CacheStatus.STREAMING) {
								menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
							}

							menu.add(12, info.position, 0, R.string.audio_context_menu_download);
						}
					}

					String sourceFile = selectedTrackItem.getUri();
					// Cancel is offered only while the item is downloading.
					boolean allowCancel = (audioCacheService != null) && (audioCacheService.getStatus(sourceFile) == CacheStatus.DOWNLOADING);
					if (allowCancel) {
						menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
					}

					String fileToPlay = selectedTrackItem.getUri();
					CacheStatus playStatus;
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = (audioCacheService != null)
							&& ((playStatus = audioCacheService.getStatus(fileToPlay)) != CacheStatus.STREAMING)
							&& (playStatus != CacheStatus.DOWNLOADING)
							&& (playStatus != CacheStatus.DOWNLOADED)
							&& (playStatus != CacheStatus.PLAYING);
					if (canStream) {
						menu.add(14, info.position, 0, R.string.audio_context_menu_stream);
					}

					// The current item is the one the service's playlist (this playlist) has
					// selected as its current track.
					boolean isCurrentItem = (this.audioService != null) && this.playlist.isSameAs(this.audioService.getPlaylist())
							&& this.playlist.isCurrentTrack(currentIndex);

					if (isCurrentItem && this.audioService.isPlaying()) {
						menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
					}

					// For example, a current item paused 30 seconds in offers stop and rewind but
					// not pause.
					if (isCurrentItem && (this.audioService.isPlaying() || this.audioService.isPaused())) {
						menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
						if ((this.audioService != null) && (this.audioService.getCurrentPosition() > 0)) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (this.audioCacheService.getProgress(selectedTrackItem.getUri()) > 0) {
						// An item that is not current can still be rewound when the cache service
						// holds progress for it.
						menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isCurrentItem = (this.audioService != null) && this.playlist.isSameAs(this.audioService.getPlaylist())
							&& this.playlist.isCurrentTrack(currentIndex);

					// The state comes from the local playlist, which syncServicePlaylist keeps
					// aligned with the service.
					PlayerState playerState = this.playlist.getPlayerState();
					// Play is offered for any other item, and for the current one unless it is
					// already Playing.
					if (!isCurrentItem || (playerState != PlayerState.Playing)) {
						menu.add(15, info.position, 0, R.string.audio_context_menu_play);
					}

					if (isCurrentItem) {
						// Stuff we can do when we are currently playing this item.
						if ((playerState == PlayerState.Playing) || (playerState == PlayerState.Preparing)) {
							menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
						}

						if (playerState != PlayerState.Stopped) {
							menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
						}

						if ((this.audioService != null) && (this.audioService.getCurrentPosition() > 0)) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (this.audioCacheService.getProgress(selectedTrackItem.getUri()) > 0) {
						menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
					}

					// Delete appears only for items the cache service reports as cached.
					if ((selectedTrackItem != null) && this.audioCacheService.isCached(selectedTrackItem.getUri())) {
						menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is added after the cache-dependent entries, so it appears even without a cache
			// service.
			if (this.shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Dialog 0 comes from DialogFactory; 2 shows track details; 3 is the progress spinner
		// shown while details load. Other ids go to the superclass.
		switch (id) {
			case 0:
				dialog = DialogFactory.createDialog(this);
				break;

			case 2:
				// The inflated view is kept in trackInfoView, and onPrepareDialog and
				// onSaveInstanceState read their widgets from it.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
						.setOnCancelListener(new TrackInfoCancelListener(this))
						.create();
				break;

			case 3: {
				// Cancelling this spinner goes to TrackInfoProgressCancelListener.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new TrackInfoProgressCancelListener(this));
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// With sharing enabled, the provider gets a share history file and the intent built now,
		// so it reflects playback at the time the menu is created.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();

				if (provider != null) {
					// Set file with share history to the provider and set the share intent.
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		MenuHelper.addCommonItems(inflater, menu);

		// Only show the refresh option if the playlist can be expanded.
		if (this.needRefreshAction) {
			// Capturing the item here lets a spinner requested before the menu existed start now.
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			if (this.startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			// With the item removed, showRefreshProgress only records the request in its flag.
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleLogger.onDestroy(this);

		super.onDestroy();

		// A pending track-info loader is cancelled with interruption, so its result is not
		// delivered to this activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		// Later callbacks that check audioService then see no service.
		audioService = null;

		// Clearing both drawables lets the loaded background image be released with the activity.
		if (this.backgroundImage != null) {
			this.backgroundImage.setImageDrawable(null);
			this.backgroundImage.setBackgroundDrawable(null);
			this.backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id) {
		// The adapter position plus listOffset gives the playlist index sent to the episode
		// screen.
		int trackIndex = this.listOffset + position;

		if (trackIndex >= 0) {
			// Show the episode view.
			Intent startIntent = new Intent(this, Podcast19624_Episode.class);
			// CLEAR_TOP finishes any episode screens above an existing one instead of stacking a
			// new copy.
			startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startIntent.putExtra("TRACK_INDEX", trackIndex);

			// The intent carries only the index, so the episode screen reads the playlist through
			// the manager's static current playlist.
			Podcast19624_PlaylistManager.setCurrentPlaylist(this.playlist);
			LifecycleLogger.launch(this, new ActivityLauncher(this, startIntent));
		}

		super.onListItemClick(listView, v, position, id);
	}

	/**
	 * Called when the user selects an item in the action bar, or an action item,
	 * or a menu item in the overflow menu.
	 * @param item The item that was selected.
	 * @return True if the menu selection was handled, false if not.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		// Entries not handled here fall through to MenuHelper and then the superclass. The shuffle
		// items report unhandled, so they reach those handlers.
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					// Stop playback.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;

			case R.id.refresh:
				// The position is saved first, so bindListAdapter can restore it after the
				// expanded playlist arrives.
				saveListPosition();

				// Display the progress indicator and expand the playlist.
				expandPlaylist();

				Analytics.trackEvent("Podcast", "Refresh", "Podcast19624");
				Analytics.logEvent("Podcast", "Refresh", null);

				handled = true;
				break;

			case R.id.share:
				startActivity(createShareIntent());
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				handled = false;
				break;

			// Repeat choices need a playlist. They pass no description, so no toast appears.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					this.setRepeatMode(RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					this.setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			// This uses the same condition that onPrepareOptionsMenu uses for the item's
			// visibility: the service plays this playlist and a current track is set.
			case R.id.goto_current_track:
				if ((playlist != null) && (audioService != null)) {
					boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist());
					int trackIndex = playlist.getCurrentTrackIndex();

					if (isCurrentItem && (trackIndex != -1)) {
						// Show the episode view for the current track.
						Intent intent = new Intent(this, Podcast19624_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", trackIndex);

						Podcast19624_PlaylistManager.setCurrentPlaylist(playlist);

						startActivity(intent);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		// Each handler runs only when the earlier ones decline.
		return handled || MenuHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		LifecycleLogger.onPause(this);

		super.onPause();

		// Saving in onPause keeps the list position and player state in preferences even when the
		// activity is not resumed again.
		saveListPosition();

		// Cleared here and set by onRetainNonConfigurationInstance.
		this.retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 fills title, artist, album, year, stream and description sections, each shown
		// only when its text is non-empty. Dialog 3 starts a loader for trackInfoItem. Dialog 0 is
		// prepared by DialogFactory.
		if (id == 2) {
			if (this.showingTrackInfo && (this.trackInfoView != null)) {

				TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					// An empty or null title falls back to the track_has_no_title string instead
					// of hiding the row.
					if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
						title.setText(this.trackInfoTitle);
					} else {
						title.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

				// Artist, album, year, stream status and description repeat one rule: a non-empty
				// value shows the heading, line and text; otherwise all three are hidden.
				if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (artist != null) {
						artist.setText(this.trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) this.trackInfoView.findViewById(R.id.album_text);

				if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (album != null) {
						album.setText(this.trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) this.trackInfoView.findViewById(R.id.year_text);

				if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (year != null) {
						year.setText(this.trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

				if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (shoutcast != null) {
						shoutcast.setText(this.trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) this.trackInfoView.findViewById(R.id.description_text);

				if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (description != null) {
						description.setText(this.trackInfoDescription);
						description.setVisibility(View.VISIBLE);

						ScrollView scroller = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							scroller.post(new ScrollRunnable(this, scroller));
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Start getting the track info for the selected item (if there is one).
			AudioItem trackItem = this.trackInfoItem;

			// A null item posts NoItemRunnable and logs an analytics event instead of starting any
			// loader.
			if (trackItem != null) {
				// Live streams use the HTML loader only for a URI that differs from lastBad7Html;
				// otherwise empty info is shown at once.
				if (trackItem.getType().isLiveStream()) {
					if (isNewTrackHtml(trackItem.getUri())) {
						this.trackInfoItem = trackItem;
						ShowTrackInfoCallback callback = new ShowTrackInfoCallback(this, trackItem);
						HtmlTrackInfoLoader loader = new HtmlTrackInfoLoader(callback);
						this.trackInfoTask = loader;
						loader.execute(trackItem.getUri());
					} else {
						// showTrackInfo posts to the handler, so the empty info reaches the dialog
						// on the main thread.
						showTrackInfo(trackItem, TrackInfo.empty());
					}
				} else {
					this.trackInfoItem = trackItem;
					TrackInfoCallback callback = new TrackInfoCallback(this, trackItem);

					// Bundled items are read from an asset file descriptor; other items are
					// fetched by URI with the stream loader.
					if (trackItem.isBundled()) {
						AssetTrackInfoLoader loader = new AssetTrackInfoLoader(callback);
						this.trackInfoTask = loader;

						try {
							String fileName = trackItem.getUri();
							String assetFolder = playlist.getAssetFolder();
							// The asset path joins the playlist's asset folder and the item's file
							// name with "/". For example, folder "F" and file "a.mp3" give
							// "F/a.mp3"; a null or empty folder gives just "a.mp3". This needs a
							// non-null playlist.
							String assetPath = ((assetFolder != null) && !"".equals(assetFolder)) ? assetFolder + "/" + fileName : fileName;
							loader.execute(getAssets().openFd(assetPath));
						} catch (IOException e) {
							// A missing asset clears the pending task and item and posts an error
							// to the main thread, so the spinner is not left waiting.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(this, trackItem));
							}
						}
					} else {
						// The stream loader's result comes back through the same TrackInfoCallback
						// as the asset loader.
						StreamTrackInfoLoader loader = new StreamTrackInfoLoader(callback);
						this.trackInfoTask = loader;
						loader.execute(trackItem.getUri());
					}
				}
			} else {
				// Let the user know we couldn't get the track.
				if (handler != null) {
					handler.post(new NoItemRunnable(this));
				}

				Analytics.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == 0) {
			DialogFactory.prepareDialog(dialog);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			// The item is visible only when the service plays this playlist and a current track is
			// set.
			if ((this.playlist != null) && (this.audioService != null)) {
				boolean isCurrentItem = this.playlist.isSameAs(this.audioService.getPlaylist());
				int trackIndex = this.playlist.getCurrentTrackIndex();
				item.setVisible(isCurrentItem && (trackIndex != -1));
			} else {
				item.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is refreshed. EXPANDED status re-expands it and SAVED status
		// reloads it with a one-day age limit; any other status does nothing.
		if (this.playlistIsExpandable) {
			LifecycleLogger.onRestart();

			// The status stored by the playlist manager decides how the playlist is refreshed.
			PlaylistStatus status = Podcast19624_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// The list state is kept until onResume applies it, once the list has been set up.
		this.listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// It is applied once and then cleared, so a later onResume leaves the user's scrolling
		// alone.
		if (this.listState != null) {
			getListView().onRestoreInstanceState(this.listState);
			this.listState = null;
		}

		LifecycleLogger.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Set here and cleared in onPause.
		this.retainingConfig = true;

		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save our list position.
		this.listState = getListView().onSaveInstanceState();
		// The list's own state is saved alongside the row and offset that saveListPosition stores
		// in preferences.
		savedInstanceState.putParcelable("listState", this.listState);

		// The key is written only while a fetch is pending, so onCreate reads null and treats the
		// fetch as finished.
		if (this.trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", this.lastBad7Html);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is captured only while the dialog shows; otherwise the key is absent
		// and onCreate uses 0.
		if (this.showingTrackInfo && (this.trackInfoView != null)) {
			View scroller = this.trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				this.trackInfoScrollY = scroller.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		LifecycleLogger.onStart(this);

		MenuHelper.refreshActionBar(this.getSupportActionBar(), playerType);

		// The play mode is reread from preferences on each start.
		this.playbackMode = PodcastPreferences.getPlayMode(this);

		// Bind to the audio service.
		bindAudioService();

		// The cache service is bound only when neither bound nor pending; the connection object
		// records the binding, and onStop releases it and resets both flags.
		if (!this.cacheServiceBound && !this.cacheServiceBindPending) {
			this.cacheServiceBindPending = true;
			bindService(new Intent("cloud.eltalio.kabeimamimahirmp3.AudioCache.action.START",
					null,
					this,
					AudioCacheService.class),
					audioCacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Start listening for download notifications.
		if (this.cacheServiceReceiver == null) {
			// Each receiver is created and registered only when its field is null. onStop
			// unregisters it and nulls the field, so every start registers exactly one of each.
			IntentFilter filter = new IntentFilter("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.DELETED");
			filter.addAction("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.LOADED");
			filter.addAction("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.CANCELLED");
			filter.addAction("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.ERROR");
			// CATEGORY_DEFAULT is added to each filter here.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.cacheServiceReceiver = new Podcast19624$AudioCacheServiceReceiver(this);
			if (this.cacheServiceReceiver != null) {
				this.registerReceiver(this.cacheServiceReceiver, filter);
			}
		}

		// Start listening for new audio service status events.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("cloud.eltalio.kabeimamimahirmp3.broadcast.STATE_CHANGED");
			filter.addAction("cloud.eltalio.kabeimamimahirmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("cloud.eltalio.kabeimamimahirmp3.broadcast.POSITION_CHANGED");
			filter.addAction("cloud.eltalio.kabeimamimahirmp3.broadcast.TRACK_CHANGED");
			filter.addAction("cloud.eltalio.kabeimamimahirmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new Podcast19624$AudioServiceReceiver(this);
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		// Start listening for ringtone assignment events.
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("cloud.eltalio.kabeimamimahirmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("cloud.eltalio.kabeimamimahirmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new Podcast19624$SetRingtoneReceiver(this);
			if (this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		// Start listening for playlist save/load/expand events.
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("cloud.eltalio.kabeimamimahirmp3.Podcast19624.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("cloud.eltalio.kabeimamimahirmp3.Podcast19624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("cloud.eltalio.kabeimamimahirmp3.Podcast19624.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("cloud.eltalio.kabeimamimahirmp3.Podcast19624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("cloud.eltalio.kabeimamimahirmp3.Podcast19624.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new Podcast19624$PlaylistManagerReceiver(this);
			if (this.playlistManagerReceiver != null) {
				this.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		Analytics.startSession(this, "Podcast");
	}

	/**
	 * Called when the current activity is being stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving it.
		if (this.playlistIsExpandable && !Podcast19624_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Cancelling the load task stops its work from continuing after the activity has stopped.
		if (this.playlistLoadTask != null) {
			this.playlistLoadTask.cancel(true);
			this.playlistLoadTask = null;
		}

		// Disconnect from the audio service, or drop a binding that has not connected yet.
		if (serviceBound || serviceBindRequested) {
			// Either flag means bindService was called, so unbinding is needed to drop a binding
			// that is connected or still pending. Both flags are reset so onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Tell the list that we no longer need to receive download
		// complete notifications from AudioCacheService.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
		// The adapter's reference to the cache service is cleared before the service is unbound.
		if (playlistAdapter != null) {
			playlistAdapter.setCacheManager(null);
		}

		// Stop listening for complete downloads
		if (cacheServiceBound || cacheServiceBindPending) {
			unbindService(audioCacheConnection);
			cacheServiceBound = false;
			cacheServiceBindPending = false;
		}
		// Nulling each receiver lets onStart register a fresh one on the next start.
		if (this.cacheServiceReceiver != null) {
			this.unregisterReceiver(cacheServiceReceiver);
			this.cacheServiceReceiver = null;
		}

		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.unregisterReceiver(playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		this.trackTitleView = null;
		this.seekBar = null;

		// Hiding the spinner also clears startProgressWhenReady, so a later menu creation does not
		// show a stale spinner.
		hideRefreshProgress();

		LifecycleLogger.onStop(this);

		Analytics.endSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
