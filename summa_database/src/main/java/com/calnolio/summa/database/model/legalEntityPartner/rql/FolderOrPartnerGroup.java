/*
 * Marker interface joining a workspace node with a partner element; it is the parent type shared
 * by folders and partner groups.
 */
package com.calnolio.summa.database.model.legalEntityPartner.rql;

import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerElement;

public interface FolderOrPartnerGroup
        extends RQLLegalEntityPartnerWorkspaceNode, LegalEntityPartnerElement {
}
