package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.workspacereferencelogic;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationSubTotal;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationSubTotalState;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 
 * Defines Workspace dependent reference specific Operations.
 * 
 * @param <T>
 *          The corresponding Domain Class of the target {@code Class<T extends ConsolidatableElement<T>>}
 */
public interface WorkspaceReferenceLogic<T extends ConsolidatableElement<T>> {

  /**
   *
   * This creates an {@link OrganisationElement} reference to a given domain Class {@link T}
   * {@code element} attached to an {@link OrganisationElement} {@code parent}.
   * 
   * @param element
   *          the referenced element
   * 
   * @param parent
   *          the parent element
   * 
   * @param presentationType the corresponding workspace-presentation type of the reference
   * 
   * @param bookingValuationLevelType
   *          the valuation type used for (depending upon placement in the CompanyGroup)
   *          the{@link FinancialUnitReference}(s) created for each OrganisationElement
   *            <BR>
   *            can be null in workspace setup, when type:<BR>
   *            <SMALL>-{@code   FinancialPositionType.ExecutiveBoardValuationLevel}</SMALL><BR>
   *            <SMALL>-{@code   FinancialPositionType.IndividualExecutiveBoardValuationLevel}</SMALL><BR>
   *            is used
   * @return a new {@link OrganisationElement}
   */
  @NotNull
  default OrganisationElement createIndividualReference(@NotNull T element,
                                                        @NotNull OrganisationElement parent,
                                                        @NotNull PresentationType presentationType,
                                                        @Nullable BookingValuationLevelType bookingValuationLevelType) {

    // Passes null for allowedCurrencies, so every implementation of the five-argument overload has
    // to accept a missing currency list and choose the default currency itself. Callers that need
    // a specific default currency must call the overload and put that currency first in the
    // collection.
    return createIndividualReference(element, parent, presentationType, bookingValuationLevelType, null);
  }

  /**
   *
   * This creates an {@link OrganisationElement} reference to a given domain Class {@link T}
   * {@code element} attached to an {@link OrganisationElement} {@code parent}.
   * 
   * @param element
   *          the referenced element
   * 
   * @param parent
   *          the parent element
   * 
   * @param presentationType the corresponding workspace-presentation type of the reference
   * 
   * @param bookingValuationLevelType
   *          the valuation type used for (depending upon placement in the CompanyGroup)
   *          the{@link FinancialUnitReference}(s) created for each OrganisationElement
   *            <BR>
   *            can be null in workspace setup, when type:<BR>
   *            <SMALL>-{@code   FinancialPositionType.ExecutiveBoardValuationLevel}</SMALL><BR>
   *            <SMALL>-{@code   FinancialPositionType.IndividualExecutiveBoardValuationLevel}</SMALL><BR>
   *            is used
   * 
   * @param allowedCurrencies
   *          an accepted Collection of accepted Currencies for the creation<BR>
   *            the first element of the Collection converges to a default currency<BR>
   *            when creating <BR>
   *            <SMALL>  - either a {@code   FinancialPositionIndividual},</SMALL><BR>
   *            <SMALL>  - or a {@code   FinancialPositionIndividualOrgFolderOrgGroup},</SMALL><BR>
   *            <SMALL>  - or a {@code   FinancialPositionIndividualGroupingFlexibility}
   *            instance</SMALL><BR>
   *            for the OrganisationElement
   * 
   * @return a new {@link OrganisationElement}
   */
  @NotNull
  OrganisationElement createIndividualReference(@NotNull T element,
                                                @NotNull OrganisationElement parent,
                                                @NotNull PresentationType presentationType,
                                                @Nullable BookingValuationLevelType bookingValuationLevelType,
                                                @Nullable Collection<DisplayCurrency> allowedCurrencies);

  /**
   *
   * This creates the <Quote>unconnected</Quote> primary {@link OrganisationElement}
   * reference for a special {@link BookingValuationLevelType#GROUP_BOOKING} additionally to an
   * already existing {@code INDIVIDUAL_FINANCIAL_STATEMENT} reference linked to the referenced
   * {@code element}.
   * 
   * @param element
   *          the referenced element
   * 
   * @param parent
   *          the parent element
   * 
   * @param presentationType the corresponding workspace-presentation type of the reference
   * 
   * @return a new {@link OrganisationElement}
   */
  @NotNull
  OrganisationElement createPrimaryReference(@NotNull T element,
                                             @NotNull OrganisationElement parent,
                                             @NotNull PresentationType presentationType);

  /**
   *
   * This creates a {@link FinancialUnitGroupReference} for a given domain Class {@link T}
   * {@code element} attached to an {@link OrganisationElement} {@code parent}.
   * 
   * @param element
   *          the referenced element
   * 
   * @param parent
   *          the parent element
   * @param presentationType the presentationType type of the reference #see
   *          {@link PresentationType}
   * @return a new {@link FinancialUnitGroupReference}
   */
  @NotNull
  FinancialUnitGroupReference createUnitGroupReference(@NotNull T element,
                                                       @NotNull OrganisationElement parent,
                                                       @NotNull PresentationType presentationType);


  /**
   *
   * This collects and deletes the remaining old regular OrganisationElement
   * Reference & FinancialUnitReference leaves, when moving or deleting the referenced element.<BR>
   * Empty a unitGroup subTree with all their children subTrees.
   * 
   * @param element
   *          the referenced Administrative Element
   */
  void cleanUpGroupReferences(@NotNull T element);

  /**
   *
   * This collects and deletes the remaining old OrganisationElement Reference & FinancialUnitReference leaves inside a
   * given CompanyGroupTree branch.
   * 
   * @param rootElement
   *          the referenced Administrative Element
   */
  void cleanUpOldGroupReferencesTree(@Nullable T rootElement);

  /**
   *
   * This resolves an valuation Type in a Group Workspace dependent context for <U>future</U>
   * OrganisationElementReference(s) in or below parent {@code orgParent}.
   * 
   * <UL>
   * Depending on the several orgContext situations it determines the appropriate
   * <LI>next BookingValuationLevelType</LI>:
   * <LI>or sets {@code null} in valuation context of
   * <UL>
   * <SMALL> <LI>{@code               ExecutiveBoardValuationLevel}</LI></SMALL><BR>
   * <SMALL> <LI>{@code               IndividualExecutiveBoardValuationLevel}</LI></SMALL><BR>
   * <SMALL> <LI>{@code               INDIVIDUAL_FIN_ELEMENT_REFERENCED_IN_GROUP_ELEMENT} in parent
   * container branch - ignoring
   * currencies</LI></SMALL><BR>
   * <SMALL> <LI>{@code               INDIVIDUAL_FIN_ELEMENT_REFERENCED_IN_GROUP_ELEMENT}
   * below an old<BR>
   * <LI>{@code                                             IndividualOrgFolderOrgGroup}($) in parent
   * container branch the children of which have up numbers<BR>
   * </UL>
   * </LI></SMALL>
   * </UI>
   * 
   * @param orgParent
   *          an OrganisationElement determining the parentContext of the future
   *          OrganisationElementReference
   * 
   * @param opType
   *          the presentation type of the future OrganisationElementReference
   * 
   * @return bookingValuationLevelType
   */
  @Nullable
  BookingValuationLevelType getBookingValuationLevelTypeForFutureUnitChildren(OrganisationElement orgParent,
                                                                              final PresentationType opType);

  @Nullable
  OrganisationSubTotal createOrganisationSubTotal(@NotNull OrganisationSubTotalState groupOperator);

  /**
   * Creates the sole, auto created {@link ConsolidationUnitGroup} child of a {@link ConsolidationUnitStornoReference}.
   * Data origin flag, names and figure currencies ({@link OrganisationElement#getAdditionalData(ADK)}) are copied from Storno reference.
   * Name translations of the storno reference are used as a prefix, with translations of the suffix <em>[Consolidation]</em>.
   *
   * @param element
   *          the {@link ConsolidationUnitStornoReference}
   * @return the created suitable {@link ConsolidationUnitGroup}
   */
  @Nullable
  OrganisationElement createUnitGroupAuto(@NotNull OrganisationElementReference element);

  /**
   * Checks whether the given element is automatically created by a special parent reference.
   * This is intended for elements that would be treated invalid in client managed constellations
   * but are tolerated if auto created (e.g. the auto {@link ConsolidationUnitGroup} under a {@link ConsolidationUnitStornoReference}).
   *
   * @param element
   *          the element to check
   * @return {@code true} if it is auto created, otherwise {@code false}
   */
  boolean isUnitGroupAuto(@Nullable OrganisationElement element);

  /**
   * Creates a {@link PersistentConsolidationUnitGroupIndividual} as a sole child of the {@link ConsolidationUnitStornoReference}.
   * Its data origin flag, names and figure currencies ({@link OrganisationElement#getAdditionalData(ADK)}) are copied from its corresponding Storno reference.
   * Name translations of storno reference are used as a prefix, with translations of the suffix <em>[Consolidation]</em>.
   * (<b>Important Hint</b>): attached to the {@link CompanyGroup} as a parent (i.e. this is a <em>non-reference</em> individual).
   * @param element
   *          the {@link ConsolidationUnitStornoReference}
   * @param allowedCurrencies
   *          the accepted currencies, may be {@code null}
   * @return the created suitable {@link PersistentConsolidationUnitGroupIndividual}
   */
  @NotNull
  OrganisationElement createUnitGroupIndividual(@NotNull OrganisationElementReference element,
                                                @Nullable Collection<DisplayCurrency> allowedCurrencies);
}
