package app.browse;

import app.res.JsonField;

import android.util.JsonReader;

import java.io.IOException;
import java.util.HashMap;

import lombok.SneakyThrows;

/**
 * Station fields map one-to-one to JSON keys registered in the constructor; keys not listed there
 * are skipped.
 */
public class Station
{
	private final HashMap parsers = new HashMap();
	private String name;
	private String country;
	private String countryCode;
	private String homepage;
	private String favicon;
	private String urlResolved;
	private String language;
	private String languageCodes;
	private String tags;
	private String stationUuid;
	private String codec;
	private int bitrate;
	private int clickCount;
	private int votes;

	public Station()
	{
		super();

		// Each key maps to a reader for one field; a key that appears twice keeps the last value
		// read.
		this.parsers.put(("stationuuid"), new JsonField() {
			@Override public void read(JsonReader reader) throws IOException { setStationUuid(reader.nextString()); } });
		this.parsers.put(("name"), new JsonField() {
			@Override public void read(JsonReader reader) throws IOException { setName(reader.nextString()); } });
		this.parsers.put(("url_resolved"), new JsonField() {
			@Override public void read(JsonReader reader) throws IOException { setUrlResolved(reader.nextString()); } });
		this.parsers.put(("homepage"), new JsonField() {
			@Override public void read(JsonReader reader) throws IOException { setHomepage(reader.nextString()); } });
		this.parsers.put(("favicon"), new JsonField() {
			@Override public void read(JsonReader reader) throws IOException { setFavicon(reader.nextString()); } });
		this.parsers.put(("country"), new JsonField() {
			@Override public void read(JsonReader reader) throws IOException { setCountry(reader.nextString()); } });
		this.parsers.put(("countrycode"), new JsonField() {
			@Override public void read(JsonReader reader) throws IOException { setCountryCode(reader.nextString()); } });
		this.parsers.put(("language"), new JsonField() {
			@Override public void read(JsonReader reader) throws IOException { setLanguage(reader.nextString()); } });
		this.parsers.put(("languagecodes"), new JsonField() {
			@Override public void read(JsonReader reader) throws IOException { setLanguageCodes(reader.nextString()); } });
		this.parsers.put(("tags"), new JsonField() {
			@Override public void read(JsonReader reader) throws IOException { setTags(reader.nextString()); } });
		this.parsers.put(("codec"), new JsonField() {
			@Override public void read(JsonReader reader) throws IOException { setCodec(reader.nextString()); } });
		this.parsers.put(("bitrate"), new JsonField() {
			// nextInt() fails on a fractional or out-of-range number; the field then stays 0.
			@Override public void read(JsonReader reader) throws IOException { setBitrate(reader.nextInt()); } });
		this.parsers.put(("clickcount"), new JsonField() {
			@Override public void read(JsonReader reader) throws IOException { setClickCount(reader.nextInt()); } });
		this.parsers.put(("votes"), new JsonField() {
			@Override public void read(JsonReader reader) throws IOException { setVotes(reader.nextInt()); } });
	}

	private void setBitrate(int bitrate) { this.bitrate = bitrate; }
	
	private void setClickCount(int clickCount) { this.clickCount = clickCount; }
	
	private void setCodec(String codec) { this.codec = codec; }
	
	private void setCountryCode(String countryCode) { this.countryCode = countryCode; }
	
	private void setCountry(String country) { this.country = country; }
	
	private void setFavicon(String favicon) { this.favicon = favicon; }
	
	private void setHomepage(String homePage) { this.homepage = homePage; }

	private void setLanguageCodes(String codes) { this.languageCodes = codes; }
	
	private void setLanguage(String language) { this.language = language; }
	
	private void setName(String name) { this.name = name; }

	private void setUrlResolved(String urlResolved) { this.urlResolved = urlResolved; }

	private void setTags(String tags) { this.tags = tags; }

	private void setStationUuid(String stationID) { this.stationUuid = stationID; }

	private void setVotes(int votes) { this.votes = votes; }
	
	/**Get the number of votes for that station */
	public int getVotes() { return this.votes; }
	
	/**Get the bitrate of the encoded stream (e.g. 320 kbps) */
	public int getBitrate() { return this.bitrate; }
	
	/**Get the number of clicks done on this station */ 
	public int getClickCount() { return this.clickCount; }
	
	/**Get a short code identifying the codec used by the encoded audio stream (e.g. AAC, AAC+, OPUS, MP3, FLAC...) */
	public String getCodec() { return this.codec; }
	
	/**Get the country of the station */
	public String getCountry() { return this.country; }

	/**
	 * Parses a JSON item read from {@link JsonReader}
	 * @param reader A reading positioned at the beginning of JSON object. After the function
	 *    returns successfully, this reader is positioned past the end of the object
	 */
	@SneakyThrows
	public void parse(JsonReader reader)
	{
		// Every field is reset first, so a reused instance never keeps data from a previous object
		// whose keys were missing.
		this.setStationUuid(null);
		this.setName(null);
		this.setCountry(null);
		this.setCountryCode(null);
		this.setHomepage(null);
		this.setFavicon(null);
		this.setUrlResolved(null);
		this.setLanguage(null);
		this.setLanguageCodes(null);
		this.setTags(null);
		this.setCodec(null);
		this.setBitrate(0);
		this.setClickCount(0);
		this.setVotes(0);

		reader.beginObject();
		while(reader.hasNext()) {
			String name = reader.nextName();
			JsonField parser = (JsonField)this.parsers.get(name);
			// Unknown keys have their value skipped so the reader stays aligned on the next name.
			if (parser==null) { reader.skipValue(); }
			else {
				// IOException is rethrown; other exceptions, for example nextString() on a JSON
				// null or nextInt() on a non-integer, are swallowed, leaving that field at its
				// reset value.
				try { parser.read(reader); }
					catch (IOException e) { throw e; }
					catch (Exception e) { reader.skipValue(); } // Ignore extraneous data...
			}
		}
		reader.endObject();
	}

	/**Get the home page of the station */
	public String getHomepage() { return this.homepage; }
	
	/**Get the URL of a small icon image describing the station */
	public String getFavicon() { return this.favicon; }

	/**Get the language of the station */
	public String getLanguage() { return this.language; }

	/**Get the name the station broadcasts as it's own */
	public String getName() { return this.name; }
	
	/**Get the resolved URL of the stream itself */
	public String getUrlResolved() { return this.urlResolved; }

	/**Get the tags associated with the station. */
	public String getTags() { return this.tags; }

	/**Get the ID assigned by the RadioBrowser server to this station. */
	public String getStationUuid() { return this.stationUuid; }
}
