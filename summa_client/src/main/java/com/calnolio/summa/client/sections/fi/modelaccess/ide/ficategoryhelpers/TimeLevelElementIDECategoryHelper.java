/*
 * Supplies time-level selection for FI category elements: selection fields, chooser visuals and
 * chooser nodes are each built from a fresh TimeLevelElementConfig that wraps the given
 * constraints configuration, and an empty configuration yields the base class's empty placeholder
 * instead. Whether a chosen node is acceptable is decided per FICategoryElement by the validators
 * from createValidatorMap, which test a TimeLevelTreeDataNode's actual, activated and closed
 * flags. A separate accessor turns a time-level URI into its month range by resolving it through
 * toDisplayValue.
 */
package com.calnolio.summa.client.sections.fi.modelaccess.ide.ficategoryhelpers;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldWrapper;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.sections.fi.modelaccess.FICategoryHelperAbstractUtility;
import com.calnolio.summa.client.sections.fi.modelaccess.SingleDataModelListener;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.TimeLevelSelectionField;
import com.calnolio.summa.client.widgets.TimeLevelSelectionFieldConfig;
import com.calnolio.summa.client.widgets.uinode.TimeLevelChooserHelper;
import com.calnolio.summa.client.widgets.visuals.TimeLevelChooser;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.datamodel.TimeLevelDataModel;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.TreePath;

import ln.base_data.Data;
import ln.base_data.text.Identifier;
import ln.base_data.text.Text;
import ln.base_data.text.TextData;
import ln.base_data.uri.URIPath;
import ln.ui_node._impl.ActivatableUINode;
import ln.ui_visual.Visual;

import calnolio.api.dashboard.data.DashboardDataKey;
import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.fidataaccess.FICategoryElement;
import calnolio.api.dashboard.fidataaccess.FICategoryHelper;
import calnolio.api.dashboard.fidataaccess.FIDataModelAccess;
import calnolio.api.dashboard.fidataaccess.TimeLevelDataModelAccessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimeLevelElementIDECategoryHelper extends BaseIDECategoryHelper<URIPath, TimeLevelDataModel> {

	public TimeLevelElementIDECategoryHelper(FICategoryHelperAbstractUtility abstractUtility) {
		// The change listener follows the filtered delegating generator, while
		// getFullDataModelObject resolves nodes from TimeLevelDataModelGenerator.
		super(new SingleDataModelListener(TimeLevelFilteredDelegatingTreeDataModelGenerator.class), abstractUtility, true);
	}

	@Override
	public boolean validateFICategoryElements(DataProvider provider, FICategoryHelper constraintsConfiguration,
			TreeDataNode dataModelObject) {
		TimeLevelElementIDECategoryHelper.TimeLevelElementConfig config = this.new TimeLevelElementConfig(constraintsConfiguration);
		// An empty configuration rejects every node; with a non-empty one a null node is accepted,
		// because isSelectionValid treats null as valid.
		return !config.isEmpty() && config.isSelectionValid(dataModelObject);
	}

	@Override
	protected TimeLevelDataModel getDataModel() {
		return DimensionAccess.getInstance().getTimeLevelDataModel();
	}

	@Override
	protected Object getFullDataModelObject(@Nullable FICategoryHelper helper, URIPath displayValue) {
		// The model registered for TimeLevelDataModelGenerator is cast to TreeDataModel, and the
		// URI is used directly as the lookup key for the node.
		TreeDataModel model = (TreeDataModel)DataModelAccess.get(TimeLevelDataModelGenerator.class);
		return model.getTreeDataNode((Data)displayValue);
	}

	@Override
	protected SelectionField doCreateSelectionComponent(UIContext context, DashboardDataKey boundDataKey, URIPath value,
			URIPath pathToValue, DataProvider provider, FIDataModelAccess uiAccess,
			FICategoryHelper constraintsConfiguration, boolean readonly) {
		TimeLevelElementIDECategoryHelper.TimeLevelElementConfig config = this.new TimeLevelElementConfig(constraintsConfiguration);
		// Without configured elements no real field is built, so the user gets the base class's
		// empty field rather than an unrestricted time-level picker.
		if (config.isEmpty()) {
			return this.createEmptySelectionField();
		} else {
			TimeLevelSelectionField selectionField = new TimeLevelSelectionField();
			selectionField.initSelectionField(config);
			// The wrapper pairs the tree field with a cell-info function derived from the same
			// constraints configuration.
			return new TreeSelectionFieldWrapper(selectionField, this.toCellInfoFunction(constraintsConfiguration));
		}
	}

	@Override
	protected Visual doCreateChooserVisual(UIContext context, DashboardDataKey boundDataKey, URIPath value,
			URIPath pathToValue, DataProvider provider, FIDataModelAccess uiAccess,
			FICategoryHelper constraintsConfiguration, boolean readonly) {
		TimeLevelElementIDECategoryHelper.TimeLevelElementConfig config = this.new TimeLevelElementConfig(constraintsConfiguration);
		Identifier id = DashboardDataKey.toIdentifier(boundDataKey);
		// The identifier from the bound data key is used for both the placeholder and the real
		// chooser, so either one is addressed the same way.
		return config.isEmpty() ? this.createEmptySelectionVisual(id) : TimeLevelChooser.create(id, config);
	}

	@Override
	protected ActivatableUINode doCreateChooserNode(UIContext context, URIPath value, URIPath pathToValue,
			DataProvider provider, FIDataModelAccess uiAccess, FICategoryHelper constraintsConfiguration) {
		TimeLevelElementIDECategoryHelper.TimeLevelElementConfig config = this.new TimeLevelElementConfig(constraintsConfiguration);
		return config.isEmpty() ? this.createEmptyUIChooser() : TimeLevelChooserHelper.createTimeLevelChooser(config);
	}

	/**
	 * Builds a new map on each call; getSelectionValidator calls this for every lookup. Nodes that
	 * are not TimeLevelTreeDataNode fail all four checks.
	 */
	protected Map<FICategoryElement, AbstractSelectionFieldConfig.SelectionValidator> createValidatorMap() {
		Map<FICategoryElement, AbstractSelectionFieldConfig.SelectionValidator> validatorMap = new HashMap();
		validatorMap.put(FICategoryElement.ActualTimeLevel, (treeNode, nodes) -> {
			return treeNode instanceof TimeLevelTreeDataNode && ((TimeLevelTreeDataNode)treeNode).isActualTimeLevel();
		});
		// Open planning level: not actual, activated and not closed. Example: a node with
		// actual=false, activated=true, closed=false passes here and nowhere else.
		validatorMap.put(FICategoryElement.PlanningTimeLevel, (treeNode, nodes) -> {
			return treeNode instanceof TimeLevelTreeDataNode && !((TimeLevelTreeDataNode)treeNode).isActualTimeLevel() && ((TimeLevelTreeDataNode)treeNode).isActivated() && !((TimeLevelTreeDataNode)treeNode).isClosed();
		});
		// Closed planning level: not actual, closed and still activated; it differs from the
		// archived check only in the activated flag.
		validatorMap.put(FICategoryElement.ClosedPlanningTimeLevel, (treeNode, nodes) -> {
			return treeNode instanceof TimeLevelTreeDataNode && !((TimeLevelTreeDataNode)treeNode).isActualTimeLevel() && ((TimeLevelTreeDataNode)treeNode).isClosed() && ((TimeLevelTreeDataNode)treeNode).isActivated();
		});
		// Archived planning level: not actual, closed and not activated. A non-actual node that is
		// neither closed nor activated matches none of the four validators.
		validatorMap.put(FICategoryElement.ArchivedPlanningTimeLevel, (treeNode, nodes) -> {
			return treeNode instanceof TimeLevelTreeDataNode && !((TimeLevelTreeDataNode)treeNode).isActualTimeLevel() && ((TimeLevelTreeDataNode)treeNode).isClosed() && !((TimeLevelTreeDataNode)treeNode).isActivated();
		});
		return validatorMap;
	}

	@Override
	public TimeLevelDataModelAccessor<URIPath> getTimeLevelDataModelAccessor() {
		// Each call returns a new accessor bound to this helper.
		return new TimeLevelElementIDECategoryHelper.TimeLevelMonthRangeAccessor(this);
	}
	private static class TimeLevelMonthRangeAccessor implements TimeLevelDataModelAccessor<URIPath> {
		private final TimeLevelElementIDECategoryHelper helper;

		TimeLevelMonthRangeAccessor(TimeLevelElementIDECategoryHelper helper) {
			this.helper = helper;
		}

		@Override
		@Nullable
		public MonthRange getMonthRangeFromTimeLevel(URIPath timeLevelUri) {
			// No constraints configuration is passed here, so the URI is resolved without
			// restrictions; any result that is not a TimeLevelTreeDataNode, including null, gives
			// a null month range.
			Object displayValue = this.helper.toDisplayValue((FICategoryHelper)null, timeLevelUri);
			return displayValue instanceof TimeLevelTreeDataNode ? ((TimeLevelTreeDataNode)displayValue).getTimeLevelMonthRange() : null;
		}
	}
	private class TimeLevelElementConfig extends AbstractSelectionFieldConfig implements TimeLevelSelectionFieldConfig {
		public TimeLevelElementConfig(FICategoryHelper constraintsConfiguration) {
			super(constraintsConfiguration);
		}

		public boolean isSelectionValid(TreeDataNode node) {
			// A null node counts as valid; otherwise at least one configured element's validator
			// must accept it.
			return node == null || this.isAtLeastOneSelectionValidatorValid(node);
		}

		@Override
		public boolean isSelectionValid(TreePath selection) {
			// An absent path or an absent last component counts as valid; otherwise only the last
			// component (the selected node) is checked.
			return selection != null && selection.getLastPathComponent() != null ? this.isSelectionValid((TreeDataNode)selection.getLastPathComponent()) : true;
		}

		@Override
		@NotNull
		public TextData getErrorMessage(Object displayValue) {
			if (displayValue == null) {
				return Text.NIL;
			} else {
				// Only a TreeDataNode that fails every configured validator gets the
				// language-specific message; null and any other display value give Text.NIL,
				// meaning no error.
				return (TextData)(displayValue instanceof TreeDataNode && !this.isAtLeastOneSelectionValidatorValid(displayValue) ? this.getErrorMessageByLanguage() : Text.NIL);
			}
		}

		@Override
		public boolean isVisible(Object node) {
			// Every node stays visible; restriction happens only through validation and error
			// messages.
			return true;
		}

		@Override
		protected AbstractSelectionFieldConfig.SelectionValidator getSelectionValidator(FICategoryElement element) {
			// An element with no entry in the map yields null.
			return TimeLevelElementIDECategoryHelper.this.createValidatorMap().get(element);
		}
	}
}
