/*
 * Asynchronous access to the organization hierarchy: the whole tree of named refs as an
 * ObservePromise, and a single element, looked up by its ref, as a Promise.
 */
package com.calnolio.fi_api.organization;

import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.base.collection.tree.RTree;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.organizationelement.OrganizationElement;
import com.calnolio.fi_api.organizationelement.OrganizationElementRef;
import org.jetbrains.annotations.NotNull;

public interface OrganizationElementsApi {
	@NotNull ObservePromise<RTree<NamedRef>> organizationElementTree();
	@NotNull Promise<OrganizationElement> lookupOrganizationElement(OrganizationElementRef ref);
}

