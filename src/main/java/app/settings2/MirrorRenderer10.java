/*
 * Draws a background image as a flat quad or as a cylinder using OpenGL ES 1.x fixed-function
 * calls, optionally with a 24-vertex frame around it. The setters only store a value and OR a bit
 * into a dirty mask: 1 for clear color, 2 for geometry, 4 for textures and mesh, 8 for frame. The
 * GL work happens later in processDirty, which setFlipped2 triggers, and which rebuilds only what
 * those bits name. draw then renders the current mesh and frame, picking the front or back half
 * texture per pass when the image is split. All GL calls need the GL context to be current on the
 * calling thread.
 */
package app.settings2;

import android.graphics.Bitmap;
import android.opengl.GLES10;
import android.opengl.Matrix;
import app.render.BitmapTexture10;
import app.render.FixedFunctionMesh;
import app.render.VertexBuffer;

public class MirrorRenderer10 extends BackgroundImage
{

   private final Object owner;

   /**
    * Only toggled by setFlipped2, where any change forces a full texture rebuild.
    */
   private boolean flipped = false;
   /**
    * Stays at 2 in this class. buildPlaneMesh uses it to size the quad by 250 / 2 = 125 and push
    * it to a depth of -(250 - 2) = -248.
    */
   private float zoom = 2.0f;
   /**
    * ARGB clear color. setRotation writes it, getScrollPosition returns it and applyClearColor
    * sends it to GL.
    */
   private int color = 0x00000000;
   private ImageMode projection = ImageMode.Regular;
   private ScrollDirection split = ScrollDirection.None;
   /**
    * Half-extent of the flat quad along its shorter side, before the aspect stretch. Changing it
    * only remakes the geometry (bit 2) and keeps the textures.
    */
   private float scale = 2.0f;
   private boolean frameEnabled = false;
   /**
    * ARGB color given to every frame vertex; 0x7F7F7F7F puts each channel near 0.5.
    */
   private int tint = 0x7F7F7F7F;

   /* Bits: 1 clear color, 2 mesh geometry, 4 textures and mesh, 8 frame */
   private int dirtyFlags = -1;

   private Bitmap image;
   private BitmapTexture10 frontTexture = null;
   /**
    * Only created when the image is split; it holds the half shown on pass 2.
    */
   private BitmapTexture10 backTexture = null;

   private FixedFunctionMesh mesh = null;
   /**
    * Model matrix multiplied onto the GL matrix stack around each mesh draw; each mesh builder
    * resets and rebuilds it.
    */
   private final float[] transform = new float[16];

   private VertexBuffer frame = null;
   private final float[] frameTransform = new float[16];

   public MirrorRenderer10(Object owner)
   {
      super();
      this.owner = owner;
   }

   /**
    * Draws the mesh with the source color taken unscaled and the destination scaled by one minus
    * source alpha. It then restores the usual alpha blend, so the frame and any later draws are
    * unaffected. Push and pop keep the caller's modelview matrix intact.
    */
   private void drawMirror(int pass)
   {
      if (mesh != null)
      {
         GLES10.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);
         GLES10.glPushMatrix();
         GLES10.glMultMatrixf(transform, 0);
         /* Pass 2 shows the second half of a split image */
         if ((split != ScrollDirection.None) && (pass == 2))
         {
            // The texture is bound per draw because split meshes are built without one.
            mesh.setTextureId(backTexture.textureId);
         }
         else
         {
            mesh.setTextureId(frontTexture.textureId);
         }
         mesh.draw();
         GLES10.glPopMatrix();
         GLES10.glBlendFunc(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);
      }

      // The frame is drawn after the mesh, under the restored default blend.
      if (frame != null)
      {
         GLES10.glPushMatrix();
         GLES10.glMultMatrixf(frameTransform, 0);
         frame.drawQuads();
         GLES10.glPopMatrix();
      }
   }

   @Override
   public int getScrollPosition()
   {
      // Returns the stored clear color, the same value setRotation writes.
      return color;
   }

   @Override
   public void setBitmap(Bitmap image)
   {
      // Each setter compares first, so an unchanged value leaves the dirty bits alone. A new image
      // needs new textures, so it marks bit 4.
      if (this.image != image)
      {
         this.image = image;
         markDirty(4);
      }
   }

   @Override
   public void setScale(float scale)
   {
      if (this.scale != scale)
      {
         this.scale = scale;
         markDirty(2);
      }
   }

   /**
    * Changing the split layout changes how many textures exist and what each holds, so it needs
    * bit 4.
    */
   @Override
   public void setScrollDirection(ScrollDirection direction)
   {
      if (this.split != direction)
      {
         this.split = direction;
         markDirty(4);
      }
   }

   @Override
   public void setImageMode(ImageMode mode)
   {
      if (this.projection != mode)
      {
         this.projection = mode;
         markDirty(4);
      }
   }

   /**
    * Stores the ARGB clear color. Only bit 1 is marked, so no mesh or texture is rebuilt.
    */
   @Override
   public void setRotation(int color)
   {
      if (this.color != color)
      {
         this.color = color;
         markDirty(1);
      }
   }

   /**
    * Stores whether a frame should exist; recycleFrame, run for bit 8, creates it or drops it.
    */
   @Override
   public void setFlipped(boolean flag)
   {
      if (this.frameEnabled != flag)
      {
         this.frameEnabled = flag;
         markDirty(8);
      }
   }

   /**
    * Stores the frame color. Bit 8 makes recycleFrame rebuild the frame so the new color takes
    * effect.
    */
   @Override
   public void setAlpha(int color)
   {
      if (this.tint != color)
      {
         this.tint = color;
         markDirty(8);
      }
   }

   /**
    * Ignores the size and sets every bit (-1), so the next processDirty rebuilds clear color,
    * textures, mesh and frame.
    */
   @Override
   public void setTargetSize(int width, int height)
   {
      this.dirtyFlags = -1;
   }

   /**
    * Only marks everything dirty. GL objects are freed and recreated on the next processDirty, not
    * here.
    */
   @Override
   public void release()
   {
      this.dirtyFlags = -1;
   }

   /**
    * Builds 24 vertices: the same ring of eight points (corners and edge midpoints at ±1, third
    * argument 1) written in three axis orders. They are uploaded once and scaled by 250 to match
    * the 250 scale used for the mesh.
    */
   protected void createFrame()
   {
      this.frame = new VertexBuffer(24, true);
      this.frame.setColor(tint);

      frame.setVertexXYZ(0, 1.0f, 1.0f, 1.0f);
      frame.setVertexXYZ(1, 1.0f, 0.0f, 1.0f);
      frame.setVertexXYZ(2, 1.0f, -1.0f, 1.0f);
      frame.setVertexXYZ(3, 0.0f, -1.0f, 1.0f);

      frame.setVertexXYZ(4, -1.0f, -1.0f, 1.0f);
      frame.setVertexXYZ(5, -1.0f, 0.0f, 1.0f);
      frame.setVertexXYZ(6, -1.0f, 1.0f, 1.0f);
      frame.setVertexXYZ(7, 0.0f, 1.0f, 1.0f);

      frame.setVertexYZX(8, 1.0f, 1.0f, 1.0f);
      frame.setVertexYZX(9, 1.0f, 0.0f, 1.0f);
      frame.setVertexYZX(10, 1.0f, -1.0f, 1.0f);
      frame.setVertexYZX(11, 0.0f, -1.0f, 1.0f);

      frame.setVertexYZX(12, -1.0f, -1.0f, 1.0f);
      frame.setVertexYZX(13, -1.0f, 0.0f, 1.0f);
      frame.setVertexYZX(14, -1.0f, 1.0f, 1.0f);
      frame.setVertexYZX(15, 0.0f, 1.0f, 1.0f);

      frame.setVertexXZY(16, 1.0f, 1.0f, 1.0f);
      frame.setVertexXZY(17, 1.0f, 0.0f, 1.0f);
      frame.setVertexXZY(18, 1.0f, -1.0f, 1.0f);
      frame.setVertexXZY(19, 0.0f, -1.0f, 1.0f);

      frame.setVertexXZY(20, -1.0f, -1.0f, 1.0f);
      frame.setVertexXZY(21, -1.0f, 0.0f, 1.0f);
      frame.setVertexXZY(22, -1.0f, 1.0f, 1.0f);
      frame.setVertexXZY(23, 0.0f, 1.0f, 1.0f);

      frame.upload();

      Matrix.setIdentityM(frameTransform, 0);
      Matrix.scaleM(frameTransform, 0, 250.0f, 250.0f, 250.0f);
   }

   /**
    * ORs bits in, so requests pile up until processDirty clears them. Being public, it also lets
    * outside code force a rebuild.
    */
   public void markDirty(int bits)
   {
      this.dirtyFlags |= bits;
   }

   /**
    * Unpacks ARGB into GL floats; for example, 0x80FF0000 gives r = 1, g = 0, b = 0 and a =
    * 128/255 ≈ 0.50.
    */
   protected void applyClearColor()
   {
      float r, g, b, a;
      int c = this.color;

      r = ((c >> 16) & 0xFF) / 255.0f;
      g = ((c >> 8) & 0xFF) / 255.0f;
      b = (c & 0xFF) / 255.0f;
      a = ((c >> 24) & 0xFF) / 255.0f;

      GLES10.glClearColor(r, g, b, a);
   }

   /**
    * Always deletes the old buffer first, so a tint change rebuilds with the new color and a
    * disabled frame is left null.
    */
   protected void recycleFrame()
   {
      if (frame != null)
      {
         frame.deleteBuffer();
         frame = null;
      }

      if (frameEnabled)
         createFrame();
   }

   /**
    * With regen true, both textures are released and rebuilt; with false they are kept and reused.
    * The mesh is always released first. A null image leaves the mesh null, so drawMirror draws
    * only the frame.
    */
   protected void rebuildTextures(boolean regen)
   {
      if (regen)
      {
         if (frontTexture != null)
         {
            frontTexture.release();
            frontTexture = null;
         }

         if (backTexture != null)
         {
            backTexture.release();
            backTexture = null;
         }
      }

      if (mesh != null)
      {
         mesh.releaseBuffer();
         mesh = null;
      }

      if (image == null)
         return;

      // Regular mode gets a flat quad; every other mode gets the cylinder.
      if (projection == ImageMode.Regular)
         buildPlaneMesh(regen);
      else
         buildCylinderMesh(regen);
   }

   protected void buildCylinderMesh(boolean regen)
   {
      int w, h;

      if (split == ScrollDirection.None)
      {
         w = image.getWidth();
         h = image.getHeight();

         if (regen || (frontTexture == null))
            frontTexture = new BitmapTexture10(image);

         // The radius is h·(2π/w)/2 = πh/w; a 2048×512 image gives π·512/2048 ≈ 0.785.
         float radius =
            (float) (((double) h * (Math.PI * 2.0 / (double) w)) / (2.0 * 1.0d));
         mesh = new FixedFunctionMesh(61, 2, true);
         mesh.setCircleVertices(Math.PI * 2.0, 0.0f, 0.0f, 1.0f, radius, -radius);
         mesh.setHorizontalTexCoords(0.0f);
         mesh.setTextureId(frontTexture.textureId);
         mesh.flush();
      }
      else
      {
         // Horizontal splits halve the width and vertical splits halve the height, giving the size
         // of each half.
         if ((split == BackgroundImage.ScrollDirection.Horizontal_LR) || (split == BackgroundImage.ScrollDirection.Horizontal_RL))
         {
            w = image.getWidth() / 2;
            h = image.getHeight();
         }
         else
         {
            w = image.getWidth();
            h = image.getHeight() / 2;
         }

         // Copies the halves into two w×h textures. A negative draw offset moves the second half
         // onto the canvas origin: Horizontal_LR puts the left half in front and the right half in
         // back, and the _RL layouts swap them.
         if (regen || (frontTexture == null))
         {
            frontTexture = new BitmapTexture10(w, h);
            backTexture = new BitmapTexture10(w, h);

            switch (split)
            {
               case Horizontal_LR:
                  frontTexture.canvas.drawBitmap(image, 0.0f, 0.0f, null);
                  backTexture.canvas.drawBitmap(image, -w, 0.0f, null);
                  break;
               case Horizontal_RL:
                  backTexture.canvas.drawBitmap(image, 0.0f, 0.0f, null);
                  frontTexture.canvas.drawBitmap(image, -w, 0.0f, null);
                  break;
               case Vertical_LR:
                  frontTexture.canvas.drawBitmap(image, 0.0f, 0.0f, null);
                  backTexture.canvas.drawBitmap(image, 0.0f, -h, null);
                  break;
               case Vertical_RL:
                  backTexture.canvas.drawBitmap(image, 0.0f, 0.0f, null);
                  frontTexture.canvas.drawBitmap(image, 0.0f, -h, null);
                  break;
               default:
                  break;
            }

            backTexture.upload();
            frontTexture.upload();
         }

         float radius =
            (float) (((double) h * (Math.PI * 2.0 / (double) w)) / (2.0 * 1.0d));
         // No texture is set here; drawMirror picks front or back on each pass.
         mesh = new FixedFunctionMesh(61, 2, true);
         mesh.setCircleVertices(Math.PI * 2.0, 0.0f, 0.0f, 1.0f, radius, -radius);
         mesh.setHorizontalTexCoords(0.0f);
         mesh.flush();
      }

      // Matrix.rotateM and scaleM post-multiply, so vertices are scaled by 250 first and then
      // rotated -90° about X.
      Matrix.setIdentityM(transform, 0);
      Matrix.rotateM(transform, 0, -90.0f, 1.0f, 0.0f, 0.0f);
      Matrix.scaleM(transform, 0, 250.0f, 250.0f, 250.0f);
   }

   /**
    * Builds a quad whose shorter side spans ±scale and whose longer side is stretched by the
    * aspect ratio. With scale 2, a 1024×512 image gives x from -4 to 4 and y from 2 to -2.
    */
   protected void buildPlaneMesh(boolean regen)
   {
      float mscale;
      int w, h;

      if (split == ScrollDirection.None)
      {
         w = image.getWidth();
         h = image.getHeight();

         if (regen || (frontTexture == null))
            frontTexture = new BitmapTexture10(image);

         mesh = new FixedFunctionMesh(2, 2, false);

         mscale = scale;
         if (w > h)
         {
            float r = (float) w / (float) h;
            mesh.setLineVertices(-mscale * r, mscale, mscale * r, -mscale);
         }
         else
         {
            float r = (float) h / (float) w;
            mesh.setLineVertices(-mscale, mscale * r, mscale, -mscale * r);
         }

         mesh.setHorizontalTexCoords(0.0f);
         mesh.setTextureId(frontTexture.textureId);
         mesh.flush();
      }
      else
      {
         if ((split == BackgroundImage.ScrollDirection.Horizontal_LR) || (split == BackgroundImage.ScrollDirection.Horizontal_RL))
         {
            w = image.getWidth() / 2;
            h = image.getHeight();
         }
         else
         {
            w = image.getWidth();
            h = image.getHeight() / 2;
         }

         if (regen || (frontTexture == null) || (backTexture == null))
         {
            frontTexture = new BitmapTexture10(w, h);
            backTexture = new BitmapTexture10(w, h);

            switch (split)
            {
               case Horizontal_LR:
                  frontTexture.canvas.drawBitmap(image, 0.0f, 0.0f, null);
                  backTexture.canvas.drawBitmap(image, -w, 0.0f, null);
                  break;
               case Horizontal_RL:
                  backTexture.canvas.drawBitmap(image, 0.0f, 0.0f, null);
                  frontTexture.canvas.drawBitmap(image, -w, 0.0f, null);
                  break;
               case Vertical_LR:
                  frontTexture.canvas.drawBitmap(image, 0.0f, 0.0f, null);
                  backTexture.canvas.drawBitmap(image, 0.0f, -h, null);
                  break;
               case Vertical_RL:
                  backTexture.canvas.drawBitmap(image, 0.0f, 0.0f, null);
                  frontTexture.canvas.drawBitmap(image, 0.0f, -h, null);
                  break;
               default:
                  break;
            }

            backTexture.upload();
            frontTexture.upload();
         }

         mesh = new FixedFunctionMesh(2, 2, false);

         mscale = scale;
         // For split halves the test is w < h. A 512×1024 half with scale 2 gives r = 0.5, so x
         // runs over ±1 and y over ±2.
         if (w < h)
         {
            float r = (float) w / (float) h;
            mesh.setLineVertices(-mscale * r, mscale, mscale * r, -mscale);
         }
         else
         {
            float r = (float) h / (float) w;
            mesh.setLineVertices(-mscale, mscale * r, mscale, -mscale * r);
         }

         mesh.setHorizontalTexCoords(0.0f);
         mesh.flush();
      }

      // Places the quad at z = -248 and scales x and y by 125, given zoom at 2.
      Matrix.setIdentityM(transform, 0);
      float fov = 250.0f / this.zoom;
      Matrix.translateM(transform, 0, 0.0f, 0.0f, -(250.0f - zoom));
      Matrix.scaleM(transform, 0, fov, fov, 1.0f);
   }

   /**
    * Applies pending bits in order: clear color, then textures or mesh, then frame, then clears
    * all flags. Must run with the GL context current.
    */
   protected void processDirty()
   {
      if (dirtyFlags == 0)
         return;

      if ((dirtyFlags & 1) != 0)
         applyClearColor();

      // Bit 4 wins over bit 2, since a full regeneration also remakes the mesh.
      if ((dirtyFlags & 4) != 0)
         rebuildTextures(true);
      else if ((dirtyFlags & 2) != 0)
         rebuildTextures(false);

      if ((dirtyFlags & 8) != 0)
         recycleFrame();

      dirtyFlags = 0;
   }

   public void draw(int pass)
   {
      drawMirror(pass);
   }

   /**
    * Records the flag, forcing a full texture rebuild on a change, and then always runs
    * processDirty. This is where pending setter changes reach GL.
    */
   public void setFlipped2(boolean flag)
   {
      if (this.flipped != flag)
      {
         this.flipped = flag;
         markDirty(4);
      }

      processDirty();
   }
}
