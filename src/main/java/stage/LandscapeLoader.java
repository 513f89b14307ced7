package stage;

/** The overlay image in landscape: the screen's long side across. */
public class LandscapeLoader extends ImageLoader {
    @Override
    protected int[] getImageSize(int shortSide, int longSide) {
        // Width comes first, so the long side becomes the width and the short side the height.
        return new int[]{longSide, shortSide};
    }
}
