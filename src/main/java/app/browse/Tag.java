package app.browse;

import app.res.JsonField;

import android.util.JsonReader;

import java.io.IOException;
import java.util.HashMap;

import lombok.SneakyThrows;

/**
 * Tag entry parsed from a JSON object; name defaults to null and station count to 0 when absent.
 */
public class Tag
{
	private final HashMap parsers = new HashMap();
	private String name;
	private int stationCount;

	Tag()
	{
		this.parsers.put(("name"), new JsonField() {
			@Override public void read(JsonReader reader) throws IOException { setName(reader.nextString()); } });
		this.parsers.put(("stationcount"), new JsonField() {
			@Override public void read(JsonReader reader) throws IOException { setStationCount(reader.nextInt()); } });
	}
	
	private void setName(String name) { this.name = name; }
	
	private void setStationCount(int stationCount) { this.stationCount = stationCount; }

	/**
	 * Parses a JSON item read from {@link JsonReader}
	 * @param reader A reading positioned at the beginning of JSON object. After the function
	 *    returns successfully, this reader is positioned past the end of the object
	 */
	@SneakyThrows
	public void parse(JsonReader reader)
	{
		// Both fields are reset first, so a reused instance never keeps values from a previous
		// object.
		this.setName(null);
		this.setStationCount(0);

		reader.beginObject();
		while(reader.hasNext()) {
			String name = reader.nextName();
			JsonField parser = (JsonField)this.parsers.get(name);
			// Unknown keys are skipped whole to keep the reader aligned.
			if (parser==null) { reader.skipValue(); }
			else {
				// IOException is rethrown; other exceptions only drop the field being read.
				try { parser.read(reader); }
					catch (IOException e) { throw e; }
					catch (Exception e) { } // Ignore extraneous data...
			}
		}
		reader.endObject();
	}

	/** Name of this tag. */
	public String getName() { return this.name; }

	/* Number of stations available */
	public int getStationCount() { return this.stationCount; }
}
