package com.calnolio.sarah.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.ui.ExternalNavigationHandler;
import com.calnolio.program.ProgramEnvironment;

import ln.application.AbstractApplicationComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Takes navigation requests from outside the client (e.g. a link opened in another program) and
 * hands their URLs to the listeners. The last URL is kept, so a listener added late can still
 * follow the navigation the client was started with.
 */
public abstract class DefaultExternalNavigationHandler extends AbstractApplicationComponent implements ExternalNavigationHandler {

	private final List<Consumer<String>> navigationListeners = new CopyOnWriteArrayList<>();
	@Nullable
	private volatile String initialNavigationURL;

	/** The URL of the last navigation, or null if there was none. */
	@Override
	@Nullable
	public String getInitialNavigationURL() {
		return initialNavigationURL;
	}

	/** The first start argument that is an internal URL; null when there is none. */
	@Nullable
	protected static String createInitialNavigationUrl(@NotNull ProgramEnvironment environment) {
		return environment.getArguments().stream().filter(InternalURL::startsWithCalnoLioProtocol).findFirst().orElse(null);
	}

	protected void updateInitialNavigationUrl(@Nullable String url) {
		this.initialNavigationURL = url;
	}

	@Override
	public void addNavigationListener(@NotNull Consumer<String> listener) {
		navigationListeners.add(listener);
	}

	@Override
	public void removeNavigationListener(@NotNull Consumer<String> listener) {
		navigationListeners.remove(listener);
	}

	/** Tells the listeners to navigate to the URL; nothing happens for null. */
	protected void fireNavigationPerformed(@Nullable String url) {
		if (url == null) {
			return;
		}
		for (Consumer<String> listener : navigationListeners) {
			listener.accept(url);
		}
	}

	@Override
	protected void executeStart() {
	}

	@Override
	protected void executePrepareStop() {
	}

	@Override
	protected void executeStop() {
		navigationListeners.clear();
	}
}
