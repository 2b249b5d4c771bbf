package calnolio.api.dashboard.fidataaccess;

import calnolio.api.dashboard.data.DashboardDataKey;

import java.util.List;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The configuration of a field that selects model elements: the category, the kinds of elements
 * that may be chosen, and the message shown for a wrong choice.
 */
public interface FICategoryHelper {

	@NotNull
	FICategory getFICategory();

	@NotNull
	List<FICategoryElement> getFICategoryElements();

	/** The message for a selection of a kind not allowed, or null for the default message. */
	@Nullable
	UIText getErrorTooltips();

	/** The key under which the field's value is kept. */
	@NotNull
	DashboardDataKey createReferenceNodeKey();
}
