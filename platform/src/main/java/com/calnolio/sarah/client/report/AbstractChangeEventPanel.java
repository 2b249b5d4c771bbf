package com.calnolio.sarah.client.report;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JScrollPane;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A panel of the change event report that edits the list of objects (e.g. workspaces or data
 * levels) a search is limited to: objects are added with a selection field and removed from the
 * list; "all" puts every available object into the list. The panel edits the list it was last
 * updated with.
 */
public abstract class AbstractChangeEventPanel extends LNPanel implements Usable {

	@NotNull
	private final Data<?> title;
	private final JCheckBox allCheckBox;
	private final DefaultListModel<IdentifiableView> shownList = new DefaultListModel<>();
	private final JList<IdentifiableView> listView = new JList<>(shownList);
	private final JButton addButton = new JButton(DisplayDataFormatContextManager.toDisplayString(UIText.DE("Hinzufügen")));
	private final JButton removeButton = new JButton(DisplayDataFormatContextManager.toDisplayString(UIText.DE("Entfernen")));
	private final LNPanel fieldPanel = new LNPanel(new BorderLayout());
	@NotNull
	private List<IdentifiableView> identifiableViewList = new ArrayList<>();
	@Nullable
	private SelectionField<?> selectionField;
	@Nullable
	private DPSectionModel model;
	private boolean usable = true;

	/**
	 * @param title   the title of the panel
	 * @param allText the text of the choice of all objects
	 */
	protected AbstractChangeEventPanel(@NotNull Data<?> title, @NotNull Data<?> allText) {
		super(new BorderLayout());
		this.title = title;
		this.allCheckBox = new JCheckBox(DisplayDataFormatContextManager.toDisplayString(allText));
		setBorder(BorderFactory.createTitledBorder(DisplayDataFormatContextManager.toDisplayString(title)));
		LNPanel buttons = new LNPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(addButton);
		buttons.add(removeButton);
		fieldPanel.add(buttons, BorderLayout.EAST);
		LNPanel top = new LNPanel(new BorderLayout());
		top.add(allCheckBox, BorderLayout.NORTH);
		top.add(fieldPanel, BorderLayout.CENTER);
		add(top, BorderLayout.NORTH);
		add(new JScrollPane(listView), BorderLayout.CENTER);
		addButton.addActionListener(e -> addSelected());
		removeButton.addActionListener(e -> removeSelected());
		allCheckBox.addActionListener(e -> {
			if (allCheckBox.isSelected()) {
				identifiableViewList.clear();
				addAllAvailable();
			}
			updateEnabled();
		});
		updateEnabled();
	}

	/** Sets the panel up for the model of the section; subclasses pass their selection field on. */
	protected abstract void initPanel(DPSectionModel model);

	/** Sets the panel up with the field objects are chosen with. */
	protected void initPanel(@NotNull DPSectionModel model, @NotNull SelectionField<?> selectionField) {
		this.model = model;
		if (this.selectionField != null) {
			fieldPanel.remove(this.selectionField);
		}
		this.selectionField = selectionField;
		fieldPanel.add(selectionField, BorderLayout.CENTER);
		updateEnabled();
	}

	@NotNull
	public Data<?> getTitle() {
		return title;
	}

	@Nullable
	protected DPSectionModel getModel() {
		return model;
	}

	/** The list being edited. */
	@NotNull
	protected List<IdentifiableView> getIdentifiableViewList() {
		return identifiableViewList;
	}

	/**
	 * Subclasses put every available object into {@link #getIdentifiableViewList()} and then call
	 * this, which shows the list.
	 */
	protected void addAllAvailable() {
		refreshList();
	}

	/** Shows the panel, which edits the given list from now on (null for a new empty one). */
	@SuppressWarnings("unchecked")
	public void updateBy(@Nullable List<?> list) {
		identifiableViewList = list == null ? new ArrayList<>() : (List<IdentifiableView>) list;
		allCheckBox.setSelected(false);
		refreshList();
		updateEnabled();
		setVisible(true);
	}

	/** Edits a new empty list (the one it edited stays the search's) without the choice of all, hidden until a search category needs it. */
	public void reset() {
		identifiableViewList = new ArrayList<>();
		allCheckBox.setSelected(false);
		refreshList();
		updateEnabled();
		setVisible(false);
	}

	private void addSelected() {
		if (selectionField == null) {
			return;
		}
		Object selected = selectionField instanceof TreeSelectionField ? ((TreeSelectionField) selectionField).getSelectedObject()
				: selectionField.getSelectedItem();
		if (selected instanceof IdentifiableView && !identifiableViewList.contains(selected)) {
			identifiableViewList.add((IdentifiableView) selected);
			refreshList();
		}
	}

	private void removeSelected() {
		identifiableViewList.removeAll(listView.getSelectedValuesList());
		refreshList();
	}

	private void refreshList() {
		shownList.clear();
		identifiableViewList.forEach(shownList::addElement);
	}

	private void updateEnabled() {
		boolean editable = usable && !allCheckBox.isSelected();
		allCheckBox.setEnabled(usable);
		addButton.setEnabled(editable && selectionField != null);
		removeButton.setEnabled(editable);
		listView.setEnabled(usable);
		if (selectionField != null) {
			selectionField.setUsable(editable);
		}
	}

	@Override
	public void setUsable(boolean usable) {
		this.usable = usable;
		updateEnabled();
	}

	@Override
	public boolean isUsable() {
		return usable;
	}
}
