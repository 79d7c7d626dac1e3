/*
 * Plays a list of audio items on one screen, handing the actual playback to a bound background
 * music service through its AIDL interface and showing that service's progress on a seek bar. A
 * worker thread ticks once a second and posts to the handler, which funnels every integer message
 * from the buttons, threads, proxy and players onto the main thread. For the local path, mp3 goes
 * through a StreamProxy into one MediaPlayer, while aac is downloaded into two alternating files
 * whose chunks are copied into two buffer files and played in turn by two MediaPlayerCustom
 * instances. Buttons work only after onCreate has read the extras and the service has connected.
 */
package com.peldelin.u113412p212626.embedded.MediaPlugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.peldelin.u113412p212626.ErrorLogger.DeviceConfig;
import com.peldelin.u113412p212626.ErrorLogger.ErrorLogger;
import com.peldelin.u113412p212626.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;

public class AudioPlayer extends Activity implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener {

	/**
	 * Evaluates to 120, and the download thread compares totalBytesRead / 1000 against it, so each
	 * buffer chunk holds at least about 120,000 bytes before it goes to a player.
	 */
	private final int INTIAL_KB_BUFFER = 24 * 10 / 2;
	/**
	 * These codes share one switch with bare numbers and with StreamProxy and MediaPlayerCustom
	 * constants, so every value must stay distinct; a duplicate case label fails compilation.
	 */
	private final int SHOW_CONTROLS = 1001;
	private final int UPDATE_CONTROLS_STATE = 1002;
	private final int CHECK_CONTROLS_STATE = 1003;
	private final int AUDIO_PLAYER_ERROR = 1004;
	private final int PLAY_AUDIO = 1005;
	private final int INVALID_URL = 1006;
	private final int UPDATE_SEEK_BAR = 1007;
	private final int START_SEEK_UPDATER = 1008;
	private final int END_SEEK_UPDATER = 1009;
	private final int FIND_PLAING = 1010;
	private final int SOURCE_CACHE = 1;
	private final int SOURCE_URL = 2;
	private final int PLAYER_STATE_PAUSE = 0;
	private final int PLAYER_STATE_PLAY = 1;
	/**
	 * Values 8 (filling the first two buffers), 9 (playing from buffers) and 10 (stop) double as
	 * handler codes. It is volatile because the download thread polls it while the main thread
	 * changes it in stopAac and initAac.
	 */
	private volatile int aacAction = 10;
	/**
	 * Selects which download file (1 or 2) receives new bytes; chunk writes read it under the
	 * activity lock, the same monitor changeBuffer holds, so a swap cannot split a write.
	 */
	private int currentDownload=1;
	private int sourceType=SOURCE_CACHE;
	/**
	 * Holds BackGroundMusicService status constants as this activity last set them, which may
	 * differ from the service's own status; the play button and onBackPressed branch on it.
	 */
	private int playerState= BackGroundMusicService.STATUS_STOPPED;
	private int audioCurrentPosition = 0;
	private int position = 0;// index of item in ArrayList of media audio items
	private int aacCounter=0;
	/**
	 * Which MediaPlayerCustom (1 or 2) is playing now; changeBuffer flips it and refills the
	 * buffer of the other one.
	 */
	private int currentPlayer=1;
	/**
	 * Counts bytes since the last chunk handoff in the aac initial phase; reset each time a buffer
	 * is filled.
	 */
	private long totalBytesRead=0;
	private boolean needSeekUpdate = false;
	/**
	 * True while a finger is on the seek bar, so updateSeekBar does not move the thumb under the
	 * user.
	 */
	private boolean isTouchSeekBar = false;
	private String streamType = "";// mp3 or aac stream
	private String cachePath = "";// path to folder to cache
	private SeekBar seekBar = null;
	private ImageView btnPlay = null;
	private ImageView btnStop = null;
	private ImageView btnNext = null;
	private ImageView btnPrev = null;
	private ImageView coverImage = null;
	/**
	 * Created at construction, so onDestroy has an object to release even if init never ran.
	 */
	private MediaPlayer mediaPlayer = new MediaPlayer();
	private MediaPlayerCustom player1 = null;
	private MediaPlayerCustom player2 = null;
	private StreamProxy proxy = null;
	private ProgressDialog progressDialog = null;
	private File download1 = null;
	private File download2 = null;
	private FileOutputStream out1 = null;
	private FileOutputStream out2 = null;
	private File buffer1 = null;
	private File buffer2 = null;
	private TelephonyManager telephonyManager = null;
	private BackGroundMusicAIDL serviceInterface = null;
	// Updates the seekBar every second
	private Runnable seekBarUpdater = new Runnable() {
		private boolean first = true;

		@Override
		public void run() {
			// Loops until interrupted; an interrupt during sleep throws and clears the flag, which
			// is why the catch must break instead of relying on the loop test.
			while (!Thread.currentThread().isInterrupted()) {
				try {
					Thread.sleep(1000);
					// Skips the final tick when the interrupt lands just after sleep returns.
					if (!Thread.currentThread().isInterrupted())
						handler.sendEmptyMessage(UPDATE_SEEK_BAR);
				} catch (InterruptedException e) {
					break;
				}

			}
		}
	};
	/**
	 * A Thread can be started only once, so START_SEEK_UPDATER replaces this object with a new one
	 * whenever the old one is no longer alive.
	 */
	private Thread seekBarUpdaterThread = new Thread(seekBarUpdater);
	// array list of items in music player
	private ArrayList<MediaItem> items = null;

	// handles messages
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// close activity
			case 0: {
				// Sent by the onCreate catch: shows the failure, then finishes after 5 seconds so
				// the toast can be read.
				Toast.makeText(AudioPlayer.this,
						"Cannot initialize Media plugin.", Toast.LENGTH_LONG)
						.show();
				// closes activity after 5 seconds
				Handler handle = new Handler();
				handle.postDelayed(new Runnable() {
					public void run() {
						AudioPlayer.this.finish();
					}
				}, 5000);
			}
				break;
			// show alert message
			case 1: {
				Toast.makeText(AudioPlayer.this,
						"To retrieve data, you must have an Internet connection.",
						Toast.LENGTH_LONG).show();
				// closes activity after 5 seconds
				Handler handle = new Handler();
				handle.postDelayed(new Runnable() {
					public void run() {
						AudioPlayer.this.finish();
					}
				}, 5000);
			}
				break;
			// if error occurred
			case 2:
				closeActivity();
				break;
			// start updates controls
			case SHOW_CONTROLS: {
				showControls();
				break;
			}
			// checks the type of the stream
			case StreamProxy.CONTENT_TYPE_KNOWN: {
				checkStreamType();

				break;
			}
			// start new service to play background audio
			case 5: {
				// Starts the service without binding; a started service keeps running after this
				// activity unbinds.
				startService(new Intent(AudioPlayer.this,
						BackGroundMusicService.class));
				break;
			}
			// play music
			case 6: {
				// Posted by onPrepared once the mp3 stream is ready to start.
				if (streamType.equalsIgnoreCase("mp3")) {
					playMp3();
				}
				if (streamType.equalsIgnoreCase("aac")) {
					playAac();
				}
				playerState=BackGroundMusicService.STATUS_PLAYING;
				break;
			}
			case 8: {

				// Posted by checkStreamType when the proxy reports an aac content type.
				initAac();
				break;
			}
			case 9: {

				// Posted by the download thread once both buffer files are filled.
				playAac();
				break;
			}
			case 10: {

				// Posted when the download loop ends and by stopAac itself for its connectivity
				// retries.
				stopAac();
				break;
			}
			case MediaPlayerCustom.BUFFER_PLAYED_OUT:{
				// changeBuffer may post this same code again after 1 second while the next player
				// is still preparing.
				changeBuffer();
			}
			break;
				
			case 16:{
				// Forces the stop state first so stopAac tears down players and cache without the
				// connectivity retry, then starts a fresh aac download.
				aacAction=10;
				stopAac();
				initAac();
			}
			break;
			// show alert message
			case StreamProxy.CANNOT_OPEN_STREAM: {
				Toast.makeText(AudioPlayer.this,
						"Cannot open Media Stream.", Toast.LENGTH_LONG).show();
				// Sent by the download thread on any exception; drops the proxy and releases the
				// local MediaPlayer.
				if (proxy!=null){
					proxy.stop();
					proxy=null;
				}
				if (mediaPlayer!=null){
					mediaPlayer.release();
				}
					
			}
			
				break;
			case INVALID_URL: {
				Toast.makeText(AudioPlayer.this,
						"Invalid URL for this audio item", Toast.LENGTH_LONG)
						.show();
				finish();
			}
				break;
			case UPDATE_SEEK_BAR: {
				updateSeekBar();
			}
				break;
			case START_SEEK_UPDATER: {

				try {
					// isAlive is false both for a finished thread and for one never started.
					// Buttons post this message 500 to 3000 ms after END_SEEK_UPDATER, giving the
					// interrupted thread time to exit; if it were still alive no new updater would
					// start.
					if (!seekBarUpdaterThread.isAlive()) {
						seekBarUpdaterThread = new Thread(seekBarUpdater);
						seekBarUpdaterThread.start();
					}
				} catch (Exception ex) {

					// Any failure while starting is retried once per second.
					handler.sendEmptyMessageDelayed(START_SEEK_UPDATER, 1000);
				}
			}
				break;
			case END_SEEK_UPDATER: {
				if (seekBarUpdaterThread.isAlive()) {
					seekBarUpdaterThread.interrupt();
				}

			}
				break;
			case FIND_PLAING: {
				findPlaing();

			}
				break;
			}
			super.handleMessage(msg);
		};
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName cn, IBinder service) {

			// Turns the binder into the AIDL proxy; every button reads this field, so they act
			// only after this point.
			serviceInterface = BackGroundMusicAIDL.Stub.asInterface(service);
			try {
				serviceInterface.setCachePath(cachePath);
			} catch (RemoteException e) {

				Log.w("AudioPlayer", e.getMessage());

			}
			// Resumes seek updates if the service already reports track content, for example when
			// this screen reopens while the service plays.
			handler.sendEmptyMessage(FIND_PLAING);
			Toast.makeText(AudioPlayer.this, "Press play button.",
					Toast.LENGTH_LONG).show();

		}

		public void onServiceDisconnected(ComponentName arg0) {

			// stop, next and prev check this null and return; play relies on catching the
			// resulting NullPointerException.
			serviceInterface = null;
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.media_audioplayer); // set layout to view
			Intent currentIntent = getIntent();
			Bundle store = currentIntent.getExtras();
			// A missing key yields 0, and missing extras throw into the outer catch, which posts
			// message 0; the early returns below leave the layout without listeners or a binding.
			position = store.getInt("pos");
			if (position < 0)
				return;

			
			items = (ArrayList<MediaItem>) store.getSerializable("items");
			if ((items == null) || (items.isEmpty()))
				return;
			cachePath = store.getString("cachePath");
			if (cachePath == null)
				cachePath = "";
			audioCurrentPosition = 0; // from begining
			AudioManager audioManager = (AudioManager) getApplicationContext()
					.getSystemService(Context.AUDIO_SERVICE);

			if (audioManager.isMusicActive()) {
				Log.w("", "");
			}

			coverImage = (ImageView) findViewById(R.id.audioPlayer_cover);

			// assigning widgets
			seekBar = (SeekBar) findViewById(R.id.seekBar_audio);
			seekBar.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					return true;
				}
			});
			seekBar.setVisibility(View.INVISIBLE);
			// A view keeps one touch listener, so this replaces the one set just above.
			seekBar.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent me) {
					isTouchSeekBar = true;
					if (me.getAction() == MotionEvent.ACTION_UP) {
						try {
							// Maps a 0 to 100 progress to a position with integer division first;
							// a duration of 245000 at progress 40 gives 2450 × 40 = 98000.
							serviceInterface.seekTo(serviceInterface
									.getDuration()
									/ 100
									* seekBar.getProgress());
						} catch (RemoteException e) {

						}
						isTouchSeekBar = false;
					}
					// Returning false lets the SeekBar handle the touch as well, so its thumb
					// still follows the finger.
					return false;
				}
			});

			btnPlay = (ImageView) findViewById(R.id.btnPlay_audio);

			btnPlay.setImageResource(R.drawable.icon_play);
			btnPlay.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					try {
						// Branches on the service's status first and this activity's playerState
						// second; service playing while playerState is stopped means this activity
						// did not start the current playback, so it is stopped and the selected
						// item is played.
						if (serviceInterface.getStatus() == BackGroundMusicService.STATUS_PLAYING) {
							if (playerState == BackGroundMusicService.STATUS_STOPPED) {
								serviceInterface.stop();
								btnPlay.setImageResource(R.drawable.icon_pause);
								serviceInterface.setItem(items.get(position)
										.getTitle(), items.get(position)
										.getUrl(), items.get(position)
										.getDescription(), items.get(position)
										.getCoverPath(), items.get(position)
										.getCoverUrl(), position);
								serviceInterface.play();
								btnPlay.setImageResource(R.drawable.icon_pause);
								playerState=BackGroundMusicService.STATUS_PLAYING;
								// Restarts the updater: END interrupts the current thread and the
								// delayed START begins a new one once it has exited.
								handler.sendEmptyMessage(END_SEEK_UPDATER);
								handler.sendEmptyMessageDelayed(
										START_SEEK_UPDATER, 3000);
								needSeekUpdate = true;
							} else if (playerState == BackGroundMusicService.STATUS_PLAYING) {

								serviceInterface.pause();
								btnPlay.setImageResource(R.drawable.icon_play);
								playerState=BackGroundMusicService.STATUS_PAUSED;
								handler.sendEmptyMessage(END_SEEK_UPDATER);
								needSeekUpdate = false;

							}
						} else if (serviceInterface.getStatus() == BackGroundMusicService.STATUS_PAUSED) {
							serviceInterface.play();
							btnPlay.setImageResource(R.drawable.icon_pause);
							playerState=BackGroundMusicService.STATUS_PLAYING;
							handler.sendEmptyMessageDelayed(START_SEEK_UPDATER, 500);

							needSeekUpdate = true;
						} else if (serviceInterface.getStatus() == BackGroundMusicService.STATUS_STOPPED) {
							// The service is idle, so the whole list is sent before choosing the
							// current item with setItem.
							for (int i = 0; i < items.size(); i++) {
								serviceInterface.addItem(items.get(i)
										.getTitle(), items.get(i).getUrl(),
										items.get(i).getDescription(),
										items.get(i).getCoverPath(),
										items.get(i).getCoverUrl());

							}
							serviceInterface.setItem(items.get(position)
									.getTitle(), items.get(position).getUrl(),
									items.get(position).getDescription(), items
											.get(position).getCoverPath(),
									items.get(position).getCoverUrl(), position);
							serviceInterface.play();
							btnPlay.setImageResource(R.drawable.icon_pause);
							playerState=BackGroundMusicService.STATUS_PLAYING;							
							handler.sendEmptyMessageDelayed(START_SEEK_UPDATER,
									3000);
							needSeekUpdate = true;
						}
					} catch (RemoteException ex) {
						// A click before the service connects reaches a null serviceInterface; the
						// NullPointerException is swallowed and the click does nothing.
						Log.w("AudoiPlayer", ex.getMessage());
					} catch (NullPointerException ne) {

					}

				}
			});

			btnStop = (ImageView) findViewById(R.id.btnStop_audio);
			btnStop.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (serviceInterface == null)
						return;
					try {
						serviceInterface.stop();
					} catch (RemoteException e) {
						Log.w("AudioPlayer", e.getMessage());
					}
					btnPlay.setImageResource(R.drawable.icon_play);
					playerState=BackGroundMusicService.STATUS_STOPPED;
					handler.sendEmptyMessage(END_SEEK_UPDATER);
					needSeekUpdate = false;
				}
			});
			btnStop.setVisibility(View.GONE);
			btnNext = (ImageView) findViewById(R.id.btnNext_audio);
			btnNext.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (serviceInterface == null)
						return;

					// The last index ends the list; there is no wrap to the first item.
					if (position == (items.size() - 1)) {
						Toast.makeText(AudioPlayer.this,
								"This is the last music item",
								Toast.LENGTH_LONG).show();
						return;
					}
					handler.sendEmptyMessage(END_SEEK_UPDATER);
					needSeekUpdate = false;

					// position moves before the service calls, so it stays advanced even if those
					// calls throw.
					position = position + 1;
					try {
						serviceInterface.stop();
						btnPlay.setImageResource(R.drawable.icon_pause);

						serviceInterface.setItem(items.get(position).getTitle(),
								items.get(position).getUrl(), items.get(position)
										.getDescription(), items.get(position)
										.getCoverPath(), items.get(position)
										.getCoverUrl(), position);
						serviceInterface.play();
						btnPlay.setImageResource(R.drawable.icon_pause);
						playerState=BackGroundMusicService.STATUS_PLAYING;

					} catch (RemoteException e) {
						Log.w("AudioPlayer", e.getMessage());
					}
					setCover();
					handler.sendEmptyMessageDelayed(START_SEEK_UPDATER, 3000);

				}
			});

			btnPrev = (ImageView) findViewById(R.id.btnPrev_audio);
			btnPrev.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (serviceInterface == null)
						return;

					if (position == 0) {
						Toast.makeText(AudioPlayer.this,
								"This is the first music item",
								Toast.LENGTH_LONG).show();
						return;
					}
					handler.sendEmptyMessage(END_SEEK_UPDATER);
					needSeekUpdate = false;

					position = position - 1;
					try {
						serviceInterface.stop();
						btnPlay.setImageResource(R.drawable.icon_pause);

						serviceInterface.setItem(items.get(position).getTitle(),
								items.get(position).getUrl(), items.get(position)
										.getDescription(), items.get(position)
										.getCoverPath(), items.get(position)
										.getCoverUrl(), position);
						serviceInterface.play();
						btnPlay.setImageResource(R.drawable.icon_pause);
						playerState=BackGroundMusicService.STATUS_PLAYING;

					} catch (RemoteException e) {
						Log.w("AudioPlayer", e.getMessage());
					}
					setCover();
					handler.sendEmptyMessageDelayed(START_SEEK_UPDATER, 3000);

				}
			});

			synchronized (this) {

				// Flags 0 means no auto-create, so this binding connects only once the service is
				// running.
				bindService(new Intent(this, BackGroundMusicService.class),
						serviceConnection, 0);
			}
			// onServiceConnected is delivered on the main thread after onCreate returns, so the
			// field is still null here and the service gets started and bound again.
			if (serviceInterface == null) {
				startService(new Intent(this, BackGroundMusicService.class));
				bindService(new Intent(this, BackGroundMusicService.class),
						serviceConnection, 0);

			}

			setCover();

		} catch (Exception e) {
			logError("AudioPlayer.create()", e);
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onDestroy() {
		// Drops a pending START so no updater thread begins after the activity is gone.
		handler.removeMessages(START_SEEK_UPDATER);
		seekBarUpdaterThread.interrupt();
		mediaPlayer.release();
		super.onDestroy();
	}

	public void onBackPressed() {
		try {
			handler.sendEmptyMessage(END_SEEK_UPDATER);
			// When nothing is playing, the service is unbound and stopped along with the screen.
			if (playerState == BackGroundMusicService.STATUS_STOPPED || playerState == BackGroundMusicService.STATUS_PAUSED) {

				unbindService(serviceConnection);
				stopService(new Intent(this, BackGroundMusicService.class));
				super.onBackPressed();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Do you wish to play music in background?");

				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Yes only unbinds; the service was started with startService, so it keeps
						// playing after the activity leaves.
						unbindService(serviceConnection);
						AudioPlayer.super.onBackPressed();
					}
				});

				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						try {
							// No stops playback before unbinding and stopping the service.
							serviceInterface.stop();
						} catch (RemoteException remoteException) {
							Log.w("AudioPlayer", remoteException.getMessage());
						}
						unbindService(serviceConnection);
						stopService(new Intent(AudioPlayer.this,
								BackGroundMusicService.class));
						AudioPlayer.super.onBackPressed();
					}
				});
				builder.create().show();
			}
		} catch (Exception e) {
			logError("AudioPlayer.onBackPressed()", e);
		}

	}

	private void setCover() {
		try {
			if (coverImage != null) {
				try {
					// Decodes the cover file of the current item; a missing file is logged and the
					// previous image stays, while decodeStream returns null for undecodable data,
					// which clears the view.
					FileInputStream cover = new FileInputStream(items.get(
							position).getCoverPath());
					Bitmap bitmat = BitmapFactory.decodeStream(cover);
					cover.close();
					coverImage.setImageBitmap(bitmat);
				} catch (FileNotFoundException e) {
					Log.e("her", "her");
				}

			}
		} catch (Exception e) {
			logError("AudioPlayer.setCover()", e);
		}

	}

	private void stopMusic() {
		if (streamType.length() > 0) {
			if (streamType.equalsIgnoreCase("mp3")) {
				stopMp3();
			}
			if (streamType.equalsIgnoreCase("aac")) {
				// Setting 10 first makes stopAac tear down at once instead of entering its
				// connectivity retry.
				aacAction=10;
				stopAac();
			}
		}
	}

	private void downloadFile() {
		

	}

	private void showControls() {

	}

	private void hideControls() {

	}

	private void checkStreamType() {

		// indexOf > 0 means the token must not start the string: "audio/aac" matches at index 6,
		// but a bare "aac" would not. A type matching neither branch leaves streamType unchanged.
		if ((proxy.getContentType().indexOf("aac") > 0)
				|| (proxy.getContentType().indexOf("mp4") > 0)
				|| (proxy.getContentType().indexOf("m4a") > 0)
				|| (proxy.getContentType().indexOf("aac+") > 0)) {
			streamType = "aac";
			handler.sendEmptyMessage(8);

		} else if ((proxy.getContentType().indexOf("mpeg") > 0)
				|| (proxy.getContentType().indexOf("octet-stream") > 0)) {
			// mp3 only records the type; playback starts later when onPrepared posts message 6.
			streamType = "mp3";

		}
	}

	/**
	 * Closes activity
	 */
	private void closeActivity() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		finish();
	}

	private void init() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		// A fresh player with all listeners set before prepareAsync, so onPrepared cannot be
		// missed.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnPreparedListener(this);

		proxy = new StreamProxy();
		proxy.init(handler);
		proxy.start();
		String proxyUrl = String.format("http://127.0.0.1:%d/%s",
				proxy.getPort(), items.get(position).getUrl());
		synchronized (this) {
			try {
				mediaPlayer.reset();
				mediaPlayer.setDataSource(proxyUrl);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Failures here are swallowed; onError covers errors reported after preparation
				// starts.
				mediaPlayer.prepareAsync();

			} catch (Exception e) {

			}

		}
	}

	/**
	 * plays mp3 stream
	 */
	private void playMp3() {
		mediaPlayer.start();
		playerState=BackGroundMusicService.STATUS_PLAYING;

	}

	private void stopMp3() {
		if (mediaPlayer != null)
			mediaPlayer.release();
	}
	
	private void playAac() {
		// Only player1 starts here; later chunks are switched in by changeBuffer.
		player1.play();
		playerState=BackGroundMusicService.STATUS_PLAYING;

	}

	public void initAac() {
		// The aac path reads the URL itself, so the proxy and the mp3 player are shut down first.
		if (proxy != null) {
			proxy.stop();
			proxy = null;
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		aacAction = 8;
		File cache = new File(cachePath);
		File[] files = cache.listFiles();
		// Wiping the cache makes buffer1 and buffer2 absent, which the download loop uses to tell
		// which slot to fill next.
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
		}
		download1 = new File(cache, "download1.dat");
		 download2 = new File(cache, "download2.dat");
		
		
		currentDownload=1;
		
		try {
			 out1 = new FileOutputStream(download1);
			 out2 = new FileOutputStream(download2);
		} catch (Exception e) {
			aacAction = 10;
			
		}
		buffer1 = new File(cache, "buffer1.dat");
		buffer2 = new File(cache, "buffer2.dat");
		
		player1= new MediaPlayerCustom(handler);
		player2= new MediaPlayerCustom(handler);
		aacCounter=0;
		Runnable r=new Runnable() {
				
			@Override
			public void run() {
				InputStream is = null;
				try {
					// Reads the item URL directly, without the proxy, in 16 KB blocks appended to
					// the active download file.
					URL url = new URL(items.get(position).getUrl());
					URLConnection cn = url.openConnection();
					cn.connect();
					is = cn.getInputStream();
					totalBytesRead=0;
					if (is != null) {
						byte[] buf = new byte[16*1024];
						
						do {

							int numread = is.read(buf);
							if (numread <= 0)
								break;
							totalBytesRead = totalBytesRead+numread;
							synchronized (AudioPlayer.this) {
								if (currentDownload==1){
									out1.write(buf, 0, numread);
								}else{
									out2.write(buf, 0, numread);
								}
							}
							switch (aacAction) {
							case 8:
								// With 16384-byte reads, 7 reads give 114688 / 1000 = 114, still
								// short; the 8th gives 131072 / 1000 = 131 ≥ 120, so a chunk is
								// handed off.
								if ((totalBytesRead / 1000) >= INTIAL_KB_BUFFER) {
									totalBytesRead=0;
									if (!buffer1.exists()){
									try {
										// Redirects new bytes to download2 before download1 is
										// copied, so the copy and the next writes never use the
										// same file.
										currentDownload=2;
										moveFile(download1,
												buffer1);
										player1.setDataSource(buffer1
												.getAbsolutePath());
										if (download1.exists()){
											download1.delete();
										}
										out1.close();
										out1 = new FileOutputStream(
												download1);
										
									} catch (Exception e) {

									}
									}else if (!buffer2.exists()){
										
										try {
											currentDownload=1;
											moveFile(download2,
													buffer2);
											player2.setDataSource(buffer2
													.getAbsolutePath());
											if (download2.exists()){
												download2.delete();
											}
											out2.close();
											out2 = new FileOutputStream(
													download2);
											
											// Both buffers are now loaded, so the loop just keeps
											// appending; changeBuffer rotates chunks from here on
											// as players finish.
											aacAction = 9;
											handler.sendEmptyMessage(9);
										} catch (Exception e) {

										}
										
									}
								}
								break;
							default:
								break;
							}
							// Stops reading when stopAac or initAac set 10; end of stream also
							// ends the loop, and either way message 10 is posted.
							if (aacAction == 10) {
								break;
							}
						} while (true);
						
						handler.sendEmptyMessage(10);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(StreamProxy.CANNOT_OPEN_STREAM);
				} finally {
					try {
						if (is != null)
							is.close();
						out1.close();
						out2.close();
					} catch (Exception e) {
					}
				}
			}
		};
		Thread th=new Thread(r);
		th.start();
	}
	
	/**
	 * Copies rather than moves: the source stays and callers delete it. The destination is
	 * overwritten, a missing source throws, and read errors are rethrown with both paths while
	 * close errors are only logged. It locks the activity, the same monitor as the chunk writes
	 * and changeBuffer.
	 */
	private synchronized void moveFile(File oldLocation, File newLocation)
    throws IOException {

		if ( oldLocation.exists( )) 
		{
		BufferedInputStream  reader = new BufferedInputStream( new FileInputStream(oldLocation) );
		BufferedOutputStream  writer = null;
		try {
			writer = new BufferedOutputStream( new FileOutputStream(newLocation, false));
		    byte[]  buff = new byte[8192];
		    int numChars;
		    while ( (numChars = reader.read(  buff, 0, buff.length ) ) != -1) {
		    	writer.write( buff, 0, numChars );
		    }
		} catch( IOException ex ) {
		    throw new IOException("IOException when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
		} finally {
		    if ( reader != null ) {
		        try {
		            // The writer closes first, and the nested finally still closes the reader if
		            // that fails.
		            try {
		                if ( writer != null )
		                    writer.close();
		            } finally {
		                reader.close();
		            }
		        } catch ( IOException ex ){
		            Log.e(this.getClass().getName(),
		                "Error closing files when transferring " + oldLocation.getPath() + 
		                " to " + newLocation.getPath() );
		        }
		    }
		}   
		}
		else {
		throw new IOException(
		        "Old location does not exist when transferring " 
		        + oldLocation.getPath() + " to " + newLocation.getPath() );
		} 
    }

	private void stopAac() {
		
		// In the playing state, the end of the download is treated as final only while a network
		// is up.
		if (aacAction==9){
		ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni=cm.getActiveNetworkInfo();
		if (ni!=null&&ni.isConnectedOrConnecting()){
			aacAction = 10;
		}else{
			// With no network, message 10 is reposted every 3 seconds; calls at 0, 3 … 27 s raise
			// the counter to 10, which ends the retries. Meanwhile the buffered players keep
			// playing.
			aacCounter++;
			if (aacCounter==1){
				Toast.makeText(this,
						"Internet Connection is broken.", Toast.LENGTH_LONG).show();
			}
			if (aacCounter<10){
				handler.sendEmptyMessageDelayed(10, 3000);
			}else{
				aacAction = 10;
			}
		}
		}
		// With aacAction still 8 (the stream ended before two buffers filled), neither branch runs
		// and nothing is torn down.
		if (aacAction == 10) {
			if (player1 != null) {
				player1.stop();
				player1 = null;
			}
			if (player2 != null) {
				player2.stop();
				player2 = null;
			}
			File cache = new File(cachePath);
			File[] files = cache.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					files[i].delete();
				}
			}
		}
	}

	private void updateSeekBar() {
		try {
			try {
				// Updates only while the service plays; track content shows the bar, stream
				// content hides it.
				if (serviceInterface.getStatus() == BackGroundMusicService.STATUS_PLAYING) {
					int contType = serviceInterface.getContentType();

					if (contType == BackGroundMusicService.CONTENT_TRACK) {
						seekBar.setVisibility(View.VISIBLE);
					} else if (contType == BackGroundMusicService.CONTENT_STREAM) {
						seekBar.setVisibility(View.INVISIBLE);
					}

					if (seekBar != null && isTouchSeekBar == false) {
						seekBar.setProgress(serviceInterface.getProgress());

					}
				}
			} catch (RemoteException ex) {

			}
		} catch (Exception e) {
			logError("AudioPlayer.updateSeekBar()", e);
		}
	}

	private void findPlaing() {
		try {
			if (serviceInterface.getContentType() == BackGroundMusicService.CONTENT_TRACK) {
				handler.sendEmptyMessage(START_SEEK_UPDATER);
			}
		} catch (RemoteException ex) {

		} catch (Exception e) {
			logError("AudioPlayer.findPlaing()", e);
		}
	}
	
	/**
	 * Runs when a buffer has played out: switches to the other player if it is prepared, retries
	 * in 1 second if it is still preparing, then turns the bytes gathered so far into the next
	 * buffer for the player now idle.
	 */
	private synchronized void changeBuffer() {
		switch (currentPlayer){
		case 1:
			if (player2!=null){
			if (player2.getState()==MediaPlayerCustom.STATE_PREPARED){
				currentPlayer=2;
				// The incoming player is set to 0.7 volume before it starts.
				player2.setVolume(0.7f, 0.7f);
				player2.play();
			}else if (player2.getState()==MediaPlayerCustom.STATE_PREPARING){
				handler.sendEmptyMessageDelayed(MediaPlayerCustom.BUFFER_PLAYED_OUT, 1000);
				return;
			}
			}
			
			break;
			
		case 2:
			if (player1!=null){
			if (player1.getState()==MediaPlayerCustom.STATE_PREPARED){
				currentPlayer=1;
				player1.setVolume(0.7f, 0.7f);
				player1.play();
			}else if (player1.getState()==MediaPlayerCustom.STATE_PREPARING){
				handler.sendEmptyMessageDelayed(MediaPlayerCustom.BUFFER_PLAYED_OUT, 1000);
				return ;
			}
			}
			
			break;		
		}
		if (currentDownload==1){
			try {
				if (download2.exists()){
					download2.delete();
				}
				// Empties the other download file and points the thread at it before copying, and
				// the lock keeps chunk writes out while the files change.
				out2.close();
				out2 = new FileOutputStream(download2);
				currentDownload=2;
				// With player1 now playing, player2 is idle, so the gathered bytes go into
				// buffer2; otherwise into buffer1.
				if (currentPlayer==1){
				moveFile(download1,
						buffer2);
				}else{
					moveFile(download1,
							buffer1);
				}
				if (download1.exists()){
					download1.delete();
				}
				out1.close();
				out1 = new FileOutputStream(
						download1);
			}catch (Exception e){
				logError("AudioPlayer.changeBuffer()", e);
				return;
			}
		}else{
			try {
				if (download1.exists()){
					download1.delete();
				}
				out1.close();
				out1 = new FileOutputStream(
						download1);
				currentDownload=1;
				if (currentPlayer==1){
					moveFile(download2,
							buffer2);
					}else{
						moveFile(download2,
								buffer1);
					}
				if (download2.exists()){
					download2.delete();
				}
				out2.close();
				out2 = new FileOutputStream(download2);
			}catch (Exception e){
				logError("AudioPlayer.changeBuffer()", e);
				return;
			}
		}
		if (currentPlayer==1){
			if (player2!=null){
			// Loads the refreshed buffer into the idle player so it can prepare before the current
			// one finishes.
			player2.setDataSource(buffer2.getAbsolutePath());
			}
		}else if (player1!=null){
			player1.setDataSource(buffer1.getAbsolutePath());
		}
		
	}

	public void onPrepared(MediaPlayer mp) {
		// Only mp3 uses the local MediaPlayer, so aac preparation events are ignored.
		if (streamType.equalsIgnoreCase("mp3")) {
			handler.sendEmptyMessage(6);

		}
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("MEDIA PLUGIN", "error:" + what + " extr:" + extra);
		Toast.makeText(AudioPlayer.this,
				"Cannot open Media Stream.", Toast.LENGTH_LONG).show();
		stopMp3();
		for (int i = 0; i < items.size(); i++) {
			items.get(i).setState(MediaItem.states.STOP);

		}
		// Returning true marks the error handled, so MediaPlayer does not follow it with
		// onCompletion.
		return true;
	}

	public void onBufferingUpdate(MediaPlayer arg0, int percent) {
	}

	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	public void onCompletion(MediaPlayer arg0) {

		// A finished mp3 releases the player; a new init is needed to play again.
		stopMp3();
	}

	/**
	 * Builds an error record with time, method name plus exception text, device configuration, OS
	 * release and SDK level, ANDROID_ID and package name, and passes it to ErrorLogger.newError.
	 */
	private void logError(String method, Exception ex) {
		com.peldelin.u113412p212626.ErrorLogger.Error err = new com.peldelin.u113412p212626.ErrorLogger.Error();
		err.setDate(new Date(System.currentTimeMillis()));
		if (ex.getMessage() != null)
			err.setDescription(method + " " + ex.toString() + " "
					+ ex.getMessage());
		else
			err.setDescription(method + " " + ex.toString());
		err.setDeviceConfiguration(DeviceConfig.get());
		err.setDeviceOS(Build.VERSION.RELEASE + " " + Build.VERSION.SDK_INT);
		err.setDeviceUID(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
		err.setProjectID(this.getPackageName());
		ErrorLogger.newError(this, err);
	}
}
