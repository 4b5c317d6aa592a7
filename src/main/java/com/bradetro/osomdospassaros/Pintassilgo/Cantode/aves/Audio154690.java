package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * The activity is itself the row click and row context-menu listener for PlaylistAdapter, and the
 * click listener for every button in the control bar.
 */
public class Audio154690 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean sDefaultEnabled = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it, with the key
	 * "material", whether the parent screen can be reached.
	 */
	private static AndromoActivity.ActivityState sParentChecker = new AndromoActivity.ActivityState();
	private int toolbarColor;
	/**
	 * Last text put on the track title; kept even when the title view is missing, saved in the
	 * instance state, and compared against the no_track placeholder to decide whether a new title
	 * may overwrite it.
	 */
	private String m_statusText;
	/**
	 * Set by audioConnection once the service binds, and cleared only in onDestroy; every use
	 * first checks it for null, since it stays null until the first connection.
	 */
	private AudioService mAudioService;
	/**
	 * The three receiver fields are created and registered in onStart and unregistered and nulled
	 * in onStop; a null field is what marks a receiver as unregistered, so none is registered
	 * twice.
	 */
	private AudioServiceReceiver mAudioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService mCacheManager;
	private SetRingtoneReceiver mSetRingtoneReceiver;
	private PlaylistManagerReceiver mPlaylistReceiver;
	private LocalBroadcastManager mBroadcastManager;
	/**
	 * Only cancelled and dropped in onStop; when non-null it may still be running against
	 * mPlaylist and mCacheManager.
	 */
	private SyncPlaylistTask mSyncTask;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold what dialog 2 shows; fillTrackInfo sets them, and they are saved
	 * and restored so the dialog can be refilled after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose metadata is being fetched for dialog 3; non-null only while a fetch is
	 * pending, and saved as a parcelable so a recreated activity knows a fetch was under way.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A uri compared by differsFromLastBadHtml; a live stream whose uri equals it skips the
	 * metadata fetch and shows empty info instead. Restored from and written to the instance
	 * state.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the playlist manager must expand;
	 * then the playlist is loaded, saved and refreshed through that service instead of being built
	 * in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a first launch that did not come from a notification; consumed at most once,
	 * by onServiceConnected or refreshPlaylistAdapter, whichever finds both a playlist and a
	 * service.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView m_rv;
	protected LinearLayoutManager m_llm;
	/**
	 * Null until the options menu is built, and null again when the refresh item is removed; start
	 * and stop of the refresh animation test it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True means the refresh animation was asked for before the menu item existed, so
	 * onCreateOptionsMenu must start it; saved across recreation.
	 */
	private boolean progressRunning;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist mPlaylist;
	private AudioCacheApi cacheHelper;
	private SeekBar mSeekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 marks the accent color as not yet resolved; onCreate resolves it once from the theme.
	 */
	int accentColor = -1;
	/**
	 * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex carry a
	 * ringtone request across the settings screen and the permission prompt; -1 in either means
	 * none is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType  = PlayerType.STREAM;
	private Toast mToast  = null;
	/**
	 * Both icon colors start equal and are replaced by applyThemeColors before the indicators are
	 * drawn.
	 */
	private int iconColorOn = -536870913;
	private int iconColorOff = -536870913;
	/**
	 * m_serviceBound turns true on connection; bindRequested turns true when bindService is
	 * called; onStart binds only when both are false, so a bind already in flight is not repeated.
	 */
	private boolean m_serviceBound  = false;
	private boolean bindRequested   = false;
	private boolean ringtoneEnabled   = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled      = true;
	private boolean shareEnabled      = true;
	private boolean hasShareAction    = true;
	private boolean blinkVisible = false;
	/**
	 * Constructed with the activity, so it posts to the main thread; used to defer dialog changes
	 * until after the current callback returns.
	 */
	private final Handler mHandler  = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it takes
	 * precedence over autoPlayPending and is cleared after one attempt.
	 */
	private int pendingAutoPlay = -1;


	/**
	 * Builds the control bar, restores saved dialog and menu state, then either starts a playlist
	 * load through the manager or builds the playlist directly; playback itself starts later, once
	 * the service connects.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.mBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio154690_activity_title);

		// The control bar lives in a ViewStub; NO_ID keeps the id declared inside the inflated
		// layout instead of giving it the stub's id, and a failed inflation hides the stub.
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up only when not yet cached; updatePlayPauseButtons uses the same
		// lazy lookup, so either order of calls finds them.
		if (this.playButton == null)
		{
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null)
			this.playButton.setOnClickListener(this);
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
			this.pauseButton.setOnClickListener(this);
		ImageButton btn = (ImageButton)findViewById(R.id.prev);
		if (btn != null) btn.setOnClickListener(this);
		btn = (ImageButton)findViewById(R.id.next);
		if (btn != null) btn.setOnClickListener(this);
		btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null) btn.setOnClickListener(this);
		btn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (btn != null) btn.setOnClickListener(this);

		// m_rv is used without null checks here and in several later methods, so the layout must
		// contain R.id.recycler.
		m_rv = (RecyclerView)findViewById(R.id.recycler);
		m_rv.setHasFixedSize(true);

		m_llm = new LinearLayoutManager(this);
		m_rv.setLayoutManager(m_llm);

		if (this.accentColor == -1)
		{
			this.accentColor = ThemeColors.getAccentColor(this);
		}


		boolean isExpanding = false;
		boolean isGettingTrackInfo = false;
		// Restores the fields written by onSaveInstanceState; the keys must stay identical in both
		// methods.
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved item means a metadata fetch was running when the old instance went away;
			// isGettingTrackInfo then makes an expandable playlist load with no age allowance.
			AudioItem item = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (item != null)
			{
				isGettingTrackInfo = true;
			}
			this.pendingTrackInfoItem = item;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY  = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.m_statusText = savedInstanceState.getString("StatusText");
			// Reapplies the saved title at once, so the bar does not flash the placeholder before
			// the service connects.
			if (this.m_statusText != null)
			{
				this.setTrackTitle(this.m_statusText);
			}

			this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = this.getIntent();
		if (intent != null)
		{
			this.pendingAutoPlay = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play applies only to a fresh launch; a recreation or a tap on the notification
		// leaves the current playback alone.
		this.autoPlayPending = ((savedInstanceState == null) && (!fromNotification));

		// When the manager is idle, an expandable playlist is requested from it and a fixed one is
		// built here; while it is already busy, its broadcast will deliver the playlist instead.
		if (!Audio154690_PlaylistManager.isLoading(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio154690_track_types, R.array.Audio154690_track_files);
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;
				long maxDelay;
				// Worked numbers: normally maxDelay is 1000 × 60 × 60 × 24 = 86,400,000 ms, one
				// day; while the info dialog is showing or being fetched it is 0.
				if (this.showingTrackInfo || isGettingTrackInfo)
				{
					maxDelay = 0;
				}
				else
				{
					maxDelay = (1000 * 60 * 60 * 24);
				}
				this.loadPlaylist(maxDelay);
			}
			else
			{

				// A non-expandable playlist comes straight from the four resource arrays; its name
				// and id must match the ones expandPlaylist uses so both builds describe the same
				// list.
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				expander.name = "Audio154690/playlist_623573_341420_154690";

				expander = expander.fromResources(this,
					R.array.Audio154690_track_files,
					R.array.Audio154690_track_titles,
					R.array.Audio154690_track_descriptions,
					R.array.Audio154690_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;

				// Modes come from preferences, so the rebuilt list keeps the user's last shuffle
				// and repeat choice.
				expander.shuffleMode = this.loadShuffleMode();
				expander.repeatMode = this.loadRepeatMode();

				expander.id = this.getClass().getName();

				this.mPlaylist = expander.build();

				this.refreshPlaylistAdapter();
			}
		}
		else
		{
			// Only a fresh start recomputes expandability here; a restored instance already
			// carries it from the bundle.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio154690_track_types, R.array.Audio154690_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// While the manager is expanding, the refresh animation is requested; before the menu
			// exists this only sets progressRunning.
			if (Audio154690_PlaylistManager.isExpanding(this))
			{
				isExpanding = true;
			}
		}
		if (isExpanding)
		{
			this.startRefreshAnimation();
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			this.lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to derive the foreground color from the toolbar theme.
		this.applyThemeColors(-1);
	}

	/**
	 * Collapsing the action view stops the animation; clearing progressRunning keeps a later
	 * onCreateOptionsMenu from restarting it.
	 */
	private void stopRefreshAnimation()
	{

		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressRunning = false;
	}

	/**
	 * With the menu item present the animation starts now and the flag is cleared; without it the
	 * flag defers the start to onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{

		if (this.refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.progressRunning = false;
		}
		else
		{
			// remember to start once the refresh action exists
			this.progressRunning = true;
		}
	}

	/**
	 * Binds to AudioService and registers the playback, ringtone and playlist receivers; all are
	 * released in onStop, and onServiceConnected finishes the setup asynchronously.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!this.m_serviceBound && !this.bindRequested)
		{
			bindRequested = true;
			// The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);

			this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.mAudioServiceReceiver == null)
		{
			// Every broadcast AudioServiceReceiver handles must be listed here; an action missing
			// from the filter never reaches it.
			IntentFilter filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED");
			filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED");
			filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED");
			filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.mAudioServiceReceiver = new AudioServiceReceiver();
			if (this.mAudioServiceReceiver != null)
			{
				this.mBroadcastManager.registerReceiver(
					this.mAudioServiceReceiver, filter);
			}
		}

		if (this.mSetRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.mSetRingtoneReceiver = new SetRingtoneReceiver();
			if (this.mSetRingtoneReceiver != null)
			{
				this.mBroadcastManager.registerReceiver(
					this.mSetRingtoneReceiver, filter);
			}
		}

		if (this.mPlaylistReceiver == null)
		{
			// Playlist manager results; PLAYLIST_LOADED and PLAYLIST_EXPANDED replace mPlaylist,
			// so these must be registered before the manager can answer.
			IntentFilter filter = new IntentFilter("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154690.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154690.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154690.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.mPlaylistReceiver = new PlaylistManagerReceiver();
			if (this.mPlaylistReceiver != null)
			{
				this.mBroadcastManager.registerReceiver(
					this.mPlaylistReceiver, filter);
			}
		}

		// Usually runs before the service connects, which draws the disabled bar;
		// onServiceConnected calls updateUi again.
		this.updateUi();
	}

	/**
	 * On return to the activity an expandable playlist is checked against the manager's status:
	 * EXPANDED triggers a fresh expansion, SAVED a reload accepting a file up to 86,400,000 ms
	 * (one day) old; any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (this.playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Audio154690_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Stores the list scroll position, player state and current track each time the activity
	 * pauses.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		this.savePlaybackState();

		this.retainingInstance = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Id 2 is the track info dialog and id 3 the progress dialog shown while metadata loads; the
	 * legacy dialog API reuses each until removeDialog, and onPrepareDialog refills it every time
	 * it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		AlertDialog.Builder builder = null;

		switch(id)
		{
		case 2:
			// Kept in a field because onPrepareDialog and onSaveInstanceState both need its child
			// views.
			this.trackInfoView = LayoutInflater.from(this).inflate(
				R.layout.audio_track_info, null);

			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(this.trackInfoView);

			// Both the OK button and cancelling clear showingTrackInfo, so a later recreation does
			// not reopen the dialog.
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					Audio154690.this.showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					Audio154690.this.showingTrackInfo = false;
				}
			});


			dialog = builder.create();
			break;

		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(this.getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch, drops the pending item so it is
			// not saved, and removes the dialog so the next showDialog(3) builds a fresh one.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (Audio154690.this.trackInfoTask != null)
						{
							Audio154690.this.trackInfoTask.cancel(true);
							Audio154690.this.trackInfoTask = null;
							Audio154690.this.pendingTrackInfoItem = null;
							Audio154690.this.removeDialog(3);
						}
					}
				}
			);
			dialog = pd;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * For dialog 2 it copies the trackInfo fields into the inflated view; for dialog 3 it starts
	 * the metadata task whose callback replaces dialog 3 with dialog 2 through showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case 2:
			{
				// Filling is skipped unless showTrackInfo has marked the dialog as showing and the
				// view exists.
				if ((!this.showingTrackInfo) || (this.trackInfoView == null))
				{
					break;
				}

				TextView titleTV = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleTV != null)
				{
					// A null or empty title falls back to the track_has_no_title string, so the
					// title row is never blank.
					String t = this.trackInfoTitle;
					if ((t == null) || (t.length() == 0))
					{
						t = this.getString(R.string.track_has_no_title);
					}
					titleTV.setText(t);
				}
				// Each optional field has a heading, a divider line and a text view; all three are
				// shown together when the value is non-empty and hidden together (GONE) otherwise.
				// The album, year, shoutcast and description blocks below follow the same rule.
				View textView = this.trackInfoView.findViewById(R.id.artist_heading);
				View textView2 = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistTV = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
				{
					if (textView != null) { textView.setVisibility(View.VISIBLE); }
					if (textView2 != null) { textView2.setVisibility(View.VISIBLE); }
					if (artistTV != null)
					{
						artistTV.setText(this.trackInfoArtist);
						artistTV.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textView != null) { textView.setVisibility(View.GONE); }
					if (textView2 != null) { textView2.setVisibility(View.GONE); }
					if (artistTV != null) { artistTV.setVisibility(View.GONE); }
				}
				textView = this.trackInfoView.findViewById(R.id.album_heading);
				textView2 = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumTV = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
				{
					if (textView != null) { textView.setVisibility(View.VISIBLE); }
					if (textView2 != null) { textView2.setVisibility(View.VISIBLE); }
					if (albumTV != null)
					{
						albumTV.setText(this.trackInfoAlbum);
						albumTV.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textView != null){ textView.setVisibility(View.GONE); }
					if (textView2 != null){ textView2.setVisibility(View.GONE); }
					if (albumTV != null){ albumTV.setVisibility(View.GONE); }
				}
				textView = this.trackInfoView.findViewById(R.id.year_heading);
				textView2 = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearTV = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
				{
					if (textView != null){ textView.setVisibility(View.VISIBLE); }
					if (textView2 != null){ textView2.setVisibility(View.VISIBLE); }
					if (yearTV != null)
					{
						yearTV.setText(this.trackInfoYear);
						yearTV.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textView != null){ textView.setVisibility(View.GONE); }
					if (textView2 != null){ textView2.setVisibility(View.GONE); }
					if (yearTV != null){ yearTV.setVisibility(View.GONE); }
				}
				textView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				textView2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTV = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if ((this.trackInfoShoutcast != null)
						&& (this.trackInfoShoutcast.length() > 0))
				{
					if (textView != null){ textView.setVisibility(View.VISIBLE); }
					if (textView2 != null){ textView2.setVisibility(View.VISIBLE); }
					if (shoutcastTV != null)
					{
						shoutcastTV.setText(this.trackInfoShoutcast);
						shoutcastTV.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textView != null){ textView.setVisibility(View.GONE); }
					if (textView2 != null){ textView2.setVisibility(View.GONE); }
					if (shoutcastTV != null){ shoutcastTV.setVisibility(View.GONE); }
				}
				textView = this.trackInfoView.findViewById(R.id.description_heading);
				textView2 = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTV = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
				{
					if (textView != null){ textView.setVisibility(View.VISIBLE); }
					if (textView2 != null){ textView2.setVisibility(View.VISIBLE); }
					if (descriptionTV != null)
					{
						descriptionTV.setText(this.trackInfoDescription);
						descriptionTV.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The saved scroll offset is applied in a posted runnable so it runs
							// after the pending layout pass; scrolling before layout would be
							// clamped against unmeasured content.
							final ScrollView scrollView2 = scrollView;
							scrollView.post(
								new Runnable()
								{
									@Override
									public void run()
									{
										scrollView2.scrollTo(0, Audio154690.this.trackInfoScrollY);
									}
								}
							);
						}
					}
				}
				else
				{
					if (textView != null){ textView.setVisibility(View.GONE); }
					if (textView2 != null){ textView2.setVisibility(View.GONE); }
					if (descriptionTV != null){ descriptionTV.setVisibility(View.GONE); }
				}
				break;
			}
			case 3:
			{
				// Live streams use StreamInfoTask, assets use AssetInfoTask on an opened file
				// descriptor, and anything else uses CacheInfoTask; all three report back through
				// showTrackInfo.
				final AudioItem item = this.pendingTrackInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A uri that is null or equals lastBadHtml is not fetched; the dialog
						// opens with empty metadata, which shows only the title and description.
						if (!this.differsFromLastBadHtml(item.uri))
						{
							this.showTrackInfo(item, DownloadResult.empty());
							break;
						}
						this.pendingTrackInfoItem = item;
						StreamInfoTask streamTask = new StreamInfoTask(
							new TrackInfoTask.Callback()
							{
								@Override
								public void onMetadataLoaded(DownloadResult result)
								{
									Audio154690.this.showTrackInfo(item, result);
								}
							}
						);
						// Stored so cancelling dialog 3 or destroying the activity can cancel the
						// running task.
						this.trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						break;
					}

					this.pendingTrackInfoItem = item;
					TrackInfoTask.Callback listener = new TrackInfoTask.Callback()
						{
							@Override
							public void onMetadataLoaded(DownloadResult result)
							{
								Audio154690.this.showTrackInfo(item, result);
							}
						};

					if (item.isAsset())
					{
						AssetInfoTask localTask = new AssetInfoTask(listener);
						this.trackInfoTask = localTask;
						try
						{
							String uri = item.uri;
							String folder = this.mPlaylist != null ? this.mPlaylist.folder : null;
							// Worked example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
							// null or empty folder opens "a.mp3" from the asset root.
							String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + uri : uri;
							localTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						}
						catch (IOException e)
						{
							// When the asset cannot be opened the dialog still appears with empty
							// metadata; posting defers it until this method has returned.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (mHandler != null)
							{
								mHandler.post(
									new Runnable() {
										@Override
										public void run() {
											Audio154690.this.showTrackInfo(item, DownloadResult.empty());
										}
									}
								);
							}
						}
						break;
					}

					CacheInfoTask remoteTask = new CacheInfoTask(listener);
					this.trackInfoTask = remoteTask;
					remoteTask.execute(new String[]{item.uri});
				}
				else if (mHandler != null)
				{
					mHandler.post(
						new Runnable() {
							@Override
							public void run() {
								Audio154690.this.removeDialog(3);
								Audio154690.this.trackInfoTask = null;
								Audio154690.this.pendingTrackInfoItem = null;
							}
						}
					);
				}
				break;
			}
		}
	}

	/**
	 * Marks that the system is keeping state across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Persists an expandable playlist, then cancels the sync task, unbinds the service and
	 * unregisters all three receivers, the reverse of onStart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Skips the save while the manager is already saving, so two saves of the same file do not
		// overlap.
		if ((this.playlistExpandable) && (!Audio154690_PlaylistManager.isBusySaving(this)))
		{
			this.savePlaylist();
		}

		if (this.mSyncTask != null)
		{
			this.mSyncTask.cancel(true);
			this.mSyncTask = null;
		}

		// Both bind flags reset only when the connection had completed; afterwards onStart may
		// bind again.
		if (this.m_serviceBound)
		{
			this.unbindService(this.audioConnection);
			this.m_serviceBound = false;
			this.bindRequested = false;
		}

		if (this.mAudioServiceReceiver != null)
		{
			this.mBroadcastManager.unregisterReceiver(
				this.mAudioServiceReceiver);

			this.mAudioServiceReceiver = null;
		}

		if (this.mSetRingtoneReceiver != null)
		{
			this.mBroadcastManager.unregisterReceiver(
				this.mSetRingtoneReceiver);

			this.mSetRingtoneReceiver = null;
		}

		if (this.mPlaylistReceiver != null)
		{
			this.mBroadcastManager.unregisterReceiver(
				this.mPlaylistReceiver);

			this.mPlaylistReceiver = null;
		}

		// Cached views are dropped so later calls look them up again; with mSeekBar null,
		// mUpdateProgress stops rescheduling itself.
		this.trackTitleView = null;
		this.mSeekBar = null;

		// Also clears progressRunning, so the refresh animation is not restarted when the menu is
		// rebuilt.
		this.stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// Cancelled before super.onDestroy so no metadata callback tries to show a dialog on a
		// destroyed activity.
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		this.mAudioService = null;

		super.onDestroy();
	}

	/**
	 * Writes the dialog, status and menu flags that onCreate reads back; the pending item is
	 * written only when non-null, so the restore sees null otherwise.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (this.pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is measured only while the info dialog is showing; otherwise the last
		// stored value stays in the field and is not written.
		if ((this.showingTrackInfo) && (this.trackInfoView != null))
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.m_statusText);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// -1 means no background color was supplied, so the control bar keeps its own; the
		// foreground color is applied in either case.
		if (backgroundColor != -1)
		{
			this.toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(foregroundColor);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio154690_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Called when the user returns from the system write-settings screen opened by
	 * requestWriteSettingsPermission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50: returned from the system "modify system settings" screen
		if (requestCode == 50)
		{
			// With the permission now granted, the remembered request continues with the storage
			// step; when it is still missing the request is dropped.
			if (this.canWriteSettings())
			{
				if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1))
				{
					this.requestStorageForRingtone(this.pendingRequestCode, this.pendingTrackIndex);
				}
			}
			else
			{
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1, 2 and 3 were passed to requestPermissions by requestStorageForRingtone and
	 * map to the RingtoneManager types 1 (ringtone), 2 (notification) and 4 (alarm).
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			// A result of 0 is PackageManager.PERMISSION_GRANTED; an empty array means the prompt
			// was interrupted and nothing is set.
			if ((grantResults.length > 0) && (grantResults[0] == 0))
			{
				this.setAsRingtone(this.pendingTrackIndex, 1);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == 0))
			{
				this.setAsRingtone(this.pendingTrackIndex, 2);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == 0))
			{
				this.setAsRingtone(this.pendingTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Cleared for every request code, including ones handled by the base class, so a stale
		// track index cannot be reused.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Inflates the menu, shows share as an always-visible action when enabled, and keeps the
	 * refresh item only while needRefreshAction is true.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.hasShareAction)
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

		// A refresh animation requested before the menu existed is started here, which is why
		// progressRunning is read now.
		if (this.needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressRunning)
			{
				this.startRefreshAnimation();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Returns true for handled items; shuffle items and repeat items without a playlist report
	 * false so the base class also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = true;

		switch (item.getItemId())
		{
		case R.id.goto_current_track:
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
			break;
		}
		case R.id.share:
		{
			// The share text comes from the service's now-playing text plus the uri of a remote
			// item; without a loaded track it describes the playlist's current item, and with
			// nothing at all it names the app label.
			String text1 = "";

			if ((this.mAudioService != null) && (this.mAudioService.hasTrack()))
			{
				String t = this.mAudioService.getNowPlayingText();
				// The now-playing text is used only when it is non-empty and is not the no_track
				// placeholder, so a stopped player never shares that placeholder.
				if ((t != null) && (t.length() > 0) && (!t.equals(this.getString(R.string.no_track))))
				{
					text1 = this.getString(R.string.listening_to, t);
				}

				AudioItem item1 = this.mAudioService.getCurrentItem();
				if ((item1 != null) && (item1.isRemote()))
				{
					// Worked example: now-playing "Song" and remote uri "u" give the listening_to
					// text for "Song", then a space, then "u".
					if (text1.length() > 0) text1 += " ";
					text1 += item1.uri;
				}
			}
			else
			{

				if ((this.mPlaylist != null) && (this.mPlaylist.getCurrentIndex() != -1))
				{
					text1 = this.describeTrack(this.mPlaylist.getCurrentItem());
				}
			}

			if (text1.length() == 0)
			{
				text1 = this.getString(R.string.listening_to, ThemeColors.getLabel(this, this.accentColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text1);
			this.startActivity(intent);
			consumed = true;
			break;
		}
		case R.id.shuffle_mode_off:
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			consumed = false;
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			consumed = false;
			break;
		case R.id.repeat_mode_off:
			if (this.mPlaylist != null)
			{
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			else
			{
				consumed = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.mPlaylist != null)
			{
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			else
			{
				consumed = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.mPlaylist != null)
			{
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			else
			{
				consumed = false;
			}
			break;
		case R.id.refresh:
		{
			// The scroll position and current track are saved first, because expansion replaces
			// mPlaylist when PLAYLIST_EXPANDED arrives.
			this.savePlaybackState();
			this.expandPlaylist();
			getEventName();
			this.getActivityTitleForAnalytics();
			consumed = true;
			break;
		}
		case R.id.stop:
		{
			// Stop is a service action; the control bar is updated by the STATE_CHANGED broadcast
			// that follows, not here.
			if (this.mAudioService != null)
			{
				startService(new Intent(this.mAudioService.getStopAction(),
					null, this, this.mAudioService.getClass()));
			}
			consumed = true;
			break;
		}
		default:
			consumed = false;
			break;
		}

		if (!consumed)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Ticks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
			MenuItem item  = menu.findItem(R.id.shuffle_mode);

			if (item != null)
			{
				SubMenu submenu  = item.getSubMenu();

				if (submenu != null)
				{
					Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
					int which   = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

					MenuItem checkitem  = submenu.findItem(which);
					if (checkitem != null)
					{
						checkitem.setChecked(true);
					}
				}
			}

			item  = menu.findItem(R.id.repeat_mode);

			if (item != null)
			{
				SubMenu submenu  = item.getSubMenu();

				if (submenu != null)
				{
					Playlist.RepeatMode repeatMode = this.loadRepeatMode();

					int which = R.id.repeat_mode_off;

					// Any mode other than ONE_TRACK or ALL_TRACKS leaves the "off" entry ticked.
					switch (repeatMode)
					{
					case ONE_TRACK:
						which = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						which = R.id.repeat_mode_all;
						break;
					default:
						break;
					}

					MenuItem checkitem  = submenu.findItem(which);
					if (checkitem != null)
					{
						checkitem.setChecked(true);
					}
				}
			}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
		if (position < 0)
		{
			return;
		}
		this.playTrack(position);
		getEventName();
		this.getActivityTitleForAnalytics();
	}

	// Context menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		// The menu item id carries the track position and the group id carries the action;
		// onContextItemSelected decodes both.
		if ((this.mPlaylist == null) || (!this.mPlaylist.isValidIndex(position)))
		{
			return;
		}

		AudioItem item = this.mPlaylist.getItem(position);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0,
				R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs telephony; hasPhoneService reports false on devices whose phone
		// type is NONE.
		if ((this.ringtoneEnabled) && (this.hasPhoneService()))
		{
			menu.add(1, position, 0,
				R.string.audio_context_menu_ringtone);
		}
		if (this.notificationEnabled)
		{
			menu.add(2, position, 0,
				R.string.audio_context_menu_notification_sound);
		}
		if (this.alarmEnabled)
		{
			menu.add(3, position, 0,
				R.string.audio_context_menu_alarm_sound);
		}

		if (this.shareEnabled)
		{
			menu.add(4, position, 0,
				R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the group id set in onCreateContextMenu; the item id is the track index.
	 * Unknown groups fall through to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{

		int itemId = item.getItemId();

		// -1 is not a track index, so such items belong to the base class.
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		AudioItem selectedItem;

		switch (item.getGroupId())
		{
		case 6:
		{
			if (this.mPlaylist != null)
			{
				selectedItem = this.mPlaylist.getItem(itemId);

				if (selectedItem != null)
				{
					selectedItem.type.isLiveStream();
					// Setting the pending item before showDialog(3) matters: onPrepareDialog reads
					// it to start the fetch.
					this.pendingTrackInfoItem = selectedItem;
					this.showDialog(3);
				}
			}
			return true;
		}
		case 1:
			if (this.ringtoneEnabled)
			{
				// The write-settings permission is checked first; without it the system settings
				// screen is opened and the flow resumes in onActivityResult.
				if (this.canWriteSettings())
				{
					this.requestStorageForRingtone(1, itemId);
				}
				else
				{
					this.requestWriteSettingsPermission(1, itemId);
				}
			}
			return true;
		case 2:
			if (this.notificationEnabled)
			{
				if (this.canWriteSettings())
				{
					this.requestStorageForRingtone(2, itemId);
				}
				else
				{
					this.requestWriteSettingsPermission(2, itemId);
				}
			}
			return true;
		case 3:
			if (this.alarmEnabled)
			{
				if (this.canWriteSettings())
				{
					this.requestStorageForRingtone(3, itemId);
				}
				else
				{
					this.requestWriteSettingsPermission(3, itemId);
				}
			}
			return true;
		case 4:
			if (this.shareEnabled)
			{
				// Nothing is shared when the playlist or item is missing; a toast explains which
				// one failed.
				Intent i = null;

				if (this.mPlaylist != null)
				{
					selectedItem = this.mPlaylist.getItem(itemId);

					if (selectedItem != null)
					{
						String text1  = this.describeTrack(selectedItem);

						if (text1.length() == 0)
						{
							text1 = this.getString(R.string.listening_to, ThemeColors.getLabel(this, this.accentColor));
						}
						i = new Intent(Intent.ACTION_SEND);
						i.setType("text/plain");
						i.putExtra(Intent.EXTRA_TEXT, text1);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (i != null)
				{
					this.startActivity(i);
				}
			}
			return true;
		case 11:
			// Downloads a non-live, downloadable track and then plays it: the PendingIntent wraps
			// a PLAY intent for this track and playlist, plus a second PendingIntent that reloads
			// the saved playlist file.
			if (this.mPlaylist != null)
			{
				selectedItem = this.mPlaylist.getItem(itemId);

				final AudioItem fi = selectedItem;

				if ((fi != null) && (fi.isDownloadable()) && (!fi.type.isLiveStream()))
				{
					// Each PendingIntent gets a fresh request code from IdGenerator, so one with
					// equal intents is not reused and its extras are kept.
					int requestCode   = IdGenerator.next();
					Playlist pList = this.mPlaylist;
					String title = fi.title;

					Intent serviceIntent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.audio.action.PLAY",
						null, this, AudioService.class);
					serviceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", itemId);
					serviceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
					if (pList != null)
					{
						serviceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_ID", pList.id);
					}
					serviceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_MANAGER_PREFIX",
						Audio154690_PlaylistManager.getActionPrefix());
					if ((title != null) && (!title.isEmpty()))
					{
						serviceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TITLE", title);
					}
					Intent loadIntent = Audio154690_PlaylistManager.createLoadIntent(this, "Audio154690_playlist.json");
					serviceIntent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

					if (pendingIntent != null)
					{
						// When the cache service is bound it is called directly; otherwise the
						// same download is requested by starting AudioCacheService with the
						// autoplay intent attached.
						if (this.mCacheManager != null)
						{
							this.mCacheManager.download(fi.uri, false, true, pendingIntent);
						}
						else
						{
							Intent i2 = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(), AudioCacheService.class);
							i2.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", fi.uri);
							i2.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", true);
							i2.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY_INTENT", pendingIntent);
							this.startService(i2);
						}
						getEventName();
						this.getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			return true;

		case 12:
			if (this.mPlaylist != null)
			{
				selectedItem = this.mPlaylist.getItem(itemId);

				final AudioItem fi = selectedItem;

				// Same download without auto-play; live streams and non-downloadable items are
				// skipped.
				if ((fi != null) && (fi.isDownloadable()) && (!fi.type.isLiveStream()))
				{
					if (this.mCacheManager != null)
					{
						this.mCacheManager.startDownload(fi.uri);
					}
					else
					{
						Intent i2 = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DOWNLOAD",
							null, this.getApplicationContext(), AudioCacheService.class);
						i2.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", fi.uri);
						i2.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.AUTOPLAY", false);
						this.startService(i2);
					}
				}
			}
			return true;
		case 13:
			// Cancelling needs the bound cache manager; without it the request is silently
			// ignored.
			if ((this.mPlaylist != null) && (this.mCacheManager != null))
			{
				final AudioItem fi = this.mPlaylist.getItem(itemId);
				if (fi != null)
				{
					this.mCacheManager.cancelDownload(fi.uri);
				}
			}
			return true;
		case 14:
		case 15:
			this.playTrack(itemId);
			getEventName();
			this.getActivityTitleForAnalytics();
			return true;
		case 16:
		{
			if ((this.mAudioService != null) && (this.mPlaylist != null))
			{
				// Pause and stop act only when the service is playing this playlist and the chosen
				// row is its current track.
				boolean thisList = ((this.mPlaylist.matches(this.mAudioService.getPlaylist()))
					&& (this.mPlaylist.isCurrentIndex(itemId)));
				if (thisList)
				{
					this.mAudioService.startPosition = 0;
					this.mAudioService.setAutoStart(false);
					startService(new Intent(this.mAudioService.getPauseAction(),
							null, this, this.mAudioService.getClass()));
				}
			}
			return true;
		}
		case 17:
		{
			if ((this.mAudioService != null) && (this.mPlaylist != null))
			{
				boolean thisList = ((this.mPlaylist.matches(this.mAudioService.getPlaylist()))
					&& (this.mPlaylist.isCurrentIndex(itemId)));
				if (thisList)
				{
					this.mAudioService.startPosition = 0;
					this.mAudioService.setAutoStart(false);
					startService(new Intent(this.mAudioService.getStopAction(),
							null, this, this.mAudioService.getClass()));
				}
			}
			return true;
		}
		case 18:
		{
			if ((this.mAudioService != null) && (this.mPlaylist != null))
			{
				boolean changed = false;
				boolean thisList = ((this.mPlaylist.matches(this.mAudioService.getPlaylist()))
					&& (this.mPlaylist.isCurrentIndex(itemId)));

				// For the current track the player seeks to 0; for any other track only the cached
				// progress is reset, and only when the cache manager is bound. The rows are
				// redrawn when something changed.
				if (thisList)
				{
					this.mAudioService.startPosition = 0;
					this.mAudioService.setAutoStart(false);
					this.mAudioService.seekTo(0);

					if (this.mCacheManager != null)
					{
						this.mCacheManager.setProgress2(this.mPlaylist.getUri(itemId), 0);
					}
					changed = true;
				}
				else if (this.mCacheManager != null)
				{
					this.mCacheManager.setProgress2(this.mPlaylist.getUri(itemId), 0);
					changed = true;
				}

				if (changed)
				{
					RecyclerView.Adapter adapter = this.m_rv.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		}
		case 19:
			if (this.mPlaylist != null)
			{
				selectedItem   = this.mPlaylist.getItem(itemId);

				if (selectedItem != null)
				{
					// Deletion goes through the bound cache manager when available, otherwise
					// through a DELETE intent to AudioCacheService.
					if (this.mCacheManager != null)
					{
						this.mCacheManager.deleteCachedFile(selectedItem.uri);
					}
					else
					{
						Intent i2 = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioCache.action.DELETE",
							null, this.getApplicationContext(), AudioCacheService.class);
						i2.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.FROM_URI", selectedItem.uri);
						this.startService(i2);
					}
				}
			}
			return true;

		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Dispatches the control bar buttons by view id.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		switch (v.getId())
		{
		case R.id.play:
		{
			if (this.mAudioService != null)
			{
				// Hands the local playlist to the service before asking it to play, so play always
				// acts on this screen's list; without a playlist, track 0 is requested.
				this.mAudioService.setPlaylist(this.mPlaylist);

				this.mAudioService.startPosition = 0;

				int track = 0;

				if (this.mPlaylist != null)
				{
					track = this.mPlaylist.getCurrentIndex();
				}
				Intent svc = new Intent(this.mAudioService.getPlayAction(),
					null, this, this.mAudioService.getClass());
				svc.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", track);
				svc.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
				this.startService(svc);

				getEventName();
				this.getActivityTitleForAnalytics();
			}
			break;
		}
		case R.id.pause:
		{
			if (this.mAudioService != null)
			{
				startService(new Intent(this.mAudioService.getPauseAction(),
						null, this, this.mAudioService.getClass()));
			}
			break;
		}
		case R.id.stop:
		{
			if (this.mAudioService != null)
			{
				startService(new Intent(this.mAudioService.getStopAction(),
						null, this, this.mAudioService.getClass()));
			}
			break;
		}
		case R.id.prev:
		{
			// When the service is playing this playlist, previous and next are service actions;
			// otherwise only the local cursor moves and the list is redrawn.
			if (this.isPlayingPlaylist())
			{
				startService(new Intent(this.mAudioService.getPreviousAction(),
						null, this, this.mAudioService.getClass()));
			}
			else
			{
				if (this.mPlaylist != null)
				{
					this.mPlaylist.previous();

					RecyclerView.Adapter adapter = this.m_rv.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{ Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
			}
			break;
		}
		case R.id.next:
		{
			if (this.isPlayingPlaylist())
			{
				startService(new Intent(this.mAudioService.getNextAction(),
						null, this, this.mAudioService.getClass()));
			}
			else
			{
				if (this.mPlaylist != null)
				{
					this.mPlaylist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = this.m_rv.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{ Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
			}
			break;
		}
		case R.id.indicator_shuffle:
		{
			// A toggle between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					this.getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					this.getString(R.string.audio_shuffle_is_off));
			}
			break;
		}
		case R.id.indicator_repeat:
		{
			Playlist.RepeatMode repeatMode = this.loadRepeatMode();

			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch (repeatMode)
			{
			case OFF:
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
					this.getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
					this.getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				this.setRepeatMode(Playlist.RepeatMode.OFF,
					this.getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * True only when the service is bound, a local playlist exists, and the two playlists match;
	 * most control-bar updates are gated on it.
	 */
	private boolean isPlayingPlaylist()
	{
		return ((this.mAudioService != null) && (this.mPlaylist != null)
				&& (this.mPlaylist.matches(this.mAudioService.getPlaylist())));
	}

	/**
	 * Redraws the control bar from the service; it returns at once when the layout has no seek
	 * bar, and is called on start, on connect, on play and after playlist changes.
	 */
	private void updateUi()
	{
		this.mSeekBar   = (SeekBar)this.findViewById(R.id.seekbar);

		if (this.mSeekBar == null) return;

		if ((this.mAudioService != null) && (this.isPlayingPlaylist()))
		{
			this.mSeekBar.setEnabled(true);

			if (this.mAudioService.hasTrack())
			{
				this.mSeekBar.setMax(this.mAudioService.getDuration());

				// The title is replaced only when no title view is cached yet or the current text
				// is missing or the placeholder, so a title already set by a broadcast is kept.
				if (this.trackTitleView == null  || this.m_statusText == null  || this.m_statusText.equals(this.getString(R.string.no_track)))
				{
					this.setTrackTitle(this.mAudioService.getNowPlayingText());
				}

				String time;
				int pos = this.mAudioService.getPosition();
				// A position of -1 means the service has none yet; the bar then shows 0 and
				// "0:00".
				if (pos != -1)
				{
					this.mSeekBar.setProgress(pos);

					time = TimeFormatter.format(pos);
				}
				else
				{
					this.mSeekBar.setProgress(0);

					time = "0:00";
				}

				this.setCurrentTime(time);

				int duration  = this.mAudioService.getDuration();
				time = (duration != -1) ? TimeFormatter.format(duration) : "0:00";

				this.setTotalTime(time);

				// While playing, mUpdateProgress is scheduled one second ahead and then
				// reschedules itself.
				if (this.mAudioService.isPlaying())
				{
					this.mSeekBar.postDelayed(this.mUpdateProgress, 1000L);
				}
			}
			else
			{
				this.mSeekBar.setProgress(0);
			}

			this.mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar s, int progress, boolean fromUser)
					{
						// Only user drags seek the player, and only while it plays this playlist;
						// the time label follows the drag in any case.
						if ((fromUser) && (Audio154690.this.mAudioService != null))
						{
							if (Audio154690.this.isPlayingPlaylist())
							{
								Audio154690.this.mAudioService.seekTo(progress);
							}
							Audio154690.this.setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar s) {}

					@Override
					public void onStopTrackingTouch(SeekBar s) {}
				}
			);

			this.updatePlayPauseButtons(this.mAudioService.isPlaying());
		}
		else
		{
			// With no service or another playlist playing, the bar is reset to a disabled, zeroed,
			// placeholder state and the rows are redrawn.
			this.mSeekBar.setEnabled(false);
			this.mSeekBar.setProgress(0);

			this.updatePlayPauseButtons(false);

			this.setCurrentTime("0:00");
			this.setTotalTime("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));

			this.stopBlinking();

			RecyclerView.Adapter adapter = this.m_rv.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void setTrackTitle(String text)
	{
		// The text is stored before the view lookup so it survives a missing view and can be saved
		// and reapplied.
		this.m_statusText = text;
		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) this.trackTitleView.setText(text);
	}

	private void setCurrentTime(String time)
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) this.currentTimeView.setText(time);
	}

	private void setTotalTime(String time)
	{
		if (this.totalTimeView == null)
		{
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) this.totalTimeView.setText(time);
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Playing counts only when the service is playing this playlist; exactly one of play and
		// pause is visible afterwards.
		isPlaying = isPlaying && (this.isPlayingPlaylist());

		if (this.playButton == null)
		{
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			if (isPlaying)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			if (isPlaying)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startBlinking()
	{
		if (this.blinkTask != null)
		{
			this.blinkTask.start();
		}
	}

	private void stopBlinking()
	{
		// Stopping also forces the time label visible, so a blink that ended on the hidden phase
		// does not leave it blank.
		if ((this.blinkTask != null) && (this.currentTimeView != null))
		{
			this.blinkTask.stop();

			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators()
	{
		this.updateShuffleIndicator(this.loadShuffleMode());
		this.updateRepeatIndicator(this.loadRepeatMode());
	}

	/**
	 * Refreshes the seek bar and time label once a second; it stops rescheduling as soon as the
	 * service is gone, the seek bar is dropped, or playback is no longer running.
	 */
	private final Runnable mUpdateProgress = new Runnable()
	{
		@Override
		public void run()
		{
			if (Audio154690.this.mAudioService == null) return;

			if (Audio154690.this.mSeekBar != null)
			{
				int pos = Audio154690.this.mAudioService.getPosition();

				if (pos != -1)
				{
					Audio154690.this.mSeekBar.setProgress(pos);

					Audio154690.this.setCurrentTime(TimeFormatter.format(pos));
				}
				else
				{
					Audio154690.this.mSeekBar.setProgress(pos);

					Audio154690.this.setCurrentTime("0:00");
				}

				if (Audio154690.this.mAudioService.isPlaying())
				{
					Audio154690.this.mSeekBar.postDelayed(Audio154690.this.mUpdateProgress, 1000L);
				}
			}
		}
	};

	// toggles the current-time label while playback is paused
	private Blinker blinkTask  = new Blinker(new Runnable()
		{
			// Each call shows or hides the label according to blinkVisible and then flips it, so
			// consecutive calls alternate visible and invisible.
			@Override
			public void run()
			{
				if (Audio154690.this.currentTimeView != null)
				{
					Audio154690.this.currentTimeView.setVisibility((Audio154690.this.blinkVisible) ? View.VISIBLE : View.INVISIBLE);
					Audio154690.this.blinkVisible = !Audio154690.this.blinkVisible;
				}
			}
		}
	);

	/**
	 * Writes to the activity's own preferences: "listIndex" is the first fully visible row (or 0
	 * when none is), read back by refreshPlaylistAdapter; "playerState" and "currentTrack" come
	 * from the playlist.
	 */
	private void savePlaybackState()
	{
		if (this.m_llm != null)
		{
			int idx = this.m_llm.findFirstCompletelyVisibleItemPosition();

			if (idx == -1) idx = 0;

			SharedPreferences prefs  = this.getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor  = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", idx);

					if (this.mPlaylist != null)
					{
						editor.putString("playerState", this.mPlaylist.playerState.name());

						editor.putInt("currentTrack", this.mPlaylist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before the activity
					// goes on pausing.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Applies the mode to the local and the service playlist, redraws the indicator, stores the
	 * mode under "PLAYLIST_MODE", and toasts only when text is given (menu choices pass null).
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (this.mPlaylist != null)
		{
			this.mPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				this.mPlaylist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (this.mAudioService != null)
		{
			servicePlaylist = this.mAudioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service list is shuffled only when its order differs from the local list or
			// there is no local list; when both are the same object, the shuffle above already
			// made the orders equal, so it is not shuffled twice.
			if ((mode == Playlist.ShuffleMode.SHUFFLE)
					&& ((this.mPlaylist != null) ? !servicePlaylist.hasSameOrder(this.mPlaylist) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		this.updateShuffleIndicator(mode);

		SharedPreferences prefs = this.getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) this.showModeToast(toastText);
	}

	/**
	 * Sets the mode on the service and local playlist, redraws the indicator, and stores it under
	 * "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (this.mAudioService != null)
		{
			this.mAudioService.setRepeatMode(mode);
		}

		if (this.mPlaylist != null)
		{
			this.mPlaylist.repeatMode = mode;
		}

		this.updateRepeatIndicator(mode);

		SharedPreferences prefs = this.getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) this.showModeToast(toastText);
	}

	/**
	 * A named preferences file for the shuffle and repeat modes, separate from the
	 * activity-private file used by savePlaybackState.
	 */
	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences(
			"com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences prefs = this.getPrefs();
		Playlist.ShuffleMode shuffleMode;

		if (prefs != null)
		{
			// valueOf either returns a constant or throws IllegalArgumentException for an unknown
			// stored name, so the fallbacks below run only when prefs is null.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else
		{
			shuffleMode = null;
		}

		if (shuffleMode == null)
		{
			if (this.mPlaylist != null)
			{
				return this.mPlaylist.shuffleMode;
			}
			if (this.mAudioService != null)
			{
				return this.mAudioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = this.getPrefs();
		Playlist.RepeatMode repeatMode;

		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else
		{
			repeatMode = null;
		}

		if (repeatMode == null)
		{
			if (this.mPlaylist != null)
			{
				return this.mPlaylist.repeatMode;
			}
			if (this.mAudioService != null)
			{
				return this.mAudioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * SEQUENTIAL shows the shuffle icon tinted with the off color and SHUFFLE tints it with the on
	 * color; the icon image is only set for SEQUENTIAL.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleImage  = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
		{
			int color;
			switch (mode)
			{
			case SEQUENTIAL:
				shuffleImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = this.iconColorOff;
				break;
			case SHUFFLE:
				color = this.iconColorOn;
				break;
			default:
				shuffleImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleImage.setColorFilter(this.iconColorOff, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the off color, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the on color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat)
	{
		ImageView repeatImage   = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			int color;
			switch (repeat)
			{
			case OFF:
				repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = this.iconColorOff;
				break;
			case ONE_TRACK:
				repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = this.iconColorOn;
				break;
			case ALL_TRACKS:
				repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
				color = this.iconColorOn;
				break;
			default:
				repeatImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(this.iconColorOff, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showModeToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			// One Toast is kept and reused, so quick repeated taps replace its text instead of
			// queueing several toasts.
			if (this.mToast == null)
			{
				this.mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.mToast != null)
			{
				this.mToast.setText(text);
				this.mToast.show();
			}
		}
	}

	/**
	 * Returns "audio_event": the lowercased "Audio" followed by "_event".
	 */
	private static String getEventName()
	{
		String activityName   = "Audio";

		return "" + activityName.toLowerCase() + ("_event");
	}

	private void applyThemeColors(int foregroundColor)
	{
		TextView tv2;
		ImageView iv;

		// With -1, the foreground color comes from the toolbar theme; if that theme attribute is
		// 0, iconColorOn keeps its earlier value.
		if (foregroundColor == -1)
		{
			int upThemeIndex = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (upThemeIndex != 0)
			{
				foregroundColor = ThemeAttrs.getForegroundColor(ThemeAttrs.getThemedContext(this, upThemeIndex));
				this.iconColorOn = foregroundColor;
			}
		}
		else
		{
			this.iconColorOn = foregroundColor;
		}

		// The off color starts equal to the on color and becomes the theme's inactive variant of
		// it when the toolbar theme resolves.
		this.iconColorOff = this.iconColorOn;
		int upThemeIndex = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if (upThemeIndex != 0)
		{
			this.iconColorOff = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, upThemeIndex), this.iconColorOn);
		}

		iv = (ImageView)this.findViewById(R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(this.iconColorOn, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)this.findViewById(R.id.pause);
		if (iv !=  null)
		{
			iv.setColorFilter(this.iconColorOn, PorterDuff.Mode.SRC_IN);
		}
		tv2 = (TextView)this.findViewById(R.id.track_title);
		if (tv2 != null)
		{
			tv2.setTextColor(this.iconColorOn);
		}
		tv2 = (TextView)this.findViewById(R.id.time_current);
		if (tv2 != null)
		{
			tv2.setTextColor(this.iconColorOn);
		}
		iv = (ImageView)this.findViewById(R.id.prev);
		if (iv != null)
		{
			iv.setColorFilter(this.iconColorOn, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)this.findViewById(R.id.next);
		if (iv != null)
		{
			iv.setColorFilter(this.iconColorOn, PorterDuff.Mode.SRC_IN);
		}
		// Both indicators start in the off color; updateModeIndicators later tints each according
		// to its stored mode.
		iv  = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (iv != null)
		{
			iv.setColorFilter(this.iconColorOff, PorterDuff.Mode.SRC_IN);
		}
		iv  = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			iv.setColorFilter(this.iconColorOff, PorterDuff.Mode.SRC_IN);
		}
		tv2 = (TextView)this.findViewById(R.id.time_total);
		if (tv2 != null)
		{
			tv2.setTextColor(this.iconColorOn);
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				// The binder holds a reference to the service; its referent is read once per
				// connection.
				Audio154690.this.mAudioService  = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				Audio154690.this.m_serviceBound = true;

				Audio154690.this.updateUi();

				// A service paused on this playlist restarts the blinking time label.
				if ((Audio154690.this.mAudioService != null)
						&& (Audio154690.this.isPlayingPlaylist())
						&& (Audio154690.this.mAudioService.getState()
							== AudioService.PlaybackState.Paused))
				{
					Audio154690.this.startBlinking();
				}

				if ((Audio154690.this.mPlaylist != null) && (Audio154690.this.mAudioService != null))
				{
					Playlist pl = Audio154690.this.mAudioService.getPlaylist();

					// If the service holds a non-empty playlist matching ours, its instance is
					// adopted, keeping its current track and state, and handed to the adapter; if
					// it holds none or an empty one, ours is given to it. A different non-empty
					// playlist is left alone.
					if ((pl != null) && (pl.size() != 0))
					{
						if (Audio154690.this.mPlaylist.matches(pl))
						{
							Audio154690.this.mPlaylist = pl;
							Audio154690.this.mAudioService.startPosition = 0;
							Audio154690.this.mAudioService.setAutoStart(false);

							PlaylistAdapter adapter = (PlaylistAdapter) Audio154690.this.m_rv.getAdapter();

							if (adapter != null)
							{
								adapter.setPlaylist(pl);
							}
						}
					}
					else
					{
						Audio154690.this.mAudioService.setPlaylist(Audio154690.this.mPlaylist);
						Audio154690.this.mAudioService.startPosition = 0;
						Audio154690.this.mAudioService.setAutoStart(false);
					}

					// Auto-play is allowed when the service is stopped, or paused on another
					// playlist; it never interrupts playback already running.
					boolean canAutoPlay = Audio154690.this.mAudioService.isStopped() || (Audio154690.this.mAudioService.isPaused()
							&& !Audio154690.this.mPlaylist.matches(Audio154690.this.mAudioService.getPlaylist()));
					// A requested track takes precedence over the default track 0; both flags are
					// cleared after one attempt, whether or not playback started. Without a
					// playlist this block is skipped and refreshPlaylistAdapter makes the attempt
					// later.
					if (Audio154690.this.pendingAutoPlay >= 0)
					{
						if (canAutoPlay)
						{
							Audio154690.this.playTrack(Audio154690.this.pendingAutoPlay);
						}
						Audio154690.this.pendingAutoPlay = -1;
						Audio154690.this.autoPlayPending = false;
					}
					else if (Audio154690.this.autoPlayPending)
					{
						if (canAutoPlay)
						{
							Audio154690.this.playTrack(0);
						}
						Audio154690.this.autoPlayPending = false;
					}
				}

				Audio154690.this.updateModeIndicators();
			}

			@Override
			public void onServiceDisconnected(ComponentName className)
			{
				// Only the flag is cleared; mAudioService keeps its last value until onDestroy.
				Audio154690.this.m_serviceBound = false;
			}
		};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// mCacheManager stays null until this connection fires; every use of it either checks
			// for null or falls back to intents.
			Audio154690.this.mCacheManager  = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			Audio154690.this.cacheServiceBound = true;

			// The shared cache file is selected first and then merged with this activity's own
			// cache file.
			Audio154690.this.mCacheManager.switchFile("audio_cache.dat");
			Audio154690.this.mCacheManager.mergeCache("Audio154690_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			Audio154690.this.cacheServiceBound = false;

			Audio154690.this.cacheHelper = null;
		}
	};

	/**
	 * Worked example: title "Song", album "A", artist "B" and empty year give "Song (A, B)"; with
	 * only a year it is "Song (2)" for year "2". A remote item appends a space and its uri; with
	 * no title the uri alone is used. The text is then wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem selectedItem)
	{
		String desc  = "";

		if ((selectedItem != null) && (selectedItem.title != null)  && (selectedItem.title.length() > 0))
		{
			String album   = selectedItem.album;
			String artist  = selectedItem.artist;
			String year  = selectedItem.year;

			desc = selectedItem.title;
			boolean album1   = ((album != null)  && (album.length() > 0));
			boolean artist1  = ((artist != null)  && (artist.length() > 0));
			boolean year1  = ((year != null)  && (year.length() > 0));

			if ((album1) || (artist1) || (year1))
			{
				desc += " (";

				if (album1)
				{
					desc += album;

					if (artist1)
					{
						desc += ", " + artist;
					}

					if (year1)
					{
						desc += ", " + year;
					}
				}
				else if (artist1)
				{
					desc += artist;

					if (year1)
					{
						desc += ", " + year;
					}
				}
				else if (year1)
				{
					desc += year;
				}

				desc += ")";
			}

			if (selectedItem.isRemote())
			{
				if (desc.length() > 0)
				{
					desc += " ";
				}

				desc += selectedItem.uri;
			}
		}
		else if ((selectedItem != null) && (selectedItem.uri != null) && (selectedItem.uri.length() > 0))
		{
			desc = selectedItem.uri;
		}

		return this.getString(R.string.listening_to, desc);
	}

	/**
	 * Accepts only RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, and throws
	 * IllegalArgumentException for any other type.
	 */
	private String getRingtoneTypeLabel(int type)
	{
		int resId   = -1;

		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " +  type);
		}

		return this.getString(resId);
	}

	private boolean canWriteSettings()
	{
		boolean writeok = false;
		// From Android M on, changing system settings needs a user grant; on earlier versions it
		// is always allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			writeok = Settings.System.canWrite(this);
		}
		else
		{
			writeok = true;
		}
		return writeok;
	}

	private boolean hasPhoneService()
	{
		TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service is treated as having a phone; only PHONE_TYPE_NONE reports
		// false.
		return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean differsFromLastBadHtml(String uri)
	{
		// A null uri counts as not different, so it also skips the metadata fetch.
		return (uri != null) && (!uri.equals(this.lastBadHtml));
	}

	private boolean cachedFileExists(String fileName)
	{
		// False when the cache manager is not bound or the name is null or empty; otherwise the
		// file path comes from the cache manager.
		return (this.mCacheManager != null) && (fileName != null) && (fileName.length() > 0)
			&& new File(this.mCacheManager.getFilePath(fileName)).exists();
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which value.
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener).create().show();
	}

	// requestCode: 1 ringtone, 2 notification sound, 3 alarm sound
	private void requestStorageForRingtone(int requestCode, int trackIndex)
	{
		// The request is remembered first, because granting storage may happen later in
		// onRequestPermissionsResult or after the rationale dialog.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
		{
			// When the user has refused before, the rationale dialog explains why; its positive
			// button (-1) asks again and its negative button (-2) or cancelling drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case -2:
								Audio154690.this.pendingRequestCode = -1;
								Audio154690.this.pendingTrackIndex = -1;
								return;
							case -1:
								ActivityCompat.requestPermissions(Audio154690.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
									Audio154690.this.pendingRequestCode);
								return;
							default:
								Audio154690.this.pendingRequestCode = -1;
								Audio154690.this.pendingTrackIndex = -1;
								return;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							Audio154690.this.pendingRequestCode = -1;
							Audio154690.this.pendingTrackIndex = -1;
						}
					});
				return;
			}
			// The ringtone request code doubles as the permission request code, so
			// onRequestPermissionsResult can map it back to a ringtone type; the pending fields
			// stay set until that answer arrives.
			ActivityCompat.requestPermissions(this,
				new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		// Storage is already granted: code 1 sets a ringtone (type 1), 2 a notification sound
		// (type 2), 3 an alarm sound (type 4).
		switch (requestCode)
		{
		case 1:
			this.setAsRingtone(trackIndex, 1);
			break;
		case 2:
			this.setAsRingtone(trackIndex, 2);
			break;
		case 3:
			this.setAsRingtone(trackIndex, 4);
			break;
		default:
			break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Shows the write-settings explanation; the positive button (-1) opens the system screen for
	 * this package with request code 50, which onActivityResult handles, and any other answer
	 * drops the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case -2:
						Audio154690.this.pendingRequestCode = -1;
						Audio154690.this.pendingTrackIndex = -1;
						return;
					case -1:
					{
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves"));
						Audio154690.this.startActivityForResult(intent, 50);
						return;
					}
					default:
						Audio154690.this.pendingRequestCode = -1;
						Audio154690.this.pendingTrackIndex = -1;
						return;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					Audio154690.this.pendingRequestCode = -1;
					Audio154690.this.pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream, and a ringtone request has telephony; each failure ends with
	 * a toast.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		if (!"mounted".equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
				this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (this.mPlaylist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item;
		if (this.mPlaylist.isValidIndex(trackIndex))
		{
			item = this.mPlaylist.getItem(trackIndex);
		}
		else
		{
			item = null;
		}

		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream())
		{
			Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
				this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if ((!this.hasPhoneService()) && (ringtoneType == 1))
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The item, the playlist folder and the type go to SetRingtoneService; its outcome comes
		// back as a broadcast to SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.AUDIO_FOLDER", this.mPlaylist.folder);
		intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		this.startService(intent);
	}

	/**
	 * Asks the manager to load the saved JSON playlist if it is at most maxAge milliseconds old;
	 * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154690.PlaylistManager.action.LOAD",
			null, this, Audio154690_PlaylistManager.class);
		intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME",
			"Audio154690_playlist.json");
		intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge);
		this.startService(intent);
	}

	/**
	 * The intent carries only the file name; the playlist itself is handed over through
	 * setCurrentPlaylist before the service is started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154690.PlaylistManager.action.SAVE",
			null, this, Audio154690_PlaylistManager.class);
		intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME",
			"Audio154690_playlist.json");
		Audio154690_PlaylistManager.setCurrentPlaylist(this.mPlaylist);
		this.startService(intent);
	}

	/**
	 * Seeds the manager with an empty playlist carrying the same name, id and modes as the one
	 * onCreate builds, passes the four resource array ids, and asks it to save the result after
	 * expanding.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154690.PlaylistManager.action.EXPAND",
			null, this.getApplicationContext(), Audio154690_PlaylistManager.class);

		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.name = "Audio154690/playlist_623573_341420_154690";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.loadShuffleMode();
		expander.repeatMode = this.loadRepeatMode();
		expander.id = this.getClass().getName();
		Audio154690_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio154690_track_files);
		intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio154690_track_titles);
		intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio154690_track_descriptions);
		intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio154690_track_types);
		intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.FILENAME",
			"Audio154690_playlist.json");
		intent.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		this.startService(intent);

		// The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		this.startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, restores the saved scroll
	 * row, then makes the pending auto-play attempt if the service is already bound.
	 */
	private void refreshPlaylistAdapter()
	{
		if (this.m_rv == null)
		{
			return;
		}

		if (this.m_rv.getAdapter() == null)
		{
			this.m_rv.setAdapter(new PlaylistAdapter(this, this, this, this.mPlaylist,
				R.layout.audio_list_row_audio154690));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) this.m_rv.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(this.mPlaylist);
			}
		}

		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int idx = prefs.getInt("listIndex", 0);
			if (this.m_llm != null)
			{
				this.m_llm.scrollToPosition(idx);
			}
		}

		// Without a bound service nothing is cleared here, so the pending auto-play is left for
		// onServiceConnected.
		if ((this.mPlaylist != null) && (this.mAudioService != null))
		{
			if (this.pendingAutoPlay >= 0)
			{
				boolean samePlaylist = this.mPlaylist.matches(this.mAudioService.getPlaylist());
				// The same rule as onServiceConnected: play only when the service is stopped, or
				// paused on a different playlist.
				if (this.mAudioService.isStopped() || (this.mAudioService.isPaused() && !samePlaylist))
				{
					this.playTrack(this.pendingAutoPlay);
				}
				this.pendingAutoPlay = -1;
			}
			else
			{
				if (!this.autoPlayPending)
				{
					return;
				}
				boolean samePlaylist = this.mPlaylist.matches(this.mAudioService.getPlaylist());
				if (this.mAudioService.isStopped() || (this.mAudioService.isPaused() && !samePlaylist))
				{
					this.playTrack(0);
				}
			}
			this.autoPlayPending = false;
		}
	}

	/**
	 * Clears the task state immediately and defers the dialog switch to mHandler, which removes
	 * the progress dialog, fills the fields, resets the scroll and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult metadata)
	{
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.mHandler != null)
		{
			this.mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Audio154690.this.removeDialog(3);
					Audio154690.this.fillTrackInfo(item, metadata);
					Audio154690.this.trackInfoScrollY = 0;
					Audio154690.this.showingTrackInfo = true;
					Audio154690.this.showDialog(2);
					Audio154690.this.differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, DownloadResult metadata)
	{
		String shoutcastText;
		// Non-empty metadata adds the current song to the title and builds the listener statistics
		// block; otherwise only the item's title is shown.
		if ((metadata != null) && (metadata != DownloadResult.empty()))
		{
			String newline = System.getProperty("line.separator");
			// Worked example: title "Radio" and song title "Tune" give "Radio", a blank line, then
			// "Tune"; an empty song title leaves just "Radio".
			this.trackInfoTitle = (metadata.getSongTitle().length() > 0)
				? item.title + newline + newline + metadata.getSongTitle()
				: item.title;
			shoutcastText = new StringBuilder()
				.append(this.getString((metadata.status != 0)
					? R.string.metadata_status_online
					: R.string.metadata_status_offline))
				.append(newline)
				.append(this.getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
				.append(newline)
				.append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
				.append(newline)
				.append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
				.append(newline)
				.append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
				.toString();
		}
		else
		{
			this.trackInfoTitle = item.title;
			shoutcastText = "";
		}
		this.trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always blank, so onPrepareDialog hides those rows.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	// Hands the freshly loaded playlist to the service, keeping its current track if it is the same list
	private void syncServicePlaylist(Playlist playlist)
	{
		// When the service holds a different list that does not match the new one, the method
		// returns without handing it over; with no service list the new one is handed over
		// directly.
		if ((this.mAudioService != null) && (playlist != null))
		{
			Playlist serviceList = this.mAudioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.checkState();
				if (!serviceList.isEqualTo(this.mPlaylist))
				{
					if (!serviceList.matches(playlist))
					{
						return;
					}

					// Keeps the service's index when the item there is the one playing; otherwise
					// searches the new list for the playing item, first by item and then by uri.
					// Worked example: index -1 and a playing uri found at position 2 of the new
					// list select index 2.
					int pos = serviceList.getCurrentIndex();

					if ((pos == -1) || (!AudioItem.areSame(serviceList.getItem(pos), this.mAudioService.getCurrentItem())))
					{
						AudioItem match = this.mAudioService.getCurrentItem();

						if (match != null)
						{
							pos = playlist.indexOf(match);
							if (pos == -1)
							{
								pos = playlist.indexOfUri(match.uri);
							}
						}
						else
						{
							pos = -1;
						}
					}

					if (playlist.isValidIndex(pos))
					{
						playlist.setCurrentIndex(pos);
					}
				}
				// The new list takes over the service's playback state before it replaces the
				// service's list.
				playlist.playerState = this.mAudioService.getState();
			}
			this.mAudioService.setPlaylist(playlist);
			this.mAudioService.startPosition = 0;
		}
	}

	/**
	 * Moves the local cursor, then, if the adapter has an item there and the service exists, hands
	 * over the playlist and asks the service to play that index from the start.
	 */
	private void playTrack(int itemIndex)
	{
		if (this.mPlaylist != null)
		{
			this.mPlaylist.setCurrentIndex(itemIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.m_rv.getAdapter();
		AudioItem it  = (adapter != null) ? (AudioItem) adapter.getItem(itemIndex)
			: null;

		if ((it != null) && (this.mAudioService != null))
		{
			this.mAudioService.setPlaylist(this.mPlaylist);

			this.mAudioService.startPosition = 0;
			this.mAudioService.setAutoStart(false);

			Intent svc = new Intent(this.mAudioService.getPlayAction(),
				null, this, this.mAudioService.getClass());
			svc.putExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.TRACK_INDEX", itemIndex);
			this.startService(svc);

			// Clearing the cached title view makes the next updateUi take the now-playing text,
			// because it replaces the title whenever the view is not cached.
			this.trackTitleView = null;

			// When the connection is not live, the play intent itself is used to bind again;
			// onServiceConnected then redraws the bar.
			if (!this.m_serviceBound)
			{
				this.bindRequested = true;
				this.bindService(svc, this.audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			this.updateUi();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// The decision to update the player is made before mPlaylist is replaced: the
			// service's playlist is replaced only if it had none or one matching the old list.
			if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154690.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean updatePlayer = true;
				if ((Audio154690.this.mAudioService == null)
						|| ((Audio154690.this.mAudioService.getPlaylist() != null)
							&& (!Audio154690.this.mAudioService.getPlaylist().matches(Audio154690.this.mPlaylist))))
				{
					updatePlayer = false;
				}

				// The stored modes are reapplied to the loaded list, so a loaded file never
				// overrides the user's shuffle and repeat choice.
				Playlist.RepeatMode currentRepeatMode = Audio154690.this.loadRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = Audio154690.this.loadShuffleMode();
				Playlist newPlaylist = Audio154690_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					Audio154690.this.mPlaylist = newPlaylist;
					Audio154690.this.mPlaylist.repeatMode = currentRepeatMode;
					Audio154690.this.mPlaylist.shuffleMode = currentShuffleMode;
					Audio154690.this.syncServicePlaylist(Audio154690.this.mPlaylist);
					Audio154690.this.refreshPlaylistAdapter();
					Audio154690.this.updateModeIndicators();
					// The loaded list is saved back through the manager right after it is applied.
					Audio154690.this.savePlaylist();

					if (updatePlayer)
					{
						Audio154690.this.mAudioService.setPlaylist(Audio154690.this.mPlaylist);
						Audio154690.this.mAudioService.startPosition = 0;
					}

					Audio154690.this.updateUi();

					if ((Audio154690.this.mAudioService != null) && (Audio154690.this.isPlayingPlaylist())
							&& (Audio154690.this.mAudioService.getState() == AudioService.PlaybackState.Paused))
					{
						Audio154690.this.startBlinking();
					}
				}
			}
			else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist exists, so it is built again from the resource arrays.
				Audio154690.this.expandPlaylist();
			}
			else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154690.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as PLAYLIST_LOADED except that no save is issued, since
				// expandPlaylist asked the manager to save after expanding; the refresh animation
				// is stopped either way.
				boolean updatePlayer = true;
				if ((Audio154690.this.mAudioService == null)
						|| ((Audio154690.this.mAudioService.getPlaylist() != null)
							&& (!Audio154690.this.mAudioService.getPlaylist().matches(Audio154690.this.mPlaylist))))
				{
					updatePlayer = false;
				}

				Playlist.RepeatMode currentRepeatMode = Audio154690.this.loadRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = Audio154690.this.loadShuffleMode();
				Playlist newPlaylist = Audio154690_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					Audio154690.this.mPlaylist = newPlaylist;
					Audio154690.this.mPlaylist.repeatMode = currentRepeatMode;
					Audio154690.this.mPlaylist.shuffleMode = currentShuffleMode;
					Audio154690.this.syncServicePlaylist(Audio154690.this.mPlaylist);
					Audio154690.this.refreshPlaylistAdapter();
					Audio154690.this.updateModeIndicators();

					if (updatePlayer)
					{
						Audio154690.this.mAudioService.setPlaylist(Audio154690.this.mPlaylist);
						Audio154690.this.mAudioService.startPosition = 0;
					}
				}

				Audio154690.this.stopRefreshAnimation();
			}
			else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154690.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{}
			else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.Audio154690.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING changes anything, by stopping the refresh animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
					case ERROR_EXPANDING:
						Audio154690.this.stopRefreshAnimation();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						break;
					}
				}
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

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored while the service is not playing this activity's playlist, so
			// another list's playback never changes this bar.
			if (!Audio154690.this.isPlayingPlaylist())
			{
				return;
			}


			if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.STATE_CHANGED".equals(action))
			{
				String text   = intent.getStringExtra(
					"com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.STATE");
				intent.getIntExtra("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum name; valueOf throws for an unknown name or a null
				// extra.
				AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(text);

				switch (currentState)
				{
				// Preparing shows the new title and the pause button and resets the position to 0
				// before playback begins.
				case Preparing:

					if (Audio154690.this.mAudioService != null)
					{
						Audio154690.this.setTrackTitle(Audio154690.this.mAudioService.getNowPlayingText());
					}

					Audio154690.this.updatePlayPauseButtons(true);

					Audio154690.this.stopBlinking();

					if (Audio154690.this.mSeekBar != null)
					{
						Audio154690.this.mSeekBar.setProgress(0);
					}
					Audio154690.this.setCurrentTime("0:00");
					break;

				case Stopped:

					if (Audio154690.this.mSeekBar == null)
					{
						Audio154690.this.mSeekBar = (SeekBar)Audio154690.this.findViewById(R.id.seekbar);
					}

					if (Audio154690.this.mSeekBar != null) Audio154690.this.mSeekBar.setProgress(0);

					Audio154690.this.setCurrentTime("0:00");

					Audio154690.this.updatePlayPauseButtons(false);

					Audio154690.this.stopBlinking();

					// A real title is blanked on stop, while the no_track placeholder is left in
					// place.
					if ((Audio154690.this.m_statusText != null)
							&& (!Audio154690.this.m_statusText.equals(Audio154690.this.getString(R.string.no_track))))
					{
						Audio154690.this.setTrackTitle("");
					}
					break;

				case Playing:

					// updateUi restarts the once-a-second progress loop, which had stopped while
					// the player was not running.
					Audio154690.this.updateUi();
					Audio154690.this.updatePlayPauseButtons(true);
					Audio154690.this.stopBlinking();
					break;

				case Paused:

					Audio154690.this.updatePlayPauseButtons(false);

					Audio154690.this.startBlinking();
					break;

				default:
					break;
				}

				// Each state change redraws every row.
				RecyclerView.Adapter adapter = Audio154690.this.m_rv.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

			}
			else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.POSITION_CHANGED".equals(action))
			{
				if (Audio154690.this.mSeekBar != null)
				{
					// The position defaults to 0 when the extra is missing.
					int position = intent.getIntExtra(
							"com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.SEEK_POSITION",
							0);

					Audio154690.this.mSeekBar.setProgress(position);

					Audio154690.this.setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra(
						"com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.NOW_PLAYING_TEXT");

				// An empty title shows the placeholder; a non-empty one arriving while the player
				// is stopped blanks a real title instead of showing it.
				if ((trackTitle == null) || (trackTitle.length() == 0))
				{
					trackTitle = Audio154690.this.getString(R.string.no_track);
				}
				else if (Audio154690.this.mAudioService != null  && Audio154690.this.mAudioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if ((Audio154690.this.m_statusText != null)  && (!Audio154690.this.m_statusText.equals(Audio154690.this.getString(R.string.no_track))))
					{
						trackTitle = "";
					}
				}

				Audio154690.this.setTrackTitle(trackTitle);
			}
			else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.broadcast.ERROR".equals(action))
			{
				// An error message replaces the track title; a broadcast without a message changes
				// nothing.
				String message  = intent.getStringExtra(
					"com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves.extra.ERROR_MESSAGE");
				if (message != null)
				{
					Audio154690.this.setTrackTitle(message);
				}
			}
		}
	}

	// Reconciles the audio cache entries with the playlist and the current playback state
	final class SyncPlaylistTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Walks every playlist item with a cache entry and repairs its state: a downloaded flag
		 * without a readable file is cleared, a DOWNLOADED state becomes the flag or NONE, queued
		 * items start downloading when auto-download is on, and the current track is marked
		 * PLAYING, STREAMING or PAUSED.
		 */
		@Override
		protected final Boolean doInBackground(Void... arg0)
		{
			boolean changed  = false;

			if ((Audio154690.this.mPlaylist != null) && (Audio154690.this.mCacheManager != null))
			{
				boolean canReadCache = CacheSettings.isCacheEnabled();
				boolean canDownload = CacheSettings.isAutoDownloadEnabled();

				if (Audio154690.this.mAudioService != null)
				{
					boolean isPlayingPlaylist  = Audio154690.this.mPlaylist.matches(Audio154690.this.mAudioService.getPlaylist());
					// When another playlist is playing, the empty item stands in; its comparison
					// never matters, because every use of isNowPlaying is paired with
					// isPlayingPlaylist.
					AudioItem now_playing  = isPlayingPlaylist
						? Audio154690.this.mAudioService.getCurrentItem()
						: AudioItem.empty();

					int explicitPlaylistSize  = Audio154690.this.mPlaylist.size();

					for (int tracknum = 0; (tracknum < explicitPlaylistSize) && (!this.isCancelled()); tracknum++)
					{
						AudioItem fullItem  = Audio154690.this.mPlaylist.getItem(tracknum);

						if (fullItem != null)
						{
							String webAddress  = fullItem.uri;
							boolean isNowPlaying  = fullItem.isSameAs(now_playing);

							if (Audio154690.this.mCacheManager.hasItem(webAddress))
							{
								CacheItem cached  = Audio154690.this.mCacheManager.getItem(webAddress);
								if (cached.downloaded)
								{
									// With caching disabled the flag is cleared even when the file
									// still exists.
									if (!(canReadCache && Audio154690.this.cachedFileExists(cached.fileName)))
									{
										Audio154690.this.mCacheManager.setDownloaded(webAddress, false);
										changed = true;
									}
								}
								else if (cached.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (canReadCache && Audio154690.this.cachedFileExists(cached.fileName))
									{
										Audio154690.this.mCacheManager.setDownloaded(webAddress, true);
									}
									else
									{
										Audio154690.this.mCacheManager.setItemStatus(webAddress, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState   = cached.state;

								if ((canDownload) && (cacheState == CacheItem.CacheState.QUEUED))
								{
									if (fullItem.isDownloadable() && !fullItem.type.isLiveStream())
									{
										Audio154690.this.mCacheManager.startDownload(fullItem.uri);
									}
								}
								else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
										&& ((!isPlayingPlaylist) || (!isNowPlaying)))
								{
									Audio154690.this.mCacheManager.setItemStatus(webAddress, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							if ((isPlayingPlaylist) && (isNowPlaying))
							{
								if (Audio154690.this.mAudioService.isPlaying())
								{
									if (Audio154690.this.mAudioService.isStreaming())
									{
										Audio154690.this.mCacheManager.setItemStatus(webAddress, CacheItem.CacheState.STREAMING);
									}
									else
									{
										Audio154690.this.mCacheManager.setItemStatus(webAddress, CacheItem.CacheState.PLAYING);
									}
								}
								else
								{
									// Neither playing nor paused, the current track keeps its
									// state and does not count as a change.
									if (!Audio154690.this.mAudioService.isPaused())
									{
										continue;
									}
									Audio154690.this.mCacheManager.setItemStatus(webAddress, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the download state is reconciled; play states are
					// left untouched.
					int explicitPlaylistSize  = Audio154690.this.mPlaylist.size();

					for (int tracknum = 0; (tracknum < explicitPlaylistSize) && (!this.isCancelled()); tracknum++)
					{
						AudioItem fullItem  = Audio154690.this.mPlaylist.getItem(tracknum);

						if (fullItem != null)
						{
							String webAddress  = fullItem.uri;

							if (Audio154690.this.mCacheManager.hasItem(webAddress))
							{
								CacheItem cached  = Audio154690.this.mCacheManager.getItem(webAddress);
								if (cached.downloaded)
								{
									if (canReadCache && Audio154690.this.cachedFileExists(cached.fileName))
									{
										continue;
									}
									Audio154690.this.mCacheManager.setDownloaded(webAddress, false);
								}
								else
								{
									if (cached.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (canReadCache && Audio154690.this.cachedFileExists(cached.fileName))
									{
										Audio154690.this.mCacheManager.setDownloaded(webAddress, true);
									}
									else
									{
										Audio154690.this.mCacheManager.setItemStatus(webAddress, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (Audio154690.this.mPlaylist != null)
			{
			}

			// True when any entry changed, which tells onPostExecute to redraw the list.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			boolean updatedUrl = result;
			// A cancelled task never redraws, even if it changed entries before cancellation.
			if ((!this.isCancelled()) && (updatedUrl))
			{
				if (Audio154690.this.m_rv != null)
				{
					RecyclerView.Adapter adapter = Audio154690.this.m_rv.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}

		}
	}
}
