/*
 * Detail panel section for a position's properties, built on the folder properties section. It
 * adds a checkbox bound to the model key showExpandedValues and a block of tabs owned by
 * PositionPropertiesTabDelegate. The calls initDPSection, activate, deactivate and
 * setUsableComponents run the superclass first and then pass on to the delegate. initDPSection
 * must come first, because the delegate creates its tab manager there. The nested controller makes
 * the framework open only this section, set up for create mode and a selection callback.
 */
package com.calnolio.summa.client.sections.position.properties;

import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDetailPanelController;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.summa.client.sections.position.PositionUserActions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

/*
 * This detail panel shows the properties of a position.
 */
public class PositionPropertiesDPSection extends FolderPropertiesDPSection {

    private static final String ACCOUNT_TYPE_EDITABLE_PROPERTY = "accountTypeEditable";
    private static final String SHOW_EXPANDED_VALUES_PROPERTY = "showExpandedValues";

    private final PanelCheckBox showExpandedValuesCheckBox =
            new PanelCheckBox(UIText.DE("Werte im aufgeklappten Zustand anzeigen"));

    private final PositionPropertiesTabDelegate tabDelegate = new PositionPropertiesTabDelegate();

    /**
     * Registered in initDPSection for the accountTypeEditable key, so each change to that property
     * re-runs the checkbox visibility update.
     */
    private PropertyChangeListener accountTypeListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            updateExpandedValuesVisibility();
        }
    };


    @Override
    public void activate() {
        super.activate();
        this.tabDelegate.activate();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        this.tabDelegate.deactivate();
    }

    @Override
    public void initDPSection() {
        super.initDPSection();
        // The delegate must be initialized before layoutComponents, because getUIComponent reads
        // the tab manager that initialize creates.
        this.tabDelegate.initialize(this);
        layoutComponents();
        // Binds the checkbox to the model key, so toggling it writes showExpandedValues and model
        // changes update the box.
        this.showExpandedValuesCheckBox.setModelAndKey(this.model, SHOW_EXPANDED_VALUES_PROPERTY);

        model.getPropertyChangeFacade().addPropertyChangeListener(ACCOUNT_TYPE_EDITABLE_PROPERTY, accountTypeListener);
    }

    @Override
    @Nullable
    public HelpID getHelpID() {
        // Chooses a separate help entry while a new position is being created; the cast relies on
        // the model class that getDPSectionModelClass declares.
        return ((FolderPropertiesDPSectionModel) model).isCreating() ?
                HelpID.create("PositionPropertiesDPSection:Create") :
                HelpID.create("PositionPropertiesDPSection");
    }

    @Override
    public Class getDPSectionModelClass() {
        return PositionPropertiesDPSectionModel.class;
    }

    /**
     * Controller used when a position is created: it always shows just this section and passes its
     * create flag and callback into the section model.
     */
    public static class NewPositionDetailPanelController extends AbstractDetailPanelController {

        private final boolean createMode;
        private final PositionUserActions.CreateAndSelectCallback callback;

        public NewPositionDetailPanelController(boolean createMode,
                                                PositionUserActions.CreateAndSelectCallback callback) {
            this.createMode = createMode;
            this.callback = callback;
        }

        /**
         * Returns the same one-element list for any node value.
         */
        public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object nodeValue) {
            return Collections.singletonList(PositionPropertiesDPSection.class);
        }

        /**
         * Both casts require the framework to pass a PositionPropertiesDPSectionModel, which
         * matches the class the section declares.
         */
        @Override
        public void configureDPSectionModel(DPSectionModel model, boolean isActiveSection) {
            // config for creating new elements
            ((PositionPropertiesDPSectionModel) model).setCreating(this.createMode);
            ((PositionPropertiesDPSectionModel) model).setCallback(this.callback);
        }
    }

    @Override
    public void setUsableComponents(boolean usable) {
        super.setUsableComponents(usable);
        // Relies on initDPSection having run, since the delegate forwards the flag to its tab
        // manager.
        this.tabDelegate.setUsable(usable);
    }

    /**
     * Lays out the components within the section.
     */
    private void layoutComponents() {
        // The checkbox goes into row 4 of the general panel, spanning both columns and aligned
        // west.
        this.addToComponentGeneralPanel(0, 4, 2, 1, showExpandedValuesCheckBox, FormPanel.WEST);
        // The tab block is added as its own row below the general panel.
        this.addRowToMainLayout(tabDelegate.getUIComponent());
    }

    private void updateExpandedValuesVisibility() {
        // Sets the checkbox visible on every accountTypeEditable change, whatever the new value.
        showExpandedValuesCheckBox.setVisible(true);
    }
}
