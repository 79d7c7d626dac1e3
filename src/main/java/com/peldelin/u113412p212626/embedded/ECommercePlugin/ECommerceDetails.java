/*
 * Shows one store item and runs its purchase through the PayPal library. create() fills the screen
 * from the intent extras, loads saved buyer data and starts a thread that initializes the library;
 * the handler h then reveals the buy button. A click opens the buyer form, or starts a download
 * for a digital item already paid for. A valid form posts AFTER_SHIPPING, which saves the data and
 * posts BUY to launch checkout. onActivityResult reads the static payment flags, marks paid
 * digital items with an empty cache file and posts SEND_MAIL. Network and file work runs on worker
 * threads that report back only through messages to h.
 */
package com.peldelin.u113412p212626.embedded.ECommercePlugin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.peldelin.u113412p212626.AppBuilderModule;
import com.peldelin.u113412p212626.ErrorLogger.DeviceConfig;
import com.peldelin.u113412p212626.ErrorLogger.ErrorLogger;
import com.peldelin.u113412p212626.R;
import com.peldelin.u113412p212626.Widget;
import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceData;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * One OnClickListener serves the single buy/download button, and onClick branches on the item kind
 * and on paymentSuccess.
 */
public class ECommerceDetails
        extends AppBuilderModule
        implements View.OnClickListener{
    
    /**Payment transactions result codes.
     */
    private static final int PAYPAL_RESULT_CODE = 1000000;
    /**
     * The payment codes double as handler message codes, so their values must stay distinct from
     * the message constants (0–6 and 10–15) that share the same switch.
     */
    static final int PAYMENT_SUCCESS = 7;
    /**
     * The flags are static, so they outlive any one screen instance; create() and buy() reset all
     * three, and create() then sets paymentSuccess when the purchase marker file exists.
     */
    static boolean paymentSuccess = false;
    static final int PAYMENT_FAILED = 8;
    static boolean paymentFailed = false;
    static final int PAYMENT_CANCELED = 9;
    static boolean paymentCanceled = false;
    
    /**Sent by messages.
     */
    private static final int NEED_INTERNET_CONNECTION = 0;
    private static final int INITIALIZATION_FAILED = 1;
    private static final int BUY = 2;
    private static final int CANT_START_BROWSER = 3;
    private static final int PAYPAL_INITIALIZATION_SUCCESS = 4;
    private static final int PAYPAL_INITIALIZATION_FAILED = 5;
    private static final int AFTER_SHIPPING = 6;
    
    private static final int DOWNLOAD = 10;
    
    private static final int HIDE_PROGRESS_DIALOG = 11;
    
    /**Compleat download process and dissmiss progress dialog.
     */
    private static final int DOWNLOAD_COMPLETE = 12;
    
    /**
     * Sent by the form's submit listener whenever a required field is empty; the listener returns
     * without dismissing the dialog.
     */
    private static final int SHIPPING_FIELDS_REQUIRED = 13;
    
    /** Sent email message.
     */
    private static final int SEND_MAIL = 14;
    
    /**
     * Posted by the download thread on a bad HTTP status, an I/O error or any other exception; the
     * handler dismisses the progress dialog and shows a toast.
     */
    private static final int DOWNLOAD_FAILED = 15;
    
    /** URL to send email.
     */
    private String BASE_URL_MAIL = "http://mailer.example/ecommerce/mailer.php";
    
    /**
     * PayPal server environment.
     */
    private static int server = 1;
    
    /**
     * Used only when no PayPal instance exists yet; see initLibrary().
     */
    private static String appID = "YOUR_PAYPAL_APP_ID";
    
    /** Max width of the thumbnails
     */
    private int imageWidth = 140;
    
    /** Max height of the thumbnails
     */
    private int imageHeight = 140;
    
    
    /** PayPal business account.
     */
    private String business = "";
    
    
    /** Shipping dialog data.
     */
    private String shippingEmail = "";
    private String shippingAddress1 = "";
    private String shippingAddress2 = "";
    private String shippingCity = "";
    private String shippingCode = "";
    /**
     * Tax amount alone, price × tax% rounded to two places in create(); simplePayment() and
     * sendMail() read it, so it stays null if create() throws before that step.
     */
    private BigDecimal taxValue;
    
    
    /** Cache path.
     */
    private String cachePath = "";
    
    /** Countries list for shipping dialog.
     */
    private String[] countriesS = null;
    /**
     * Rebuilt from countriesS each time the form opens.
     */
    private ArrayList<String> countries = new ArrayList<String>();
    
    /**
     * Loaded from shipping.dat in create(), replaced on every press of the form's submit button,
     * persisted by saveShipping() and read field by field by sendMail(), which needs it non-null.
     */
    private ShippingInfo shippingInfo = null;
    
    /** Current item.
     */
    private ECommerceItem item = null;
    
    /** This module widget data.
     */
    private Widget widget = null;
    
    /** Details widgets.
     */
    private ImageView  productIcon 			= null;
    private TextView   productName 			= null;
    private TextView   productDescription 	= null;
    private TextView   productPrice 		= null;
    private Button 	   productBuyBtn 		= null;
    private LinearLayout buttonsLayout 		= null;
    private CheckoutButton buyButton 		= null;
    
    /** Shipping dialog widgets.
     */
    private EditText shippingEmailEditText = null;
    private EditText shippingAddress1EditText = null;
    private EditText shippingAddress2EditText = null;
    private EditText shippingCityEditText = null;
    private EditText shippingCodeEditText = null;
    
    /** Shipping dialog button.
     */
    private Button shippingButton = null;
    /**
     * Kept in a field so the submit listener, created before the dialog exists, can dismiss it
     * after a valid submit.
     */
    private AlertDialog shippingDialog = null;
    /**
     * Shown by download() and dismissed through hideProgressDialog() when the download thread
     * reports completion or failure.
     */
    private ProgressDialog progressDialog = null;
    
    /** Handles interthreads communication. (GUI - Data initialization thread)
     */
    private Handler h = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch(msg.what)
            {
                case NEED_INTERNET_CONNECTION:
                    Toast.makeText(ECommerceDetails.this, 
                    "You've got to have Internet connection in order to make purchases.", Toast.LENGTH_LONG).show();
                    break;
                    
                // Shows the toast, then closes the screen five seconds later through a delayed
                // runnable on a fresh handler.
                case INITIALIZATION_FAILED:
                    Toast.makeText(ECommerceDetails.this, 
                    "Cannot initialize ECommerce plugin.", Toast.LENGTH_LONG).show();
                    
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ECommerceDetails.this.finish();
                        }
                    }, 5000);
                    break;
                case BUY:
                    buy();
                    break;
                case CANT_START_BROWSER:
                    Toast.makeText(
                    		ECommerceDetails.this, 
                    		"This PayPal link is not valid.",
                    		Toast.LENGTH_LONG).show();
                    break;
                case PAYPAL_INITIALIZATION_SUCCESS:
                    showBuyButton();
                    break;
                case PAYPAL_INITIALIZATION_FAILED:
                    Toast.makeText(
                    		ECommerceDetails.this, 
                    		"Cannot initialize paypal function.",
                    		Toast.LENGTH_LONG).show();
                    break;
                // The data is saved before BUY is queued; BUY goes to the back of the queue, so
                // checkout starts on a later pass of the loop.
                case AFTER_SHIPPING:{
                	saveShipping();
                    sendEmptyMessage(BUY);
                }break;
                
                case PAYMENT_SUCCESS:{
                	paymentSuccess();
                }break;
                
                case PAYMENT_FAILED:{
                	paymentFailed();
                }break;
                
                case PAYMENT_CANCELED:{
                	paymentCanceled();
                }break;
                case DOWNLOAD:{
                	download();
                }break;
                // Dismisses the dialog before announcing that the file is in the downloads folder.
                case DOWNLOAD_COMPLETE:{
                	hideProgressDialog();
                	Toast.makeText(ECommerceDetails.this, 
                			"Your file was saved to downloads", Toast.LENGTH_LONG).show();
                }break;
                case HIDE_PROGRESS_DIALOG:{
                	hideProgressDialog();
                }break;
                case DOWNLOAD_FAILED:{
                	hideProgressDialog();
                	Toast.makeText(ECommerceDetails.this, 
                			"Cannot download the file.", Toast.LENGTH_LONG).show();
                }break;
                case SHIPPING_FIELDS_REQUIRED:{
                	Toast.makeText(ECommerceDetails.this, 
    						"Requred fields: Name, Email, Address line 1, City, Code.", 
    						Toast.LENGTH_LONG).show();
                }break;
                case SEND_MAIL:{
                	// sendMail() makes a blocking HTTP request, so it gets its own thread; the
                	// result is only logged and never reported back to h.
                	new Thread(){ // no network on the main thread
                		@Override
                		public void run() {
                			sendMail();
                		}
                	}.start();
                }break;
            }
        }
    };

    @Override
    public void create(){
    	try{
    	paymentSuccess = false;
    	paymentFailed = false;
    	paymentCanceled = false;
    	// Initialize paypal library
    	Thread libraryInitializationThread = new Thread(){
    		@Override
    		public void run() {
    			// Library initialization. User can browse ecommerce only with Internet connection.
    			initLibrary();
    			// Check if service available.
    			if(PayPal.getInstance().isLibraryInitialized())
    				h.sendEmptyMessage(PAYPAL_INITIALIZATION_SUCCESS);
    			else
    				h.sendEmptyMessage(PAYPAL_INITIALIZATION_FAILED);
    			
    		}
    	};
    	libraryInitializationThread.start();
        /** Seting title of module
         */
        setTitle("E Commerce");
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.ecommerce_details); // set plugin design
        
        buttonsLayout = (LinearLayout) findViewById(R.id.ecommerce_button_layout);
        
        
        /** Retrieving data from intents
         */
        Intent i = getIntent();
        Bundle store = i.getExtras();
        // get data from intent
        item = (ECommerceItem) store.getSerializable("item");
        widget = (Widget) store.getSerializable("widget");
        business = store.getString("business");
        
        // On a missing extra the method returns early, so every view field stays null;
        // showBuyButton() checks for that case.
        if(item == null || widget == null) {
            h.sendEmptyMessage(INITIALIZATION_FAILED);
            return;
        }
        if(widget.getTitle().length()!=0)
	    	setTitle(widget.getTitle());// set title
        
        // Aquire caching dir
        cachePath = widget.getCachePath()+"/ecom-"+widget.getOrder();
        // Check if file with cache name exists!
        File cacheFile = new File(cachePath, md5(item.getProductName()));
        if(cacheFile.exists()){
        	// This item+file was bought previously
        	// Show download button
        	paymentSuccess = true;
        }
        
        // Check if we have file with buyer information (shipping info)
        File cacheShipping = new File(cachePath, "shipping.dat");
        // Buyer data from an earlier form is deserialized so the form can be prefilled; on an
        // IOException shippingInfo stays null and the form opens empty.
        if(cacheShipping.exists()){
        	// we have info
        	try{
	        	FileInputStream fis = new FileInputStream(cacheShipping);
	        	try{
	            	ObjectInputStream ois = new ObjectInputStream(fis);
	            	shippingInfo = (ShippingInfo) ois.readObject();
	            	ois.close();
	        	}finally{
	            	fis.close();
	        	}
        	}
        	catch(IOException ex){
        		Log.d("", "");
        	}
        }
        
        
        /** Getting info widgets.
         */
        productIcon = (ImageView) findViewById(R.id.ecommerce_details_image);
        if (productIcon != null) {
            // An empty icon cache path selects the placeholder image; if decoding fails the view
            // keeps whatever the layout set.
            if (this.item.getIconCache().length() != 0) {// if thumbnail exists
                Bitmap bmp = null;
                try {
                    bmp = decodeImageFile(this.item.getIconCache());
                } catch (Exception e) {
                    Log.w("NEWS ADAPTER", e);
                }
                if (bmp != null) {
                    productIcon.setImageBitmap(bmp);
                }
            } else {
                productIcon.setImageResource(R.drawable.no_image);
            }
        }
        
        productName = (TextView) findViewById(R.id.ecommerce_details_name);
        if (productName != null) {
            productName.setText(item.getProductName());
        }

        productDescription = (TextView) findViewById(R.id.ecommerce_details_description);
        if (productDescription != null) {
            productDescription.setText(item.getProductDescription());
        }

        productPrice = (TextView) findViewById(R.id.ecommerce_details_price);
        if (productPrice != null) {
            productPrice.setText("$" + item.getPrice());
        }

        productBuyBtn = (Button) findViewById(R.id.ecommerce_details_buybtn);
        if (productBuyBtn != null) {
            productBuyBtn.setOnClickListener(this);
        }
        
        // The button starts hidden and becomes visible once PayPal initializes, or right away with
        // a Download label when the marker file showed an earlier purchase.
        productBuyBtn.setVisibility(View.INVISIBLE);
        if(paymentSuccess){
        	productBuyBtn.setText("Download");
        	productBuyBtn.setVisibility(View.VISIBLE);
        }
        
        // Processing price with tax
        float tmpPrice = Float.parseFloat(item.getPrice());
        float tmpTax = Float.parseFloat(item.getTax())/100;
        
        // ROUND_HALF_DOWN moves an exact half toward zero, so 0.125 would become 0.12; the float
        // product is rarely an exact tie in binary.
        taxValue = new BigDecimal(tmpPrice*tmpTax).setScale(2, BigDecimal.ROUND_HALF_DOWN);
        
        if (productPrice != null) {
        	// Replaces the text set from the plain price above with the tax-inclusive total.
        	BigDecimal price = new BigDecimal((1+tmpTax)*tmpPrice).setScale(2, BigDecimal.ROUND_HALF_DOWN);
            productPrice.setText("$" + price );
        }
        }catch(Exception ex){
        	logError("ECommerceDetails.create()", ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      if(requestCode == PAYPAL_RESULT_CODE){
    	  // A paid digital item gets its marker file, so the next create() shows Download without
    	  // a new payment.
    	  if(item.isDigital() && paymentSuccess){
    		  productBuyBtn.setText("Download");
    		  // Create file in cache dir with same name as product +!
    		  // OK. We will save it!
    		  File cacheDir = new File(cachePath);
        	  // The cache folder may not exist yet when the first purchase is made.
        	  cacheDir.mkdirs();
        	  File cacheFile = new File(cacheDir, md5(item.getProductName()));
        	  if(!cacheFile.exists()){
        		  try{
        			  cacheFile.createNewFile();
        		  }catch(IOException ex){
        			  logError("ECommerceDetails.onActivityResult()", ex);
        		  }
        	  }
    	  }
    	  // The flags are checked on their own, not as one chain, so more than one toast would
    	  // show if more than one flag were set.
    	  if(paymentSuccess){
    		  h.sendEmptyMessage(SEND_MAIL);
    		  Toast.makeText(ECommerceDetails.this, 
  						"The payment completed successfully", Toast.LENGTH_LONG).show();
    	  }
    	  if(paymentFailed){
    		  Toast.makeText(ECommerceDetails.this, 
						"The payment failed", Toast.LENGTH_LONG).show();
    	  }
    	  if(paymentCanceled){
    		  Toast.makeText(ECommerceDetails.this, 
						"The payment was canceled", Toast.LENGTH_LONG).show();
    	  }
      }
    }
    
    /** Resizes and crops the image to a square thumbnail.
     * 
     * @param path2file path to the image file
     * @return scaled bitmap
     */
    private Bitmap decodeImageFile(String path2file){
        // The image is read twice: once for its bounds only and once with a power-of-two sample
        // size. The result is then cropped to a centered square and scaled. For example, a
        // 1000×600 image halves to 250×150 (scale 4). It is cropped at x=50 to 150×150 and scaled
        // by 136/150 to a 136-pixel square.
        try {

            File webfile = new File(path2file);
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream in = new FileInputStream(webfile);
            BitmapFactory.decodeStream(in, null, o);
            in.close();

            int width = o.outWidth;
            int height = o.outHeight;
            int scale = 1;
            // Halving stops before either side would fall below the thumbnail limit, so the
            // decoded image is never smaller than 140×140 when the source is not.
            while (width / 2 >= imageWidth && height / 2 >= imageHeight) {
                width /= 2;
                height /= 2;
                scale *= 2;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            in = new FileInputStream(webfile);
            Bitmap splash = BitmapFactory.decodeStream(in, null, o2);
            in.close();

            int x, y, w, h;

            if (width > height) {
                x = (width - height) / 2;
                y = 0;
                w = height;
                h = height;
            } else {
                x = 0;
                y = (height - width) / 2;
                w = width;
                h = width;
            }

            // Leaves a 4-pixel margin, so the thumbnail side is 136 pixels.
            float scaleWidth = ((float) imageWidth - 4) / w;
            float scaleHeight = ((float) imageHeight - 4) / h;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);

            return Bitmap.createBitmap(splash, x, y, w, h, matrix, true);
        } catch (Exception e) {
        	logError("ECommerceDetails.decodeImageFile()", e);
            return null;
        }
    }
    
    /** Make payment with PayPal
     */
    private void buy(){
    	try{
    	paymentSuccess = false;
    	paymentFailed = false;
    	paymentCanceled = false;
    	// Simple one-time payment
        PayPalPayment newPayment = simplePayment();
        Intent checkoutIntent = PayPal.getInstance().checkout(newPayment, ECommerceDetails.this, 
                new ECommercePaypalResultDelegate());
        this.startActivityForResult(checkoutIntent, PAYPAL_RESULT_CODE);
    	}catch(Exception ex){
    		logError("ECommerceDetails.buy()", ex);
    	}
    } 
    
    /**
     * The progress dialog is created on the UI thread and the HTTP work runs on a new thread.
     * Every path of that thread posts either DOWNLOAD_COMPLETE or DOWNLOAD_FAILED, and both
     * dismiss the dialog.
     */
    private void download(){
    	try{
    	progressDialog = ProgressDialog.show(this, "", "Downloading...");
    	new Thread(){
    		
    		@Override
			public void run() {
				
    			try{
    	    		
    				HttpClient httpclient = new DefaultHttpClient();
    		        HttpResponse response = httpclient.execute(new HttpGet(item.getLink()));
    		        // Any status of 300 or above, redirects included, is turned into an
    		        // IOException and so into DOWNLOAD_FAILED.
    		        if(response.getStatusLine().getStatusCode() >= 300)
    		        	throw new IOException(response.getStatusLine().toString());
    		        HttpEntity entity = response.getEntity();
    		        File downloadPath = new File(Environment.getExternalStorageDirectory() + "/downloads");
    		        // The file name is taken from the last "/" onward, for example
    		        // ".../files/book.pdf" gives "book.pdf" under the downloads folder. A link
    		        // with no "/" makes substring(-1) throw, which the generic catch logs and
    		        // reports as failed.
    		        File download = new File(downloadPath, 
    		        		item.getLink().substring(item.getLink().lastIndexOf("/")));
    		        
    		        // An earlier copy is deleted so the new download replaces it.
    		        if(download.exists()) 
    		        	download.delete();
    		        downloadPath.mkdirs();
    		        download.createNewFile();
    		        FileOutputStream out = new FileOutputStream(download);
    		        try{
    		        	entity.writeTo(out);
    		        }finally{
    		        	out.close();
    		        }
    		        Log.d("", "");
    		        
    			}catch(IOException ex){
    				Log.d("", "");
    				h.sendEmptyMessage(DOWNLOAD_FAILED);
    				return;
    			}catch(Exception ex){
    				logError("ECommerceDetails.download()", ex);
    				h.sendEmptyMessage(DOWNLOAD_FAILED);
    				return;
    			}
    	        // Reached only when no exception was thrown above.
    	        h.sendEmptyMessage(DOWNLOAD_COMPLETE);
			}
    	}.start();
        
    	}catch(Exception ex){
    		logError("ECommerceDetails.download()", ex);
    	}
    }
    
    
    private void paymentSuccess(){
    	try{
    		
    		if(item.isDigital()){
    			
    		}
    		else{
    			
    		}
    	}catch(Exception ex){
    		logError("ECommerceDetails.paymentSuccess", ex);
    	}
    }
    
    private void paymentFailed(){
    	
    }
    
    private void paymentCanceled(){
    	
    }
    
    /** Initialize PayPal payment functionality
     */
    private void initLibrary(){
    	
    	try{
    		PayPal pp = PayPal.getInstance();
    		if (pp == null) {  // Test for an existing instance and if its not there, make it.
    			pp = PayPal.initWithAppID(this, appID, server);
    			pp.setLanguage("en_US"); // Sets the language for the library.
    			pp.setFeesPayer(0); 
    			pp.setShippingEnabled(true);
    			pp.setDynamicAmountCalculationEnabled(false);
    		}
    	}catch(Exception ex){
    		logError("ECommerceDetails.initLibrary()", ex);
    	}
    }

    /**
     * Runs on the UI thread through PAYPAL_INITIALIZATION_SUCCESS. For an item already bought, the
     * button is already visible with the Download label.
     */
    private void showBuyButton() {
      	if (productBuyBtn != null) // not there when create() stopped early
      		productBuyBtn.setVisibility(View.VISIBLE);
    }

    /** Sending mail to seller and buyer about successful purchasing.
     */
    private void sendMail() {
    	HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(BASE_URL_MAIL);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("app_name", 
        		getResources().getString(R.string.app_name)));
        // Item info
        nameValuePairs.add(new BasicNameValuePair("item_name", item.getProductName()));
        nameValuePairs.add(new BasicNameValuePair("item_price", item.getPrice()));
        nameValuePairs.add(new BasicNameValuePair("item_tax", taxValue.toPlainString()));
        
        // The item type is sent as "2" for digital items and "1" for all others.
        if(item.isDigital())
        	nameValuePairs.add(new BasicNameValuePair("item_type", "2"));
        else
        	nameValuePairs.add(new BasicNameValuePair("item_type", "1"));
        // Customer info
        nameValuePairs.add(new BasicNameValuePair("customer_name", shippingInfo.name));
        nameValuePairs.add(new BasicNameValuePair("customer_email", shippingInfo.email));
        // Shipping info
        nameValuePairs.add(new BasicNameValuePair("shipping_address", 
        		shippingInfo.address1+" "+shippingInfo.address2));
        nameValuePairs.add(new BasicNameValuePair("shipping_city", shippingInfo.city));
        nameValuePairs.add(new BasicNameValuePair("shipping_state", shippingInfo.state));
        nameValuePairs.add(new BasicNameValuePair("shipping_country", shippingInfo.country));
        nameValuePairs.add(new BasicNameValuePair("shipping_zip", shippingInfo.code));
        // Billing info
        nameValuePairs.add(new BasicNameValuePair("billing_address", 
        		shippingInfo.billing_address));
        nameValuePairs.add(new BasicNameValuePair("billing_city", shippingInfo.billing_city));
        nameValuePairs.add(new BasicNameValuePair("billing_state", shippingInfo.billing_state));
        nameValuePairs.add(new BasicNameValuePair("billing_country", shippingInfo.billing_country));
        nameValuePairs.add(new BasicNameValuePair("billing_zip", shippingInfo.billing_code));
        // Seller email
        nameValuePairs.add(new BasicNameValuePair("seller_email", business));
        
        // If encoding fails, the error is only logged and the request is still sent, without a
        // body.
        try {
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        } catch (UnsupportedEncodingException ex) {
            Log.e("", "");
        }

        // Create a response handler
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        try {
            // BasicResponseHandler throws an HttpResponseException, an IOException, for statuses
            // of 300 or above, so such replies reach logError() too.
            httpclient.execute(httppost, responseHandler);
            Log.d("", "");
        } catch (IOException ex) {
            logError("ECommerceDetails.sendMail()", ex);
        }
    }
    
    /** Save shipping info to cache
     */
    private void saveShipping(){
    	try{
	    	File cacheDir = new File(cachePath);
	    	cacheDir.mkdirs();
	    	File shippingFile = new File(cacheDir, "shipping.dat");
	    	if(shippingFile.exists())
	    		shippingFile.delete();
	    	shippingFile.createNewFile();
	    	
	    		FileOutputStream fos = new FileOutputStream(shippingFile);
	    		try{
			        ObjectOutputStream oos = new ObjectOutputStream(fos);
			        oos.writeObject(shippingInfo);
			        oos.close();
	    		}finally{
			        fos.close();
	    		}
    	}catch(IOException ex){
    		logError("ECommercePlugin.saveShipping", ex);
    	}catch(Exception ex){
    		logError("ECommercePlugin.saveShipping", ex);
    	}
    }
    
    /**
     * The form is built fresh each time and prefilled from shippingInfo. The country spinners are
     * not prefilled and start at the first entry of the countries array. The shipping part is
     * hidden for digital items, and the validation below skips it for them.
     */
    private void showShippingDialog(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Shipping form");
        
        countriesS = getResources().getStringArray(R.array.countries);
        countries = new ArrayList<String>();
        countries.addAll(Arrays.asList(countriesS));
        ArrayAdapter<String> adapter = 
           new ArrayAdapter<String>(ECommerceDetails.this, android.R.layout.simple_spinner_item, countries);
        
        View dialogView = LayoutInflater.from(ECommerceDetails.this).inflate(R.layout.ecommerce_shipping_dialog, null);
        
        builder.setView(dialogView);

        // This spinner is hidden; the two country spinners below share one adapter instead.
        Spinner spinner = (Spinner) dialogView.findViewById(R.id.ecommerce_fucking_spinner);
        spinner.setVisibility(View.GONE);
        
        final EditText name = (EditText) dialogView.findViewById(R.id.ecommerce_shipping_name);
        if(shippingInfo != null) name.setText(shippingInfo.name);
        
        final EditText email = (EditText) dialogView.findViewById(R.id.ecommerce_shipping_email);
        if(shippingInfo != null) email.setText(shippingInfo.email);
        email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        
        /* 			 BILLING 					*/
        final EditText baddress1 = (EditText) dialogView.findViewById(R.id.ecommerce_billing_address1);
        if(shippingInfo != null) baddress1.setText(shippingInfo.billing_address);
        final EditText bcity = (EditText) dialogView.findViewById(R.id.ecommerce_billing_city);
        if(shippingInfo != null) bcity.setText(shippingInfo.billing_city);
        final EditText billingState = (EditText) dialogView.findViewById(R.id.ecommerce_billing_state);
        if(shippingInfo != null) billingState.setText(shippingInfo.billing_state);
        final Spinner bcountry = (Spinner) dialogView.findViewById(R.id.ecommerce_billing_country);
        bcountry.setAdapter(adapter);
        final EditText bcode = (EditText) dialogView.findViewById(R.id.ecommerce_billing_code);
        if(shippingInfo != null) bcode.setText(shippingInfo.billing_code);
        // Codes are limited to numeric input.
        bcode.setInputType(InputType.TYPE_CLASS_NUMBER);
        
        /* 			 SHIPPING 					*/
        LinearLayout shippingLayout = (LinearLayout) dialogView.findViewById(R.id.ecommerce_shipping_layout);
        if(item.isDigital())
        	shippingLayout.setVisibility(View.GONE);
        
        final EditText address1 = (EditText) dialogView.findViewById(R.id.ecommerce_shipping_address1);
        if(shippingInfo != null) address1.setText(shippingInfo.address1);
        final EditText city = (EditText) dialogView.findViewById(R.id.ecommerce_shipping_city);
        if(shippingInfo != null) city.setText(shippingInfo.city);
        final EditText shippingState = (EditText) dialogView.findViewById(R.id.ecommerce_shipping_state);
        if(shippingInfo != null) shippingState.setText(shippingInfo.state);
        final Spinner country = (Spinner) dialogView.findViewById(R.id.ecommerce_shipping_country);
        country.setAdapter(adapter);
        final EditText code = (EditText) dialogView.findViewById(R.id.ecommerce_shipping_code);
        if(shippingInfo != null) code.setText(shippingInfo.code);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        
        CheckBox chB = (CheckBox) dialogView.findViewById(R.id.ecommerce_shipping_chk);
        // Copies the billing values into the shipping fields only when the box becomes checked.
        // Unchecking leaves the copied text in place.
        chB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if(isChecked){
					address1.setText(baddress1.getText());
					city.setText(bcity.getText());
					shippingState.setText(billingState.getText());
					country.setSelection(bcountry.getSelectedItemPosition());
					code.setText(bcode.getText());
				}
			}
		});
        
        
        Button btn = (Button) dialogView.findViewById(R.id.ecommerce_shipping_button);
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new object is assigned before any check. After a rejected submit the field
				// holds the partly filled object, and the next form is prefilled from it. Required
				// fields are name, email, and the billing address, city, country and code, plus
				// for physical items the shipping address, city, country and code. The state
				// fields are optional.
				shippingInfo = new ShippingInfo();
				
				//name - required
				if(name.getText().length() != 0){
					shippingInfo.name = name.getText().toString();
			
					//email - required
					if(email.getText().length() != 0){
						shippingEmail = email.getText().toString();
						shippingInfo.email = email.getText().toString();
				
						// billing address
						if(baddress1.getText().length()!=0){
							shippingInfo.billing_address = baddress1.getText().toString();
							
							if(bcity.getText().length()!=0){
								shippingInfo.billing_city = bcity.getText().toString();
								
								if(billingState.getText().length()!=0){
									shippingInfo.billing_state = billingState.getText().toString();
								}
								
								// The country is read from countriesS by the spinner position, so
								// an empty string in the array counts as no country chosen.
								if(countriesS[bcountry.getSelectedItemPosition()].length()!=0){
									shippingInfo.billing_country = countriesS[bcountry.getSelectedItemPosition()];
									
									if(bcode.getText().length()!=0){
										shippingInfo.billing_code = bcode.getText().toString();
										
										//if is NOT digital than we need shipping info
										if(!item.isDigital()) {
											
											if(address1.getText().length()!=0){
												shippingAddress1 = address1.getText().toString();
												shippingInfo.address1 = address1.getText().toString();
												
												if(city.getText().length()!=0){
													shippingCity = city.getText().toString();
													shippingInfo.city = city.getText().toString();
													
													if(shippingState.getText().length()!=0){
														shippingInfo.state = shippingState.getText().toString();
													}
													
													if(countriesS[country.getSelectedItemPosition()].length()!=0){
														shippingInfo.country = countriesS[country.getSelectedItemPosition()];
														
														if(code.getText().length()!=0){
															shippingCode = code.getText().toString();
															shippingInfo.code = code.getText().toString();
															
														}else{
															h.sendEmptyMessage(SHIPPING_FIELDS_REQUIRED);
															return;
														}
													}else{
														h.sendEmptyMessage(SHIPPING_FIELDS_REQUIRED);
														return;
													}
												}else{
													h.sendEmptyMessage(SHIPPING_FIELDS_REQUIRED);
													return;
												}
											}else{
												h.sendEmptyMessage(SHIPPING_FIELDS_REQUIRED);
												return;
											}
											
										}
										// This is the one path that accepts the form: it queues
										// AFTER_SHIPPING, which saves the data and starts
										// checkout, then closes the dialog.
										h.sendEmptyMessage(AFTER_SHIPPING);
										shippingDialog.dismiss();
									}else{
										h.sendEmptyMessage(SHIPPING_FIELDS_REQUIRED);
										return;
									}
								}else{
									h.sendEmptyMessage(SHIPPING_FIELDS_REQUIRED);
									return;
								}
								
							}else{
								h.sendEmptyMessage(SHIPPING_FIELDS_REQUIRED);
								return;
							}
						}else{
							h.sendEmptyMessage(SHIPPING_FIELDS_REQUIRED);
							return;
						}
					}else{
						h.sendEmptyMessage(SHIPPING_FIELDS_REQUIRED);
						return;
					}
				}else{
					h.sendEmptyMessage(SHIPPING_FIELDS_REQUIRED);
					return;
				}
			}
		});

        shippingDialog = builder.create();
        shippingDialog.show();
    }
    /**
     * Builds a one-item USD payment. The subtotal is the price without tax and shipping is always
     * zero. Tax is taxValue unless the item's tax string is exactly "0"; a string such as "0.0"
     * still takes taxValue, which is then 0.00, so the result is the same.
     */
    private PayPalPayment simplePayment()
    {
        PayPalPayment newPayment = new PayPalPayment();
        newPayment.setCurrencyType("USD");
        newPayment.setRecipient(business);
        // The BigDecimal(String) constructor keeps the price text exactly, for example "10.00",
        // unlike the float path used in create().
        newPayment.setSubtotal(new BigDecimal(item.getPrice()));
        newPayment.setPaymentType(0);

        PayPalInvoiceData invoice = new PayPalInvoiceData();
        invoice.setTax(new BigDecimal("0.00"));
        if(!item.getTax().equalsIgnoreCase("0"))
        	invoice.setTax(taxValue);
        	
        invoice.setShipping(new BigDecimal("0.00"));
        
        //Create an item for the invoice and add it to the list object in the invoice.
        PayPalInvoiceItem invoiceItem = new PayPalInvoiceItem();
        //Sets the name, ID, quantity, and price.
        invoiceItem.setName(item.getProductName());
        invoiceItem.setID("87239");
        invoiceItem.setTotalPrice(new BigDecimal(item.getPrice()));
        invoiceItem.setUnitPrice(new BigDecimal(item.getPrice()));
        invoiceItem.setQuantity(1);

        //Add the item to the object.
        invoice.getInvoiceItems().add(invoiceItem);
        newPayment.setInvoiceData(invoice);
        
        newPayment.setMerchantName(getResources().getString(R.string.app_name));
        newPayment.setDescription("");
        newPayment.setCustomID("3352");
        newPayment.setIpnUrl("http://www.exampleapp.com/ipn");
        newPayment.setMemo("");
        
        return newPayment;
    }
    
    /**
     * Guards against a message arriving when no download has created the dialog.
     */
    private void hideProgressDialog(){
    	if(progressDialog != null){
    		progressDialog.dismiss();
    	}
    }
    
	/**
	 * A digital item already paid for goes to the download through the handler. Every other case
	 * opens the form, so physical items always pass through checkout again.
	 */
	@Override
	public void onClick(View v) {
		if(item.isDigital()){
			if(paymentSuccess)
				h.sendEmptyMessage(DOWNLOAD);
			else
				showShippingDialog();
		}
		else
			showShippingDialog();
	}
	/**
	 * Hex-encodes the MD5 digest as two lowercase characters per byte, high nibble first, giving
	 * 32 characters. The name's bytes use the platform's default charset. Returns null if MD5 is
	 * unavailable.
	 */
	private String md5(String s) {
	    try {
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        digest.reset();
	        digest.update(s.getBytes());
	        byte[] a = digest.digest();
	        int len = a.length;
	        StringBuilder sb = new StringBuilder(len << 1);
	        for (int i = 0; i < len; i++) {
	            // Masking before the shift drops sign extension. For example, the byte 0xAB (−85)
	            // gives 0xA0 >> 4 = 10, which is 'a'.
	            sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
	            sb.append(Character.forDigit(a[i] & 0x0f, 16));
	        }
	        return sb.toString();
	    } catch (NoSuchAlgorithmException ex) {
	    	Log.w("WebPlugin CREATE MD5", ex);
	    }
	    return null;
	}
	/**
	 * Builds an error record with the current time, the method label and the exception text, plus
	 * the device configuration, OS release and SDK level, Android ID and package name. It then
	 * hands the record to ErrorLogger. Since toString() already includes a non-null message, that
	 * message appears twice in the description.
	 */
	private void logError(String method, Exception ex){
		com.peldelin.u113412p212626.ErrorLogger.Error err = new com.peldelin.u113412p212626.ErrorLogger.Error();
		err.setDate(new Date(System.currentTimeMillis()));

		if(ex.getMessage() != null){
			err.setDescription(method+" "+ex.toString()+" " + ex.getMessage());
		}
		else{	
			err.setDescription(method+" "+ex.toString());
		}
		err.setDeviceConfiguration(DeviceConfig.get());
		err.setDeviceOS(Build.VERSION.RELEASE + " " + Build.VERSION.SDK_INT);
		err.setDeviceUID(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
		err.setProjectID(getPackageName());
		ErrorLogger.newError(ECommerceDetails.this, err);
	}
}
