/*
 * Declares elements that keep partner items through a support object and can list their financial
 * consolidatables; the default add method hands the partner to that support, then calls
 * scheduleModelEditEvent on the holder.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.legalentitypartnersupport.LegalEntityPartnerSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.PersistentLegalEntityPartnerItem;

import java.util.List;

/**
 * An element that holds {@link PersistentLegalEntityPartnerItem}s through its
 * {@link LegalEntityPartnerSupport}.
 */
public interface LegalEntityPartnerHolder
		extends Identifiable, PersistentNotificationKey, ElementUser, PanelDataCapable, PanelDataProvider {

	/**
	 * addLegalEntityPartner dereferences this result directly, so a null return there ends in a
	 * NullPointerException.
	 */
	LegalEntityPartnerSupport getLegalEntityPartnerSupport();

	List<FinancialConsolidatable> getFinancialConsolidatables();

	default void addLegalEntityPartner(PersistentLegalEntityPartnerItem partner) {
		getLegalEntityPartnerSupport().addLegalEntityPartner(partner);
		// Runs only after the support call returns; if that call throws, no edit event is
		// scheduled.
		scheduleModelEditEvent();
	}
}
