package com.mk.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import mkc.drivelinq.R;

/**
 * Opens a camera, preferring a front-facing one. Once preview frames arrive it takes one picture,
 * saves it as photo.jpg on external storage and returns the file name as the activity result.
 */
public class PictureActivity extends Activity {

    private static final String PICTURE_FILE = "picture";

    private SurfaceView preview = null;
    private SurfaceHolder previewHolder = null;
    private Camera camera = null;
    private boolean inPreview = false;
    private boolean cameraConfigured = false;

    private Handler mHandler = new android.os.Handler();
    /**
     * Polls once a second until the preview callback sets inPreview, then takes a single picture.
     * Clearing the flag blocks a second capture before onPictureTaken restarts the preview.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            if (inPreview) {
                camera.takePicture(null, null, photoCallback);
                inPreview = false;
            } else {
                mHandler.removeCallbacks(mUpdateTimeTask);
                mHandler.postDelayed(mUpdateTimeTask, 1000);
            }
        }
    };

    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Only a delivered frame sets inPreview, so a picture is never requested before the
            // preview is actually running.
            inPreview = true;
        }
    };

    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
            // no-op -- wait until surfaceChanged()
        }

        // Configuration needs the real surface size, so it waits for surfaceChanged rather than
        // surfaceCreated.
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            initPreview(width, height);
            startPreview();
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            // no-op
        }
    };

    // save the jpeg file
    Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            // From API 11, executeOnExecutor runs the save on the thread pool instead of the
            // default serial executor.
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                new SavePhotoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
            } else {
                new SavePhotoTask().execute(data);
            }
            // The preview stops after takePicture and must be restarted here. Setting inPreview
            // again lets the menu item take another picture.
            camera.startPreview();
            inPreview = true;
        }
    };

    /**
     * onCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture);

        preview = (SurfaceView) findViewById(R.id.preview);
        previewHolder = preview.getHolder();
        previewHolder.addCallback(surfaceCallback);
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(android.os.Build.VERSION.SDK_INT >= 9) {
            Camera.CameraInfo info = new Camera.CameraInfo();

            // Prefers a front-facing camera. With none, or below API 9, Camera.open() opens the
            // default camera.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);

                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    camera = Camera.open(i);
                }
            }
        }

        if (camera == null) {
            camera = Camera.open();
        }

        // Does nothing until initPreview has configured the camera, which first happens in
        // surfaceChanged.
        startPreview();
    }

    @Override
    public void onPause() {
        // stopPreview is called only when frames were flowing. The pending timer is cancelled and
        // the camera released so it can be opened again.
        if (inPreview) {
            camera.stopPreview();
        }

        mHandler.removeCallbacks(mUpdateTimeTask);

        camera.release();
        camera = null;
        inPreview = false;
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.camera:
                if (inPreview) {
                    camera.takePicture(null, null, photoCallback);
                    inPreview = false;
                }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Picks the largest-area preview size that fits inside width×height, or null if none fits. For
     * example, with 800×480 and sizes 640×480, 800×600 and 320×240, the result is 640×480.
     */
    private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters)
    {
        Camera.Size result = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes())
        {
            if (size.width <= width
            && size.height <= height)
            {
                if (result == null)
                {
                    result = size;
                }
                else
                {
                    int resultArea = result.width * result.height;
                    int newArea = size.width * size.height;
                    if (newArea > resultArea) {
                        result = size;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Picks the smallest-area picture size, or null if the list is empty.
     */
    private Camera.Size getSmallestPictureSize(Camera.Parameters parameters)
    {
        Camera.Size result = null;
        for (Camera.Size size : parameters.getSupportedPictureSizes())
        {
            if (result == null)
            {
                result = size;
            }
            else
            {
                int resultArea = result.width * result.height;
                int newArea = size.width * size.height;
                if (newArea < resultArea) {
                    result = size;
                }
            }
        }
        return result;
    }

    private void initPreview(int width, int height) {
        if (camera != null && previewHolder.getSurface() != null) {
            try {
                camera.setPreviewDisplay(previewHolder);
            }
            catch (Throwable t) {
                Log.e("DriveLinQ", "Exception in setPreviewDisplay()", t);
                Toast.makeText(PictureActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
            }

            if (!cameraConfigured) {
                camera.setPreviewCallback(previewCallback);

                Camera.Parameters parameters = camera.getParameters();

                Camera.Size previewSize = getBestPreviewSize(width, height, parameters);
                Camera.Size pictureSize = getSmallestPictureSize(parameters);

                // If either size is null, nothing is applied and cameraConfigured stays false, so
                // startPreview never starts the preview.
                if (previewSize != null && pictureSize != null) {
                    parameters.setPreviewSize(previewSize.width, previewSize.height);
                    parameters.setPictureSize(pictureSize.width, pictureSize.height);
                    parameters.setPictureFormat(ImageFormat.JPEG);

                    // In portrait the preview display is turned 90° and the JPEG rotation set to
                    // 270. Landscape keeps the camera defaults.
                    switch (getResources().getConfiguration().orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        parameters.setRotation(270);
                        camera.setDisplayOrientation(90);
                        break;
                    case Configuration.ORIENTATION_UNDEFINED:
                        parameters.setRotation(270);
                        break;
                    }

                    camera.setParameters(parameters);

                    cameraConfigured = true;
                }
            }
        }
    }

    class SavePhotoTask extends AsyncTask<byte[], String, String> {
        @Override
        protected String doInBackground(byte[]... jpeg) {
            // Always writes the same file, deleting any earlier photo.jpg first.
            File photo = new File(Environment.getExternalStorageDirectory(), "photo.jpg");

            if (photo.exists()) {
                photo.delete();
            }

            try {
                FileOutputStream fos = new FileOutputStream(photo.getPath());
                fos.write(jpeg[0]);
                fos.close();
                // Only the bare name "photo.jpg" is returned, not the full path.
                PictureActivity.this.finishWithValues(photo.getName());
            }
            catch (IOException e) {
                Log.e("DriveLinQ", "Exception in photoCallback", e);
            }

            return(null);
        }
    }

    private void finishWithValues(final String filename) {
        // activity is no longer needed, return the picture file name
        final Intent myIntent = new Intent();
        myIntent.putExtra("Activity", getClass().getName());
        myIntent.putExtra(PICTURE_FILE, filename);
        // When hosted inside a parent activity, the result is set on the parent.
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, myIntent);
        } else {
            getParent().setResult(Activity.RESULT_OK, myIntent);
        }
        finish();
    }

    private void startPreview() {
        if (cameraConfigured && camera != null) {
            camera.startPreview();

            // fire a single off in 1 second
            mHandler.removeCallbacks(mUpdateTimeTask);
            mHandler.postDelayed(mUpdateTimeTask, 1000);
        }
    }
}
