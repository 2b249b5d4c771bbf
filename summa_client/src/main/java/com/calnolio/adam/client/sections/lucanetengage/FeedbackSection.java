/*
 * Builds a form tab that shows a guidance document above two rich-text editors, one for the
 * employee's feedback and one for the team leader's. initDPSection creates the components once and
 * initUI places them in the form grid. activate and deactivate attach and detach them to the
 * shared panel model each time the section is shown or hidden. The model's talk type picks the
 * guidance document, the model's role decides which editors are editable, and the whole tab is
 * hidden while the role is DEPT_HEAD, rechecked by a listener on lnEngageRole.
 */
package com.calnolio.adam.client.sections.lucanetengage;

import com.calnolio.adam.client.sections.employee.panels.ExplanationsComponent;
import com.calnolio.adam.shared.lucanetengage.CalnoLioEngageRole;
import com.calnolio.adam.shared.lucanetengage.CalnoLioEngageTalkType;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.EditableHTMLEditor;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.html.InfoBlock;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TranslatableTextContent;
import com.calnolio.lisa.panelwidgets.NameAndSymbolPanelLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.tree.DefaultSarahHTMLEditorConfig;
import com.calnolio.sarah.client.tree.PanelModelSarahMediaDocumentSource;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.beans.PropertyChangeListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;

class FeedbackSection extends FormSectionTab {

    /**
     * Created in initDPSection from the section's detail panel context and null before that, so
     * every method using it needs initDPSection to have run first.
     */
    private ExplanationsComponent explanationsComponent;
    
    /**
     * Caption bound to model key lnEngageEmployee in initDPSection; it renders the user as the
     * login name plus a colon, so a login abc shows as abc:.
     */
    private final NameAndSymbolPanelLabel<UserTreeDataNode> employeeLabel
        = new NameAndSymbolPanelLabel<UserTreeDataNode>(user -> Text.valueOf(user.getLoginName() + ":")).caption();
    private final NameAndSymbolPanelLabel<UserTreeDataNode> teamLeaderLabel
        = new NameAndSymbolPanelLabel<UserTreeDataNode>(user -> Text.valueOf(user.getLoginName() + ":")).caption();
    /**
     * Both editors are assigned in initDPSection, and setUsable dereferences them, so setUsable
     * must not run before that.
     */
    private EditableHTMLEditor employeeFeedbackEditor;
    private EditableHTMLEditor teamLeaderFeedbackEditor;
    
    /**
     * Created once in initDPSection and handed to the explanations component; activate only swaps
     * its document, so the component keeps the same source object.
     */
    private SimpleMediaDocumentSource mediaDocumentSource;
    /**
     * Each source ties one editor to one model key, lnEngageFeedbackEmployee or
     * lnEngageFeedbackTeamLeader, and is connected to the model only between activate and
     * deactivate.
     */
    private PanelModelSarahMediaDocumentSource employeeFeedbackSource;
    private PanelModelSarahMediaDocumentSource teamLeaderFeedbackSource;
    
    /**
     * Kept in a final field so the exact instance added in activate is the one removed in
     * deactivate; a fresh lambda there would not match the registered listener.
     */
    private final PropertyChangeListener roleChangeListener = event -> updateVisibility();
    
    FeedbackSection() {
        super(UIText.GLOBAL("Feedback"));
    }
    
    @Override
    public void setUsable(boolean usable) {
        super.setUsable(usable);
        // The role may be null; the equality checks below then fail and only an HR user can edit.
        CalnoLioEngageRole role = (CalnoLioEngageRole) model.getValue("lnEngageRole");
        boolean hr = CalnoLioEngageFormDPSectionModel.isHR(model);
        // Editable needs the section usable and either the owning role or HR. For example, usable
        // true with role TEAM_LEADER and no HR leaves this editor read-only while the team leader
        // editor is editable; usable false disables both regardless of role.
        employeeFeedbackEditor.setUsable(usable && (role == CalnoLioEngageRole.EMPLOYEE || hr));
        teamLeaderFeedbackEditor.setUsable(usable && (role == CalnoLioEngageRole.TEAM_LEADER || hr));
    }
    
    @Override
    protected void initDPSection(final DPSection section) {
        super.initDPSection(section);
        // The document is first chosen from the talk type at this point and chosen again on every
        // activate.
        mediaDocumentSource = new SimpleMediaDocumentSource(selectDocument());
        explanationsComponent = new ExplanationsComponent(section.getDetailPanelContext(), mediaDocumentSource);
        employeeLabel.setModelAndKey(model, "lnEngageEmployee");
        teamLeaderLabel.setModelAndKey(model, "lnEngageTeamLeader");
        employeeFeedbackSource = new PanelModelSarahMediaDocumentSource(
                "lnEngageFeedbackEmployee", "name");
        employeeFeedbackEditor = EditableHTMLEditor.createNonScrollable(context, employeeFeedbackSource,
                new DefaultSarahHTMLEditorConfig());
        employeeFeedbackEditor.setMinimumSize(CalnoLioEngageFormDPSection.EDITOR_MINIMUM_SIZE);
        teamLeaderFeedbackSource = new PanelModelSarahMediaDocumentSource(
                "lnEngageFeedbackTeamLeader", "name");
        teamLeaderFeedbackEditor = EditableHTMLEditor.createNonScrollable(context, teamLeaderFeedbackSource,
                new DefaultSarahHTMLEditorConfig());
        teamLeaderFeedbackEditor.setMinimumSize(CalnoLioEngageFormDPSection.EDITOR_MINIMUM_SIZE);
    }
    
    @Override
    protected void activate() {
        explanationsComponent.activate();
        mediaDocumentSource.setMediaDocument(selectDocument());
        // Visibility is applied before the listener is registered, so the tab starts correct even
        // if the role never changes while active.
        updateVisibility();
        model.getPropertyChangeFacade().addPropertyChangeListener(
                "lnEngageRole", roleChangeListener);
        // The sources are bound after the listener, so both editors show the current model's
        // values from here on.
        employeeFeedbackSource.activate(model);
        teamLeaderFeedbackSource.activate(model);
    }
    
    @Override
    protected void deactivate() {
        explanationsComponent.deactivate();
        // Mirrors activate: removes the same listener instance and unbinds both sources from the
        // same model.
        model.getPropertyChangeFacade().removePropertyChangeListener(
                "lnEngageRole", roleChangeListener);
        employeeFeedbackSource.deactivate(model);
        teamLeaderFeedbackSource.deactivate(model);
    }

    @Override
    protected void initUI() {
        FormLayout contentLayout = getContentLayout();
        // Row 0 holds the explanations spanning both columns; rows 1 and 2 place a caption in
        // column 0 and its editor in column 1.
        contentLayout.add(0, 0, 2, 1, explanationsComponent, FormAlignment.BOTH_FILL);
        contentLayout.add(0, 1, employeeLabel, FormAlignment.LABEL_WEST);
        contentLayout.add(1, 1, employeeFeedbackEditor, FormAlignment.BOTH_FILL);
        contentLayout.add(0, 2, teamLeaderLabel, FormAlignment.LABEL_WEST);
        contentLayout.add(1, 2, teamLeaderFeedbackEditor, FormAlignment.BOTH_FILL);
        
        // Column 1, the editor column, takes any spare width and is the one shrunk when space runs
        // out, with 100 passed as its crunch value.
        contentLayout.addColumnToFillIfSpaceAvailable(1);
        contentLayout.setColumnToCrunchIfNecessary(1, 100);
    }
    
    private MediaDocument selectDocument() {
        // Only ONRAMP gets the onboarding guidance; any other talk type, including null, gets the
        // general feedback guidance.
        if (model.getValue("lnEngageTalkType") == CalnoLioEngageTalkType.ONRAMP) {
            return createOnRampDocument();
        } else {
            return createFeedbackDocument();
        }
    }
    
    /**
     * Builds two intro paragraphs, a list of guiding questions and an info box, each as a new
     * document per call.
     */
    private MediaDocument createFeedbackDocument() {
        MediaDocument document = new MediaDocument();
        document.addBlock(new ParagraphBlock(new TranslatableTextContent(UIText.DE(
                "Bitte legt hier den Fokus darauf, konstruktives und gegenseitiges Feedback auszutauschen und mögliches Entwicklungspotential zu besprechen."))));
        document.addBlock(new ParagraphBlock(
                new TranslatableTextContent(UIText.DE("Die folgenden Fragen können als Leitfaden dienen:"))));
        ListBlock block = new ListBlock(false);
        block.addBullet(new ListBulletBlock(UIText.DE("Was lief gut?")));
        block.addBullet(new ListBulletBlock(UIText.DE("Was sind die Kernkompetenzen und Stärken des anderen?")));
        block.addBullet(new ListBulletBlock(UIText.DE("Wo braucht der Mitarbeiter mehr Unterstützung?")));
        block.addBullet(new ListBulletBlock(
                UIText.DE("Was kann der Teamleiter und der Mitarbeiter in Zukunft optimieren?")));
        document.addBlock(block);
        InfoBlock infoBlock = new InfoBlock((byte) 1);
        UIText infoText = UIText.DE(
                "Die Dokumentation des Feedback-Gesprächs ist optional und erfolgt erst im Anschluss an das Acme.<c_strong>Engage</c_strong> Gespräch!");
        // Unlike the paragraphs above, which wrap TranslatableTextContent, the info text contains
        // c_strong markup and is turned into a display string for the current format context, then
        // run through PhraseTokenizer to fill the paragraph.
        PhraseTokenizer tokenizer = new PhraseTokenizer(DisplayDataFormatContextManager.toDisplayString((Data) infoText), null);
        ParagraphBlock paragraphBlock = new ParagraphBlock();
        paragraphBlock.fill(tokenizer);
        infoBlock.addBlock(paragraphBlock);
        document.addBlock(infoBlock);
        return document;
    }
    
    /**
     * Same structure as createFeedbackDocument, with a different intro sentence, five questions
     * instead of four, and an info text naming OnRamp instead of Engage.
     */
    private MediaDocument createOnRampDocument() {
        MediaDocument document = new MediaDocument();
        document.addBlock(new ParagraphBlock(new TranslatableTextContent(UIText.DE(
                "Bitte legt hier den Fokus darauf, konstruktives und gegenseitiges Feedback u. a. zu Erfolgen, Performance, Zusammenarbeit oder Verbesserungspotenzialen zu geben."))));
        document.addBlock(new ParagraphBlock(
                new TranslatableTextContent(UIText.DE("Die folgenden Fragen können als Leitfaden dienen:"))));
        ListBlock block = new ListBlock(false);
        block.addBullet(new ListBulletBlock(UIText.DE("Wie verläuft der Einstieg bei Acme?")));
        block.addBullet(new ListBulletBlock(UIText.DE("Wie empfindet der Mitarbeiter seine Einarbeitung?")));
        block.addBullet(new ListBulletBlock(UIText.DE("Was lief bislang gut? Was sollte unbedingt beibehalten werden?")));
        block.addBullet(new ListBulletBlock(UIText.DE("Wo gibt es Verbesserungspotenzial?")));
        block.addBullet(new ListBulletBlock(UIText.DE("Wo braucht der Mitarbeiter mehr Unterstützung?")));
        document.addBlock(block);
        InfoBlock infoBlock = new InfoBlock((byte) 1);
        UIText infoText = UIText.DE(
                "Die Dokumentation des Feedback-Gesprächs ist optional und erfolgt erst im Anschluss an das Acme.<c_strong>OnRamp</c_strong>-Gespräch!");
        // Built the same way as the info paragraph in createFeedbackDocument, so the c_strong
        // markup goes through PhraseTokenizer rather than plain text content.
        PhraseTokenizer tokenizer = new PhraseTokenizer(DisplayDataFormatContextManager.toDisplayString((Data) infoText), null);
        ParagraphBlock paragraphBlock = new ParagraphBlock();
        paragraphBlock.fill(tokenizer);
        infoBlock.addBlock(paragraphBlock);
        document.addBlock(infoBlock);
        return document;
    }
    
    private void updateVisibility() {
        // Hides the whole tab for DEPT_HEAD and shows it for every other role, including null;
        // runs on activation and on each lnEngageRole change while active.
        setShow(model.getValue("lnEngageRole") != CalnoLioEngageRole.DEPT_HEAD);
    }
}
