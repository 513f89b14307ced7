/*
 * Captures a rectangle of the current GL framebuffer as an Android Bitmap in two steps. readPixels
 * copies raw RGBA bytes while the GL context is current, then posts this object to a Handler. On
 * the Handler's thread, run flips and converts the pixels and notifies the Callback. The Handler
 * is tied to the looper of the thread that constructs the reader.
 */
package app.settings2;

import android.graphics.Bitmap;
import android.opengl.GLES10;
import android.opengl.GLException;
import android.os.Handler;

import java.nio.IntBuffer;

public class PixelReader implements Runnable
{
   private final Handler handler = new Handler();
   private final int width, height;
   private final int left, top;
   private final Callback listener;
   private boolean ready;

   private final IntBuffer buffer;
   private final int[] pixels;

   private Bitmap result;

   public PixelReader(int left, int top, int width, int height, Callback callback)
   {
      this.left = left;
      this.top = top;
      this.width = width;
      this.height = height;
      this.listener = callback;
      // One int per pixel; the IntBuffer wraps this array, so glReadPixels fills it directly.
      this.pixels = new int[width * height];
      this.buffer = IntBuffer.wrap(pixels);
      this.buffer.position(0);
   }

   /**
    * Posts the conversion even after a failed read, so the callback always runs and then sees a
    * null bitmap.
    */
   public boolean readPixels()
   {
      /* Read the pixels */
      try
      {
         GLES10.glFlush();
         GLES10.glReadPixels(left, top, width, height, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE, buffer);
         ready = true;
      }
      catch (GLException e)
      {
         e.printStackTrace();
         ready = false;
      }

      /* Defer conversion to the handler's thread */
      handler.post(this);

      return ready;
   }

   public Bitmap getBitmap()
   {
      return result;
   }

   @Override
   public void run()
   {
      if (ready)
      {
         /* Successful read: flip rows and swap red and blue for the bitmap */
         int[] res = new int[width * height];
         int resltIdx, bufferIdx, y;
         int pixel;

         for (y = 0; y < height; y++)
         {
            resltIdx = y * width;
            // GL rows start at the bottom, so source row y is written to row height - y - 1.
            bufferIdx = (height - y - 1) * width;
            for (int x = 0; x < width; x++)
            {
               pixel = pixels[resltIdx + x];
               // Each int is treated as 0xAABBGGRR: red and blue are swapped and alpha is forced
               // opaque, so 0x80332211 becomes 0xFF112233.
               res[bufferIdx + x] = ((pixel << 16) & 0x00FF0000) | ((pixel >> 16) & 0x000000FF) | ((pixel) & 0x0000FF00) | 0xFF000000;
            }
         }

         result = Bitmap.createBitmap(res, width, height, Bitmap.Config.ARGB_8888);
      }
      else
      {
         /* Read failed, no bitmap */
         result = null;
      }

      if (listener != null)
         listener.onPixelsRead(this);
   }

   public interface Callback
   {
      public void onPixelsRead(PixelReader source);
   }
}
