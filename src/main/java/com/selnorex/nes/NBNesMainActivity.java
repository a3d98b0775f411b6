/*
 * Runs one bundled NES game. On creation it reads the game name from an XML resource, copies the
 * ROM and config.xml from assets on first run, loads the ROM into an emulator instance and sizes
 * the view's buffer to the video. Surface callbacks give the holder to the emulator and center the
 * video in it, and focus changes pause and resume emulation. The save and load menu items open a
 * slot picker for a result, and the result branch writes or loads the chosen slot file. Screen
 * density, game name and the sound flag are shared through static GameSettings fields.
 */
package com.selnorex.nes;

import com.selnorex.nes.dalf.R;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.androidemu.Emulator;
import com.selnorex.GameSettings;
import com.selnorex.ads.SaveSlotsActivity;
import com.selnorex.input.NesInputView;
import com.selnorex.input.KeyValueListener;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class NBNesMainActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener,
      SurfaceHolder.Callback, View.OnTouchListener,
      KeyValueListener, InputListener
   {
   private Emulator emulator;
   private NBNesEmuView emuView;
   /**
    * Video position centered in the surface, rebuilt on each surfaceChanged.
    */
   private Rect videoRect = new Rect();
   private int surfaceWidth;
   private int surfaceHeight;
   /**
    * Set by prepareRomFile from the GameName attribute and published to GameSettings.gameName only
    * after preparation succeeds.
    */
   private String gameName;

   private int retries = 0;

   /**
    * Returns the ROM's path in the shared ROM directory, or an empty string on any failure, which
    * onCreate then rejects. For example, a GameName of Foo gives getRomDir() + "Foo.nes".
    */
   private String prepareRomFile() 
      {
      String nesFile = "";
      gameName = "";
      try
         {
         // get game name:
         try
            {
            // The name is the first attribute of a GameName start tag; if several such tags exist,
            // the last one wins.
            XmlResourceParser parser = getResources().getXml(R.xml.game_name);
            for (int eventType = parser.getEventType();
                  eventType != XmlPullParser.END_DOCUMENT;
                  eventType = parser.next())
               {
               if (eventType == XmlPullParser.START_TAG)
                  {
                  if (parser.getName().equals("GameName"))
                     {
                     gameName = parser.getAttributeValue(0);
                     }
                  }
               }
            }
         catch (Exception e)
            {
            // Any parse failure, including a missing resource, returns the empty path so the
            // activity closes.
            gameName = "";
            return nesFile;
            }

         // Each directory is created if absent and the boolean result is ignored, so a failed
         // create only shows up as an IOException when the output file is opened.
         ensureDirectory(GameSettings.getRomDir());
         ensureDirectory(GameSettings.getRomDirFor(getPackageName()));

         // getRomDir is concatenated directly, so this path relies on it ending with a separator.
         nesFile = GameSettings.getRomDir() + gameName + ".nes";

         File nesFileHandle = new File(nesFile);
         // Copying runs only when the ROM file is absent, and config.xml is written only on that
         // same pass. A missing asset named after the game throws IOException, which yields the
         // empty path.
         if (!nesFileHandle.exists())
            {
            // need to copy it from assets: 
            InputStream romFileInput = getAssets().open(gameName + ".nes");
            OutputStream romFileOutput = new FileOutputStream(nesFileHandle);
            try
               {
               // Copies in 4096-byte chunks until read returns -1.
               byte fileContent[] = new byte[4096];
               int bytesRead = -1;
               while ((bytesRead = romFileInput.read(fileContent)) >= 0)
                  {
                  romFileOutput.write(fileContent, 0, bytesRead);
                  }
               // Closing inside the try sends a failed close to the catch as well, so that partial
               // file is deleted too.
               romFileOutput.close();
               }
            catch (Exception e)
               {
               // failed
               romFileOutput.close();
               // A partial ROM file is removed, so the next start copies it again.
               nesFileHandle.delete();
               // An empty path rather than a partial one makes onCreate finish the activity.
               return "";
               }
            finally
               {
               // Runs on both the success and failure paths, including after the return above.
               romFileInput.close();
               }

            // ROM is out, let's get the config file as well:
            File configFileHandle = new File(GameSettings.getRomDirFor(getPackageName()) + "config.xml");
            // config.xml goes to the package-specific directory, not to the shared one that holds
            // the ROM.
            InputStream configFileInput = getAssets().open("config.xml");
            OutputStream configFileOutput = new FileOutputStream(configFileHandle);
            // A failure here is not reported: the config file is not deleted and the ROM path is
            // still returned.
            try
               {
               byte fileContent[] = new byte[4096];
               int bytesRead = -1;
               while ((bytesRead = configFileInput.read(fileContent)) >= 0)
                  {
                  configFileOutput.write(fileContent, 0, bytesRead);
                  }
               configFileOutput.close();
               }
            catch (Exception e)
               {
               // failed
               configFileOutput.close();
               }
            finally
               {
               configFileInput.close();
               }
            }
         }
      catch (IOException e)
         {
         // An IOException from opening an asset or the output file, or from a close, yields the
         // empty path.
         nesFile = "";
         }

      return nesFile;
      }

   /**
    * Returns true only when the directory was missing and mkdirs created it. An existing directory
    * and a failed create both return false.
    */
   private static boolean ensureDirectory(String newDir) 
      {
      File dir = new File(newDir);
      if (!dir.exists())
         {
         return dir.mkdirs();
         }
      return false;

      }

   /**
    * Forwards the key state reported by the input view to the emulator unchanged; this is the only
    * route key input takes.
    */
   @Override
   public final void onKeyValueChanged(int state) 
      {
      emulator.setKeyStates(state);
      }

   /**
    * onCreate also calls this when ROM preparation fails, and the emulator already exists then
    * though no ROM was loaded.
    */
   @Override
   public void finish() 
      {
      super.finish();
      if (emulator != null)
         {
         emulator.unloadROM();
         }
      }

   /**
    * Request codes match onOptionsItemSelected: 0 is load, 1 is save. Both take the slot file path
    * from the returned data URI.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
      {
      switch (requestCode)
         {
         case 0:
               if (resultCode == RESULT_OK)
                  {
                  String stateFileName = data.getData().getPath();
                  // Loading is skipped silently when the chosen slot has no file.
                  if (new File(stateFileName).exists())
                     {
                     emulator.loadState(stateFileName);
                     }
                  }
               break;
         case 1:
               if (resultCode == RESULT_OK)
                  {
                  String stateFileName = data.getData().getPath();
                  // Emulation stays paused during the save. It resumes below only if the window
                  // has focus; otherwise onWindowFocusChanged resumes it later.
                  emulator.pause();
                  
                  FileOutputStream fout = null;
                  BufferedOutputStream bos = null;
                  ZipOutputStream out = null;
                  try
                     {
                     fout = new FileOutputStream(stateFileName);
                     bos = new BufferedOutputStream(fout);
                     out = new ZipOutputStream(bos);

                     // The slot file is written as a zip with one entry holding a PNG of the
                     // current frame.
                     ZipEntry thumbEntry = new ZipEntry("screenshot.png");
                     out.putNextEntry(thumbEntry);
                     int width = emulator.getVideoWidth();
                     int height = emulator.getVideoHeight();
                     // Two bytes per pixel for RGB_565; for example, a 256 by 240 frame needs
                     // 122880 bytes.
                     ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 2);
                     emulator.getScreenshot(buffer);
                     Bitmap.Config conf = Bitmap.Config.RGB_565;
                     Bitmap thumb = Bitmap.createBitmap(width, height, conf);
                     thumb.copyPixelsFromBuffer(buffer);
                     // PNG is lossless, so the quality argument of 100 has no effect.
                     thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
                     out.flush();
                     out.closeEntry();
                     // The zip is finished and closed before saveState is given the same path. The
                     // closes in finally then run on streams that are already closed.
                     out.close();

                     thumb.recycle();            
                     emulator.saveState(stateFileName);
                     if (hasWindowFocus())
                        {
                        emulator.resume();
                        }
                     }
                  catch (FileNotFoundException e)
                     {
                     // Errors are only logged. The resume call is skipped, so emulation stays
                     // paused until focus returns.
                     Log.e("NBNesMainActivity", "FileNotFoundException: " + e.getMessage());
                     }
                  catch (IOException e)
                     {
                     Log.e("NBNesMainActivity", "IOException: " + e.getMessage());
                     }
                  finally
                     {
                     // Each stream is closed on its own, ignoring errors, so a failure partway
                     // through still releases the file.
                     if (out != null)
                        {
                        try
                           {
                           out.close();
                           }
                        catch (IOException e)
                           {
                           // ignore
                           }
                        }
                     if (bos != null)
                        {
                        try
                           {
                           bos.close();
                           }
                        catch (IOException e)
                           {
                           // ignore
                           }
                        }
                     if (fout != null)
                        {
                        try
                           {
                           fout.close();
                           }
                        catch (IOException e)
                           {
                           // ignore
                           }
                        }
                     }
                  }
              break;
         default:
               break;
         }
      }

   /**
    * Window features must be requested before setContentView. The emulator is created before
    * prepareRomFile so that the finish call on failure finds it.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) 
      {
      super.onCreate(savedInstanceState);

      getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      
      DisplayMetrics metrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(metrics);      
      // Publishes the screen density to other code through GameSettings.
      GameSettings.screenDpi = metrics.densityDpi;        

      // Volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // The registered callback has an empty body, so preference changes have no effect here.
      PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

      emulator = Emulator.createInstance(getApplicationContext(), "nes");

      setContentView(R.layout.nesemulator);
      FrameLayout frame = (FrameLayout)findViewById(R.id.frame);
      // Added as the last child of the frame, so it draws above the emulator view; its key states
      // arrive in onKeyValueChanged.
      NesInputView inputView = new NesInputView(this, null);
      frame.addView(inputView);
      inputView.setKeyListener(this);

      emuView = (NBNesEmuView)findViewById(R.id.emulator);
      // Lets the surface callbacks below pass the surface to the emulator.
      emuView.getHolder().addCallback(this);
      emuView.setOnTouchListener(this);
      
      emuView.requestFocus();
            
      // load game ROM
      emulator.setOption("soundEnabled", true);
      // Options are set before loadROM runs.
      emulator.setOption("accurateRendering", true);
      emulator.setOption("flipScreen", true);
            
      String file = prepareRomFile();
      // A successful path always ends in .nes. The empty failure path fails this check and closes
      // the activity.
      if (!file.toLowerCase().endsWith("nes")) 
      {
         finish();
         }
      else
         {
         GameSettings.gameName = gameName;
         emulator.loadROM(file);
         int width = emulator.getVideoWidth();
         int height = emulator.getVideoHeight();
         // Fixes the surface buffer at the native video size, and the SurfaceView scales that
         // buffer to the view.
         emuView.setVideoSize(width, height);
         }
      }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) 
      {
      super.onCreateOptionsMenu(menu);
      // Item ids 0, 1 and 2 are the ids that onOptionsItemSelected and onPrepareOptionsMenu look
      // up.
      menu.add(0, 0, 0, R.string.save).setIcon(android.R.drawable.ic_menu_save);
      menu.add(0, 1, 0, R.string.load).setIcon(android.R.drawable.ic_menu_set_as);
      menu.add(0, 2, 0, R.string.disableSound).setIcon(android.R.drawable.ic_lock_silent_mode);
      return true;
      }

   @Override
   public void onDestroy() 
      {
      super.onDestroy();
      // The sound flag is reset on destroy so the next start begins enabled.
      GameSettings.soundEnabled = true;
      }

   /**
    * Any intent delivered here is ignored.
    */
   @Override
   protected void onNewIntent(Intent intent) 
      {
      }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) 
      {
      switch (item.getItemId())
         {
         // Saving needs mounted external storage; otherwise only a toast is shown.
         case 0:
               // save state
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
               {
               Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
               }
            else
               {     
               Intent saveIntent = new Intent(this, SaveSlotsActivity.class);
               // extra_mode is true for save and false for load. Request code 1 sends the result
               // to the save branch of onActivityResult.
               saveIntent.putExtra("extra_mode", true);
               saveIntent.setData(getIntent().getData());
               startActivityForResult(saveIntent, 1);
               }
               return true;
         case 1:
               // load state
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
               {
               Toast.makeText(this, R.string.load_failed, Toast.LENGTH_SHORT).show();
               }
            else
               {     
               Intent loadIntent = new Intent(this, SaveSlotsActivity.class);
               loadIntent.putExtra("extra_mode", false);
               loadIntent.setData(getIntent().getData());
               // Request code 0 sends the result to the load branch.
               startActivityForResult(loadIntent, 0);
               }                   
            return true;
         case 2:
               // Flips the shared flag and hands it to the emulator; the menu title is refreshed
               // in onPrepareOptionsMenu.
               GameSettings.soundEnabled = !GameSettings.soundEnabled; 
               emulator.setOption("soundEnabled", GameSettings.soundEnabled);
               return true;
         default:
               break;
         }
      return super.onOptionsItemSelected(item);
      }

   @Override
   protected void onPause() 
      {
      super.onPause();
      // Nothing resumes the emulator in onResume; only regaining window focus does.
      emulator.pause();
      }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) 
      {
      super.onPrepareOptionsMenu(menu);
      MenuItem soundItem = menu.findItem(2);
      if (GameSettings.soundEnabled)
         {
         soundItem.setTitle(R.string.disableSound).setIcon(android.R.drawable.ic_lock_silent_mode);
         }
      else
         {
         soundItem.setTitle(R.string.enableSound).setIcon(android.R.drawable.ic_lock_silent_mode_off);
         }
      // Preparing the menu pauses emulation, and resuming is left to onWindowFocusChanged.
      emulator.pause();

      return true;
      }

   @Override
   protected void onResume() 
      {
      // Resuming is left to onWindowFocusChanged, so emulation stays paused until the window has
      // focus.
      super.onResume();
      }

   public void onSharedPreferenceChanged(SharedPreferences prefs, String key) 
      {
      }

   @Override
   public void onStop() 
      {
      super.onStop();

      // A zero delay still runs the launcher on a later pass of the main thread's loop, after
      // onStop returns.
      Handler h = new Handler();
      h.postDelayed(new SaveNotifyLauncher(this), 0);
      }

   public boolean onTouch(View view, MotionEvent event) 
      {
      // Returning false leaves touch events to the view's own handling.
      return false;
      }

   @Override
   public void onWindowFocusChanged(boolean hasFocus) 
      {
      super.onWindowFocusChanged(hasFocus);
      if (hasFocus)
         {
         // Clears all keys before resuming so that no key state from before the focus loss carries
         // over.
         emulator.setKeyStates(0);
         emulator.resume();
         }
      else
         {
         emulator.pause();
         }
      }

   /**
    * Centers the video using integer division. For example, a 256 by 240 video on an 800 by 480
    * surface gives left 272, top 120, right 528 and bottom 360. A surface smaller than the video
    * gives negative offsets.
    */
   public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
      {
      surfaceWidth = width;
      surfaceHeight = height;
      int videoWidth = emulator.getVideoWidth();
      int videoHeight = emulator.getVideoHeight();
      videoRect.left = (surfaceWidth - videoWidth) / 2;
      videoRect.top = (surfaceHeight - videoHeight) / 2;
      videoRect.right = videoRect.left + videoWidth;
      videoRect.bottom = videoRect.top + videoHeight;
      emulator.setSurfaceRegion(videoRect.left, videoRect.top, videoWidth, videoHeight);
      }

   public void surfaceCreated(SurfaceHolder holder) 
      {
      // The emulator draws to this holder until surfaceDestroyed hands it null.
      emulator.setSurface(holder);
      }

   public void surfaceDestroyed(SurfaceHolder holder) 
   {
   emulator.setSurface(null);
   }

}
