package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementValueProvider;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.FinancialUnitSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport.StructureUtil;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationSubTotalState;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Factories for a number of {@link OrganisationElement} specialisations and their related value
 * products.
 * 
 */
public final class OrganisationElementModuleFactory {

  // instances forbidden ...
  private OrganisationElementModuleFactory() {
    // Throws even when reached through reflection, so the class serves only as a holder of static
    // factory methods and no instance can exist.
    throw new UnsupportedOperationException("snh: invocation not supported!");
  }

  /**
   * Creates the according {@link OrganisationElementReference} to the supplied target {@code element}.
   *
   * @param element 
   * 									the reference parent
   * @param target
   *                  the target to create a reference of
   * @param structureChangeHints
   *                  the structure change hints
   * @return a suitable {@link OrganisationElementReference}
   */
  @NotNull
  public static OrganisationElementReference createReference(final @Nullable OrganisationElement element, 
  																														@NotNull final ConsolidatableElement target,
  																														@NotNull final Set<OptionalStructureChangeHint> structureChangeHints) {
    // Dispatches on the family of the target. A target outside both families throws
    // IllegalStateException naming its runtime class, and a null target throws
    // NullPointerException while that message is built. A new ConsolidatableElement family needs a
    // branch here, otherwise it fails at runtime.
    if (target instanceof AccountingAreaElement) {
      return createAccountingAreaElementReference(element, (AccountingAreaElement) target, structureChangeHints);
    } else if (target instanceof ConsolidationAreaElement) {
      return createConsolidationAreaElementReference(element, (ConsolidationAreaElement) target, structureChangeHints);
    } 
    
    throw new IllegalStateException("snh: unhandled Element Type [" + target.getClass().getName() + "]");
  }

  /**
   * The first matching type wins: a target implementing more than one of these interfaces becomes
   * a business unit reference before AccountingArea or BusinessUnitGroup is tried. Any other
   * AccountingAreaElement throws.
   */
  @NotNull
  private static OrganisationElementReference createAccountingAreaElementReference(final @Nullable OrganisationElement element,
  																																							 @NotNull final AccountingAreaElement areaElement,
  																																							 @NotNull final Set<OptionalStructureChangeHint> structureChangeHints) {
    if (areaElement instanceof BusinessUnit) {
      return createBusinessUnitReference(element, (BusinessUnit) areaElement, structureChangeHints);
    } else if (areaElement instanceof AccountingArea) {
    	return createAccountingAreaReference(element, (AccountingArea)areaElement, structureChangeHints);
    } else if (areaElement instanceof BusinessUnitGroup) {
    	return createBusinessUnitGroupReference(element, (BusinessUnitGroup) areaElement, structureChangeHints);
    }
    
    throw new IllegalStateException("snh: unhandled Element [" + areaElement + "]");
  }

  /**
   * A consolidation area is requested with the separated primary hierarchy presentation type, but
   * createConsolidationAreaReference replaces it with the parent's type when the parent is a
   * consolidation area reference. A unit group gets the default presentation and booking valuation
   * level. A unit is always booked as individual financial statement and consolidation booking.
   * ConsolidationUnitGroup is tested before ConsolidationUnit, so an element of both types becomes
   * a unit group reference.
   */
  @NotNull
  private static OrganisationElementReference createConsolidationAreaElementReference(final @Nullable OrganisationElement element, 
  																																										final @NotNull ConsolidationAreaElement groupElement,
  																																										final @NotNull Set<OptionalStructureChangeHint> structureChangeHints) {
    if (groupElement instanceof ConsolidationArea) {
      return createConsolidationAreaReference(element, (ConsolidationArea) groupElement, 
      																				PresentationType.CONSOLIDATION_AREA_VALUATION_LEVEL_SEPARATED_PRIMARY_HIERARCHY, 
      																				structureChangeHints);
    } else if (groupElement instanceof ConsolidationUnitGroup) {
    	return createConsolidationUnitGroupReference(element, (ConsolidationUnitGroup) groupElement, structureChangeHints);
    } else if (groupElement instanceof ConsolidationUnit) {
    	return createConsolidationUnitReference(element, (ConsolidationUnit) groupElement, structureChangeHints, 
    																					BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING);
    }

    throw new IllegalStateException("snh: unhandled Element [" + groupElement + "]");
  }

  /**
   * 
   * Creates a new {@link PersistentAccountingAreaReference} for the supplied {@code target}.
   * 
   * @param parent 
   * 							parent
   * @param target
   *                   the underlying target
   * @param structureChangeHints
   *                   the structure change hints
   * @return the reference
   */
  @NotNull
  public static PersistentAccountingAreaReference createAccountingAreaReference(final @Nullable OrganisationElement parent,
																																								final @NotNull AccountingArea target,
																																								final @NotNull Set<OptionalStructureChangeHint> structureChangeHints) {
  	PersistentAccountingAreaReference to = new PersistentAccountingAreaReference(target, PresentationType.ACCOUNTING_AREA_PRIMARY_HIERARCHY);
    // A null parent attaches the new reference under the root of the currently active
    // OrganisationElementManager. An active manager is then a precondition. The reference is fully
    // constructed before setParent runs, so the parent receives a complete child.
    to.getChildParentSupport().setParent(parent == null ? getCurrentRootElement() : parent, structureChangeHints);
    return to;
  }

  /**
   * Creates a new {@link PersistentBusinessUnitGroupIndividual}.
   * 
   * @param parent
   *                   the parent
   * @param nameData 
   * 									  the name data
   * @param hasOwnNumber 
   * 										whether this element has own number
   * @param structureChangeHints
   *                   the structure change hints
   * @return the reference
   */
  @NotNull
  public static PersistentBusinessUnitGroupIndividual createBusinessUnitGroupIndividual(@NotNull final OrganisationElementValueProvider parent,
                                                                                        @NotNull final NameData nameData,
                                                                                      	boolean hasOwnNumber,
                                                                                      	@NotNull final Set<OptionalStructureChangeHint> structureChangeHints) {
    // The default currency comes from the parent's default transaction currency. The parent
    // therefore has to be non-null and provide currency support with a default transaction
    // currency. There is no fallback to the root here.
    PersistentBusinessUnitGroupIndividual to = new PersistentBusinessUnitGroupIndividual(nameData, 
    																																										 hasOwnNumber, 
    																																										 parent.getCurrencySupport().getDefaultTransactionCurrency().getDisplayCurrency());    																																															
    to.getChildParentSupport().setParent(parent, structureChangeHints);
    return to;
  }
  
  /**
   * Builds the element without attaching it to any parent, so the caller owns placing it in the
   * tree. The currency is given explicitly instead of being taken from a parent.
   */
  @NotNull
  public static PersistentBusinessUnitGroupIndividual createBusinessUnitGroupIndividual( @NotNull final NameData nameData,
          		 																																 	boolean hasOwnNumber,
          		 																																 	@NotNull final DisplayCurrency defaultCurrency) {
    
    return new PersistentBusinessUnitGroupIndividual(nameData, hasOwnNumber,	defaultCurrency);
  }

  /**
   * Creates a new {@link PersistentBusinessUnitGroupReference} for the supplied {@code target}.
   * 
   * @param parent
   *                   the parent
   * @param target
   *                   the underlying target
   * @param structureChangeHints
   *                   the structure change hints
   * @return the reference
   */
  @NotNull
  public static PersistentBusinessUnitGroupReference createBusinessUnitGroupReference(final @Nullable OrganisationElement parent,
																																											 final @NotNull BusinessUnitGroup target,
																																											 final @NotNull Set<OptionalStructureChangeHint> structureChangeHints) {
    // Uses the same ACCOUNTING_AREA_PRIMARY_HIERARCHY presentation type as accounting area
    // references. A null parent falls back to the current root.
    PersistentBusinessUnitGroupReference to = new PersistentBusinessUnitGroupReference(target,	PresentationType.ACCOUNTING_AREA_PRIMARY_HIERARCHY);
    to.getChildParentSupport().setParent(parent == null ? getCurrentRootElement() : parent, structureChangeHints);
		return to;
  }
  
  /**
   * Creates new {@link PersistentBusinessUnitGroupReference}.
   * 
   * @param target
   *                   the underlying target
   * @return the reference
   */
  @NotNull
  public static PersistentBusinessUnitGroupReference createBusinessUnitGroupReference(@NotNull final BusinessUnitGroup target) {		
    // Leaves the presentation type to the one-argument constructor and attaches no parent. The
    // caller has to place the reference in the tree.
    return new PersistentBusinessUnitGroupReference(target);
  }

  /**
   * Creates a new {@link PersistentBusinessUnitReference} for the supplied {@code target}.
   * 
   * @param parent
   *                   the parent
   * @param target
   *                   the underlying target
   * @param structureChangeHints
   *                   the structure change hints
   * @return the reference
   */
  @NotNull
  public static PersistentBusinessUnitReference createBusinessUnitReference(final @Nullable OrganisationElement parent,
                                                                            final @NotNull BusinessUnit target,
                                                                            final @NotNull Set<OptionalStructureChangeHint> structureChangeHints) {
    // Unlike the group and area references, no presentation type is passed, so the constructor
    // decides it. A null parent falls back to the current root.
    PersistentBusinessUnitReference to = new PersistentBusinessUnitReference(target); 
    to.getChildParentSupport().setParent(parent == null ? getCurrentRootElement() : parent, structureChangeHints);
		return to;
  }
  
  /**
   * Creates a new {@link PersistentBusinessUnitReference} for the supplied {@code target} without setting a parent.
   * 
   * @param target
   *                   the underlying target
   * @return the reference
   */
  @NotNull
  public static PersistentBusinessUnitReference createBusinessUnitReference(@NotNull final BusinessUnit target) {
    // Not attached to any parent, and no structure change hints are involved. The caller must
    // attach the reference later.
    return new PersistentBusinessUnitReference(target);
  }

  /**
   * Creates a new {@link PersistentConsolidationAccountingAreaReference} for the supplied {@code target}.
   * 
   * @param parent
   *                   the parent
   * @param target
   *                   the underlying target
   * @param structureChangeHints
   *                   the structure change hints
   * @return the reference
   */
  @NotNull
  public static PersistentConsolidationAccountingAreaReference createConsolidationAccountingAreaReference(final @Nullable OrganisationElement parent,
  																																																			 final @NotNull ConsolidationAccountingArea target,
  																																																			 final @NotNull Set<OptionalStructureChangeHint> structureChangeHints) {
    // Uses ACCOUNTING_AREA_PRIMARY_HIERARCHY like the other accounting area references. A null
    // parent falls back to the current root.
    PersistentConsolidationAccountingAreaReference to = new PersistentConsolidationAccountingAreaReference(target, PresentationType.ACCOUNTING_AREA_PRIMARY_HIERARCHY);
    to.getChildParentSupport().setParent(parent == null ? getCurrentRootElement() : parent, structureChangeHints);
    return to;
  }
  
  /**
   * Creates a new {@link PersistentConsolidationAreaReference} for the supplied {@code target}.
   * 
   * @param parent
   *                   the parent
   * @param target
   *                   the underlying target
   * @param pt
   *                   the presentation type, unless the parent is a consolidation area reference
   * @param structureChangeHints
   *                   the structure change hints
   * @return the reference
   */
  @NotNull
  public static PersistentConsolidationAreaReference createConsolidationAreaReference(@Nullable final OrganisationElement parent,			
																																											@NotNull final ConsolidationArea target,
																																											@NotNull final PresentationType pt,
																																											@NotNull final Set<OptionalStructureChangeHint> structureChangeHints) {
    PresentationType type = pt;
    
    // When nested directly under another consolidation area reference, the child inherits the
    // parent's presentation type and pt is ignored, so one branch keeps a single hierarchy type.
    // Parents of any other type, and null, keep pt.
    if(parent instanceof PersistentConsolidationAreaReference) {
    	type = parent.getPresentationType();
		}	
    
    PersistentConsolidationAreaReference to = new PersistentConsolidationAreaReference(target, type);
    // The root fallback only affects placement. The presentation type was already fixed from pt
    // because a null parent is not a PersistentConsolidationAreaReference.
    to.getChildParentSupport().setParent(parent == null ? getCurrentRootElement() : parent, structureChangeHints);
   	return to;
  }

  /**
   * Creates a new {@link PersistentConsolidationUnitGroupAuto} named after the supplied reference.
   */
  @NotNull
  public static PersistentConsolidationUnitGroupAuto createConsolidationUnitGroupAuto(@NotNull final OrganisationElementReference cr) {
    // Created with NameAndAttributes.NIL and own numbering on, then renamed from cr's name data
    // with the German-only pattern given to StructureUtil.setReferenceNames. The currency is cr's
    // default transaction currency. No parent is set, so the caller attaches the group.
    PersistentConsolidationUnitGroupAuto to = new PersistentConsolidationUnitGroupAuto(NameAndAttributes.NIL, true, cr.getCurrencySupport().getDefaultTransactionCurrency().getDisplayCurrency());
    StructureUtil.setReferenceNames(UIName.nameDE("Konsolidierung %1"), cr.getNameData(), to);
    return to;
  }
  
  /**
   * Creates a new {@link PersistentConsolidationUnitGroupIndividual}.
   * 
   * @param parent
   *                   the parent
   * @param nameData 
   * 									  the name data
   * @param hasOwnNumber 
   * 										whether this element has own number
   * @return the reference
   */
  @NotNull
  public static PersistentConsolidationUnitGroupIndividual createConsolidationUnitGroupIndividual(@NotNull final OrganisationElementValueProvider parent,
                                                                                                  @NotNull final NameData nameData,
                                                                                                  boolean hasOwnNumber) {
    // The supported currencies are exactly one: the parent's default transaction currency. The
    // parent has to provide currency support.
    final DisplayCurrency defaultDc = parent.getCurrencySupport().getDefaultTransactionCurrency().getDisplayCurrency();    
    PersistentConsolidationUnitGroupIndividual to = new PersistentConsolidationUnitGroupIndividual(nameData, hasOwnNumber, Collections.singleton(defaultDc));
    // This setParent overload takes no structure change hints, unlike the other factory methods.
    // The parent is required, and there is no root fallback.
    to.getChildParentSupport().setParent(parent);
    return to;
  }
  
  /**
   *Creates a new {@link PersistentConsolidationUnitGroupIndividual}.
   *
   * @param nameData
   * 									the name data
   * @param hasOwnNumber
   * 									the self numbering
   * @param supportedCurrencies
   *                  the currencies supported, must not be {@code null}
   * @return the created {@link PersistentConsolidationUnitGroupIndividual}
   */
  @NotNull
  public static PersistentConsolidationUnitGroupIndividual createConsolidationUnitGroupIndividual( @NotNull final NameData nameData,
          																																											boolean hasOwnNumber,
          																																											@NotNull final Collection<DisplayCurrency> supportedCurrencies) {
    // Not attached to a parent. supportedCurrencies is handed to the constructor as given, so the
    // caller decides which currencies are allowed.
    return new PersistentConsolidationUnitGroupIndividual(nameData, hasOwnNumber, supportedCurrencies);
  }

  /**
   * Creates a new {@link PersistentConsolidationUnitGroupReference} for the supplied {@code target} with the default presentation type and default booking valuation level type.
   * 
   * @param parent
   *                   the parent
   * @param target
   *                   the underlying target
   * @param structureChangeHints
   *                   the structure change hints
   * @return the reference
   */
  @NotNull
  public static PersistentConsolidationUnitGroupReference createConsolidationUnitGroupReference(@Nullable final OrganisationElement parent,
  																																															@NotNull final ConsolidationUnitGroup target,
  																																															@NotNull final Set<OptionalStructureChangeHint> structureChangeHints) {
    // Shortcut with the primary hierarchy presentation type and individual financial statement and
    // consolidation booking. This is the same booking level
    // createConsolidationAreaElementReference uses for plain units.
    return createConsolidationUnitGroupReference(parent, target, PresentationType.CONSOLIDATION_UNIT_GROUP_PRIMARY_HIERARCHY, 
    																						 BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING, structureChangeHints);
  }
  
  /**
   * Creates a new {@link PersistentConsolidationUnitGroupReference} for the supplied {@code target}.
   * 
   * @param parent
   *                   the parent
   * @param target
   *                   the underlying target
   * @param pt
   *                   the corresponding workspace-presentation type of the reference
   * @param bvlt
   *                   the valuation type used for the{@link FinancialUnitReference}(s) created for each OrganisationElement
   * @param structureChangeHints
   *                   the structure change hints
   * @return the reference
   */
  @NotNull
  public static PersistentConsolidationUnitGroupReference createConsolidationUnitGroupReference(@Nullable final OrganisationElement parent,
  																																															final @NotNull ConsolidationUnitGroup target,
  																																															final @NotNull PresentationType pt,
  																																															final @NotNull BookingValuationLevelType bvlt,
  																																															final @NotNull Set<OptionalStructureChangeHint> structureChangeHints) {
    PersistentConsolidationUnitGroupReference to = new PersistentConsolidationUnitGroupReference(target, pt, bvlt);
    // A null parent falls back to the current root, the same as the other reference factories.
    to.getChildParentSupport().setParent(parent == null ? getCurrentRootElement() : parent,	structureChangeHints);
    return to;
  }
  
  /**
   * Creates a new {@link PersistentConsolidationUnitGroupReference} for the supplied {@code target}.
   * 
   * @param target
   *                   the underlying target
   * @param technicalBookingValuationLevelType
   *                   the valuation type used for the{@link FinancialUnitReference}(s) created for each OrganisationElement
   * @return the reference
   */
  @NotNull
  public static PersistentConsolidationUnitGroupReference createConsolidationUnitGroupReference(final @NotNull ConsolidationUnitGroup target,
  																																															final @NotNull BookingValuationLevelType technicalBookingValuationLevelType) {
    // Neither a parent nor a presentation type is set here, so the constructor default applies and
    // the caller attaches the reference.
    return new PersistentConsolidationUnitGroupReference(target, technicalBookingValuationLevelType);
  }

  /**
   * Creates a new {@link PersistentConsolidationUnitReference} for the supplied {@code target}.
   * 
   * @param parent
   *                   the parent
   * @param target
   *                   the underlying target
   * @param structureChangeHints
   *                   the structure change hints
   * @param technicalBookingValuationLevelType
   *                   the valuation type of the reference
   * @return the reference
   */
  @NotNull
  public static PersistentConsolidationUnitReference createConsolidationUnitReference(@Nullable final OrganisationElement parent,
																																											final @NotNull ConsolidationUnit target,
																																											final @NotNull Set<OptionalStructureChangeHint> structureChangeHints,
																																											final @NotNull BookingValuationLevelType technicalBookingValuationLevelType) {
    PersistentConsolidationUnitReference to = new PersistentConsolidationUnitReference(target, technicalBookingValuationLevelType);
    // A null parent falls back to the current root. The booking valuation level is fixed at
    // construction and is not derived from the parent.
    to.getChildParentSupport().setParent(parent == null ? getCurrentRootElement() : parent, structureChangeHints);
		return to;
  }
  
  /**
   * Creates a new {@link PersistentConsolidationUnitReference} for the supplied {@code target} without setting a parent.
   * 
   * @param target
   *                   the underlying target
   * @param technicalBookingValuationLevelType
   *                   the valuation type used for the{@link FinancialUnitReference}(s) created for each OrganisationElement
   * @return the reference
   */
  @NotNull
  public static PersistentConsolidationUnitReference createConsolidationUnitReference(final @NotNull ConsolidationUnit target,
  																																										final @NotNull BookingValuationLevelType technicalBookingValuationLevelType) {
    // Not attached to a parent, so the caller must place the reference in the tree.
    return new PersistentConsolidationUnitReference(target, technicalBookingValuationLevelType);
  }

  /**
   * Creates a new {@link PersistentConsolidationUnitStornoReference} for the supplied {@code target}.
   * 
   * @param parent
   *                   the parent
   * @param target
   *                   the underlying target
   * @param structureChangeHints
   *                   the structure change hints
   * @param technicalBookingValuationLevelType
   *                   the valuation type of the reference
   * @return the reference
   */
  @NotNull
  public static PersistentConsolidationUnitStornoReference createConsolidationUnitStornoReference(final @NotNull OrganisationElement parent,
																																																final @NotNull ConsolidationUnit target,
																																																final @NotNull Set<OptionalStructureChangeHint> structureChangeHints,
																																																final @NotNull BookingValuationLevelType technicalBookingValuationLevelType) {
    PersistentConsolidationUnitStornoReference to = new PersistentConsolidationUnitStornoReference(target, technicalBookingValuationLevelType);
    // Names come from the target's name data, not from the parent's, using the German-only
    // pattern. They are set before the reference is attached, so the parent receives an already
    // named child.
    StructureUtil.setReferenceNames(UIName.nameDE("%1 Stornierung"), target.getNameData(), to);
    // The parent is mandatory here: there is no root fallback, and a null parent is passed
    // straight to setParent.
    to.getChildParentSupport().setParent(parent, structureChangeHints);
    return to;
  }

  /**
   * Creates a new {@link PersistentOrganisationFolder}.
   * 
   * @param parent
   *                 the parent of the element
   * @param nameData
   *                  the element's name
   * @param hasOwnNumber
   *                  {@code true} for elements generating their unique element number (
   *                  {@link OrganisationFolderReference} o r {@link BusinessUnitGroup} ), otherwise
   *                  {@code false}
   * @param structureChangeHints
   *                   the structure change hints
   * @return a new {@link PersistentOrganisationFolder}
   */
  @NotNull
  public static PersistentOrganisationFolder createOrganisationFolder(final @Nullable OrganisationElement parent,
                                                                      final @NotNull NameData nameData,
                                                                      final boolean hasOwnNumber,
                                                                      final @NotNull Set<OptionalStructureChangeHint> structureChangeHints) {
    PersistentOrganisationFolder to = new PersistentOrganisationFolder(nameData, hasOwnNumber);
    // A null parent falls back to the current root.
    to.getChildParentSupport().setParent(parent == null ? getCurrentRootElement() : parent, structureChangeHints);
    return to;
  }

  /**
   * Creates a new {@link PersistentOrganisationGroup}.
   * 
   * @param parent
   *                   the parent of the element
   * @param nameData
   *                   the element's names and attributes
   * @param hasOwnNumber
   *                   {@code true} for elements generating their unique element number (
   *                   {@link OrganisationFolderReference} or {@link BusinessUnitGroup} ), otherwise
   *                   {@code false}
   * @param defaultTransactionCurrency
   *                   the default transaction currency used for new value containers
   * @param positionModel
   *                   the FinancialPositionModel for the new organisation group
   * @param structureChangeHints
   *                   the structure change hints
   * @return a new {@link PersistentOrganisationGroup}
   */
  @NotNull
  public static PersistentOrganisationGroup createOrganisationGroup(final @Nullable OrganisationElement parent,
                                                                    final @NotNull NameData nameData,
                                                                    final boolean hasOwnNumber,
                                                                    final @NotNull DisplayCurrency defaultTransactionCurrency,
                                                                    final @NotNull FinancialPositionModel positionModel,
                                                                    final @NotNull Set<OptionalStructureChangeHint> structureChangeHints) {
    PersistentOrganisationGroup to = new PersistentOrganisationGroup(nameData, hasOwnNumber, defaultTransactionCurrency, positionModel);
    // The currency and the position model are stored as given. A null parent falls back to the
    // current root.
    to.getChildParentSupport().setParent(parent == null ? getCurrentRootElement() : parent, structureChangeHints);
    return to;
  }

  /**
   * Creates a new {@link PersistentOrganisationSubTotal}.
   * 
   * @param parent
   *                    the parent of the element
   * @param nameData
   *                    the element's names and attributes
   * @param hasOwnNumber
   *                    {@code true} for elements generating their unique element number (
   *                    {@link OrganisationFolderReference} or {@link BusinessUnitGroup} ), otherwise
   *                    {@code false}
   * 
   * @param groupOperator
   *                    the form of aggregating children values
   * @param structureChangeHints
   *                    the structure change hints
   * @return a new {@link PersistentOrganisationSubTotal}
   */
  @NotNull
  public static PersistentOrganisationSubTotal createOrganisationSubTotal(final @NotNull OrganisationElement parent,
                                                                          final @NotNull NameAndAttributes nameData,
                                                                          final boolean hasOwnNumber,
                                                                          final @NotNull OrganisationSubTotalState groupOperator,
                                                                          final @NotNull Set<OptionalStructureChangeHint> structureChangeHints) {
    PersistentOrganisationSubTotal to = new PersistentOrganisationSubTotal(nameData, hasOwnNumber, groupOperator);
    // Subtotals have no root fallback, so the parent is mandatory and passed straight to
    // setParent.
    to.getChildParentSupport().setParent(parent, structureChangeHints);
    return to;
  }

  /**
   * Creates a new {@link PersistentOrganisationSubTotal} from the supplied sub total without setting a parent.
   * 
   * @param data
   *                     the FinancialUnitSubTotal identifying information
   * @return the created {@link PersistentOrganisationSubTotal}
   */
  @NotNull
  public static PersistentOrganisationSubTotal createOrganisationSubTotal(@NotNull final FinancialUnitSubTotal data) {
    // Copies its identifying information from data and sets no parent, so the caller has to attach
    // the subtotal.
    return new PersistentOrganisationSubTotal(data);
  }
  
  /**
   * Builds a subtotal without a parent, and without hints because there is no attachment. The
   * caller places it in the tree.
   */
  @NotNull
  public static PersistentOrganisationSubTotal createOrganisationSubTotal(@NotNull final NameAndAttributes nameData,
                                                                          					boolean hasOwnNumber,
                                                                          					@NotNull final OrganisationSubTotalState groupOperator) {
    return new PersistentOrganisationSubTotal(nameData, hasOwnNumber, groupOperator);
  }

  /**
   * Creates a new {@link PersistentResidualValue}.
   * 
   * @param parent
   *                 the parent of the element
   * @param nameData
   *                  the element's name
   * @param hasOwnNumber
   *                  {@code true} for elements generating their unique element number (
   *                  {@link OrganisationFolderReference} or {@link BusinessUnitGroup} ), otherwise
   *                  {@code false}
   * @param structureChangeHints
   *                   the structure change hints
   * @return a new {@link PersistentResidualValue}
   */
  @NotNull
  public static PersistentResidualValue createResidualValue(final @NotNull OrganisationElement parent,
                                                            final @NotNull NameData nameData,
                                                            final boolean hasOwnNumber,
                                                            final @NotNull Set<OptionalStructureChangeHint> structureChangeHints) {
    PersistentResidualValue to = new PersistentResidualValue(nameData, hasOwnNumber);
    // A residual value needs an explicit parent, and there is no root fallback.
    to.getChildParentSupport().setParent(parent, structureChangeHints);
    return to;
  }

  /**
   * The root is looked up on every call, so elements attach to whichever manager is current at
   * creation time. There must be a current manager whenever a null parent is passed.
   */
  private static OrganisationElement getCurrentRootElement() {
    return OrganisationElementManager.getCurrent().getRoot();
  }

}
