/*
 * Builds a TimeLevelModel from an XML root in the V1.0/V1.1 layout. When only aligning, it first
 * moves each planning level's startDate attribute back by one month. It then installs the
 * value-dependent business event handler and creates a root folder. The actual time level and
 * every planning time level are parented under that folder. Alignment rewrites the XML elements in
 * place, so it has to run before the planning levels are built from those same elements.
 */
package com.calnolio.summa.database.model.datalevel;

import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.util.Resources;
import com.calnolio.summa.database.model.businessevent.listener.ValueDependentBEHandler;

import java.util.Iterator;
import java.util.List;

import ln.base_data.other.Symbol;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.Month;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

class TimeLevelModelInitializer_V1_0_V1_1 {

    static void populateModel(final LNElement root, final TimeLevelModel model, final boolean justAligning) {

        if (justAligning) {
            alignPlanningStartDates(root);
        }

        final ValueDependentBEHandler bizEventHandler;
        // Either element name is accepted, and ValueListenerHandler is used when both exist.
        if (root.getChild("ValueListenerHandler") != null)
            bizEventHandler = new ValueDependentBEHandler(
                    (LNElement) root.getChild("ValueListenerHandler"));
        else
            bizEventHandler = new ValueDependentBEHandler(
                    (LNElement) root.getChild("ValueDependentBEHandler"));
        model.setValueDependentBEHandler(bizEventHandler);

        // create root
        final TimeLevelFolder root1 = new TimeLevelFolder(1202L, 1);
        // The root folder is built from fixed arguments rather than from the XML.
        root1.setSymbol(Symbol.FOLDER_ROOT_16);
        root1.setRowFormatID(Resources.FORMAT_FOLDER_ROOT);
        model.setTimeLevelRootFolder(root1);

        // actual time level
        final LNElement actualTimeLevel = (LNElement) root.getChild("ActualTimeLevel");
        final ActualTimeLevel actualLevel = new ActualTimeLevel(actualTimeLevel);
        actualLevel.setParent(root1);
        model.setActualTimeLevel(actualLevel);

        final LNElement planningTimeLevels = (LNElement) root.getChild("PlanningTimeLevels");
        // Every child of PlanningTimeLevels is treated as one planning level.
        final List lni2 = planningTimeLevels.getChildren();
        for (final Iterator i2 = lni2.iterator(); i2.hasNext(); ) {
            final LNElement element = (LNElement) i2.next();
            final PlanningTimeLevel level = new PlanningTimeLevel(element);
            level.setParent(root1);
        }
    }

    /**
     * Moves each planning level's startDate to the first day of the previous month, so any day in
     * March becomes the first of February.
     */
    private static void alignPlanningStartDates(final LNElement root) {
        final LNElement planningTimeLevels = (LNElement) root.getChild("PlanningTimeLevels");

        final List lni2 = planningTimeLevels.getChildren();
        for (final Iterator i2 = lni2.iterator(); i2.hasNext(); ) {
            final LNElement element = (LNElement) i2.next();
            final Date startDate = LisaTimeLegacyUtil.decodeDayToDate(XMLUtil.getString(element, "startDate"));
            final Date correctedStartDate = ((Month) Month.TYPE.convert(startDate)).previous().getFirstDayOfMonth();
            // A NIL result is written as an empty attribute, and otherwise as the string of the
            // date's integer form.
            element.setAttribute("startDate", correctedStartDate.isNIL() ? "" : XMLUtil.toString(correctedStartDate.getDateAsInteger()));
        }
    }
}
