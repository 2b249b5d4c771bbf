package com.calnolio.summa.database.model.businessevent.listener;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Special BusinessEventDataContainer without any data of its own,
 * used for revalidation updates.
 *
 */
public class RevalidateUpdateContainer extends BusinessEventDataContainer{

	@Override
	@NotNull
	public BusinessEventType getBusinessEventType() {
		// There is no event data of its own, so no business event type applies.
		return BusinessEventType.NONE;
	}

	@Override
	protected void fillPanelDataMap(final Map<String, Object> data) {
		// nothing to do here
	}

	@Override
	protected void doUpdateBy(final Map<String, Object> updatedData) {
		// nothing to do here
	}

	/**
	 * With no data there is nothing to check, so this is always valid.
	 */
	@Override
	public boolean validate(final UIContext context) {
		// nothing to do here
		return true;
	}
}
