/*
 * Wraps an external UI component entry point in a Swing wrapper and mirrors its lifecycle into a
 * shared LifeCycleState holder. activate and deactivate forward to the entry point and then record
 * ACTIVE or INACTIVE, and destroy records KILLED. An awake event on the wrapped component asks the
 * callback for edit mode, while setUsable(true) puts the entry point into edit mode directly.
 */
package com.calnolio.summa.client.program;

import com.calnolio.app_client_base.ExternalLifeCycleEntryPoint;
import com.calnolio.app_client_base.UIComponentEntryPoint;
import com.calnolio.base.collection.solo.WBoolean;
import com.calnolio.base.collection.solo.WObject;
import com.calnolio.document.event.AwakeEvent;
import com.calnolio.fi_app_integration.EditModeCallback;
import com.calnolio.fi_app_integration.LifeCycleState;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.sarah.client.apps.ComponentToSwingWrapper;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class YouniversalAppAssistantComponentWrapper extends ComponentToSwingWrapper implements Usable {
	
	private final WBoolean usableFlag = WBoolean.ofFalse();
	private final WObject<LifeCycleState> lifeCycleState;
	private final ExternalLifeCycleEntryPoint entryPoint;
	private final Consumer<AwakeEvent> awakeListener;

	public YouniversalAppAssistantComponentWrapper(@NotNull UIComponentEntryPoint external, @NotNull WObject<LifeCycleState> lifeCycleState, @NotNull EditModeCallback callback) {
		this.lifeCycleState = lifeCycleState;
		// The cast requires every UIComponentEntryPoint passed here to also be an
		// ExternalLifeCycleEntryPoint; otherwise construction throws a ClassCastException.
		this.entryPoint = (ExternalLifeCycleEntryPoint) external;
		initUI(external.getUIRoot());
		// The listener is kept in a field so that destroy can unregister the same instance.
		this.awakeListener = evt -> callback.requestEditMode();
		component().onAwake(awakeListener);
	}

	@Override
	public void setUsable(boolean handledByYouniversalApp) {
		// Only true calls enterEditMode; false just clears the flag and does not leave edit mode.
		usableFlag.set(handledByYouniversalApp);
		if (handledByYouniversalApp) {
			entryPoint.enterEditMode();
		}
	}

	@Override
	public boolean isUsable() {
		return usableFlag.isTrue();
	}

	public void activate() {
		entryPoint.activate();
		this.lifeCycleState.set(LifeCycleState.ACTIVE);
	}
	
	public void deactivate() {
		entryPoint.deactivate();
		this.lifeCycleState.set(LifeCycleState.INACTIVE);
	}
	
	@Override
	public void destroy() {
		// The awake listener is removed before the wrapper is destroyed, and KILLED is recorded
		// only after super.destroy returns.
		component().offAwake(awakeListener);
		super.destroy();
		this.lifeCycleState.set(LifeCycleState.KILLED);
	}
}
