/*
 * Full-screen viewer for a list of images. It receives the image list and a starting index through
 * intent extras. It renders the current image as a small HTML page inside an ImagesWebView, sized
 * to fit the display. Swipes move to the previous or next image, taps show a bottom info panel
 * that hides itself again, and the current image can be saved as a PNG on external storage. Most
 * actions are sent as message codes to one Handler, so clicks, animation ends and timers all run
 * on the main thread in queue order. The index lives in `position` and is also written to the
 * session, and create() prefers that session value over the intent's index. Failures in most
 * methods are reported to ErrorLogger with device details and then rethrown as a bare
 * RuntimeException.
 */
package com.peldelin.u113412p212626.embedded.ImagesPlugin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldelin.u113412p212626.AppBuilderModule;
import com.peldelin.u113412p212626.ErrorLogger.DeviceConfig;
import com.peldelin.u113412p212626.ErrorLogger.ErrorLogger;
import com.peldelin.u113412p212626.R;
import com.peldelin.u113412p212626.Widget;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Registers itself as the touch listener of its web view, so onTouch sees every gesture before the
 * web view handles zooming and scrolling.
 */
public class ImagesDetails extends AppBuilderModule implements View.OnTouchListener
{
	private float startXPointer1;
	private float startYPointer1;
	private float startXPointer2;
	private float startYPointer2;

	private float endXPointer1;
	private float endYPointer1;
	private float endXPointer2;
	private float endYPointer2;
	
	private boolean pointer2up;
	private boolean pointer1up;
	
	private Widget widget = null;
	
	/**
	 * Replaced in create() by the list from the "items" extra. The handler's bounds checks keep
	 * `position` inside 0 to items.size()-1.
	 */
	private ArrayList<ImageItem> items 	= new ArrayList<ImageItem>();
	private int position 			 	= 0;
	private int imageHeight				= 0;
	private int imageWidth				= 0;
	
	/**
	 * Filled in create(). onTouch uses its raw pixel sizes and density for the swipe and tap
	 * limits, while displayWidth and displayHeigh hold density-independent values.
	 */
	private DisplayMetrics metrix = new DisplayMetrics();

	/**
	 * Each code selects one branch of the handler below, so every value must stay distinct.
	 */
	private final int SLIDE_TO_RIGHT_START	= 0;
	private final int SLIDE_TO_LEFT_START	= 2;
	private final int SLIDE_COMPLETE		= 3;
	private final int SHOW_DESCRIPTION		= 4;
	private final int HIDE_DESCRIPTION		= 7;
	private final int HIDE_INFO				= 5;
	private final int SHOW_INFO				= 6;
	private final int CHECK_CONTROLS_STATE 	= 8;
	private final int SAVE_IMAGE 			= 9;
	private final int SHOW_SAVE_IMAGE_DIALOG= 10;
	
	/**
	 * Work is posted here instead of being called directly. Timed steps (the panel countdown,
	 * hiding the description) and the animation-end callback can then be queued, delayed or
	 * removed with removeMessages.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// A right swipe goes back one image. At index 0 the guard ignores the message, so the
			// first image cannot be slid past.
			case SLIDE_TO_RIGHT_START:
				if (position > 0)
				{
					position --;
					storePosition();
					// The index has already been advanced and stored, so the animation only moves
					// the old image 500 px right. The new image appears once SLIDE_COMPLETE
					// rebuilds the screen.
					slideImage(500);
				}
				break;
				
			// Mirror of the case above: a left swipe moves forward and slides the view 500 px to
			// the left. On the last image the swipe is ignored.
			case SLIDE_TO_LEFT_START:
				if (position < items.size()-1)
				{
					position ++;
					storePosition();
					slideImage(-500);
				}
				break;
			
				
			// Posted when the slide animation ends. The screen is rebuilt through onCreate, and
			// storePosition already ran, so the session holds the new index that create()
			// restores.
			case SLIDE_COMPLETE:
				onCreate(state);
				break;
				
			case SHOW_DESCRIPTION:
				showDescription();
				break;
				
			case HIDE_INFO:
				hideInfo();
				break;
				
			case SHOW_INFO:
				showInfo();
				break;
				
			case HIDE_DESCRIPTION:
				hideDescription();
				break;
				
			case CHECK_CONTROLS_STATE:
				checkControlsState();
				break;
				
			case SAVE_IMAGE:
				saveImage();
				break;
			
			case SHOW_SAVE_IMAGE_DIALOG:
				showSaveImageDialog();
				break;
			}
		}
	};
	
	private ImagesWebView webView						= null;
	private ImageView imageView							= null;
	private TextView imageTitle							= null;
	private RelativeLayout layoutDescription				= null;
	private TextView imageDescription					= null;
	
	private ImagesBottomPanel bottomPanel			= null;
	private ImageView infoButton					= null;
	private ImageView downloadButton				= null;
	
	private float startPosX = 0;
	private float startPosY = 0;
	
	/**
	 * Density-independent display size set in create(). For example, 1080 px at density 3.0 gives
	 * 360. showImage uses these values as HTML sizes.
	 */
	private int displayWidth 	= 0;
	private int displayHeigh 	= 0;	
	
	/**
	 * True only if external storage is mounted and the caller passed canSaveToSD=true. It controls
	 * whether the save button is wired up.
	 */
	private boolean canSaveToSD = false;
	
	/**
	 * Seconds left before the bottom panel hides. showInfo resets it to 4 and checkControlsState
	 * counts it down.
	 */
	private int activeTime = 4;
	
	/**
	 * Set by any second-pointer event, so the next ACTION_UP is treated as the end of a pinch or
	 * zoom rather than a swipe or tap.
	 */
	private boolean wasSecondFinger = false;
	
	/**
	 * Set when an ACTION_UP ended a multi-touch gesture. An ACTION_UP that arrives while it is
	 * still set is consumed without acting; ACTION_DOWN and the other cases clear it.
	 */
	private boolean lastTimeWasActionUp = false;
	
	private boolean emptyContentView = true;
	
	
	/**
	 * Builds the whole screen from the intent extras. It runs again after every slide and
	 * configuration change, so everything it sets must be safe to recompute.
	 */
	public void create() 
	{
		try
		{
			setContentView(R.layout.images_details);
			
			// The raw sizes are overwritten two lines below with pixel size divided by density.
			this.displayWidth = this.getWindowManager().getDefaultDisplay().getWidth();
			this.displayHeigh = this.getWindowManager().getDefaultDisplay().getHeight();
			this.getWindowManager().getDefaultDisplay().getMetrics(this.metrix);
			this.displayHeigh = (int) (this.metrix.heightPixels / this.metrix.density);
			this.displayWidth = (int) (this.metrix.widthPixels / this.metrix.density);
			
			// With an ad view shown, 50 units are taken off the usable height.
			if (hasAdView())
			{
				if (getAdvType().equalsIgnoreCase("html"))
				{
					this.displayHeigh -= 50;
				}
				else
				{
					this.displayHeigh -= 50;
				}
			}		
			
			Intent currentIntent = getIntent();	
			Bundle store	= currentIntent.getExtras();
			// Unchecked cast: the "items" extra must hold an ArrayList of ImageItem.
			this.items		= (ArrayList<ImageItem>) store.getSerializable("items");	
			this.position	= store.getInt("position");
			
			/**
			 * If we don't have image path - force to exit from imageDetails
			 */
			try
			{
				// An empty path, a null list or an out-of-range index, which throws and is caught
				// below, closes the screen before any view is set up. The check uses the intent's
				// index, not the session index read just after.
				if (this.items.get(position).getPath().length() == 0)
				{
					this.finish();
					return;
				}
			}
			catch (Exception e)
			{
				this.finish();
				return;
			}
			
			
			/*Restore the position stored in the session, if any*/	
			Integer session  = (Integer)getSession();
			if (session != null)
				this.position = session;
			
			
			this.canSaveToSD = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
			// getBoolean yields false when the extra is absent, so saving stays off unless the
			// caller asks for it.
			this.canSaveToSD = this.canSaveToSD && store.getBoolean("canSaveToSD");
			
			FrameLayout mainLayout = (FrameLayout)this.findViewById(R.id.gallery_main);
		
			// Widget and background color are optional. Any failure here is ignored and the
			// layout's default background stays. saveImage later needs widget for the folder name.
			try
			{
				
				this.widget 	= (Widget) store.getSerializable("Widget");
				mainLayout.setBackgroundColor(store.getInt("backgroundColor"));
			}
			catch (Exception e)
			{
			}	
			
			Display display = getWindowManager().getDefaultDisplay();
			this.imageHeight = display.getHeight();
			this.imageWidth = display.getWidth();
			
			/*Assign buttons*/
			this.bottomPanel = (ImagesBottomPanel) findViewById(R.id.images_bottom_panel);
			
			this.infoButton	= (ImageView) this.findViewById(R.id.gallery_image_info); 
			this.infoButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					handler.sendEmptyMessage(SHOW_DESCRIPTION);
				}				
			});
			
			// The save button is only shown and wired when saving is possible. Otherwise
			// downloadButton stays null and the layout's own visibility applies.
			if (canSaveToSD)
			{
				this.downloadButton	= (ImageView) this.findViewById(R.id.gallery_btn_save_image); 
				this.downloadButton.setVisibility(View.VISIBLE);
				this.downloadButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						handler.sendEmptyMessage(SHOW_SAVE_IMAGE_DIALOG);
					}				
				});
			}
			
			this.imageTitle				= (TextView) 		findViewById(R.id.gallery_image_title);		
			this.layoutDescription 		= (RelativeLayout) 	findViewById(R.id.gallery_image_description_panel);			
			// Tapping the description panel sends SHOW_DESCRIPTION, which toggles it, so a tap on
			// the open panel closes it.
			this.layoutDescription.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					handler.sendEmptyMessage(SHOW_DESCRIPTION);
				}
			});
			this.imageDescription		= (TextView) 		findViewById(R.id.gallery_image_description);		
			
			/*Assign images*/
			this.webView = (ImagesWebView) 	findViewById(R.id.gallery_image);
			
			webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.setListener(this);
			
			// Routes web view touches to onTouch. Its return value decides whether the web view
			// still gets the event.
			webView.setOnTouchListener(this);
			
			// Must run after every view field above is assigned, because showImage and showInfo
			// use them.
			showImage();
		}
		catch (Exception e)
		{
			// The original exception only survives as text in the description. The rethrown
			// RuntimeException carries no cause.
			com.peldelin.u113412p212626.ErrorLogger.Error error = new com.peldelin.u113412p212626.ErrorLogger.Error();
			error.setDate(new Date(System.currentTimeMillis()));
			if(e.getMessage() != null)
			{
				error.setDescription("ImagesDetails.create() " + e.toString() + " " + e.getMessage());
			}
			else
			{
				error.setDescription("ImagesDetails.create() " + e.toString());
			}
			error.setDeviceConfiguration(DeviceConfig.get());

			error.setDeviceOS(Build.VERSION.RELEASE+ " " + Build.VERSION.SDK_INT);
			error.setDeviceUID(Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));

			error.setProjectID(this.getPackageName());

			ErrorLogger.newError(this, error);
			throw new RuntimeException();
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		// Rebuilds the screen on rotation so the dp sizes and image layout are recomputed for the
		// new orientation.
		this.onCreate(this.state);
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * Returning false lets the web view handle the event itself, for zooming and scrolling.
	 * Returning true consumes it. Only ACTION_UP can trigger a slide or show the panel.
	 */
	public boolean onTouch(View v, MotionEvent event)
	{
		try
		{
			boolean countinueAnimation = false;
			switch (event.getAction())
			{
			// Remembers where the finger went down. ACTION_UP measures swipe distance and tap
			// movement from these coordinates.
			case MotionEvent.ACTION_DOWN:
			
				lastTimeWasActionUp = false;
				
				/*handle pinches*/
				startPosX = event.getX();
				startPosY = event.getY();
				
				startXPointer1 = event.getX();
				startYPointer1 = event.getY();
				
				break;
				
			case MotionEvent.ACTION_MOVE:
				break;
				
			// Second-finger events are passed on to the web view for its built-in zoom. They only
			// mark the gesture as multi-touch.
			case MotionEvent.ACTION_POINTER_DOWN:
				
				lastTimeWasActionUp = false;
				
				/*handle zoom*/
				wasSecondFinger = true;
				
				return(countinueAnimation);
				
			case MotionEvent.ACTION_POINTER_2_DOWN :
				
				lastTimeWasActionUp = false;
				
				wasSecondFinger = true;
				
				return(countinueAnimation);
				
			case MotionEvent.ACTION_POINTER_1_UP:
			
				lastTimeWasActionUp = false;
				
				wasSecondFinger = true;
				
				return(countinueAnimation);
				
			case MotionEvent.ACTION_POINTER_2_UP :
				
				lastTimeWasActionUp = false;
				
				wasSecondFinger = true;
								
				return(countinueAnimation);
				
			case MotionEvent.ACTION_UP:				
			
				// The finger lifting at the end of a pinch must not count as a swipe or tap, so
				// the event just goes back to the web view.
				if (wasSecondFinger)
				{
					wasSecondFinger = false;
					
					lastTimeWasActionUp = true;
					
					return(countinueAnimation);
				}
				else
				{
					if (!lastTimeWasActionUp)
					{	
						/*Swipe right - Previous Image*/
						if (event.getX() - startPosX > this.metrix.widthPixels/2)
						{
							// The image only changes when the web view reports it is over-scrolled
							// to the left, so a zoomed image can still be panned. Either way the
							// event is consumed.
							if (webView.isOverScrollLeft())
							{
								handler.sendEmptyMessage(SLIDE_TO_RIGHT_START);
							}
							countinueAnimation = true;
							break;
						}
						
						/*Swipe left - Next Image*/
						if (startPosX - event.getX() > this.metrix.widthPixels/2)
						{
							if (webView.isOverScrollRight())
							{
								handler.sendEmptyMessage(SLIDE_TO_LEFT_START);
							}
							countinueAnimation = true;
							break;
						}
						
						/*Show/Hide Controls*/
						if (Math.abs(startPosX - event.getX()) < 10 && Math.abs(startPosY - event.getY()) < 10)
						{
							if (!(event.getY() >= (this.metrix.heightPixels - (65 * this.metrix.density))))
							{							
								// Only shows the panel when it is hidden. A tap on an already
								// visible panel neither hides it nor restarts its countdown.
								if (bottomPanel.getVisibility() == View.GONE || bottomPanel.getVisibility() == View.INVISIBLE)
								{
									this.showInfo();						
								}
								countinueAnimation = true;
							}
							break;
						}
						
						break;
					}
					else
					{
						return(true);
					}
				}
			
			// Any other action, such as a cancel, is consumed here.
			default:
				return(true);
			}
			// Reached only through the breaks in the ACTION_DOWN, ACTION_MOVE and single-finger
			// ACTION_UP branches.
			lastTimeWasActionUp = false;
			return(countinueAnimation);
		}
		catch (Exception e)
		{
			com.peldelin.u113412p212626.ErrorLogger.Error error = new com.peldelin.u113412p212626.ErrorLogger.Error();
			error.setDate(new Date(System.currentTimeMillis()));
			if(e.getMessage() != null)
			{
				error.setDescription("ImagesPlugin.onTouch() " + e.toString() + " " + e.getMessage());
			}
			else
			{
				error.setDescription("ImagesPlugin.onTouch() " + e.toString());
			}
			error.setDeviceConfiguration(DeviceConfig.get());

			error.setDeviceOS(Build.VERSION.RELEASE+ " " + Build.VERSION.SDK_INT);
			error.setDeviceUID(Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));

			error.setProjectID(this.getPackageName());

			ErrorLogger.newError(this, error);
			throw new RuntimeException();
		}
	}
		
	/**
	 * Return true if two fingers gesture is increasing
	 * or false if it is decreasing
	 */
	private boolean isIncrease()
	{
		try
		{
			boolean inc = false;
			/*Initial zoom*/	
			double c1 = Math.sqrt((Math.abs(startYPointer1 - startYPointer2) * Math.abs(startYPointer1 - startYPointer2)) + (Math.abs(startXPointer1 - startXPointer2) * Math.abs(startXPointer1 - startXPointer2))); 
			
			/*Final zoom*/
			double c2 = Math.sqrt((Math.abs(endYPointer1 - endYPointer2)* Math.abs(endYPointer1 - endYPointer2)) + (Math.abs(endXPointer1 - endXPointer2) * Math.abs(endXPointer1 - endXPointer2))); 
			
			if (c2 > c1)
			{
				inc = true;
				return(inc);
			}
			return(inc);
		}
		catch (Exception e)
		{
			com.peldelin.u113412p212626.ErrorLogger.Error error = new com.peldelin.u113412p212626.ErrorLogger.Error();
			error.setDate(new Date(System.currentTimeMillis()));
			if(e.getMessage() != null)
			{
				error.setDescription("ImagesPlugin.isIncrease() " + e.toString() + " " + e.getMessage());
			}
			else
			{
				error.setDescription("ImagesPlugin.isIncrease() " + e.toString());
			}
			error.setDeviceConfiguration(DeviceConfig.get());

			error.setDeviceOS(Build.VERSION.RELEASE+ " " + Build.VERSION.SDK_INT);
			error.setDeviceUID(Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));

			error.setProjectID(this.getPackageName());

			ErrorLogger.newError(this, error);
			throw new RuntimeException();
		}
	}
	/**
	 * Re-posts itself once per second while activeTime is above zero, then posts HIDE_INFO one
	 * second later. Starting at 4, it runs at 0, 1, 2, 3 and 4 seconds, and the panel hides at
	 * about 5 seconds.
	 */
	private void checkControlsState()
	{
		if (this.activeTime > 0)
		{
			this.activeTime --;
			handler.sendEmptyMessageDelayed(CHECK_CONTROLS_STATE, 1000);
		}
		else
		{
			handler.sendEmptyMessageDelayed(HIDE_INFO, 1000);			
		}
	}	
	private void hideInfo()
	{
		bottomPanel.setVisibility(View.INVISIBLE);	
	}	
	/**
	 * Show images description according to settings
	 */
	private void showInfo()
	{		
		try
		{
			if (items.get(position).getTitle(30).length() == 0 && items.get(position).getDescription().length() == 0)
				bottomPanel.setVisibility(View.INVISIBLE);
			else
			{
				// The info button only opens the description, so it is hidden when there is no
				// description.
				if (items.get(position).getDescription().length() == 0 )
					infoButton.setVisibility(View.INVISIBLE);
				else
					this.infoButton.setVisibility(View.VISIBLE);
				
				bottomPanel.setVisibility(View.VISIBLE);
			}
			
			this.activeTime = 4;
			
			// Pending countdown and hide messages are removed first. Otherwise repeated taps would
			// start parallel countdowns and hide the panel early.
			handler.removeMessages(CHECK_CONTROLS_STATE);
			handler.removeMessages(HIDE_INFO);
			checkControlsState();
		}
		catch (Exception e)
		{
			com.peldelin.u113412p212626.ErrorLogger.Error error = new com.peldelin.u113412p212626.ErrorLogger.Error();
			error.setDate(new Date(System.currentTimeMillis()));
			if(e.getMessage() != null)
			{
				error.setDescription("ImagesPlugin.showInfo() " + e.toString() + " " + e.getMessage());
			}
			else
			{
				error.setDescription("ImagesPlugin.showInfo() " + e.toString());
			}
			error.setDeviceConfiguration(DeviceConfig.get());

			error.setDeviceOS(Build.VERSION.RELEASE+ " " + Build.VERSION.SDK_INT);
			error.setDeviceUID(Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));

			error.setProjectID(this.getPackageName());

			ErrorLogger.newError(this, error);
			throw new RuntimeException();
		}
	}	
	/**
	 * Will store current position in images array
	 */
	private void storePosition()
	{
		// Keeps the index in the session so create() can restore it when the screen is rebuilt
		// after a slide.
		setSession(new Integer(position));
	}	
	
	/**
	 * Renders the current item and then shows its info panel. The panel is hidden first so stale
	 * info from the previous image is not shown while the page loads.
	 */
	private void showImage() 
	{
		try
		{
			hideInfo();
			
			// Window title counts from one: index 2 of 10 items shows "3 from 10".
			setTitle((position+1) + " from " + items.size());
			
			imageTitle.setText(items.get(position).getTitle(50));
			imageDescription.setText(items.get(position).getDescription());	
									
			/*Will show image*/
			if (items.get(position).getPath().length() > 0)
			{
				try
				{	
					/*Get original image*/
					Bitmap srcImg = BitmapFactory.decodeFile(items.get(position).getPath());
					
					/**
					 * Display size - banners (if any) - top bar - bottom bar 
					 */
					float h1 = this.displayHeigh - 56;
					if (hasAdView())
						h1 -= 50;
					
					float h2 = srcImg.getHeight();
					float H = h1/h2;
					
					float w1 = this.displayWidth - 6;		
					float w2 = srcImg.getWidth();
					// W scales the image to the display width minus 6. For a 360×640 dp display
					// and a 1200×800 image, W = 354/1200 = 0.295.
					float W = w1/w2;
					
					boolean byWidth = false;
					
					// Width fitting is chosen when the scaled height fits in the height minus 56.
					// In the example, 800 × 0.295 = 236 ≤ 584. A 600×2000 image gives 1180 > 584,
					// so it is fitted to height instead.
					if ((this.displayHeigh - 56) >= srcImg.getHeight() * W)
						byWidth = true;
					
					StringBuilder html = new StringBuilder();
					html.append("<html><head></head><body bottommargin=\"0\" leftmargin=\"0\" rightmargin=\"0\" ");
					
					if (byWidth)
					{
						html.append("topmargin=\"");
						// Centres a width-fitted image vertically. In the example, 584/2 − 236/2 =
						// 174.
						html.append(((this.displayHeigh - 56)/2) - ((srcImg.getHeight() * W)/2));
						html.append("\" ");
					}
					else
					{
						html.append("topmargin=\"0\" ");
					}
					
					Intent currentIntent = getIntent();	
					Bundle store = currentIntent.getExtras();
					int clr = store.getInt("backgroundColor");
					// Matches the web view background to the gallery background read from the same
					// extra in create().
					webView.setBackgroundColor(clr);
					
					html.append("\">");
					
					html.append("<table align=\"center\"><tr><td>");
						html.append("<img src=\"file://");
						html.append(items.get(position).getPath());
						html.append("\" ");
						if (byWidth)
						{
							html.append("width=\"");
							html.append((this.displayWidth - 6));
							html.append("\" ");
							html.append("/>");
						}
						else
						{
							html.append("height=\"");
							html.append((this.displayHeigh - 56));
							html.append("\" ");
							html.append("/>");
						}
					
					html.append("</td></tr></table>");
					
					html.append("</body></html>");		
					
					webView.getSettings().setAllowFileAccess(true);
					webView.getSettings().setBuiltInZoomControls(true);
					
					webView.loadDataWithBaseURL("", html.toString(), "text/html", "utf-8", "");	
						
					webView.refreshPlugins(true);	
				}
				catch (Exception e)
				{								
					Log.w("ImageDetails -->", "Error showing image "+e);
				}
			}
			// Drops the fill-after offset left by a slide so the new image appears in place. This
			// runs even if rendering failed.
			webView.clearAnimation();
			showInfo();
		}
		catch (Exception e)
		{
			com.peldelin.u113412p212626.ErrorLogger.Error error = new com.peldelin.u113412p212626.ErrorLogger.Error();
			error.setDate(new Date(System.currentTimeMillis()));
			if(e.getMessage() != null)
			{
				error.setDescription("ImagesPlugin.showImage() " + e.toString() + " " + e.getMessage());
			}
			else
			{
				error.setDescription("ImagesPlugin.showImage() " + e.toString());
			}
			error.setDeviceConfiguration(DeviceConfig.get());

			error.setDeviceOS(Build.VERSION.RELEASE+ " " + Build.VERSION.SDK_INT);
			error.setDeviceUID(Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));

			error.setProjectID(this.getPackageName());

			ErrorLogger.newError(this, error);
			throw new RuntimeException();
		}
	}
	/**
	 * Translates the web view horizontally by pos pixels over 500 ms at constant speed. Fill-after
	 * keeps it shifted until SLIDE_COMPLETE rebuilds the screen.
	 */
	private void slideImage(int pos)
	{
		try
		{
			TranslateAnimation slideToRight = new TranslateAnimation(0, pos, 0, 0);
			slideToRight.setFillAfter(true);
			slideToRight.setInterpolator(new LinearInterpolator());		
			slideToRight.setDuration(500);		
			slideToRight.setAnimationListener(new TranslateAnimation.AnimationListener()
			{
				public void onAnimationEnd(Animation animation)
				{
					handler.sendEmptyMessage(SLIDE_COMPLETE);
				}
	
				public void onAnimationRepeat(Animation animation)
				{					
				}
	
				public void onAnimationStart(Animation animation)
				{				
				}		
			});		
			webView.startAnimation(slideToRight);
		}
		catch (Exception e)
		{
			com.peldelin.u113412p212626.ErrorLogger.Error error = new com.peldelin.u113412p212626.ErrorLogger.Error();
			error.setDate(new Date(System.currentTimeMillis()));
			if(e.getMessage() != null)
			{
				error.setDescription("ImagesPlugin.slideImage() " + e.toString() + " " + e.getMessage());
			}
			else
			{
				error.setDescription("ImagesPlugin.slideImage() " + e.toString());
			}
			error.setDeviceConfiguration(DeviceConfig.get());

			error.setDeviceOS(Build.VERSION.RELEASE+ " " + Build.VERSION.SDK_INT);
			error.setDeviceUID(Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));

			error.setProjectID(this.getPackageName());

			ErrorLogger.newError(this, error);
			throw new RuntimeException();
		}
	}
	/**
	 * Toggles the description panel. Each opening also posts a hide 10 seconds later.
	 */
	private void showDescription()
	{
		if (layoutDescription.getVisibility() == View.VISIBLE)
		{
			layoutDescription.setVisibility(View.INVISIBLE);
		}
		else
		{
			layoutDescription.setVisibility(View.VISIBLE);
			handler.sendEmptyMessageDelayed(HIDE_DESCRIPTION, 10000);
		}
	}
	
	private void hideDescription()
	{
		layoutDescription.setVisibility(View.INVISIBLE);
	}
	private Bitmap decodeImageFile(String imagePath)
	{
		Bitmap bitmap = null;
		try
		{
			File f = new File(imagePath);

		    //Decode image size
		    BitmapFactory.Options o = new BitmapFactory.Options();
		    o.inJustDecodeBounds = true;
		    BitmapFactory.decodeStream(new FileInputStream(f),null,o);
		
		    //Find the correct scale value. It should be the power of 2.
		    int width_tmp=o.outWidth, height_tmp=o.outHeight;
		  
		    int scale=1;
		    
		    while(true)
		    {
		        if(width_tmp/2 < this.imageWidth || height_tmp/2 < this.imageHeight)
		            break;
		        width_tmp/=2;
		        height_tmp/=2;
		        scale*=2;
		    }

		    //Decode with inSampleSize
		    BitmapFactory.Options o2 = new BitmapFactory.Options();
		    o2.inSampleSize = scale;
		    bitmap = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
		}
		catch (Exception e)
		{
			
		}
	    return(bitmap);
	}
	/**
	 * Asks for confirmation before saving. The dialog cannot be dismissed with back, so the user
	 * must choose Yes or No, and only Yes posts SAVE_IMAGE.
	 */
	private void showSaveImageDialog()
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you sure you want to save current image?");
		    builder.setCancelable(false);
		    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		    {
		    	@Override
		    	public void onClick(DialogInterface dialog, int id)
		    	{
		    		handler.sendEmptyMessage(SAVE_IMAGE);
		    	}
		    }).setNegativeButton("No", new DialogInterface.OnClickListener() 
		    {
				@Override
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.cancel();
				}
			});		    
		    AlertDialog alert = builder.create();
		    alert.show();
		}
		catch (Exception e)
		{
			com.peldelin.u113412p212626.ErrorLogger.Error error = new com.peldelin.u113412p212626.ErrorLogger.Error();
			error.setDate(new Date(System.currentTimeMillis()));
			if(e.getMessage() != null)
			{
				error.setDescription("ImagesPlugin.showSaveImageDialog() " + e.toString() + " " + e.getMessage());
			}
			else
			{
				error.setDescription("ImagesPlugin.showSaveImageDialog() " + e.toString());
			}
			error.setDeviceConfiguration(DeviceConfig.get());

			error.setDeviceOS(Build.VERSION.RELEASE+ " " + Build.VERSION.SDK_INT);
			error.setDeviceUID(Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));

			error.setProjectID(this.getPackageName());

			ErrorLogger.newError(this, error);
			throw new RuntimeException();
		}
	}
	/**
	 * Copies the current image to external storage by decoding it and re-encoding it as PNG,
	 * whatever its original format.
	 */
	private void saveImage()
	{
		try
		{
			if (items.get(position).getPath().length() != 0)
			{	
				// Target folder is "images/<app name>" under the external storage root. It needs
				// widget from the extras, and a null widget reaches the outer catch.
				String galleryPath = Environment.getExternalStorageDirectory() + "/images/" + widget.getAppName();
				
				File gallery = new File(galleryPath);
				if (!gallery.exists())
					gallery.mkdirs();	
				
				// The exists check repeats after mkdirs, so the save is skipped silently if the
				// folder could not be created.
				if (gallery.exists())
				{
					// A timestamp down to seconds names the file, with hyphens instead of colons.
					// Two saves within the same second target the same name, and FileOutputStream
					// replaces the earlier file.
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.ENGLISH);
					File srcFile = new File(items.get(position).getPath());
					File dstFile = new File(galleryPath + "/" + "image " + simpleDateFormat.format(new Date()) + ".png");
														
					try
					{
						FileInputStream streamIn = new FileInputStream(srcFile);					 
						Bitmap bitmap = BitmapFactory.decodeStream(streamIn, null, null);
						streamIn.close();
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dstFile));
						try
						{
							// PNG is lossless, so the quality argument 0 does not reduce quality.
							bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos); 
							
							bos.flush();
						}
						finally
						{
							// Closes the output stream even when compressing fails.
							bos.close();						
						}
					}
					catch (Exception e)
					{
						Log.w("ImageDetails -->", "Error copying image "+e);
					}
				}
			}
		}
		catch (Exception e)
		{
			com.peldelin.u113412p212626.ErrorLogger.Error error = new com.peldelin.u113412p212626.ErrorLogger.Error();
			error.setDate(new Date(System.currentTimeMillis()));
			if(e.getMessage() != null)
			{
				error.setDescription("ImagesPlugin.saveImage() " + e.toString() + " " + e.getMessage());
			}
			else
			{
				error.setDescription("ImagesPlugin.saveImage() " + e.toString());
			}
			error.setDeviceConfiguration(DeviceConfig.get());

			error.setDeviceOS(Build.VERSION.RELEASE+ " " + Build.VERSION.SDK_INT);
			error.setDeviceUID(Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));

			error.setProjectID(this.getPackageName());

			ErrorLogger.newError(this, error);
			throw new RuntimeException();
		}
	}
	
}
