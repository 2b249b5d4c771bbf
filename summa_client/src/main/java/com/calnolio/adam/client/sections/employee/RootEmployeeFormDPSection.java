/*
 * Detail-panel section for a root employee form. A general panel shows the type, name, employee,
 * previous form, rating profile and a link that toggles explanations, above a tab area with a
 * rating tab. initDPSection creates the type label, binds each label to its model key, gives the
 * section to the tab manager and builds the layout, so it must run before activate, deactivate or
 * setUsableComponents. Access depends on the model's role value: for role NONE without the HR
 * permission every tab is hidden, and any editing also needs the role's read access.
 */
package com.calnolio.adam.client.sections.employee;

import com.calnolio.adam.client.sections.employee.employeeform.RatingDPSectionTab;
import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.panelwidgets.NameAndSymbolPanelLabel;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * The root employee form view.
 */
public class RootEmployeeFormDPSection extends NonScrollingDPSection {

    private final FormPanel formPanel = new FormPanel(UIText.DE("Allgemein"), true);

    private final DPSectionTabManager tabManager;

    /**
     * Not final because it is created in initDPSection from the detail panel context, so it stays
     * null until then.
     */
    private PanelTypeLabel typeLabel;

    private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);

    /**
     * Shows the employee by login name together with the node's symbol.
     */
    private final NameAndSymbolPanelLabel<UserTreeDataNode> employeeLabel = new NameAndSymbolPanelLabel<>(
            e -> Text.safeValueOf(e.getLoginName()), TreeDataNode::getSymbol);

    private final NameAndSymbolPanelLabel<IdentifiableView> ratingProfileLabel = new NameAndSymbolPanelLabel<>(
            v -> Text.safeValueOf(v.getName()), IdentifiableView::getSymbol);

    /**
     * Its symbol function always returns null, and its third argument supplies the fixed text
     * "Kein Vorgängerformular".
     */
    private final NameAndSymbolPanelLabel<IdentifiableView> previousFormLabel = new NameAndSymbolPanelLabel<>(
            v -> Text.safeValueOf(v.getName()), i -> null, () -> UIText.DE("Kein Vorgängerformular"));

    private final LNHyperlink explanationsLink = new LNHyperlink();

    public RootEmployeeFormDPSection() {
        // The manager holds a single tab, the rating tab.
        tabManager = new DPSectionTabManager(new RatingDPSectionTab());
    }

    public Class getDPSectionModelClass() {
        return RootEmployeeFormDPSectionModel.class;
    }

    @Override
    public void initDPSection() {
        super.initDPSection();
        typeLabel = PanelTypeLabel.createForElementConfigurationWithURIPath(getDetailPanelContext());
        nameField.setModelAndKey(model, "name");
        typeLabel.setModelAndKey(model, "key_type", "oid");
        employeeLabel.setModelAndKey(model, "employee");
        // The rating profile label reads the employeePosition key.
        ratingProfileLabel.setModelAndKey(model, "employeePosition");
        previousFormLabel.setModelAndKey(model, "previousForm");
        tabManager.initDPSection(this);
        buildLayout();
    }

    @Override
    public void activate() {
        super.activate();
        typeLabel.activate();
        tabManager.activate();
        // This is the same condition as the NO_ACCESS case in
        // RootEmployeeFormDPSectionModel.getDPSectionMode. It is checked again on every
        // activation, so tab visibility follows the current record. For example, role NONE without
        // the HR permission hides all tabs, while any other role, or NONE with the permission,
        // shows them all.
        final EmployeeRole role = (EmployeeRole) model.getValue("role");
        if (role == EmployeeRole.NONE && !com.calnolio.permission.SecurityManager.current()
                .hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION)) {
            for (DPSectionTab t : (List<DPSectionTab>) (List) tabManager.getTabs()) {
                t.setShow(false);
            }
        } else {
            for (DPSectionTab t : (List<DPSectionTab>) (List) tabManager.getTabs()) {
                t.setShow(true);
            }
        }
    }

    @Override
    public void deactivate() {
        super.deactivate();
        typeLabel.deactivate();
        tabManager.deactivate();
    }

    @Override
    public void setUsableComponents(boolean usable) {
        // role is dereferenced here, so the model must hold a non-null role whenever usability
        // changes. For example, usable true with a role lacking read access disables the form
        // panel and the tabs.
        final EmployeeRole role = (EmployeeRole) model.get("role");
        usable = usable && role.hasReadAccess();
        formPanel.setUsable(usable);
        tabManager.setUsable(usable);
        // The explanations link and the type label stay usable whatever the flag, so explanations
        // can still be toggled on a read-only form.
        explanationsLink.setUsable(true);
        typeLabel.setUsable(true);
    }

    @Override
    public Data getTitle() {
        // A Data name is returned as it is, null becomes Text.NIL, and any other object goes
        // through toString.
        final Object nameObj = model.getValue("name");
        if (nameObj instanceof Data) {
            return (Data) nameObj;
        } else {
            return nameObj == null ? Text.NIL : Text.valueOf(nameObj.toString());
        }
    }

    public DetailPanelTitleComponent[] getTitleComponents() {
        // The task component gets a supplier instead of the model, so it reads the model field
        // when it asks rather than when it is built.
        return new DetailPanelTitleComponent[]{
                new TaskableDetailPanelTitleComponent(context, () -> model),
                new ChangeEventDetailPanelTitleComponent(context)};
    }

    private void buildLayout() {
        // initUI runs before getUIComponent places the tab area in the last layout row.
        tabManager.initUI();
        typeLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        formPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
        formPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormPanel.LABEL_WEST);
        formPanel.add(1, 0, typeLabel, FormPanel.HORIZONTAL_FILL);
        formPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormPanel.LABEL_WEST);
        formPanel.add(1, 1, nameField, FormPanel.HORIZONTAL_FILL);
        formPanel.add(0, 2, LNLabel.createCaption(UIText.DE("Mitarbeiter:")), FormPanel.LABEL_WEST);
        formPanel.add(1, 2, employeeLabel);
        formPanel.add(0, 3, LNLabel.createCaption(UIText.DE("Vorgängerformular:")), FormPanel.LABEL_WEST);
        formPanel.add(1, 3, previousFormLabel);
        formPanel.add(0, 4, LNLabel.createCaption(UIText.DE("Bewertungsprofil:")), FormPanel.LABEL_WEST);
        formPanel.add(1, 4, ratingProfileLabel);
        formPanel.add(0, 5, LNLabel.createCaption(UIText.DE("Aktionen:")), FormPanel.LABEL_WEST);
        // A click flips the explanations flag kept on the app-frame view config and then refreshes
        // the link text. The cast assumes that config is a ClarkAppFrameViewConfig.
        explanationsLink.addActionListener(e -> {
            final ClarkAppFrameViewConfig appFrameViewConfig = (ClarkAppFrameViewConfig) context.getAppFrameViewConfig();
            appFrameViewConfig.setShowEmployeeFormExplanations(!appFrameViewConfig.isShowEmployeeFormExplanations());
            explanationsLink.setText(explanationToggleText());
        });
        // The starting text matches the flag's current value.
        explanationsLink.setText(explanationToggleText());
        formPanel.add(1, 5, explanationsLink);
        // Column 1 holds the values and the link, and is marked to take up spare width.
        formPanel.addColToFillIfSpaceAvailable(1);
        final VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
        layout.addRow(formPanel, VerticalFormFlowLayout.BOTH_FILL);
        layout.addRow(tabManager.getUIComponent());
    }

    @NotNull
    private UIText explanationToggleText() {
        // A true flag gives the hide caption "Erläuterungen ausblenden", and a false flag gives
        // the show caption "Erläuterungen anzeigen".
        return ((ClarkAppFrameViewConfig) context.getAppFrameViewConfig()).isShowEmployeeFormExplanations() ?
                        UIText.DE("Erläuterungen ausblenden") : UIText.DE("Erläuterungen anzeigen");
    }
}
