/*
 * Lets the user pick which workspace elements can be created and, when a reference element is
 * among them, limit where references may come from. initDPSection binds two list editors and a
 * check box to keys of the section model and registers listeners on "creatableElements" and
 * "isReferenceSelectionRestricted". Those listeners keep the check box, info label and reference
 * editor visible only when they apply. Clearing the restriction also empties "possibleReferences".
 * shouldSetUsable reads two editability flags from the same model, so it must only run after
 * initDPSection has stored sectionModel.
 */
package com.calnolio.summa.client.sections.ledger.tabs;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.SimplePanelModelListEditorModel;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.view.viewfiltertreemodel.ShowInvalidParentIfAtLeastOneChildIsValidStructureBehavior;
import com.calnolio.sarah.client.view.viewfiltertreemodel.TreeElementFilter;
import com.calnolio.sarah.client.view.viewfiltertreemodel.ViewFilterTreeViewModelDecorator;
import com.calnolio.sarah.client.workspace.WorkspaceSelectionField;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.treedatanodes.FinancialPositionModelTreeDataNode;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import ln.base_data.Data;
import ln.base_data.IconService;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

public final class WorkspaceElementConfigurationTab extends DPSectionTab {

	/**
	 * Bound to "creatableElements" through CreatableElementListEditorModel. It is locked whenever
	 * "elementsPerWorkspaceEditable" is false.
	 */
	private final ListEditor elementsListEditor = new ListEditor();
	private final PanelCheckBox referenceRestrictionCheckBox = new PanelCheckBox(
		UIText.DE("Herkunft der Referenzen einschränken"));
	/**
	 * Bound to "possibleReferences". It is shown only while "isReferenceSelectionRestricted" is
	 * true.
	 */
	private final ListEditor possibleReferencesEditor = new ListEditor();
	private final LNLabel referencesInfoLabel = new LNLabel(UIText.DE("Aus folgenden Arbeitsbereichen können Referenzen erzeugt werden:"));

	/**
	 * Accepts only FinancialPositionModelTreeDataNode values whose position model type is
	 * Sub_Ledger or General_Ledger. Any other node type or position model type yields false. Both
	 * the tree filter and the selection check of the reference field rely on this one rule.
	 */
	private final Predicate<WorkspaceElementTreeDataNode> referenceNodeFilter = node -> {
		if (!(node instanceof FinancialPositionModelTreeDataNode)) {
			return false;
		}

		FinancialPositionModelTreeDataNode model = (FinancialPositionModelTreeDataNode) node;
		switch (model.getPositionModelType()) {
			case Sub_Ledger:
			case General_Ledger:
				return true;
			default:
				return false;
		}
	};

	/**
	 * Null until initDPSection runs. shouldSetUsable and all listeners dereference it.
	 */
	private DPSectionModel sectionModel;

	public WorkspaceElementConfigurationTab() {
		super(UIName.DE("Elemente"));
	}

	@Override
	public boolean shouldSetUsable(final Usable usableComponent, final boolean usable) {
		// Both flags are unboxed, so the model must hold a Boolean under each key.
		final boolean booleanValue = (Boolean) this.sectionModel.get("elementsPerWorkspaceEditable");
		final boolean booleanValue2 = (Boolean) this.sectionModel.get("referencesElementsEditable");

		// The scroll pane itself always receives the requested state. Its children are updated on
		// a later event-queue turn, where each one goes back through this method via
		// updateUsability and so still meets the flag checks below.
		if (usableComponent instanceof LNScrollPane) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					LNSwingUtilities.updateUsability((Container) usableComponent,
						WorkspaceElementConfigurationTab.this, usable);
				}
			});
			return usable;
		}
		// A false flag overrides the request, so the editor stays locked even when usable is true.
		if (!booleanValue && Util.equals(usableComponent, this.elementsListEditor)) {
			return false;
		}
		// The check box and the reference editor share one flag and are locked together.
		if (!booleanValue2
			&& (Util.equals(usableComponent, referenceRestrictionCheckBox) || Util.equals(usableComponent, possibleReferencesEditor))) {
			return false;
		}
		return super.shouldSetUsable(usableComponent, usable);
	}

	@Override
	protected void activate() {
		// nothing to do
	}

	@Override
	protected void deactivate() {
		// nothing to do
	}

	@Override
	protected void initUI() {
		// create the content for the scroll pane
		final InnerFormPanel contentPanel = InnerFormPanel.createWithNoGap();
		final FormLayout contentPanelLayout = FormLayout.createEmbeddedDefault(contentPanel);
		contentPanelLayout.add(0, 0, LNLabel.createCaption(UIText.DE("Folgende Elemente können erzeugt werden:")));
		contentPanelLayout.add(0, 1, this.elementsListEditor);
		contentPanelLayout.add(0, 2, referenceRestrictionCheckBox);
		contentPanelLayout.add(0, 3, referencesInfoLabel);
		contentPanelLayout.add(0, 4, this.possibleReferencesEditor);
		contentPanelLayout.addColumnToFillIfSpaceAvailable(0);

		// add the content scroll pane to the tab
		final FormLayout contentPanelLayout2 = getContentPanelLayout();
		// With the fill column and row below, the scroll pane takes the entire tab area.
		contentPanelLayout2.add(0, 0, LNScrollPane.createForInnerFormPanel(contentPanel), FormAlignment.BOTH_FILL);
		contentPanelLayout2.addColumnToFillIfSpaceAvailable(0);
		contentPanelLayout2.addRowToFillIfSpaceAvailable(0);
	}

	@Override
	protected void initDPSection(final DPSection section) {
		// Must be assigned before the editors and listeners are set up, since they read it.
		this.sectionModel = section.getDPSectionModel();

		this.elementsListEditor
			.setModel(
				new CreatableElementListEditorModel(this.sectionModel, "creatableElements", createElementsCellFormat()));
		// Elements can be reordered, while the reference list below has moving turned off.
		this.elementsListEditor.setMoveAvailable(true);

		this.referenceRestrictionCheckBox.setModelAndKey(this.sectionModel, "isReferenceSelectionRestricted");

		this.possibleReferencesEditor
			.setModel(new SimplePanelModelListEditorModel<WorkspaceElementTreeDataNode>(this.sectionModel,
				"possibleReferences", UIText.DE("Arbeitsbereiche"), createReferenceCellFormat()));
		this.possibleReferencesEditor.setMoveAvailable(false);

		this.sectionModel.getPropertyChangeFacade().addPropertyChangeListener("creatableElements",
			creatableElementsListener);
		this.sectionModel.getPropertyChangeFacade().addPropertyChangeListener("isReferenceSelectionRestricted",
			restrictionListener);

		// The listeners react only to later changes, so visibility is synced once with the current
		// model values here.
		updateReferenceCheckVisibility();
	}

	/**
	 * Adapts referenceNodeFilter to generic tree nodes. Anything that is not a
	 * WorkspaceElementTreeDataNode is rejected before the cast.
	 */
	private final TreeElementFilter<TreeDataNode> workspaceElementFilter = o -> (o instanceof WorkspaceElementTreeDataNode)
		&& referenceNodeFilter.test((WorkspaceElementTreeDataNode) o);

	/**
	 * The check box appears only if the current creatable list holds a reference element. The
	 * label and editor visibility is then recomputed from the restriction flag.
	 */
	private void updateReferenceCheckVisibility() {
		final boolean containsReference = CreatableWorkspaceElement
			.containsReference((List<CreatableWorkspaceElement>) this.sectionModel.get("creatableElements"));

		referenceRestrictionCheckBox.setVisible(containsReference);
		updateReferencesVisibility();
	}

	private void updateReferencesVisibility() {
		// The label and editor follow the restriction flag directly, unboxed from the model.
		final Boolean visible = (Boolean) sectionModel.get("isReferenceSelectionRestricted");

		referencesInfoLabel.setVisible(visible);
		possibleReferencesEditor.setVisible(visible);
	}

	private final PropertyChangeListener creatableElementsListener = evt -> updateReferenceCheckVisibility();

	private final PropertyChangeListener restrictionListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(final PropertyChangeEvent evt) {
			updateReferencesVisibility();
			// Only a true-to-false change clears the list. For example, old true and new false
			// sets "possibleReferences" to an empty list, while false-to-true keeps whatever
			// entries were there.
			if ((Boolean) evt.getOldValue() && !((Boolean) evt.getNewValue())) {
				sectionModel.set("possibleReferences", new ArrayList<WorkspaceElementTreeDataNode>());
			}
		}
	};

	/**
	 * Offers every CreatableWorkspaceElement value, but reference kinds collapse to the first one
	 * found. For example, values A, R1, B, R2 where R1 and R2 are references give the choices A,
	 * R1, B.
	 */
	private LNCellFormat createElementsCellFormat() {
		CreatableWorkspaceElement[] elements = CreatableWorkspaceElement.values();
		List<CreatableWorkspaceElement> elementsList = new ArrayList<>(elements.length);
		boolean foundRef = false;

		for (CreatableWorkspaceElement element : elements) {
			if (CreatableWorkspaceElement.isReference(element)) {
				if (!foundRef) {
					elementsList.add(element);

					foundRef = true;
				}
				continue;
			}

			elementsList.add(element);
		}

		ListSelectionField elementSelectionField = new ListSelectionField(elementsList);
		elementSelectionField.setRenderer(new DefaultListCellRenderer() {

			@Override
			public Component getListCellRendererComponent(
				final JList list,
				final Object value,
				final int index,
				final boolean isSelected,
				final boolean cellHasFocus) {
				final JLabel c = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				final CreatableWorkspaceElement element = (CreatableWorkspaceElement) value;
				// A null value, such as an empty selection, keeps the default label without an
				// icon or text change.
				if (element != null) {
					c.setIcon(IconService.get().createIcon(element.getSymbol()));
					c.setText(element.toString());
				}
				return c;
			}
		});

		LNCellFormat elementCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		elementCellFormat.setCellEditor(elementSelectionField);

		return elementCellFormat;
	}

	private LNCellFormat createReferenceCellFormat() {
		// The tree offered by the field is wrapped in a decorator that applies
		// workspaceElementFilter.
		final WorkspaceSelectionField refSelectionField = new WorkspaceSelectionField(
			model -> new ViewFilterTreeViewModelDecorator<>(
				model,
				workspaceElementFilter,
				ShowInvalidParentIfAtLeastOneChildIsValidStructureBehavior.LOGIC));

		// just adding a workspace element filter is not enough, as workspace element filter has no influence on
		// structure elements the user may select, but only on the leaves

		refSelectionField.setSelectionCheck(o -> {
			// Any selected node failing referenceNodeFilter is refused by throwing
			// SelectionException.
			if (!referenceNodeFilter.test(o)) {
				throw new SelectionException(UIText.DE("Bitte wählen Sie ein Hauptbuch, Nebenbuch oder Statistikbuch!"));
			}
		});

		// Called after the tree decorator and the selection check are configured.
		refSelectionField.initSelectionField();

		LNCellFormat refCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		refCellFormat.setCellEditor(refSelectionField);

		return refCellFormat;
	}

	/**
	 * List editor model for "creatableElements" that refuses values already in the list.
	 */
	private static final class CreatableElementListEditorModel
		extends SimplePanelModelListEditorModel<CreatableWorkspaceElement> {

		private CreatableElementListEditorModel(
			final PanelModel panelModel,
			final String modelKey,
			final LNCellFormat cellFormat) {
			// The master column uses the "objectTypeName" cell type.
			super(panelModel, modelKey, UIText.DE("Elemente"), cellFormat, new LNTableCellType("objectTypeName"));
		}

		@Override
		public boolean isMasterColumnValueInsertable(final Object value) {
			// Non-enum input such as free text is never insertable.
			if (!(value instanceof CreatableWorkspaceElement)) {
				return false;
			}
			for (final CreatableWorkspaceElement element : getList()) {
				// Compares display strings, trimming only the candidate. For example, a list
				// holding an element shown as "X" refuses a value whose text is "X ".
				if (Util.equals(element.toString(), value.toString().trim())) {
					return false;
				}
			}
			return true;
		}

	}
}
