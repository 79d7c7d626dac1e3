/*
 * Shows a photo gallery as a grid for a widget passed in the launching intent, loading its items
 * either from a serialized cache file or by parsing the widget's XML data and, when that names a
 * feed, the feed. create() checks the widget, reads the network state, and decides whether the
 * cache is still valid by comparing an MD5 of the XML with a stored digest, then starts a worker
 * thread. The worker fills the shared items list and posts codes to the main-thread handler, which
 * builds the grid, shows an error and finishes, or closes. Tapping a cell opens ImagesDetails with
 * the widget, the whole list and the tapped position. Most methods report any exception to
 * ErrorLogger with device details, then throw a bare RuntimeException.
 */
package com.peldelin.u113412p212626.embedded.ImagesPlugin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.peldelin.u113412p212626.AppBuilderModule;
import com.peldelin.u113412p212626.ErrorLogger.DeviceConfig;
import com.peldelin.u113412p212626.ErrorLogger.Error;
import com.peldelin.u113412p212626.ErrorLogger.ErrorLogger;
import com.peldelin.u113412p212626.R;
import com.peldelin.u113412p212626.Widget;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;

public class ImagesPlugin extends AppBuilderModule {
	
	private Widget widget = null;
	private ProgressDialog progressDialog = null;
	private RelativeLayout mainLayout = null;
	/**
	 * Per-widget cache directory built in create(); the adapter also receives it in showGallery().
	 */
	private String cachePath = ""; 
	/**
	 * Set once in create(); the worker thread reads it to choose between cache, feed and error
	 * codes.
	 */
	private boolean isOnline = false;
	/**
	 * Decided in create() and possibly overridden by the worker thread before it loads the items.
	 */
	private boolean useCache = false;
	/**
	 * Digest read from cache.md5, compared with widgetMD5 to tell whether the cached data matches
	 * the current XML.
	 */
	private String cacheMD5 = "";
	private String widgetMD5 = "";
	/**
	 * Message codes understood by the handler below.
	 */
	private final int SHOW_GALLERY = 0;
	private final int STOP_LOADING = 2;
	private final int INITIALIZATION_FAILED = 3;
	private final int NEED_INTERNET_CONNECTION = 4;
	private final int LOADING_ABORTED = 5;
	
	
	/**
	 * Created during construction on the main thread, so messages posted from the worker thread
	 * run their UI work there.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case SHOW_GALLERY:
				showGallery();
				break;
				
			case STOP_LOADING:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				break;
				
			case INITIALIZATION_FAILED:
				
				Toast.makeText(ImagesPlugin.this, "Cannot initialize Web plugin.", Toast.LENGTH_LONG).show();
				
				// Waits 5000 ms so the toast can be read before the activity closes.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						finish();
					}
				}, 5000);
				
				break;
			case NEED_INTERNET_CONNECTION:
				
				Toast.makeText(ImagesPlugin.this, "To retrieve data, you must have an Internet connection.", Toast.LENGTH_LONG).show();
				
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						finish();
					}
				}, 5000);
				
				break;
			case LOADING_ABORTED:
				closeActivity();
				break;
			}
		}
	};
	/**
	 * Replaced by the worker thread, read on the main thread once SHOW_GALLERY arrives, and
	 * serialized into the details intent.
	 */
	private ArrayList<ImageItem> items = new ArrayList<ImageItem>();
	
	public ImagesPlugin() {
		
	}

	
	@Override
	public void create() {
		
		try {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.images_main);
		
		setTitle("Photo Gallery");
		
		Intent currentIntent = getIntent();
		// If the intent has no extras, this throws and the outer catch logs and rethrows.
		widget = (Widget) currentIntent.getExtras().getSerializable("Widget");
		
		if (widget == null) {
			// The delay lets create() return; the handler then shows a toast and finishes the
			// activity 5 seconds later.
			handler.sendEmptyMessageDelayed(INITIALIZATION_FAILED, 100);
		} else {
			if (widget.getPluginXmlData().length() == 0) {
				handler.sendEmptyMessageDelayed(INITIALIZATION_FAILED, 100);
			} else {
				
				widgetMD5 = md5(widget.getPluginXmlData());
				
				if (widget.getTitle().length() > 0) {
					setTitle(widget.getTitle());
				}
				
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
				NetworkInfo ni = cm.getActiveNetworkInfo(); 
				if (ni != null && ni.isConnectedOrConnecting()) {
				    isOnline = true;
				}
				
				
				// For example, an order of 3 gives a directory ending in "/gallery-3".
				cachePath = widget.getCachePath() + "/gallery-" + widget.getOrder();
				File cache = new File(cachePath);
				if (!cache.exists()) {
					cache.mkdirs();
				}
				
				File cacheData = new File(cachePath + "/cache.data");
				// A non-empty cache is used offline without checking; online it is used only if
				// the stored digest matches, otherwise every file in the directory is deleted so
				// the data is reloaded. With no cache and no network, the activity reports the
				// problem and returns before any dialog or thread starts.
				if (cacheData.exists() && cacheData.length() > 0) {
					useCache = true;
					
					if (isOnline) {
						
						// readFileToString ends each line with a newline, which is stripped here;
						// a missing file yields an empty string and so counts as a mismatch.
						cacheMD5 = readFileToString(cachePath + "/cache.md5").replace("\n", "");
						if (cacheMD5.equals(widgetMD5)) {
							useCache = true;
						} else {
							useCache = false;
							File[] files = cache.listFiles();
							for (int i=0; i<files.length; i++) {
								files[i].delete();
							}
							
						}
					}
				} else if (!isOnline) {
					handler.sendEmptyMessageDelayed(NEED_INTERNET_CONNECTION, 100);
					return;
				}
				
				
				
				// Cancelling this dialog posts LOADING_ABORTED, which dismisses it and finishes
				// the activity.
				progressDialog = ProgressDialog.show(ImagesPlugin.this, null, "Loading...", true);
				progressDialog.setCancelable(true);
				progressDialog.setOnCancelListener(new OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						handler.sendEmptyMessage(LOADING_ABORTED);
					}
				});
				
				new Thread() {

					@Override
					public void run() {
						
						EntityParser parser = new EntityParser(widget.getPluginXmlData());
						parser.parse();
						
						// A feed URL with a live connection forces a fresh load, even when the
						// cache digest matched.
						if (parser.getFeedUrl().length() > 0) {
							if (isOnline) {
								useCache = false;
							}
						}
						
						if (useCache) {
							try {
								FileInputStream fis = new FileInputStream(cachePath + "/cache.data");
								try {
									ObjectInputStream ois = new ObjectInputStream(fis);
									// Replaces the whole list with the one serialized into
									// cache.data.
									items = (ArrayList<ImageItem>) ois.readObject();
									ois.close();
								} finally {
									fis.close();
								}
							} catch (Exception e) {
								Log.w("IMAGE GALLERY", e);
								// items keeps its previous contents here, which are empty on a
								// first load, so the check below dismisses the dialog instead of
								// showing the grid.
								handler.sendEmptyMessage(isOnline ? INITIALIZATION_FAILED : NEED_INTERNET_CONNECTION);
							}
						} else {
							// Items listed in the XML are used unless a feed URL is present, in
							// which case the feed's items replace them entirely.
							items = parser.getItems();
							
							if (parser.getFeedUrl().length() > 0) {
								FeedParser reader = new FeedParser(parser.getFeedUrl());
								items = reader.parseFeed();
							}
						}
						
						// With no items, no grid is built; the dialog is closed and the empty
						// layout stays on screen.
						if (items.size() > 0) {
							handler.sendEmptyMessage(SHOW_GALLERY);
						} else {
							
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
						}
					}
					
				}.start();
				
				
				
			}
			
		}

		
		} catch (Exception ex) {
			// Records the failure with device and package details before the activity is torn down
			// by the rethrow.
			Error err = new Error();
			err.setDate(new Date(System.currentTimeMillis()));
			if (ex.getMessage() != null) 
				err.setDescription("ImagesPlugin.create() " + ex.toString() + " " + ex.getMessage());
			else
				err.setDescription("ImagesPlugin.create() " + ex.toString());
			err.setDeviceConfiguration(DeviceConfig.get());
			err.setDeviceOS(android.os.Build.VERSION.RELEASE + " " + android.os.Build.VERSION.SDK_INT);
			err.setDeviceUID(android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
			err.setProjectID(getPackageName());
			ErrorLogger.newError(this, err);
			// The original exception is not attached; only the logged description keeps its text.
			throw new RuntimeException();
		}

	}
	
	
	private void showGallery() {
		
		try {
		Display display = getWindowManager().getDefaultDisplay(); 
		// Four columns with 40 px left for spacing, for example a 480 px wide display gives (480 -
		// 40) / 4 = 110 px square cells.
		int columnWidth = (display.getWidth() - 40) / 4;
		
		ImagesAdapter imageAdapter = new ImagesAdapter(this, items);
		imageAdapter.setImageSize(columnWidth, columnWidth);
		// The digest is passed along with the directory so the adapter can tie cached images to
		// the current XML.
		imageAdapter.setCachePath(cachePath, widgetMD5);
			
		mainLayout = (RelativeLayout) findViewById(R.id.images_main_layout);
		
		GridView gridView = (GridView) findViewById(R.id.gridview);
		
		gridView.setColumnWidth(columnWidth);
		
		gridView.setVerticalSpacing(5);
		gridView.setHorizontalSpacing(5);
		gridView.setBackgroundColor(Color.BLACK);
		
	
		try {
			// Zero is treated as no colour set, so the black background above stays; a rejected
			// colour value is ignored.
			if (widget.getBackgroundColor() != 0) {
				gridView.setBackgroundColor(widget.getBackgroundColor());
				mainLayout.setBackgroundColor(widget.getBackgroundColor());
			}
		} catch (IllegalArgumentException e) {

		}
		
		gridView.setAdapter(imageAdapter);
		gridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				showDetails(position);
			}
		});
		
		// Dismissed only after the adapter is attached, so the spinner covers the time spent
		// building the grid.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}	
		
		} catch (Exception ex) {
			Error err = new Error();
			err.setDate(new Date(System.currentTimeMillis()));
			if (ex.getMessage() != null) 
				err.setDescription("ImagesPlugin.showGallery() " + ex.toString() + " " + ex.getMessage());
			else
				err.setDescription("ImagesPlugin.showGallery() " + ex.toString());
			err.setDeviceConfiguration(DeviceConfig.get());
			err.setDeviceOS(android.os.Build.VERSION.RELEASE + " " + android.os.Build.VERSION.SDK_INT);
			err.setDeviceUID(android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
			err.setProjectID(getPackageName());
			ErrorLogger.newError(this, err);
			throw new RuntimeException();
		}
	}
	
	
	private void showDetails(int position) {
		
		
		try {
		Intent details = new Intent(this, ImagesDetails.class);
		Bundle store = new Bundle();
		store.putSerializable("Widget", widget);
		store.putSerializable("items", items);
		store.putInt("position", position);
		store.putInt("backgroundColor", widget.getBackgroundColor());
		
		// The details screen allows saving pictures only when the widget has a save_picture
		// parameter.
		if (widget.hasParameter("save_picture")) {
			store.putBoolean("canSaveToSD", true);
		} else {
			store.putBoolean("canSaveToSD", false);
		}
		details.putExtras(store);
		startActivity(details);
		
		
		} catch (Exception ex) {
			Error err = new Error();
			err.setDate(new Date(System.currentTimeMillis()));
			if (ex.getMessage() != null) 
				err.setDescription("ImagesPlugin.showDetails() " + ex.toString() + " " + ex.getMessage());
			else
				err.setDescription("ImagesPlugin.showDetails() " + ex.toString());
			err.setDeviceConfiguration(DeviceConfig.get());
			err.setDeviceOS(android.os.Build.VERSION.RELEASE + " " + android.os.Build.VERSION.SDK_INT);
			err.setDeviceUID(android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
			err.setProjectID(getPackageName());
			ErrorLogger.newError(this, err);
			throw new RuntimeException();
		}
	}
	

	/**
	 * Returns the file's text with each line ending in a newline; any read error is swallowed and
	 * whatever was read so far, possibly an empty string, is returned.
	 */
	private String readFileToString(String pathToFile) {
		
		try {
		StringBuilder sb = new StringBuilder();
		
		try {
			BufferedReader br = new BufferedReader(new FileReader(new File(pathToFile)));
			try {
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line);
					sb.append("\n");
				}
			} finally {
				br.close();
			}
		} catch (Exception e) {
			
			
		}
		
		return sb.toString();
		
		} catch (Exception ex) {
			Error err = new Error();
			err.setDate(new Date(System.currentTimeMillis()));
			if (ex.getMessage() != null) 
				err.setDescription("ImagesPlugin.readFileToString() " + ex.toString() + " " + ex.getMessage());
			else
				err.setDescription("ImagesPlugin.readFileToString() " + ex.toString());
			err.setDeviceConfiguration(DeviceConfig.get());
			err.setDeviceOS(android.os.Build.VERSION.RELEASE + " " + android.os.Build.VERSION.SDK_INT);
			err.setDeviceUID(android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
			err.setProjectID(getPackageName());
			ErrorLogger.newError(this, err);
			throw new RuntimeException();
		}
	}
	
	
	/**
	 * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, 32
	 * characters long, or null if MD5 is unavailable.
	 */
	public String md5(String in) {
		
		try {
	    MessageDigest digest;
	    try {
	        digest = MessageDigest.getInstance("MD5");
	        digest.reset();
	        digest.update(in.getBytes());
	        byte[] a = digest.digest();
	        int len = a.length;
	        // Two hex characters per digest byte, so the builder is sized at twice the byte count.
	        StringBuilder sb = new StringBuilder(len << 1);
	        for (int i = 0; i < len; i++) {
	        // Masking before shifting keeps negative bytes from sign-extending; for byte 0xAF the
	        // high nibble 10 gives 'a' and the low nibble 15 gives 'f'.
	        sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
	        sb.append(Character.forDigit(a[i] & 0x0f, 16));
	        }
	        return sb.toString();
	    } catch (NoSuchAlgorithmException e) {
	        Log.w("WebPlugin" + " CREATE MD5", e);
	    }
	    return null;
	    
	    } catch (Exception ex) {
			Error err = new Error();
			err.setDate(new Date(System.currentTimeMillis()));
			if (ex.getMessage() != null) 
				err.setDescription("ImagesPlugin.md5() " + ex.toString() + " " + ex.getMessage());
			else
				err.setDescription("ImagesPlugin.md5() " + ex.toString());
			err.setDeviceConfiguration(DeviceConfig.get());
			err.setDeviceOS(android.os.Build.VERSION.RELEASE + " " + android.os.Build.VERSION.SDK_INT);
			err.setDeviceUID(android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
			err.setProjectID(getPackageName());
			ErrorLogger.newError(this, err);
			throw new RuntimeException();
		}
	}
	
	
	/**
	 * Reached from a cancelled loading dialog; dismisses the dialog if it was shown, then closes
	 * the activity.
	 */
	public void closeActivity() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		finish();
	}
}
