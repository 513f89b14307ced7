package app.browse;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import app.imagecache.MediaLibrary;
import app.imagecache.MediaSource;
import app.imagecache.PlaybackQueue;

import com.seltenex.spectrolizer.MediaHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class RadioBrowserProvider implements MediaLibrary
{
	protected static final String scheme = MediaHelper.isCleartextPermitted()? "http://" : "https://" ;
	protected static String defaultBaseUrl = scheme+"de1.api.radio-browser.info/json";
	private static String retiredServer = null;
	private static String currentServer = null;
	private static final HashMap queryCache = new HashMap();

	private final Context context;
	private final File pinnedFile;
	private final File cacheDir;
	private ArrayList pinnedQueries;
	private boolean dirty;

	public RadioBrowserProvider(Context context)
	{
		super();
		this.context = context;
		this.cacheDir = context.getDir("RBMediaProvider", Context.MODE_PRIVATE);
		this.pinnedFile = new File(cacheDir,"PinnedQueries.dat");
	}

	/** @return The base URL of the API, or the default one if no server could be picked. */ 
	public static String getApiBase()
	{
		// A null result is not cached, so each call retries the lookup until a server is found;
		// until then the default base URL is used.
		// The setting radiobrowser.api (a base URL ending in /json) names one server and skips the
		// lookup, e.g. the local stand-in of stubs/radiobrowser.
		String configured = System.getProperty("radiobrowser.api");
		if (configured!=null && !configured.isEmpty()) return configured;
		if (currentServer==null) currentServer = pickRandomServer();
		return currentServer==null? defaultBaseUrl: currentServer;
	}

	/**Resolves the API servers and picks one of them at random, skipping the retired one.
	 * @return The base URL of the picked server, or null if none could be found. */
	private static String pickRandomServer()
	{
		try {
			String hostName = "all.api.radio-browser.info";
			InetAddress[] list = InetAddress.getAllByName(hostName);
			String current = null;
			ArrayList serverList = new ArrayList();
			serverList.ensureCapacity(list.length);
			for(InetAddress srv: list) {
				String domName = srv.getCanonicalHostName();
				String url = scheme+srv.getCanonicalHostName()+"/json";
				// Skips only the single most recently retired server; one retired earlier may be
				// picked again.
				if (url.equals(retiredServer)) continue;
				// Each resolved host name is registered through MediaHelper.addTrustedHost before
				// it can be used as a base URL.
				MediaHelper.addTrustedHost(domName);
				serverList.add(url);
			}
			int count = serverList.size();
			// Math.round over count-1 gives the two end servers half the weight of the middle
			// ones; with 3 servers, index 0 and index 2 each get 25% and index 1 gets 50%.
			current = count<=0? null : (String)serverList.get((int)Math.round(Math.random()*(count-1)));
			return current;
		} catch(Exception x) {
			x.printStackTrace();
			return null;
		}
	}
	
	@Override public String getSourceName() { return "RadioBrowser"; }	

	private boolean readPinnedQueries()
	{
		if (!this.pinnedFile.exists()) return false;
		// Files.newInputStream needs API level 26 (O), so older devices fall back to
		// FileInputStream.
		try (DataInputStream str = new DataInputStream(
			(Build.VERSION.SDK_INT<Build.VERSION_CODES.O)
			? new FileInputStream(this.pinnedFile)
			: Files.newInputStream(this.pinnedFile.toPath())))
		{
			// File layout: an int count followed by that many modified-UTF-8 strings, as written
			// by writePinnedQueries().
			int count = str.readInt();
			pinnedQueries.clear();
			pinnedQueries.ensureCapacity(count);
			for(int i=0; i<count; i++) {
				String st = str.readUTF();
				if (st!=null) pinnedQueries.add(st);
			}
			return true;
		} catch(Exception ignored) {
			ignored.printStackTrace();
			return false;
		}
	}
	
	private boolean writePinnedQueries()
	{
		try (DataOutputStream str = new DataOutputStream(
			(Build.VERSION.SDK_INT<Build.VERSION_CODES.O)
			? new FileOutputStream(this.pinnedFile)
			: Files.newOutputStream(this.pinnedFile.toPath())))
		{
			str.writeInt(pinnedQueries.size());
			for(String s: (ArrayList<String>)pinnedQueries) str.writeUTF(s);
			return true;
		} catch(Exception ignored) {
			ignored.printStackTrace();
			return false;
		}
	}

	/**Send a click notification to Radio-Browser. This is a best-effort job and any error (including no connection)
	 * is ignored. There is no callback from this method. */
	public static void recordClick(String stationUuid)
	{
		new ClickReporter(stationUuid).send();
	}
	
	/**Send a vote notification to Radio-Browser. This is a best-effort job and any error (including no connection)
	 * is ignored. There is no callback from this method. */
	public static void recordVote(String stationID)
	{
		new VoteReporter(stationID).send();
	}

	private static class ClickReporter
	{
		private final String stationUuid;
		private Thread thread;
		
		public ClickReporter(String stationID)
		{
			this.stationUuid = stationID;
		}
		
		public void send()
		{
			// A second send() on the same reporter is ignored while its request is still running.
			if (thread!=null) return;
			thread = new Thread(task);
			thread.start();
		}
		
		private final Runnable task = new Runnable() {
			@Override public void run() {
				Thread self = Thread.currentThread();
				HttpURLConnection connection = null;
				try {
					URL url = new URL(getApiBase()+"/url/"+stationUuid);
					connection = (HttpURLConnection)url.openConnection();
					connection.setRequestProperty("User-Agent", "Spectrolizer/1.0");
					connection.setConnectTimeout(5000);
					connection.connect();
					int code = connection.getResponseCode();
					// Any status other than 200 retires the current server, so the next
					// getApiBase() call picks another one.
					if (code!=HttpURLConnection.HTTP_OK) retireCurrentServer();
				} catch(Exception x) {
					x.printStackTrace();
				} finally {
					if (connection!=null) connection.disconnect();
				}
				// The field is cleared only by the thread it refers to, so a later send() can
				// start again.
				if (self==thread) thread = null;
			}
		};
	}

	private static class VoteReporter
	{
		private final String stationUuid;
		private Thread thread;
		
		public VoteReporter(String stationID)
		{
			this.stationUuid = stationID;
		}
		
		public void send()
		{
			if (thread!=null) return;
			thread = new Thread(task);
			thread.start();
		}
		
		private final Runnable task = new Runnable() {
			@Override public void run() {
				Thread self = Thread.currentThread();
				HttpURLConnection connection = null;
				try {
					URL url = new URL(getApiBase()+"/vote/"+stationUuid);
					connection = (HttpURLConnection)url.openConnection();
					connection.setRequestProperty("User-Agent", "Spectrolizer/1.0");
					connection.setConnectTimeout(5000);
					connection.connect();
					int code = connection.getResponseCode();
					if (code!=HttpURLConnection.HTTP_OK) retireCurrentServer();
				} catch(Exception x) {
					x.printStackTrace();
				} finally {
					if (connection!=null) connection.disconnect();
				}
				if (self==thread) thread = null;
			}
		};
	}

	/**
	 * Not synchronized; the reporter threads and callers share these static fields.
	 */
	public static void retireCurrentServer()
	{
		retiredServer = currentServer;
		currentServer = null;
	}

	@Override public PlaybackQueue createQueue(String query, String queueName) { return null; }
	@Override public List scanMedia(Context context) { return null; }
	@Override public List queryTracks(MediaSource source, Uri baseResourceCode, Context ctx) { return null; }
	@Override public List searchTracks(String query) { return null; }
	@Override public StationBrowser getService() { return new StationBrowser(this); }
	public HashMap getQueryCache() { return queryCache; }

	public Collection getPinnedQueries()
	{
		// The file is read lazily on first access; if reading fails the list stays empty rather
		// than null.
		if (this.pinnedQueries==null) {
			this.pinnedQueries = new ArrayList();
			this.readPinnedQueries();
		}
		return this.pinnedQueries;
	}

	public boolean isDirty() { return this.dirty; }
	public void clearDirty() { this.dirty = false; }

	public void saveIfDirty()
	{
		// Nothing is written when the pinned list was never loaded, so an unread file is not
		// overwritten with an empty list.
		if (this.pinnedQueries==null) return;
		this.dirty = true;
		this.writePinnedQueries();
	}
}
