package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;

import java.util.function.Predicate;

/**
 * The Enum LegalEntityPartnerFilter.
 */
enum LegalEntityPartnerFilter {
	/**
	 * Accepts only LegalEntityPartnerItem instances; null fails the instanceof check and is
	 * rejected.
	 */
	DEFAULT(lePartner -> (lePartner instanceof LegalEntityPartnerItem)),
	/**
	 * Rejects every partner, items included.
	 */
	PARTNER_GROUP(lePartner -> false);
	
	private Predicate<LegalEntityPartner> predicate;
	
	private LegalEntityPartnerFilter(Predicate<LegalEntityPartner> predicate) {
		this.predicate = predicate;
	}
	
	/**
	 * Test.
	 *
	 * @param lePartner the legal entity partner
	 * @return true, if the partner matches this filter
	 */
	public boolean test(LegalEntityPartner lePartner) {
		return predicate.test(lePartner);
	}

}
