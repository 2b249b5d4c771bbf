/*
 * Wraps a layout configuration of type C for one dashboard part; DashboardStage extends it with
 * SceneConfiguration.
 */
package calnolio.api.dashboard;

import java.util.Objects;

import calnolio.api.dashboard.configuration.SceneConfiguration;

import org.jetbrains.annotations.NotNull;

/**
 * A part of a dashboard, with its layout configuration.
 */
public class DashboardElement<C extends SceneConfiguration> {

	private final C layoutConfiguration;

	public DashboardElement(@NotNull C layoutConfiguration) {
		// Rejects null at construction with a NullPointerException, so the getter never returns
		// null.
		this.layoutConfiguration = Objects.requireNonNull(layoutConfiguration);
	}

	@NotNull
	public C getLayoutConfiguration() {
		return layoutConfiguration;
	}
}
