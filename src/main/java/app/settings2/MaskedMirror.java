/*
 * Defines the abstract contract a shaped mirror renderer fills in. Callers push display options
 * through the setters and then call render. The Shape enum gives each shape a fixed integer code,
 * so a stored choice can be turned back into a shape.
 */
package app.settings2;

/**
 * Base for renderers that draw the mirror in one of the selectable shapes.
 */
public abstract class MaskedMirror implements Renderer
{
   public enum Shape
   {
      NonInscribedSquare(0),
      HorizontalRectangle2x1(1),
      VerticalRectangle1x2(2),
      Circle(3),
      Square(4);

      public final int code;

      Shape(int code)
      {
         this.code = code;
      }

      /**
       * Turns a stored code back into its shape. Any code outside 0 to 4 yields null, so callers
       * must handle a missing shape.
       */
      public static Shape fromCode(int code)
      {
         switch (code)
         {
            case 0: return NonInscribedSquare;
            case 1: return HorizontalRectangle2x1;
            case 2: return VerticalRectangle1x2;
            case 3: return Circle;
            case 4: return Square;
            default: return null;
         }
      }
   }

   public abstract void setInverted(boolean inverted);
   public abstract void setMirrored(boolean mirrored);

   public abstract void setShape(Shape shape);
   public abstract void setBorderVisible(boolean visible);

   @Override
   public abstract void onSizeChanged(int w, int h);
   public abstract void setColor(int color);
   public abstract void setAntialias(boolean enabled);

   public abstract void render();
}
