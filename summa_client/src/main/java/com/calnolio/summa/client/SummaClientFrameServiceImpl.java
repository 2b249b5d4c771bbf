/*
 * Supplies the client's main window with its Extras menu controller, its frame actions and its
 * state view component, each built anew for the given container.
 */
package com.calnolio.summa.client;

import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.widgets.menu.LNMenuController;
import com.calnolio.sarah.client.start.SummaClientFrameService;
import com.calnolio.sarah.client.state.StateViewComponent;
import com.calnolio.summa.client.misc.SearchIndexUserAction;
import com.calnolio.summa.client.misc.SummaExtrasMenuController;
import com.calnolio.summa.client.misc.state.SummaStateViewComponent;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The Extras menu, the full-text search ("Suche") and the state buttons of the client's main window.
 */
public class SummaClientFrameServiceImpl implements SummaClientFrameService {

	@NotNull
	@Override
	public LNMenuController createExtrasMenuController(@NotNull UIContainer container) {
		return new SummaExtrasMenuController(container);
	}

	@NotNull
	@Override
	public List<UserAction> createFrameUserActions(@NotNull UIContainer container) {
		// The only frame action is the full-text search action, bound to the container's UI
		// context; List.of makes the list unmodifiable.
		return List.of(new SearchIndexUserAction(container.getUIContext()));
	}

	@NotNull
	@Override
	public StateViewComponent createStateViewComponent(@NotNull UIContainer container) {
		return new SummaStateViewComponent(container);
	}
}
