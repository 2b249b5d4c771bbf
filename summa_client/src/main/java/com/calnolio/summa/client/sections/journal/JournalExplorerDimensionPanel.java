/*
 * Builds the header panel of the journal explorer. The panel holds a time level field and a field
 * for choosing an accounting area or, with group workspace support, also a consolidation area. The
 * two static factories differ only in the flag they pass to the private constructor. The
 * constructor builds both fields, sets their tooltips and focus keystrokes, then calls initUI. The
 * consolidation field uses a JournalConsolidatablePathSelectionModel as its delegate, which gets a
 * node-to-path mapper once the field is built. activate and deactivate pass straight through to
 * both fields.
 */
package com.calnolio.summa.client.sections.journal;

import com.calnolio.lisa.applicationframe.section.explorer.AbstractExplorerHeaderPanel;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNKeyStrokeManager;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.view.viewfiltertreemodel.ShowInvalidParentIfAtLeastOneChildIsValidStructureBehavior;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementSelectionFieldBuilder;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementSelectionFieldConfig;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.viewconfig.ClarkViewConfigurationSelectionModels;
import com.calnolio.summa.client.widgets.TimeLevelSelectionField;
import com.calnolio.summa.client.widgets.TimeLevelSelectionFieldConfig;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_util.EqualsAndHashCodeUtil;

public class JournalExplorerDimensionPanel extends AbstractExplorerHeaderPanel {

	private final TimeLevelSelectionField timeLevelField;

	/**
	 * Set in both constructor branches; which tree data models it lists and which node classes it
	 * accepts depend on the branch taken.
	 */
	private final TreeSelectionField consolidationField;

	/**
	 * Creates a new JournalExplorerDimensionPanel without group workspace support.
	 *
	 * @param viewConfig the ViewConfig
	 * @return the new JournalExplorerDimensionPanel
	 */
	public static JournalExplorerDimensionPanel createWithoutGroupWorkspace(
			ClarkAppFrameViewConfig viewConfig) {
		return new JournalExplorerDimensionPanel(viewConfig, false);
	}

	/**
	 * Creates a new JournalExplorerDimensionPanel with group workspace support.
	 *
	 * @param viewConfig the ViewConfig
	 * @return the new JournalExplorerDimensionPanel
	 */
	public static JournalExplorerDimensionPanel createWithGroupWorkspace(
			ClarkAppFrameViewConfig viewConfig) {
		return new JournalExplorerDimensionPanel(viewConfig, true);
	}

	private JournalExplorerDimensionPanel(ClarkAppFrameViewConfig viewConfig,
			boolean groupWorkspaceSupport) {

		// create time level field and TimeLevelSelectionModel
		ClarkViewConfigurationSelectionModels.TimeLevelSelectionModel timeLevelSelectionModel =
				new ClarkViewConfigurationSelectionModels.TimeLevelSelectionModel(viewConfig,
						(byte) 3);
		timeLevelField = new TimeLevelSelectionField();
		// The global "%1 %2" template joins the label with the keystroke text in brackets, so the
		// tooltip shows the shortcut that focuses this field.
		timeLevelField.setToolTipText(UIText.textGlobal("%1 %2")
											.param("%1", UIText.DE("Datenebene"))
											.param("%2", LNKeyStroke.FOCUS_TIMELEVEL.getTextInBrackets())
											.build());
		timeLevelField.initSelectionField(TimeLevelSelectionFieldConfig.TIME_LEVEL_EXCLUDED_DEACTIVATED,
			timeLevelSelectionModel);
		LNKeyStrokeManager.addFocusAccelerator(timeLevelField, LNKeyStroke.FOCUS_TIMELEVEL);

		// Both the flag and the FI consolidation 2 license are needed; if either is missing the
		// panel falls back to the accounting-area-only field, so createWithGroupWorkspace without
		// the license behaves like createWithoutGroupWorkspace.
		if (groupWorkspaceSupport && getAccessBridge().getLicense().isFIConsolidation_2_Enabled()) {
			//add consolidation field
			ConsolidatableElementSelectionFieldConfig.SelectionValidator selectionValidator = (selected) -> {
				String nodeClass = selected.getDelegateClass();
				if(EqualsAndHashCodeUtil.equals(nodeClass, "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationArea")) {
					return;
				} else if(EqualsAndHashCodeUtil.equals(nodeClass, "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentConsolidationAccountingArea")) {
					return;
				} else if(EqualsAndHashCodeUtil.equals(nodeClass, "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea")) {
					return;
				}

				throw new SelectionException(UIText.DE("Bitte wählen Sie einen Konsolidierungskreis, einen Buchungskreis oder einen Buchungskreis für Konsolidierungsbuchungen!"));
			};

			JournalConsolidatablePathSelectionModel consolidationDelegateSelectionModel = new JournalConsolidatablePathSelectionModel(viewConfig);
			consolidationField = new ConsolidatableElementSelectionFieldBuilder()
					.setSelectionValidator(selectionValidator)
					.setFilterBehaviour(ShowInvalidParentIfAtLeastOneChildIsValidStructureBehavior.LOGIC)
					.setDelegateSelectionModel(consolidationDelegateSelectionModel)
					.setNullableType(ConsolidatableElementSelectionFieldConfig.NullableType.IS_DENIED)
					.addTreeDataModel(DimensionAccess.getInstance().getAccountingAreaDataModel(), ConsolidatableElementSelectionFieldBuilder.DependentLicense.NONE)
					.addTreeDataModel(DimensionAccess.getInstance().getConsolidationAreaDataModel(), ConsolidatableElementSelectionFieldBuilder.DependentLicense.FI_CONSO_2)
					.build();
			// The lambda reads consolidationField when called, after build has returned and the
			// field is assigned; it hands the delegate model a way to turn a node into a tree path
			// of this field's model.
			consolidationDelegateSelectionModel.setNodePathMapper((node) -> {
				return consolidationField.getTreeSelectionFieldModel().toTreePath(node);
			});

		} else { // not use group workspace

			// Same check as the group branch without consolidation areas: only the two accounting
			// area classes pass.
			ConsolidatableElementSelectionFieldConfig.SelectionValidator selectionValidator = (selected) -> {
				String nodeClass = selected.getDelegateClass();
				if(EqualsAndHashCodeUtil.equals(nodeClass, "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentConsolidationAccountingArea")) {
					return;
				} else if(EqualsAndHashCodeUtil.equals(nodeClass, "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea")) {
					return;
				}

				throw new SelectionException(UIText.DE("Bitte wählen Sie einen Buchungskreis oder einen Buchungskreis für Konsolidierungsbuchungen!"));

			};
			JournalConsolidatablePathSelectionModel consolidationDelegateSelectionModel = new JournalConsolidatablePathSelectionModel(viewConfig);
			consolidationField = new ConsolidatableElementSelectionFieldBuilder()
					.setSelectionValidator(selectionValidator)
					.setFilterBehaviour(ShowInvalidParentIfAtLeastOneChildIsValidStructureBehavior.LOGIC)
					.setDelegateSelectionModel(consolidationDelegateSelectionModel)
					.setNullableType(ConsolidatableElementSelectionFieldConfig.NullableType.IS_DENIED)
					.addTreeDataModel(DimensionAccess.getInstance().getAccountingAreaDataModel(), ConsolidatableElementSelectionFieldBuilder.DependentLicense.NONE)
					.build();
			consolidationDelegateSelectionModel.setNodePathMapper((node) -> {
				return consolidationField.getTreeSelectionFieldModel().toTreePath(node);
			});
			// If the stored selection is not an accounting area, the first accounting area of the
			// set is preselected; which one is first follows the set's iteration order, and an
			// empty set leaves the selection unchanged.
			if (!(consolidationDelegateSelectionModel.getSelection() instanceof AccountingAreaTreeDataNode)) {
				final Set<AccountingAreaTreeDataNode> accountingAreas = (Set) DimensionAccess.getInstance()
					.getAccountingAreaDataModel().getAccountingAreas();
				if (!accountingAreas.isEmpty()) {
					//select the first accounting area
					consolidationDelegateSelectionModel.setSelection(accountingAreas.iterator().next());
				}
			}
		}


		consolidationField.setToolTipText(UIText.textGlobal("%1 %2")
				.param("%1", UIText.DE("Buchungskreis oder Konsolidierungskreis"))
				.param("%2", LNKeyStroke.FOCUS_CONSOLIDATBLE.getTextInBrackets())
				.build());
		LNKeyStrokeManager.addFocusAccelerator(consolidationField, LNKeyStroke.FOCUS_CONSOLIDATBLE);

		// Runs last, after both fields exist and are configured.
		initUI();
	}

	/* (non-Javadoc)
 * @see com.calnolio.lisa.applicationframe.section.explorer.AbstractExplorerHeaderPanel#activate()
 */
	@Override
	public void activate() {
		// Both fields are switched together, in the same order as in deactivate.
		consolidationField.activate();
		timeLevelField.activate();
	}

	/* (non-Javadoc)
	 * @see com.calnolio.lisa.applicationframe.section.explorer.AbstractExplorerHeaderPanel#deactivate()
	 */
	@Override
	public void deactivate() {
		consolidationField.deactivate();
		timeLevelField.deactivate();
	}

	@Override
	protected void addComponents(HorizontalFormFlowLayout layout) {
		// Time level comes first in the row, then the consolidation field, each stretched
		// horizontally.
		layout.addColumn(timeLevelField, HorizontalFormFlowLayout.HORIZONTAL_FILL);
		if(consolidationField != null) {
			layout.addColumn(consolidationField, HorizontalFormFlowLayout.HORIZONTAL_FILL);
		}
	}

	private static SarahAccessBridge getAccessBridge() {
		// SarahAccessBridge.getInstance runs inside doPrivileged, so its permission checks stop at
		// this class's protection domain rather than checking every caller on the stack.
		return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
	}
}
