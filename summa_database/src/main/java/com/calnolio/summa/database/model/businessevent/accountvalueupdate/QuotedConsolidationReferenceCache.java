/*
 * Caches, per quote-dependent reference target, the subset of the target's organisation element
 * references that QuoteSupport reports as quoted. Each target is resolved on its first request,
 * and later calls return the same set, so changes to a target's references after that are not
 * seen.
 */
package com.calnolio.summa.database.model.businessevent.accountvalueupdate;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.QuoteDependentReferenceTarget;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.quotesupport.QuoteSupport;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cache of the quoted references per quote dependent reference target
 */
public class QuotedConsolidationReferenceCache {
  private final Map<QuoteDependentReferenceTarget, Set<OrganisationElementReference>> referencesByTarget =
      new HashMap<>();

  QuotedConsolidationReferenceCache() {
  }

  public Set<OrganisationElementReference> getQuotedConsolidationReferences(
      QuoteDependentReferenceTarget target) {
    // computeIfAbsent also stores an empty result, so a target with no quoted references is not
    // scanned again.
    return referencesByTarget.computeIfAbsent(target, this::computeQuotedReferences);
  }

  private Set<OrganisationElementReference> computeQuotedReferences(
      QuoteDependentReferenceTarget target) {
    List<? extends OrganisationElementReference> references = target.getReferences();
    // A target without references gets the shared immutable empty set instead of a new HashSet.
    if (references.isEmpty()) {
      return Collections.emptySet();
    }
    Set<OrganisationElementReference> quotedReferences = new HashSet<>();
    for (OrganisationElementReference oei : references) {
      if (QuoteSupport.isQuoted(oei)) {
        quotedReferences.add(oei);
      }
    }
    return quotedReferences;
  }
}
