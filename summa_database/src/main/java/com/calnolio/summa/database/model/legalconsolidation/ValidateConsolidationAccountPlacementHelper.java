/*
 * Decides whether one account may stay where a WantedPlacementType is requested, classifying the
 * account once as general or sub ledger. Each validateAccountPlacement overload acts only on
 * entries equal to that account, and only when the placement is disallowed. The detail overload
 * clears the detail, the single-account overload returns null, and the list overload removes
 * matches. Every such change sets a flag that hasChanged reads and only reset clears.
 */
package com.calnolio.summa.database.model.legalconsolidation;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.BookingDataDetail;
import com.calnolio.summa.database.model.businessevent.WantedPlacementType;
import com.calnolio.summa.shared.ledger.LedgerType;

import java.util.Iterator;
import java.util.List;

import ln.base_util.Util;

public final class ValidateConsolidationAccountPlacementHelper {
	private final Account account;
	private boolean placementChanged = false;
	private final LedgerType ledgerType;

	public ValidateConsolidationAccountPlacementHelper(Account account) {
		this.account = account;
		// The general-ledger test runs first, so an account passing both tests is classed as
		// general ledger. An account passing neither is rejected with its position model name.
		if(!account.isGeneralLedger(true)) {
			if(account.isSubLedger()) {
				this.ledgerType = LedgerType.SUB_LEDGER;
				return;
			}

			throw new IllegalArgumentException("snh: Account is not valid to check placement. Current position model is " + account.getPositionModel().getNameAsString());
		}

		this.ledgerType = LedgerType.GENERAL_LEDGER;
	}

	public void validateAccountPlacement(WantedPlacementType allowedPlacements, BookingDataDetail bookingDataDetail) {
		if(bookingDataDetail == null || bookingDataDetail.isEmpty()) {
			return;
		}

		// Only a detail whose bookable account equals this account can be cleared; details on
		// other accounts are left alone.
		if(Util.equals(this.account, bookingDataDetail.getBookableAccount())) {
			if(this.isPlacementAllowed(allowedPlacements)) {
				return;
			}

			this.placementChanged = true;
			bookingDataDetail.clear();
		}
	}

	public <T extends Account> T validateAccountPlacement(WantedPlacementType allowedPlacements, T bookempfaenger) {
		if(bookempfaenger != null && Util.equals(this.account, bookempfaenger)) {
			if(this.isPlacementAllowed(allowedPlacements)) {
				return bookempfaenger;
			}

			this.placementChanged = true;
			return null;
		}

		return bookempfaenger;
	}

	/**
	 * The list is edited in place through Iterator.remove, so it must be modifiable. Example: [A,
	 * B, A] with A disallowed becomes [B] and sets the flag.
	 */
	public void validateAccountPlacement(WantedPlacementType allowedPlacements, List<? extends Account> bookempfaenger) {
		if(bookempfaenger == null || bookempfaenger.isEmpty()) {
			return;
		}

		Iterator<? extends Account> bookempfaengerIterator = bookempfaenger.iterator();
		while(bookempfaengerIterator.hasNext()) {
			Account accountChange = bookempfaengerIterator.next();
			if(!Util.equals(this.account, accountChange) || this.isPlacementAllowed(allowedPlacements)) {
				continue;
			}

			this.placementChanged = true;
			bookempfaengerIterator.remove();
		}
	}

	/**
	 * The flag accumulates over all calls since construction or the last reset.
	 */
	public boolean hasChanged() {
		return this.placementChanged;
	}

	public void reset() {
		this.placementChanged = false;
	}

	private boolean isPlacementAllowed(WantedPlacementType allowedPlacements) {
		// GENERAL_AND_SUB_LEDGER is always true, since the constructor assigns only these two
		// ledger types. Any other value, including ONLY_GENERAL_LEDGER, throws, but only when an
		// entry matches.
		switch (allowedPlacements) {
			case GENERAL_AND_SUB_LEDGER:
				return this.ledgerType == LedgerType.GENERAL_LEDGER || this.ledgerType == LedgerType.SUB_LEDGER;
			case ONLY_SUB_LEDGER:
				return this.ledgerType == LedgerType.SUB_LEDGER;
			default:
				throw new UnsupportedOperationException("snh");
		}
	}
}
