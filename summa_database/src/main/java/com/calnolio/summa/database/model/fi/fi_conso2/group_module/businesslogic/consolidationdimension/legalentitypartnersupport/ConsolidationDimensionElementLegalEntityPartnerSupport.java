/*
 * Limits the legal-entity partner support of a consolidation dimension element to at most one
 * partner. Adding a partner while the inherited partner set is not empty is rejected with an
 * IllegalUserActionException whose German message says that at most one partner may be assigned;
 * otherwise the inherited addition runs. The constructors pass their arguments straight to the
 * superclass for plain, instance-constructor and log-constructor creation.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.legalentitypartnersupport;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.legalentitypartnersupport.LegalEntityPartnerSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

public class ConsolidationDimensionElementLegalEntityPartnerSupport
		extends
			LegalEntityPartnerSupport
		implements
			DefaultObjectGraphMember {

	@SuppressWarnings("unused")
	private static int counter = 0;

	public ConsolidationDimensionElementLegalEntityPartnerSupport() {
		super();
	}

	@Override
	public void addLegalEntityPartner( LegalEntityPartnerItem localOneSide ) {
		try {
			// The check runs before the inherited add, so the set can grow from 0 to 1 but not
			// from 1 to 2; adding the same partner a second time is also refused, because the set
			// is no longer empty.
			if ( ! this . getLegalEntityPartnerItemSet() . isEmpty() ) {
				throw new IllegalUserActionException( ( Data ) UIText.DE( "Einem Konsolidierungsdimensionselement darf höchstens ein Partner zugeordnet werden!" ) );
			}
		} catch ( IllegalUserActionException e ) {
			// identityException returns e unchanged, so the caller receives the same exception
			// that was just thrown.
			throw identityException( e );
		}
		// Reached only when no partner was assigned yet.
		super . addLegalEntityPartner( localOneSide );
	}

	/**
	 * Constructor for Instance Constructor Element
	 * @param constructorElement the instance constructor element
	 */
	public ConsolidationDimensionElementLegalEntityPartnerSupport(
			InstanceConstructorElement constructorElement ) {
		super( constructorElement );
	}

	/**
	 * Constructor for Log Constructor Element
	 * @param constructorElement the log constructor element
	 */
	public ConsolidationDimensionElementLegalEntityPartnerSupport(
			LogConstructorElement constructorElement ) {
		super( constructorElement );
	}

	/**
	 * Identity method for exceptions
	 * @param ex the exception
	 * @return the given exception
	 */
	private static IllegalUserActionException identityException(
			IllegalUserActionException ex ) {
		return ex;
	}

}
