/*
 * Detail panel section that shows and edits one feature node: a general form with type, name,
 * folder, relevance, two issue references, a customer-request flag and text, release, state and
 * three responsible-person selectors, above an HTML description editor. initDPSection binds each
 * widget to the section model by key, registers one property listener, builds the layout and
 * derives the "closed" flag. activate and deactivate then attach and detach the media source and
 * the five selectors, so they rely on initDPSection having run first. The usable flag decides
 * whether the issue references appear as editable fields or as clickable links, and
 * actionPerformed opens the target of a clicked link in a browser.
 */
package com.calnolio.adam.client.sections.develop;

import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lib.platform.PlatformUtil;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.doc.editor.EditableHTMLEditor;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.panelwidgets.PanelPercentageNumberField;
import com.calnolio.lisa.panelwidgets.PanelStringArea;
import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.field.LNFormattedTextField;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.sarah.client.tree.DefaultSarahHTMLEditorConfig;
import com.calnolio.sarah.client.tree.PanelModelSarahMediaDocumentSource;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.summa.client.widgets.SimpleCategorySelectionField;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.net.URL;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

import static ln.base_data.i18n.UIText.DE;

public class FeatureNodeDPSection extends NonScrollingDPSection implements ActionListener {
    
    
    /**
     * Created in initDPSection with the keys "mediaDocument" and "name". It feeds the HTML editor
     * and is activated and deactivated together with the section.
     */
    private PanelModelSarahMediaDocumentSource mediaDocumentSource;
    private EditableHTMLEditor htmlEditor;
    /**
     * Last value passed to setUsableComponents and read by updateVisibility. It stays false until
     * the first call.
     */
    private boolean usable;
    
    private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();
    private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);
    private final PanelLabel folderLabel = new PanelLabel();
    private final PanelPercentageNumberField relevanceField = new PanelPercentageNumberField(0d, 1d);
    
    /**
     * The field and the link are bound to the same "jiraIssue" key and share one grid cell.
     * updateVisibility shows only one of them at a time.
     */
    private final PanelStringField jiraIssueField = new PanelStringField();
    private final LNHyperlink jiraIssueLink = new LNHyperlink();
    private final LNLabel lncoreCaption = LNLabel.createCaption(DE("LNCORE-"));
    
    private final PanelStringField qmetryIssueField = new PanelStringField();
    private final LNHyperlink qmetryIssueLink = new LNHyperlink();
    private final LNLabel testRequirementCaption = LNLabel.createCaption(DE("Test-Requirement:"));
    
    private final PanelCheckBox customerRequestCheckBox = new PanelCheckBox(DE("Kundenwunsch"));
    private final PanelStringArea customerRequestDescriptionArea = new PanelStringArea();
    private final PanelCheckBox whatsNewCheckBox = new PanelCheckBox(DE("What's new?"));
    
    private final LNLabel pdCaption = LNLabel.createCaption(DE("PD:"));
    /**
     * The selector fields are not final because buildLayout creates them from context. They stay
     * null until initDPSection has run.
     */
    private SimpleCategorySelectionField productDesignerSelector;
    private final LNLabel edCaption = LNLabel.createCaption(DE("ED:"));
    private SimpleCategorySelectionField executiveDeveloperSelector;
    private final LNLabel qaCaption = LNLabel.createCaption(DE("QA:"));
    private SimpleCategorySelectionField qualityAssuranceSelector;
    
    
    private final FormPanel generalPanel = new FormPanel(DE("Allgemein"), true);
    private final FormPanel descriptionPanel = new FormPanel(DE("Beschreibung"), true);
    
    private SimpleCategorySelectionField stateSelector;
    private SimpleCategorySelectionField releaseSelector;
    
    @Override
    public void initDPSection() {
        // Binds to "mediaDocument" and uses "name". It must exist before the editor that reads
        // from it is built.
        mediaDocumentSource = new PanelModelSarahMediaDocumentSource("mediaDocument", "name");
        htmlEditor = new EditableHTMLEditor(context, mediaDocumentSource, new DefaultSarahHTMLEditorConfig());
        
        nameField.setModelAndKey(model, "name");
        folderLabel.setModelAndKey(model, "folder");
        typeLabel.setModelAndKey(model, "key_type", "oid");
        
        jiraIssueLink.setModelAndKey(model, "jiraIssue");
        jiraIssueField.setModelAndKey(model, "jiraIssue");
        
        qmetryIssueLink.setModelAndKey(model, "qmetryIssue");
        qmetryIssueField.setModelAndKey(model, "qmetryIssue");
        
        customerRequestCheckBox.setModelAndKey(model, "customerRequest");
        customerRequestDescriptionArea.setModelAndKey(model, "customerRequestDescritpion");
        relevanceField.setModelAndKey(model, "relevance");
        whatsNewCheckBox.setModelAndKey(model, "whatsNewDocumentCreated");
        
        
        // Each registered key routes into propertyListener. A "state" change recomputes the closed
        // flag, and every other key here re-runs updateVisibility.
        model.getPropertyChangeFacade().addPropertyChangeListener("customerRequest",
                propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("ist", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("state", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("jiraIssue",
                propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("qmetryIssue",
                propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("release",
                propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("relevance",
                propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("responsibleExecutiveDeveloper",
                propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("responsibleProductDesigner",
                propertyListener);
        
        // Runs after the field bindings and creates the five selectors, so activate or deactivate
        // called before this point would meet null selectors.
        buildLayout();
        // Derives the initial "closed" value from the state already in the model, because the
        // listener only reacts to later changes.
        updateClosedState();
    }
    
    @Override
    public void activate() {
        // Attaches the media source to the current model and activates the selectors that were
        // built in buildLayout.
        mediaDocumentSource.activate(model);
        stateSelector.activate();
        releaseSelector.activate();
        productDesignerSelector.activate();
        executiveDeveloperSelector.activate();
        qualityAssuranceSelector.activate();
    }
    
    @Override
    public void deactivate() {
        mediaDocumentSource.deactivate(model);
        stateSelector.deactivate();
        releaseSelector.deactivate();
        productDesignerSelector.deactivate();
        executiveDeveloperSelector.deactivate();
        qualityAssuranceSelector.deactivate();
    }
    
    @NotNull
    @Override
    public Data getTitle() {
        // Uses a Data name as is, shows Text.NIL for a missing name, and wraps any other object's
        // toString as Text.
        Object name = model.get("name");
        if (name instanceof Data) {
            return (Data) name;
        } else if (name == null) {
            return (Data) Text.NIL;
        } else {
            return (Data) Text.valueOf(name.toString());
        }
    }
    
    @Override
    public void setUsableComponents(boolean usable) {
        // The flag is kept so that later listener-driven calls to updateVisibility use the same
        // mode.
        this.usable = usable;
        generalPanel.setUsable(usable);
        descriptionPanel.setUsable(usable);
        // The links are enabled only in the non-editable mode, which is the inverse of the panels.
        jiraIssueLink.setUsable(!usable);
        qmetryIssueLink.setUsable(!usable);
        // May override the link state set above, disabling a link whose issue value is empty.
        updateVisibility();
    }
    
    @Override
    public Class getDPSectionModelClass() {
        return DefaultDPSectionModel.class;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Dispatches by object identity, because this one listener is registered on both links.
        if (e.getSource() == jiraIssueLink) {
            // The link's Data text is turned into a display string and appended unchanged to the
            // base address.
            String issue = DisplayDataFormatContextManager.toDisplayString(((LNHyperlink) e.getSource()).getTextAsData());
            try {
                PlatformUtil.getInstance().browseURL(
                        new URL("https://jira.example/browse/LNCORE-" + issue));
            } catch (Exception e1) {
                // Failures from building the URL or opening the browser are logged and not
                // rethrown, so the click handler returns normally.
                Logger.fatal(e1);
            }
        } else if (e.getSource() == qmetryIssueLink) {
            String issue = DisplayDataFormatContextManager.toDisplayString(((LNHyperlink) e.getSource()).getTextAsData());
            try {
                PlatformUtil.getInstance().browseURL(
                        new URL("https://qmetry.example/qmetry/Main.php?do=myrequirement&type=tm&linkRedirect=yes&ReqidVersion="
                                + issue));
            } catch (Exception e1) {
                // Same handling as the first link: the failure is logged and the handler returns.
                Logger.fatal(e1);
            }
        }
    }
    
    @Override
    public DetailPanelTitleComponent[] getTitleComponents() {
        // A new array on each call. The task component gets the model through a supplier, so it
        // reads the section's model when it evaluates the supplier rather than when it is
        // constructed.
        return new DetailPanelTitleComponent[]{
                new TaskableDetailPanelTitleComponent(context, () -> model),
                new ChangeEventDetailPanelTitleComponent(context)
        };
    }
    
    private void buildLayout() {
        // Grid layout of the general panel: columns 0 to 5 and rows 0 to 6. Columns 0 and 1 hold
        // the main captions and values, columns 2 and 3 hold the responsible-person selectors, and
        // columns 4 and 5 hold relevance and the customer request.
        folderLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        typeLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        
        // Built here rather than as field initializers because they need the section context.
        stateSelector = SimpleCategorySelectionField.createForDPSection(SimpleCategories.STATE, context, false);
        releaseSelector = SimpleCategorySelectionField.createForDPSection(SimpleCategories.RELEASE, context, false);
        productDesignerSelector =
                SimpleCategorySelectionField.createForDPSection(SimpleCategories.RESPONSIBLE_PRODUCT_DESIGNER, context,
                        false);
        productDesignerSelector.setToolTipText(DE("Product Designer"));
        executiveDeveloperSelector =
                SimpleCategorySelectionField.createForDPSection(SimpleCategories.RESPONSIBLE_EXECUTIVE_DEVELOPER, context,
                        false);
        executiveDeveloperSelector.setToolTipText(DE("Executive Developer"));
        qualityAssuranceSelector =
                SimpleCategorySelectionField.createForDPSection(SimpleCategories.QUALITY_ASSURANCE, context, false);
        qualityAssuranceSelector.setToolTipText(DE("Quality Assurance"));
        
        stateSelector.setModelAndKey(model, "state");
        releaseSelector.setModelAndKey(model, "release");
        productDesignerSelector.setModelAndKey(model, "responsibleProductDesigner");
        executiveDeveloperSelector.setModelAndKey(model, "responsibleExecutiveDeveloper");
        qualityAssuranceSelector.setModelAndKey(model, "qualityAssurance");
        
        // This section handles both links' clicks in actionPerformed.
        jiraIssueLink.addActionListener(this);
        qmetryIssueLink.addActionListener(this);
        
        generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
        generalPanel.add(0, 0, LNLabel.createCaption(DE("Typ:")), FormPanel.LABEL_WEST);
        generalPanel.add(1, 0, 5, 1, typeLabel, FormPanel.HORIZONTAL_FILL);
        
        
        generalPanel.add(0, 1, LNLabel.createCaption(DE("Name:")), FormPanel.LABEL_WEST);
        generalPanel.add(1, 1, 5, 1, nameField, FormPanel.HORIZONTAL_FILL);
        
        LNLabel followupCaption = LNLabel.createCaption(DE("Aufgabengebiet:"));
        generalPanel.add(0, 2, followupCaption, FormPanel.LABEL_WEST);
        generalPanel.add(1, 2, 3, 1, folderLabel, FormPanel.BOTH_FILL);
        LNLabel relevanceCaption = LNLabel.createCaption(DE("Relevanz Neukunden in % :"));
        generalPanel.add(4, 2, relevanceCaption);
        generalPanel.add(5, 2, relevanceField);
        // Captions get width 0 but a minimum height equal to the name field's preferred height, so
        // their rows keep field height when the form is squeezed.
        followupCaption.setMinimumSize(new Dimension(0, nameField.getPreferredSize().height));
        relevanceCaption.setMinimumSize(new Dimension(0, nameField.getPreferredSize().height));
        // Preferred and minimum width are both pinned to the standard percentage-field width, so
        // the field neither stretches nor shrinks horizontally.
        relevanceField.setPreferredSize(new Dimension(LNFormattedTextField.WIDTH_PERCENTAGE_NUMBER_FIELD,
                relevanceField.getPreferredSize().height));
        relevanceField.setMinimumSize(new Dimension(LNFormattedTextField.WIDTH_PERCENTAGE_NUMBER_FIELD,
                relevanceField.getMinimumSize().height));
        
        
        generalPanel.add(0, 3, lncoreCaption);
        // The link and the field are placed in the same cell (1,3), with the field spanning three
        // columns. Visibility toggling in updateVisibility keeps them from overlapping on screen.
        generalPanel.add(1, 3, jiraIssueLink);
        generalPanel.add(1, 3, 3, 1, jiraIssueField, FormPanel.WEST);
        
        generalPanel.add(2, 3, pdCaption);
        generalPanel.add(3, 3, productDesignerSelector);
        
        generalPanel.add(4, 3, customerRequestCheckBox, FormPanel.NORTHWEST);
        // The description area sits in column 5 and spans rows 3 to 6, beside the checkbox that
        // controls its visibility.
        generalPanel.add(5, 3, 1, 4, customerRequestDescriptionArea, FormPanel.BOTH_FILL);
        pdCaption.setMinimumSize(new Dimension(0, productDesignerSelector.getPreferredSize().height));
        jiraIssueLink.setMinimumSize(new Dimension(0, jiraIssueField.getPreferredSize().height));
        customerRequestCheckBox.setMinimumSize(new Dimension(0, nameField.getPreferredSize().height));
        
        generalPanel.add(0, 4, testRequirementCaption);
        generalPanel.add(1, 4, qmetryIssueField);
        generalPanel.add(1, 4, qmetryIssueLink, FormPanel.WEST);
        generalPanel.add(2, 4, edCaption);
        generalPanel.add(3, 4, executiveDeveloperSelector);
        testRequirementCaption.setMinimumSize(new Dimension(0, productDesignerSelector.getPreferredSize().height));
        edCaption.setMinimumSize(new Dimension(0, executiveDeveloperSelector.getPreferredSize().height));
        
        
        LNLabel releaseLabel = LNLabel.createCaption(DE("Release:"));
        generalPanel.add(0, 5, releaseLabel, FormPanel.LABEL_WEST);
        generalPanel.add(1, 5, releaseSelector);
        generalPanel.add(2, 5, qaCaption, FormPanel.NORTHWEST);
        generalPanel.add(3, 5, qualityAssuranceSelector, FormPanel.NORTHWEST);
        qaCaption.setMinimumSize(new Dimension(0, qualityAssuranceSelector.getPreferredSize().height));
        
        LNLabel statusLabel = LNLabel.createCaption(DE("Status:"));
        generalPanel.add(0, 6, statusLabel, FormPanel.LABEL_WEST);
        generalPanel.add(1, 6, stateSelector, FormPanel.NORTHWEST);
        generalPanel.add(2, 6, 2, 1, whatsNewCheckBox, FormPanel.NORTHWEST);
        whatsNewCheckBox.setMinimumSize(new Dimension(0, nameField.getPreferredSize().height));
        
        generalPanel.enableToggling("FeatureNode_commonPanel");
        
        // Spare width goes to the description column and spare height goes to the
        // quality-assurance row.
        generalPanel.addColToFillIfSpaceAvailable(customerRequestDescriptionArea);
        generalPanel.addRowToFillIfSpaceAvailable(qualityAssuranceSelector);
        generalPanel.setRowToCrunchIfNecessary(customerRequestDescriptionArea, 5);
        // Adds the standard column gap before column 2, separating the left value block from the
        // PD, ED and QA captions.
        generalPanel.setHorizontalGapBefore(2, FormGap.GAP_BETWEEN_COLUMNS);
        
        
        // The editor alone fills the description panel and takes both its spare width and its
        // spare height.
        descriptionPanel.add(0, 0, htmlEditor, FormPanel.BOTH_FILL);
        descriptionPanel.addColToFillIfSpaceAvailable(htmlEditor);
        descriptionPanel.addRowToFillIfSpaceAvailable(htmlEditor);
        descriptionPanel.setRowToCrunchIfNecessary(htmlEditor, 10);
        
        VerticalFormFlowLayout dpLayout = VerticalFormFlowLayout.createForDetailPanel(this);
        // The general panel fills horizontally and vertically, and the description panel follows
        // below it.
        dpLayout.addRow(generalPanel, VerticalFormFlowLayout.BOTH_FILL);
        dpLayout.addRow(descriptionPanel);
    }
    
    private void updateVisibility() {
        // In usable mode the editable fields are shown. Otherwise the clickable links are shown.
        jiraIssueLink.setVisible(!usable);
        jiraIssueField.setVisible(usable);
        qmetryIssueLink.setVisible(!usable);
        qmetryIssueField.setVisible(usable);
        // A null value or one that is blank after trim (for example "   ") shows the placeholder
        // text and disables the link whatever the usable flag is. A non-empty value enables the
        // link only when not usable.
        if (model.get("jiraIssue") == null ||
                model.get("jiraIssue").toString().trim().isEmpty()) {
            jiraIssueLink.setText(DE("Kein Jiraissue gesetzt"));
            jiraIssueLink.setUsable(false);
        } else {
            jiraIssueLink.setUsable(!usable);
        }
        if (model.get("qmetryIssue") == null ||
                model.get("qmetryIssue").toString().trim().isEmpty()) {
            qmetryIssueLink.setText(DE("Kein Test-Requirement gesetzt"));
            qmetryIssueLink.setUsable(false);
        } else {
            qmetryIssueLink.setUsable(!usable);
        }
        
        // An unchecked box hides the area and clears its text. A checked box reloads the text from
        // the "customerRequestDescritpion" key, which must hold a String or null for the cast.
        customerRequestDescriptionArea.setVisible(customerRequestCheckBox.isSelected());
        customerRequestDescriptionArea.setText(customerRequestCheckBox.isSelected() ?
                (String) model.get("customerRequestDescritpion") :
                null);
        
        // The state and release selectors both get the larger of their two preferred widths, so
        // they line up in the grid.
        int width = Math.max(stateSelector.getPreferredSize().width, releaseSelector.getPreferredSize().width);
        stateSelector.setPreferredSize(new Dimension(width, stateSelector.getSize().height));
        releaseSelector.setPreferredSize(new Dimension(width, releaseSelector.getSize().height));
        
        // The three responsible-person selectors likewise share the widest of their three
        // preferred widths.
        width = Math.max(Math.max(executiveDeveloperSelector.getPreferredSize().width,
                productDesignerSelector.getPreferredSize().width), qualityAssuranceSelector.getPreferredSize().width);
        executiveDeveloperSelector.setPreferredSize(new Dimension(width,
                executiveDeveloperSelector.getSize().height));
        productDesignerSelector.setPreferredSize(new Dimension(width, productDesignerSelector.getSize().height));
        qualityAssuranceSelector.setPreferredSize(new Dimension(width, qualityAssuranceSelector.getSize().height));
    }
    
    private void updateClosedState() {
        // The state must be an IdentifiableView or null. When it is null, "closed" is left
        // unchanged.
        IdentifiableView state = (IdentifiableView) model.get("state");
        if (state != null) {
            // "closed" becomes true only when the state's "defaultUserObject" is Boolean false. A
            // true value or a missing user object gives false.
            model.set("closed",
                    state.getUserObject("defaultUserObject") != null &&
                            !(Boolean) state.getUserObject("defaultUserObject"));
        }
    }
    
    /**
     * Initialized during construction, so it is already non-null when initDPSection registers it
     * for the model keys.
     */
    private final PropertyChangeListener propertyListener = (event -> {
        if (event.getPropertyName().equals("state")) {
            updateClosedState();
        } else {
            updateVisibility();
        }
    });
    
}
