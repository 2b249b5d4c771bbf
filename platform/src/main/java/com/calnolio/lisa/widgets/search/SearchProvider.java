package com.calnolio.lisa.widgets.search;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.SearchContext;

import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Searches a view for a text the user types into the search field it makes: a new search starts at the pivot node,
 * next and previous go on from the current hit. Subclasses run the search and offer options (how the text is
 * matched), search-in options (where it is looked for) and filters (what the view shows first).
 */
public abstract class SearchProvider {

	private final UIContext uiContext;
	private String searchString = "";
	private Object pivotNode;
	private Object lastResult;

	protected SearchProvider(UIContext uiContext) {
		this.uiContext = uiContext;
	}

	public UIContext getUIContext() {
		return uiContext;
	}

	/** The options saying where the text is looked for. */
	protected abstract List<? extends SearchOption> getSearchInOptions();

	/** The options saying how the text is matched. */
	protected abstract List<? extends SearchOption> getSearchOptions();

	/** The filters applied to the view before a search. */
	protected abstract List<? extends SearchFilter> getSearchFilters();

	/**
	 * Runs the search for {@link #getSearchString()}.
	 *
	 * @return the hit, or null when nothing was found
	 */
	protected abstract Object executeSearch(SearchContext.SearchDirection searchDirection);

	@NotNull
	public String getSearchString() {
		return searchString;
	}

	public void setSearchString(@Nullable String searchString) {
		this.searchString = searchString == null ? "" : searchString;
	}

	/** The node a new search started from. */
	@Nullable
	public Object getPivotNode() {
		return pivotNode;
	}

	public void setPivotNode(@Nullable Object pivotNode) {
		this.pivotNode = pivotNode;
	}

	/** The hit of the last search; null when it found nothing. */
	@Nullable
	public Object getLastResult() {
		return lastResult;
	}

	/** Applies the filters that are on, then searches. */
	@Nullable
	public Object search(@NotNull String text, @NotNull SearchContext.SearchDirection direction) {
		setSearchString(text);
		for (SearchFilter filter : getSearchFilters()) {
			filter.applyFilter();
		}
		lastResult = searchString.isEmpty() ? null : executeSearch(direction);
		return lastResult;
	}

	/**
	 * The search field: Enter searches anew, the arrow buttons (or F3 and Shift+F3) go on to the next and previous
	 * hit, the menu button switches options and filters.
	 */
	@NotNull
	public JComponent createSearchComponent() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		panel.setOpaque(false);
		JTextField field = new JTextField(14);
		JButton previous = new JButton("\u25B2");
		JButton next = new JButton("\u25BC");
		JButton options = new JButton("\u2026");
		field.addActionListener(e -> search(field.getText(), SearchContext.SearchDirection.NEW));
		next.addActionListener(e -> search(field.getText(), SearchContext.SearchDirection.NEXT));
		previous.addActionListener(e -> search(field.getText(), SearchContext.SearchDirection.PREVIOUS));
		field.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), "searchNext");
		field.getActionMap().put("searchNext", new javax.swing.AbstractAction() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				search(field.getText(), SearchContext.SearchDirection.NEXT);
			}
		});
		field.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, KeyEvent.SHIFT_DOWN_MASK), "searchPrevious");
		field.getActionMap().put("searchPrevious", new javax.swing.AbstractAction() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				search(field.getText(), SearchContext.SearchDirection.PREVIOUS);
			}
		});
		options.addActionListener(e -> {
			JPopupMenu menu = new JPopupMenu();
			addOptions(menu, getSearchInOptions());
			addOptions(menu, getSearchOptions());
			addOptions(menu, getSearchFilters());
			if (menu.getComponentCount() > 0) {
				menu.show(options, 0, options.getHeight());
			}
		});
		panel.add(field);
		panel.add(previous);
		panel.add(next);
		panel.add(options);
		return panel;
	}

	private static void addOptions(JPopupMenu menu, List<? extends SearchOption> options) {
		if (options.isEmpty()) {
			return;
		}
		if (menu.getComponentCount() > 0) {
			menu.addSeparator();
		}
		for (SearchOption option : options) {
			Data name = option.getName();
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(DisplayDataFormatContextManager.toDisplayString(name), option.isEnabled());
			item.addActionListener(e -> option.setOption(item.isSelected()));
			menu.add(item);
		}
	}
}
