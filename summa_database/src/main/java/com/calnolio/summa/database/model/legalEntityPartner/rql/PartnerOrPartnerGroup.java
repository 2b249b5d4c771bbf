/*
 * Declares no members; it only gives partner workspace nodes a common type, which
 * LegalEntityPartnerRQLCapable extends.
 */
package com.calnolio.summa.database.model.legalEntityPartner.rql;

public interface PartnerOrPartnerGroup
  extends RQLLegalEntityPartnerWorkspaceNode
{
}
