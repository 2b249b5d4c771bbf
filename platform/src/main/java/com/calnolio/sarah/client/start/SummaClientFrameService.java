package com.calnolio.sarah.client.start;

import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.widgets.menu.LNMenuController;
import com.calnolio.sarah.client.state.StateViewComponent;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Service, looked up with ServiceLoader, through which the client part fills the {@link SummaClientFrame}: the
 * entries of its Extras menu, the actions it offers wherever the user is, and the state buttons of its status bar.
 */
public interface SummaClientFrameService {

	/** The controller of the Extras menu of the frame. */
	@NotNull
	LNMenuController createExtrasMenuController(@NotNull UIContainer container);

	/** The actions the frame offers at all times: in its menu bar, and by their shortcuts. */
	@NotNull
	List<UserAction> createFrameUserActions(@NotNull UIContainer container);

	/** The state buttons shown in the status bar of the frame. */
	@NotNull
	StateViewComponent createStateViewComponent(@NotNull UIContainer container);
}
