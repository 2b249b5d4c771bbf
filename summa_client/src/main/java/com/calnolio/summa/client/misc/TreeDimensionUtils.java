/*
 * Registers, in its static initializer, one TreeDimensionUtil for each of time levels, financial
 * areas, accounting areas and groups. Each util creates a selection field for its dimension,
 * reports whether anything of that dimension is available, supplies a German message for when it
 * is not, and resolves an object ID to a view through the DimensionAccess data models. get hands
 * out the registered util and throws IllegalStateException for any dimension without one.
 */
package com.calnolio.summa.client.misc;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.sarah.client.view.viewfiltertreemodel.ShowInvalidParentIfAtLeastOneChildIsValidStructureBehavior;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementSelectionFieldBuilder;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementSelectionFieldConfig;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.group.FinancialAreaSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.group.FinancialAreaSelectionFieldConfig;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.TimeLevelSelectionField;
import com.calnolio.summa.client.widgets.TimeLevelSelectionFieldConfig;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TreeDimensionUtils {
    /**
     * Filled only during class initialization and read only by get afterwards.
     */
    private static final Map<TreeDimension, TreeDimensionUtil> utilsByDimension = new HashMap<>();

    static {
        utilsByDimension.put(TreeDimension.TIME_LEVEL, new TreeDimensionUtil() {
            @Override
            public TreeSelectionField createSelectionField() {
                TimeLevelSelectionField tlsField = new TimeLevelSelectionField();
                tlsField.initSelectionField(TimeLevelSelectionFieldConfig.TIME_LEVEL_EXCLUDED_DEACTIVATED);
                return tlsField;
            }

            @Override
            public boolean isAccessible() {
                // Time levels count as accessible when the data model can name at least one
                // available time level.
                return DimensionAccess.getInstance().getTimeLevelDataModel().getAnAvailableTimeLevel() != null;
            }

            @NotNull
            @Override
            public UIText getInaccessibleMessage() {
                return UIText.DE("- Anzeigen von Datenebenen.");
            }

            @Nullable
            @Override
            public IdentifiableView findIdentifiableView(long objectID) {
                return DimensionAccess.getInstance().getTimeLevelDataModel().getTimeLevelForObjectID(objectID);
            }
        });

        utilsByDimension.put(TreeDimension.FINANCIAL_AREA, new TreeDimensionUtil() {
            @Override
            public TreeSelectionField createSelectionField() {
                // The field spans several data model roots, and its config covers both accounting
                // and consolidation areas.
                FinancialAreaSelectionField combination = FinancialAreaSelectionField.createForMultipleDataModelRoots();
                FinancialAreaSelectionFieldConfig config = FinancialAreaSelectionFieldConfig
                        .createForAccountingAndConsolidationAreas(FinancialAreaSelectionFieldConfig.ConsolidationAreaSelectionFieldType.CONSOLIDATION_OR_ACCOUNTING_AREA);
                combination.init(config);
                return combination;
            }

            @Override
            public boolean isAccessible() {
                Set<?> accountingAreas = DimensionAccess.getInstance()
                        .getAccountingAreaDataModel().getAccountingAreas();
                Set<?> consolidationAreas = DimensionAccess.getInstance()
                        .getConsolidationAreaDataModel().getConsolidationAreas();
                // Either kind of area is enough. For example, no accounting areas but one
                // consolidation area still gives true.
                return !accountingAreas.isEmpty() || !consolidationAreas.isEmpty();
            }

            @NotNull
            @Override
            public UIText getInaccessibleMessage() {
                return UIText.DE("- Anzeigen von Buchungskreisen, Buchungskreisen für Konsolidierungsbuchungen oder "
                        + "Konsolidierungskreisen.");
            }

            @Nullable
            @Override
            public IdentifiableView findIdentifiableView(long objectID) {
                // Accounting areas are searched first and consolidation areas only on a miss. The
                // result is null when neither model knows the ID.
                ConsolidatableElementTreeDataNode element = DimensionAccess.getInstance()
                        .getAccountingAreaDataModel().getAccountingArea(objectID);
                if (element == null) {
                    element = DimensionAccess.getInstance().getConsolidationAreaDataModel()
                            .getConsolidationArea(objectID);
                }
                return element;
            }
        });

        utilsByDimension.put(TreeDimension.ACCOUNTING_AREA, new TreeDimensionUtil() {
            @Override
            public TreeSelectionField createSelectionField() {
                // A node is rejected with a SelectionException unless its delegate class name
                // equals the given persistent class name exactly. Returning normally accepts the
                // selection.
                ConsolidatableElementSelectionFieldConfig.SelectionValidator selectionValidator = node -> {
                    if (!"com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea"
                            .equals(node.getDelegateClass())) {
                        throw new SelectionException((Data) UIText.DE("Bitte wählen Sie einen Buchungskreis!"));
                    }
                    return;
                };
                // The field draws only on the accounting area data model, with no dependent
                // license, and denies a null selection.
                return new ConsolidatableElementSelectionFieldBuilder()
                        .addTreeDataModel(DimensionAccess.getInstance().getAccountingAreaDataModel(),
                                ConsolidatableElementSelectionFieldBuilder.DependentLicense.NONE)
                        .setSelectionValidator(selectionValidator)
                        .setNullableType(
                                ConsolidatableElementSelectionFieldConfig.NullableType.IS_DENIED)
                        .build();
            }

            @Override
            public boolean isAccessible() {
                // Accessible as soon as one accounting area exists.
                return !DimensionAccess.getInstance().getAccountingAreaDataModel().getAccountingAreas().isEmpty();
            }

            @NotNull
            @Override
            public UIText getInaccessibleMessage() {
                return UIText.DE("- Anzeigen von Buchungskreisen.");
            }

            @Nullable
            @Override
            public IdentifiableView findIdentifiableView(long objectID) {
                return DimensionAccess.getInstance().getAccountingAreaDataModel().getAccountingArea(objectID);
            }
        });

        utilsByDimension.put(TreeDimension.GROUP, new TreeDimensionUtil() {
            @Override
            public TreeSelectionField createSelectionField() {
                ConsolidatableElementSelectionFieldConfig.SelectionValidator selectionValidator = r -> {
                    // A node is accepted when its delegate class name occurs within the group
                    // metadata's delegate class name. Other nodes get a SelectionException.
                    if (!ConsolidationAreaElementMetaData.GROUP.getDelegateClassName().contains(r.getDelegateClass())) {
                        throw new SelectionException((Data) UIText.DE("Bitte wählen Sie einen Konzern!"));
                    }
                    return;
                };
                // The field draws only on the consolidation area data model, and that model
                // depends on the FI_CONSO_2 license.
                return new ConsolidatableElementSelectionFieldBuilder()
                        .addTreeDataModel(DimensionAccess.getInstance().getConsolidationAreaDataModel(),
                                ConsolidatableElementSelectionFieldBuilder.DependentLicense.FI_CONSO_2)
                        .setSelectionValidator(selectionValidator)
                        .setFilterBehaviour(ShowInvalidParentIfAtLeastOneChildIsValidStructureBehavior.LOGIC)
                        .setNullableType(
                                ConsolidatableElementSelectionFieldConfig.NullableType.IS_DENIED)
                        .build();
            }

            @Override
            public boolean isAccessible() {
                // The order of checks matters. Without FC2 nothing else is checked. The
                // all-consolidation-area permission grants access without loading any groups, and
                // otherwise at least one group must exist.
                if (!ConsolidatableElementClientUtil.isFC2Enabled()) {
                    return false;
                }
                if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions
                        .createAllConsolidationAreaAccessPermission(false))) {
                    return true;
                }
                return hasAnyGroup();
            }

            @NotNull
            @Override
            public UIText getInaccessibleMessage() {
                return UIText.DE("- Anzeigen von Konzernen.");
            }

            @Nullable
            @Override
            public IdentifiableView findIdentifiableView(long objectID) {
                // Only groups are resolved here. Other consolidation area elements are not looked
                // up.
                return DimensionAccess.getInstance().getConsolidationAreaDataModel().getGroup(objectID);
            }

            private boolean hasAnyGroup() {
                return !DimensionAccess.getInstance().getConsolidationAreaDataModel().findAllGroups().isEmpty();
            }
        });
    }

    public static TreeDimensionUtil get(TreeDimension dimension) {
        // An unregistered dimension fails loudly here instead of returning null to the caller.
        if (!utilsByDimension.containsKey(dimension)) {
            throw new IllegalStateException("Util for " + dimension + " not initialized!");
        }
        return utilsByDimension.get(dimension);
    }
}
