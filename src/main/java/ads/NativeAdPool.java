/*
 * Loads, queues, shows and recycles native ads for one placement, trying a chain of provider
 * factories from the highest slot down. requestNew creates an AdEntry whose pendingAd is a
 * provider handle. That handle's SDK callbacks pass through the static dispatch helpers into
 * onAdLoadResult, which either falls back to the next lower slot or ends in onLoaded or
 * onLoadFailed; both of these deliver the entry to the ready queue and notify the PoolListener.
 * activateNext moves the head of the ready queue on screen, and the entry it replaces is recycled
 * into a reuse cache or destroyed. The in-flight entry is tracked as current and a displaced
 * in-flight entry as standby, and releaseAll destroys every entry the pool still references.
 */
package ads;

import android.content.Context;
import android.os.Bundle;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.MediaHelper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.my.target.common.models.IAdLoadingError;
import com.my.target.nativeads.banners.NativePromoBanner;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Holds the pool state; analytics events are named from the placement prefix and logged at each
 * stage of a load.
 */
@SuppressWarnings({"unchecked"})
public class NativeAdPool
{
  // When set, AdMob unit ids get a "Test" suffix and a failed load does not fall back to lower
  // provider slots.
  public static boolean testMode;

  // Entries kept for reuse after leaving the screen, oldest at the head; null when the pool was
  // built with a cache size of zero or less, which makes recycle destroy every entry.
  private final Deque cache;
  // Serves both as the constructor's cache size and as the limit on how often one entry may be
  // reused; recycle compares getReuseCount against it.
  private final int cacheLimit;

  // Delivered entries in arrival order; an entry here may hold a loaded ad or be a failed one with
  // no loaded ad.
  private final Deque readyQueue = new ArrayDeque();

  private final NativeAdPool.AdConfig config;
  // One lazily built factory per provider slot, sized once from getProviderCount; slots run from 0
  // to length - 1 and every new request starts at the last one.
  private final AdLoaderFactory[] factories;
  private NativeAdPool.PoolListener listener;

  // Entry currently on screen; setShownEntry resets shownTime to 0 whenever it changes.
  private NativeAdPool.AdEntry shown;
  private long shownTime;

  // Entry whose load is in flight; cleared when its own result arrives.
  private NativeAdPool.AdEntry current;

  // Set by releaseAll so finalize does not destroy the entries a second time.
  private boolean released = false;

  public NativeAdPool(AdConfig config, int maxCacheSize)
  {
    this.config = config;
    factories = new AdLoaderFactory[config.getProviderCount()];
    cacheLimit = maxCacheSize;
    cache = maxCacheSize > 0 ? new ArrayDeque() : null;
  }

  // Cache trimming threshold counted in tens of entries; zero or less turns trimming off.
  private int trimFactor = 0;

  public void setTrimFactor(int value)
  {
    trimFactor = value;
  }

  public boolean isEnabled(){ return config.isEnabled(); }

  // True only while the current entry is still waiting for its provider ad, so a finished load and
  // no load both report false.
  public boolean hasCurrent()
  {
    if(current != null)
      return current.isPlaceholder();
    return false;
  }

  // A still-loading entry displaced by setCurrent or retireCurrent; when its late result arrives
  // it is logged as resurrected and this field is cleared.
  private NativeAdPool.AdEntry standby = null;

  // Only a still-loading old current moves to standby, and it overwrites any earlier standby
  // reference.
  protected void setCurrent(AdEntry value)
  {
    if(current != value)
    {
      if(hasCurrent())
        standby = current;
      current = value;
    }
  }

  // Returns false when disabled. A loaded, fresh head of the ready queue is reported to the
  // listener; a stale or failed head is recycled and only that single entry is checked. For
  // example, with ready [expired A, fresh B], A is recycled, B is not examined, and a new request
  // starts unless a load is already running.
  public boolean fillReady()
  {
    if(!isEnabled())
      return false;
    AdEntry first = peekReady();
    if(first != null)
    {
      if(first.getLoadedAd() == null || first.isExpired())
        recycleFirstReady();
      else
      {
        if(listener != null)
          listener.onAdLoaded(this, first);
        return true;
      }
    }
    if(hasCurrent())
      return true;
    return requestNew(AppManager.INSTANCE.getDataCache().getAdRequest());
  }

  public boolean hasReady() //Check if ready queue is not empty
  {
    return !readyQueue.isEmpty();
  }

  public int getReadyCount() { return readyQueue.size(); }

  protected void deliver(AdEntry value)
  {
    addReady(value);
  }

  public NativeAdPool.AdEntry peekReady()
  {
    return (AdEntry)readyQueue.peekFirst();
  }

  // Removes the head without recycling it, so the caller becomes responsible for destroying or
  // returning the entry.
  public NativeAdPool.AdEntry takeReady()
  {
    return (AdEntry)readyQueue.pollFirst();
  }

  // The replaced shown entry goes through recycle; an empty queue returns false and leaves shown
  // untouched.
  public boolean activateNext()
  {
    NativeAdPool.AdEntry next = (AdEntry)readyQueue.pollFirst();
    if(next == null)
      return false;
    else
      setShownEntry(next);
    return true;
  }

  // Starts a load through the factory and stores the returned handle as the entry's pending ad,
  // overwriting any earlier reference; a null handle leaves the entry unchanged and returns false.
  protected boolean fillFromFactory(NativeAdPool.AdEntry entry, AdLoaderFactory factory)
  {
    AdHandle ad = factory.createAd(entry);
    if(ad != null)
      entry.pendingAd = ad;
    else
      return false;
    return true;
  }

  // Detaches a still-loading current so that a following request can start; its result still
  // arrives later and is handled as a resurrected loader.
  public void retireCurrent()
  {
    if(current != null && current.isPlaceholder())
    {
      standby = current;
      current = null;
    }
  }

  // Takes cached entries until one of them can be reused
  protected AdEntry takeCached()
  {
    // Requires a non-null cache and returns null once the cache runs out without a reusable entry.
    AdEntry result = null;
    boolean ready = false;
    while(!ready)
    {
      // Entries that fail reuse are taken off the cache and never put back; reuse itself destroys
      // an expired provider ad.
      result = (AdEntry)cache.pollFirst();
      if(result != null)
        ready = result.reuse();
      else
        break;
    }
    if(ready)
      return result;
    return null;
  }

  // A recycled head goes to the cache only if it is still usable; otherwise its ads are destroyed.
  public void recycleFirstReady()
  {
    AdEntry next = (AdEntry)readyQueue.pollFirst();
    if(next == null)
      return;
    recycle(next);
  }

  public NativeAdPool.AdEntry getCurrent()
  {
    return current;
  }

  public void setListener(NativeAdPool.PoolListener value)
  {
    listener = value;
  }

  // Ignored when nothing is shown, so the stored time always belongs to the current shown entry.
  public void setShownTime(long value)
  {
    if(shown != null)
      shownTime = value;
  }

  public NativeAdPool.AdEntry getShown()
  {
    return shown;
  }

  public long getShownTime()
  {
    return shownTime;
  }

  // Setting the same entry again changes nothing, so its shown time is kept.
  protected void setShownEntry(AdEntry value)
  {
    AdEntry previous = shown;
    if(previous != value)
    {
      shown = value;
      shownTime = 0;
      if(previous != null)
        recycle(previous);
    }
  }

  // Expired entries are dropped only from the head, stopping at the first fresh one, before the
  // new entry goes to the tail. With trimming on, the allowed size is factor × 10 and at most two
  // entries go per call: factor 2 and size 23 gives excess 3, so one entry is dropped; size 27
  // gives excess 7 > 5, which triggers the aggressive pass.
  protected void addToCache(AdEntry entry)
  {
    AdEntry first;
    while((first = (AdEntry)cache.peekFirst()) != null && first.isExpired())
      ((AdEntry)cache.removeFirst()).destroyAds();
    cache.addLast(entry);
    if(trimFactor > 0)
    {
      int excess = cache.size() - trimFactor * 10;
      if(excess > 0)
        trimCache(excess > 5);
    }
  }

  // Drops the entry with the oldest impression; when aggressive, also the one loaded longest ago
  private void trimCache(boolean aggressive)
  {
    // Entries without an impression or a load time report -1, which never beats the starting
    // value, so they are never picked and nothing is removed when no entry qualifies; on ties, the
    // entry nearest the head wins.
    if(aggressive)
    {
      AdEntry countMax = null;
      long count = -1;
      AdEntry timeMax = null;
      long time = -1;
      for(NativeAdPool.AdEntry entry : (Deque<AdEntry>)cache)
      {
        long c = entry.getTimeSinceImpression();
        if(c > count)
        {
          count = c;
          countMax = entry;
        }
        long t = entry.getTimeSinceLoad();
        if(t > time)
        {
          time = t;
          timeMax = entry;
        }
      }
      if(countMax != null)
      {
        cache.remove(countMax);
        countMax.destroyAds();
      }
      // The second removal is skipped when one entry is oldest by both measures, so the aggressive
      // pass drops one or two entries.
      if(timeMax != null && timeMax != countMax)
      {
        cache.remove(timeMax);
        timeMax.destroyAds();
      }
    }
    else
    {
      AdEntry foundElement = null;
      long age = -1;
      for (AdEntry entry : (Deque<AdEntry>)cache)
      {
        long c = entry.getTimeSinceImpression();
        if(c > age)
        {
          age = c;
          foundElement = entry;
        }
      }
      if(foundElement != null)
      {
        cache.remove(foundElement);
        foundElement.destroyAds();
      }
    }
  }

  // An entry returns to the cache only while it has been reused fewer than cacheLimit times and
  // its ad is still usable; with cacheLimit 3, an entry whose reuse count is 3 is destroyed. The
  // cache length itself is bounded only by trimming.
  protected void recycle(NativeAdPool.AdEntry entry)
  {
    if(cache != null && entry.getReuseCount() < cacheLimit && entry.isUsable())
    {
      addToCache(entry);
    }
    else
      entry.destroyAds();
  }

  public String getName() { return config.getPlacementPrefix(); }

  protected void addReady(NativeAdPool.AdEntry value)
  {
    readyQueue.addLast(value);
  }

  // The new entry becomes current only if a load started, which may move a still-loading current
  // into standby.
  protected boolean requestNew(AdManager.AdRequestHolder request)
  {
    Bundle bundle;
    bundle = new Bundle();
    bundle.putString("NPA", request.nonPersonalized ? "Yes" : "No");
    AppManager.INSTANCE.getAnalytics().logEvent(config.getPlacementPrefix() + "_Request", bundle);
    AdEntry entry = new AdEntry(request);
    boolean ok = fillFromFactory(entry, getLastFactory());
    if(ok)
      setCurrent(entry);
    return ok;
  }

  @Override
  protected void finalize() throws Throwable
  {
    // Skipped after an explicit releaseAll, so entries are not destroyed twice.
    if(!released)
      releaseAll();
    super.finalize();
  }
  // Destroys the ads of the standby, current and shown entries and of everything in the ready
  // queue and cache, then marks the pool released; entries already handed out by takeReady are not
  // reached.
  protected void releaseAll()
  {
    if(standby != null)
    {
      standby.destroyAds();
      standby = null;
    }
    if(current != null)
    {
      current.destroyAds();
      current = null;
    }

    if(shown != null)
    {
      shown.destroyAds();
      shown = null;
    }

    if(!readyQueue.isEmpty())
    {
      for (NativeAdPool.AdEntry entry: (Deque<AdEntry>)readyQueue)
        entry.destroyAds();
      readyQueue.clear();
    }

    if(cache != null && !cache.isEmpty())
    {
      for (NativeAdPool.AdEntry entry: (Deque<AdEntry>)cache)
        entry.destroyAds();
      cache.clear();
    }
    released = true;
  }

  // Any provider class other than the two checked maps to an AdMob factory.
  private AdLoaderFactory createFactory(int id, Class providerClass)
  {
    if(providerClass == MyTargetFactory.class)
      return new MyTargetFactory(id);
    if(providerClass == AppLovinFactory.class)
      return new AppLovinFactory(id);
    return new AdMobFactory(id);
  }

  // Builds the factory on first use and rebuilds it when the configured provider class for the
  // slot no longer matches, so a config change takes effect on the next load. A negative slot
  // returns null, which ends the fallback chain.
  private AdLoaderFactory getFactory(int id)
  {
    if(id < 0)
      return null;
    AdLoaderFactory factory = factories[id];
    Class providerClass = config.getProviderClass(id);
    if(factory == null || providerClass != factory.getClass())
      factories[id] = factory = createFactory(id, providerClass);
    return factory;
  }

  private NativeAdPool.AdLoaderFactory getLastFactory()
  {
    return getFactory(factories.length - 1);
  }

  // Returns null when the pool is disabled, so a failed load stops falling back.
  private AdLoaderFactory getPreviousFactory(int id)
  {
    if (isEnabled())
      return getFactory(id - 1);
    else
      return null;
  }

  // On error the entry records the error and the failure time, then retries on the next lower
  // slot. With three providers, a load starts at slot 2, an error moves it to slot 1 and then to
  // slot 0, and an error at slot 0 finds no factory and ends in onLoadFailed. While it retries,
  // the entry keeps its current or standby role and stays a placeholder.
  private void onAdLoadResult(NativeAdPool.AdEntry entry, LoadAdError error)
  {
    if(error != null)	//	Error
    {
      entry.setError(error);
      entry.setLoadedAt(System.currentTimeMillis());
      int errCode = error.getCode();
      AdLoaderFactory factory = testMode ? null : getPreviousFactory(entry.pendingAd.getSlot());
      if(factory != null)
      {
        // A no-fill from AdMob on a personalized request first asks the consent data to check its
        // no-ad setting.
        if(entry.pendingAd.getProviderName() == "AdMob" && errCode == AdRequest.ERROR_CODE_NO_FILL && !entry.request.nonPersonalized)
          AppManager.INSTANCE.getDataCache().getAdConsent().checkAndResetNoAdConfig();
        if(fillFromFactory(entry, factory))
          return;
      }
      // Clearing pendingAd ends the placeholder state before the failure is handled.
      entry.pendingAd = null;
      onLoadFailed(entry);
    }
    else	//	OK
    {
      entry.setError(null);
      // The load time comes from the handle, which moves from pending to loaded before onLoaded
      // runs.
      entry.setLoadedAt(entry.pendingAd.getLoadTime());
      entry.setLoadedAd(entry.pendingAd);
      entry.pendingAd = null;
      onLoaded(entry);
    }
  }

  // Logs the click with provider and NPA flag, then forwards the handle to the listener.
  private void onAdClicked2(AdHandle ad)
  {
    Bundle bundle;
    bundle = new Bundle();
    bundle.putString("Provider", ad.getProviderName());
    bundle.putString("NPA", ad.isNpa() ? "Yes" : "No");
    AppManager.INSTANCE.getAnalytics().logEvent(config.getPlacementPrefix() + "_Clicked", bundle);
    if(listener != null)
      listener.onAdClicked3(this, ad);
  }

  // An entry that is no longer current comes from a displaced loader. It is logged as resurrected,
  // with "false" if it was the standby and "far false" otherwise, and it goes further only when
  // nothing is shown and nothing is ready.
  private void onLoadFailed(NativeAdPool.AdEntry entry)
  {
    Bundle bundle = new Bundle();
    bundle.putString("NPA", entry.request.nonPersonalized ? "Yes" : "No");
    AppManager.INSTANCE.getAnalytics().logEvent(config.getPlacementPrefix() + "_FailedToLoad", bundle);
    if(entry != current)
    {
      bundle = new Bundle();
      if(entry == standby)
      {
        standby = null;
        bundle.putString("Result", "false");
      }
      else
        bundle.putString("Result", "far false");
      AppManager.INSTANCE.getAnalytics().logEvent(config.getPlacementPrefix() + "_LoaderResurrected", bundle);
      if(shown != null || hasReady())
        return;
    }
    else
      current = null;
    // When nothing is ready, a reusable cached entry replaces the failed one and the listener gets
    // onAdLoaded instead of onAdFailed. Otherwise the failed entry, which has no loaded ad, is
    // queued so that fillReady later recycles it.
    AdEntry replacement = null;
    if(!entry.request.nonPersonalized)
      AppManager.INSTANCE.getDataCache().getAdConsent().checkAndResetNoAdConfig();
    if(peekReady() == null && cache != null && !cache.isEmpty())
    {
      replacement = takeCached();
      if (replacement != null)
        entry = replacement;
    }
    deliver(entry);
    if(listener != null)
    {
      if(replacement != null)
        listener.onAdLoaded(this, entry);
      else
        listener.onAdFailed(this, entry);
    }
  }

  private void onAdImpression2(AdHandle ad)
  {
    Bundle bundle;
    bundle = new Bundle();
    bundle.putString("Provider", ad.getProviderName());
    bundle.putString("NPA", ad.isNpa() ? "Yes" : "No");
    AppManager.INSTANCE.getAnalytics().logEvent(config.getPlacementPrefix() + "_Impression", bundle);
    if(listener != null)
      listener.onAdImpression3(this, ad);
  }

  // A resurrected result is always queued, but the listener is notified only when nothing is shown
  // or ready, the same gate onLoadFailed uses.
  private void onLoaded(NativeAdPool.AdEntry entry)
  {
    Bundle bundle = new Bundle();
    bundle.putString("Provider", entry.getLoadedAd().getProviderName());
    bundle.putString("NPA", entry.getLoadedAd().isNpa() ? "Yes" : "No");
    AppManager.INSTANCE.getAnalytics().logEvent(config.getPlacementPrefix() + "_Loaded", bundle);
    if(entry != current)
    {
      bundle = new Bundle();
      if(entry == standby)
      {
        standby = null;
        bundle.putString("Result", "true");
      }
      else
        bundle.putString("Result", "far true");
      AppManager.INSTANCE.getAnalytics().logEvent(config.getPlacementPrefix() + "_LoaderResurrected", bundle);
      if(!(shown == null && !hasReady())) {
        deliver(entry); // return resurrected ad back to pool rather than current
        return;
      }
    }
    else
      current = null;
    deliver(entry);
    if(listener != null)
      listener.onAdLoaded(this, entry);
  }

// =========================================================================

  protected interface AdLoaderFactory
  {
    AdHandle createAd(AdEntry entry);
  }

  // Binds one provider slot; createAd builds the handle and returns null only if its load refuses
  // to start.
  protected class AdMobFactory implements AdLoaderFactory
  {
    private final int index;

    AdMobFactory(int index)
    {
      this.index = index;
    }

    @Override
    public AdHandle createAd(AdEntry entry)
    {
      AdMobAd ad = new AdMobAd(NativeAdPool.this, index, entry);
      return ad.load() ? ad : null;
    }
  }

  protected class MyTargetFactory implements AdLoaderFactory
  {
    private final int index;

    MyTargetFactory(int index)
    {
      this.index = index;
    }

    @Override
    public AdHandle createAd(AdEntry entry)
    {
      MyTargetAd ad = new MyTargetAd(NativeAdPool.this, index, entry);
      return ad.load() ? ad : null;
    }
  }

  protected class AppLovinFactory implements AdLoaderFactory
  {
    private final int index;

    public AppLovinFactory(int index)
    {
      this.index = index;
    }

    @Override
    public AdHandle createAd(AdEntry entry)
    {
      AppLovinAd ad = new AppLovinAd(NativeAdPool.this, index, entry);
      return ad.load() ? ad : null;
    }
  }

  // =========================================================================

  public interface AdConfig
  {
    Context getContext();
    int getMaxLoaded();
    int getProviderCount();
    Class getProviderClass(int index);
    String getUnitId(int index);
    boolean isEnabled();
    NativeAdOptions getAdOptions();
    String getPlacementPrefix();
  }

  // One request through the pool: it holds the pending handle while a provider loads, the loaded
  // handle afterward, and the counters used by recycling.
  public class AdEntry
  {
    public final AdManager.AdRequestHolder request;
    public final long createdAt = System.currentTimeMillis();
    private long loadedAt = 0;
    private LoadAdError error = null;
    private AdHandle loadedAd;

    private int reuseCount = 0;
    /**
     * Changed only by addRef and releaseRef; the pool itself never reads it.
     */
    private int refCount;

    protected AdHandle pendingAd;

    /**
     * Once consume sets it, isUsable is false and recycle destroys the entry instead of caching
     * it.
     */
    private boolean consumed = false;

    public void consume()
    {
      consumed = true;
    }

    // Constructor
    protected AdEntry(AdManager.AdRequestHolder req)
    {
      this.request = req;
    }

    public boolean isUsable()
    {
      // Availability also requires the handle's slot to be at or above getMaxLoaded, no click yet
      // and no expiry.
      return loadedAd != null && loadedAd.isAvailable() && !consumed;
    }

    public int releaseRef()
    {
      return --refCount;
    }

    public void addRef()
    {
      ++refCount;
    }

    public int getRefCount()
    {
      return refCount;
    }

    public boolean isExpired()
    {
      // An entry without a loaded ad counts as expired, which is how fillReady discards failed
      // entries.
      return loadedAd == null ? true : loadedAd.isExpired();
    }

    public AdHandle getLoadedAd() { return loadedAd; }

    public int getReuseCount() { return reuseCount; }

    public LoadAdError getError() { return error; }

    /**
     * Fails without counting when there is no loaded ad or it has expired, and an expired ad is
     * destroyed here. On success reuseCount grows, and recycle later checks it against cacheLimit.
     */
    public boolean reuse()
    {
      if(loadedAd == null)
        return false;
      if(loadedAd.isExpired()) {
        loadedAd.destroy();
        return false;
      }
      ++reuseCount;
      Bundle bundle = new Bundle();
      bundle.putString("Provider", loadedAd.getProviderName());
      bundle.putString("Count", String.valueOf(reuseCount));
      bundle.putString("NPA", request.nonPersonalized ? "Yes" : "No");
      AppManager.INSTANCE.getAnalytics().logEvent(config.getPlacementPrefix() + "_Reused", bundle);
      return true;
    }

    public long getTimeSinceImpression()
    {
      // Returns -1 when there has been no impression yet, which keeps such entries out of
      // trimCache's choice.
      long impression = loadedAd != null ? loadedAd.getImpressionTime() : 0;
      if(impression == 0)
        return -1;
      return System.currentTimeMillis() - impression;
    }

    public long getTimeSinceLoad()
    {
      long loadTime = loadedAd != null ? loadedAd.getLoadTime() : 0;
      if(loadTime == 0)
        return -1;
      return System.currentTimeMillis() - loadTime;
    }

    public boolean isPlaceholder()
    {
      // True while a provider load is running, meaning a pending handle exists but has no provider
      // ad yet.
      return pendingAd != null && pendingAd.getAd() == null;
    }

    public void destroyAds()
    {
      // Destroys both handles, since a retry may leave a pending handle alongside an earlier
      // loaded one.
      if(pendingAd != null)
        pendingAd.destroy();
      if(loadedAd != null)
        loadedAd.destroy();
    }

    protected void setError(LoadAdError error)
    {
      this.error = error;
    }

    protected void setLoadedAt(long value)
    {
      loadedAt = value;
    }
    protected void setLoadedAd(AdHandle value)
    {
      loadedAd = value;
    }
  }

  // =========================================================================
  public interface AdHandle
  {
    boolean isExpired();
    boolean isNpa();
    boolean isAvailable();
    long getLoadTime();
    long getImpressionTime();
    String getProviderName();
    int getSlot();
    Object getAd(); // the provider's loaded ad object, null while loading

    void destroy();
  }

  // onAdLoaded may carry a cached entry standing in for a failed load.
  public interface PoolListener
  {
    void onAdLoaded(NativeAdPool pool, AdEntry ad);
    void onAdFailed(NativeAdPool pool, AdEntry ad);
    void onAdClicked3(NativeAdPool pool, AdHandle ad);
    void onAdImpression3(NativeAdPool pool, AdHandle ad);
  }

  // Handle for one AdMob load. pool becomes null on destroy, and every callback checks it, so SDK
  // events after destroy are ignored.
  public static class AdMobAd implements AdHandle
  {
    private NativeAdPool pool;
    private AdLoader adLoader;
    private NativeAd nativeAd;

    private long loadTime = 0;
    private long impressionTime = 0;
    private long clickTime = 0;

    private final int slot;
    private final AdEntry entry;

    protected AdMobAd(NativeAdPool pool, int index, AdEntry entry)
    {
      this.pool = pool;
      this.slot = index;
      this.entry = entry;
    }

    @Override
    public boolean isExpired()
    {
      // The timeout depends on whether an impression has happened; before a load, loadTime is 0,
      // so the elapsed time equals the whole clock value.
      return System.currentTimeMillis() - loadTime > AdManager.getExpirationTimeout(impressionTime == 0);
    }

    @Override
    public long getLoadTime()
    {
      return loadTime;
    }
    @Override
    public long getImpressionTime()
    {
      return impressionTime;
    }

    @Override
    public String getProviderName()
    {
      return "AdMob";
    }

    @Override
    public int getSlot()
    {
      return slot;
    }

    @Override
    public boolean isNpa()
    {
      return entry.request.nonPersonalized;
    }

    @Override
    public void destroy()
    {
      if(pool == null)
        return;
      if(nativeAd != null)
        nativeAd.destroy();
      nativeAd = null;
      pool = null;
    }

    @Override
    public boolean isAvailable()
    {
      // Slots below getMaxLoaded are never available, so their entries are destroyed rather than
      // cached when recycled.
      return pool != null && (slot >= pool.config.getMaxLoaded()) && clickTime == 0 && !isExpired();
    }

    /**
     * Only starts the request and always returns true; success or failure arrives later through
     * the native and ad listeners.
     */
    protected boolean load()
    {
      AdLoader.Builder builder = new AdLoader.Builder(pool.config.getContext(), pool.config.getUnitId(slot) + (testMode ? "Test" : "")).forNativeAd(nativeListener);
      adLoader = builder.withAdListener(new AdListener()
      {
        @Override
        public void onAdClicked()
        {
          if (pool == null)
            return;
          clickTime = System.currentTimeMillis();
          dispatchClick(pool, AdMobAd.this);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError error)
        {
          if (pool == null)
            return;
          Bundle bundle = new Bundle();
          bundle.putString("NPA", isNpa() ? "Yes" : "No");
          bundle.putString("ErrorCodeAM", String.valueOf(error.getCode()));
          bundle.putString("ErrorMessageAM", MediaHelper.scrubLogText(error.getMessage()));
          AppManager.INSTANCE.getAnalytics().logEvent(pool.config.getPlacementPrefix() + "_FailedToLoad_AM", bundle);
          dispatchLoadResult(pool, entry, error);
        }

        @Override
        public void onAdImpression()
        {
          if (pool == null)
            return;
          impressionTime = System.currentTimeMillis();
          dispatchImpression(pool, AdMobAd.this);
        }
      }).withNativeAdOptions(pool.config.getAdOptions()).build();
      adLoader.loadAd(entry.request.requestBuilder.build());
      return true;
    }

    @Override
    public Object getAd()
    {
      return nativeAd;
    }

    public NativeAd getNativeAd()
    {
      return nativeAd;
    }

    private final NativeAd.OnNativeAdLoadedListener nativeListener = new NativeAd.OnNativeAdLoadedListener()
    {
      @Override
      public void onNativeAdLoaded(NativeAd ad)
      {
        // An ad that arrives after destroy is destroyed at once instead of being stored.
        if(pool == null)
        {
          ad.destroy();
          return;
        }

        nativeAd = ad;
        loadTime = System.currentTimeMillis();
        dispatchLoadResult(pool, entry, null);
      }
    };
  }

  // Handle for one MyTarget load; the promo banner is the provider ad, so getAd stays null until
  // onLoad.
  public static class MyTargetAd implements AdHandle
  {
    private NativeAdPool pool;
    private com.my.target.nativeads.NativeAd nativeAd;
    private NativePromoBanner banner;

    private long loadTime = 0;
    private long impressionTime = 0;
    private long clickTime = 0;

    private final int slot;
    private final AdEntry entry;

    @Override
    public long getLoadTime()
    {
      return loadTime;
    }

    @Override
    public long getImpressionTime()
    {
      return impressionTime;
    }

    @Override
    public boolean isAvailable()
    {
      return pool != null && slot >= pool.config.getMaxLoaded() && clickTime == 0 && !isExpired();
    }

    @Override
    public String getProviderName()
    {
      return "MyTarget";
    }

    @Override
    public int getSlot()
    {
      return slot;
    }

    @Override
    public boolean isExpired()
    {
      return System.currentTimeMillis() - loadTime > AdManager.getExpirationTimeout(impressionTime == 0);
    }

    protected MyTargetAd(NativeAdPool pool, int index, AdEntry entry)
    {
      this.pool = pool;
      slot = index;
      this.entry = entry;
    }

    @Override
    public boolean isNpa()
    {
      return entry.request.nonPersonalized;
    }

    @Override
    public void destroy()
    {
      // Drops the banner reference and detaches from the pool; no SDK destroy call is made here.
      if(pool == null)
        return;
      banner = null;
      pool = null;
    }

    @Override
    public Object getAd()
    {
      return banner;
    }

    public com.my.target.nativeads.NativeAd getNativeAd()
    {
      return nativeAd;
    }

    public NativePromoBanner getBanner()
    {
      return banner;
    }

    protected boolean load()
    {
      // The configured unit id must be a decimal integer, or parseInt throws before any load
      // starts; the application context is used here instead of the config's context.
      nativeAd = new com.my.target.nativeads.NativeAd(Integer.parseInt(pool.config.getUnitId(slot)), App.getAppContext());
      nativeAd.setCachePolicy(1);
      nativeAd.setAdChoicesPlacement(5);
      nativeAd.setListener(nativeListener);
      nativeAd.load();
      return true;
    }

    private final com.my.target.nativeads.NativeAd.NativeAdListener nativeListener = new com.my.target.nativeads.NativeAd.NativeAdListener()
    {
      @Override
      public void onLoad(NativePromoBanner nativePromoBanner, com.my.target.nativeads.NativeAd nativeAd)
      {
        if(pool == null) {
          return;
        }
        banner = nativePromoBanner;
        loadTime = System.currentTimeMillis();
        dispatchLoadResult(pool, entry, null);
      }

      @Override
      public void onNoAd(IAdLoadingError iAdLoadingError, com.my.target.nativeads.NativeAd nativeAd)
      {
        if(pool == null)
          return;
        Bundle bundle = new Bundle();
        bundle.putString("NPA", isNpa() ? "Yes" : "No");
        bundle.putString("ErrorCodeMT", String.valueOf(iAdLoadingError.getCode()));
        bundle.putString("ErrorMessageMT", MediaHelper.maskDigits(iAdLoadingError.getMessage()));
        AppManager.INSTANCE.getAnalytics().logEvent(pool.config.getPlacementPrefix() + "_FailedToLoad_MT", bundle);
        // The MyTarget error is wrapped in a LoadAdError so that the pool's fallback path handles
        // every provider the same way.
        dispatchLoadResult(pool, entry, new LoadAdError(iAdLoadingError.getCode(), iAdLoadingError.getMessage(), "MyTarget", null, null));
      }

      @Override
      public void onClick(com.my.target.nativeads.NativeAd nativeAd)
      {
        if(pool == null)
          return;
        clickTime = System.currentTimeMillis();
        dispatchClick(pool, MyTargetAd.this);
      }

      @Override
      public void onShow(com.my.target.nativeads.NativeAd nativeAd)
      {
        if(pool == null)
          return;
        // Impression time recorded here makes isExpired use the after-impression timeout.
        impressionTime = System.currentTimeMillis();
        dispatchImpression(pool, MyTargetAd.this);
      }

      @Override
      public void onVideoPlay(com.my.target.nativeads.NativeAd nativeAd)
      {

      }

      @Override
      public void onVideoPause(com.my.target.nativeads.NativeAd nativeAd)
      {

      }

      @Override
      public void onVideoComplete(com.my.target.nativeads.NativeAd nativeAd)
      {

      }
    };
  }

  // Handle for one AppLovin MAX load; the impression time comes from the revenue callback.
  public static class AppLovinAd implements AdHandle
  {
    private NativeAdPool pool;
    private MaxNativeAdLoader loader;
    private MaxAd maxAd;

    private long loadTime = 0;
    private long impressionTime = 0;
    private long clickTime = 0;

    private final int slot;
    private final AdEntry entry;

    @Override
    public long getLoadTime()
    {
      return loadTime;
    }

    @Override
    public long getImpressionTime()
    {
      return impressionTime;
    }

    @Override
    public boolean isAvailable()
    {
      return pool != null && (slot >= pool.config.getMaxLoaded()) && clickTime == 0 && !isExpired();
    }

    @Override
    public String getProviderName()
    {
      return "AppLovin";
    }

    @Override
    public int getSlot()
    {
      return slot;
    }

    @Override
    public boolean isExpired()
    {
      return System.currentTimeMillis() - loadTime > AdManager.getExpirationTimeout(impressionTime == 0);
    }

    protected AppLovinAd(NativeAdPool pool, int index, AdEntry entry)
    {
      this.pool = pool;
      this.slot = index;
      this.entry = entry;
    }

    @Override
    public boolean isNpa()
    {
      return entry.request.nonPersonalized;
    }

    @Override
    public void destroy()
    {
      if (pool == null)
        return;
      // Requires that load has run, since the loader is created there.
      loader.destroy(maxAd);
      maxAd = null;
      pool = null;
    }

    @Override
    public Object getAd()
    {
      return maxAd;
    }

    public MaxNativeAdLoader getAdLoader() { return loader; }
    public MaxAd getMaxAd() { return maxAd; }

    protected boolean load()
    {
      loader = new MaxNativeAdLoader(pool.config.getUnitId(slot), pool.config.getContext());
      // The ad-choices placement is copied from the AdMob native options and passed as a local
      // extra.
      loader.setLocalExtraParameter( "admob_ad_choices_placement" , pool.config.getAdOptions().getAdChoicesPlacement());
      loader.setNativeAdListener(nativeListener);
      loader.setRevenueListener(revenueListener);
      loader.loadAd();
      return true;
    }

    private MaxNativeAdListener nativeListener = new MaxNativeAdListener()
    {
      @Override
      public void onNativeAdLoaded(MaxNativeAdView nativeAdView, MaxAd ad)
      {
        if(pool == null) {
          // An ad that arrives after destroy is released through the same loader.
          loader.destroy(ad);
          return;
        }
        maxAd = ad;
        loadTime = System.currentTimeMillis();
        dispatchLoadResult(pool, entry, null);
      }

      @Override
      public void onNativeAdLoadFailed(final String adUnitIdentifier, MaxError error)
      {
        if(pool == null)
          return;
        Bundle bundle = new Bundle();
        bundle.putString("NPA", isNpa() ? "Yes" : "No");
        bundle.putString("ErrorCodeAL", String.valueOf(error.getCode()));
        bundle.putString("ErrorMessageAL", MediaHelper.maskDigits(error.getMessage()));
        AppManager.INSTANCE.getAnalytics().logEvent(pool.config.getPlacementPrefix() + "_FailedToLoad_AL", bundle);
        dispatchLoadResult(pool, entry, new LoadAdError(error.getCode(), error.getMessage(), "AppLovin", null, null));
      }

      @Override
      public void onNativeAdClicked(MaxAd ad)
      {
        if(pool == null)
          return;
        clickTime = System.currentTimeMillis();
        dispatchClick(pool, AppLovinAd.this);
      }
    };

    private MaxAdRevenueListener revenueListener = new MaxAdRevenueListener()
    {
      @Override
      public void onAdRevenuePaid(MaxAd ad)
      {
        if(pool == null)
          return;
        impressionTime = System.currentTimeMillis();
        dispatchImpression(pool, AppLovinAd.this);
      }
    };
  }

  // Static bridges let the static handle classes reach the pool's private result, click and
  // impression handlers.
  private static void dispatchLoadResult(NativeAdPool p, NativeAdPool.AdEntry entry, LoadAdError error)
  {
    p.onAdLoadResult(entry, error);
  }

  private static void dispatchClick(NativeAdPool p, NativeAdPool.AdHandle ad)
  {
    p.onAdClicked2(ad);
  }

  private static void dispatchImpression(NativeAdPool p, NativeAdPool.AdHandle ad)
  {
    p.onAdImpression2(ad);
  }
}
