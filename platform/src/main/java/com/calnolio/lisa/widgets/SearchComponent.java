package com.calnolio.lisa.widgets;

import com.calnolio.lisa.widgets.search.SearchProvider;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * Offers the search field of a search provider behind a toolbar button: the button opens the field in a popup.
 */
public class SearchComponent {

	private final SearchProvider provider;
	private final Symbol symbol;

	public SearchComponent(@NotNull SearchProvider provider, @NotNull Symbol symbol) {
		this.provider = provider;
		this.symbol = symbol;
	}

	@NotNull
	public LNButton createToolbarButton() {
		LNButton button = LNButton.createToolbarButton(UIText.DE(""), symbol, UIText.DE("Suchen"));
		button.addActionListener(e -> {
			JPopupMenu popup = new JPopupMenu();
			JComponent field = provider.createSearchComponent();
			popup.add(field);
			popup.show(button, 0, button.getHeight());
			field.requestFocusInWindow();
		});
		return button;
	}
}
