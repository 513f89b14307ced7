/*
 * Holds the latest Context and hands it to registered OnContextAvailableListener callbacks. It
 * does so when the context is dispatched, and also when a listener registers after dispatch.
 * clearContext only stops that replay to listeners added later.
 */
package app.context;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ContextDispatcher
{
	/**
	 * Copy-on-write set: duplicate listeners are ignored, and dispatch iterates a snapshot, so
	 * adding a listener during a callback is allowed.
	 */
	private final Set<OnContextAvailableListener> listeners = new CopyOnWriteArraySet<>();
	private volatile Context context;

	public ContextDispatcher() {}

	public final void addListener(OnContextAvailableListener listener)
	{
		// A listener added late still receives the context that is already available.
		var initialContext = context;
		if (initialContext != null)
		{
			listener.onContextAvailable(initialContext);
		}

		listeners.add(listener);
	}

	public final void clearContext()
	{
		context = null;
	}

	public final void dispatchContext(Context context)
	{
		this.context = context;

		for (OnContextAvailableListener listener : listeners)
		{
			listener.onContextAvailable(context);
		}
	}
}
