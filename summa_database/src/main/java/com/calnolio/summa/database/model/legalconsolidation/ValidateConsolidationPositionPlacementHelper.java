/*
 * Decides whether one LedgerPosition may stay where a WantedPlacementType is requested,
 * classifying it once as general or sub ledger. Each validatePositionPlacement overload acts only
 * on entries equal to that position, and only when the placement is disallowed. The detail
 * overload clears the detail, the single-position overload returns null, and the list overload
 * removes matches. Every such change sets a flag that hasChanged reads and only reset clears.
 */
package com.calnolio.summa.database.model.legalconsolidation;

import com.calnolio.summa.database.model.businessevent.BookingDataDetail;
import com.calnolio.summa.database.model.businessevent.WantedPlacementType;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.shared.ledger.LedgerType;

import java.util.Iterator;
import java.util.List;

import ln.base_util.Util;

public final class ValidateConsolidationPositionPlacementHelper {
	private final LedgerPosition ledgerPosition;
	private boolean placementChanged = false;
	private final LedgerType ledgerType;

	public ValidateConsolidationPositionPlacementHelper(LedgerPosition ledgerPosition) {
		this.ledgerPosition = ledgerPosition;
		// The general-ledger test takes priority, so a position passing both tests is classed as
		// general ledger. One passing neither is rejected with its position model name.
		if(!ledgerPosition.isGeneralLedger(true)) {
			if(ledgerPosition.isSubLedger()) {
				this.ledgerType = LedgerType.SUB_LEDGER;
				return;
			}

			throw new IllegalArgumentException("snh: Position is not valid to check placement. Current position model is " + ledgerPosition.getPositionModel().getNameAsString());
		}

		this.ledgerType = LedgerType.GENERAL_LEDGER;
	}

	public void validatePositionPlacement(WantedPlacementType allowedPlacements, BookingDataDetail bookingDataDetail) {
		if(bookingDataDetail == null || bookingDataDetail.isEmpty()) {
			return;
		}

		// The position is compared with the detail's bookable account; only an equal entry can be
		// cleared.
		if(Util.equals(this.ledgerPosition, bookingDataDetail.getBookableAccount())) {
			if(this.isPlacementAllowed(allowedPlacements)) {
				return;
			}

			this.placementChanged = true;
			bookingDataDetail.clear();
		}
	}

	public <T extends LedgerPosition> T validatePositionPlacement(WantedPlacementType allowedPlacements, T bookempfaenger) {
		// A null argument or a different position is returned as given and leaves the flag
		// untouched.
		if(bookempfaenger != null && Util.equals(this.ledgerPosition, bookempfaenger)) {
			if(this.isPlacementAllowed(allowedPlacements)) {
				return bookempfaenger;
			}

			this.placementChanged = true;
			return null;
		}

		return bookempfaenger;
	}

	public void validatePositionPlacement(WantedPlacementType allowedPlacements, List<? extends LedgerPosition> bookempfaenger) {
		if(bookempfaenger == null || bookempfaenger.isEmpty()) {
			return;
		}

		// The list is edited in place, so it must support Iterator.remove. Every disallowed
		// occurrence of the position is removed, not just the first.
		Iterator<? extends LedgerPosition> bookempfaengerIterator = bookempfaenger.iterator();
		while(bookempfaengerIterator.hasNext()) {
			LedgerPosition positionChange = bookempfaengerIterator.next();
			if(!Util.equals(this.ledgerPosition, positionChange) || this.isPlacementAllowed(allowedPlacements)) {
				continue;
			}

			this.placementChanged = true;
			bookempfaengerIterator.remove();
		}
	}

	/**
	 * The flag stays true until reset is called, even across calls on different details or lists.
	 */
	public boolean hasChanged() {
		return this.placementChanged;
	}

	public void reset() {
		this.placementChanged = false;
	}

	private boolean isPlacementAllowed(WantedPlacementType allowedPlacements) {
		// Supports ONLY_GENERAL_LEDGER besides the other two values. Example: a sub-ledger
		// position under ONLY_GENERAL_LEDGER is disallowed, while GENERAL_AND_SUB_LEDGER always
		// allows.
		switch (allowedPlacements) {
			case GENERAL_AND_SUB_LEDGER:
				return this.ledgerType == LedgerType.GENERAL_LEDGER || this.ledgerType == LedgerType.SUB_LEDGER;
			case ONLY_SUB_LEDGER:
				return this.ledgerType == LedgerType.SUB_LEDGER;
			case ONLY_GENERAL_LEDGER:
				return this.ledgerType == LedgerType.GENERAL_LEDGER;
			default:
				throw new UnsupportedOperationException("snh");
		}
	}
}
