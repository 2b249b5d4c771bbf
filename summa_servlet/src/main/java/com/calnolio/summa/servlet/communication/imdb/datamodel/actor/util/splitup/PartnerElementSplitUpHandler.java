/*
 * Expands a partner reference into the partner elements a query should cover. The partner is
 * loaded first, and only SPLIT_UP_BY_PARTNER changes the result: the special oid gives every other
 * partner, and a partner group gives the items found by walking its tree. Any other mode or
 * element gives the loaded partner alone.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util.splitup;

import com.calnolio.base.collection.JdkCollectionBridge;
import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.fi_api.partner.PartnerRef;
import com.calnolio.fi_api.values.query.PartnerSplitup;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.partner.PartnerConverter;

import java.util.Iterator;

import ln.base_util.IteratorUtil;
import ln.base_util.Tree;

public class PartnerElementSplitUpHandler {
	
	public static ObjectIterable<? extends LegalEntityPartnerElement> resolveSplitUp(final PartnerSplitup splitUp, final PartnerRef ref) throws IdentifiableNotFoundException {
		final long oid = PartnerConverter.toOid(ref);
		// The lookup runs before the mode check, so an unknown oid throws even when no split is
		// requested.
		final LegalEntityPartner partnerElement = IdentifiableManager.current().getIdentifiable(oid);
		
		if(splitUp == PartnerSplitup.SPLIT_UP_BY_PARTNER){
			// the partner with oid 4203 is split up into all other partners
			if(oid == 4203L){
				// The lambda serves as the Iterable, so the partner list is fetched when an
				// iterator is requested.
				return JdkCollectionBridge.asYdkObjectIterable(() -> SummaRoot.current().getLegalEntityPartnerFacade().getAllLegalEntityPartner()).filter(l -> l.getObjectID() != 4203L);
			}else if(partnerElement instanceof LegalEntityPartnerGroup){
				// The filter keeps only LegalEntityPartnerItem nodes, so neither the group itself
				// nor any nested group appears in the result.
				return JdkCollectionBridge.asYdkObjectIterable(() -> IteratorUtil.getTreeIterator(new Tree<LegalEntityPartnerElement>(){
					@Override
					public LegalEntityPartnerElement getRoot() {
						return partnerElement;
					}

					@Override
					public Iterator<? extends LegalEntityPartnerElement> getChildren(
							LegalEntityPartnerElement element) {
						return element.getChildren().iterator();
					}}))
				.filter(e -> e instanceof LegalEntityPartnerItem);
			}
		}
		// Reached for a null or other mode and for a partner that is not a group.
		return ObjectIterable.of(partnerElement);
	}

}
