/*
 * Links partner rows to a legal-entity partner holder. For each checked row whose handler is a
 * partner item, it reads the consolidation unit ID and attribute columns, and looks up the
 * organisation element with READ permission. It then turns that element into a partner holder and
 * adds the holder to the row's PartnerElementHandler. The casts in handleCheckedRow rely on
 * isCorrectHandler accepting only PartnerElementHandler instances.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.AccountingAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BusinessUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BusinessUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerHolder;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Handles columns for partner.
 */
public class PartnerColumnHandler extends AbstractColumnHandler<ElementHandler<?>> {
    static final String CONSOLIDATION_UNIT_ID_COLUMN = "ConsolidationUnitID";
    static final String CONSOLIDATION_UNIT_ATTRIBUTE_COLUMN = "ConsolidationUnitAttribute";

    /**
     * Creates a column handler for partner columns.
     *
     * @param mandatoryColumns the columns handed on to the base handler
     */
    public PartnerColumnHandler(List<String> mandatoryColumns) throws LNActionException {
        super(mandatoryColumns, new ArrayList<Column>() {{
            add(new Column(CONSOLIDATION_UNIT_ID_COLUMN, false));
            add(new Column(CONSOLIDATION_UNIT_ATTRIBUTE_COLUMN, false));
        }});
    }

    @Override
    protected void handleCheckedRow(@NotNull RowContext<ElementHandler<?>> context) throws LNActionException {
        // Rows for other partner element kinds are left untouched.
        if (((PartnerElementHandler) context.getHandler()).isPartnerItem()) {
            String consolidationUnitID = getStringValueFor(CONSOLIDATION_UNIT_ID_COLUMN, context);
            String consolidationUnitAttribute = getStringValueFor(CONSOLIDATION_UNIT_ATTRIBUTE_COLUMN, context);
            // An empty unit ID leaves the row without a partner holder and raises no error; the
            // attribute value is not checked in that case.
            if (StringUtil.isEmpty(consolidationUnitID)) {
                return;
            }
            // A fresh searcher with no output columns, used only for this lookup. An empty
            // attribute or "oid" parses the ID as an oid, "name" matches by name and throws on
            // duplicates, and any other value searches that attribute through the row's cache. For
            // example, an empty attribute and ID "42" find the object with oid 42.
            ConsolidationHierarchyElementHandler cuSearcher = new ConsolidationHierarchyElementHandler(Collections.emptySet());
            OrganisationElement organisationElement = cuSearcher.searchIdentifiableThrowException(consolidationUnitAttribute, consolidationUnitID,
                    ObjectHandler.PermissionCheckType.READ, context.getAttributableCache());
            LegalEntityPartnerHolder partnerTarget;
            // A group is used as the holder directly, while each reference type is replaced by its
            // target.
            if (organisationElement instanceof OrganisationGroup) {
                partnerTarget = (LegalEntityPartnerHolder) organisationElement;
            } else if (organisationElement instanceof BusinessUnitGroupReference) {
                partnerTarget = (LegalEntityPartnerHolder) ((BusinessUnitGroupReference) organisationElement).getTarget();
            } else if (organisationElement instanceof BusinessUnitReference) {
                partnerTarget = (LegalEntityPartnerHolder) ((BusinessUnitReference) organisationElement).getTarget();
            } else if (organisationElement instanceof AccountingAreaReference) {
                partnerTarget = (LegalEntityPartnerHolder) ((AccountingAreaReference) organisationElement).getTarget();
            } else { //Wrong type
                // Any other organisation element type rejects the row with an error.
                throw LNActionException.createInternalError(UIText.textDE("Das Objekt '%1' ist kein g\u00fcltiges Organisationselement!")
                        .param("%1", Text.valueOf(consolidationUnitID)).build());
            }
            ((PartnerElementHandler) context.getHandler()).addPartnerHolder(partnerTarget);
        }
    }

    @Override
    protected boolean isCorrectHandler(ObjectHandler<?> handler) {
        return handler instanceof PartnerElementHandler;
    }
}
