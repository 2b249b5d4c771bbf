/*
 * Identifies one Section element of the Values output by its month plus the object IDs of a
 * financial position model and an organisation element. equals and hashCode use exactly these
 * three parts. Two keys built from different model or element objects that share the same IDs are
 * therefore equal. Each setter returns this so calls can chain.
 */
package com.calnolio.summa.database.model.report.lntdExport.lntdvaluesgenerator;

import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;

import org.jetbrains.annotations.NotNull;

final class LNTDXMLKey {
    private Month month;
    private long modelId;
    private long elementId;

    LNTDXMLKey() {
    }

    LNTDXMLKey(@NotNull Month month, @NotNull FinancialPositionModel financialModel, @NotNull OrganisationElement organisationElement) {
        this.month = month;
        modelId = financialModel.getObjectID();
        elementId = organisationElement.getObjectID();
    }

    public LNTDXMLKey setMonth(@NotNull Month month) {
        this.month = month;
        return this;
    }

    public LNTDXMLKey setFinancialPositionModel(@NotNull FinancialPositionModel model) {
        modelId = model.getObjectID();
        return this;
    }

    public LNTDXMLKey setOrganisationElement(@NotNull OrganisationElement organisationElement) {
        elementId = organisationElement.getObjectID();
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LNTDXMLKey)) return false;

        LNTDXMLKey lntdxmlKey = (LNTDXMLKey) o;

        if (elementId != lntdxmlKey.elementId) return false;
        if (modelId != lntdxmlKey.modelId) return false;
        if (!month.equals(lntdxmlKey.month)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Standard 31-based combination. Each long ID is folded to an int by XOR of its high and
        // low 32 bits, the same way Long.hashCode does it.
        int result = month.hashCode();
        result = 31 * result + (int) (modelId ^ (modelId >>> 32));
        result = 31 * result + (int) (elementId ^ (elementId >>> 32));
        return result;
    }
}
