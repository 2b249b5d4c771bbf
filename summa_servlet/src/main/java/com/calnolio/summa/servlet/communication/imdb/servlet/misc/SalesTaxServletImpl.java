package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.server.session.CalnoLioDatabaseUserSession;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.automaticbooking.SalesTaxConfigsTransferHandler;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.balanceleadover.BalanceLeadOverBE;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_salestax.api.UsageReportSalesTaxHolder;
import com.calnolio.summa.database.model.fi.fi_salestax.businesslogic.PersistentSalesTax;
import com.calnolio.summa.database.model.fi.fi_salestax.businesslogic.SalesTaxModel;
import com.calnolio.summa.shared.communication.servlet.imdb.SalesTaxServlet;
import com.calnolio.summa.shared.container.SalesTaxConfigsContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * The sales taxes of a journal, which the client names by its financial area (parent) and its time level (owner).
 */
public class SalesTaxServletImpl extends AbstractIMDBServlet implements SalesTaxServlet {

	static final String NAME_ALREADY_IN_USE = "NameAlreadyInUse";

	static final String ASK_FOR_CHANGE = "FolderElementCopyAskForChange";

	/**
	 * Copies the sales taxes into the journal; a move (no copy) kills the originals after copying. Taxes already in
	 * the target journal are left where they are. The client sends whether the user confirmed a change (doChange)
	 * before whether it pastes a copy: a tax from another journal is pasted only once confirmed, else the paste fails
	 * with the error code {@value #ASK_FOR_CHANGE} before anything changes, as a journal's business events are.
	 */
	@Override
	public void executeWritingPasteSalesTaxElements(@NotNull IdentifiableView[] procedureElements, long targetSalesTaxOid, long ownerOid,
			boolean doChange, boolean copy) throws ServerAccessException {
		Journal target = journal(targetSalesTaxOid, ownerOid);
		for (IdentifiableView view : procedureElements) {
			if (!doChange && lookup(view.getObjectID(), PersistentSalesTax.class).getJournal() != target) {
				throw new ServerAccessException(UIText.iif(copy).thenDE("Möchten Sie die gewählten Umsatz-/Vorsteuerkonfigurationen wirklich in dieses Journal kopieren?")
						.otherwise("Möchten Sie die gewählten Umsatz-/Vorsteuerkonfigurationen wirklich in dieses Journal verschieben?").build(), ASK_FOR_CHANGE);
			}
		}
		for (IdentifiableView view : procedureElements) {
			PersistentSalesTax salesTax = lookup(view.getObjectID(), PersistentSalesTax.class);
			if (salesTax.getJournal() == target) {
				continue;
			}
			salesTax.createCopy(target);
			if (!copy) {
				salesTax.kill();
			}
		}
	}

	@Override
	@NotNull
	public List<IdentifiableView> readChildrenList(long parentOid, long ownerOid) throws ServerAccessException {
		List<IdentifiableView> result = new ArrayList<>();
		Iterator<PersistentSalesTax> taxes = SalesTaxModel.getInstance().getSalesTaxIterator(journal(parentOid, ownerOid));
		while (taxes.hasNext()) {
			result.add(taxes.next().createIdentifiableView());
		}
		return result;
	}

	/** Puts the sales taxes of the journal into the order of the views. */
	@Override
	public void executeWritingSort(long parentSalesTaxOid, long referenceSalesTaxOid, List<IdentifiableView> orderedSalesTaxesViews)
			throws ServerAccessException {
		Journal journal = journal(parentSalesTaxOid, referenceSalesTaxOid);
		List<PersistentSalesTax> order = new ArrayList<>();
		for (IdentifiableView view : orderedSalesTaxesViews) {
			order.add(lookup(view.getObjectID(), PersistentSalesTax.class));
		}
		SalesTaxModel.getInstance().sort(journal, order);
	}

	/** Whether a balance lead over business event uses the sales tax. */
	@Override
	public boolean readIsUsedInBalanceLeadOverBEs(long balanceLeadOid) throws ServerAccessException {
		Iterator<UsageReportSalesTaxHolder> holders =
				SalesTaxModel.getInstance().createSalesTaxHolderIterator(lookup(balanceLeadOid, PersistentSalesTax.class));
		while (holders.hasNext()) {
			if (holders.next() instanceof BalanceLeadOverBE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A new sales tax in the journal. A name another tax of the journal has already fails with the error code
	 * {@value #NAME_ALREADY_IN_USE} unless the caller forces it (isDefault).
	 */
	@Override
	public void createSalesTax(Name name, boolean isDefault, long parentOid, long ownerOid) throws ServerAccessException {
		Journal journal = journal(parentOid, ownerOid);
		if (!isDefault) {
			Iterator<PersistentSalesTax> taxes = SalesTaxModel.getInstance().getSalesTaxIterator(journal);
			while (taxes.hasNext()) {
				if (name.equals(taxes.next().getNameData())) {
					throw new ServerAccessException(UIText.textDE("Der Name '%1' wird bereits verwendet. Soll die Umsatzsteuer trotzdem angelegt werden?")
							.param("%1", (Data) name).build(), NAME_ALREADY_IN_USE);
				}
			}
		}
		new PersistentSalesTax((NameData) name, false, parentOid, ownerOid);
	}

	@Override
	public void executeWritingTransferSalesTaxes(@NotNull SalesTaxConfigsContainer data) throws ServerAccessException {
		SalesTaxConfigsTransferHandler.ofMultipleTransfer(data, (CalnoLioDatabaseUserSession) getSession()).transfer();
	}

	@NotNull
	private static Journal journal(long financialAreaOid, long timeLevelOid) throws ServerAccessException {
		return lookup(timeLevelOid, TimeLevel.class).getJournal(lookup(financialAreaOid, FinancialArea.class));
	}

	@NotNull
	private static <T> T lookup(long oid, @NotNull Class<T> type) throws ServerAccessException {
		try {
			Object found = IdentifiableManager.current().getIdentifiable(oid);
			if (!type.isInstance(found)) {
				throw new ServerAccessException(new IdentifiableNotFoundException(oid));
			}
			return type.cast(found);
		} catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
	}
}
