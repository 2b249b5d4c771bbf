/*
 * Builds a change-event report panel for choosing time levels, backed by one
 * TimeLevelSelectionField. initPanel configures the field with a config that includes deactivated
 * levels and then hands it to the superclass. addAllAvailable walks the time level data model's
 * iterator, adds each node not yet in the view list, and then delegates to the superclass.
 */
package com.calnolio.summa.client.sections.report.changeevent;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.sarah.client.report.AbstractChangeEventPanel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.TimeLevelSelectionField;
import com.calnolio.summa.client.widgets.TimeLevelSelectionFieldConfig;

import java.util.Iterator;

import ln.base_data.i18n.UIText;

/**
 * <code>ChangeEventTimeLevelPanel</code>
 */
public final class ChangeEventTimeLevelPanel extends AbstractChangeEventPanel {

    /**
     * Standardkonstruktor
     */
    protected ChangeEventTimeLevelPanel() {
        super(UIText.DE("Datenebenen"), UIText.DE("Alle Datenebenen"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initPanel(DPSectionModel context) {
        this.timeLevelField.initSelectionField(TimeLevelSelectionFieldConfig.TIME_LEVEL_INCLUDED_DEACTIVATED);

        super.initPanel(context, this.timeLevelField);
    }

    /**
     * {@inheritDoc}
     *
     * @see AbstractChangeEventPanel#addAllAvailable()
     */
    @Override
    protected void addAllAvailable() {
        Iterator<TreeDataNode> tli = DimensionAccess.getInstance().getTimeLevelDataModel().getTimeLevelIterator();
        while (tli.hasNext()) {
            TreeDataNode dataNode = tli.next();
            // The contains check keeps repeated calls from adding duplicates: a node already
            // listed stays in the list once.
            if (!getIdentifiableViewList().contains(dataNode)) {
                getIdentifiableViewList().add(dataNode);
            }
        }

        super.addAllAvailable();
    }

    /**
     * Created with the panel but configured only in initPanel, which must run before the field is
     * used.
     */
    private TimeLevelSelectionField timeLevelField = new TimeLevelSelectionField();
}
