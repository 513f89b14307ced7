package app.imagecache;

/**
 * The getters do not follow the field names. getDescription returns summary, getHeading returns
 * text, getSubtitle returns detail, getImageKey returns key and getIconResId returns priority. text
 * is never null, because null becomes "". The other fields may be null.
 */
public class ItemInfo implements TrackInfo {
    private final CharSequence text;
    private final CharSequence detail;
    private final CharSequence summary;
    private final String key;
    private final int priority;

    public ItemInfo(CharSequence text, CharSequence detail, CharSequence summary, String key, int priority) {
        this.text = text != null ? text : "";
        this.detail = detail;
        this.summary = summary;
        this.key = key;
        this.priority = priority;
    }

    /**
     * Same as the five-argument constructor with priority 0.
     */
    public ItemInfo(CharSequence text, CharSequence detail, CharSequence summary, String key) {
        this.text = text != null ? text : "";
        this.detail = detail;
        this.summary = summary;
        this.key = key;
        this.priority = 0;
    }

    @Override
    public CharSequence getDescription() {
        return summary;
    }

    @Override
    public CharSequence getHeading() {
        return text;
    }

    @Override
    public int getIconResId() {
        return priority;
    }

    @Override
    public String getImageKey() {
        return key;
    }

    @Override
    public CharSequence getSubtitle() {
        return detail;
    }

    public static class ItemInfoBuilder {
        public CharSequence text;
        public CharSequence detail;
        public CharSequence summary;
        public String key;
        public int priority;

        public ItemInfo build() {
            return new ItemInfo(text, detail, summary, key, priority);
        }
    }
}
