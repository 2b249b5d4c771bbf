package com.calnolio.lisa.widgets.listeditor;

import com.calnolio.lisa.widgets.LNPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Several list editors shown one below the other as one block, e.g. editors of different parts of
 * one configuration.
 */
public class MultiListEditorsPanel extends LNPanel {

	private static final int GAP = 8;

	private final boolean fillHeight;
	private final List<ListEditor> editors = new ArrayList<>();

	/**
	 * @param fillHeight whether the editors share the height the panel gets (else each keeps its
	 *                   preferred height and the rest stays empty below them)
	 */
	public MultiListEditorsPanel(boolean fillHeight) {
		super(new GridBagLayout());
		this.fillHeight = fillHeight;
		setOpaque(false);
	}

	/** Shows the editors, in the order of the list, instead of the former ones. */
	public void setListEditorList(@NotNull List<? extends ListEditor> listEditors) {
		removeAll();
		editors.clear();
		editors.addAll(listEditors);
		for (int i = 0; i < editors.size(); i++) {
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = i;
			constraints.weightx = 1;
			constraints.weighty = fillHeight ? 1 : 0;
			constraints.fill = fillHeight ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.NORTH;
			constraints.insets = new Insets(i == 0 ? 0 : GAP, 0, 0, 0);
			add(editors.get(i), constraints);
		}
		if (!fillHeight) {
			GridBagConstraints filler = new GridBagConstraints();
			filler.gridx = 0;
			filler.gridy = editors.size();
			filler.weighty = 1;
			filler.fill = GridBagConstraints.VERTICAL;
			add(javax.swing.Box.createVerticalGlue(), filler);
		}
		refreshColumnWidths();
	}

	@NotNull
	public List<ListEditor> getListEditorList() {
		return Collections.unmodifiableList(editors);
	}

	/** Lays the editors out again after their contents (and thus their column widths) changed. */
	public void refreshColumnWidths() {
		for (ListEditor editor : editors) {
			editor.revalidate();
		}
		revalidate();
		repaint();
	}

	public void setUsable(boolean usable) {
		for (ListEditor editor : editors) {
			editor.setUsable(usable);
		}
	}
}
