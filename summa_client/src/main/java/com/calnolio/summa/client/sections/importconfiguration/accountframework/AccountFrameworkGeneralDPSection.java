/*
 * Shows the general detail section of an account framework: type, name, a status line, the first
 * and last index of the value range, and a tab area with a number range tab and a description tab.
 * One listener keeps the two index fields and the model keys `keyFirstRangeIndex` and
 * `keyLastRangeIndex` in step in both directions. A user edit that shrinks the range past the
 * first index of the smallest or largest range container asks for confirmation, then prunes child
 * ranges from the assigned and not-assigned trees. `initDPSection` must run before `activate` or
 * `deactivate`, since the tab manager is created during layout.
 */
package com.calnolio.summa.client.sections.importconfiguration.accountframework;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNTextArea;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.summa.shared.container.accountframework.NumberRangeContainer;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AccountFrameworkGeneralDPSection extends NonScrollingDPSection implements Usable.Callback {

    /**
     * `this` is the `Usable.Callback`, so `shouldSetUsable` decides per component whether enabling
     * applies.
     */
    private final FormPanel formPanel = new FormPanel(UIText.DE("Allgemein"), true, this);

    private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);

    private final FormattedNumberField firstIndexField = new FormattedNumberField();
    private final FormattedNumberField lastIndexField = new FormattedNumberField();

    private final StatusTextArea statusArea = new StatusTextArea();
    private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();

    private DPSectionTabManager tabManager;
    
    @Override
    public Class getDPSectionModelClass() {
        return AccountFrameworkDPSectionModel.class;
    }
    
    @Override
    public void initDPSection() {
        // The type label is bound to two model keys, `key_type` and `oid`.
        typeLabel.setModelAndKey(model, "key_type", "oid");
        nameField.setModelAndKey(model, "name");

        // `rangeListener` is registered both on model keys and on the fields' "value" property and
        // tells them apart by property name and source.
        model.getPropertyChangeFacade().addPropertyChangeListener("keyFirstRangeIndex", rangeListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("keyLastRangeIndex", rangeListener);
        model.getPropertyChangeFacade().addPropertyChangeListener(AccountFrameworkDPSectionModel.STATUS, statusListener);

        firstIndexField.addPropertyChangeListener("value", rangeListener);
        lastIndexField.addPropertyChangeListener("value", rangeListener);

        // The last index is set before the first. If setting a field fires a value event, the
        // first field's comparison with `lastIndexField` then sees the loaded value.
        lastIndexField.setFormattedNumber((FormattedNumber) model.get("keyLastRangeIndex"));
        firstIndexField.setFormattedNumber((FormattedNumber) model.get("keyFirstRangeIndex"));


        // `buildLayout` creates `tabManager`, so the tab manager's own initialisation has to
        // follow it.
        buildLayout();
        updateStatus();

        tabManager.initDPSection(this);
    }

    @Override
    public void setUsableComponents(boolean active) {
        super.setUsableComponents(active);
        formPanel.setUsable(active);
        if (tabManager != null) { // the tab manager is only created in initDPSection()
            tabManager.setUsable(active);
        }
    }

    @NotNull
    @Override
    public Data getTitle() {
        // A `Data` name is returned as is, a null name gives `Text.NIL`, and any other object is
        // shown through `toString`.
        Object o = model.get("name");
        if (o instanceof Data) return (Data) o;
        if (o == null) return Text.NIL;
        return Text.valueOf(o.toString());
    }

    @Nullable
    @Override
    public HelpID getHelpID() {
        return HelpID.create("AccountFrameworkSection");
    }


    @Override
    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[] {new ChangeEventDetailPanelTitleComponent(context)};
    }

    @Override
    public void activate() {
        tabManager.activate();
    }

    @Override
    public void deactivate() {
        tabManager.deactivate();
    }

    @Override
    public boolean shouldSetUsable(Usable usable, boolean enabled) {
        // The status area is kept unusable whatever the requested state; every other component
        // follows `enabled`.
        return usable == statusArea ? false : enabled;
    }

    private void buildLayout() {
        // Range values are non-negative; the upper bound is `Long.MAX_VALUE` converted to a
        // double.
        firstIndexField.setMinValue(0.);
        lastIndexField.setMinValue(0.);

        firstIndexField.setMaxValue((double) Long.MAX_VALUE);
        lastIndexField.setMaxValue((double) Long.MAX_VALUE);

        formPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
        formPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormPanel.LABEL_WEST);
        formPanel.add(1, 0, typeLabel, FormPanel.HORIZONTAL_FILL);
        formPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormAlignment.LABEL_WEST);
        formPanel.add(1, 1, nameField, FormAlignment.HORIZONTAL_FILL);
        formPanel.add(0, 2, LNLabel.createCaption(UIText.DE("Status:")), FormAlignment.LABEL_WEST);
        formPanel.add(1, 2, statusArea, FormAlignment.HORIZONTAL_FILL);
        formPanel.add(0, 3, LNLabel.createCaption(UIText.DE("Wertebereich:")), FormAlignment.LABEL_WEST);

        InnerFormPanel innerPanel = new InnerFormPanel();
        HorizontalFormFlowLayout layout = HorizontalFormFlowLayout.createEmbeddedDefault(innerPanel);
        layout.addColumn(firstIndexField);
        layout.addColumn(new LNLabel(UIText.DE("bis")), FormAlignment.LABEL_WEST);
        layout.addColumn(lastIndexField, FormAlignment.EAST);
        formPanel.add(1, 3, innerPanel);

        // Spare width and height go to the name field.
        formPanel.addColToFillIfSpaceAvailable(nameField);
        formPanel.addRowToFillIfSpaceAvailable(nameField);

        // The tab manager is created here; `activate`, `deactivate` and `initDPSection` rely on it
        // afterwards.
        tabManager = createTabManager();
        tabManager.initUI();

        formPanel.enableToggling("AccountFrameworkDPSectionGeneralPanel");
        formPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);

        VerticalFormFlowLayout vLayout = VerticalFormFlowLayout.createForDetailPanel(this);
        vLayout.addRow(formPanel);
        vLayout.addRow(tabManager.getUIComponent());

        vLayout.setCrunchableRow(tabManager.getUIComponent(), 30);
    }



    /**
     * Depth first, a subtree is pruned before its root is tested. Children with a negative first
     * index are never detached. With `start` true and `newRange` 10, a child starting at 5 is
     * detached, while children starting at 12 or at -1 stay. Children are visited from last to
     * first, so detaching one cannot shift the index of a child not yet visited.
     */
    private void removeRangesOutside(NumberRangeContainer container, long newRange, boolean start) {
        for (int i = container.getChildCount()-1; i >= 0; i--) {
            NumberRangeContainer child = container.getChild(i);
            removeRangesOutside(child, newRange, start);
            if (child.getFirstRangeIndex() >= 0 && ((start && child.getFirstRangeIndex() < newRange) || (!start && child.getFirstRangeIndex() > newRange)))
                child.setParent(null);
        }
    }

    private static class StatusTextArea extends LNTextArea {

        /**
         * Kept so `localeChanged` can render the same status again in the new locale.
         */
        private UITextBlock currentStatus = UITextBlock.NIL;

        public StatusTextArea() {
            setFont(LookAndFeel.FONT_STANDARD_BOLD);
            setOpaque(false);
            setBorder(null);
            setRequestFocusEnabled(false);
        }

        /**
         * A NIL status means no problem: a fixed message is shown in black. Any other status is
         * shown as given, in red.
         */
        public void setText(@NotNull UITextBlock text) {
            if (text.isNIL()) {
                setForeground(Color.BLACK);
                currentStatus = UITextBlock.DE("Alle Nummernkreise sind korrekt zugeordnet.");
            } else {
                setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
                currentStatus = text;
            }
            super.setText(DisplayDataFormatContextManager.toDisplayString(currentStatus));
        }

        @Override
        public void localeChanged() {
            super.setText(DisplayDataFormatContextManager.toDisplayString(currentStatus));
            super.localeChanged();
        }

    }

    /**
     * Returns whether the new index may be written to the model. A shrink is detected against the
     * container's first index. For example, with `smallest` true and a container starting at 5, a
     * new first index of 10 asks the user. On yes, both range trees are pruned and change events
     * are fired. On no, the field gets its old value back and false is returned. A null container,
     * or a change that does not cut it, proceeds without asking.
     */
    private boolean confirmRangeShrink(PropertyChangeEvent event, NumberRangeContainer container, FormattedNumberField field, boolean smallest) {
        long newIndex = ((Number) event.getNewValue()).longValue();

        if (container != null && ((smallest && container.getFirstRangeIndex() < newIndex) || (!smallest && container.getFirstRangeIndex() > newIndex))) {
            boolean toDelete = LNOptionPane.showYesNoDialog(AccountFrameworkGeneralDPSection.this, UIText.DE("Verkleinern des Wertebereiches"), UITextBlock.DE("Sie haben den Wertebereich verkleinert. Nummernkeise außerhalb des neuen Wertebereichs werden gelöscht.\nMöchten Sie fortfahren?"));
            if (toDelete) {
                removeRangesOutside((NumberRangeContainer) model.get("keyAssignedNumberRanges"), newIndex, smallest);
                removeRangesOutside((NumberRangeContainer) model.get("keyNotAssignedNumberRanges"), newIndex, smallest);
                model.firePropertyChange("keyAssignedNumberRanges");
                model.firePropertyChange("keyNotAssignedNumberRanges");
            } else {
                field.setFormattedNumber((FormattedNumber) event.getOldValue());
            }
            return toDelete;
        } else {
            return true;
        }
    }


    private DPSectionTabManager createTabManager() {
        // The number range tab is the main tab; the description tab edits
        // `descriptionMediaDocument` and uses `name`.
        return new DPSectionTabManager(new NumberRangeDPSectionTab(), new DPSectionTab[] {new DescriptionDPSectionTab("descriptionMediaDocument", "name")});
    }


    private void updateStatus() {
        // The cast expects `keyStatus` to hold a `UITextBlock`, which `loadData` sets to NIL.
        statusArea.setText((UITextBlock) model.get("keyStatus"));
    }

    private final PropertyChangeListener statusListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            updateStatus();
        }
    };

    private final PropertyChangeListener rangeListener = new PropertyChangeListener() {
        // While true, a field value change counts as a user edit and goes through
        // `confirmRangeShrink`. It is set false only while model values are copied into the
        // fields, so those copies never prompt.
        private boolean ignoreChanges = true;

        @Override
        public void propertyChange(PropertyChangeEvent event) {

            if (event.getPropertyName().equals("keyFirstRangeIndex")) {
                ignoreChanges = false;
                // Copies a model change into the field without a confirmation dialog.
                firstIndexField.setFormattedNumber((FormattedNumber) event.getNewValue());
                ignoreChanges = true;
            } else if (event.getPropertyName().equals("keyLastRangeIndex")) {
                ignoreChanges = false;
                lastIndexField.setFormattedNumber((FormattedNumber) event.getNewValue());
                ignoreChanges = true;
            } else if (event.getPropertyName().equals("value")) {
                if (event.getSource() == firstIndexField) {
                    boolean proceed = true;
                    if (ignoreChanges) {
                        proceed = confirmRangeShrink(event, (NumberRangeContainer) model.get(AccountFrameworkDPSectionModel.SMALLEST_INDEX), firstIndexField, true);
                    }

                    if (proceed) {
                        // Keeps first no greater than last. For example, with last at 100 and a
                        // new first of 150, both keys become 150. The model change then reaches
                        // the last field through the branch above, without a prompt.
                        model.set("keyFirstRangeIndex", event.getNewValue());
                        if (((Number) event.getNewValue()).longValue() > lastIndexField.getFormattedNumber().longValue()) {
                            model.set("keyLastRangeIndex", event.getNewValue());
                        }
                    }
                } else if (event.getSource() == lastIndexField) {
                    boolean proceed = true;
                    if (ignoreChanges) {
                        proceed = confirmRangeShrink(event, (NumberRangeContainer) model.get(AccountFrameworkDPSectionModel.LARGEST_INDEX), lastIndexField, false);
                    }

                    if (proceed) {
                        model.set("keyLastRangeIndex", event.getNewValue());
                        // The same rule from the other side: with first at 20 and a new last of
                        // 10, both keys become 10.
                        if (((Number) event.getNewValue()).longValue() < firstIndexField.getFormattedNumber().longValue()) {
                            model.set("keyFirstRangeIndex", event.getNewValue());
                        }
                    }
                }
            }
        }
    };

}
