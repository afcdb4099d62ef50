/*
 * Runs a full-screen signature pad that draws the job details on an image, lets the user sign by
 * touch, and saves the result as a JPEG before handing off to the web activity. onCreate reads the
 * launching Intent's extras into fields and then, 500 ms later, builds the MyView drawing surface
 * and three buttons. The MyView constructor reads those fields to compose its offscreen bitmap
 * from a background, a logo and text lines. Each finished stroke is committed to that bitmap and
 * reveals the Clear and Done buttons. Done needs two presses, with a 3 second message in between,
 * before postSignature writes the file and starts the next activity.
 */
package com.image;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import mkc.drivelinq.R;
import mkc.drivelinq.web;

/**
 * Activity hosting the signature pad; it also receives the chosen stroke colour from
 * ColorPickerDialog through colorChanged.
 */
public class Imagine extends GraphicsActivity implements ColorPickerDialog.OnColorChangedListener
{
	private RelativeLayout _layout = null;
	private MyView mView = null;
	/**
	 * Job details copied from the Intent extras; after getParams any of them can be null when the
	 * Intent lacks that key, so every reader tests for null and empty.
	 */
	private String DriverId = "";
	private String jobNumber = "";
	private String accountNumber = "";
	private String passName = "";
	private String amount = "";
	private String bgFile = "";
	private String txt = "";
	private String footer = "";
	private String logoFile = "";
	/**
	 * Stays -1 when the Intent carries no service type id; it is passed on unchanged in
	 * postSignature.
	 */
	private int servTypeId = -1;
	private String servType = "";
	private boolean addVia = false;
	/**
	 * When non-empty, its lines replace the job number and amount lines in setAnnotation.
	 */
	private String receipt = "";
	
	/**
	 * Filled by getParams and drawn as the first annotation line.
	 */
	private String TimeStamp = "";
	/**
	 * Built in onCreate; postSignature writes the JPEG here and passes the same path on.
	 */
	private String FullFilePath = "";
	private String FileName = "signature.jpg";
	private Context mContext = null;
	private Button btnClear = null;
	private Button btnPass = null;
	private Button btnDone = null;
	/**
	 * The pending Done-to-Accept switch, kept so the Clear button can cancel it.
	 */
	private Runnable acceptRunnable = null;

	/**
	 * Shorthand for reading a string resource; used for every button caption and label.
	 */
	public String string(int resource)
	{
		return getResources().getString(resource);
	}
	
    public static final String TAG_DRIVER_ID = "driverId";
    public static final String TAG_JOB_NUMBER = "jobNumber";
    public static final String TAG_ACCOUNT_NUMBER = "accountNumber";
    public static final String TAG_NAME = "name";
    public static final String TAG_AMOUNT = "amount";
    public static final String TAG_RECEIPT = "receipt";
    public static final String TAG_TEXT = "txt";
    public static final String TAG_BACKGROUND = "background";
    public static final String TAG_FOOTER = "footer";
    public static final String TAG_ADD_VIA = "add_via";
    public static final String TAG_SERV_TYPE_ID = "servtypeid";
    public static final String TAG_SERV_TYPE = "servtype";
    public static final String TAG_FILE_NAME = "fileName";
    public static final String TAG_FULL_PATH = "FullPath";
    public static final String TAG_LOGO = "logo";


    /**
     * Whole pixels per density-independent pixel, truncated by the int cast: a density of 1.5
     * gives 1 and a density of 3 gives 3. It scales button sizes, text sizes, the logo area and
     * the signature line.
     */
    int pxSize = 1;
    
    @Override protected void onCreate(Bundle savedInstanceState)
    {
    	// Window features must be requested before setContentView, which runs further down.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		

        // Number of pixels in one density-independent pixel
		this.pxSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.getResources().getDisplayMetrics());

		super.onCreate(savedInstanceState);
        
        
    	String root = Environment.getExternalStorageDirectory().getAbsolutePath();
    	// The app-private files directory; nothing here creates config/logs, so if it is absent
    	// FileOutputStream throws FileNotFoundException when saving and nothing is posted.
    	String path = this.getApplicationContext().getFilesDir().getAbsolutePath() + "/config/logs/";
    	
    	FullFilePath = path + FileName;
    	
    	Bundle extras = getIntent().getExtras();
    	
    	// Must run before any MyView is built, because the MyView constructor reads these fields.
    	getParams(extras);
    	
    	setContentView(R.layout.frame);

        _layout = (RelativeLayout)findViewById(R.id.mainlayout);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View child = inflater.inflate(R.layout.activity_signature, null);
    	
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Full display size in pixels; the button margins below are computed against it.
        final int hd = displaymetrics.heightPixels;
        final int wd = displaymetrics.widthPixels;
        
        child.setMinimumWidth(wd);
        child.setMinimumHeight(hd);
        TextView tvw =  (TextView)child.findViewById(R.id.caption);
        
        // Inserts the inflated view before the layout's current last child rather than on top of
        // it.
        _layout.addView(child, _layout.getChildCount() - 1);

          
        
        
        mContext = this;
    	// The drawing view and buttons are created 500 ms later on the main thread. mPaint,
    	// assigned below the post, is ready before any MyView exists, because the runnable can
    	// only run after onCreate returns.
    	_layout.postDelayed(new Runnable() {
    		public void run() {
    	    	// With pxSize 3 the buttons are 450 px wide and 300 px high.
    	    	int controlH = 100 * pxSize; 
    	    	int ctrlW = 150 * pxSize; 
    	        Log.d( "Imagine", "pixels:" + ctrlW + " w:" + wd + " h:" + hd);

    	        mView = new MyView(mContext);
    	        
    	        // Added last so far, the view lies above earlier children; the buttons added after
    	        // it lie above the view.
    	        _layout.addView(mView);

    	        btnClear = new Button(mContext);
    	        
    	        btnClear.setText(string(R.string.SIGN_CLEAR));
    	
    	        RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(ctrlW, controlH);
    	        // Places Clear at the bottom left: on a 1920 px tall display with 300 px buttons,
    	        // the top margin is 1920 - 300 - 10 = 1610.
    	        layoutParameters.setMargins(10, hd - controlH - 10, 0, 0);
    	        btnClear.setLayoutParams(layoutParameters);

    	        btnClear.setOnClickListener(new OnClickListener()
    	        {
    	            @Override
    	            public void onClick(View v)
    	            {
    	                // Cancels the pending Accept switch, then swaps in a fresh MyView, which
    	                // reloads the background, logo and text with no strokes. After the removal
    	                // the three buttons are the last children, so index count - 3 puts the new
    	                // view just beneath them. Resetting Done's text makes the next Done press
    	                // start the confirmation again.
    	                _layout.removeCallbacks(acceptRunnable);
    	                _layout.removeView(mView);
    	                mView = null;
    	                mView = new MyView(mContext);
    	                _layout.addView(mView, _layout.getChildCount() - 3);
    	                btnDone.setText(string(R.string.SIGN_DONE));
    	                btnClear.setVisibility(View.GONE);
    	                btnPass.setVisibility(View.GONE);
    	                btnDone.setVisibility(View.GONE);
    	            }
    	        });
    	        
    	        btnClear.setBackgroundColor(0xAAFF7777);
    	        btnClear.setTextSize(20);
    	        // All three buttons start hidden; the first finished stroke (touch_up) shows Clear
    	        // and Done.
    	        btnClear.setVisibility(View.GONE);
    	       
    	        _layout.addView(btnClear);
    	        
    	        
    	        
    	        
    	        btnPass = new Button(mContext);
    	        btnPass.setText(string(R.string.SIGN_MESSAGE));
    	        
    	        int shiftWidth = ctrlW + 10;
    	        int shiftHeight = controlH + 10; 
    	        // Width left between Clear and Done. At 1080 px wide with 450 px buttons, this
    	        // gives 1080 - 460 * 2 = 160, which is too narrow. At 1920 px wide it gives 1000,
    	        // placed at x 460.
    	        int ctrpW = wd - shiftWidth * 2;
    	        int ctrpX = shiftWidth;
    	        int ctrpY = hd - shiftHeight;
    	        
    	        // Not enough room between the buttons: place the message on its own row above them
    	        if(ctrpW < ctrlW)
    	        {
    	        	// Fallback row example: 1080 x 1920 gives a 1060 px wide message at x 10, y
    	        	// 1920 - 310 * 2 = 1300.
    	        	ctrpW = wd - 20;
    	        	ctrpX = 10;
    	        	ctrpY = hd - shiftHeight * 2; 
    	        }
    	        
    	        layoutParameters = new RelativeLayout.LayoutParams(ctrpW, controlH);
    	        layoutParameters.setMargins(ctrpX, ctrpY, 0, 0);
    	        btnPass.setLayoutParams(layoutParameters);

    	        btnPass.setOnClickListener(new OnClickListener()
    	        {
    	            @Override
    	            public void onClick(View v)
    	            {
    		            // Brings Done back at once instead of waiting for the timer; its text
    		            // still reads Done until acceptRunnable fires.
    		            btnDone.setVisibility(View.VISIBLE);
    	            }
    	        });
    	     
    	        
    	        btnPass.setBackgroundColor(0xEEEEEEEE);
    	        btnPass.setTextSize(20);
    	        btnPass.setVisibility(View.GONE);
    	       
    	        _layout.addView(btnPass);
    	        
    	        
    	        
    	        btnDone = new Button(mContext);
    	        btnDone.setText(string(R.string.SIGN_DONE));
    	        btnDone.setTextSize(20);
    	        btnDone.setBackgroundColor(0xAA77FF77);
    	        btnDone.setVisibility(View.GONE);
    	        
    	        
    	        layoutParameters = new RelativeLayout.LayoutParams(ctrlW, controlH);
    	        // Places Done at the bottom right: x = wd - ctrlW - 10, for example 1080 - 460 =
    	        // 620.
    	        layoutParameters.setMargins(wd - shiftWidth, hd - shiftHeight, 0, 0);
    	        
    	        btnDone.setLayoutParams(layoutParameters);

    	        btnDone.setOnClickListener(new OnClickListener()
    	        {
    	            @Override
    	            public void onClick(View v)
    	            {
    	            	// The caption tells the stage: Done starts the 3 second message and Accept
    	            	// saves.
    	            	if(btnDone.getText().equals(string(R.string.SIGN_DONE)))
    	            	{
    	            		btnDone.setVisibility(View.GONE);
    	            		btnPass.setVisibility(View.VISIBLE);
    	            		// After 3000 ms, Done turns into Accept and the message hides; the
    	            		// runnable is stored so Clear can remove it.
    	            		_layout.postDelayed(acceptRunnable = new Runnable() {
    	            			public void run() 
    	            			{
    	    	    	            btnDone.setBackgroundColor(0xAA44FF44);
    	    	            		btnDone.setText(string(R.string.SIGN_ACCEPT));
    	            				btnDone.setVisibility(View.VISIBLE);
    	    	            		btnPass.setVisibility(View.GONE);
    	    	    	        }
    	            		}, 3000);
    	            	}
    	            	else
    	            	{
    	            		// Second stage: the caption is no longer Done, so the signature is
    	            		// saved and posted.
    	            		postSignature();
    	            	}
    	            }
    	        });
    	        
    	        _layout.addView(btnDone);

			}
		}, 500);
    	 
        // Shared stroke paint for both the live path and the committed strokes; its 12 px width is
        // not scaled by pxSize.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xFF000000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(12);

        // Prebuilt mask filters that the Emboss and Blur menu items switch on and off.
        mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 },
                0.4f, 6, 3.5f);

        mBlur = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
    }
    
    private void getParams(Bundle extras)
    {
    	try
    	{
    		Time today = new Time();    
    		today.setToNow();
    		Date date = new Date();
    		// Builds a short locale date plus an HH:MM:SS time, taken from two separate clock
    		// reads.
    		TimeStamp = DateFormat.getDateInstance(DateFormat.SHORT,
    				Locale.getDefault()).format(date)
    				+ " "
    				+ today.format("%T"); // Current Date
    		// getString yields null for a missing key. Later, the strings are checked for null
    		// before use. The servTypeId default -1 matches the field's initial
    		// value.
    		if (extras != null) 
    		{
    			DriverId = extras.getString(TAG_DRIVER_ID);
    			jobNumber = extras.getString(TAG_JOB_NUMBER);
    			accountNumber = extras.getString(TAG_ACCOUNT_NUMBER);
    			amount = extras.getString(TAG_AMOUNT);
    			receipt = extras.getString(TAG_RECEIPT);
    			txt = extras.getString(TAG_TEXT);
    			bgFile = extras.getString(TAG_BACKGROUND);
    			footer = extras.getString(TAG_FOOTER);
    			logoFile = extras.getString(TAG_LOGO);
    			passName = extras.getString(TAG_NAME);
    			// A missing key yields -1 for the id and false for add_via.
    			servTypeId = extras.getInt(TAG_SERV_TYPE_ID, -1);
    			servType = extras.getString(TAG_SERV_TYPE);
    			addVia = extras.getBoolean(TAG_ADD_VIA);
    		}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
     
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
    } 


    /**
     * Drawing surface that owns the offscreen bitmap holding the background, logo, text and
     * committed strokes, and turns touch events into paths.
     */
    public class MyView extends View 
    {
        private static final float MINP = 0.25f;
        private static final float MAXP = 0.75f;
        
        private Bitmap  mBitmap = null;
        private Bitmap  bgBitmap = null;
        private Bitmap  logoBitmap = null;
        /**
         * Field initialisers run after super(c) but before the constructor body. They hold the
         * display size at creation, not the view's own size, and onSizeChanged does not update
         * them.
         */
        int w = getWindowManager().getDefaultDisplay().getWidth();
        int h = getWindowManager().getDefaultDisplay().getHeight();
        
        private Canvas  mCanvas;
        private Path    mPath;
        private Paint   mBitmapPaint;
         
        /**
         * Scales the image to fit inside maxWidth x maxHeight while keeping its aspect ratio,
         * returning a new scaled bitmap.
         */
        private Bitmap resize(Bitmap image, int maxWidth, int maxHeight)
        {
	        if(maxHeight > 0 && maxWidth > 0)
	        {
	            int width = image.getWidth();
	            int height = image.getHeight();
	            float ratioBitmap = (float) width / (float) height;
	            float ratioMax = (float) maxWidth / (float) maxHeight;
	
	            int finalWidth = maxWidth;
	            int finalHeight = maxHeight;
	            // A box relatively wider than the bitmap fixes the height and derives the width from the bitmap's
	            // aspect ratio, otherwise the reverse. Example: a 100x100 logo in a 360x298 box
	            // becomes 298x298. A zero or negative bound returns the image unscaled.
	            if (ratioMax > ratioBitmap) 
	            {
	                finalWidth = (int) ((float)maxHeight * ratioBitmap);
	            } 
	            else 
	            {
	                finalHeight = (int) ((float)maxWidth / ratioBitmap);
	            }
	            image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
	            return image;
	        } 
	        else 
	        {
	            return image;
	        }
        }
        
        
        public MyView(Context c) 
        {
            super(c);
            
            // Falls back to 800x600 when the display reports zero, so createBitmap gets non-zero
            // sizes.
            if(w == 0) 
            	w = 800;
            
            if(h == 0)
            	h = 600;
            
            // A new ARGB_8888 bitmap is fully transparent; onDraw paints white beneath it.
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            
            try
            {
        		if(bgFile != null && bgFile.length() > 0)
        		{
        	        BitmapFactory.Options myOptions = new BitmapFactory.Options();
        	        myOptions.inMutable = true;
        			// A file that cannot be decoded leaves bgBitmap null, and overlay then skips
        			// it.
        			bgBitmap  = BitmapFactory.decodeFile(new File(bgFile).getPath(), myOptions);
        		}
            } catch(Exception ex)
    		{
    			ex.printStackTrace();
    		}
        	
  			try
  			{
        		if(logoFile != null && logoFile.length() > 0)
        		{
        	        BitmapFactory.Options myOptions = new BitmapFactory.Options();
        	        myOptions.inMutable = true;
        	        logoBitmap  = BitmapFactory.decodeFile(new File(logoFile).getPath(), myOptions);
        		}
  			} catch(Exception ex)
    		{
    			ex.printStackTrace();
    		}
  			// Composing happens only when at least one image loaded; otherwise the blank bitmap is
  			// kept.
  			if(bgBitmap != null || logoBitmap != null)
  			{
  				mBitmap = overlay(mBitmap, bgBitmap, logoBitmap);
  			}
  			
            // Strokes and annotations are drawn into whichever bitmap mBitmap now holds.
            mCanvas = new Canvas(mBitmap);
            setAnnotation();
            
            mPath = new Path();
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);

            // Lets postSignature read the rendered view through getDrawingCache.
            setDrawingCacheEnabled(true);
            
            
        }

        /**
         * Returns a new bitmap of bmp1's size and config. It draws bmp1, then bmp2 unscaled at
         * (15, 15), then bmp3 scaled into the bottom area at alpha 200. bmp2 and bmp3 may be null.
         */
        public Bitmap overlay(Bitmap bmp1, Bitmap bmp2, Bitmap bmp3) 
        {
        	Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
                   
            Canvas comboImage = new Canvas(bmOverlay);
            comboImage.drawBitmap(bmp1, new Matrix(), null);
            if(bmp2 != null)
            {
	            comboImage.drawBitmap(bmp2, 15, 15, null);
            }
            
            if(bmp3 != null)
            {
            	Paint transparentPaint = new Paint();
                transparentPaint.setAlpha(200);
            	
            	// The logo box is half the bitmap's width and 150 dp minus 2 high. With pxSize 3
            	// that is 448 high, so a 200x100 logo in a 540x448 box becomes 540x270.
            	int controlH = 150 * pxSize - 2; 
            	float ctrY = h - controlH;
            	
            	// Logo is centered horizontally in the bottom area
            	Bitmap resizedLogo = resize(bmp3, bmp1.getWidth()/2, controlH);
            	// Integer division before the float conversion: (1080 - 540) / 2 gives x 270.
            	float ctrX = (bmp1.getWidth() - resizedLogo.getWidth()) / 2;
            	// ctrY ends at h - 150 dp + 3, so the logo sits just under the signature line that
            	// onDraw draws at h - 150 dp.
            	ctrY += 1; 
                comboImage.drawBitmap(resizedLogo, ctrX, ctrY, transparentPaint);
            }

            return bmOverlay;
        }
        
        /**
         * Paints the offscreen bitmap white and redraws the text; the background and logo are not
         * redrawn. The Clear button builds a new MyView instead.
         */
        public void Clear()
        {
        	mCanvas.drawColor(0xFFFFFFFF);
            setAnnotation();
        }
        
        /**
         * Stacks text lines down the left edge, starting at y 50 in raw pixels. Each line moves y
         * down by the paint's descent minus ascent. The order is timestamp, driver, then either
         * the receipt lines or the job and amount, then account, passenger, service type, text and
         * footer.
         */
        public void setAnnotation()
        {
            Paint p = new Paint();
            int shadowColor = 0xFFCCCCCC;
            p.setARGB(200, 25, 100, 25);
            p.setTextSize(20 * pxSize);
            p.setFakeBoldText(true);
            
            p.setShadowLayer(2.0F, 4.0F, 4.0F, shadowColor);
            int x = 24 * pxSize;

            int y = 50;
            mCanvas.drawText(TimeStamp, x, y, p);

            if(DriverId != null && DriverId.length() > 0)
            {
                // y is an int, so the compound assignment truncates each float line height.
                y += (p.descent() - p.ascent());
                mCanvas.drawText(string(R.string.SIGN_DRIVER) + DriverId, x, y, p);
            }
            
            if(receipt != null && receipt.length() > 0)
            {
	            // One drawn line per newline-separated part of the receipt.
	            String[] lines = receipt.split("\n");
	        	for(int i = 0; i < lines.length; i++)
	        	{
	        		String lineTxt = lines[i];
	                y += (p.descent() - p.ascent());
	                mCanvas.drawText(lineTxt, x, y, p);
	        	}
        	} 
            else
            {
            
	            // Without a receipt, job number and amount are shown instead.
	            if(jobNumber != null && jobNumber.length() > 0)
	            {
	                y += (p.descent() - p.ascent());
	                mCanvas.drawText(string(R.string.SIGN_TRIP) + jobNumber, x, y, p);
	            }
	            
	            if(amount != null && amount.length() > 0)
	            {
	                y += (p.descent() - p.ascent());
	                mCanvas.drawText(string(R.string.SIGN_AMOUNT) + amount, x, y, p);
	            }
            }
            
            if(accountNumber != null && accountNumber.length() > 0)
            {
                y += (p.descent() - p.ascent());
                mCanvas.drawText(string(R.string.SIGN_ACCOUNT) + accountNumber, x, y, p);
            }
            
            if(passName != null && passName.length() > 0)
            {
                y += (p.descent() - p.ascent());
                mCanvas.drawText(string(R.string.SIGN_PASSENGER) + passName, x, y, p);
            }
            
            if(servType != null && servType.length() > 0)
            {
                y += (p.descent() - p.ascent());
                mCanvas.drawText(string(R.string.SERV_TYPE) + servType, x, y, p);
            }
        	
            if(txt != null && txt.length() > 0)
            {
                y += (p.descent() - p.ascent());
                mCanvas.drawText(txt, x, y, p);
            }
            
            // The footer uses smaller, darker text; the step is measured after the size change, so
            // it uses the smaller line height.
            if(footer != null && footer.length() > 0)
            {
            	p.setARGB(200, 10, 10, 10);
                p.setTextSize(16 * pxSize);
                p.setFakeBoldText(true);
                y += (p.descent() - p.ascent());
                mCanvas.drawText(footer, x, y, p);
            }
        }
        
        @Override 
        protected void onSizeChanged(int w, int h, int oldw, int oldh) 
        {
            super.onSizeChanged(w, h, oldw, oldh);
        }
        

        
        /**
         * Draws white, then the offscreen bitmap, the grey signature line, the border and the
         * in-progress path. The line and border exist only on screen, but the drawing cache
         * captures them in the saved JPEG.
         */
        @Override
        protected void onDraw(Canvas canvas) 
        {
            canvas.drawColor(0xFFFFFFFF);
            
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);

            Paint paint = new Paint();
        	int l1 = 50 * pxSize;
        	int l2 = 150 * pxSize;
        	// On a 1920 px tall display with pxSize 3, the line sits at y 1920 - 450 = 1470 and
        	// runs from 150 px to w - 150.
        	int t = this.h - l2;
            int r = w - l1;

		   paint.setAntiAlias(true);    
		   paint.setColor(0xFFAAAAAA);
		   paint.setStyle(Paint.Style.STROKE);    
		   paint.setStrokeJoin(Paint.Join.ROUND);    
		   paint.setStrokeWidth(6);    
		    
		   // Signature line
		   canvas.drawLine(l1, t, r, t, paint);
		   
		   
		   
		   
		   // mRectangle belongs to the activity, so it is created once, sized to the first view's
		   // w and h, and reused by every later MyView.
		   if(mRectangle == null)
		   {
		      mRectangle = new Rect(0, 0, w, h);
		   }
		   paint.setColor(0xAAAAAAAA);
		   paint.setStrokeWidth(12);
		   canvas.drawRect(mRectangle, paint);
            
            // Only the stroke still under the finger is drawn here; finished strokes are already
            // in mBitmap.
            canvas.drawPath(mPath, mPaint);
        }
        
        /**
         * Last accepted touch point, used as the curve control point and as the end for touch_up.
         */
        private float mX, mY;
        private static final float TOUCH_TOLERANCE = 4;
        
        private void touch_start(float x, float y) 
        {
            // Each new touch starts a fresh path.
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
        }
        
        private void touch_move(float x, float y) 
        {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            // Movements under 4 px on both axes are ignored: from (100, 100), a move to (103, 102)
            // adds nothing and the point is not updated.
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) 
            {
                // Uses the previous point as control and the midpoint as end: from (100, 100) to
                // (110, 120), the curve ends at (105, 110), which smooths the stroke.
                mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                mX = x;
                mY = y;
            }
        }
        
        private void touch_up() 
        {
            // Extends the path to the last accepted point, then bakes it into the offscreen
            // bitmap.
            mPath.lineTo(mX, mY);
            // commit the path to our offscreen
            mCanvas.drawPath(mPath, mPaint);
            // kill this so we don't double draw
            mPath.reset();
            
            // The buttons already exist, because the view and buttons are created in the same
            // runnable before any touch can arrive.
            btnClear.setVisibility(View.VISIBLE);
		    btnDone.setVisibility(View.VISIBLE);
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent event) 
        {
            float x = event.getX();
            float y = event.getY();
            
            switch (event.getAction()) 
            {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    invalidate();
                    break;
            }
            // Returning true for every event keeps the following MOVE and UP events coming to this
            // view.
            return true;
        }
    }

    /**
     * Shared by every MyView instance, so colour and menu effects persist when Clear replaces the
     * view.
     */
    private Paint       mPaint;
    
    private MaskFilter  mEmboss;
    private MaskFilter  mBlur;

    /**
     * Called by ColorPickerDialog with the chosen colour; later strokes use it.
     */
    public void colorChanged(int color) 
    {
        mPaint.setColor(color);
    }
    
    /**
     * Consecutive ids from Menu.FIRST, matched in onOptionsItemSelected.
     */
    private static final int COLOR_MENU_ID = Menu.FIRST;
    private static final int EMBOSS_MENU_ID = Menu.FIRST + 1;
    private static final int BLUR_MENU_ID = Menu.FIRST + 2;
    private static final int ERASE_MENU_ID = Menu.FIRST + 3;
    private static final int SRCATOP_MENU_ID = Menu.FIRST + 4;
    
    @Override public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);
        
        menu.add(0, COLOR_MENU_ID, 0, "Color").setShortcut('3', 'c');
        menu.add(0, EMBOSS_MENU_ID, 0, "Emboss").setShortcut('4', 's');
        menu.add(0, BLUR_MENU_ID, 0, "Blur").setShortcut('5', 'z');
        menu.add(0, ERASE_MENU_ID, 0, "Erase").setShortcut('5', 'z');
        menu.add(0, SRCATOP_MENU_ID, 0, "SrcATop").setShortcut('5', 'z');

        return true;
    }
    
    @Override public boolean onPrepareOptionsMenu(Menu menu) 
    {
        super.onPrepareOptionsMenu(menu);
        return true;
    }
    
    private Rect mRectangle;
    
    @Override public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Resets the transfer mode and alpha before every item. Choosing Color, Emboss or Blur
        // therefore also cancels Erase or SrcATop, but mask filters persist.
        mPaint.setXfermode(null);
        mPaint.setAlpha(0xFF);

        switch (item.getItemId()) 
        {
            case COLOR_MENU_ID:
                new ColorPickerDialog(this, this, mPaint.getColor()).show();
                return true;
            case EMBOSS_MENU_ID:
                // Toggles emboss: a second press removes it, and choosing Blur replaces it, since
                // a paint holds one mask filter.
                if (mPaint.getMaskFilter() != mEmboss)
                {
                    mPaint.setMaskFilter(mEmboss);
                } 
                else 
                {
                    mPaint.setMaskFilter(null);
                }
                return true;
                
            case ERASE_MENU_ID:
                // CLEAR makes later strokes clear pixels of the offscreen bitmap instead of
                // painting.
                mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                return true;
            case SRCATOP_MENU_ID:
                mPaint.setXfermode(
                            new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                // SRC_ATOP with half alpha paints only over existing pixels of the offscreen
                // bitmap.
                mPaint.setAlpha(0x80);
                return true;
                
            case BLUR_MENU_ID:
                if (mPaint.getMaskFilter() != mBlur) 
                {
                    mPaint.setMaskFilter(mBlur);
                } 
                else 
                {
                    mPaint.setMaskFilter(null);
                }
                return true;
        }
        // Ids not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Saves the rendered view as a JPEG at FullFilePath, then opens the web activity with the file
     * location and job fields and finishes this one. On a write failure it stays open.
     */
    private void postSignature()
    {
		FileOutputStream fos = null;
	    try
	    {
	    	fos = new FileOutputStream(FullFilePath); 
	    	
	    	// Quality 100 JPEG of the drawing cache, which includes the white background, guide
	    	// line and border.
	    	mView.getDrawingCache().compress(CompressFormat.JPEG, 100, fos);
			fos.flush();  
	    	fos.close();
	    }
	    catch(IOException ex)
	    {
	    	ex.printStackTrace();
	    	// The stream may already be open when compress, flush or close throws, so it is closed
	    	// here before returning.
	    	if(fos != null)
	    	{
	    		try 
	    		{
					fos.close();
				} catch (IOException closeEx) {
					closeEx.printStackTrace();
				}
	    	}
	    	// The signature could not be saved, so nothing is posted
	    	return;
	    }
	    catch(RuntimeException | Error ex)
	    {
	    	if(fos != null)
	    	{
	    		try 
	    		{
					fos.close();
				} catch (IOException closeEx) {
					closeEx.printStackTrace();
				}
	    	}
	    	// Closes the stream and rethrows, so unexpected failures still propagate.
	    	throw ex;
	    }
	    Log.d("Imagine", "Saved to " + FullFilePath);
	    
        // The receiving activity gets the path plus the job number, service type and add_via flag.
        Intent postResultsAct = new Intent(this, web.class);
        postResultsAct.putExtra("Activity", "com.image.Imagine");
        postResultsAct.putExtra(TAG_JOB_NUMBER, jobNumber);
        postResultsAct.putExtra(TAG_SERV_TYPE_ID, servTypeId);
        postResultsAct.putExtra(TAG_SERV_TYPE, servType);
        postResultsAct.putExtra(TAG_ADD_VIA, addVia);
        postResultsAct.putExtra(TAG_FILE_NAME, FileName);
        postResultsAct.putExtra(TAG_FULL_PATH, FullFilePath);
        
        // Brings an existing web activity to the front instead of stacking a new one; finish
        // removes the pad.
        postResultsAct.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(postResultsAct);
        
        finish();
    }

}
