/*
 * Holds a component ID, an eager-start flag and a supplier. Application reads the ID and the flag
 * when the builder is registered, and calls createApplicationComponentInstance when it first needs
 * the component.
 */
package ln.application.spi;

import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

import ln.application.ApplicationComponent;
import ln.application.ApplicationComponentID;

/**
 * A builder that creates its component with a supplier (usually the component's constructor).
 */
public class DefaultApplicationComponentBuilder implements ApplicationComponentBuilder {

	@NotNull
	private final ApplicationComponentID id;

	private final boolean startEager;

	@NotNull
	private final Supplier<? extends ApplicationComponent> factory;

	/** A builder of the component registered under the id given as text. */
	public DefaultApplicationComponentBuilder(@NotNull String id, boolean startEager,
			@NotNull Supplier<? extends ApplicationComponent> factory) {
		// This constructor goes through valueOf, so a builder made with "x" and one made with
		// ApplicationComponentID.valueOf("x") register under the same key.
		this(ApplicationComponentID.valueOf(id), startEager, factory);
	}

	public DefaultApplicationComponentBuilder(@NotNull ApplicationComponentID id, boolean startEager,
			@NotNull Supplier<? extends ApplicationComponent> factory) {
		this.id = Objects.requireNonNull(id, "id");
		this.startEager = startEager;
		this.factory = Objects.requireNonNull(factory, "factory");
	}

	@Override
	public ApplicationComponentID getApplicationComponentID() {
		return id;
	}

	@Override
	public ApplicationComponent createApplicationComponentInstance() {
		// The supplier is called anew on each call; Application calls it once per ID under its
		// lock and keeps the result, so a component is reused only through that registry.
		return factory.get();
	}

	@Override
	public boolean isStartEager() {
		return startEager;
	}
}
