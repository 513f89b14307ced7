/*
 * Tests for PlaylistParser. loadPlaylistStream parses M3U or PLS text, resolves each entry against
 * the playlist's own URL, and fills the shared entry and metadata lists. detectPlaylistType then
 * classifies what was read. The asserts read from index 0 after every load, so they expect each
 * load to refill the lists from the start. readPlaylistEntries does the same for a file on disk,
 * resolving entries against its folder.
 */
package app.imagecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistParserTest
{
	private final List<Uri> entries = new ArrayList<>();
	private final List<Map<String, String>> meta = new ArrayList<>();

	private boolean load(String url, String text)
	{
		return PlaylistParser.loadPlaylistStream(Uri.parse(url),
				new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), entries, meta);
	}

	@Test
	public void parsesStreamsAndClassifiesThem()
	{
		// Relative names resolve against the playlist's folder: "seg1.ts" gives live/seg1.ts and
		// "../seg2.ts" gives radio.test/seg2.ts.
		assertTrue(load("https://radio.test/live/index.m3u8",
				"#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nseg1.ts\n#EXTINF:10.0,\n../seg2.ts\n"));
		assertEquals(Uri.parse("https://radio.test/live/seg1.ts"), entries.get(0));
		assertEquals(Uri.parse("https://radio.test/seg2.ts"), entries.get(1));
		assertEquals(PlaylistParser.PlaylistType.HLSSegmentsPlaylist, PlaylistParser.detectPlaylistType(entries, meta));

		// The same kind of segment list with an #EXT-X-KEY line is classed as unsupported.
		assertTrue(load("https://radio.test/live/index.m3u8",
				"#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-KEY:METHOD=AES-128\n#EXTINF:10.0,\na.ts\n#EXTINF:10.0,\nb.ts\n"));
		assertEquals(PlaylistParser.PlaylistType.UnsupportedHLSSegmentsPlaylist, PlaylistParser.detectPlaylistType(entries, meta));

		// PLS entries come back in File-number order, not line order: File1 is first although it
		// is written second.
		assertTrue(load("https://radio.test/dir/station.pls",
				"[playlist]\nFile2=next.pls\nFile1=https://radio.test/stream\nTitle1=Radio\nLength1=-1\n"));
		assertEquals(Uri.parse("https://radio.test/stream"), entries.get(0));
		assertEquals(Uri.parse("https://radio.test/dir/next.pls"), entries.get(1));
		assertEquals(PlaylistParser.PlaylistType.UndefinedPlaylist, PlaylistParser.detectPlaylistType(entries, meta));

		// Percent escapes in the base path are kept: a leading "/" resolves from the host root,
		// and a bare name resolves into "my%20dir".
		assertTrue(load("https://radio.test/my%20dir/a%20b.pls", "[playlist]\nFile1=/stream\nFile2=next.pls\n"));
		assertEquals(Uri.parse("https://radio.test/stream"), entries.get(0));
		assertEquals(Uri.parse("https://radio.test/my%20dir/next.pls"), entries.get(1));

		// An M3U whose only entry is another playlist's URL is classed as a link to that playlist.
		assertTrue(load("https://radio.test/a.m3u", "#EXTM3U\nhttps://radio.test/b.pls\n"));
		assertEquals(PlaylistParser.PlaylistType.LinkToAnotherPlaylist, PlaylistParser.detectPlaylistType(entries, meta));
	}

	@Test
	public void refusesTextWithoutItsHeader()
	{
		// Text lacking the "#EXTM3U" or "[playlist]" header is refused; a bare header with no
		// entries, here passed a null metadata list, also returns false.
		assertFalse(load("https://radio.test/a.m3u", "https://radio.test/stream\n"));
		assertFalse(load("https://radio.test/a.pls", "File1=https://radio.test/stream\n"));
		assertFalse(PlaylistParser.loadPlaylistStream(Uri.parse("https://radio.test/a.pls"),
				new ByteArrayInputStream("[playlist]\n".getBytes(StandardCharsets.UTF_8)), entries, null));
	}

	@Test
	public void readsPlaylistFilesWithEntriesRelativeToTheirFolder() throws Exception
	{
		File dir = Files.createTempDirectory("lists").toFile();
		File m3u = new File(dir, "mix.m3u8");
		Files.write(m3u.toPath(), "#EXTM3U\n#EXTINF:123,Artist - Song\nsong.mp3\n".getBytes(StandardCharsets.UTF_8));
		// For a file on disk, entries resolve against the file's folder, and everything after
		// "#EXTINF:" becomes the title, duration included.
		List<MediaItem> items = PlaylistParser.readPlaylistEntries(m3u.getPath());
		assertEquals(1, items.size());
		assertEquals(new File(dir, "song.mp3").getPath(), items.get(0).getUri().getPath());
		assertEquals("123,Artist - Song", items.get(0).getTitle());
		File pls = new File(dir, "mix.pls");
		Files.write(pls.toPath(), "[playlist]\nFile1=song.mp3\n".getBytes(StandardCharsets.UTF_8));
		assertEquals(new File(dir, "song.mp3").getPath(), PlaylistParser.readPlaylistEntries(pls.getPath()).get(0).getUri().getPath());
		// A missing file yields null rather than an empty list.
		assertNull(PlaylistParser.readPlaylistEntries(new File(dir, "missing.pls").getPath()));
	}
}
