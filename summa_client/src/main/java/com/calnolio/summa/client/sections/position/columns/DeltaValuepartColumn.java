/*
 * Computes a percentage column that shows a reference column's value as a part of a base value.
 * For each row it reads the reference column's value and finds the row's value-percentage
 * configuration, walking up through parent positions if the row has none. It then queries the same
 * reference column again through a ReferenceDimNode, which swaps in the configured base value
 * holder and fixed partner, consolidation and valuation-level dimensions. The two values are
 * combined into a ValuePartElement, which getDataItem formats as a percent number, with a spark
 * line when that is enabled. Receiving, undefined, unlimited and value-type-4 inputs return marker
 * values instead of a ratio.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.util.UnitNumber;
import com.calnolio.lisa.widgets.util.SparkLine;
import com.calnolio.lisa.widgets.util.SparkLineModel;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.ValuePercentageFinancialViewColumnConfigContext;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.TrafficLightConfiguration;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.ValueElement;
import com.calnolio.summa.shared.ValuePartElement;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.container.ValuePercentageConfigurationContainer;
import com.calnolio.summa.shared.container.financialviewconfig.SparklineConfig;
import com.calnolio.summa.shared.datamodel.DimObject;
import com.calnolio.summa.shared.datamodel.GetTypeDimObject;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.datamodel.ValuePercentageDataModel;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.ReferencePositionWrapper;
import com.calnolio.summa.shared.positionelement.TypeOwnerTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import ln.base_data.Translatable;

import org.jetbrains.annotations.NotNull;

public class DeltaValuepartColumn extends AbstractValueColumn implements ColumnReference {

    /**
     * Serves as the source of both the row value and, through ReferenceDimNode, the base value; it
     * is set once in the constructor.
     */
    private MasterCompareColumn referenceColumn;
    private Formatter formatter;
    private ValuePercentageFinancialViewColumnConfigContext configContext;

    public DeltaValuepartColumn(ColumnGroup parent, MasterCompareColumn referenceColumn, ValuePercentageFinancialViewColumnConfigContext configContext) {
        super();
        this.referenceColumn = referenceColumn;
        // The parent group builds the inner formatter for this column, and ValueFormatter wraps
        // it.
        this.formatter = new ValueFormatter(parent.createFormatter(this));
        this.configContext = configContext;

    }

    @Override
    public Formatter getFormatter() {
        return formatter;
    }


    @Override
    @NotNull
    public Translatable getLabel(FinancialViewConfigContext configContext) {
        // The headline comes from this column's own config context, not from the argument, and
        // getHeadline is called with null.
        return this.configContext.getHeadline(null);
    }

    @Override
    public MasterCompareColumn getReferenceColumn() {
        return referenceColumn;
    }

    @Override
    @NotNull
    public ValuePercentageFinancialViewColumnConfigContext getColumnConfigContext() {
        return configContext;
    }


    @Override
    protected int getSparkLineWidth() {
        // The width comes from SparkLine with fixed arguments, so it is the same for every row.
        return SparkLine.getWidth(0, true);
    }


    @Override
    public Object getDataItem(MultiDimNode node, FinancialViewConfigContext configContext) {
        // The checks below run in order, so a receiving marker wins over undefined, and undefined
        // wins over the zero check.
        ValueElement valuePart = getValue(node, configContext);
        if (valuePart.isReceiving()) {
            return RECEIVING;
        }
        if (valuePart.isUndefined()) {
            return UNDEFINED_STRING;
        }
        // Value type 4 with a value of exactly zero shows the OK marker instead of a number; any
        // other value goes to the percent formatter.
        if (valuePart.getValueType() == 4 && valuePart.getValue() == 0) {
            return OK_STRING;
        }
        return formatValue2(valuePart, configContext);
    }

    private Translatable formatValue2(ValueElement value, FinancialViewConfigContext configContext) {
        // The raw value is paired with the column's configured decimal digits and the "%" unit, so
        // the displayed scale depends on getDecimalDigits.
        UnitNumber amount = new UnitNumber(value.getValue(), this.configContext.getDecimalDigits(), false, "%");
        if (isSparkLineEnabled(value)) {
            // The traffic-light configuration comes from the per-call context, while the sparkline
            // config comes from this column's own context.
            SparkLineModel sparkLineModel = createSparkLineModel(configContext.getTrafficLightConfiguration(), value);
            return createSparkLineWrapper(amount, sparkLineModel);
        } else {
            return amount;
        }
    }

    private ValueElement createValuePart(ValueElement value, ValueElement compareValue, byte view_type) {
        return new ValuePartElement(value, compareValue, this.configContext.getDecimalDigits(), view_type);
    }



    @Override
    protected SparkLineModel createSparkLineModel(TrafficLightConfiguration trafficLightConfig, ValueElement value) {
        // The cast requires the value to be a ValuePartElement, which is the type that doGetValue
        // builds through createValuePart.
        return new ValuePartSparkLineModel((ValuePartElement) value, this.getSparkLineConfig());
    }

    @Override
    protected ValueElement doGetValue(MultiDimNode node, FinancialViewConfigContext configContext) {
        ValueElement value = this.referenceColumn.getValue(node, configContext);

        // A ReferencePositionWrapper on this node or an ancestor takes priority. Otherwise the
        // row's own ValueHolders dimension is cast to TypeOwnerTreeDataNode.
        ReferencePositionWrapper referencePositionWrapper = findReferencePositionWrapper(node);
        TypeOwnerTreeDataNode positionTreeDataNode = referencePositionWrapper != null ? referencePositionWrapper.getWrappedPosition() :
            node == null ? null : (TypeOwnerTreeDataNode) ((IdentifiableViewDimNode) node.getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders)).getIdentifiableView();

        ValuePercentageConfigurationContainer configurationContainer = findValuePercentageContainer(positionTreeDataNode, configContext);
        // Without a container or a base value holder there is no base to divide by, so
        // NO_CALCULATION is returned before the second lookup.
        if(configurationContainer == null || configurationContainer.getBaseValueHolder() == null) return ValuePartElement.NO_CALCULATION;

        // This is the second query of the reference column, this time against the base value
        // holder.
        ValueElement compareValue = calculateCompareValue(node, configContext, positionTreeDataNode, configurationContainer);

        // Receiving is checked before undefined, so a row that is still loading on either side
        // shows as receiving.
        if(compareValue.isReceiving() || value.isReceiving()) {
            return ValueElement.RECEIVING;
        }

        if(compareValue.isUndefined() || value.isUndefined())  {
            return ValueElement.UNDEFINED;
        }

        // Unlimited values and value type 4 on either side both yield UNDEFINED, so only plain
        // numbers reach ValuePartElement.
        if (value.isUnlimited() || compareValue.isUnlimited())  {
            return ValueElement.UNDEFINED;
        }
        
        if(value.getValueType() == 4 || compareValue.getValueType() == 4)  {
            return ValueElement.UNDEFINED;
        }

        // The container's view type and this column's decimal digits go into the ValuePartElement
        // together with both values.
        return createValuePart(value, compareValue, configurationContainer.getViewType());
    }

    @Override
    protected SparklineConfig getSparkLineConfig() {
        return configContext.getSparkLineConfig();
    }


    /**
     * A MultiDimNode that shares the row's parent and view node. It answers ValueHolders with the
     * base holder, answers GetTypes with a substitute when the percentage kinds differ, and
     * answers selected dimensions from an override map. Every other dimension falls through to the
     * row.
     */
    private static class ReferenceDimNode extends MultiDimNode {

        private final Map<SummaKeys.Constants.Dimension, IdentifiableViewDimNode> dimensionOverrides = new HashMap<SummaKeys.Constants.Dimension, IdentifiableViewDimNode>();
        private final TypeOwnerTreeDataNode baseValueHolder;
        private final boolean positionPercentage;
        private final boolean basePercentage;

        public ReferenceDimNode(MultiDimNode clone, TypeOwnerTreeDataNode baseValueHolder, boolean positionPercentage) {
            super(clone.getParent(), clone.getViewNode());
            this.baseValueHolder = baseValueHolder;
            this.positionPercentage = positionPercentage;
            // The base's percentage kind is computed once; the row's kind is passed in by the
            // caller.
            this.basePercentage = isPercentageType(baseValueHolder);
        }


        @Override
        public boolean isSpecified(SummaKeys.Constants.Dimension key) {
            // ValueHolders is always reported as specified because it is always overridden.
            // GetTypes is reported as specified only when the two percentage kinds differ.
            if (key == SummaKeys.Constants.Dimension.ValueHolders || isTypeSwapped(key)) {
                return true;
            } else {
                return super.isSpecified(key);
            }
        }

        @Override
        public DimObject getDimensionNode(SummaKeys.Constants.Dimension key) {
            if (key == SummaKeys.Constants.Dimension.ValueHolders) {
                return baseValueHolder;
            } else if (key == SummaKeys.Constants.Dimension.GetTypes) {
                // A get type is substituted only when the row does not specify one. For example, a
                // non-percentage row with a percentage base gives inc_dec, and a percentage row
                // with a non-percentage base gives end; equal kinds throw.
                if (!super.isSpecified(SummaKeys.Constants.Dimension.GetTypes)) {
                    if (!positionPercentage && basePercentage) {
                        return GetTypeDimObject.inc_dec;
                    } else if (positionPercentage && !basePercentage) {
                        return GetTypeDimObject.end;
                    } else {
                        throw new IllegalStateException("snh: unknown getType!");
                    }
                } else {
                    return super.getDimensionNode(key);
                }
            } else if (dimensionOverrides.containsKey(key)) {
                return dimensionOverrides.get(key);
            } else {
                return super.getDimensionNode(key);
            }
        }

        /**
         * A second put for the same key replaces the first. A null node is stored too, and because
         * containsKey then returns true, null is returned instead of the row's own node.
         */
        private void putDimensionNode(SummaKeys.Constants.Dimension key, IdentifiableViewDimNode node) {
            dimensionOverrides.put(key, node);
        }

        private boolean isTypeSwapped(SummaKeys.Constants.Dimension key) {
            return key == SummaKeys.Constants.Dimension.GetTypes &&
                    positionPercentage != basePercentage;
        }
    }


    /**
     * A spark line model for value parts that has no distribution, so both distribution accessors
     * throw.
     */
    private static class ValuePartSparkLineModel extends MySparkLineModel {

        protected ValuePartSparkLineModel(ValuePartElement valuePartElement, SparklineConfig config) {
            super(valuePartElement, config);
        }


        @Override
        public double getDistributionValueAt(int index) {
            throw new UnsupportedOperationException("No distribution supported!");
        }


        @Override
        public Color getDistributionColor(int index) {
            throw new UnsupportedOperationException("No distribution supported!");
        }


        @Override
        public double getPercentage() {
            // The value is divided by 100 and by 10^decimalDigits, then taken as an absolute
            // value. For example, 12345 with 2 digits gives 1.2345, and -5000 with 2 digits gives
            // 0.5.
            return Math.abs(1.0 * valueElement.getValue() / 100 / Math.pow(10, valueElement.getDecimalDigits()));
        }
    }


    private ValueElement calculateCompareValue(MultiDimNode node, FinancialViewConfigContext configContext, TypeOwnerTreeDataNode positionTreeDataNode, ValuePercentageConfigurationContainer configurationContainer) {
        // The row's percentage kind comes from the resolved position; the base holder is the
        // container's base value holder, cast to TypeOwnerTreeDataNode.
        ReferenceDimNode referenceDimNode = new ReferenceDimNode(node, (TypeOwnerTreeDataNode) configurationContainer.getBaseValueHolder(), isPercentageType(positionTreeDataNode));
        DimObject valueHolder = node.getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders);

        // The partner is fixed by this id through DimensionAccess, and the cast requires a
        // LegalEntityPartnerItemTreeDataNode.
        LegalEntityPartnerItemTreeDataNode ndfLegalEntityPartnerItemTreeDataNode = (LegalEntityPartnerItemTreeDataNode) DimensionAccess.getInstance().findLegalEntityPartner(4203);

        // Consolidation and valuation level are resolved relative to the row's original value
        // holder and the reference column's config context, so the base is read at the same levels
        // as the row.
        OrganisationElementTreeDataNode consolidatableDimensionTreeDataNode = (OrganisationElementTreeDataNode) configContext.getContextDimension(SummaKeys.Constants.Dimension.Consolidatables, valueHolder, null, this.referenceColumn.getColumnConfigContext());
        ValuationLevelTreeDataNode valuationLevelTreeDataNode = (ValuationLevelTreeDataNode) configContext.getContextDimension(SummaKeys.Constants.Dimension.ValuationLevels, valueHolder, null, this.referenceColumn.getColumnConfigContext());

        referenceDimNode.putDimensionNode(SummaKeys.Constants.Dimension.LegalEntityPartner, ndfLegalEntityPartnerItemTreeDataNode);
        referenceDimNode.putDimensionNode(SummaKeys.Constants.Dimension.Consolidatables, consolidatableDimensionTreeDataNode);
        referenceDimNode.putDimensionNode(SummaKeys.Constants.Dimension.ValuationLevels, valuationLevelTreeDataNode);
        // The same reference column is queried, so the numerator and the base share one column
        // configuration.
        return referenceColumn.getValue(referenceDimNode, configContext);
    }

    /**
     * Walks up through getParent until a node's ValueHolders dimension is a
     * ReferencePositionWrapper; returns null when the chain ends.
     */
    private static ReferencePositionWrapper findReferencePositionWrapper(MultiDimNode node) {
        while (node != null) {
            DimObject dimObject = node.getDimensionNode(SummaKeys.Constants.Dimension.ValueHolders);
            if (dimObject instanceof ReferencePositionWrapper)
                return (ReferencePositionWrapper) dimObject;
            else
                node = node.getParent();
        }
        return null;
    }

    /**
     * Gives the next step up. An account jumps to its parent position as looked up in the position
     * model, any other tree node goes to its tree parent, and anything else returns null, which
     * ends the walk.
     */
    private TreeDataNode findPositionNode(IdentifiableView identifiableView, FinancialViewConfigContext configContext) {
        if (identifiableView instanceof AccountTreeDataNode) {
            AccountTreeDataNode acc = (AccountTreeDataNode) identifiableView;
            return StatisticsUtil.getPosition(configContext.getPositionModelOID(), acc.getParentPosition().getPositionOID());
        } else if (identifiableView instanceof TreeDataNode) {
            return ((TreeDataNode) identifiableView).getParent();
        }
        return null;
    }

    private ValuePercentageConfigurationContainer findValuePercentageContainer(IdentifiableView identifiableView, FinancialViewConfigContext configContext) {

        ValuePercentageDataModel model = DimensionAccess.getInstance().getValuePercentageDataModel(configContext.getPositionModelOID());

        // A container stored directly on the element is returned as it is, without cloning.
        ValuePercentageConfigurationContainer container = model.getValuePercentageConfigurationContainer(identifiableView.getObjectID());
        if(container != null) {
            return container;
        }
        else if (identifiableView instanceof PositionTreeDataNode) {
            CreatableWorkspaceElement type = ((PositionTreeDataNode) identifiableView).getCreatableWorkspaceElement();
            // A separator line or folder without its own container gets null, which makes
            // doGetValue return NO_CALCULATION.
            if (type.equals(CreatableWorkspaceElement.SEPARATOR_LINE) || type.equals(CreatableWorkspaceElement.FOLDER)) {
                return null;
            }
        }

        TreeDataNode node = findPositionNode(identifiableView, configContext);
        boolean calcDirection = true;

        // Climbs parent positions until one of them has a container or the chain ends.
        while(node != null && (container = model.getValuePercentageConfigurationContainer(node.getObjectID())) == null) {
            node = findPositionNode(node, configContext);
        }

        // An inherited container is cloned with calcDirection, and when nothing is found a default
        // not-calculated container is created; calcDirection is true in both cases.
        if(container == null) {
            container = ValuePercentageConfigurationContainer.createDefaultNotCalculated(calcDirection);
        }
        else {
            container = container.createClone(calcDirection);
        }

        return container;
    }


    private static boolean isPercentageType(TypeOwnerTreeDataNode positionTreeDataNode) {
        // Only value type code 1 counts as a percentage type here.
        return positionTreeDataNode.getType().getValueType() == 1;
    }
}
