/*
 * Shows and edits the planning time level: type, localized name, month range with a change link,
 * and closed and archived check boxes, with status, attribute and description tabs below. A
 * vetoable listener on "monthRange" rejects a start month that would leave a gap after the actual
 * level's last month. While active, a property listener on "archived" and "closed" marks an
 * archived level as closed and refreshes the range link and closed box. shouldSetUsable stores the
 * last requested state in sectionUsable, which refreshUsability and canChangeRange read later.
 */
package com.calnolio.summa.client.sections.timelevel.dpsections;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.panelwidgets.LocalizableFieldModel;
import com.calnolio.lisa.panelwidgets.LocalizableNameField;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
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
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.SummaPermissions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

import ln.base_data.Data;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static ln.base_data.i18n.UIText.DE;

/**
 * Detail panel of the planning timelevel used for configuring the monthrange and displaying the archived/closed status
 */
public final class PlanningTimeLevelDPSection extends NonScrollingDPSection implements Usable.Callback {
    private final FormPanel formPanel = new FormPanel(DE("Allgemein"), true, this);

    private LocalizableNameField nameField;

    private PanelTypeLabel typeLabel;
    private final PanelCheckBox archivedCheckBox = new PanelCheckBox(DE("Datenebene ist archiviert"));
    private final PanelCheckBox closedCheckBox = new PanelCheckBox(DE("Datenebene ist geschlossen"));
    private final LNHyperlink changeRangeLink = new LNHyperlink(DE("Zeitraum ändern"));
    private final PanelLabel monthRangeLabel = new PanelLabel();
    private DPSectionTabManager tabManager;
    /**
     * Last state requested through shouldSetUsable; false until the first request.
     */
    private boolean sectionUsable;

    public static MonthRange getMaximumMonthRange() {
         // Joins the actual level's month range with the last month of
         // DimensionAccess.MAX_MONTHRANGE.
         return DimensionAccess.getInstance().getActualTimeLevelMonthRange().join(DimensionAccess.MAX_MONTHRANGE.getLastMonth());
    }
    private final VetoableChangeListener monthRangeVetoListener = new VetoableChangeListener(){
        // The error names lastActualMonth.createMonth(1) as the latest allowed start, so a first
        // month whose subtract distance from the actual level's last month is more than 1 is
        // refused. After the dialog the thrown exception stops the change.
        @Override
        public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
            // Precondition: the new value is a non-null MonthRange; the cast and getFirstMonth run
            // before any check.
            final MonthRange newMonthRange = (MonthRange) evt.getNewValue();
            final Month lastActualMonth=DimensionAccess.getInstance().getActualTimeLevelMonthRange().getLastMonth();
            if(newMonthRange.getFirstMonth().subtract(lastActualMonth)>1){
                LNOptionPane.showErrorMessage(
                        context.getXWindow(),
                        DE("Fehler!"),
                        UITextBlock.textDE("Der späteste mögliche Startmonat der Plandatenebene ist %1,\nda zwischen der Datenebene '%2' und der Plandatenebene keine Lücke entstehen darf.")
                        .param("%1",lastActualMonth.createMonth(1).toData())
                        .param("%2",DimensionAccess.getInstance().getActualTimeLevel().toData())
                        .build()
                );
                throw new PropertyVetoException("vetoed",evt);
            }
        }
    };

    private final PropertyChangeListener propertyListener = new PropertyChangeListener() {
        // Registered only for "archived" and "closed", so the error branch is reached only if it
        // is attached to another property.
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("archived")) {
                if((Boolean)evt.getNewValue()){
                    // Archiving a level also closes it; unarchiving leaves "closed" as it is.
                    model.set("closed", true);
                }
                refreshUsability();
            } else if (evt.getPropertyName().equals("closed")) {
                refreshUsability();
            }else {
                throw new IllegalStateException("snh: unknown property: " + evt.getPropertyName());
            }
        }
    };

    @NotNull
    private NameData getNameData() {
        return (NameData) model.getValue("name");
    }

    @Override
    public void initDPSection() {
        typeLabel = PanelTypeLabel.createForElementConfigurationWithURIPath(getDetailPanelContext());

        this.archivedCheckBox.setModelAndKey(model, "archived");
        this.closedCheckBox.setModelAndKey(model, "closed");
        // The type label is bound to the "key_type" key together with "oid".
        this.typeLabel.setModelAndKey(model,"key_type","oid");
        this.monthRangeLabel.setModelAndKey(model, "monthRange");

        this.nameField = new LocalizableNameField(
                (LocalizableFieldModel) new PanelLocalizableNameDataModel(model, "name", AttributableDimensionType.TIMELEVEL),
                context
        );

        // Added once here and not removed in deactivate, so range changes are checked even while
        // the section is inactive.
        model.getVetoableChangeFacade().addVetoableChangeListener("monthRange", monthRangeVetoListener);

        changeRangeLink.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Passes false, where the actual section passes true.
                TimeLevelActions.changeMonthRange(model, context, false);
            }
        });

        // The status tab comes first, ahead of the attribute and description tabs.
        this.tabManager = new DPSectionTabManager(
                new PlanningTimeLevelStatusDPSectionTab(),
                AttributeEditpanelDPSectionTab.createWithAutoHide(AttributableDimensionType.TIMELEVEL),
                new DescriptionDPSectionTab("descriptionMediaDocument", "name")
        );
        tabManager.initUI();
        tabManager.initDPSection(this);
        buildForm();
    }

    @Override
    public void deactivate() {
        // Removed here and added again in activate, so each activation holds one registration and
        // model changes while inactive trigger no refresh.
        model.getPropertyChangeFacade().removePropertyChangeListener("archived", propertyListener);
        model.getPropertyChangeFacade().removePropertyChangeListener("closed", propertyListener);

        this.nameField.deactivate();
        this.tabManager.deactivate();
        typeLabel.deactivate();
    }

    @Override
    public void activate() {
        model.getPropertyChangeFacade().addPropertyChangeListener("archived", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("closed", propertyListener);
        this.nameField.activate();
        this.tabManager.activate();
        typeLabel.activate();
        // Runs last so the range link and closed box match the model as it is now, since changes
        // while inactive were not heard.
        refreshUsability();
    }

    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[]{
                new ChangeEventDetailPanelTitleComponent(context)
        };
    }
    @NotNull
    @Override
    public Data getTitle() {
        // For an identifiable explorer node the name is translated by its object ID through the
        // model locale manager; otherwise the untranslated name data is returned.
        if(context.getCurrentExplorerNode() instanceof IdentifiableView){
            return ModelLocaleManager.getInstance().translate(((IdentifiableView) context.getCurrentExplorerNode()).getObjectID(),getNameData(),UILocaleManager.getTranslationService());
        }
        return getNameData();
    }

    public Data getTooltip() {
        return DE("Konfiguration");
    }

    @Nullable
    public HelpID getHelpID() {
        return HelpID.create("PlanningTimeLevelDPSection");
    }

    @Override
    public void setUsableComponents(boolean usable) {
        this.formPanel.setUsable(usable);
        this.tabManager.setUsable(usable);
    }

    public Class getDPSectionModelClass() {
        return TimeLevelDPSectionModel.class;
    }

    @Override
    public boolean shouldSetUsable(Usable usable, boolean usable1) {
        // Stored before any branch so canChangeRange below and later refreshUsability calls see
        // the newest request.
        sectionUsable = usable1;
        boolean hasPermission = com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.TimeLevelPermissions.CONFIGURE_TIME_LEVELS);
        if (usable == nameField) {
            return usable1 && hasPermission;
        }else if(usable ==changeRangeLink) {
            return canChangeRange();
        }else if(usable==archivedCheckBox){
            return usable1 && hasPermission;
        }else if(usable==closedCheckBox){
            // The closed box also needs "archived" false, since an archived level is kept closed
            // by the property listener. Precondition: "archived" holds a non-null Boolean.
            return usable1 &&
                    hasPermission &&
                    !(Boolean) model.get("archived");
        } else if(usable == typeLabel){
            // The type label is made usable only when the section is asked to be unusable, like
            // the range link.
            return !usable1;
        }
        return usable1;
    }

    /**
     * Applies the same link and closed box rules as shouldSetUsable, but from the stored
     * sectionUsable, so a change of "archived" or "closed" takes effect without a new usability
     * request.
     */
    private void refreshUsability() {
        changeRangeLink.setUsable(canChangeRange());
        closedCheckBox.setUsable(sectionUsable &&
            com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.TimeLevelPermissions.CONFIGURE_TIME_LEVELS) &&
            !(Boolean)model.get("archived"));
    }
    /**
     * True only while the section is not in usable mode, the user has the permission, and neither
     * box is selected; for example a selected archived box gives false. It reads the boxes'
     * selection, not the model values.
     */
    private boolean canChangeRange(){
        boolean hasPermission = com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.TimeLevelPermissions.CONFIGURE_TIME_LEVELS);
        return !sectionUsable &&
                hasPermission &&
                !closedCheckBox.isSelected() &&
                !archivedCheckBox.isSelected();
    }
    /**
     * Same rows as the actual section, plus closed and archived boxes in rows 3 and 4.
     */
    private void buildForm() {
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

        // Each box spans two columns and one row, so it has no caption.
        formPanel.add(0, 3, 2, 1, closedCheckBox, FormAlignment.WEST);
        formPanel.add(0, 4, 2, 1, archivedCheckBox, FormAlignment.WEST);

        formPanel.addColToFillIfSpaceAvailable(1);
        formPanel.setRowToCrunchIfNecessary(nameField, 20);
        formPanel.enableToggling("PlanningTimeLevelGeneralPanel");
        formPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);

        // The general form goes on top and the tab component below it.
        final VerticalFormFlowLayout ff = VerticalFormFlowLayout.createForDetailPanel(this);
        ff.addRow(formPanel);
        ff.addRow(tabManager.getUIComponent());
    }
}
