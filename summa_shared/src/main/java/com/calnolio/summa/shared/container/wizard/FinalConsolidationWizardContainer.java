/*
 * Configures the final consolidation wizard with a month and a base valuation level. The month can
 * be given directly, or taken as the current month clamped into a time level's range. It also
 * names the client wizard class as a string and loads the server-side config class by name, so
 * neither class is a compile-time dependency here.
 */
package com.calnolio.summa.shared.container.wizard;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

public class FinalConsolidationWizardContainer implements BEWizardConfigContainer {

    private Month month;
    private IdentifiableView baseValuationLevel;
    
    /**
     * @param month month to consolidate
     * @param baseValuationLevel base valuation level for valuation
     */
    public FinalConsolidationWizardContainer(Month month, IdentifiableView baseValuationLevel) {
        this.month = month;
        this.baseValuationLevel = baseValuationLevel;
    }
    
    public FinalConsolidationWizardContainer(TimeLevelTreeDataNode timeLevel, IdentifiableView baseValuationLevel) {
        // start with the current month and clamp it into the month range of the given time level
        this.month = LisaTimeLegacyUtil.dataMonthToLisaMonth(ln.base_data.time.point.Month.current());
        MonthRange monthRange = timeLevel.getTimeLevelMonthRange();
        // Example: if the current month falls before the range's first month, the first month is
        // used, and if it falls after the last month, the last month is used; a month inside the
        // range is kept unchanged.
        if (month.before(monthRange.getFirstMonth())) {
            month = monthRange.getFirstMonth();
        } else if (month.after(monthRange.getLastMonth())) {
            month = monthRange.getLastMonth();
        }
        this.baseValuationLevel = baseValuationLevel;
    }


    public Month getMonth() {
        return month;
    }

    public IdentifiableView getBaseValuationLevel() {
        return baseValuationLevel;
    }

    /**
     * This is returned as a plain string, so renaming the client wizard class means changing this
     * literal as well.
     */
    public String getBEWizardJavaClassName() {
        return "com.calnolio.summa.client.sections.journal.wizard.FinalConsolidationWizard";
    }

    public Class getServerClass() {
        try {
            // The class is resolved at runtime, so it must be on the classpath wherever this is
            // called; if it is not, the lookup failure is rethrown as a ClassCastException
            // carrying the original message.
            return Class.forName("com.calnolio.summa.database.model.businessevent.wizard.FinalConsolidationWizardConfig");
        } catch (ClassNotFoundException e) {
            throw new ClassCastException(e.getMessage());
        }
    }

}
