package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Schedulable;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.sarah.shared.delayedExecution.DelayedExecutionConfigurationType;
import com.calnolio.summa.shared.container.AssignmentTableContainer;
import com.calnolio.summa.shared.delayedexecution.MergeParameter;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.BookingStateHolder;

import java.util.List;
import java.util.Map;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <code>AccountingAreaServlet</code>
 * 
 */
@Servlet(611)
public interface AccountingAreaServlet extends PackagedResponseServlet {

	/**
	 * Method keys here are explicit and not in declaration order (612, 2009, 4427, 613 and so on),
	 * so moving declarations does not change them.
	 */
	@Read
	@MethodKey(612)
	boolean readHasFinancialAreaProfitCenters( long parentOID ) throws ServerAccessException;

	/**
	 * @param financialAreaOID
	 * @return the first bookable profit center which is permitted
	 * @throws ServerAccessException
	 */
	@Read
	@MethodKey(2009)
	@Nullable IdentifiableView readGetFirstBookableAndPermittedProfitCenter( long financialAreaOID )
																																																	throws ServerAccessException;

	/**
	 * @param financialAreaOID
	 * @return the first bookable profit center which is permitted
	 * @throws ServerAccessException
	 */
	@Read
	@MethodKey(2010)
	@Nullable IdentifiableView readGetFirstBookableAndPermittedProfitCenterReference( long financialAreaOID ) throws ServerAccessException;

	/**
	 * Returns a list of TreeDataNode objects which represents the active currency conversions of the given company.
	 * 
	 * @param companyOID
	 *            companyOID to which the returned currency conversions are assigned to
	 * @return a list of TreeDataNode objects
	 * @throws ServerAccessException
	 */
	@Read
	@MethodKey(4427)
	public @NotNull List<TreeDataNode> readGetActiveCurrencyConversions( long companyOID ) throws ServerAccessException;

	/**
	 * Creates a BookingStateHolder for the given accountingAreaOID.
	 * 
	 * @param accountingAreaOID
	 * @return BookingStateHolder for the given accountingAreaOID.
	 * @throws ServerAccessException
	 */
	@Create
	@MethodKey(613)
	@NotNull BookingStateHolder createBookingInfoHolderFor( long accountingAreaOID ) throws ServerAccessException;

	/**
	 * @param companyOID
	 *        company OID for which the {@link SimpleTableReport} should be read
	 * @return a {@link SimpleTableReport} with all businessunits of the given company
	 * @throws {@link ServerAccessException}
	 */
	@Read
	@MethodKey(614)
	@NotNull SimpleTableReport readBusinessUnitSimpleTableReport( long companyOID ) throws ServerAccessException;

	/**
	 * @param isOpenWithPositiveCapital
	 * @return a SimpleTableReport with all consolidatable companies
	 * @throws ServerAccessException
	 */
	@Read
	@MethodKey(615)
	@NotNull SimpleTableReport readConsolidatableReport(
																										boolean isOpenWithPositiveCapital ) throws ServerAccessException;

	/**
	 * @return a SimpleTableReport with all consolidatable categories
	 * @throws ServerAccessException
	 */
	@Read
	@MethodKey(616)
	@NotNull SimpleTableReport readConsolidatableCategoryReport() throws ServerAccessException;

	/**
	 * Same shape as createBusinessUnitGroup and createBusinessUnit: a parent identifier, a
	 * String-keyed data map and the duplicate flag. The map keys are not fixed by this signature.
	 */
	@Create
	@MethodKey(617)
	void createBusinessUnitSubTotal( long identifier, Map<String, Object> data, boolean duplicate ) throws ServerAccessException;

	/**
	 * Returns nothing, unlike createBusinessUnit, which returns OIDs.
	 */
	@Create
	@MethodKey(618)
	void createBusinessUnitGroup( long identifier, Map<String, Object> data, boolean duplicate ) throws ServerAccessException;

	/**
	 * Unlike the other business unit creators, this one returns a single OID and takes withDouble
	 * and a parameters map instead of the duplicate flag.
	 */
	@Create
	@MethodKey(619)
	long createDefaultBusinessUnit( long accountFormatOID, NameData defaultName, boolean withDouble,
																																	Map<String, Object> parameters ) throws ServerAccessException;

	/**
	 * Returns a list of OIDs, not one, even though it takes a single identifier.
	 */
	@Create
	@MethodKey(620)
	List<Long> createBusinessUnit( long identifier, Map<String, Object> data, boolean duplicate ) throws ServerAccessException;
	
	/**
	 * Overload taking accountFormatOID. Each overload has its own key (1574 here, 2109 below), so
	 * the two are told apart by key and not only by parameters.
	 */
	@Create
	@MethodKey(1574)
	Map<AssignmentTableContainer.Assignment, IdentifiableView> createBusinessUnits(long parentOID,
									   long accountFormatOID,
									   Map<AssignmentTableContainer.Assignment, IdentifiableView> assignmentMapping) 
								throws ServerAccessException;
	
	/**
	 * Overload without accountFormatOID; the returned map uses the same key type as the mapping
	 * passed in.
	 */
	@Create
	@MethodKey(2109)
	Map<AssignmentTableContainer.Assignment, IdentifiableView> createBusinessUnits(long parentOID,
																													 Map<AssignmentTableContainer.Assignment, IdentifiableView> assignmentMapping) throws ServerAccessException;


	/**
	 * The String-keyed map here is named identifier, unlike data in the business unit creators.
	 */
	@Create
	@MethodKey(621)
	void createAccountingAreaFolder( long businessUnitFolderOID, Map<String, Object> identifier, boolean duplicate )
																																																		throws ServerAccessException;

	/**
	 * Same parameter shape as createAccountingAreaFolder, but the parent is a company OID.
	 */
	@Create
	@MethodKey(622)
	void createConsolidationAccountingArea( long companyOID, Map<String, Object> identifier, boolean duplicate )
																																																		throws ServerAccessException;

	/**
	 * Returns a list of OIDs, like createBusinessUnit.
	 */
	@Create
	@MethodKey(623)
	List<Long> createAccountingArea( long folderOID, Map<String, Object> parameters, boolean duplicate )
																																																	throws ServerAccessException;

	/**
	 * Creates a delayed merge of the given {@link MergeParameter}.
	 * 
	 * @param mergeParameterList
	 *        the parameters for the merge
	 * @throws ServerAccessException
	 */
	@Create
	@Schedulable(value = DelayedExecutionConfigurationType.MERGE)
	@MethodKey(624)
	void createMergedBusinessUnits( @NotNull MergeParameter mergeParameterList ) throws ServerAccessException;

}
