package com.calnolio.sarah.client.view;

import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.applicationframe.section.explorer.ExplorerViewModel;
import com.calnolio.sarah.shared.datamodel.DataModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tree view model of an explorer section: follows its data model while the section is
 * selected.
 */
public class ExplorerTreeViewModel extends TreeViewModel implements ExplorerViewModel {

	@Nullable
	private final ExplorerContext explorerContext;

	public ExplorerTreeViewModel(@NotNull DataModel dataModel, @Nullable ExplorerContext explorerContext) {
		super(dataModel);
		this.explorerContext = explorerContext;
	}

	@Nullable
	public ExplorerContext getExplorerContext() {
		return explorerContext;
	}

	@Override
	public void sectionSelected() {
		activate();
	}

	@Override
	public void sectionDeselected() {
		deactivate();
	}
}
