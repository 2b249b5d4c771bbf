/*
 * Builds a detail-panel tab that shows a period dimension's attribute list above a form of month,
 * quarter and year name-format fields bound to the model keys "monthFormat", "quarterFormat" and
 * "yearFormat". initDPSection binds the widgets and creates the read-only help editor, and it must
 * run before initUI, because buildFormPanel places that editor in the form. While the tab is
 * active, a model listener shows the quarter and year rows according to the aggregation flags and
 * shows the whole form only when the attribute list holds the reserved name attribute. The help
 * paragraph's link opens online help for the model's dimension type.
 */
package com.calnolio.summa.client.sections.biintegration;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.doc.MediaDocumentSourceHyperlinkHandler;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.EmbeddedHTMLEditor;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.help.HelpManager;
import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.sarah.shared.datamodel.attribute.ReservedAttribute;
import com.calnolio.summa.shared.biintegration.DimensionAttributeContainer;
import com.calnolio.summa.shared.biintegration.DimensionType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

/**
 * DetailPanelTab for period attribute
 */
public class PeriodAttributeDPSectionTab extends DPSectionTab {

    /**
     * Content ID carried by the single link in the help paragraph; handleHyperlink only reacts to
     * this ID.
     */
    private static final String hyperlinkKey = "__HYPERLINK__";
    
    /**
     * Assigned in initDPSection; every later method reads it, so none of them may run before that.
     */
    private DPSectionModel sectionModel;
    /**
     * Shared with the list editor model and retargeted by updateDimensionType whenever the tab is
     * initialised or activated.
     */
    private final DimensionAttributeTreeSelectionField attributeSelectionField = new DimensionAttributeTreeSelectionField();
    private final ListEditor attributeListEditor = new ListEditor();

    private final LNLabel formatLabel = LNLabel.createCaption(UIText.DE("Formatierung der Elementnamen:"));
    private final LNLabel monthLabel = LNLabel.createCaption(UIText.DE("Monate:"));
    private final LNLabel quarterLabel = LNLabel.createCaption(UIText.DE("Quartale:"));
    private final LNLabel yearLabel = LNLabel.createCaption(UIText.DE("Jahre:"));
    private final PanelStringField monthFormatField = new PanelStringField();
    private final PanelStringField quarterFormatField = new PanelStringField();
    private final PanelStringField yearFormatField = new PanelStringField();
    /**
     * Created by buildFormPanel and hidden or shown as a whole by updateFormVisibility.
     */
    private InnerFormPanel formPanel;
 
    /**
     * Holds the help paragraph and its link handler; localeChanged replaces the document with a
     * newly built one.
     */
    private final SimpleMediaDocumentSource mediaDocumentSource = new SimpleMediaDocumentSource();
    private EmbeddedHTMLEditor htmlEditor;

    /**
     * Added in activate and removed in deactivate, so model changes only update visibility while
     * the tab is shown; property names other than the three checked are ignored.
     */
    private final PropertyChangeListener propertyListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            if (event.getPropertyName().equals("aggregationQuarter")) {
                updateQuarterVisibility();
            } else if (event.getPropertyName().equals("aggregationYear")) {
                updateYearVisibility();
            } else if (event.getPropertyName().equals("attributeList")) {
                updateFormVisibility();
            }
        }
    };

    public PeriodAttributeDPSectionTab() {
        super(UIName.DE("Attribute"));
    }

    @Override
    protected void initDPSection(DPSection dpSection) {
        this.sectionModel = dpSection.getDPSectionModel();
        this.attributeListEditor.setModel(new DimensionAttributeListEditorModel(sectionModel, attributeSelectionField, false));
        this.attributeSelectionField.initSelectionField();

        monthFormatField.setModelAndKey(sectionModel, "monthFormat");
        quarterFormatField.setModelAndKey(sectionModel, "quarterFormat");
        yearFormatField.setModelAndKey(sectionModel, "yearFormat");

        // Sets the selection field's dimension type once at setup; activate repeats this with the
        // model's current value.
        updateDimensionType();
        initHyperlinkEditor();
    }

    @Override
    protected void activate() {
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener(propertyListener);
        // Changes made while the tab was inactive were not heard by the listener, so all
        // visibility states are recomputed from the model here.
        updateFormVisibility();
        updateQuarterVisibility();
        updateYearVisibility();
        updateDimensionType();
    }

    @Override
    protected void deactivate() {
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener(propertyListener);
    }

    @Override
    protected void initUI() {
        buildFormPanel();

        // The attribute list takes the first row and the format form the second, filling both
        // directions.
        getContentPanelLayout().add(0, 0, attributeListEditor);
        getContentPanelLayout().add(0, 1, formPanel, FormPanel.BOTH_FILL);
        getContentPanelLayout().setColumnToCrunchIfNecessary(0, 20);
        getContentPanelLayout().addColumnToFillIfSpaceAvailable(0);
    }


    @Override
    public void localeChanged() {
        // The help document is rebuilt before the superclass handles the locale change, replacing
        // the one made in initHyperlinkEditor.
        mediaDocumentSource.setMediaDocument(createHelpDocument());
        super.localeChanged();
    }
    
    private void initHyperlinkEditor() {
       
        mediaDocumentSource.setHyperlinkHandler(new MediaDocumentSourceHyperlinkHandler() {
            @Override
            public boolean isHyperlinkNavigationAvailable() {
                return true;
            }

            @Override
            public void handleHyperlink(UIContext context, String contentID) {
                // Any other content ID is ignored; for this one the help ID comes from the model's
                // "dimensionType" value at click time.
                if (hyperlinkKey.equals(contentID)) {
                    HelpManager.getInstance().showHelp(context, 
                            ((DimensionType) sectionModel.get("dimensionType")).createHelpID());
                }
            }
        });
        // The handler is installed before the document is set, and the editor below is built on
        // this source.
        mediaDocumentSource.setMediaDocument(createHelpDocument());

        htmlEditor = new EmbeddedHTMLEditor(sectionModel.getContext(), mediaDocumentSource, new ReadOnlyHTMLEditorConfig());
    }
    
    /**
     * Replaces "%1" with the link text, then the tokenizer turns the <hyperlink> part into the
     * link carrying hyperlinkKey, giving a one-paragraph document.
     */
    private static MediaDocument createHelpDocument() {
        UIText hyperlinkText = UIText.DE("Online-Hilfe");
        UIText formattedText = (UIText) UIText.textDE("Nähere Informationen zu der Formatierung der Elementnamen finden Sie in der " +
              "<hyperlink>%1</hyperlink>.").param("%1", hyperlinkText).build();
        
        final HyperlinkContent hyperlinkContent = new HyperlinkContent(hyperlinkText, hyperlinkKey, hyperlinkText);
        PhraseTokenizer tokenizer = new PhraseTokenizer(formattedText, new HyperlinkContent[]{hyperlinkContent});
        
        MediaDocument mediaDocument = new MediaDocument();
        mediaDocument.addBlock(tokenizer.createParagraphBlock());
        return mediaDocument;
    }


    private void buildFormPanel() {
        formPanel = new InnerFormPanel();

        // The caption sits in the first cell, the month, quarter and year label/field pairs stack
        // in the next two columns, and the help editor spans all three columns underneath.
        FormLayout layout = FormLayout.createEmbeddedDefault(formPanel);
        layout.add(0, 0, formatLabel);
        layout.add(1, 0, monthLabel);
        layout.add(2, 0, monthFormatField);
        layout.add(1, 1, quarterLabel);
        layout.add(2, 1, quarterFormatField);
        layout.add(1, 2, yearLabel);
        layout.add(2, 2, yearFormatField);
        layout.add(0, 3, 3, 1, htmlEditor, FormLayout.HORIZONTAL_FILL);
    }

    @SuppressWarnings("unchecked")
    private List<DimensionAttributeContainer> getAttributeList() {
        // Raw cast that relies on the model storing a list of DimensionAttributeContainer under
        // "attributeList".
        return (List) sectionModel.get("attributeList");
    }

    private void updateDimensionType() {
        attributeSelectionField.setDimensionType((DimensionType) sectionModel.get("dimensionType"));
    }

    private void updateQuarterVisibility() {
        // Unboxing requires the model to hold a non-null Boolean under "aggregationQuarter"; the
        // label and field are toggled together.
        boolean isVisible = (Boolean) sectionModel.get("aggregationQuarter");
        quarterFormatField.setVisible(isVisible);
        quarterLabel.setVisible(isVisible);
    }

    private void updateYearVisibility() {
        // Same rule as the quarter row, driven by "aggregationYear".
        boolean isVisible = (Boolean) sectionModel.get("aggregationYear");
        yearFormatField.setVisible(isVisible);
        yearLabel.setVisible(isVisible);
    }

    /**
     * The form is visible only if some attribute's key equals the reserved NAME key; an empty
     * list, or one holding only other attributes, hides it.
     */
    private void updateFormVisibility() {
        boolean isVisible = false;
        for (DimensionAttributeContainer attribute : getAttributeList()) {
            if (Util.equals(ReservedAttribute.NAME.getKey(), attribute.getKey())) {
                isVisible = true;
            }
        }

        formPanel.setVisible(isVisible);
    }
}
