package com.calnolio.fi_app_ui.dimensionsupport;

import com.calnolio.base.collection.solo.WBoolean;
import com.calnolio.base.string.Qid;
import com.calnolio.document.attribute.Image;
import com.calnolio.document.element.component.Component;
import com.calnolio.fi_api.common.Ref;

/**
 * An entry of the "new" menu of a dimension tree in an app.
 */
public interface CreateElementAction {

	/** Says which kind of element the action creates, e.g. {@link CategorySupportFacade#NEW_ACCOUNT}. */
	Qid getActionId();

	String getMenuText();

	Image getImage();

	/**
	 * Creates the element below ref; isCallingAction is true while the action runs.
	 */
	void execute(Component component, Ref ref, WBoolean isCallingAction);
}
