package app.browse;

/** Represent a page that needs to be downloaded, as an offset and a limit. */
public class PageWindow
{
	private final int offset;
	private final int limit;

	private PageWindow(int offset, int limit)
	{
		super();
		// Offset 0 is the first item; a limit must be at least 1.
		if (offset<0) throw new IllegalArgumentException("Offset is "+offset+", but must be >= 0");
		if (limit<=0) throw new IllegalArgumentException("Limit is "+limit+", but must be > 0");
		this.offset = offset;
		this.limit = limit;
	}

	public int getLimit() { return this.limit; }
	public int getOffset() { return this.offset; }
	/**
	 * The next page starts right after this one: with DEFAULT (0, 100) the next is offset 100,
	 * limit 100.
	 */
	public PageWindow nextPage() { return new PageWindow(this.offset+this.limit,this.limit); }
	public static final PageWindow DEFAULT = new PageWindow(0,100);
}
