package com.selnorex.nes;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.selnorex.GameSettings;

public class NBNesEmuView extends SurfaceView
   {
   private int scale = 2;
   private int width;
   private int height;
   private InputListener listener;

   public NBNesEmuView(Context context, AttributeSet attrs)
      {
      super(context, attrs);
      // RGB_565 keeps two bytes per pixel, the same layout the screenshot path copies into an
      // RGB_565 bitmap.
      SurfaceHolder holder = getHolder();
      holder.setFormat(PixelFormat.RGB_565);
      holder.setKeepScreenOn(true);

      setFocusableInTouchMode(true);
      }

   // Sizes the surface buffer to the video and publishes the view size in the shared settings
   private void applySurfaceSize()
      {
      // The view's own measured size, zero for both dimensions before layout.
      int surfaceWidth = getWidth();
      int surfaceHeight = getHeight();
      GameSettings.viewHeight = surfaceHeight;
      GameSettings.viewWidth = surfaceWidth;
      // A video size of zero, before a ROM is loaded, leaves the buffer at the view's size.
      getHolder().setFixedSize(width, height);
      }

   public final void setVideoSize(int width, int height)
      {
      // Only a changed video size triggers a resize, so repeated calls with the same dimensions do
      // nothing.
      if (this.width != width || this.height != height)
         {
         this.width = width;
         this.height = height;
         applySurfaceSize();
         }
      }

   /*
    * @see android.view.View#onSizeChanged(int, int, int, int)
    */
   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh)
      {
      // Re-publishes the view size whenever layout changes, since setVideoSize alone never sees
      // the view grow or shrink.
      applySurfaceSize();
      }

   /*
    * @see android.view.View#onTrackballEvent(android.view.MotionEvent)
    */
   @Override
   public boolean onTrackballEvent(MotionEvent event)
      {
      if (listener != null)
         {
         // The listener is only checked; the trackball event always falls through to the default
         // handling.
         }
      return super.onTrackballEvent(event);
      }

   }
