/*
 * Edits one newsletter record in a detail panel: bound fields for name, sender, subject and
 * remarks, upload and download of the HTML, text and attachment files, a contact filter picked in
 * a dialog, and a status area with the send button. initDPSection builds the layout, binds each
 * widget to a model key and registers one property listener on seven keys. That listener reruns
 * updateStatus and updateDownloadButtons when those keys change. All button clicks go through one
 * ActionListener that branches on the event source. The usable flag from setUsableComponents is
 * shared with updateStatus, which enables sending only while the section is not editable, and a
 * stored upload key marks a pending upload that blocks downloading that file.
 */
package com.calnolio.adam.client.sections.newsletter;

import com.calnolio.adam.client.sections.sales.filter.ContactFilterDialogCreator;
import com.calnolio.adam.shared.ContactFilterData;
import com.calnolio.adam.shared.NewsletterContainer;
import com.calnolio.adam.shared.communication.servlet.imdb.NewsletterServlet;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.doc.MediaDocumentSourceHyperlinkHandler;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.EmbeddedHTMLEditor;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.help.HelpManager;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.panelwidgets.PanelMultiLineLabel;
import com.calnolio.lisa.panelwidgets.PanelScrollStringArea;
import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.web.FileContextType;
import com.calnolio.sarah.shared.web.FileTransmissionContext;
import com.calnolio.sarah.shared.web.FileTransmissionType;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.time.period.formats.TimeFormats;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;

public class NewsletterDPSection extends NonScrollingDPSection implements Usable.Callback
{
    private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true);
    /**
     * Only this panel is built with the section as its Usable.Callback, so shouldSetUsable can
     * override the usability of the three download buttons placed in it.
     */
    private final FormPanel uploadPanel = new FormPanel(UIText.DE("Datei-Upload"), true, this);
    private final FormPanel statusPanel = new FormPanel(UIText.DE("Status"), true);
    private final FormPanel remarksPanel = new FormPanel(UIText.DE("Bemerkungen"), true);
    private final FormPanel addressFilterPanel = new FormPanel(UIText.DE("Adressfilter"), true);
    private final FormPanel placeholderPanel = new FormPanel(UIText.DE("Platzhalter"), true);
    
    private final PanelScrollStringArea descriptionArea = new PanelScrollStringArea();
    
    private final LNButton filterButton = new LNButton(UIText.DE("Filter f\u00fcr Kontakte ausw\u00e4hlen"));
    private final PanelMultiLineLabel addressFilterField = new PanelMultiLineLabel();
    
    private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);
    private final PanelStringField fromEmailField = new PanelStringField();
    private final PanelStringField subjectField = new PanelStringField();
    
    private final PanelLabel htmlFileLabel = new PanelLabel();
    private final LNButton htmlUploadButton = new LNButton(UIText.DE("HTML-Datei laden"));
    private final LNButton htmlDownloadButton = LNButton.createButton(UIText.DE("Download"), Symbol.DOWNLOADFILE_16, true);
    private final PanelLabel textFileLabel = new PanelLabel();
    private final LNButton textUploadButton = new LNButton(UIText.DE("Textdatei laden"));
    private final LNButton textDownloadButton = LNButton.createButton(UIText.DE("Download"), Symbol.DOWNLOADFILE_16, true);
    private final PanelLabel attachmentLabel = new PanelLabel();
    private final LNButton attachmentUploadButton = new LNButton(UIText.DE("Attachement laden"));
    private final LNButton attachmentDownloadButton = LNButton.createButton(UIText.DE("Download"), Symbol.DOWNLOADFILE_16, true);
    
    private final LNLabel statusLabel = new LNLabel();
    private final LNLabel sentInfoLabel = new LNLabel();
    private final LNButton sendButton = new LNButton(UIText.DE("Newsletter senden"));
    
    /**
     * Last flag passed to setUsableComponents, false until then; updateStatus reads it to decide
     * which edit controls and whether the send button are usable.
     */
    private boolean usable;
    
    /**
     * ActionListener to dispatch button actions to the respective handling.
     */
    private ActionListener buttonListener = event -> 
    {
        // Owner window for the three file choosers below.
        XWindow owner = getXWindowOrNull();

        if (event.getSource().equals(htmlUploadButton))
        {
            File file = LisaFileSupport.displayOpenFileChooser(new String[] { "html", "htm" }, 0,
                    UIText.DE("HTML-Newsletter-Datei laden"), owner);

            if (file == null)
            {
                return; // user canceled
            }
            
            // The upload service returns a key for the uploaded file; on a null key nothing in the
            // model changes, so the previous file name and key stay as they were.
            String key = getSarahAccessBridge().getFileUploadService()
                    .upload(new FileTransmissionContext(file.toPath(), FileTransmissionType.Upload, FileContextType.NewsletterHTML), context);
            
            if (key != null)
            {
                // A replaced pending key is removed from the virtual socket, so only the newest
                // HTML upload stays registered.
                String oldKey = (String) model.get("htmlNewsletterUploadKey");
                if (oldKey != null)
                {
                    getSarahAccessBridge().getVirtualSocket().removeUploadKey(oldKey);
                }
                
                // The key is set before the file name so that, if setting the name notifies
                // propertyListener, hasHtmlToDownload already sees the pending key and keeps
                // Download disabled.
                model.set("htmlNewsletterUploadKey", key);
                model.set("htmlNewsletterFile", file.getName());
            }
        }
        else if (event.getSource().equals(textUploadButton))
        {
            // Same steps as the HTML branch, with the NewsletterTxt context and the textNewsletter
            // keys.
            File file = LisaFileSupport.displayOpenFileChooser(new String[] {"txt" }, 0,
                    UIText.DE("Text-Newsletter-Datei laden"), owner);
            
            if (file == null)
            {
                return; // user canceled
            }
            
            String key = getSarahAccessBridge().getFileUploadService()
                    .upload(new FileTransmissionContext(file.toPath(), FileTransmissionType.Upload, FileContextType.NewsletterTxt), context);
            
            if (key != null)
            {
                String oldKey = (String) model.get("textNewsletterUploadKey");
                if (oldKey != null)
                {
                    getSarahAccessBridge().getVirtualSocket().removeUploadKey(oldKey);
                }
                
                model.set("textNewsletterUploadKey", key);
                model.set("textNewsletterFile", file.getName());
            }
        }
        else if (event.getSource().equals(attachmentUploadButton))
        {
            // Same steps again for the attachment, accepting pdf and doc; the model keys are
            // spelled "attachement" exactly as bound in initDPSection.
            File file = LisaFileSupport.displayOpenFileChooser(new String[] {"pdf", "doc" }, 0,
                    UIText.DE("Attachement-Datei laden"), owner);
            
            if (file == null)
            {
                return; // user canceled
            }
            
            String key = getSarahAccessBridge().getFileUploadService()
                    .upload(new FileTransmissionContext(file.toPath(), FileTransmissionType.Upload, FileContextType.NewsletterAttachment), context);
            
            if (key != null)
            {
                String oldKey = (String) model.get("attachementUploadKey");
                if (oldKey != null)
                {
                    getSarahAccessBridge().getVirtualSocket().removeUploadKey(oldKey);
                }
                
                model.set("attachementUploadKey", key);
                model.set("attachement", file.getName());
            }
        }
        else if (event.getSource() == filterButton)
        {
        	ContactFilterData currentConfig = (ContactFilterData) model.get("newsletterContactFilter");
            // The dialog starts from the stored filter, which is null until one has been chosen; a
            // canceled dialog leaves the model untouched.
            ContactFilterDialogCreator.Result result = ContactFilterDialogCreator.showForPersonsOnly(getXWindow(), context, currentConfig);
            if (result.wasDialogCanceled())
            {
                return;
            }
            model.set("newsletterContactFilter", result.getContactFilterData());
            // Fired explicitly after the set, so propertyListener recomputes the status with the
            // new filter.
            model.firePropertyChange("newsletterContactFilter");
        }
        else if (event.getSource().equals(sendButton))
        {
            // A missing HTML file only asks for confirmation; the text file and the other required
            // values are checked in updateStatus before the send button is enabled.
            if (model.get("htmlNewsletterFile") == null && 
            		!LNOptionPane.showYesNoDialog(this, UIText.DE("Newsletter senden"), UITextBlock.DE("Es wurde keine HTML-Newsletter-Datei ausgew\u00e4hlt.\nWollen Sie den Newsletter trotzdem verschicken?")))
            {
                return;
            }
            // The current explorer node is cast to IdentifiableView, and the sender address from
            // "fromEMail" is handed to the dialog as nameText.
            IdentifiableView identifiableView = (IdentifiableView) context.getCurrentExplorerNode();
            String nameText = (String) model.get("fromEMail");
            
            NewsletterSendDialog.showDialog(this, context, context.getAppFrameViewConfig(), identifiableView, nameText);
        }
        else if (event.getSource().equals(htmlDownloadButton))
        {
            // Each download branch supplies a call that asks NewsletterServlet for a file key by
            // the current node's object ID; downloadFromServer fetches and saves the file.
            downloadFromServer(() -> 
            {
                NewsletterServlet servlet = ServletAccess.get(NewsletterServlet.class);
                // The model is cast to DefaultDPSectionModel, the superclass of the model class
                // this section names, to reach the current explorer node.
                return servlet.readDownloadHTMLFile(((DefaultDPSectionModel) model).getCurrentExplorerNode().getObjectID());
            });
        }
        else if (event.getSource().equals(textDownloadButton))
        {
            downloadFromServer(() -> 
            {
                NewsletterServlet servlet = ServletAccess.get(NewsletterServlet.class);
                return servlet.readDownloadTextFile(((DefaultDPSectionModel) model).getCurrentExplorerNode().getObjectID());
            });
        }
        else if (event.getSource().equals(attachmentDownloadButton))
        {
            downloadFromServer(() -> 
            {
                NewsletterServlet servlet = ServletAccess.get(NewsletterServlet.class);
                return servlet.readDownloadAttachmentFile(((DefaultDPSectionModel) model).getCurrentExplorerNode().getObjectID());
            });
        }
    };
    
    /**
     * Sender, subject, status and filter changes only affect the status text. HTML and text file
     * changes also switch the download buttons, and the text file is required for a complete
     * status. Attachment changes only switch the download buttons, because updateStatus does not
     * read the attachment.
     */
    private PropertyChangeListener propertyListener = event -> 
    {
        if (event.getPropertyName().equals("newsletterStatus") || event.getPropertyName().equals("subject") ||
                event.getPropertyName().equals("fromEMail") ||
                event.getPropertyName().equals("newsletterContactFilter"))
        {
            updateStatus();
        }
        else if (event.getPropertyName().equals("htmlNewsletterFile") || event.getPropertyName().equals("textNewsletterFile"))
        {
            updateDownloadButtons();
            updateStatus();
        }
        else if (event.getPropertyName().equals("attachement"))
        {
            updateDownloadButtons();
        }
    };

    @Override
    public void initDPSection()
    {
        // Builds the panels and attaches the button listeners; the key strings bound next must
        // match those read by propertyListener, updateStatus and the hasXToDownload methods.
        buildLayout();
        
        nameField.setModelAndKey(model, "name");
        fromEmailField.setModelAndKey(model, "fromEMail");
        subjectField.setModelAndKey(model, "subject");
        
        descriptionArea.setModelAndKey(model, "description");
        
        htmlFileLabel.setModelAndKey(model, "htmlNewsletterFile");
        textFileLabel.setModelAndKey(model, "textNewsletterFile");
        attachmentLabel.setModelAndKey(model, "attachement");
        
        addressFilterField.setModelAndKey(model, "newsletterContactFilter");
        
        // Each of these seven keys is one of the names propertyListener tests; a key not
        // registered here would not trigger any update.
        model.getPropertyChangeFacade().addPropertyChangeListener("newsletterStatus", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("subject", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("fromEMail", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("htmlNewsletterFile", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("textNewsletterFile", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("attachement", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("newsletterContactFilter", propertyListener);
        
        // Sets the initial download button state; updateStatus first runs on setUsableComponents
        // or on a listened change.
        updateDownloadButtons();
    }

    @Override
    @NotNull
    public Data getTitle()
    {
        return UIText.DE("Details");
    }
    
    @Override
    public void setUsableComponents(boolean flag)
    {
        // Stored before updateStatus, which reads it.
        usable = flag;
        
        // Blanket usability for every panel; inside uploadPanel the download buttons are decided
        // by shouldSetUsable instead.
        generalPanel.setUsable(flag);
        uploadPanel.setUsable(flag);
        statusPanel.setUsable(flag);
        remarksPanel.setUsable(flag);
        addressFilterPanel.setUsable(flag);
        placeholderPanel.setUsable(flag);
        
        // Runs after the panel calls so that its per-button decisions override the blanket flag,
        // for example the send button stays disabled while editing and the upload buttons stay
        // disabled once the newsletter is sent.
        updateStatus();
    }

    @Override
    public boolean shouldSetUsable(Usable component, boolean flag)
    {
    	// enable download buttons independent from the overall usability
        if (component == htmlDownloadButton)
        {
            // Example: with the section read-only (flag false), a stored HTML file name and no
            // pending key, this returns true, so the file can still be downloaded in view mode.
            return hasHtmlToDownload();
        }
        if (component == textDownloadButton)
        {
            return hasTextToDownload();
        }
        if (component == attachmentDownloadButton)
        {
            return hasAttachmentToDownload();
        }

        return flag;
    }

    public Class getDPSectionModelClass()
    {
        // Names the model type; NewsletterDPSectionModel is a DefaultDPSectionModel subclass.
        return NewsletterDPSectionModel.class;
    }

    public DetailPanelTitleComponent[] getTitleComponents()
    {
        // The supplier () -> model reads the field each time it is called, not once at
        // construction.
        TaskableDetailPanelTitleComponent taskComponent =
                new TaskableDetailPanelTitleComponent(context, () -> model);

        return new DetailPanelTitleComponent[] 
        {
            taskComponent,
            new ChangeEventDetailPanelTitleComponent(context) 
        };
    }

    /**
     * Constructs the layout of this detail panel
     */
    private void buildLayout()
    {
        // listeners
        htmlUploadButton.addActionListener(buttonListener);
        // One shared listener serves every button; it tells them apart by event source.
        htmlDownloadButton.addActionListener(buttonListener);
        textUploadButton.addActionListener(buttonListener);
        textDownloadButton.addActionListener(buttonListener);
        attachmentUploadButton.addActionListener(buttonListener);
        attachmentDownloadButton.addActionListener(buttonListener);
        filterButton.addActionListener(buttonListener);
        
        // make all upload buttons equal size
        htmlUploadButton.setPreferredSize(attachmentUploadButton.getPreferredSize());
        // Each upload button takes the attachment button's preferred size, computed from its own
        // label; reapplying that size to the attachment button itself fixes it.
        textUploadButton.setPreferredSize(attachmentUploadButton.getPreferredSize());
        attachmentUploadButton.setPreferredSize(attachmentUploadButton.getPreferredSize());
        
        // Whether the send button is usable is decided only in updateStatus.
        sendButton.addActionListener(buttonListener);
        
        // label for file names
        htmlFileLabel.setDisplayTextCaseNull(UIText.DE("Bitte w\u00e4hlen..."));
        // A stored file name shows in blue; a null value shows the choose prompt in red.
        htmlFileLabel.setForeground(LookAndFeel.COLOR_FOREGROUND_BLUE);
        htmlFileLabel.setForegroundColorCaseNull(LookAndFeel.COLOR_FOREGROUND_RED);
        textFileLabel.setDisplayTextCaseNull(UIText.DE("Bitte w\u00e4hlen..."));
        textFileLabel.setForeground(LookAndFeel.COLOR_FOREGROUND_BLUE);
        textFileLabel.setForegroundColorCaseNull(LookAndFeel.COLOR_FOREGROUND_RED);
        attachmentLabel.setDisplayTextCaseNull(UIText.DE("Bitte w\u00e4hlen..."));
        attachmentLabel.setForeground(LookAndFeel.COLOR_FOREGROUND_BLUE);
        attachmentLabel.setForegroundColorCaseNull(LookAndFeel.COLOR_FOREGROUND_RED);
        
        // label for address filter settings
        addressFilterField.setDisplayTextCaseNull(UIText.DE("Bitte w\u00e4hlen..."));
        // Same blue and red convention for the contact filter, which is required before sending.
        addressFilterField.setForeground(LookAndFeel.COLOR_FOREGROUND_BLUE);
        addressFilterField.setForegroundColorCaseNull(LookAndFeel.COLOR_FOREGROUND_RED);
        
        // Bold makes the status message stand out; its color is set per case in updateStatus.
        statusLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
  
        // =============== general panel ===============
        generalPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Name:")), FormAlignment.LABEL_WEST);
        // Positions are column then row: captions in column 0, the bound fields in column 1.
        generalPanel.add(1, 0, nameField, FormAlignment.HORIZONTAL_FILL);
        generalPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Absender:")), FormAlignment.LABEL_WEST);
        generalPanel.add(1, 1, fromEmailField, FormAlignment.HORIZONTAL_FILL);
        generalPanel.add(0, 2, LNLabel.createCaption(UIText.DE("Betreff:")), FormAlignment.LABEL_WEST);
        generalPanel.add(1, 2, subjectField, FormAlignment.HORIZONTAL_FILL);
        // The name field's column takes extra horizontal space.
        generalPanel.addColToFillIfSpaceAvailable(nameField);
        
        // =============== upload panel ===============
        uploadPanel.add(0, 0, LNLabel.createCaption(UIText.DE("HTML-Newsletter:")), FormAlignment.LABEL_WEST);
        // Each upload row holds caption, file name label, upload button and download button in
        // columns 0 to 3.
        uploadPanel.add(1, 0, htmlFileLabel, FormAlignment.HORIZONTAL_FILL);
        uploadPanel.add(2, 0, htmlUploadButton);
        uploadPanel.add(3, 0, htmlDownloadButton);
        
        uploadPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Text-Newsletter:")), FormAlignment.LABEL_WEST);
        uploadPanel.add(1, 1, textFileLabel, FormAlignment.HORIZONTAL_FILL);
        uploadPanel.add(2, 1, textUploadButton);
        uploadPanel.add(3, 1, textDownloadButton);
        
        uploadPanel.add(0, 2, LNLabel.createCaption(UIText.DE("Attachement:")), FormAlignment.LABEL_WEST);
        uploadPanel.add(1, 2, attachmentLabel, FormAlignment.HORIZONTAL_FILL);
        uploadPanel.add(2, 2, attachmentUploadButton);
        uploadPanel.add(3, 2, attachmentDownloadButton);
 
        // The file name column takes extra horizontal space.
        uploadPanel.addColToFillIfSpaceAvailable(htmlFileLabel);
        
        // =============== address filter panel ===============
        addressFilterPanel.add(0, 0, addressFilterField);
        // The filter button sits east of the stretching filter text.
        addressFilterPanel.add(1, 0, filterButton, FormAlignment.EAST);

        addressFilterPanel.addColToFillIfSpaceAvailable(addressFilterField);
        
        // =============== remarks panel ===============
        remarksPanel.add(0, 0, descriptionArea, FormAlignment.BOTH_FILL);
        // The description area grows in both directions.
        remarksPanel.addColToFillIfSpaceAvailable(descriptionArea);
        remarksPanel.addRowToFillIfSpaceAvailable(descriptionArea);
        
        // =============== status panel ===============
        statusPanel.add(0, 0, statusLabel, FormAlignment.CENTER);
        // Status text, sent details and send button are stacked in one centered column.
        statusPanel.add(0, 1, sentInfoLabel, FormAlignment.CENTER);
        statusPanel.add(0, 2, sendButton, FormAlignment.CENTER);
        statusPanel.addColToFillIfSpaceAvailable(statusLabel);
        
        // =============== placeholder panel ===============
        createPlaceholderEditor();

        // =============== complete layout ===============
        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
        layout.addRow(generalPanel);
        layout.addRow(uploadPanel);
        layout.addRow(addressFilterPanel);
        // The remarks panel is the only row added as crunchable and fillable.
        layout.addCrunchableAndFillableRow(remarksPanel, 100);
        layout.addRow(statusPanel);
        
        // The placeholder note comes last, below the status panel.
        layout.addRow(placeholderPanel);
    }
    
    /**
     * Creates the {@link EmbeddedHTMLEditor} containing the information text regarding placeholders.
     */
    private void createPlaceholderEditor()
    {
        UIText link = UIText.DE("hier");
        // The hyperlink target id is empty; the handler below ignores the id anyway.
        HyperlinkContent hyperlink = new HyperlinkContent(link, "", UIText.DE("Platzhalter"));

        // One paragraph in which %1 is replaced by the "hier" text and tagged as the hyperlink.
        MediaDocument mediaDocument = new MediaDocument();
        // @formatter:off
        mediaDocument.addBlock(new PhraseTokenizer(UIText.textDE("Klicken Sie <hyperlink>%1</hyperlink> um zu erfahren, welche Platzhalter verwendet werden k\u00f6nnen.").param("%1", link).build(),
                hyperlink).createParagraphBlock());
        // @formatter:on
        
        SimpleMediaDocumentSource mdSource = new SimpleMediaDocumentSource();
        // help link in note
        mdSource.setHyperlinkHandler(new MediaDocumentSourceHyperlinkHandler()
        {
            @Override
            public boolean isHyperlinkNavigationAvailable()
            {
                // Keeps the link clickable even though the editor is read-only.
                return true;
            }

            @Override
            public void handleHyperlink(UIContext context, String targetId)
            {
                // Every click opens the same help topic, whatever targetId is.
                HelpManager.getInstance().showHelp(context, HelpID.create("newsletter.placeholder"));
            }
        });
        mdSource.setMediaDocument(mediaDocument);
        // A read-only editor, so the note shows text and a link but cannot be edited.
        EmbeddedHTMLEditor editor = new EmbeddedHTMLEditor(context, mdSource, new ReadOnlyHTMLEditorConfig());

        placeholderPanel.add(0, 0, editor, FormLayout.BOTH_FILL);
        // Column 0 and row 0 take spare space, so the editor fills the panel.
        placeholderPanel.addColToFillIfSpaceAvailable(0);
        placeholderPanel.addRowToFillIfSpaceAvailable(0);
    }
    
    /**
     * Updates the general status as well as the usability of the different components.
     */
    private void updateStatus()
    {
        // The stored state holds the sent flag and, once sent, the receiver count and the sending
        // user, time and address.
        NewsletterContainer.State status = (NewsletterContainer.State) model.get("newsletterStatus");
        
        String fromEmail = (String) model.get("fromEMail");
        String subject = (String) model.get("subject");
        
        // Starts from send disabled and details hidden; only the complete branches below turn them
        // back on.
        sentInfoLabel.setVisible(false);
        sendButton.setUsable(false);
        
        // Edit controls follow the usable flag here; the sent branch later disables them again.
        filterButton.setUsable(usable);
        subjectField.setUsable(usable);
        htmlUploadButton.setUsable(usable);
        textUploadButton.setUsable(usable);
        attachmentUploadButton.setUsable(usable);
        
        // red error text by default
        statusLabel.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
        
        // Checks run in a fixed order and report only the first gap: sender, subject, text file,
        // contact filter. Example: sender set and subject empty gives the subject message in red,
        // with send disabled.
        if (fromEmail == null || fromEmail.length() == 0)
        {
            statusLabel.setText(UIText.DE("Bitte geben Sie einen Absender f\u00fcr den Newsletter ein."));
        }
        else
        {
            if (subject == null || subject.length() == 0)
            {
                statusLabel.setText(UIText.DE("Bitte geben Sie einen Betreff f\u00fcr den Newsletter ein."));
            }
            else
            {
                if (model.get("textNewsletterFile") == null)
                {
                    // text newsletter is mandatory
                    statusLabel.setText(UIText.DE("Bitte w\u00e4hlen Sie die Newsletter-Dateien."));
                }
                else
                {
                    if (model.get("newsletterContactFilter") == null)
                    {
                        // contact filter is mandatory
                        statusLabel.setText(UIText.DE("Bitte w\u00e4hlen Sie einen Adress-Filter."));
                    }
                    else
                    {
                        // Everything required is present and nothing has been sent yet.
                        if (!status.isNewsletterSent())
                        {
                            statusLabel.setForeground(Color.black);
                            // While editing, the user is asked to save first; otherwise the
                            // configuration is reported complete.
                            if (usable)
                            {
                                statusLabel.setText(UIText.DE("Bitte speichern Sie Ihre \u00c4nderungen (STRG+S)"));
                            }
                            else
                            {
                                statusLabel.setText(UIText.DE("Konfiguration vollst\u00e4ndig"));
                            }

                            sentInfoLabel.setVisible(false);
                            
                            // only allow to sent the newsletter as soon as the container is no more usable.
                            // this means in particular that as soon as the user switch to usable again,
                            // automatically the "send" button is disabled again.
                            sendButton.setUsable(!usable);
                        }
                        else
                        {
                            // The newsletter has been sent: the receiver count is shown in black.
                            statusLabel.setForeground(Color.black);
                            statusLabel.setText(UIText.textDE("Der Newsletter wurde an %1 E-Mail-Adressen versandt.").param("%1", status.getReceiverCount()
                                    ).build());
                            
                            // As in the unsent case, send is usable only while the section is not
                            // editable.
                            sendButton.setUsable(!usable);
                            sentInfoLabel.setVisible(true);
                            // The detail line shows sending user, date, time as HH:MM and sender
                            // address; each text value goes through Text.safeValueOf and is cast
                            // to Data for param.
                            sentInfoLabel.setText(UIText.textDE("(%1, %2, %3 Uhr, Absender: %4)").param("%1", (Data) Text.safeValueOf(status.getSendingUser())).param(
                                    "%2", status.getSendingDateAndTimeUTC().getDate()).param("%3",
                                            (Data) Text.safeValueOf(TimeFormats.HH_MM.format(status.getSendingDateAndTimeUTC().getTimeOfDay()).encode())).param("%4", 
                                                    (Data) Text.safeValueOf(status.getSendingEmail())).build());
                            
                            // disable editing after the newsletter is sent
                            filterButton.setUsable(false);
                            // Locks the sender, subject, filter and uploads whatever the usable
                            // flag is, so the sent configuration stays as it was.
                            fromEmailField.setUsable(false);
                            subjectField.setUsable(false);
                            htmlUploadButton.setUsable(false);
                            textUploadButton.setUsable(false);
                            attachmentUploadButton.setUsable(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Performs downloads from the server. This method delegates the actual downloading to a supplied {@link ServerAccessCall}. Server Exceptions
     * are displayed to the user.
     * 
     * @param downloadAccess The server access for downloading, needs to return a file key.
     */
    private void downloadFromServer(ServerAccessCall<String> downloadAccess)
    {
        try
        {
            // The call returns the server-side key of the requested file.
            String fileKey = downloadAccess.call();

            // The download service fetches the file by that key and saves it.
            getSarahAccessBridge().getFileDownloadService().downloadAndSaveFile(context, fileKey);
        }
        catch (ServerAccessException e)
        {
            // Only ServerAccessException is caught and shown to the user; any other exception
            // leaves this method.
            ServerAccessUIUtil.showErrorMessage(context, e);
        }
    }
    
    /**
     * Updates the usability of the download buttons.
     */
    private void updateDownloadButtons()
    {
        // Each button depends only on its own file name and pending upload key, never on the
        // usable flag.
        htmlDownloadButton.setUsable(hasHtmlToDownload());
        textDownloadButton.setUsable(hasTextToDownload());
        attachmentDownloadButton.setUsable(hasAttachmentToDownload());
    }

    /**
     * @return true if a HTML document exist within the model and no upload of it is pending.
     */
    private boolean hasHtmlToDownload()
    {
        // Example: file name "nl.html" with no upload key gives true; after a new upload has
        // stored a key it gives false until that key is cleared.
        return model.get("htmlNewsletterFile") != null && model.get("htmlNewsletterUploadKey") == null;
    }
    
    /**
     * @return true if a text document exist within the model and no upload of it is pending.
     */
    private boolean hasTextToDownload()
    {
        // Same rule with the text file name and text upload key.
        return model.get("textNewsletterFile") != null && model.get("textNewsletterUploadKey") == null;
    }

    /**
     * @return true if a attachment document exist within the model and no upload of it is pending.
     */
    private boolean hasAttachmentToDownload()
    {
        // Same rule with the attachment keys, spelled "attachement".
        return model.get("attachement") != null && model.get("attachementUploadKey") == null;
    }

    private static SarahAccessBridge getSarahAccessBridge()
    {
        // getInstance runs inside doPrivileged, so it is checked against this class's permissions
        // only.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }
}
