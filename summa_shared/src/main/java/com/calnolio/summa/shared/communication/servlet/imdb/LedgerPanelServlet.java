/*
 * Remote contract behind a ledger panel. It creates a ledger from a LedgerCreationInfo and a
 * dimension element container oid. It also answers queries about one ledger: its surrounding
 * ledger oids, its debit/credit type, the workspace elements that can be created in it, whether it
 * has a valid account of a type, and whether it includes a given consolidation unit.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.ledger.LedgerCreationInfo;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@Servlet(473)
public interface LedgerPanelServlet extends PackagedResponseServlet {

	@Create
	@MethodKey(474)
	void createNewLedger(@NotNull LedgerCreationInfo ledgerCreationInfo, long dimensionElementContainerOid)
			throws ServerAccessException;

	@Read
	@MethodKey(475)
	Collection<Long> readSurroundingLedgerOIDs(long ledgerOid) throws ServerAccessException;

	@Read
	@MethodKey(476)
	@NotNull
	DebitCreditType readDebitCreditType(long ledgerOid) throws ServerAccessException;

	@Read
	@MethodKey(477)
	@NotNull
	List<CreatableWorkspaceElement> readCreatableWorkspaceElements(long ledgerOid) throws ServerAccessException;

	@Read
	@MethodKey(478)
	boolean readIsConsolidationUnitInLedgerContext(long ledgerOid, long consolidationUnitOid)
			throws ServerAccessException;

	@Read
	@MethodKey(479)
	boolean readHasAtLeastOneValidAccount(long ledgerOid, DebitCreditType accountType) throws ServerAccessException;
}
