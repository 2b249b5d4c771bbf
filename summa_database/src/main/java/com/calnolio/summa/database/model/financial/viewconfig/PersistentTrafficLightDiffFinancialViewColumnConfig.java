/*
 * Stores a traffic-light difference column configuration. It adds no fields of its own and
 * overrides none of the _ln_ field methods, so everything it stores is handled by
 * AbstractPersistentDiffFinancialViewColumnConfig. It only supplies the type code 3 and the
 * default container taken from TrafficLightDiffFinancialViewColumnConfig.
 */
package com.calnolio.summa.database.model.financial.viewconfig;

import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.TrafficLightDiffFinancialViewColumnConfig;

import java.util.List;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

public class PersistentTrafficLightDiffFinancialViewColumnConfig extends
    AbstractPersistentDiffFinancialViewColumnConfig implements DefaultObjectGraphMember {

    /**
     * Reserved Index.
     */
    private final static int defaultIndex = 0;

    /**
     * Hands both the container and the sub-columns to the superclass.
     */
    protected PersistentTrafficLightDiffFinancialViewColumnConfig(AbstractFinancialViewColumnConfig container,
        List<AbstractFinancialViewColumnConfig> subColumns) {
        super(container, subColumns);
    }

    protected PersistentTrafficLightDiffFinancialViewColumnConfig(LNElement xmlElement) {
        super(xmlElement);
    }

    @Override
    public AbstractFinancialViewColumnConfig createDefaultContainer() {
        return TrafficLightDiffFinancialViewColumnConfig.getDefaultContainer();
    }

    @Override
    public byte getType() {
        // Type code 3 sets this kind apart from the per-difference kind, which returns 2.
        return 3;
    }

    public PersistentTrafficLightDiffFinancialViewColumnConfig(LogConstructorElement element) {
        super(element);
    }

    public PersistentTrafficLightDiffFinancialViewColumnConfig(InstanceConstructorElement element) {
        super(element);
    }

}
