/*
 * Renders the background image as a flat quad or a cylinder through OpenGL ES 2.0 shape objects
 * that take their matrix at draw time, optionally adding a 24-vertex frame. The setters only store
 * values and OR bits into a dirty mask: 1 for clear color, 2 for geometry, 4 for textures and
 * mesh, 8 for frame. processDirty, reached through setFlipped3, turns those bits into GL work. For
 * the panorama modes, the cylinder repeats a mirrored texture two or four times around and turns
 * the model by a per-mode angle. draw renders the result, picking the texture half per pass when
 * the image is split.
 */
package app.settings2;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import app.render.BitmapTexture20;
import app.render.ColorShape;
import app.render.TexturedShape;

public class MirrorRenderer20 extends BackgroundImage
{

   private final Object owner;

   /**
    * Only toggled by setFlipped3, where any change forces a full texture rebuild.
    */
   private boolean flipped = false;
   /**
    * Stays at 2 here. The plane transform becomes a 125 scale at depth -248.
    */
   private float zoom = 2.0f;
   /**
    * ARGB clear color, written by setRotation and read back by getScrollPosition.
    */
   private int color = 0x00000000;
   private ImageMode projection = ImageMode.Regular;
   private ScrollDirection split = ScrollDirection.None;
   /**
    * Half-extent of the quad's shorter side; changing it only remakes the geometry (bit 2).
    */
   private float scale = 2.0f;
   private boolean frameEnabled = false;
   /**
    * ARGB color for every frame vertex, set through setAlpha.
    */
   private int tint = 0x7F7F7F7F;

   /* Bits: 1 clear color, 2 mesh geometry, 4 textures and mesh, 8 frame */
   private int dirtyFlags = -1;

   private Bitmap image;
   private BitmapTexture20 frontTexture = null;
   /**
    * Only created for split images; it holds the half drawn on pass 2.
    */
   private BitmapTexture20 backTexture = null;

   private TexturedShape mesh = null;
   /**
    * Model matrix passed straight to mesh.draw rather than pushed on a matrix stack.
    */
   private final float[] transform = new float[16];

   /**
    * Static, so every mesh of every instance of this class uses this one renderer object.
    */
   private static final TexturedShape.TexturedRenderer sharedParams = new TexturedShape.TexturedRenderer();
   private ColorShape frame = null;
   private final float[] frameTransform = new float[16];

   public MirrorRenderer20(Object owner)
   {
      super();
      this.owner = owner;
   }

   /**
    * Draws the mesh with the source taken unscaled and the destination scaled by one minus source
    * alpha. It then restores the usual alpha blend before the frame is drawn.
    */
   private void drawMirror(int pass)
   {
      if (mesh != null)
      {
         GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
         /* Pass 2 shows the second half of a split image */
         if ((split != ScrollDirection.None) && (pass == 2))
            mesh.setTextureId(backTexture.textureId);
         else
            mesh.setTextureId(frontTexture.textureId);
         // The texture was just chosen for this pass, because split meshes are built without one.
         mesh.draw(transform);
         GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
      }

      // The frame gets its own matrix, scaled by 250 to match the mesh.
      if (frame != null)
         frame.drawBuffer(frameTransform);
   }

   /**
    * Returns the stored clear color, the value setRotation writes.
    */
   @Override
   public int getScrollPosition()
   {
      return color;
   }

   @Override
   public void setBitmap(Bitmap image)
   {
      // Setters compare first, so repeating the same value marks nothing. A new image needs new
      // textures (bit 4).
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
    * Stores the ARGB clear color and marks only bit 1.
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
    * Stores whether the frame exists; bit 8 makes recycleFrame create it or drop it.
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
    * Stores the frame color; bit 8 rebuilds the frame with it.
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
    * Ignores the size and sets every bit, so the next processDirty rebuilds everything.
    */
   @Override
   public void setTargetSize(int width, int height)
   {
      this.dirtyFlags = -1;
   }

   /**
    * Only marks everything dirty; GL objects are released and recreated later in processDirty.
    */
   @Override
   public void release()
   {
      this.dirtyFlags = -1;
   }

   /**
    * Writes the same eight-point ring at ±1 in three axis orders, giving 24 vertices, flushes them
    * to the GPU once and scales the frame matrix by 250.
    */
   protected void createFrame()
   {
      this.frame = new ColorShape(24, true);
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

      frame.flush();

      Matrix.setIdentityM(frameTransform, 0);
      Matrix.scaleM(frameTransform, 0, 250.0f, 250.0f, 250.0f);
   }

   /**
    * ORs bits in; requests pile up until processDirty clears them.
    */
   public void markDirty(int bits)
   {
      this.dirtyFlags |= bits;
   }

   /**
    * Unpacks ARGB into GL floats; 0x80FF0000 gives r = 1, g = 0, b = 0 and a ≈ 0.50.
    */
   protected void applyClearColor()
   {
      float r, g, b, a;
      int c = this.color;

      r = ((c >> 16) & 0xFF) / 255.0f;
      g = ((c >> 8) & 0xFF) / 255.0f;
      b = (c & 0xFF) / 255.0f;
      a = ((c >> 24) & 0xFF) / 255.0f;

      GLES20.glClearColor(r, g, b, a);
   }

   /**
    * Releases any old frame first, so a tint change takes effect and a disabled frame stays null.
    */
   protected void recycleFrame()
   {
      if (frame != null)
      {
         frame.releaseBuffer();
         frame = null;
      }

      if (frameEnabled)
         createFrame();
   }

   /**
    * regen true releases and rebuilds both textures; false keeps them and remakes only the mesh. A
    * null image leaves no mesh, so only the frame is drawn.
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

      if (projection == ImageMode.Regular)
         buildPlaneMesh(regen);
      else
         buildCylinderMesh(regen);
   }

   protected void buildCylinderMesh(boolean regen)
   {
      int repeat, w, h;
      float rot;

      // Side mirror tiles the texture 4 times and turns the model -225° about Y. Back mirror tiles
      // it 2 times and turns it -180°. Every other non-regular mode tiles once and turns it -90°.
      switch(projection)
      {
         case PanoramaSideMirror:
            repeat = 4;
            rot = -225.0f;
            break;
         case PanoramaBackMirror:
            repeat = 2;
            rot = -180.0f;
            break;
         default:
            repeat = 1;
            rot = -90.0f;
            break;
      }

      if (split == ScrollDirection.None)
      {
         w = image.getWidth();
         h = image.getHeight();

         // With more than one repeat, mirrored wrapping lets adjacent copies meet edge to edge.
         if (regen || (frontTexture == null))
         {
            frontTexture = new BitmapTexture20(image);
            if (repeat > 1)
               frontTexture.setWrapMode(GLES20.GL_MIRRORED_REPEAT);
         }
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

         // Horizontal splits halve the width and vertical ones halve the height. The halves are
         // copied into two w×h textures, with a negative offset moving the second half onto the
         // canvas origin.
         if (regen || (frontTexture == null))
         {
            frontTexture = new BitmapTexture20(w, h);
            backTexture = new BitmapTexture20(w, h);

            // Both halves get mirrored wrapping, because either may be bound on a given pass.
            if (repeat > 1)
            {
               frontTexture.setWrapMode(GLES20.GL_MIRRORED_REPEAT);
               backTexture.setWrapMode(GLES20.GL_MIRRORED_REPEAT);
            }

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
      }

      // The image height is shared among the repeats, so the radius is πh/(repeat·w). A 2048×1024
      // image with 4 repeats gives π·1024/(4·2048) = π/8 ≈ 0.39.
      float radius =
         (float) (((double) h / repeat * (Math.PI * 2.0 / (double) w)) / (2.0 * 1.0d));
      mesh = new TexturedShape(61, true, sharedParams);
      mesh.setCircleVertices(Math.PI * 2.0, 0.0f, 0.0f, 1.0f, radius, -radius);
      // Texture coordinates run over repeat copies around the circle, matching the wrap mode set
      // above.
      mesh.setRepeatedTexCoords(0.0f, repeat);
      // Split meshes get no texture here; drawMirror sets one per pass.
      if (split == ScrollDirection.None)
         mesh.setTextureId(frontTexture.textureId);
      mesh.flush();

      // Because rotateM and scaleM post-multiply, a vertex is scaled by 250, then rotated -90°
      // about X, then rotated by the mode angle about Y.
      Matrix.setIdentityM(transform, 0);
      Matrix.rotateM(transform, 0, rot, 0.0f, 1.0f, 0.0f);
      Matrix.rotateM(transform, 0, -90.0f, 1.0f, 0.0f, 0.0f);
      Matrix.scaleM(transform, 0, 250.0f, 250.0f, 250.0f);
   }

   /**
    * Builds a quad whose shorter side spans ±scale and whose longer side is stretched by the
    * aspect ratio. With scale 2, a 1024×512 image spans x ±4 and y ±2. Texture coordinates use the
    * vertical layout here.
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
            frontTexture = new BitmapTexture20(image);

         mscale = scale;
         mesh = new TexturedShape(2, false, sharedParams);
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
         mesh.setVerticalTexCoords(0.0f);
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
            frontTexture = new BitmapTexture20(w, h);
            backTexture = new BitmapTexture20(w, h);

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

         mesh = new TexturedShape(2, false, sharedParams);
         mscale = scale;
         // For split halves the test is w < h. A 512×1024 half with scale 2 gives r = 0.5, so x
         // spans ±1 and y spans ±2.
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
         mesh.setVerticalTexCoords(0.0f);
         mesh.flush();
      }

      // Moves the quad to z = -(250 - 2) = -248 and scales x and y by 250 / 2 = 125.
      Matrix.setIdentityM(transform, 0);
      float fov = 250.0f / this.zoom;
      Matrix.translateM(transform, 0, 0.0f, 0.0f, -(250.0f - zoom));
      Matrix.scaleM(transform, 0, fov, fov, 1.0f);
   }

   /**
    * Handles pending bits in the order clear color, textures or mesh, frame, then clears the mask.
    * Bit 4 takes precedence over bit 2. Needs a current GL context.
    */
   protected void processDirty()
   {
      if (dirtyFlags == 0)
         return;

      if ((dirtyFlags & 1) != 0)
         applyClearColor();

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
    * Records the flag, forcing a full rebuild on a change, and then always runs processDirty. This
    * is where pending setter changes reach GL.
    */
   public void setFlipped3(boolean flag)
   {
      if (this.flipped != flag)
      {
         this.flipped = flag;
         markDirty(4);
      }

      processDirty();
   }
}
