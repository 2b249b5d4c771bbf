/*
 * Detail-panel section for a chapter topic node that adds table-of-contents settings to the
 * inherited help-ID, type, name and status rows. initDPSection binds the checkbox to
 * "createChapterTOC" and the depth field to "depthForTOCs". It binds both radio buttons to the one
 * key "tocRadioButton", each carrying its own LevelCountType value. activate registers the
 * inherited propertyChangeListener for the checkbox and radio keys, and deactivate removes it.
 * updateShownComponents derives visibility and enabled state from the model values.
 * createGeneralPanel nests the TOC controls and the help-ID controls in their own inner forms
 * inside the general panel.
 */
package com.calnolio.summa.client.sections.publishing;

import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelRadioButtonModel;
import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.shared.SummaKeys;

import javax.swing.ButtonGroup;

import ln.base_data.i18n.UIText;

public class ChapterTopicNodeDPSection extends AbstractTopicNodeDPSection {
    private LNLabel tocCaptionLabel = LNLabel.createCaption(UIText.DE("Inhaltsverzeichnis:"));
    private LNLabel unlimitedLabel = new LNLabel(UIText.DE("Unbegrenzt"));
    
    /**
     * Its model value decides whether any of the radio buttons, the "Unbegrenzt" label or the
     * depth field are shown.
     */
    private PanelCheckBox createTocCheckBox = new PanelCheckBox(UIText.DE("Inhaltsverzeichnis aus Abschnitten erstellen"));
    private LNRadioButton unlimitedRadioButton = new LNRadioButton();
    private LNRadioButton limitedRadioButton = new LNRadioButton();
    /**
     * Holds the TOC depth; updateShownComponents enables it only while the LIMITED radio button is
     * chosen.
     */
    private PanelStringField depthField = new PanelStringField();
    
    @Override
    public void initDPSection() {
        super.initDPSection();
        
        // Bindings need the section model, so they are made here after super.initDPSection rather
        // than in field initialisers.
        createTocCheckBox.setModelAndKey(getDPSectionModel(), "createChapterTOC");
        depthField.setModelAndKey(getDPSectionModel(), "depthForTOCs");
        
        // Both radio models write to the same key "tocRadioButton", each with its own constant.
        // The key's value therefore tells which button is selected, UNLIMITED or LIMITED.
        unlimitedRadioButton.setModel(new PanelRadioButtonModel(
                model, "tocRadioButton",
                SummaKeys.DPSectionParams.TOCDPSection.LevelCountType.UNLIMITED));
        limitedRadioButton.setModel(new PanelRadioButtonModel(
                model, "tocRadioButton", 
                SummaKeys.DPSectionParams.TOCDPSection.LevelCountType.LIMITED));
        
        // The Swing ButtonGroup makes selecting one button deselect the other in the view.
        ButtonGroup group = new ButtonGroup();
        group.add(unlimitedRadioButton);
        group.add(limitedRadioButton);
    }
    
    @Override
    public void activate() {
        // Listeners are added before super.activate and removed after super.deactivate, so the two
        // methods undo each other in reverse order.
        model.getPropertyChangeFacade().addPropertyChangeListener("createChapterTOC", propertyChangeListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("tocRadioButton", propertyChangeListener);
        
        super.activate();
    }
    
    @Override
    public void deactivate() {
        super.deactivate();
        model.getPropertyChangeFacade().removePropertyChangeListener("createChapterTOC", propertyChangeListener);
        model.getPropertyChangeFacade().removePropertyChangeListener("tocRadioButton", propertyChangeListener);
    }
    
    @Override
    protected void updateShownComponents() {
        // The value is cast and unboxed, so "setHelpID" must hold a Boolean; null would throw on
        // unboxing.
        helpIDStringField.setVisible((Boolean) getDPSectionModel().get("setHelpID"));
        // The same unboxing rule holds for "createChapterTOC".
        boolean createTOC = (Boolean) getDPSectionModel().get("createChapterTOC");
        
        unlimitedRadioButton.setVisible(createTOC);
        limitedRadioButton.setVisible(createTOC);
        unlimitedLabel.setVisible(createTOC);
        depthField.setVisible(createTOC);
        // With createTOC true and UNLIMITED chosen, the depth field is visible but disabled. A
        // null "tocRadioButton" value would throw here.
        depthField.setEnabled(model.get("tocRadioButton").equals(SummaKeys.DPSectionParams.TOCDPSection.LevelCountType.LIMITED));
    }
    
    @Override
    protected FormPanel createGeneralPanel() {
        FormPanel fp = new FormPanel(UIText.DE("Allgemein"), true);
        
        InnerFormPanel fpTOC = new InnerFormPanel();
        FormLayout flTOC = FormLayout.createEmbeddedDefault(fpTOC);
            // The checkbox spans both columns of row 0; rows 1 and 2 put a radio button in column
            // 0 and its label or depth field in column 1.
            flTOC.add(0, 0, 2, 1, createTocCheckBox);
            flTOC.add(0, 1, unlimitedRadioButton);
            flTOC.add(1, 1, unlimitedLabel);
            flTOC.add(0, 2, limitedRadioButton);
            flTOC.add(1, 2, depthField);
            
            flTOC.setVerticalGapBefore(unlimitedRadioButton, FormGap.MINOR_GAP);
            flTOC.setVerticalGapBefore(limitedRadioButton, FormGap.MINOR_GAP);
            
            // Set on this inner layout because its components are the ones updateShownComponents
            // hides and shows.
            flTOC.setHideMode(FormLayout.HideMode.REMOVE_NOTHING);
        
        
        InnerFormPanel fpHelp = new InnerFormPanel();
        FormLayout flHelp = FormLayout.createEmbeddedDefault(fpHelp);
            flHelp.add(0, 0, helpIDCheckBox);
            flHelp.add(1, 0, helpIDStringField);
            
            // Same hide mode for the help-ID row, whose string field is toggled by "setHelpID".
            flHelp.setHideMode(FormLayout.HideMode.REMOVE_NOTHING);
        
        
        
        FormLayout fl = FormLayout.createDefault(fp);
            fl.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormAlignment.LABEL_WEST);
            fl.add(1, 0, 4, 1, panelTypeLabel, FormLayout.HORIZONTAL_FILL);
            
            fl.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormAlignment.LABEL_WEST);
            fl.add(1, 1, 4, 1, nameLabel, FormLayout.HORIZONTAL_FILL);
            
            fl.add(0, 2, LNLabel.createCaption(UIText.DE("HelpID:")), FormAlignment.LABEL_WEST);
            fl.add(1, 2, fpHelp);
            
            fl.add(0, 3, tocCaptionLabel, FormAlignment.LABEL_WEST);
            // The TOC block spans two columns and three rows (3 to 5), which is why the status row
            // starts at row 6.
            fl.add(1, 3, 2, 3, fpTOC);
            
            fl.add(0, 6, LNLabel.createCaption(UIText.DE("Status:")), FormAlignment.LABEL_WEST);
            fl.add(1, 6, stateSelectionField, FormLayout.HORIZONTAL_FILL);
            fl.add(2, 6, lastUpdateLabel);
            
            // Column 2, holding lastUpdateLabel in the status row, takes any spare width.
            fl.addColumnToFillIfSpaceAvailable(2);
            
        // "ChapterGeneralPanel" is the key under which the panel's toggling is enabled.
        fp.enableToggling("ChapterGeneralPanel");
        
        return fp;
    }
}
