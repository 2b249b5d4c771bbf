package com.calnolio.summa.client.sections;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.fi.fi_currency2.gui.detailpanels.historicalrate.HistoricalRateJournalHandlerDPSection;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.sections.journal.balanceleadover.BalanceLeadOverBEDPSection;
import com.calnolio.summa.client.sections.journal.cancellationSync.CancellationSyncBEDPSection;
import com.calnolio.summa.client.sections.journal.credit.CreditBEDPSection;
import com.calnolio.summa.client.sections.journal.creditlineinterest.CreditLineInterestBEDPSection;
import com.calnolio.summa.client.sections.journal.defaultbe.DefaultBEDPSection;
import com.calnolio.summa.client.sections.journal.formbe.gui.FormBEDPSection;
import com.calnolio.summa.client.sections.journal.legalconsolidation.accountConsolidation.AccountConsolidationBEDPSection;
import com.calnolio.summa.client.sections.journal.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksBEDPSection;
import com.calnolio.summa.client.sections.journal.legalconsolidation.intercompanyconsolidation.InterCompanyConsolidationBEDPSection;
import com.calnolio.summa.client.sections.journal.legalconsolidation.partnerAccountConsolidation.PartnerAccountConsolidationBEDPSection;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.ConsolidationSubType;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;
import com.calnolio.summa.shared.container.LedgerModelConfigContainer;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialUnitTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ProfitCenterTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.FinancialAreaReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.FinancialUnitReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationGroupTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationSubTotalTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionModelType;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.FinancialPositionModelTreeDataNode;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility for booking module, giving static Methods for different requirements.
 */
public final class BookingUtil {
    /**
     * reads a list with all choosable configurations once.
     * @param uiContext
     * @param correspondingHierarchyDataModelOID
     * @param mainType
     * @param subType
     * @return
     */
    public static List<TreeDataNode> readChoosableConfigurations(final UIContext uiContext, final long correspondingHierarchyDataModelOID, final ConsolidationMainType mainType, final ConsolidationSubType subType) {
        // The last argument is always true here; callers cannot choose another value.
        final List<TreeDataNode> choosableConfigurations = new ArrayList<>();
        try {
            LegalConsolidationServlet servlet = ServletAccess.get(LegalConsolidationServlet.class);
            choosableConfigurations.addAll(servlet.readLegalConsolidationList(correspondingHierarchyDataModelOID, mainType, subType, true));
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(uiContext, e);
            throw new RuntimeException(e);
        }
        return choosableConfigurations;
    }
  
  /**
   * Maps a business event class name, given as a fully qualified string, to its detail panel
   * sections. The names must match the server class names exactly. A renamed class or unknown
   * name, including null, gives an empty list. At most one branch matches, so the list holds zero
   * or one entry.
   */
  public static List<Class<? extends DPSection>> getDPSectionClassesForBE(final String className) {
    final List<Class<? extends DPSection>> dpSectionClasses = new ArrayList<>(1);
    if ("com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent".equals(className)) {
      dpSectionClasses.add(DefaultBEDPSection.class);
    }
    if ("com.calnolio.summa.database.model.businessevent.form.FormBusinessEvent".equals(className)) {
      dpSectionClasses.add(FormBEDPSection.class);
    }
    if ("com.calnolio.summa.database.model.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationBE".equals(className)) {
      dpSectionClasses.add(PartnerAccountConsolidationBEDPSection.class);
    }
    if ("com.calnolio.summa.database.model.legalconsolidation.accountconsolidation.AccountConsolidationBE".equals(className)) {
      dpSectionClasses.add(AccountConsolidationBEDPSection.class);
    }
    if ("com.calnolio.summa.database.model.legalconsolidation.intercompanyconsolidation.InterCompanyConsolidationBE".equals(className)) {
      dpSectionClasses.add(InterCompanyConsolidationBEDPSection.class);
    }
    if ("com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksBE".equals(className)) {
      dpSectionClasses.add(ICProfitEliminationInStocksBEDPSection.class);
    }
    if ("com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateJournalHandler".equals(className)) {
      dpSectionClasses.add(HistoricalRateJournalHandlerDPSection.class);
    }
    if ("com.calnolio.summa.database.model.businessevent.credit.CreditBE".equals(className)) {
      dpSectionClasses.add(CreditBEDPSection.class);
    }
    if ("com.calnolio.summa.database.model.businessevent.creditlineinterestcalc.CreditLineInterestCalcBE".equals(className)) {
      dpSectionClasses.add(CreditLineInterestBEDPSection.class);
    } if ("com.calnolio.summa.database.model.businessevent.balanceleadover.BalanceLeadOverBE".equals(className)) {
      dpSectionClasses.add(BalanceLeadOverBEDPSection.class);
    }if ("com.calnolio.summa.database.model.businessevent.cancellation.CancellationSyncBE".equals(className)) {
      dpSectionClasses.add(CancellationSyncBEDPSection.class);
    }
    return dpSectionClasses;
  }
  
  /**
   * Checks if permissions are available to allow the current user to book into the given object.
   * at first check for consolidatable object permissions.
   * @param parentView
   * @param consolidateblePermissionObj
   * @return
   */
  public static boolean isBookingPermissionGranted(IdentifiableView parentView, final long consolidateblePermissionObj){
    // Booking is allowed only if four conditions all hold: the global create/modify/delete booking
    // permission, a node type that may be booked into, time-level access on parentView, and
    // permission on the related area. parentView must not be null.
    boolean permissionsFlag=false;
    boolean areaPermissionFlag;
    
    // The related financial area needs either accounting area or consolidation area permission, depending on its workspace type.
    ConsolidatableElementTreeDataNode consolidateble =  ConsolidatableElementClientUtil.getConsolidatableElement(consolidateblePermissionObj);
    FinancialAreaTreeDataNode financialArea = findFinancialAreaOfElement(consolidateble);
  	// At most one helper can return true, because each one first checks for its own workspace
  	// type. No resolvable area means no area permission.
  	if (financialArea != null && (hasAccountingAreaPermission(financialArea) || hasConsolidationAreaPermission(financialArea))) {
  		areaPermissionFlag = true;
	} else {
		areaPermissionFlag = false;
	}
  	// The second argument is always true here, as in the area permission calls below.
  	boolean timelevelAccess = SecurityManager.current().hasPermission(
				SummaPermissions.createTimeLevelAccessPermission(parentView.getObjectID(), true));
  	
    // Only financial areas, financial units and their reference nodes qualify. Profit centers and
    // organisation elements leave the flag false, even though findFinancialAreaOfElement can
    // resolve an area for them.
    if (consolidateble instanceof FinancialAreaReferenceTreeDataNode || consolidateble instanceof FinancialUnitReferenceTreeDataNode) {
      permissionsFlag = true;
    } else if (consolidateble instanceof FinancialAreaTreeDataNode || consolidateble instanceof FinancialUnitTreeDataNode) {
      permissionsFlag = true;
    }
    return SecurityManager.current().hasPermission(SummaPermissions.BookingPermissions.CREATE_MODIFY_DELETE_B_ES) && permissionsFlag && timelevelAccess && areaPermissionFlag;
  }
  
  /**
   * Returns the {@link FinancialAreaTreeDataNode} related to the given element. Might be null if not available.
   * 
   * @param element the TreeDataNode from which the FinancialAreTreeDataNode is searched
   * @return the nullable FinancialAreaTreeDataNode
   */
  @Nullable
  private static FinancialAreaTreeDataNode findFinancialAreaOfElement(@Nullable ConsolidatableElementTreeDataNode element){
    // The steps below run in a fixed order, and each one feeds the next. An organisation element
    // becomes a profit center, and a profit center becomes its financial area. Moving a step would
    // break the chain. Any other node type ends with null.
    FinancialAreaTreeDataNode financialArea = null;
    if (element == null) {
      return null;
    } else {
      // in case of booking the organisation might have been clicked. In this case convert to profit center and derive the financial area from it.
      if(element instanceof OrganisationElementTreeDataNode){
        DimensionAccess dimAccess = DimensionAccess.getInstance();
        long profitCenterOID = dimAccess.getFilteredOrganisationElementDataModel().findProfitCenterOID(element);
        // If this lookup does not return a profit center, the next step is skipped and the result
        // is null.
        element = ConsolidatableElementClientUtil.getConsolidatableElement(profitCenterOID);
      }
      if (element instanceof ProfitCenterTreeDataNode) {
        ProfitCenterTreeDataNode profitCenterTreeDataNode = (ProfitCenterTreeDataNode) element;
        long financialAreaOID = profitCenterTreeDataNode.getFinancialAreaOID();
        element = ConsolidatableElementClientUtil.getFinancialArea(financialAreaOID);
      }
      if (element instanceof FinancialAreaTreeDataNode) {
        financialArea = (FinancialAreaTreeDataNode) element;
      }
    }
    return financialArea;
  }
  
  /**
   * Returns if booking to a specific account is allowed
   * 
   * @param view the parent view displayed in booking
   * @param accountID the objectID of the account
   * @param consolidateblePermissionObjectID the consolidateble object id for the permission
   * @return true if booking is allowed for this account and permission object
   */
  public static boolean isAccountBookingGranted(IdentifiableView view, long accountID, long consolidateblePermissionObjectID) {
    ConsolidatableElementTreeDataNode consolidateble = ConsolidatableElementClientUtil.getConsolidatableElement(consolidateblePermissionObjectID);
    FinancialAreaTreeDataNode financialArea = findFinancialAreaOfElement(consolidateble);
    if (financialArea == null) {
      return false;
    }
    long generalLedgerOIDofArea = financialArea.getGeneralLedgerOID();
    // The account must exist, because its result is dereferenced without a null check.
    long targetPositionModelOID = AccountManager.getInstance().getAccount(accountID).getPositionModelOID();
  
    if (!BookingUtil.isBookingGrantedForFinancialPositionModel(targetPositionModelOID)) {
      return false;
    }
    
    FinancialPositionModelTreeDataNode targetFinancialPositionModelTreeDataNode = StatisticsUtil.getFinancialPositionModelNode(targetPositionModelOID);
    if(targetFinancialPositionModelTreeDataNode == null) {
		return false;
	}
    
    if (!BookingUtil.isBookingPermissionGranted(view, consolidateblePermissionObjectID)) {
      return false;
    }
    
    //SPIEGEL and statistic is always allowed
    if (StatisticsUtil.isStatisticBookOrSpiegel(targetFinancialPositionModelTreeDataNode.getObjectID())) {
      return true;
    }
    
    //allow if booking is inside same GeneralLedger
    if (BookingUtil.isSameGeneralLedger(generalLedgerOIDofArea, targetPositionModelOID)) {
      return true;
    }
    return false;
  }
  
  /**
   * Is booking granted for the position column.
   * @param positionElement
   * @param consolidateblePermissionObjectID
   * @return
   */
  public static boolean isBookingGrantedForPostition(final PositionTreeDataNode positionElement, final long consolidateblePermissionObjectID) {
	  boolean isBookingGranted = true;
	  long positionModelOID = positionElement.getPositionModelOID();
	  if(!isBookingGrantedForFinancialPositionModel(positionModelOID)) {
		  isBookingGranted = false;
		  return isBookingGranted;
	  }
	  
	  OrganisationElementTreeDataNode organisationElementTreeDataNode = DimensionAccess.getInstance().getFilteredOrganisationElementDataModel().getTreeDataNodeForOID(consolidateblePermissionObjectID);
	  FinancialAreaTreeDataNode financialArea = null;
	  long financialAreaOID = 0;
	  // The permission object must be a bookable organisation element. Unknown OIDs, groups and
	  // subtotals are refused.
	  if ((organisationElementTreeDataNode == null) || (organisationElementTreeDataNode instanceof OrganisationGroupTreeDataNode) || (organisationElementTreeDataNode instanceof OrganisationSubTotalTreeDataNode)) {
		  isBookingGranted = false;
		  return isBookingGranted;
	  } else {
		  DimensionAccess dimAccess = DimensionAccess.getInstance();
		  long organisationElementOID = organisationElementTreeDataNode.getObjectID();
		  financialAreaOID = dimAccess.getFilteredOrganisationElementDataModel().findFinancialAreaOID(organisationElementOID);
		  // An OID below 1 means no financial area was found for the element.
		  if(financialAreaOID <1) {
			  isBookingGranted = false;
			  return isBookingGranted;
		  }
		  financialArea = ConsolidatableElementClientUtil.getFinancialArea(financialAreaOID);
	  }
	    
	  if (financialArea == null) {
		 isBookingGranted = false;
		 return isBookingGranted;
	  }
	    long generalLedgerOIDofArea = financialArea.getGeneralLedgerOID();
	    long targetPositionModelOID = positionElement.getPositionModelOID();
	    
	    FinancialPositionModelTreeDataNode targetFinancialPositionModelTreeDataNode = StatisticsUtil.getFinancialPositionModelNode(targetPositionModelOID);
	    if(targetFinancialPositionModelTreeDataNode == null) {
			isBookingGranted = false;
			return isBookingGranted;
		}

	    //SPIEGEL and statistic is always allowed
	    if (StatisticsUtil.isStatisticBookOrSpiegel(targetFinancialPositionModelTreeDataNode.getObjectID())) {
	    	isBookingGranted = true;
			return isBookingGranted;
	    }
	    
	    //TODO: Check if this solution can be also used for the overall system
	    //allow if booking is inside same GeneralLedger
	    if (isSameGeneralLedger(generalLedgerOIDofArea, targetPositionModelOID)) {
	    	isBookingGranted = true;
	    } else {
	    	isBookingGranted =false;
    }
    
    return isBookingGranted;
    }

  
  /**
   * Tells the gui, that the viewValue will be inverted, when injecting to the value holder (Debit, Credit-View).
   * @param accountTreeDataNode the {@link AccountTreeDataNode} to inject.
   * @return true, if value sign should be inverted, false if not.
   */
  public static boolean invertViewValue(final AccountTreeDataNode accountTreeDataNode) {
    return !accountTreeDataNode.isDebitValueHolder();
  }
  
  /**
   * Returns whether the current user has the section booking permission for the given position model.
   * @param positionModelOID
   * @return
   */
  public static boolean isBookingGrantedForFinancialPositionModel(final long positionModelOID) {
    final SecurityManager securityManager = SecurityManager.current();
    return securityManager.hasPermission(SummaPermissions.HierarchyPermissions.createSectionBookingPermission(positionModelOID));
  }
  
  /**
   * Checks if the given area is an accounting area and the current user has permission for it.
   * @param financialAreaTreeDataNode
   * @return
   */
  private static boolean hasAccountingAreaPermission(@NotNull final FinancialAreaTreeDataNode financialAreaTreeDataNode) {
    if(financialAreaTreeDataNode.getConsolidatableWorkspaceType() !=ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE){
      return false;
    }
    if(!SecurityManager.current().hasPermission(DimensionAccess.getInstance().getAccountingAreaDataModel().createPermission(financialAreaTreeDataNode.getObjectID(), true))){
      return false;
    } else {
      return true;
    }
  }
  
  /**
   * Checks if the given area is a consolidation area and the current user has permission for it.
   * @param financialAreaTreeDataNode
   * @return
   */
  private static boolean hasConsolidationAreaPermission(@NotNull final FinancialAreaTreeDataNode financialAreaTreeDataNode) {
    if(financialAreaTreeDataNode.getConsolidatableWorkspaceType() !=ConsolidatableWorkspaceType.CONSOLIDATION_AREA_WORKSPACE){
      return false;
    }
    if(!SecurityManager.current().hasPermission(DimensionAccess.getInstance().getConsolidationAreaDataModel().createPermission(financialAreaTreeDataNode.getObjectID(), true, true))){
      return false;
    } else {
      return true;
    }
  }
  
  /**
   * Returns whether the two model OIDs are from the same general ledger.
   * @param firstPositionModelOID
   * @param secondPositionModelOID
   * @return
   */
  private static boolean isSameGeneralLedger(final long firstPositionModelOID, final long secondPositionModelOID) {
    return getGeneralLedgerOIDOfPositionModel(firstPositionModelOID) == getGeneralLedgerOIDOfPositionModel(secondPositionModelOID);
  }
  
  /**
   * Gets the general ledger OID from the given position model OID
   * @param positionModelOID
   * @return
   */
  private static long getGeneralLedgerOIDOfPositionModel(final long positionModelOID) {
    long generalLedgerOID = positionModelOID;
    FinancialPositionModelTreeDataNode firstDestinationHierarchyNode = StatisticsUtil.getFinancialPositionModelNode(positionModelOID);
    if (firstDestinationHierarchyNode.getPositionModelType() == PositionModelType.Sub_Ledger) {
      // The cast through Object skips the compile-time type check. A sub-ledger whose container is
      // not a LedgerModelConfigContainer throws ClassCastException here.
      LedgerModelConfigContainer ledgerModelConfigContainer = 
      (LedgerModelConfigContainer) (Object) firstDestinationHierarchyNode.getConfigContainer();
      generalLedgerOID = ledgerModelConfigContainer.getGeneralLedgerOID();
    }
    return generalLedgerOID;
  }
  
  private BookingUtil() {
    // Throws even when called through reflection, so no instance can exist.
    throw new AssertionError("snh: Don't use");
  }
}
