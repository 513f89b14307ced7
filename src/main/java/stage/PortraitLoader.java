package stage;

/** The overlay image in portrait: the screen's short side across. */
public class PortraitLoader extends ImageLoader {
    @Override
    protected int[] getImageSize(int shortSide, int longSide) {
        // Width comes first, so the short side becomes the width and the long side the height.
        return new int[]{shortSide, longSide};
    }
}
