/*
 * Collects helpers for the store top screen: reading a text stream, binding a section header,
 * opening a tapped banner link with analytics, and sizing views from the screen width. Two
 * AsyncTasks load an image into an ImageView. TopImageLoader downloads and shows a bitmap, then
 * PNG-encodes it, encrypts it with the key from LocalDataSaveManager and writes it to an
 * app-private file named by the URL-encoded image URL, appending that name to a comma-separated
 * preference list. TopLocalDataLoader reads that file back, decrypts it and shows it. Both tag the
 * ImageView with the bitmap so its owner can recycle it.
 */
package com.talbeza.android.sh_hanadan.store.topscreen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_hanadan.store.screen.StoreTopView;
import com.talbeza.android.util.ScreenUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class TopUtils
{
  public static boolean isLocalMode = false;
  
  /**
   * Decodes the stream as UTF-8 and joins its lines with no separator, because readLine drops line
   * breaks: "a\nb" yields "ab". Returns null on a read error. Closing the reader also closes the
   * stream.
   */
  public static String readStream(InputStream inputStream)
  {
    BufferedReader reader = null;
    String result = null;
    try
    {
      StringBuilder builder = new StringBuilder();
      reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
      for (;;)
      {
        String line = reader.readLine();
        if (line == null) {
          break;
        }
        builder.append(line);
      }
      result = builder.toString();
    }
    catch (IOException e)
    {
      result = null;
    }
    finally
    {
      if (reader != null) {
        try
        {
          reader.close();
        }
        catch (IOException e) {}
      }
    }
    return result;
  }
  
  public static void bindSectionHeader(SectionItem sectionItem, LinearLayout layout, StoreTopView storeTopView)
  {
    TextView titleText = (TextView)layout.findViewById(R.id.title_text);
    TextView descriptionText = (TextView)layout.findViewById(R.id.title_description);
    ImageView titleIcon = (ImageView)layout.findViewById(R.id.title_icon);
    ImageView sectionBorder = (ImageView)layout.findViewById(R.id.title_section_border);
    RelativeLayout titleLayout = (RelativeLayout)layout.findViewById(R.id.title_layout);
    String title = sectionItem.title;
    String description = sectionItem.description;
    if ((title == null) && (description == null)) {
      // With neither a title nor a description the whole header is hidden.
      titleLayout.setVisibility(View.GONE);
      return;
    }
    String imageUrl = sectionItem.imageUrl;
    // When only one of the two texts exists, just the missing text view is hidden.
    if (title == null) {
      titleText.setVisibility(View.GONE);
    } else {
      titleText.setText(title);
    }
    if (description == null) {
      descriptionText.setVisibility(View.GONE);
    } else {
      descriptionText.setText(description);
    }
    if (imageUrl != null)
    {
      // The icon is shown only for a section with an image.
      titleIcon.setVisibility(View.VISIBLE);
      // usingCachedXml chooses between the encrypted local copy and a fresh download, the same
      // choice the banners make with restoreFromLocal.
      if (storeTopView.usingCachedXml) {
        new TopLocalDataLoader(titleIcon, titleIcon.getContext()).execute(new String[] { imageUrl });
      } else {
        new TopImageLoader(titleIcon).execute(new String[] { imageUrl });
      }
    }
    sectionBorder.setVisibility(View.VISIBLE);
    storeTopView.addEffectView((LinearLayout)layout.findViewById(R.id.title_layout_set), StoreTopView.enumViewPosition.middle);
  }
  
  public static void openBannerUrl(Activity activity, String url)
  {
    String scheme = Uri.parse(url).getScheme();
    if (scheme == null) {
      return;
    }
    String parse = !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https") ? url : "com-access-webview://?url=".concat(String.valueOf(url));
    // The analytics event below is sent whatever this call returns.
    ExtensionSchemeUtils.canHandleUri(activity, parse);
    String gaParam = null;
    if (url != null)
    {
      Uri uri = Uri.parse(url);
      if (uri != null) {
        gaParam = uri.getQueryParameter("ga");
      }
    }
    AnalyticsConfig.action.trackEventDetailed("top", "banner_view", "banner_tap", null, gaParam, url, null);
  }
  
  /**
   * Sets the view to the full screen width and scales the height by the item's aspect ratio:
   * height 300 and width 600 on a 1080-pixel screen gives 540.
   */
  public static void resizeBannerImage(Context context, View view, float height, float width)
  {
    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
    int screenWidth = ScreenUtils.getScreenWidth(context);
    layoutParams.width = screenWidth;
    layoutParams.height = ((int)(height * screenWidth / width));
    view.setLayoutParams(layoutParams);
  }
  
  /**
   * Scales the height to the width that is left after horizontal padding. A middle item spans the
   * screen with 9 dp on each side, while a left or right item takes half the screen with 9 dp
   * outside and 4 dp inside. The existing params object is changed in place.
   */
  public static void layoutSectionItem(Context context, View view, StoreTopView.enumViewPosition position, float height, float width)
  {
    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
    int screenWidth = ScreenUtils.getScreenWidth(context);
    float density = context.getResources().getDisplayMetrics().density;
    // Converts dp to pixels rounded to the nearest value: at density 3, outer is 27 and inner is
    // 12.
    int outerPadding = (int)(9.0F * density + 0.5F);
    int innerPadding = (int)(4.0F * density + 0.5F);
    int totalPadding;
    if (position == StoreTopView.enumViewPosition.middle)
    {
      view.setPadding(outerPadding, 0, outerPadding, 0);
      totalPadding = outerPadding + outerPadding;
    }
    else
    {
      // 左右に並べる場合は画面幅の半分
      screenWidth /= 2;
      if (position == StoreTopView.enumViewPosition.left) {
        view.setPadding(outerPadding, 0, innerPadding, 0);
      } else {
        view.setPadding(innerPadding, 0, outerPadding, 0);
      }
      totalPadding = outerPadding + innerPadding;
    }
    // Example: a left item, screen 1080, density 3, size 200 by 400 gives width 540 and content
    // width 540 - 39 = 501, so the height is 200 * 501 / 400 = 250.5, truncated to 250.
    int scaledHeight = (int)(height * (screenWidth - totalPadding) / width);
    layoutParams.width = screenWidth;
    layoutParams.height = scaledHeight;
  }
  
  public static class TopImageLoader
    extends AsyncTask<String, Integer, Bitmap>
  {
    /**
     * Set in doInBackground so that onPostExecute can name the cache file after the same URL.
     */
    public String imageUrl = null;
    public ImageView imageView = null;
    
    public TopImageLoader(ImageView imageView)
    {
      this.imageView = imageView;
    }

    @Override
    public Bitmap doInBackground(String... params)
    {
      InputStream inputStream = null;
      // Only the first argument is used.
      imageUrl = params[0];
      Bitmap bitmap = null;
      try
      {
        inputStream = new URL(imageUrl).openConnection().getInputStream();
        // decodeStream returns null for data it cannot decode, and a null result skips both
        // display and caching.
        bitmap = BitmapFactory.decodeStream(inputStream);
      }
      catch (IOException e)
      {
        // I/O failures are logged and leave bitmap null.
        Log.e(getClass().getSimpleName(), e.getMessage(), e);
      }
      finally
      {
        if (inputStream != null) {
          try {
            inputStream.close();
          } catch (IOException e) {
          }
        }
      }
      return bitmap;
    }

    @Override
    public void onPostExecute(Bitmap bitmap)
    {
      if (bitmap != null)
      {
        imageView.setImageBitmap(bitmap);
        imageView.setTag(R.id.hadanan_image_data, bitmap);
        // 取得した画像を暗号化してローカルに保存する
        LocalDataSaveManager manager = LocalDataSaveManager.getInstance();
        String url = imageUrl;
        Context context = imageView.getContext().getApplicationContext();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The cache always holds PNG bytes, whatever format was downloaded; PNG ignores the
        // quality value.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        byte[] data = outputStream.toByteArray();
        SecretKeySpec secretKey = manager.getSecretKey(context);
        byte[] encrypted = null;
        // With no stored key, or when encryption throws, nothing is written to the cache.
        if (secretKey != null) {
          try
          {
            Cipher cipher = Cipher.getInstance("AES");
            // 1 is Cipher.ENCRYPT_MODE.
            cipher.init(1, secretKey);
            encrypted = cipher.doFinal(data);
          }
          catch (Exception e)
          {
            encrypted = null;
          }
        }
        if (encrypted != null)
        {
          try
          {
            // URL-encoding turns the whole URL into one file name without path separators, and
            // TopLocalDataLoader rebuilds the same name from the same URL.
            String fileName = URLEncoder.encode(url, "UTF-8");
            BufferedOutputStream bufferedOutput = null;
            try
            {
              // 0 is Context.MODE_PRIVATE, which replaces any earlier file with this name.
              FileOutputStream fileOutput = context.openFileOutput(fileName, 0);
              bufferedOutput = new BufferedOutputStream(fileOutput);
              bufferedOutput.write(encrypted);
              bufferedOutput.flush();
            }
            catch (Exception e) {}
            finally
            {
              if (bufferedOutput != null) {
                try {
                  bufferedOutput.close();
                } catch (IOException e) {
                }
              }
            }
            SharedPreferences sharedPreferences = context.getSharedPreferences("pref_store_top_view", 0);
            String fileList = sharedPreferences.getString("key_local_save_file_list", null);
            // Each save appends the name, so a URL cached twice appears twice in the list.
            String newFileList = fileList != null ? fileList + "," + fileName : fileName;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("key_local_save_file_list", newFileList);
            editor.commit();
          }
          catch (Exception e) {}
        }
      }
    }
  }
  
  public static class TopLocalDataLoader
    extends AsyncTask<String, Integer, Bitmap>
  {
    public Context context = null;
    public ImageView imageView = null;
    
    public TopLocalDataLoader(ImageView imageView, Context context)
    {
      this.imageView = imageView;
      this.context = context;
    }

    @Override
    public Bitmap doInBackground(String... params)
    {
      // Uses the same encoding as TopImageLoader so that it finds the file that loader wrote.
      String str = params[0];
      Bitmap ret = null;
      LocalDataSaveManager manager;
      try
      {
        manager = LocalDataSaveManager.getInstance();
      }
      catch (Exception e)
      {
        Log.e(getClass().getSimpleName(), e.getMessage(), e);
        return ret;
      }
      try
      {
        String name = URLEncoder.encode(str, "UTF-8");
        // null when the file is missing or unreadable; the task then returns null and the view
        // keeps its current image.
        byte[] file = LocalDataSaveManager.DataEncryptExecutor.readFileBytes(name, context);
        if (file != null)
        {
          byte[] buf = null;
          SecretKeySpec secretKey = manager.getSecretKey(context);
          if (secretKey != null) {
            try
            {
              Cipher cipher = Cipher.getInstance("AES");
              // 2 is Cipher.DECRYPT_MODE. A different key or damaged file makes doFinal throw,
              // which leaves buf null.
              cipher.init(2, secretKey);
              buf = cipher.doFinal(file);
            }
            catch (Exception e1)
            {
              buf = null;
            }
          }
          if (buf != null)
          {
            // decodeByteArray returns null for bytes that are not a decodable image.
            ret = BitmapFactory.decodeByteArray(buf, 0, buf.length);
          }
        }
      }
      catch (Exception e) {}
      return ret;
    }

    @Override
    public void onPostExecute(Bitmap bitmap)
    {
      // A null result leaves the ImageView unchanged and untagged.
      if (bitmap != null)
      {
        imageView.setImageBitmap(bitmap);
        imageView.setTag(R.id.hadanan_image_data, bitmap);
      }
    }
  }
}
