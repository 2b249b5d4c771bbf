/*
 * Gathers business events from object IDs or a report search, keeps those booking entries that
 * belong to the given ledger and transaction currency, and turns them into a tree. The tree is the
 * ledger's root position, then the positions on the way from each booked account up to that root,
 * then the account, then one booking node per entry. Positions are created only when an account
 * below them is booked. One map from object ID to node, filled during a single call, makes each
 * position and account appear once. The container also collects the booking days and valuation
 * levels, and takes the time level and financial area from the first shown entry.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.EntryManager;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.AppendixManager;
import com.calnolio.summa.database.model.businessevent.report.JournalFolder;
import com.calnolio.summa.database.model.businessevent.report.MyReportHelper;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.shared.container.BookingBlueSheetTreeContainer;
import com.calnolio.summa.shared.treedatanodes.BookingBlueSheetNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the booking blue sheet: the bookings of business events on the accounts of one ledger in one transaction
 * currency, as a tree of the ledger's positions, their accounts and below each account its bookings (one node per
 * booking entry, dated on its booking day).
 */
public final class BookingBlueSheetTreeGenerator {

	/** With a limit, a sheet of more bookings is refused with the error code {@value #RESULT_TOO_BIG} and the limit. */
	static final int LIMIT = 5000;
	/**
	 * With the limit of 5000, the code sent with the refusal is this key followed by the limit,
	 * which reads "KEY_ResultTooBig: 5000".
	 */
	static final String RESULT_TOO_BIG = "KEY_ResultTooBig: ";

	private BookingBlueSheetTreeGenerator() {
	}

	/** The sheet of the business events and journal folders (with all their business events) with the given object IDs (other IDs are ignored). */
	@NotNull
	public static BookingBlueSheetTreeContainer createContainer(long ledgerOid, long transactionCurrencyOid,
			@NotNull Set<Long> businessEventOids, boolean withLimit) {
		// A set keeps an event only once when it is named directly and also inside a folder, and
		// it keeps events in the order they are first found.
		Set<BusinessEvent> businessEvents = new LinkedHashSet<>();
		for (long oid : businessEventOids) {
			// An unknown ID gives null here, and null fails both instanceof tests, so that ID is
			// skipped.
			Identifiable identifiable = IdentifiableManager.current().<Identifiable>getIdentifiableOptional(oid).orElse(null);
			if (identifiable instanceof BusinessEvent) {
				businessEvents.add((BusinessEvent) identifiable);
			} else if (identifiable instanceof JournalFolder) {
				businessEvents.addAll(((JournalFolder) identifiable).getAllBusinessEvents());
			}
		}
		return create(ledgerOid, transactionCurrencyOid, businessEvents, withLimit);
	}

	/** The sheet of the business events the report finds. */
	@NotNull
	public static BookingBlueSheetTreeContainer createContainer(long ledgerOid, long transactionCurrencyOid,
			@NotNull MyReportHelper report, boolean withLimit) {
		// With the limit, the search gets LIMIT + 1 (5001); without it, Integer.MAX_VALUE. The
		// entry count is still checked in create, because one event can carry several entries.
		return create(ledgerOid, transactionCurrencyOid, report.search(withLimit ? LIMIT + 1 : Integer.MAX_VALUE), withLimit);
	}

	@NotNull
	private static BookingBlueSheetTreeContainer create(long ledgerOid, long transactionCurrencyOid,
			@NotNull Collection<BusinessEvent> businessEvents, boolean withLimit) {
		FinancialPositionModel ledger = (FinancialPositionModel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(ledgerOid);
		FinancialPosition rootPosition = ledger.getRoot();
		// A ledger without a root gives an invalid container before any entry is read.
		if (rootPosition == null) {
			return BookingBlueSheetTreeContainer.createInvalid();
		}
		List<BookingEntry> entries = new ArrayList<>();
		for (BusinessEvent businessEvent : businessEvents) {
			Iterator<BookingEntry> it = EntryManager.getEntries(businessEvent);
			while (it.hasNext()) {
				BookingEntry entry = it.next();
				if (isShown(entry, ledger, transactionCurrencyOid)) {
					entries.add(entry);
					// The check runs after the add, so exactly 5000 shown entries pass and the
					// 5001st throws. Entries that are filtered out never count toward the limit.
					if (withLimit && entries.size() > LIMIT) {
						throw new IllegalUserActionException(UIText.textDE("Die Buchungsübersicht hat mehr als %1 Einträge.")
								.param("%1", String.valueOf(LIMIT)).build(), RESULT_TOO_BIG + LIMIT);
					}
				}
			}
		}

		BookingBlueSheetTreeContainer container = new BookingBlueSheetTreeContainer();
		Map<Long, BookingBlueSheetNode> nodes = new HashMap<>();
		BookingBlueSheetNode root = positionNode(rootPosition);
		// The root is registered before any account, so each climb in parentNode ends at this
		// node.
		nodes.put(rootPosition.getObjectID(), root);
		for (BookingEntry entry : entries) {
			BookingBlueSheetNode accountNode = accountNode(entry.getAccount(), nodes);
			BusinessEvent businessEvent = entry.getBusinessEvent();
			// only a Beleg's own rows have an appendix with their row; a booking made by a rule or a form has none
			int rowIndex = entry.getAdditionalBookingData() instanceof AppendixManager.Appendix ? entry.getRowIndex() : -1;
			accountNode.addChild(new BookingBlueSheetNode(rowIndex, businessEvent.getObjectID(), businessEvent.getNameData(),
					businessEvent.getClass().getName(), entry.getDay(), entry.getValue(), IdentifiableUtil.getURIPath(businessEvent)));
			container.addBookingDay(entry.getDay());
			// A missing valuation level gives a null view, and a null view fails the instanceof
			// test below, so nothing is added.
			TreeDataNode valuationLevel = entry.getValuationLevel() == null ? null : entry.getValuationLevel().createIdentifiableView();
			if (valuationLevel instanceof ValuationLevelTreeDataNode) {
				container.addValuationLevel((ValuationLevelTreeDataNode) valuationLevel);
			}
			// Only the first shown entry sets the time level and financial area. If no entry is
			// shown, both stay unset.
			if (container.getTimeLevel() == null) {
				container.setTimeLevel(businessEvent.getTimeLevel().createTimeLevelTreeDataNode());
				container.setFinancialArea(businessEvent.getJournal().getFinancialArea().createTreeDataNode());
			}
		}
		// The model is built only after every node has been attached below the root.
		container.setTreeDataModel(new TreeDataModel(new DataModelGeneratorParameter(), root));
		return container;
	}

	private static boolean isShown(@NotNull BookingEntry entry, @NotNull FinancialPositionModel ledger, long transactionCurrencyOid) {
		Account account = entry.getAccount();
		// An entry is shown only when it is a real booking on an account of this ledger, in the
		// requested transaction currency.
		return !entry.isNoBooking() && account != null && account.getPositionModel() == ledger
				&& entry.getTransactionCurrency() != null && entry.getTransactionCurrency().getObjectID() == transactionCurrencyOid;
	}

	/** The node of the account, created with the nodes of its positions up to the root where missing. */
	@NotNull
	private static BookingBlueSheetNode accountNode(@NotNull Account account, @NotNull Map<Long, BookingBlueSheetNode> nodes) {
		BookingBlueSheetNode node = nodes.get(account.getObjectID());
		if (node == null) {
			node = new BookingBlueSheetNode(account.getObjectID(), account.getNameData(), account.getClass().getName(),
					BookingBlueSheetNode.ACCOUNT_TYPE, IdentifiableUtil.getURIPath(account));
			nodes.put(account.getObjectID(), node);
			// The new node goes into the map before its parent is looked up. Further entries on
			// the same account then reuse it, and only the first entry walks up the positions.
			parentNode(account.getParentPosition(), nodes).addChild(node);
		}
		return node;
	}

	@NotNull
	private static BookingBlueSheetNode parentNode(@Nullable FinancialPosition position, @NotNull Map<Long, BookingBlueSheetNode> nodes) {
		if (position == null) {
			// Reaching null means the climb went past the top without meeting the registered root.
			throw new IllegalStateException("An account of the ledger lies outside the ledger's root position.");
		}
		BookingBlueSheetNode node = nodes.get(position.getObjectID());
		if (node == null) {
			node = positionNode(position);
			nodes.put(position.getObjectID(), node);
			// Example: for an account under position B, which is under A, which is under the root,
			// the recursion creates B, then A, then finds the root. It then attaches A to the
			// root, B to A, and the account to B.
			parentNode(position.getParentFinancialPosition(), nodes).addChild(node);
		}
		return node;
	}

	@NotNull
	private static BookingBlueSheetNode positionNode(@NotNull FinancialPosition position) {
		return new BookingBlueSheetNode(position.getObjectID(), position.getNameData(), position.getClass().getName(),
				BookingBlueSheetNode.POSITION_TYPE, IdentifiableUtil.getURIPath(position));
	}
}
