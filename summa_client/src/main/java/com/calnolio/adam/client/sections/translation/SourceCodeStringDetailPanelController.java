/*
 * Picks the detail panel sections for a selection: a SourceCodeStringContainer yields
 * SourceCodeStringDPSection, and any other object, including null, yields an empty list.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.adam.shared.SourceCodeStringContainer;
import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDetailPanelController;

import java.util.ArrayList;
import java.util.List;

class SourceCodeStringDetailPanelController extends AbstractDetailPanelController {

    @Override
    public List getCurrentDPSectionClassList(Object selObj) {
        List ret = new ArrayList(1);
        if(selObj instanceof SourceCodeStringContainer) {
            ret.add(SourceCodeStringDPSection.class);
        }
        return ret;
    }

}
