package app.browse;

import app.res.JsonField;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.HashMap;

import lombok.SneakyThrows;

public class Language
{
	private final HashMap parsers = new HashMap();
	private String iso639Code;
	private String name;
	private int stationCount;

	Language()
	{
		this.parsers.put("name", new JsonField() {
			@Override public void read(JsonReader reader) throws IOException { setName(reader.nextString()); } });
		this.parsers.put("iso_639", new JsonField() {
			@Override public void read(JsonReader reader) throws IOException {
				// A JSON null code is consumed and skipped, leaving the code null as reset by
				// parse().
				if (reader.peek()==JsonToken.NULL) reader.skipValue();
					else setIso639Code(reader.nextString()); } });
		this.parsers.put("stationcount", new JsonField() {
			@Override public void read(JsonReader reader) throws IOException { setStationCount(reader.nextInt()); } });
	}
	
	private void setIso639Code(String iso639Code) { this.iso639Code = iso639Code; }
	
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
		// Every field is reset first, so a reused instance never carries a value over from a
		// previous object.
		this.setName(null);
		this.setIso639Code(null);
		this.setStationCount(0);
	
		reader.beginObject();
		while(reader.hasNext()) {
			String name = reader.nextName();
			JsonField parser = (JsonField)this.parsers.get(name);
			// Unknown keys are skipped whole so the reader stays positioned on the next name.
			if (parser==null) { reader.skipValue(); }
			else {
				// IOException is rethrown; other failures while reading one field only leave that
				// field at its reset value.
				try { parser.read(reader); }
					catch (IOException e) { throw e; }
					catch (Exception e) { } // Ignore extraneous data...
			}
		}
		reader.endObject();
	}

	/** Name of this language. */
	public String getName() { return this.name; }

	/* Number of stations available */
	public int getStationCount() { return this.stationCount; }
}
