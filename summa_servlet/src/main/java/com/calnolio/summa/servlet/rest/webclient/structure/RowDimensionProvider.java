package com.calnolio.summa.servlet.rest.webclient.structure;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerElement;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.servlet.communication.imdb.datamodel.OrganisationElementDataModelFilter;
import com.calnolio.summa.servlet.communication.imdb.datamodel.ValuationLevelDataModelFilter;
import com.calnolio.summa.servlet.rest.webclient.content.CellDimensions;
import com.calnolio.summa.servlet.rest.webclient.content.DimensionConfiguration;
import com.calnolio.summa.servlet.rest.webclient.drilldown.DrillDownDimension;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.StringTokenizer;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provider for row metadata.
 */
public class RowDimensionProvider {
    private static final String ELEMENT_ID_SEPARATOR = "-";
    private static final String ELEMENT_DELIMITER = "~";
    private static final String REFERENCE_KEY = "ref";

    private final @NotNull FinancialPositionModel positionModel;
    private final @NotNull FinancialViewConfig viewConfig;
    private final @NotNull DimensionConfiguration dimensionConfiguration;

    /**
     * The valueholder / structure of this row.
     */
    private @Nullable ValueHolder valueHolder;

    /**
     * The partner of this row.
     */
    private @Nullable LegalEntityPartner partner;

    /**
     * The adjustment level of this row.
     */
    private @Nullable ValuationLevel adjustmentLevel;

    /**
     * The organization element of this row.
     */
    private @Nullable ConsolidatableElement<?> organizationElement;

    /*
     * A reference position that can supply individual names.
     */
    private @Nullable ReferencePosition parentReferencePosition;

    /**
     * Create a new and empty row dimension provider. Can be used to initialize all dimensions from scratch.
     * @param dimensionConfiguration configuration for dimension values.
     */
    private RowDimensionProvider(final @NotNull FinancialPositionModel positionModel,
                                 final @NotNull FinancialViewConfig viewConfig,
                                 final @NotNull DimensionConfiguration dimensionConfiguration) {
        this.positionModel = positionModel;
        this.viewConfig = viewConfig;
        this.dimensionConfiguration = dimensionConfiguration;
    }

    /**
     * Create a new and empty row dimension provider. Can be used to initialize all dimensions from scratch.
     * @param positionModel the position model to use for row dimensions.
     */
    public static @NotNull RowDimensionProvider empty(final @NotNull FinancialPositionModel positionModel,
                                                      final @NotNull FinancialViewConfig viewConfig,
                                                      final @NotNull DimensionConfiguration dimensionConfiguration) {
        return new RowDimensionProvider(positionModel, viewConfig, dimensionConfiguration);
    }

    /**
     * Create a new row dimension provider, initialized from a persistent string.
     * @param persistentString persistent string to get the row dimensions from.
     */
    public static @NotNull RowDimensionProvider fromPersistent(@NotNull final FinancialPositionModel positionModel,
                                                               final @NotNull FinancialViewConfig viewConfig,
                                                               final @NotNull DimensionConfiguration dimensionConfiguration,
                                                               final @NotNull String persistentString) {
        RowDimensionProvider rdp = empty(positionModel, viewConfig, dimensionConfiguration);
        Map<Object, Optional<Identifiable>> dimensions = loadPersistentString(persistentString);
        rdp.valueHolder = (ValueHolder) dimensions.getOrDefault(DrillDownDimension.items, Optional.empty()).orElse(null);
        rdp.partner = (LegalEntityPartner) dimensions.getOrDefault(DrillDownDimension.partner, Optional.empty()).orElse(null);
        rdp.adjustmentLevel = (ValuationLevel) dimensions.getOrDefault(DrillDownDimension.adjustmentlevel, Optional.empty()).orElse(null);
        rdp.organizationElement = (ConsolidatableElement<?>) dimensions.getOrDefault(DrillDownDimension.reportingunit, Optional.empty()).orElse(null);
        rdp.parentReferencePosition = (ReferencePosition) dimensions.getOrDefault(REFERENCE_KEY, Optional.empty()).orElse(null);
        return rdp;
    }

    /**
     * Configure a {@link CellDimensions} instance based on this {@code RowDimensionProvider}.
     * @param cellDimensions {@code CellDimensions} to configure.
     */
    public void configureCellDimensions(final @NotNull CellDimensions cellDimensions) {
        if (valueHolder != null) {
            cellDimensions.setValueHolder(valueHolder);
        }
        if (partner != null) {
            cellDimensions.setPartner(partner);
        }
        if (adjustmentLevel != null) {
            cellDimensions.setAdjustmentLevel(adjustmentLevel);
        }
        if (organizationElement != null) {
            cellDimensions.setOrganizationElement(organizationElement);
        }

        if (parentReferencePosition != null) {
            cellDimensions.setInvertValues(parentReferencePosition.isInvertSign());
            cellDimensions.setTransactionTypeOIDs(parentReferencePosition.getReferencedTransactionTypes());
        }
    }

    /**
     * Create a new copy of the row dimensional provider, with the same initial values.
     * @return a new row dimension provider with the same values.
     */
    public @NotNull RowDimensionProvider createCopy() {
        RowDimensionProvider copy = new RowDimensionProvider(positionModel, this.viewConfig, this.dimensionConfiguration);
        copy.valueHolder = this.valueHolder;
        copy.partner = this.partner;
        copy.adjustmentLevel = this.adjustmentLevel;
        copy.organizationElement = this.organizationElement;
        copy.parentReferencePosition = this.parentReferencePosition;
        return copy;
    }

    /**
     * Set the value holder dimension.
     * @param valueHolder new valueholder / structure.
     */
    public void setValueHolder(@NotNull final ValueHolder valueHolder) {
        this.valueHolder = valueHolder;
    }

    /**
     * Get the current valueholder dimension value.
     * @return the current valueholder / structure, or null if unset.
     */
    public @Nullable ValueHolder getValueHolder() {
        return valueHolder;
    }

    /**
     * Set the partner dimension.
     * @param partner new partner.
     */
    public void setPartner(@NotNull final LegalEntityPartner partner) {
        this.partner = partner;
    }

    /**
     * Get the current partner dimension value.
     * @return the current partner, or null if unset.
     */
    public @Nullable LegalEntityPartner getPartner() {
        return partner;
    }

    /**
     * Set the adjustment level dimension.
     * @param adjustmentLevel new adjustment level.
     */
    public void setAdjustmentLevel(@NotNull final ValuationLevel adjustmentLevel) {
        this.adjustmentLevel = adjustmentLevel;
    }

    /**
     * Get the current adjustment level dimension value.
     * @return the current adjustment level, or null if unset.
     */
    public @Nullable ValuationLevel getAdjustmentLevel() {
        return adjustmentLevel;
    }

    /**
     * Set the organization element dimension.
     * @param organizationElement new organization element.
     */
    public void setOrganizationElement(@NotNull final ConsolidatableElement<?> organizationElement) {
        this.organizationElement = organizationElement;
    }

    /**
     * Get the current organization element dimension value.
     * @return the current organization element, or null if unset.
     */
    public @Nullable ConsolidatableElement<?> getOrganizationElement() {
        return organizationElement;
    }

    /**
     * Set the parent reference position.
     * @param parentReferencePosition new parent reference position.
     */
    public void setParentReferencePosition(@NotNull final ReferencePosition parentReferencePosition) {
        this.parentReferencePosition = parentReferencePosition;
    }

    /**
     * Get the current parent reference position.
     * The parent reference position is used to get individual account names.
     * @return the current parent reference position, or null if unset.
     */
    public @Nullable ReferencePosition getParentReferencePosition() {
        return parentReferencePosition;
    }

    /**
     * Get the initial valueholder value that should be set when drilling down.
     * @return initial valueholder / structure for drilling.
     */
    public @NotNull ValueHolder getInitialDrillDownValueHolder() {
        return positionModel.getRoot();
    }

    /**
     * Get the initial partner value that should be set when drilling down.
     * @return initial partner for drilling.
     */
    public @NotNull LegalEntityPartnerElement getInitialDrillDownPartner() {
        ValueFinancialViewColumnConfig firstValueFVCC = DimensionConfiguration.getFirstValueColumnConfiguration(viewConfig);
        final LegalEntityPartnerElement partner = dimensionConfiguration.getPartner(firstValueFVCC);

        // If partner is Root-Partner, switch to the partner root.
        if (partner.getObjectID() == 4203) {
            return (LegalEntityPartnerElement) SummaRoot.current().getLegalEntityPartnerFacade().getRoot();
        }

        return partner;
    }

    /**
     * Get the initial adjustment level value that should be set when drilling down.
     * @return initial adjustment level for drilling
     */
    public @NotNull ValuationLevel getInitialDrillDownAdjustmentLevel() {
        ValueFinancialViewColumnConfig firstValueFVCC = DimensionConfiguration.getFirstValueColumnConfiguration(viewConfig);
        return dimensionConfiguration.getAdjustmentLevel(firstValueFVCC);
    }

    /**
     * Get the initial organization element that should be set when drilling down.
     * @return initial organization element for drilling
     */
    public @NotNull ConsolidatableElement<?> getInitialDrillDownOrganizationElement() {
        ValueFinancialViewColumnConfig firstValueFVCC = DimensionConfiguration.getFirstValueColumnConfiguration(viewConfig);
        return dimensionConfiguration.getOrganizationElement(firstValueFVCC);
    }

    /**
     * Get the persistent string for this {@code RowDimensionProvider}.
     * @param nodeElement element to be put first in the persistent string.
     * @return a persistent string representing this {@code RowDimensionProvider}.
     */
    public @NotNull String toPersistent(@NotNull final Identifiable nodeElement) {
        final Deque<String> elements = new ArrayDeque<>();
        addPersistentElement(elements, DrillDownDimension.items, valueHolder, nodeElement);
        addPersistentElement(elements, DrillDownDimension.partner, partner, nodeElement);
        addPersistentElement(elements, DrillDownDimension.adjustmentlevel, adjustmentLevel, nodeElement);
        addPersistentElement(elements, DrillDownDimension.reportingunit, organizationElement, nodeElement);
        if (parentReferencePosition != null) {
            elements.add(REFERENCE_KEY + ELEMENT_ID_SEPARATOR + parentReferencePosition.getObjectID());
        }
        return String.join(ELEMENT_DELIMITER, elements);
    }

    /**
     * Create an element ID for a dimension.
     * @param dimension dimension to create the element ID for.
     * @param element element identifiable to serialize into the ID.
     * @return the ID of the given dimension element.
     */
    public static @NotNull String toElementId(@NotNull final DrillDownDimension dimension,
                                              @NotNull final Identifiable element) {
        return dimension.getDimensionId() + ELEMENT_ID_SEPARATOR + element.getObjectID();
    }

    /**
     * Extract from the persistent string of a {@code RowDimensionProvider} the identifiable that was saved in the given dimension.
     * @param persistentString Persistent String of the {@code RowDimensionProvider} which should be loaded.
     * @param dimension The dimension for which the {@link Identifiable} should be returned.
     * @return The {@link Identifiable} of the {@code dimension} part of the persistent string.
     */
    public static @NotNull Optional<Identifiable> getFromPersistent(@NotNull final String persistentString, @NotNull final DrillDownDimension dimension) {
        return loadPersistentString(persistentString).getOrDefault(dimension, Optional.empty());
    }

    /**
     * Check if all ids in the {@code persistentString} are leading to existing {@link Identifiable}s.
     * @param persistentString Persistent String of the {@code RowDimensionProvider} which should be loaded.
     * @return {@code true} if all ids are leading to existing {@link Identifiable}s, <br> otherwise {@code false}.
     */
    public static boolean checkElementsExist(@NotNull final String persistentString) {
        return loadPersistentString(persistentString).entrySet().stream()
                .filter(e -> e.getValue().isEmpty()) // Filter for non-existent dimension elements
                .findAny().isEmpty();
    }

    /**
     * Get the leading element of row dimensions from a persistent string.
     * The leading element is the first element of the list. There can also be no element, in this case null is returned.
     * @param persistentString the persistent string to get the leading element from.
     * @return the leading element of the dimensions (maybe null).
     * @throws IllegalArgumentException if the persistent string is invalid.
     */
    public @Nullable Identifiable getLeadingElement(@NotNull final String persistentString) {
        if (persistentString.isEmpty() || persistentString.startsWith(REFERENCE_KEY + ELEMENT_ID_SEPARATOR)) {
            return null;
        }
        DrillDownDimension leadingDimension = DrillDownDimension.of(Integer.parseInt(persistentString.substring(0, persistentString.indexOf(ELEMENT_ID_SEPARATOR))));

        switch (leadingDimension) {
            case items:
                return valueHolder;
            case partner:
                return partner;
            case adjustmentlevel:
                return adjustmentLevel;
            case reportingunit:
                return organizationElement;
        }

        throw new IllegalArgumentException("Unknown leading dimension in " + persistentString);
    }

    /**
     * Parse a persistent string into its dimension elements. Element ids that don't resolve are mapped to an
     * empty {@code Optional}. Malformed numbers result in a bad request.
     */
    public static @NotNull Map<@NotNull Object, @NotNull Optional<Identifiable>> loadPersistentString(@NotNull final String persistentString) {
        try {
            Map<Object, Optional<Identifiable>> dimensionMap = new HashMap<>();
            StringTokenizer tokenizer = new StringTokenizer(persistentString, ELEMENT_DELIMITER);
            while (tokenizer.hasMoreElements()) {
                String[] elementId = tokenizer.nextToken().split("[" + ELEMENT_ID_SEPARATOR + "]");
                assert elementId.length == 2;
                if (REFERENCE_KEY.equals(elementId[0])) {
                    long objectId = Long.parseLong(elementId[1]);
                    dimensionMap.put(REFERENCE_KEY, IdentifiableManager.current().getIdentifiableOptional(objectId));
                } else {
                    int dimensionId = Integer.parseInt(elementId[0]);
                    long objectId = Long.parseLong(elementId[1]);
                    dimensionMap.put(DrillDownDimension.of(dimensionId), IdentifiableManager.current().getIdentifiableOptional(objectId));
                }
            }
            return dimensionMap;
        } catch (NumberFormatException __) { // catch all parsing errors and send a readable error to the Client
            throw new WebApplicationException("Malformed dimension elements.", Response.Status.BAD_REQUEST);
        }
    }

    /**
     * The current view config for this row dimension provider.
     * @return the view configuration.
     */
    public @NotNull FinancialViewConfig getViewConfig() {
        return viewConfig;
    }

    /**
     * The current dimension configuration for this row dimension provider.
     * @return the dimension configuration.
     */
    public @NotNull DimensionConfiguration getDimensionConfiguration() {
        return dimensionConfiguration;
    }

    /**
     * Adds metadata of requested dimension to the given deque.
     * @param elements A {@code Deque} to which the text representation of this provider should be added.
     * @param dimension Represents a {@link DrillDownDimension} which should be added to the persistent string.
     * @param element The {@code dimension} element when set, otherwise {@code null}.
     * @param nodeElement The {@link Identifiable} representing the current node which needs
     *                    to be put at the start of the persistent string.
     */
    private static void addPersistentElement(@NotNull final Deque<String> elements,
                                             @NotNull final DrillDownDimension dimension,
                                             @Nullable final Identifiable element,
                                             @NotNull final Identifiable nodeElement) {
        if (element == null) {
            return;
        }
        final String dimensionIdFormat = toElementId(dimension, element);
        if (element.equals(nodeElement)) {
            elements.addFirst(dimensionIdFormat); // The node element leads the persistent string
        } else {
            elements.add(dimensionIdFormat);
        }
    }

    /**
     * Checks each dimension element contained by this row dimension provider, and throws if the current user has no
     * permission for any of the dimension elements.
     * @throws IllegalStateException if the current structure read permissions are insufficient on any dimension.
     */
    public void checkPermissionsOrThrow() {
        if (this.parentReferencePosition != null
                || this.valueHolder == null
                || this.valueHolder.getPositionModel().hasStructureReadAccess()) {
            // With a parent reference position, the valueholder's permission is not checked here;
            // the reference position's permission is checked below instead.
        } else {
            throw new IllegalStateException("Permission Denied");
        }

        if (this.adjustmentLevel != null && !new ValuationLevelDataModelFilter().showTreeElement(this.adjustmentLevel)) {
            throw new IllegalStateException("Permission Denied");
        }

        if (this.organizationElement != null && !new OrganisationElementDataModelFilter().showTreeElement(this.organizationElement)) {
            throw new IllegalStateException("Permission denied");
        }

        if (this.parentReferencePosition != null
                && !this.parentReferencePosition.getPositionModel().hasStructureReadAccess()) {
            throw new IllegalStateException("Permission Denied");
        }
    }
}
