/*
 * Parses hand-written JSON arrays with the platform's JsonReader, passing the same Station and
 * Country objects one element at a time. The test opens the array itself and calls parse once per
 * object, so parse reads one object and leaves the reader at the next element. Reusing one object
 * shows that fields missing from a later element go back to null or 0 instead of keeping earlier
 * values.
 */
package app.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.JsonReader;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The radio-browser JSON entities: unknown keys skipped, null codes kept null, a reused parser reset. */
@RunWith(RobolectricTestRunner.class)
public class RadioEntitiesTest {
    @Test
    public void stationsAndCountriesParseOneObjectAtATime() throws Exception {
        // The first element nests a geo object that is skipped whole; the second has no uuid or
        // votes; the third has a null homepage and a fractional bitrate before its name.
        JsonReader reader = new JsonReader(new StringReader("[{\"stationuuid\":\"u1\",\"name\":\"One\","
            + "\"geo\":{\"lat\":1.5},\"url_resolved\":\"http://radio.invalid/1\",\"tags\":\"jazz,news\",\"votes\":7},"
            + "{\"name\":\"Two\",\"bitrate\":128},{\"homepage\":null,\"bitrate\":128.5,\"name\":\"Three\"}]"));
        Station station = new Station();
        reader.beginArray();
        station.parse(reader);
        assertEquals("u1", station.getStationUuid());
        assertEquals("http://radio.invalid/1", station.getUrlResolved());
        assertEquals(7, station.getVotes());
        // The same object again: uuid and votes from the first element must not carry over.
        station.parse(reader);
        assertEquals("Two", station.getName());
        assertNull(station.getStationUuid());
        assertEquals(0, station.getVotes());
        // A null string and a fractional number leave their fields unset; the rest of the object is read.
        station.parse(reader);
        assertEquals("Three", station.getName());
        assertEquals(0, station.getBitrate());
        // All three objects are consumed, so the array closes.
        reader.endArray();

        reader = new JsonReader(new StringReader(
            "[{\"name\":\"Nowhere\",\"iso_3166_1\":null,\"stationcount\":3},{\"name\":\"Kenya\",\"iso_3166_1\":\"KE\",\"stationcount\":21}]"));
        Country country = new Country();
        reader.beginArray();
        country.parse(reader);
        // A JSON null code stays null, and the count after it is still read.
        assertNull(country.getCountryCode());
        assertEquals(3, country.getStationCount());
        country.parse(reader);
        assertEquals("KE", country.getCountryCode());
        assertEquals("Kenya", country.getName());
    }
}
