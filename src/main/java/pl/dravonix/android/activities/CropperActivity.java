/*
 * Lets the user crop a local photo, then either returns it as an avatar or uploads it to a
 * gallery. onCreate reads PHOTO_INDEX and PHOTO_FILEPATH from the intent, loads the file
 * synchronously, rotates it by its EXIF tag and shows it in the crop view. The save button shows
 * the shared progress bar and calls saveCroppedImage, which writes a JPEG and then branches on
 * photoIndex. A negative index returns the local path as PHOTO_URL at once; otherwise uploadPhoto
 * posts the file and returns the server's URL with PHOTO_INDEX. Each failure path hides the
 * progress bar again.
 */
package pl.dravonix.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import pl.dravonix.android.DravoNixApplication;
import pl.dravonix.android.R;

import unnamed.RequestHelper;
import unnamed.AppLog;
import unnamed.SettingsStore;
import unnamed.AppUtils;

public class CropperActivity extends AppCompatActivity {

  public CropImageView cropImageView;
  public Toolbar toolbar;
  public Button saveButton;
  public ImageLoader imageLoader;
  public DisplayImageOptions displayOptions;
  public String originalFilePath;
  public File croppedFile;
  /**
   * Negative means avatar mode: a square crop, the "loca_avatar_" prefix and no upload. It stays 0
   * when the extra is absent.
   */
  public int photoIndex = 0;
  public ProgressBar progressBar;

  /**
   * On any EXIF read failure the bitmap is returned unrotated; orientation values other than the
   * three rotations give an identity matrix, but a copy is still made.
   */
  public final Bitmap fixOrientation(Bitmap bitmap) {
    try {
      // EXIF is read from the source file, not from the bitmap, so originalFilePath must be set
      // first. The loader options turn considerExifParams off, so this is the only rotation
      // applied.
      ExifInterface exif = new ExifInterface(originalFilePath);
      int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

      Matrix matrix = new Matrix();
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          matrix.postRotate(90);
          break;
        case ExifInterface.ORIENTATION_ROTATE_180:
          matrix.postRotate(180);
          break;
        case ExifInterface.ORIENTATION_ROTATE_270:
          matrix.postRotate(270);
          break;
      }
      // A 4000x3000 bitmap tagged ROTATE_90 comes back as 3000x4000. The true flag filters the
      // pixels while they are resampled.
      bitmap = Bitmap.createBitmap(bitmap, 0, 0,
              bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    } catch (Exception e) {
      AppLog.log("CropperActivity ->", "ExifInterface exception");
      e.printStackTrace();
    }
    return bitmap;
  }

  public final void uploadPhoto(String filePath) {
    SettingsStore settings = ((DravoNixApplication) getApplication()).getPrefs();
    File bitmapFile = new File(filePath);
    String userHash = settings.getUserHash();
    // The user hash is appended unencoded, followed by a fixed lang=pl.
    final String url = getString(R.string.api_base_url) + getString(R.string.api_upload_photo) + "?user_hash=" + userHash + "&lang=pl";
    RequestHelper.uploadFile(this, bitmapFile, url, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        AppLog.log("CropperActivity ->", "onResponse: " + response);
        progressBar.setVisibility(View.GONE);
        try {
          JSONObject object = new JSONObject(response);
          // A missing "response" gives null. On a non-OK status, this same field is passed to
          // handleServerError.
          String galleryPhotoURL = object.optString("response", null);
          // getString throws if "status" is absent, which sends control to the JSONException
          // branch.
          if (object.getString("status").equals("OK")) {
            // An OK status with no URL is reported like a server error.
            if (galleryPhotoURL != null) {
              AppLog.log("CropperActivity ->", "onResponse whichIvClicked: ");
              Intent imageReturnIntent = new Intent();
              imageReturnIntent.putExtra("PHOTO_URL", galleryPhotoURL);
              // PHOTO_INDEX is sent back so the caller can tell which slot the URL belongs to.
              imageReturnIntent.putExtra("PHOTO_INDEX", photoIndex);
              setResult(RESULT_OK, imageReturnIntent);
              finish();
            } else {
              RequestHelper.handleServerError(null, CropperActivity.this);
            }
          } else {
            //server side error
            AppLog.log("CropperActivity ->", "onResponse error");
            RequestHelper.handleServerError(galleryPhotoURL, CropperActivity.this);
          }
        } catch (JSONException e) {
          e.printStackTrace();
          RequestHelper.handleServerError(null, CropperActivity.this);
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        AppLog.log("CropperActivity ->", "onErrorResponse error");
        progressBar.setVisibility(View.GONE);
        RequestHelper.handleVolleyError(error, CropperActivity.this);
      }
    });
  }

  /**
   * Offline, only hides the progress bar shown by the click and says so.
   */
  public final void saveCroppedImage() {
    Context context = getApplicationContext();
    // The connectivity check comes before any file is written, so nothing is saved while offline.
    boolean isOnline = AppUtils.isNetworkAvailable(context);
    if (!isOnline) {
      //no internet access
      progressBar.setVisibility(View.GONE);
      Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
    } else {
      boolean success = false;
      String locaFilePath = null;
      String prefix = (photoIndex < 0) ? "loca_avatar_" : "loca_";
      // The name is the prefix plus epoch milliseconds; a time of 1234 gives "loca_1234.jpg".
      String filename = prefix + new Date().getTime() + ".jpg";
      // A null crop leaves success false, which ends in the upload-failed toast.
      Bitmap bitmap = cropImageView.getCroppedImage();
      if (bitmap != null) {
        String imagesDirStr = null;
        File imagesDir = AppUtils.getPicturesDirectory(context);
        // App-private storage is used only when the pictures directory is missing and cannot be
        // created.
        if (!imagesDir.exists() && !imagesDir.mkdirs()) {
          AppLog.log("CropperActivity ->", "Can't create directory to save image, so save to local app folder");
          success = AppUtils.saveBitmapToFile(bitmap, filename, context);
          if (success) {
            // The path is rebuilt from the same filename through getFileStreamPath, so croppedFile
            // and the returned path point to the app's files directory.
            locaFilePath = context.getFileStreamPath(filename).getAbsolutePath();
            croppedFile = new File(locaFilePath);
          }
        } else {
          imagesDirStr = imagesDir.getPath() + File.separator + filename;
          croppedFile = new File(imagesDirStr);
          try {
            FileOutputStream fos = new FileOutputStream(croppedFile);
            // If opening, compressing or closing the stream throws, the catch saves again to
            // app-private storage under the same filename and replaces croppedFile.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

            locaFilePath = imagesDirStr;
            success = true;
          } catch (Exception e) {
            AppLog.log("CropperActivity ->", "in catch, error saving to album, save to local app folder");
            success = AppUtils.saveBitmapToFile(bitmap, filename, context);
            if (success) {
              locaFilePath = context.getFileStreamPath(filename).getAbsolutePath();
              croppedFile = new File(locaFilePath);
            }
          }
        }
      }
      if (success) {
        AppLog.log("CropperActivity ->", "doCroppOperations before doServerRequest locaFilePath=" + locaFilePath);
        // The avatar branch finishes without hiding the bar. The gallery branch leaves the bar
        // visible until one of the upload callbacks hides it.
        if (photoIndex < 0) {
          //avatar
          Intent imageReturnIntent = new Intent();
          imageReturnIntent.putExtra("PHOTO_URL", locaFilePath);
          setResult(RESULT_OK, imageReturnIntent);
          finish();
        } else {
          //zdjecie do galerii
          uploadPhoto(locaFilePath);
        }
        AppLog.log("CropperActivity ->", "SUCCESS!  saved to: " + originalFilePath);
      } else {
        // Hides the bar that the click showed, since no request follows.
        progressBar.setVisibility(View.GONE);
        AppLog.log("CropperActivity ->", "NOT success, just return :( " + filename);
        Toast.makeText(getApplicationContext(), R.string.central_message_upload_fail, Toast.LENGTH_SHORT).show();
      }
    }
  }

  public final void initImageOptions() {
    imageLoader = ImageLoader.getInstance();

    DisplayImageOptions.Builder configBuilder = new DisplayImageOptions.Builder();
    configBuilder.resetViewBeforeLoading(false);
    // No disk cache is needed because the source is already a local file.
    configBuilder.cacheOnDisk(false);
    configBuilder.showImageForEmptyUri(R.drawable.ic_loading_image);
    configBuilder.imageScaleType(ImageScaleType.EXACTLY);
    configBuilder.considerExifParams(false);
    // RGB_565 uses 2 bytes per pixel instead of 4, so a 4000x3000 image takes about 24 MB rather
    // than 48 MB, with no alpha.
    configBuilder.bitmapConfig(Bitmap.Config.RGB_565);
    displayOptions = configBuilder.build();
  }

  public final void initViews() {
    cropImageView = (CropImageView) findViewById(R.id.cropImageView);
    // This is the default ratio. onCreate later switches it to 10:10 for avatars, so initViews
    // must run before that override.
    cropImageView.setAspectRatio(16, 10);
    saveButton = (Button) findViewById(R.id.save_button);
    progressBar = (ProgressBar) findViewById(R.id.progressBarCropper);
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The bar is hidden again on a failure or when the upload answers; success finishes the
        // activity.
        progressBar.setVisibility(View.VISIBLE);
        saveCroppedImage();
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_cropper);
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    setTitle(R.string.cropper_title);

    // The loader must exist before the synchronous load below, and the views must exist before
    // their aspect ratio is changed.
    initImageOptions();
    initViews();

    if (this.getIntent() != null) {
      Bundle extras = this.getIntent().getExtras();
      photoIndex = extras.getInt("PHOTO_INDEX", 0);
      originalFilePath = extras.getString("PHOTO_FILEPATH");
      if (originalFilePath != null && !originalFilePath.trim().isEmpty()) {
        AppLog.log("CropperActivity ->", "originalFilePath: " + originalFilePath);
      }
    }

    if (photoIndex < 0) {
      cropImageView.setAspectRatio(10, 10);
    }

    Bitmap bitmap = imageLoader.loadImageSync("file://" + originalFilePath, displayOptions);
    bitmap = fixOrientation(bitmap);
    cropImageView.setImageBitmap(bitmap);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The home arrow acts like back. No result is set, so the caller gets RESULT_CANCELED.
    if (id == android.R.id.home) {
      onBackPressed();
    }
    return super.onOptionsItemSelected(item);
  }
}
