/*
 * Resolves a display name for a position model id by trying three sources in turn: fixed
 * auto-booking names for auto-complete ids, fixed "Soll"/"Haben" names for ids 1717 and 1818, and
 * finally the identifiable registry. The first source that yields a name wins.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;

import java.util.Optional;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/** Non-instantiable utility class for fetching the PositionDescriptions out of the PositionModels */
class PositionModelNameFetcher {

	private PositionModelNameFetcher() {
		throw new AssertionError("This class is not meant to be instantiated!");
	}

	@NotNull
	static NameData fetchNameData(long id) {
		Optional<NameData> nameOpt = Optional.empty();
		// The auto-complete branch is consulted only when DefaultBusinessEvent classifies the id
		// as auto-complete; other ids go straight to the fixed debit/credit check.
		if (DefaultBusinessEvent.isAutoComplete(id)) {
			nameOpt = fetchAutoCompleteName(id);
		}
		if (!nameOpt.isPresent()) {
			nameOpt = fetchSollHabenName(id);
		}
		if (!nameOpt.isPresent()) {
			nameOpt = fetchIdentifiableName(id);
		}
		// The registry lookup in fetchIdentifiableName always returns a present Optional, so the
		// NIL fallback is reached only if an earlier step yields a name.
		return nameOpt.orElse(Name.NIL);
	}

	private static Optional<NameData> fetchAutoCompleteName(long id) {
		// Temporary auto-complete ids are mapped to the negative debit/credit ids.
		if (id == -17001700) {
			// Reassigning the parameter lets the following checks treat the temporary id and the
			// plain negative id alike.
			id = -1717;
		}
		else if (id == -18001800) {
			id = -1818;
		}

		if (id == -1717) {
			return Optional.of(UIName.DE("Soll (Auto-Buchung)"));
		}
		if (id == -1818) {
			return Optional.of(UIName.DE("Haben (Auto-Buchung)"));
		}
		return Optional.empty();
	}

	private static Optional<NameData> fetchSollHabenName(long id) {
		if (id == 1717) {
			return Optional.of(UIName.DE("Soll"));
		}
		else if (id == 1818) {
			return Optional.of(UIName.DE("Haben"));
		}
		return Optional.empty();
	}

	private static Optional<NameData> fetchIdentifiableName(long id) {
		return Optional.of(findPositionModel(id).getNameData());
	}

	private static FinancialPositionModel findPositionModel(long id) {
		// The sign is dropped before lookup, so an id of -42 that falls through to here resolves
		// the model registered under 42.
		id = Math.abs(id);
		// Throws a runtime exception instead of returning null when no identifiable exists for the
		// id.
		return IdentifiableManager.current().getIdentifiableThrowRuntimeException(id);
	}

}
