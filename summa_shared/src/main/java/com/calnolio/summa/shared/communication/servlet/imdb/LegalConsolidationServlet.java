/*
 * Remote contract for legal consolidation. The circle section builds business-event data
 * containers for a pair of containers over periods in a company currency, returns updated
 * containers by update type and answers questions about circles. The manager section creates
 * folders and consolidation configurations. The four container reads share one parameter shape.
 * Two overloads named readUpdatedDataContainer each take a container and return one of the same
 * class.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Period;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.ConsolidationSubType;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationUpdateType;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.accountconsolidation.AccountConsolidationBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.intercompanyconsolidation.InterCompanyConsolidationBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationBEDataContainer;
import com.calnolio.summa.shared.treedatanodes.LegalConsolidationConfigTreeDataNode;

import java.util.List;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Servlet(658)
public interface LegalConsolidationServlet extends PackagedResponseServlet {

	// consolidation circle
	@Read
	@MethodKey(129)
	@NotNull
	PartnerAccountConsolidationBEDataContainer readPartnerAccountConsolidationBEDataContainer(long container1Oid,
			long container2Oid, @NotNull Period[] periods, long companyCurrencyOid) throws ServerAccessException;

	/**
	 * Takes a partner account container and a non-null update type and returns a container of the
	 * same class. Overloaded by key 134 for the stock elimination container.
	 */
	@Read
	@MethodKey(130)
	@NotNull
	PartnerAccountConsolidationBEDataContainer readUpdatedDataContainer(
			@NotNull PartnerAccountConsolidationBEDataContainer dataContainer, @NotNull LegalConsolidationUpdateType updateType)
			throws ServerAccessException;

	/**
	 * Same parameters as the other container reads: two container oids, a non-null Period array
	 * and a company currency oid.
	 */
	@Read
	@MethodKey(131)
	@NotNull
	AccountConsolidationBEDataContainer readAccountConsolidationBEDataContainer(long container1Oid, long container2Oid,
			@NotNull Period[] periods, long companyCurrencyOid) throws ServerAccessException;

	@Read
	@MethodKey(132)
	@NotNull
	InterCompanyConsolidationBEDataContainer readInterCompanyConsolidationBEDataContainer(long container1Oid,
			long container2Oid, @NotNull Period[] periods, long companyCurrencyOid) throws ServerAccessException;

	@Read
	@MethodKey(133)
	@NotNull
	ICProfitEliminationInStocksBEDataContainer readICProfitEliminationInStocksBEDataContainer(long container1Oid,
			long container2Oid, @NotNull Period[] periods, long companyCurrencyOid) throws ServerAccessException;

	/**
	 * Overload of key 130 for the stock elimination container. Only the container type and the key
	 * differ.
	 */
	@Read
	@MethodKey(134)
	@NotNull
	ICProfitEliminationInStocksBEDataContainer readUpdatedDataContainer(
			@NotNull ICProfitEliminationInStocksBEDataContainer dataContainer, @NotNull LegalConsolidationUpdateType updateType)
			throws ServerAccessException;

	@Read
	@MethodKey(135)
	@NotNull
	List<IdentifiableView> readConsolidationCircles() throws ServerAccessException;

	@Read
	@MethodKey(137)
	boolean readHasConsolidationCircle(long consolidationTreeNodeOid) throws ServerAccessException;

	/**
	 * Both arguments are consolidation tree node oids, and the answer is a single boolean for the
	 * pair.
	 */
	@Read
	@MethodKey(138)
	boolean readHasSameLedgerContext(long consolidationTreeNodeOne, long consolidationTreeNodeTwo)
			throws ServerAccessException;

	@Read
	@MethodKey(139)
	@NotNull
	List<LegalConsolidationConfigTreeDataNode> readLegalConsolidationList(long consolidationCircleOid,
			ConsolidationMainType mainType, @Nullable ConsolidationSubType subType, boolean withFolder)
			throws ServerAccessException;

	/**
	 * A circle is created from a name, a consolidation tree oid and two ledger oids.
	 */
	@MethodKey(1599)
	@Create
	void createConsolidationCircle(Name name, long consolidationTreeOid, long ledgerOne, long ledgerTwo)
			throws ServerAccessException;

	// consolidation manager
	@Create
	@MethodKey(2041)
	void createLegalConsolidationFolder(Name name, long parentOid) throws ServerAccessException;

	/**
	 * Each folder creator takes a name and a parent oid. The config creators below add a
	 * ConsolidationMainType in front of these two.
	 */
	@Create
	@MethodKey(2042)
	void createLegalConsolidationConfigFolder(Name name, long parentOid) throws ServerAccessException;

	/**
	 * All four config creators take the same ConsolidationMainType, name and parent oid. They
	 * differ only in the kind of config they create.
	 */
	@Create
	@MethodKey(1600)
	void createPartnerAccountConsolidationConfig(ConsolidationMainType mainType, Name name, long parentOid)
			throws ServerAccessException;

	@Create
	@MethodKey(1601)
	void createAccountConsolidationConfig(ConsolidationMainType mainType, Name name, long parentOid)
			throws ServerAccessException;

	@Create
	@MethodKey(1602)
	void createInterCompanyConsolidationConfig(ConsolidationMainType mainType, Name name, long parentOid)
			throws ServerAccessException;

	@Create
	@MethodKey(1603)
	void createICProfitEliminationInStocksConfig(ConsolidationMainType mainType, Name name, long parentOid)
			throws ServerAccessException;

}
