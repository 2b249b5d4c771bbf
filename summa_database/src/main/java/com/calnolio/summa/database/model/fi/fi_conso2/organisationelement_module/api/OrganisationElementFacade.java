package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api;

import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.sarah.database.model.attribute.AttributableWorkspace;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementValueProvider;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnitGroup;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationSubTotalState;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIUnicodeBuilder;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.Tree;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The generic facade interface of organisation elements.
 * <p>
 * That means: The interface defines general methods for creation and search. Most entities (if not all) have
 * a factory method for a creation.
 *
 */
public interface OrganisationElementFacade extends AttributableWorkspace, Tree<OrganisationElement> {

  /**
   * Key string for the children property. Code that compares against the literal text instead of
   * this constant stops matching if the text changes.
   */
  String PROPERTY_CHILDREN = "OrganisationElementFacade.property_children";

  /**
   * The children of the root in their present order.
   */
  List<OrganisationElement> getSortableChildren();

  /**
   * Generic reference factory for any ConsolidatableElement. The contract allows a null
   * targetParent but requires the element, and the result is never null. The fireFlags varargs
   * accepts the flags from createDoNotFireFlags() to disable automatic notifications.
   */
  @NotNull
  OrganisationElementReference createReference(@Nullable final OrganisationElement targetParent, @NotNull final ConsolidatableElement element, final OptionalStructureChangeHint... fireFlags);

  /**
   * Same contract as createReference. The typed reference factories below follow it: a nullable
   * parent, a required element and optional hints.
   */
  @NotNull
  AccountingAreaReference createAccountingAreaReference(@Nullable final OrganisationElement targetParent, @NotNull final AccountingArea element, final OptionalStructureChangeHint... fireFlags);

  /**
   * This overload takes a value provider and hints. The overload below takes a DisplayCurrency
   * instead and accepts no hints, so it offers no way to suppress notifications.
   */
  @NotNull
  BusinessUnitGroupIndividual createBusinessUnitGroupIndividual(@NotNull OrganisationElementValueProvider valueProvider, @NotNull NameData nameData, boolean isVisible, final OptionalStructureChangeHint... optionalStructureChangeHints);

  @NotNull
  BusinessUnitGroupIndividual createBusinessUnitGroupIndividual(@NotNull NameData nameData, boolean isVisible, @NotNull DisplayCurrency displayCurrency);

  /**
   * The short overload below omits both targetParent and the hints, so it also cannot suppress
   * notifications.
   */
  @NotNull
  BusinessUnitGroupReference createBusinessUnitGroupReference(@Nullable final OrganisationElement targetParent, @NotNull final BusinessUnitGroup businessUnitGroup, final OptionalStructureChangeHint... fireFlags);

  @NotNull
  BusinessUnitGroupReference createBusinessUnitGroupReference(@NotNull BusinessUnitGroup group);

  @NotNull
  BusinessUnitReference createBusinessUnitReference(@Nullable final OrganisationElement targetParent, @NotNull final BusinessUnit element, final OptionalStructureChangeHint... fireFlags);

  @NotNull
  BusinessUnitReference createBusinessUnitReference(@NotNull BusinessUnit businessUnit);

  @NotNull
  ConsolidationAccountingAreaReference createConsolidationAccountingAreaReference(@Nullable final OrganisationElement targetParent, @NotNull final ConsolidationAccountingArea element, final OptionalStructureChangeHint... fireFlags);

  /**
   * presentationType is required here, unlike in the plain createReference.
   */
  @NotNull
  ConsolidationAreaReference createConsolidationAreaReference(@Nullable final OrganisationElement targetParent, @NotNull final ConsolidationArea element, @NotNull final PresentationType presentationType, final OptionalStructureChangeHint... fireFlags);

  @NotNull
  ConsolidationUnitGroupIndividual createConsolidationUnitGroupIndividual(@NotNull OrganisationElementValueProvider valueProvider, @NotNull NameData nameData, boolean isVisible);

  @NotNull
  ConsolidationUnitGroupIndividual createConsolidationUnitGroupIndividual(@NotNull NameData nameData, boolean isVisible, @NotNull Collection<DisplayCurrency> hardFoundCurrencies);

  /**
   * There are three overloads. This one takes both a presentation type and a booking valuation
   * level. The second omits parent and hints, and the third omits presentation type and booking
   * valuation level.
   */
  @NotNull
  ConsolidationUnitGroupReference createConsolidationUnitGroupReference(@Nullable final OrganisationElement targetParent, @NotNull ConsolidationUnitGroup group, @NotNull final PresentationType presentationType, @NotNull final BookingValuationLevelType bookingValuationLevelType, final OptionalStructureChangeHint... fireFlags);

  @NotNull
  ConsolidationUnitGroupReference createConsolidationUnitGroupReference(@NotNull ConsolidationUnitGroup group, @NotNull final BookingValuationLevelType bookingValuationLevelType);

  @NotNull
  ConsolidationUnitGroupReference createConsolidationUnitGroupReference(@Nullable OrganisationElement targetParent, @NotNull ConsolidationUnitGroup group, final OptionalStructureChangeHint... optionalStructureChangeHints);

  /**
   * The booking valuation level is required in both overloads of this factory.
   */
  @NotNull
  ConsolidationUnitReference createConsolidationUnitReference(@Nullable final OrganisationElement targetParent, @NotNull final ConsolidationUnit element, @NotNull final BookingValuationLevelType bookingValuationLevelType, final OptionalStructureChangeHint... fireFlags);

  @NotNull
  ConsolidationUnitReference createConsolidationUnitReference(@NotNull ConsolidationUnit unit, @NotNull BookingValuationLevelType bookingValuationLevelType);

  /**
   * visible is a primitive, so callers must always give it explicitly.
   */
  @NotNull
  OrganisationFolder createOrganisationFolder(@Nullable final OrganisationElement targetParent, @NotNull final NameData nameData, final boolean visible, OptionalStructureChangeHint... fireFlags);

  /**
   * Unlike folders, groups also need a display currency and a position model, and both must be
   * non-null.
   */
  @NotNull
  OrganisationGroup createOrganisationGroup(@Nullable final OrganisationElement targetParent, @NotNull final NameData nameData, final boolean visible, @NotNull final DisplayCurrency displayCurrency, @NotNull FinancialPositionModel positionModel, final OptionalStructureChangeHint... fireFlags);

  @NotNull
  OrganisationSubTotal createOrganisationSubTotal(@NotNull OrganisationElement parent, @NotNull NameAndAttributes nameAndAttributes, boolean visible, @NotNull OrganisationSubTotalState state, final OptionalStructureChangeHint... optionalStructureChangeHints);

  @NotNull
  OrganisationSubTotal createOrganisationSubTotal(@NotNull NameAndAttributes nameAndAttributes, boolean visible, @NotNull OrganisationSubTotalState state);

  @NotNull
  OrganisationSubTotal createOrganisationSubTotal(@NotNull FinancialUnitSubTotal target);

  /**
   * Unlike the other factories, this one has no nullability annotation, so callers cannot rely on
   * a non-null result.
   */
  ConsolidationUnitGroupAuto createConsolidationUnitGroupAuto(@NotNull OrganisationElementReference reference);

  /**
   * Accepts null and may return null, so callers must check the result before using it.
   */
  @Nullable
  OrganisationElement findDirectElement(@Nullable OrganisationElement organisationElement);

  /**
   * Same nullability contract as findDirectElement: null input is allowed and a null result is
   * possible.
   */
  @Nullable
  FinancialAreaReference findFinancialAreaReferenceInScope(@Nullable final OrganisationElement element);

  /**
   * The element type is AccountingAreaReference, so callers that need the concrete subtype must
   * check it at runtime.
   */
  @NotNull
  Iterator<AccountingAreaReference> createAccountingAreaAndConsolidationAccountingAreaReferenceIterator();

  /**
   * Computes the set of financial areas that are relevant for a given {@code FinancialValueHolder}.
   *
   * @param valueHolder The {@code FinancialValueHolder} for which relevant financial areas have to be retrieved.
   * @return A set containing all relevant financial areas for {@code valueHolder}.
   */
  @NotNull
  Set<FinancialArea> getRelevantFinancialAreas(@NotNull FinancialValueHolder valueHolder);

  /**
   * Returns the quoted {@link OrganisationElementReference}s of this model in an order that satisfies
   * the dependency (a group whose quoted reference has no dependencies is earlier in the order
   * than a group whose quoted reference is dependent on that group). Circular dependencies are not checked for.
   * <p>
   * Reference processors have to be implemented in a way that iterates through elements in that order
   * subsequently in order to ensure that all dependencies are evaluated correctly.
   * </p>
   *
   * @return All quoted references of this model ordered by the dependency.
   */
  @NotNull
  Iterator<OrganisationElementReference> getAllQuotedOrganisationElementReferences();

  /**
   * Builds the set of {@link FinancialValueHolder}s dependent on holders of the given iterator.
   *
   * @param valueProviderIterator The {@link OrganisationElement}s that have been changed.
   * @return The set of {@link FinancialValueHolder}s that are dependent from the given elements. The set is ordered
   * according to the respective dependency composition order.
   */
  @NotNull
  Set<FinancialValueHolder> buildDependentFinancialValueHolderSet(@NotNull final Iterator<? extends FinancialValueHolder> valueProviderIterator);

  /**
   * Returns an iterator of all children of a given {@code FinancialValueHolder}. Independent of whether the children are
   * part of this model, of other referenced models or of imported models.
   */
  @NotNull
  Iterator<FinancialValueHolder> getValueChildren(@NotNull FinancialValueHolder holder);

  /**
   * Sets reference names on the representation part of the given name. If one of the latter two values is given, it
   * determines the consolidation pointer of type {@code <Consolidatable>} of the desired {@code OrganisationElement}
   * in case that it is a {@link OrganisationElementReference}.
   *
   * @param representationNameData The representation name of the {@code OrganisationElement}s which have been created in
   *                               a conversion process.
   * @param textPart               in which all for this element applicable {@link ConsolidatableElement}s are expressed
   *                               as currency, AccountingArea, Business unit or Consolidation unit pointer.
   * @param target                 The target {@code OrganisationElement} for the setting of reference names.
   * @param pointer                The consolidation pointer of type {@code <Consolidatable>} of the new desired {@code OrganisationElementReference}.
   */
  void setReferenceNames(@NotNull UIUnicodeBuilder<UIName, Name>.TextPart textPart, @NotNull final NameData representationNameData, final OrganisationElement target, final ConsolidatableElement pointer);

  /**
   * Null is an allowed argument here.
   */
  boolean isDirectElement(@Nullable final OrganisationElement element);

  @NotNull
  PersistentNotificationKey getPersistentNotificationKey();

  /**
   * Checks whether a specific valuationLevelDeltaType is allowed for a specific bookingValuationLevelType
   */
  boolean valuationLevelTypeFitsForBookingValuationLevelType(ValuationLevelDeltaType valuationLevelDeltaType, BookingValuationLevelType bookingValuationLevelType);

  /**
   * Both maps are required. The values of unitElementIndexes are boxed Integers, so Map.get on an
   * absent key yields null rather than a default index.
   */
  void setOrganisationGroupsDoCacheAccountValuesHereFlag(@NotNull Map<OrganisationGroup, ConsolidationAccountingArea> areasOfOrganisationGroup, @NotNull Map<OrganisationElement, Integer> unitElementIndexes);

  /**
   * Returns a modifiable set of flags that might be given to various interface methods in order to disable automatic notifications.
   */
  @NotNull
  Set<OptionalStructureChangeHint> createDoNotFireFlags();

  /**
   * Goes through all elements which are children of the given consolidation area recursively in order to notify them
   * about a change within the child collection of that consolidation area.
   * <br>In the special case that the given consolidation area is {@code null} this method will recursively update all
   * child {@link AllConsolidationUnitElement}s of all consolidation areas of all accounting areas within all
   * {@link OrganisationElement}s of the component's model.
   *
   * @param consolidationArea may be {@code null}
   * @param unitGroupName     the unit group's name that has been changed
   */
  void notifyUnitsChanged(@Nullable ConsolidationArea consolidationArea, @NotNull final String unitGroupName);
}
