/*
 * Carries the time level, financial area and currently open form that decide which form categories
 * the chooser offers; addCategory gives the answer for each form class.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui.formchooser;

import com.calnolio.summa.client.sections.journal.formbe.Form;
import com.calnolio.summa.client.sections.journal.formbe.periodform.PeriodForm;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.ProfitCenterForm;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import ln.base_util.Util;

public class FormChooserContext {
    private TimeLevelTreeDataNode timeLevel;
    private FinancialAreaTreeDataNode financialArea;
    private Form form;

    public FormChooserContext(TimeLevelTreeDataNode timeLevel, FinancialAreaTreeDataNode financialArea, Form form) {
        this.timeLevel = timeLevel;
        this.financialArea = financialArea;
        this.form = form;
    }

    /**
     * Returns false when a form is already open and formType is not its class; with no open form,
     * both known types are checked. Period forms need a time level other than the actual one,
     * profit center forms need a financial area with profit centers, and any other class throws
     * ClassCastException.
     */
    public boolean addCategory(Class formType) {
        if (form == null || Util.equals(formType, form.getClass())) {
            if (formType.equals(PeriodForm.class)) {
                return !timeLevel.equals(DimensionAccess.getInstance().getActualTimeLevel());
            } else if(formType.equals(ProfitCenterForm.class)) {
                return financialArea.hasProfitCenters();
            }
            // unknown form type
            throw new ClassCastException();
        } else {
            return false;
        }
    }

    public FinancialAreaTreeDataNode getFinancialArea() {
        return financialArea;
    }
}
