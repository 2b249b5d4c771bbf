/*
 * Shows and edits the general settings of the actual time level: its type, localized name and
 * month range, with a link that starts a month range change, and below them an attribute tab and a
 * description tab. initDPSection binds each widget to the section model, builds the tab manager
 * and only then lays everything out, because the layout needs the tab manager's component.
 * activate and deactivate pass on to the name field, the tab manager and the type label.
 * shouldSetUsable decides per widget whether a requested usable state is applied, using the time
 * level configure permission.
 */
package com.calnolio.summa.client.sections.timelevel.dpsections;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.LocalizableFieldModel;
import com.calnolio.lisa.panelwidgets.LocalizableNameField;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.sections.attribute.AttributeEditpanelDPSectionTab;
import com.calnolio.sarah.client.sections.attribute.PanelLocalizableNameDataModel;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.sections.timelevel.TimeLevelActions;
import com.calnolio.summa.shared.SummaPermissions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ln.base_data.Data;

import org.jetbrains.annotations.Nullable;

import static ln.base_data.i18n.UIText.DE;

/**
 * The detailpanel configuration section of the actual time level.
 */
public class ActualTimeLevelDPSection extends NonScrollingDPSection implements Usable.Callback {

    /**
     * Model key of the description document, handed to the description tab; the month range key
     * below is the model value the range label shows.
     */
    private static final String descriptionMediaDocumentKey = "descriptionMediaDocument";
    private static final String monthRangeKey = "monthRange";
    /**
     * Gets this section as its third argument; the section implements Usable.Callback.
     */
    private final FormPanel formPanel = new FormPanel(DE("Allgemein"), true, this);

    private LocalizableNameField nameField;
    private final LNHyperlink changeRangeLink = new LNHyperlink(DE("Zeitraum ändern"));
    private final PanelLabel monthRangeLabel = new PanelLabel();
    private PanelTypeLabel typeLabel;
    private DPSectionTabManager tabManager;

    @Override
    public void initDPSection() {
        this.typeLabel = PanelTypeLabel.createForElementConfigurationWithURIPath(getDetailPanelContext());

        monthRangeLabel.setModelAndKey(model, monthRangeKey);

        // The name is read and written under the model key "name", typed as a time level attribute
        // dimension.
        this.nameField = new LocalizableNameField(
                (LocalizableFieldModel) new PanelLocalizableNameDataModel(model, "name", AttributableDimensionType.TIMELEVEL),
                context
        );

        changeRangeLink.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Passes true as the third argument; the planning section passes false to the same
                // action.
                TimeLevelActions.changeMonthRange(model, context, true);
            }
        });

        typeLabel.setModelAndKey(model,"key_type","oid");


        // The attribute tab is created with auto hide; the description tab reads the description
        // document key and the "name" key.
        tabManager = new DPSectionTabManager(
                AttributeEditpanelDPSectionTab.createWithAutoHide(AttributableDimensionType.TIMELEVEL),
                new DescriptionDPSectionTab(descriptionMediaDocumentKey, "name")
        );
        tabManager.initUI();
        // initUI runs before initDPSection(this), and both run before buildForm, which adds
        // tabManager.getUIComponent() to the layout.
        tabManager.initDPSection(this);

        buildForm();
    }

    @Override
    public void deactivate() {
        // Only these three parts are told; the range label and link are not activated or
        // deactivated here.
        nameField.deactivate();
        tabManager.deactivate();
        typeLabel.deactivate();
    }

    @Override
    public void activate() {
        nameField.activate();
        tabManager.activate();
        typeLabel.activate();
    }

    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[]{
                new ChangeEventDetailPanelTitleComponent(context)
        };
    }

    @Override
    public Data getTitle() {
        return DE("Allgemein");
    }

    public Data getTooltip() {
        return DE("ActualTimeLevel-Konfiguration");
    }

    @Nullable
    public HelpID getHelpID() {
        return HelpID.create("ActualTimeLevelDPSection");
    }

    @Override
    public void setUsableComponents(boolean usable) {
        // The form panel and the tabs get the same requested state.
        formPanel.setUsable(usable);
        tabManager.setUsable(usable);
    }

    public Class getDPSectionModelClass() {
        return TimeLevelDPSectionModel.class;
    }

    @Override
    public boolean shouldSetUsable(Usable usable, boolean usable1) {
        boolean hasPermission = com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.TimeLevelPermissions.CONFIGURE_TIME_LEVELS);
        if (usable == nameField) {
            return usable1 && hasPermission;
        } else if (usable == changeRangeLink) {
            return !usable1 && hasPermission;
        } else if (usable==typeLabel){
            return !usable1;
        }
        return usable1;
    }

    /**
     * Lays out three rows, captions in column 0 and widgets in column 1; the range row holds an
     * inner panel with the range label and the change link side by side.
     */
    private void buildForm() {
        formPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);

        formPanel.add(0, 0, LNLabel.createCaption(DE("Typ:")), FormAlignment.LABEL_WEST);
        formPanel.add(1, 0, typeLabel, FormAlignment.HORIZONTAL_FILL);

        formPanel.add(0, 1, LNLabel.createCaption(DE("Name:")), FormAlignment.LABEL_WEST);
        formPanel.add(1, 1, nameField, FormAlignment.HORIZONTAL_FILL);

        InnerFormPanel infoPanel = new InnerFormPanel();
        final FormLayout infoLayout = FormLayout.createEmbeddedDefault(infoPanel);

        infoLayout.add(0, 0, monthRangeLabel);
        infoLayout.add(1, 0, changeRangeLink);

        formPanel.add(0, 2, LNLabel.createCaption(DE("Zeitraum:")), FormAlignment.LABEL_WEST);
        formPanel.add(1, 2, infoPanel, FormAlignment.HORIZONTAL_FILL);

        // Column 1 takes spare width, and the name field's row, with 20, is the one crunched when
        // space runs short.
        formPanel.addColToFillIfSpaceAvailable(1);
        formPanel.setRowToCrunchIfNecessary(nameField, 20);
        // The string names the toggle state of this form panel.
        formPanel.enableToggling("ActualTimeLevelGeneralPanel");

        // The general form goes on top and the tab component below it.
        final VerticalFormFlowLayout ff = VerticalFormFlowLayout.createForDetailPanel(this);
        ff.addRow(formPanel);
        ff.addRow(tabManager.getUIComponent());
    }
}
