/*
 * Content tab of an image node's detail section that shows caption settings, the image size, an
 * edit link and a preview. The preview comes from the section model keys "keyImageContainer" and
 * "keyImageParts". initDPSection stores the section's context and model, registers one listener
 * for those keys and "keyImageCaptionType", binds the caption widgets and draws the initial state.
 * Changes to either image key redraw the preview, and the size label is refreshed only when the
 * container key changed. editImage opens ImageEditDialog and writes an accepted result back under
 * the same two keys. shouldSetUsable keeps the preview editor and its scroll pane unusable.
 */
package com.calnolio.summa.client.sections.publishing;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.doc.embedded.MediaDocumentImagePart;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.draw.DrawEditor;
import com.calnolio.lisa.widgets.draw.DrawModel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.shared.publishing.ImageCaptionType;
import com.calnolio.user.shared.misc.ImageContainer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

public class ImageNodeContentDPSectionTab extends DPSectionTab implements Usable.Callback {
    private final LNLabel sizeLabel = LNLabel.createMessageLabel(UIText.NIL);
    private final LNHyperlink editLink = new LNHyperlink(UIText.DE("Bearbeiten"));
    /**
     * Used only as a preview surface; shouldSetUsable never lets it become usable.
     */
    private final DrawEditor drawEditor = new DrawEditor();
    private final InnerFormPanel previewPanel = new InnerFormPanel();
    private final LNScrollPane previewScroll = LNScrollPane.createForInnerFormPanel(previewPanel);
    private final ListSelectionField captionTypeField = new ListSelectionField();
    private final PanelStringField individualCaptionField = new PanelStringField();
    
    /**
     * Null until initDPSection runs; editImage uses it to open the dialog.
     */
    private UIContext context;
    /**
     * Also null until initDPSection; updateImage, updateCaptionFieldVisibility and editImage all
     * read from it, so they need initDPSection first.
     */
    private DPSectionModel sectionModel;
    /**
     * Incremented by updateImage and compared in the queued task. Only equality is checked, so
     * integer wrap-around does not matter.
     */
    private int partsUpdateCount;
    
    
    /**
     * One listener serves all three keys registered in initDPSection and dispatches on the
     * property name.
     */
    private final PropertyChangeListener propertyListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            if (event.getPropertyName().equals("keyImageContainer") ||
                    event.getPropertyName().equals("keyImageParts")) {
                // Only a container change passes true. A parts-only change redraws the preview but
                // keeps the size text.
                updateImage(event.getPropertyName().equals("keyImageContainer"));
            } else if (event.getPropertyName().equals("keyImageCaptionType")) {
                updateCaptionFieldVisibility();
            }
        }
    };
    
    
    private final ActionListener editActionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent event) {
            editImage();
        }
    };
    
    
    public ImageNodeContentDPSectionTab() {
        super(UIName.DE("Inhalt"));
        // The tab acts as its own usable callback, so shouldSetUsable below filters each
        // component.
        setUsableCallback(this);
    }
    
    
    @Override
    public boolean shouldSetUsable(Usable usable, boolean usable_) {
        // Returns true only when enabling and the component is neither the editor nor the preview
        // scroll pane. When the tab is enabled, the caption field becomes usable and the preview
        // stays unusable; when it is disabled, every component gets false.
        return usable != drawEditor && usable != previewScroll && usable_;
    }
    
    protected void initDPSection(DPSection section) {
        this.context = section.getDetailPanelContext();
        this.sectionModel = section.getDPSectionModel();
        // Listeners are registered before the widgets are bound; the calls at the end draw the
        // initial state directly, without waiting for an event.
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener(
                "keyImageContainer", propertyListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener(
                "keyImageParts", propertyListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener(
                "keyImageCaptionType", propertyListener);
        
        PanelComboBoxModel captionTypeModel = new PanelComboBoxModel(
                sectionModel, "keyImageCaptionType");
        // The combo offers every ImageCaptionType constant.
        captionTypeModel.setItemList(ImageCaptionType.values());
        captionTypeField.setModel(captionTypeModel);
        individualCaptionField.setModelAndKey(sectionModel, "keyIndividualImageCaption");
        updateCaptionFieldVisibility();
        // True so that the size label is filled on the first draw.
        updateImage(true);
    }
    
    
    /**
     * Only the caption combo needs activating here; the other widgets are bound without it.
     */
    protected void activate() {
        captionTypeField.activate();
    }
    
    protected void deactivate() {
        captionTypeField.deactivate();
    }
    
    protected void initUI() {
        InnerFormPanel captionPanel = new InnerFormPanel();
        FormLayout fl = FormLayout.createEmbeddedDefault(captionPanel);
            fl.add(0, 0, captionTypeField);
            fl.add(1, 0, individualCaptionField, FormAlignment.HORIZONTAL_FILL);
            fl.addColumnToFillIfSpaceAvailable(1);
            fl.setColumnToCrunchIfNecessary(1, 50);
            // REMOVE_NOTHING is set because updateCaptionFieldVisibility hides and shows the
            // individual caption field in this layout.
            fl.setHideMode(FormLayout.HideMode.REMOVE_NOTHING);
        
        // The panel does not track the viewport width, so the scroll pane can scroll horizontally
        // instead of fitting a wide image into the view.
        previewPanel.setScrollableTracksViewPortWidth(false);
        fl = FormLayout.createEmbeddedDefault(previewPanel);
            fl.add(0, 0, drawEditor, FormAlignment.BOTH_FILL);
            fl.addColumnToFillIfSpaceAvailable(0);
            fl.addRowToFillIfSpaceAvailable(0);
        
        getFormLayout().add(0, 0, LNLabel.createCaption(UIText.DE("Bildunterschrift:")), FormAlignment.LABEL_WEST);
        getFormLayout().add(1, 0, captionPanel, FormAlignment.HORIZONTAL_FILL);
        getFormLayout().add(0, 1, LNLabel.createCaption(UIText.DE("Größe:")), FormAlignment.LABEL_WEST);
        getFormLayout().add(1, 1, sizeLabel, FormAlignment.WEST);
        getFormLayout().add(0, 2, LNLabel.createCaption(UIText.DE("Aktionen:")), FormAlignment.LABEL_WEST);
        getFormLayout().add(1, 2, editLink, FormAlignment.WEST);
        getFormLayout().add(0, 3, LNLabel.createCaption(UIText.DE("Vorschau:")), FormAlignment.NORTHWEST);
        getFormLayout().add(1, 3, previewScroll, FormAlignment.NORTHWEST);
        getFormLayout().addColumnToFillIfSpaceAvailable(1);
        // Row 3, the preview, takes the spare vertical space.
        getFormLayout().addRowToFillIfSpaceAvailable(3);
        
        editLink.addActionListener(editActionListener);
    }
    
    
    private void updateImage(boolean dimensionsChanged) {
        // The container is dereferenced without a check, so "keyImageContainer" must hold a value
        // before any redraw.
        ImageContainer image = (ImageContainer) sectionModel.get("keyImageContainer");
        
        if (dimensionsChanged) {
            sizeLabel.setText(UIText.textDE("%1 x %2 Pixel")
                        .param("%1", image.getWidth())
                        .param("%2", image.getHeight())
                        .build());
        }
        
        DrawModel drawModel = drawEditor.getDrawModel();
        // Clearing first removes drawables from earlier updates before the new background and size
        // are set.
        drawModel.clear();
        drawModel.setBackgroundData(image.getImageData());
        drawModel.setSize(image.getWidth(), image.getHeight());
        
        // The parts are added later on the event thread. They are read from the model when the
        // task runs, not when it is queued. Only the most recently queued task adds them.
        final int updateCount = ++partsUpdateCount;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Two events in a row queue tasks with counts 1 and 2. Task 1 sees 2 and returns,
                // and task 2 adds the parts once.
                if (updateCount != partsUpdateCount) {
                    return;
                }
                for (MediaDocumentImagePart part : (Iterable<MediaDocumentImagePart>)
                        sectionModel.get("keyImageParts")) {
                    drawEditor.getDrawModel().add(part.createDrawable());
                }
            }
        });
        
        // Revalidates the preview panel so that its layout and scroll area follow the new size.
        LNSwingUtilities.validateAndRepaint(previewPanel);
    }
    
    
    private void updateCaptionFieldVisibility() {
        ImageCaptionType captionType = (ImageCaptionType) sectionModel.get(
                "keyImageCaptionType");
        // Visible only for Individual; any other value, including null, hides the field.
        individualCaptionField.setVisible(captionType == ImageCaptionType.Individual);
    }
    
    
    private void editImage() {
        ImageContainer image = (ImageContainer) sectionModel.get("keyImageContainer");
        Iterable<MediaDocumentImagePart> parts = (Iterable<MediaDocumentImagePart>) 
                sectionModel.get("keyImageParts");
        // The dialog starts from the model's current container and parts.
        ImageEditDialog.ImageEditResult result = ImageEditDialog.show(context, image, parts);
        
        // On cancel, nothing is written to the model.
        if (!result.wasDialogCanceled()) {
            sectionModel.set("keyImageContainer", result.getImageContainer());
            sectionModel.set("keyImageParts", result.getImageParts());
        }
    }
}
