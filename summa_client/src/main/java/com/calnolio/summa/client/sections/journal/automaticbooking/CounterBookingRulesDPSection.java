/*
 * Detail-panel section titled "Automatische Umbuchung" that hands its work to a
 * CounterBookingRulesDetailSection, which builds its layout once at construction. On init and on
 * activate it reads the "Owner" from its model and derives the container type and the container
 * value type through CounterBookingRulesSectionUtil. It then reconfigures the detail section
 * before rebuilding or activating it. Deactivation, usability checks and usable-state changes are
 * passed straight to the detail section.
 */
package com.calnolio.summa.client.sections.journal.automaticbooking;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.summa.client.misc.CounterBookingChangeEventDetailPanelTitleComponent;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

public final class CounterBookingRulesDPSection extends NonScrollingDPSection implements Usable.Callback {
    private final CounterBookingRulesDetailSection detailSection;

    public CounterBookingRulesDPSection() {
        // The section passes itself twice, once in each of its roles, including as the
        // Usable.Callback.
        detailSection = new CounterBookingRulesDetailSection(this, this);
        detailSection.buildLayout();
    }

    @Override
    public void initDPSection() {
        IdentifiableView sourceView = (IdentifiableView) model.get("Owner");
        detailSection.configure(model, CounterBookingRulesSectionUtil.getContainerType(sourceView), context,
                CounterBookingRulesSectionUtil.getCounterBookingContainerValueType(sourceView));
        detailSection.rebuildUI();
    }

    @Override
    public void activate() {
        IdentifiableView sourceView = (IdentifiableView) model.get("Owner");
        detailSection.configure(model, CounterBookingRulesSectionUtil.getContainerType(sourceView), context,
                CounterBookingRulesSectionUtil.getCounterBookingContainerValueType(sourceView));
        // configure repeats on every activation, so the detail section always works with the
        // model's current Owner.
        detailSection.activate();
    }

    @Override
    public void deactivate() {
        detailSection.deactivate();
    }

    @Override
    public boolean shouldSetUsable(Usable usable, boolean value) {
        return detailSection.shouldSetUsable(usable, value);
    }

    @Override
    public Data getTitle() {
        return UIText.DE("Automatische Umbuchung");
    }

    @Nullable
    public HelpID getHelpID() {
        return HelpID.create("CounterBookingRulesDPSection");
    }

    public Data getTooltip() {
        // The tooltip shows the same text as the title.
        return getTitle();
    }

    @Override
    public void setUsableComponents(boolean value) {
        detailSection.setUsableComponents(value);
    }

    public Class getDPSectionModelClass() {
        return CounterBookingRulesDPSectionModel.class;
    }

    /**
     * Adds one change-event component to the title bar. The frame's view config must be a
     * ClarkAppFrameViewConfig, or the cast throws.
     */
    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[] {
                new CounterBookingChangeEventDetailPanelTitleComponent(
                        context,
                        (ClarkAppFrameViewConfig) context.getAppFrameViewConfig(),
                        false)
        };
    }
}
