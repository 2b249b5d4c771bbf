package com.calnolio.lisa.applicationframe.section.explorer;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

/**
 * A sorted view of a {@link DynamicExplorerViewModel}: it is refreshed as often as the model asks.
 */
public class DynamicSortedExplorerViewModel<T extends DynamicExplorerViewModel> extends SortedExplorerViewModel<T>
		implements DynamicExplorerViewModel {

	public DynamicSortedExplorerViewModel(@NotNull T viewModel) {
		super(viewModel);
	}

	public DynamicSortedExplorerViewModel(@NotNull T viewModel, Comparator<?> comparator) {
		super(viewModel, comparator);
	}

	@Override
	public long getDelayTime() {
		return getViewModel().getDelayTime();
	}
}
