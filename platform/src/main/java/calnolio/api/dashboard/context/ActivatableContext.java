package calnolio.api.dashboard.context;

import calnolio.api.dashboard.ActivatableDashboardComponent;

import com.calnolio.lisa.ui.UIContext;

/**
 * The context of a dashboard element: where its UI lives, and the components that are activated,
 * deactivated and killed together with the element.
 */
public interface ActivatableContext {

	UIContext getUIContext();

	/** The component follows the element's life from now on. */
	void addActivatableComponent(ActivatableDashboardComponent component);
}
