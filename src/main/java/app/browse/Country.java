package app.browse;

import app.res.JsonField;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.HashMap;

import lombok.SneakyThrows;

/**
 * Country entry parsed from a JSON object; the name, code and station count default to null, null
 * and 0 when absent.
 */
public class Country
{
	private final HashMap parsers = new HashMap();
	private String countryCode;
	private String name;
	private int stationCount;

	Country()
	{
		parsers.put(("name"), new JsonField() {
			@Override public void read(JsonReader reader) throws IOException { setName(reader.nextString()); } });
		parsers.put(("iso_3166_1"), new JsonField() {
			@Override public void read(JsonReader reader) throws IOException {
				// A JSON null code is consumed without a call to the setter, so the code stays
				// null from the reset in parse().
				if (reader.peek()==JsonToken.NULL) reader.skipValue();
				else setCountryCode(reader.nextString()); } });
		parsers.put(("stationcount"), new JsonField() {
			@Override public void read(JsonReader reader) throws IOException { setStationCount(reader.nextInt()); } });
	}
	
	private void setCountryCode(String countryCode) { this.countryCode = countryCode; }
	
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
		// Resets every field first, so an instance reused across objects never keeps a value from
		// a previous object whose key is absent this time.
		this.setCountryCode(null);
		this.setName(null);
		this.setStationCount(0);

		reader.beginObject();
		while(reader.hasNext()) {
			String name = reader.nextName();
			JsonField parser = (JsonField)this.parsers.get(name);
			// Unknown keys have their value skipped so the reader stays aligned on the next name.
			if (parser==null) { reader.skipValue(); }
			else {
				// IOException is rethrown because the stream itself failed; any other error, such
				// as a type mismatch, only drops that field.
				try { parser.read(reader); }
					catch (IOException e) { throw e; }
					catch (Exception e) { } // Ignore extraneous data...
			}
		}
		reader.endObject();
	}

	/**Short code (eg. ISO 3166-1), uniquely identifying this country. e.g. "FR" */
	public String getCountryCode() { return this.countryCode; }

	/** Name of this country. e.g. "France" */
	public String getName() { return this.name; }

	/* Number of stations available */
	public int getStationCount() { return this.stationCount; }
}
