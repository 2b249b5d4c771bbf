package com.calnolio.summa.database.model.businessevent.rql;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.summa.database.apps.ScriptProgramNode;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.Group;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

/**
 * Provider of {@link AuditTrailRQLService} specific checks. This includes checks of resources loaded via
 * {@link AuditTrailRQLServiceDataProvider}.
 */
final class AuditTrailRQLServiceValidator {
	/**
	 * All checks are static; the constructor throws AssertionError so even package-level
	 * instantiation fails.
	 */
	AuditTrailRQLServiceValidator() {
		throw new AssertionError("Not meant to ber instantiated !");
	}

	/**
	 * Checks whether obj is of type {@link TimeLevel}.
	 *
	 * @param obj the object
	 *
	 * @throws IllegalArgumentException if obj is not of type {@link TimeLevel}.
	 */
	static void checkTimeLevel(Identifiable obj) {
		// A null obj also fails instanceof and is rejected.
		if (!(obj instanceof TimeLevel)) {
			throw new IllegalArgumentException("Should not happen [AuditTrailRQLService]: the set " +
					"dimension for the TreeDimension is expected to be of type TimeLevel!");
		}
	}

	/**
	 * Checks whether obj is of type {@link Group}.
	 *
	 * @param obj the object
	 *
	 * @throws IllegalArgumentException if obj is not of type {@link Group}.
	 */
	static void checkGroup(Identifiable obj) {
		// A null obj is rejected as well.
		if (!(obj instanceof Group)) {
			throw new IllegalArgumentException("Should not happen [AuditTrailRQLService]: the set " +
					"dimension for the TreeDimension is expected to be of type Group!");
		}
	}

	/**
	 * Checks whether the given node is associated with a Smart Accounting workspace.
	 *
	 * @param node the node
	 *
	 * @throws IllegalUserActionException if the given node is associated with a Smart Accounting workspace.
	 */
	static void checkNotSmartAccounting(ScriptProgramNode node) {
		// Thrown as IllegalUserActionException rather than IllegalArgumentException, and from the
		// data provider constructor, so it surfaces before any data is loaded.
		if (node.isSmartAccountingWorkspace()) {
			throw new IllegalUserActionException((Data) UIText.DE("Der angegebene App-Typ ist innerhalb eines " +
					"Konzernabschlusses nicht zulässig, da es eine App für Acme Ledger ist. " +
					"Bitte geben Sie eine App für die Konsolidierung an!"));
		}
	}

	/**
	 * Checks whether the time level of the given {@link BusinessEvent} is equal to the given {@link TimeLevel}.
	 *
	 * @param businessEvent the business event
	 * @param timeLevel the time level
	 *
	 * @throws IllegalUserActionException if the time level of the given {@link BusinessEvent} is not equal
	 *          to the given {@link TimeLevel}.
	 */
	static void checkTimeLevelMatches(BusinessEvent businessEvent, TimeLevel timeLevel) {
		TimeLevel beTimeLevel = businessEvent.getTimeLevel();
		// The event's time level must not be null; the message names the event's object ID and the
		// time level's name.
		if (!beTimeLevel.equals(timeLevel)) {
			throw new IllegalUserActionException(UIText.textGlobal("Should not happen [AuditTrailRQLService]: " +
					"the time level of the given BusinessEvent instance %1 doesn't match the " +
					"consolidatedFinancialStatementNode instance TimeLevel %2")
					.param("%1", businessEvent.getObjectID())
					.param("%2", (Data) timeLevel.getName_2())
					.build());
		}
	}

	/**
	 * Checks whether the given {@link FinancialArea} is an instance of {@link ConsolidationArea}.
	 *
	 * @param area the financial area
	 * @param businessEvent the business event to which the area is associated with (for the error message)
	 *
	 * @throws IllegalUserActionException if the given {@link FinancialArea} is not an instance of the
	 *          {@link ConsolidationArea}.
	 */
	static void checkConsolidationArea(FinancialArea area, BusinessEvent businessEvent) {
		// A null area is rejected too; once this passes the caller can cast the area to
		// ConsolidationArea.
		if (!(area instanceof ConsolidationArea)) {
			throw new IllegalUserActionException(UIText.textGlobal(
					"Should not happen [AuditTrailRQLService]: the financial area of the given BusinessEvent " +
							"instance %1 is no consolidation area!")
					.param("%1", businessEvent.getObjectID())
					.build());
		}
	}
}
