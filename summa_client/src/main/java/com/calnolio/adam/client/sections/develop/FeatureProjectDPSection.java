/*
 * Detail panel section for a project: a general form with a status label, above a ProjectPanel
 * supplied by the overridable createProjectPanel. The constructor builds the layout. initDPSection
 * then binds the project panel and the status label to the section model. setUsableComponents
 * locks both panels whenever the model marks the project as a dev project. Subclasses override
 * only the title and the panel factory.
 */
package com.calnolio.adam.client.sections.develop;

import com.calnolio.adam.client.sections.project.ProjectPanel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

import static ln.base_data.i18n.UIText.DE;

public class FeatureProjectDPSection extends NonScrollingDPSection {
    
    public static final int DESCRIPTION_TAB_INDEX = 4;

    private ProjectPanel projectPanel;
    private FormPanel generalPanel;
    
    private PanelLabel headerLabel = new PanelLabel();
    private PanelLabel statusLabel = new PanelLabel();
    
    /**
     * buildLayout runs inside this constructor and calls createProjectPanel before any subclass
     * field is initialized, so overrides must not rely on subclass instance state.
     */
    public FeatureProjectDPSection() {
        buildLayout();
    }
    
    @Override
    public Class getDPSectionModelClass() {
        return DefaultDPSectionModel.class;
    }
    
    @Override
    public void setUsableComponents(boolean usable) {
        // The model must hold a non-null Boolean under "isDevProject", because the value is
        // unboxed below.
        Boolean isDevProject = (Boolean) model.get("isDevProject");
        // The panels are editable only when the section is usable and the project is not a dev
        // project. For example, isDevProject true keeps them locked even when usable is true.
        generalPanel.setUsable(!isDevProject && usable);
		projectPanel.setUsable(!isDevProject && usable);
    }
    
    @Override
    public void initDPSection() {
        // Binds the panel that was built in the constructor, so initialization depends on the
        // layout already existing.
        projectPanel.initPanel(model);
        statusLabel.setModelAndKey(model, "status");
    }
    
    @NotNull
    @Override
    public Data getTitle() {
        return (Data) DE("Projekt");
    }
    
    @Override
    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[]{
                new TaskableDetailPanelTitleComponent(context, () -> model)};
    }
    
    /**
     * Default factory with the single-argument constructor. The team subclasses return panels that
     * carry team-specific keys.
     */
    protected ProjectPanel createProjectPanel() {
        return new ProjectPanel(1);
    }

    private void buildLayout() {
        headerLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        
        generalPanel = new FormPanel(DE("Allgemein"), true);
        generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
        generalPanel.add(0, 0, LNLabel.createCaption(DE("Status:")), FormPanel.LABEL_WEST);
        generalPanel.add(1, 0, statusLabel, FormPanel.HORIZONTAL_FILL);
        
        // Team subclasses decide the panel here. initGUI builds its widgets before the panel is
        // added to the layout.
        projectPanel = createProjectPanel();
		projectPanel.initGUI();
        
        VerticalFormFlowLayout dpLayout = VerticalFormFlowLayout.createEmbeddedDefault(this);
        dpLayout.addRow(generalPanel);
        // The project panel takes the remaining height, and the general panel keeps its natural
        // size.
        dpLayout.addFillableRow(projectPanel);
    }
    
}
