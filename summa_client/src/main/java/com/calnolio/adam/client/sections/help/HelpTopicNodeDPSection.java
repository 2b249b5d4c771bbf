/*
 * Shows and edits one help topic in a detail panel: a general form with type, status and help ID
 * above a horizontal split of per-language panels. The German panel edits the model's name and
 * description. Every other panel shows a language container's document read-only, with
 * translation-state highlights, red object borders and translation actions in its context menu.
 * Model property changes for the help state and the language container list refresh the labels and
 * panels. The per-project list of selected secondary languages, kept in the application frame's
 * view configuration, decides which translated panels are visible, and it is only watched between
 * activate and deactivate.
 */
package com.calnolio.adam.client.sections.help;

import com.calnolio.adam.client.sections.translation.TranslationUserActions;
import com.calnolio.adam.shared.HelpLanguageContainer;
import com.calnolio.adam.shared.communication.servlet.imdb.AdamHelpServlet;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.navigation.AnchorTarget;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.doc.editor.EditableHTMLEditor;
import com.calnolio.lisa.doc.editor.HTMLEditorAdditionalPopupMenuController;
import com.calnolio.lisa.doc.editor.HTMLEditorConfig;
import com.calnolio.lisa.doc.editor.HTMLEditorDocument;
import com.calnolio.lisa.doc.editor.HTMLEditorHighlightModel;
import com.calnolio.lisa.doc.editor.HTMLEditorObjectBorderModel;
import com.calnolio.lisa.doc.editor.HTMLEditorSelection;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.embedded.MediaDocumentFile;
import com.calnolio.lisa.doc.embedded.MediaDocumentImage;
import com.calnolio.lisa.doc.embedded.MediaDocumentObject;
import com.calnolio.lisa.doc.embedded.MediaDocumentSymbol;
import com.calnolio.lisa.doc.html.InfoBlock;
import com.calnolio.lisa.doc.html.MediaContent;
import com.calnolio.lisa.doc.html.MediaDocumentPartFactory;
import com.calnolio.lisa.doc.html.ObjectContent;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.view.EditorViewFactory;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNAction;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.PopupVerticalFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.menu.LNCheckBoxMenuItem;
import com.calnolio.lisa.widgets.splitpane.LNMultiSplitPane;
import com.calnolio.lisa.widgets.tabbedpane.PopupManager;
import com.calnolio.lisa.widgets.textarea.LNSquiggleUnderlineHighlightPainter;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.sarah.client.tree.DefaultSarahHTMLEditorConfig;
import com.calnolio.sarah.client.tree.DefaultSarahMediaDocumentSource;
import com.calnolio.sarah.client.tree.PanelModelSarahMediaDocumentSource;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.LinkTreeDataNode;
import com.calnolio.ui_scaling.service.UIScalingManagerService;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPopupMenu;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.html.HTML;

import jvm.ui_svg.resources.SwingIcon;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class HelpTopicNodeDPSection extends NonScrollingDPSection implements Usable.Callback, AnchorTarget
{
    /**
     * Built with this section as its usable callback, so shouldSetUsable below decides how each of
     * its components reacts to edit mode.
     */
    private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true, this);
    private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();
    private final PanelStringField helpIdField = new PanelStringField();
    private final LNLabel statusLabel = new LNLabel();
    /**
     * Text is set by updateStateLabels from the current help state; a click goes through
     * buttonListener to toggleHelpState.
     */
    private final LNHyperlink changeStateLink = new LNHyperlink();
    private final LNHyperlink toggleLanguagesLink = new LNHyperlink(UIText.DE("Sekundärsprachen ein- und ausblenden"));
    private final LNMultiSplitPane languageSplitPane = LNMultiSplitPane.createHorizontal();

    /**
     * Keyed by language key; the insertion order is the order in which refreshLanguageSections
     * hands the panels to the split pane, so the German panel, added first, stays leftmost.
     */
    private final Map<String, HelpLanguageSection> languageSections = new LinkedHashMap<String, HelpLanguageSection>();

    /**
     * Last value passed to setUsableComponents, kept so that panels created later by
     * refreshLanguageSections start in the same state.
     */
    private boolean usable;

    @Override
    public void initDPSection()
    {
        // Fields are bound to the model before refreshLanguageSections and updateStateLabels,
        // which also read model values.
        typeLabel.setModelAndKey(model, "key_type", "oid");
        helpIdField.setModelAndKey(model, "helpID");
        // One listener serves both properties and tells them apart by name; it stays registered
        // for the life of this section.
        model.getPropertyChangeFacade().addPropertyChangeListener("languageContainerList", helpStateListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("helpState", helpStateListener);
        refreshLanguageSections();
        updateStateLabels();
        buildLayout();
    }

    @Override
    public void setUsableComponents(boolean isUsable)
    {
        // The flag is stored as well as applied, because language panels built later read it.
        this.usable = isUsable;
        generalPanel.setUsable(isUsable);
        setLanguageSectionsUsable(isUsable);
    }

    @Override
    public boolean shouldSetUsable(Usable usable, boolean isUsable)
    {
        if (usable == changeStateLink)
            return !isUsable && !(Boolean)model.get("isReadOnlyAutoGenerated");
        else if (usable == toggleLanguagesLink)
            return !isUsable;

        return isUsable;
    }

    public Class getDPSectionModelClass()
    {
        return HelpTopicNodeDPSectionModel.class;
    }

    @Override
    public void activate()
    {
        // Registered before refreshSelectedLanguages, so a change that this first refresh writes
        // back is also seen by the listener; deactivate removes the same listener.
        context.getAppFrameViewConfig().getPropertyChangeFacade().addPropertyChangeListener("selectedLanguageKeys", languageSelectionListener);
        refreshSelectedLanguages();
    }

    @Override
    public void deactivate()
    {
        context.getAppFrameViewConfig().getPropertyChangeFacade().removePropertyChangeListener("selectedLanguageKeys", languageSelectionListener);
    }

    public DetailPanelTitleComponent[] getTitleComponents()
    {
        // Each call builds new components; the task component reads the model through a supplier
        // rather than a fixed reference.
        return new DetailPanelTitleComponent[]
        {
                new TaskableDetailPanelTitleComponent(context, () -> model),
                new ChangeEventDetailPanelTitleComponent(context)
        };
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Data getTitle()
    {
        return UIText.DE("Allgemein");
    }

    public void navigateToAnchor(@NotNull String anchor)
    {
        // Anchors without a leading '#' are ignored. The '#' is removed before lookup, so "#intro"
        // is searched as "intro" in every language panel.
        if (anchor.startsWith("#"))
        {
            // every section scrolls; the error is shown unless all of them found the target
            boolean allFound = languageSections.values().stream()
                    .map(section -> section.editor.getHTMLEditor().scrollToReferenceReturnSuccess(anchor.substring(1)))
                    .reduce(Boolean.valueOf(true), Boolean::logicalAnd);
            if (!allFound)
            {
                // The message shows the anchor with its '#', as it was passed in.
                UIText message = UIText.textDE("Ungültiger Hyperlink: Das Hyperlink-Ziel '%1' ist in dem Dokument nicht vorhanden!")
                        .param("%1", Text.valueOf(anchor)).build();
                LNOptionPane.showErrorMessage(HelpTopicNodeDPSection.this, Text.NIL, message);
            }
        }
    }

    /**
     * Empty hook that buildLayout calls with the general panel's layout and the values 2 and 3.
     * Row 2 of the general panel is left free by buildLayout; subclasses may override this to fill
     * it.
     */
    protected void addAdditionalRow(FormLayout generalPanelLayout, int column, int specialColumn)
    {
    }

    private void buildLayout()
    {
        // A zero minimum height leaves the height to the layout while keeping the field at least
        // 200 wide.
        helpIdField.setMinimumSize(new Dimension(200, 0));

        generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
        generalPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")));
        // Type spans columns 1 to 4 of row 0. Row 1 holds status, the state link and the help ID,
        // and the toggle link spans all five columns in row 3.
        generalPanel.add(1, 0, 4, 1, typeLabel, FormPanel.HORIZONTAL_FILL);
        generalPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Status:")), FormPanel.NORTHWEST);
        generalPanel.add(1, 1, statusLabel, FormPanel.NORTHWEST);
        generalPanel.add(2, 1, changeStateLink, FormPanel.NORTHWEST);
        generalPanel.add(3, 1, LNLabel.createCaption(UIText.DE("Hilfe-ID:")), FormPanel.LABEL_WEST);
        generalPanel.add(4, 1, helpIdField, FormPanel.HORIZONTAL_FILL);
        addAdditionalRow(generalPanel.getFormLayout(), 2, 3);
        generalPanel.add(0,3,5,1, toggleLanguagesLink);
        generalPanel.setHorizontalGapBefore(changeStateLink, FormGap.GAP_BETWEEN_COLUMNS);
        // Column 2 (the state link) and row 1 take any spare space, so the help ID caption and
        // field are pushed to the right edge.
        generalPanel.addColToFillIfSpaceAvailable(2);
        generalPanel.addRowToFillIfSpaceAvailable(1);
        generalPanel.enableToggling("helpTopicNodeDPSection");

        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
        layout.addRow(generalPanel);
        layout.addRow(languageSplitPane);

        // A single listener serves both links and dispatches on the event source.
        changeStateLink.addActionListener(buttonListener);
        toggleLanguagesLink.addActionListener(buttonListener);
    }

    private void refreshSelectedLanguages()
    {
        // The toggle link only makes sense when the model reports i18n as enabled.
        toggleLanguagesLink.setVisible(isI18nEnabled());
        List<String> selectedLanguageKeys = getSelectedLanguageKeys();
        // Null means no selection has been stored for this project yet, and it is left that way.
        if (selectedLanguageKeys == null)
            return;
        ArrayList<String> existingLanguages = new ArrayList<>();
        // Keeps the stored order but drops keys without a panel. For example, a stored [en, xx]
        // with panels for de and en is written back as [en].
        for (String languageKey : selectedLanguageKeys)
        {
            if (languageSections.containsKey(languageKey))
                existingLanguages.add(languageKey);
        }
        setSelectedLanguageKeys(existingLanguages);
    }

    private void showLanguagePopup()
    {
        JPopupMenu popupMenu = new JPopupMenu();
        // The flow layout is tied to the toggle link, which is also the anchor used for the popup.
        popupMenu.setLayout(new PopupVerticalFlowLayout(toggleLanguagesLink));
        for(HelpLanguageContainer languageContainter : getLanguageContainers())
        {
            UILocale locale = TranslationUtil.getTranslatableUILocale(languageContainter.getLanguageKey());
            LNAction action = new LNAction(Text.safeValueOf(locale.getName()))
            {
                public void actionPerformed(ActionEvent actionEvent)
                {
                    // The key is read from the action itself, because one anonymous action type
                    // serves every menu item.
                    String languageKey = (String) getValue("LanguageKey");
                    toggleLanguage(languageKey);
                }
            };
            // The key stored is the UI locale's key, which is then used both for the check state
            // and for toggling.
            action.putValue("LanguageKey", locale.getKey());
            LNCheckBoxMenuItem item = new LNCheckBoxMenuItem(action, UIScalingManagerService.getDefaultUIScaleContext());
            // The check mark reflects the selection when the popup is built and is not updated
            // while it is open.
            item.setSelected(isLanguageSelected(locale.getKey()));
            popupMenu.add(item);
        }
        // The y offset of the link's height places the popup just below the link.
        PopupManager.showPopup(popupMenu, toggleLanguagesLink, 0, toggleLanguagesLink.getHeight());
    }

    private Long getProjectOid()
    {
        return (Long) model.get("projectOID");
    }

    private List<String> getSelectedLanguageKeys()
    {
        // The selection is stored per project, so topics in the same project share which secondary
        // languages are shown.
        return context.getAppFrameViewConfig().getHelpTopicSelectedLanguageKeys(getProjectOid());
    }

    private void setSelectedLanguageKeys(List<String> languageList)
    {
        context.getAppFrameViewConfig().setHelpTopicSelectedLanguageKeys(getProjectOid(), languageList);
    }

    private boolean isLanguageSelected(String languageKey)
    {
        // With i18n off, every language counts as unselected, whatever the stored list holds.
        if (!isI18nEnabled())
            return false;
        List<String> selectedLanguageKeys = getSelectedLanguageKeys();
        return selectedLanguageKeys != null && selectedLanguageKeys.contains(languageKey);
    }

    private void toggleLanguage(String languageKey)
    {
        List<String> languageList = getSelectedLanguageKeys();
        if (languageList == null)
        {
            // Wrapped in an ArrayList because a singleton list cannot be changed, and later
            // toggles add to or remove from the stored list.
            languageList = new ArrayList<>(Collections.singletonList(languageKey));
        } else
        {
            // A toggle works in both directions: with [en, fr] stored, toggling fr gives [en], and
            // toggling it again gives [en, fr].
            int index = languageList.indexOf(languageKey);
            if (index >= 0)
                languageList.remove(index);
            else
                languageList.add(languageKey);
        }
        setSelectedLanguageKeys(languageList);
    }

    private List<HelpLanguageContainer> getLanguageContainers()
    {
        return (List<HelpLanguageContainer>) model.get("languageContainerList");
    }

    private boolean isI18nEnabled()
    {
        return (Boolean) model.get("isI18NEnabled");
    }

    private void refreshLanguageSections()
    {
        // With i18n off, every panel is discarded and rebuilt below. With it on, existing panels
        // are kept and only updated.
        if (!isI18nEnabled())
            languageSections.clear();
        
        // The German panel is bound straight to the model's name and description keys, not to a
        // container, and this method never changes its visibility.
        if (languageSections.get(UILocale.German.getKey()) == null)
            languageSections.put(UILocale.German.getKey(), new HelpLanguageSection(context, model, "name", "descriptionMediaDocument"));

        for (HelpLanguageContainer languageContainer : getLanguageContainers())
        {
            // A new key gets a new read-only panel. A known key keeps its panel, and the new
            // container's title, name and document are applied to it.
            if (languageSections.get(languageContainer.getLanguageKey()) == null)
                languageSections.put(languageContainer.getLanguageKey(), new HelpLanguageSection(context, languageContainer));
            else
                languageSections.get(languageContainer.getLanguageKey()).applyContainer(languageContainer);
            // Visibility is recalculated on every refresh. When i18n is off, every container panel
            // is hidden because isLanguageSelected returns false.
            languageSections.get(languageContainer.getLanguageKey()).setVisible(isLanguageSelected(languageContainer.getLanguageKey()));
        }
        // Newly created panels would otherwise not match the current edit mode of the section.
        setLanguageSectionsUsable(usable);
        // Panels whose language no longer appears in the container list stay in the map when i18n
        // is on, so they are still passed to the split pane.
        languageSplitPane.fill(languageSections.values());
    }

    private void setLanguageSectionsUsable(boolean isUsable)
    {
        for (HelpLanguageSection section : languageSections.values())
        {
            section.setUsable(isUsable);
        }
    }


    private void updateStateLabels()
    {
        // help state 2 means "in progress"
        boolean inProgress = model.get("helpState").equals((byte) 2);
        // The model value has to be a boxed Byte; equals against the byte literal is false for an
        // Integer 2, so such a value would show the other labels.
        statusLabel.setText(inProgress ? UIText.DE("in Arbeit") : UIText.DE("freigegeben"));
        statusLabel.setIcon(inProgress ? SwingIcon.Task_In_Progress_16 : SwingIcon.OK_16);
        changeStateLink.setText(inProgress ? UIText.DE("Freigeben") : UIText.DE("Status auf 'in Arbeit' setzen"));
    }

    private void toggleHelpState()
    {
        boolean inProgress = model.get("helpState").equals((byte) 2);

        try
        {
            // The state flips between 2 and 1. The labels are not changed here; they only change
            // when the model reports a new helpState to helpStateListener.
            byte newState = inProgress ? (byte) 1 : (byte) 2;
            // The object ID is that of the resolved help node, so a linked node updates the node
            // it points to.
            ServletAccess.get(AdamHelpServlet.class).updateState(getCurrentHelpNode(context).getObjectID(), newState);
        }
        catch (ServerAccessException e)
        {
            // A server failure is shown to the user, and both the model and the labels stay as
            // they were.
            ServerAccessUIUtil.showErrorMessage(context, e);
        }
    }

    private static TreeDataNode getCurrentHelpNode(DetailPanelContext context)
    {
        // A link node is replaced by its owner, so server calls and translation actions act on the
        // real help node and not on the link.
        TreeDataNode treeDataNode = (TreeDataNode)context.getCurrentExplorerNode();
        if (treeDataNode instanceof LinkTreeDataNode)
        {
            treeDataNode = ((LinkTreeDataNode)treeDataNode).getOwner();
        }
        return treeDataNode;
    }

    private final PropertyChangeListener helpStateListener = new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            // Other property names are ignored, since only these two are registered.
            if (evt.getPropertyName().equals("helpState"))
                updateStateLabels();
            else if (evt.getPropertyName().equals("languageContainerList"))
                refreshLanguageSections();
        }
    };

    private final PropertyChangeListener languageSelectionListener = evt -> {
        // Registered only for selectedLanguageKeys, so the exception path is reached only if the
        // listener is registered for another property.
        if (Util.equals(evt.getPropertyName(), "selectedLanguageKeys"))
            refreshLanguageSections();
        else
            throw new IllegalStateException("snh: unknown component");
    };


    private final ActionListener buttonListener = (ActionEvent event) ->
    {
        // Only the two links are given this listener, in buildLayout.
        if (event.getSource() == toggleLanguagesLink)
            showLanguagePopup();
        else if (event.getSource() == changeStateLink)
            toggleHelpState();
        else
            throw new IllegalStateException("snh: unknown source");
    };

    private static class HelpEditorConfig extends DefaultSarahHTMLEditorConfig
    {
        public Set<HTMLEditorConfig.HTMLEditorElement> getAvailableElementsToCreate()
        {
            // Every editor element except DOT can be created in the German description.
            EnumSet<HTMLEditorConfig.HTMLEditorElement> set = EnumSet.allOf(HTMLEditorConfig.HTMLEditorElement.class);
            set.remove(HTMLEditorConfig.HTMLEditorElement.DOT);
            return set;
        }

        /**
         * Cross references are enabled, which lets navigateToAnchor find targets in the documents.
         */
        public boolean isCrossReferenceAvailable()
        {
            return true;
        }

        public byte getMediaDocumentIconAvailableType()
        {
            return 2;
        }
    }

    /**
     * One panel per language: a title field above an HTML editor that fills the rest. The two
     * constructors give a German panel bound to the model or a translated panel fed from a
     * language container.
     */
    private class HelpLanguageSection extends FormPanel implements Usable.Callback
    {
        private final PanelDataField titleField;
        private final DefaultSarahMediaDocumentSource mediaSource;
        private final HelpMediaDocumentSource2 highlightSource;
        private final EditableHTMLEditor editor;

        /**
         * The German panel's editor uses the editable help config. highlightSource stays null, so
         * the null checks below skip every highlight and read-only handling for it.
         */
        private HelpLanguageSection(UIContext context, DPSectionModel model, String nameKey, String descriptionKey)
        {
            super(Name.valueOf(UILocale.German.getName()), true);
            titleField = new PanelDataField(context, Name.TYPE);
            titleField.setModelAndKey(model, nameKey);

            // The media source reads the description and name from the section model under the
            // given keys once activated on it.
            mediaSource = new PanelModelSarahMediaDocumentSource(descriptionKey, nameKey);
            mediaSource.activate(model);
            highlightSource = null;

            editor = new EditableHTMLEditor(context, mediaSource, new HelpEditorConfig());
            layoutFields();
        }

        /**
         * Translated panel: the same object serves as media source, highlight model, popup menu
         * controller and border model for its editor.
         */
        private HelpLanguageSection(DetailPanelContext context, HelpLanguageContainer languageContainer)
        {
            super(true);
            // Only translated panels use themselves as usable callback, and shouldSetUsable below
            // answers false for every component.
            this.setUsableCallback(this);

            titleField = new PanelDataField(context);
            highlightSource = new HelpMediaDocumentSource2(context, languageContainer);
            mediaSource = highlightSource;

            // Read-only editor that still shows its buttons panel.
            ReadOnlyHTMLEditorConfig editorConfig = new ReadOnlyHTMLEditorConfig()
            {
                public boolean shouldShowButtonsPanel()
                {
                    return true;
                }
            };
            editor = new EditableHTMLEditor(context, mediaSource, editorConfig, highlightSource);
            editor.getHTMLEditor().setAdditionPopupMenuController(highlightSource);
            editor.getHTMLEditor().setBorderModel(highlightSource);
            layoutFields();

            applyContainer(languageContainer);
        }

        @Override
        public boolean shouldSetUsable(Usable component, boolean isUsable)
        {
            // Answers false for each component of a translated panel, whatever isUsable is.
            return false;
        }

        @Override
        public void setUsable(boolean isUsable)
        {
            // The usable flag is handed on to the highlight source's read-only flag, which decides
            // whether the context menu offers any actions.
            super.setUsable(isUsable);
            if (highlightSource != null)
                highlightSource.setReadOnly(isUsable);
        }

        /**
         * Called from the constructor and again by refreshLanguageSections on each container list
         * change. The title is the locale's name for the container's key.
         */
        private void applyContainer(HelpLanguageContainer languageContainer)
        {
            setTitle(Text.safeValueOf(TranslationUtil.getTranslatableUILocale(languageContainer.getLanguageKey()).getName()));
            titleField.setData(languageContainer.getName());
            if (highlightSource != null)
                highlightSource.setContainer(languageContainer);
            // The container is set on the highlight source before the document, so highlight and
            // border lookups for the new document use the new container.
            mediaSource.setMediaDocument(languageContainer.getMediaDocument());
        }

        /**
         * The title sits in row 0. The editor spans both columns of row 1, and column 1 and row 1
         * take spare space, so the editor grows with the panel.
         */
        private void layoutFields()
        {
            this.getFormLayout().add(0, 0, LNLabel.createCaption(UIText.DE("Titel:")), FormPanel.LABEL_WEST);
            this.getFormLayout().add(1, 0, titleField, FormPanel.HORIZONTAL_FILL);
            this.getFormLayout().add(0, 1, 2, 1, editor, FormPanel.BOTH_FILL);
            this.getFormLayout().addColumnToFillIfSpaceAvailable(1);
            this.getFormLayout().addRowToFillIfSpaceAvailable(1);
        }
    }

    /**
     * Document source for one translated language that also marks translation state: highlights on
     * text, borders on embedded objects and translation actions in the editor's context menu.
     */
    private class HelpMediaDocumentSource2 extends DefaultSarahMediaDocumentSource implements
            HTMLEditorHighlightModel,
            HTMLEditorAdditionalPopupMenuController,
            HTMLEditorObjectBorderModel
    {
        private final DetailPanelContext detailContext;
        /**
         * Red squiggly underline for text whose translation state is MISSING.
         */
        private final Highlighter.HighlightPainter missingPainter = new LNSquiggleUnderlineHighlightPainter(LookAndFeel.COLOR_FOREGROUND_RED);
        /**
         * Light grey background for text whose translation state is UNNECESSARY.
         */
        private final Highlighter.HighlightPainter unnecessaryPainter = new DefaultHighlighter.DefaultHighlightPainter(LookAndFeel.COLOR_BORDER_LIGHT_GREY);

        /**
         * Replaced by setContainer; the constructor sets it first, so lookups never see it empty.
         */
        private HelpLanguageContainer container;

        /**
         * When set, the context menu gets no actions at all.
         */
        private boolean readOnly;

        HelpMediaDocumentSource2(DetailPanelContext detailContext, HelpLanguageContainer languageContainer)
        {
            this.detailContext = detailContext;
            setContainer(languageContainer);
        }

        /**
         * Walks the element tree breadth-first from the root with a queue. Every element that
         * carries a metaInformation attribute is looked up by that value in the container, and a
         * highlight covering the element's offsets is added when its state has a painter. Children
         * are always queued, so a child with its own metaInformation can add a highlight inside
         * its parent's.
         */
        public Collection<Highlighter.Highlight> getHighlights(HTMLEditorDocument document)
        {
            Collection<Highlighter.Highlight> highlights = new ArrayList<>();
            Deque<Element> elements = new ArrayDeque<Element>();
            elements.add(document.getDefaultRootElement());
            while (!elements.isEmpty())
            {
                Element element = elements.removeFirst();
                // The attribute lookup is only possible on elements that are also attribute sets;
                // the others still have their children visited below.
                if (element instanceof AttributeSet)
                {
                    Object metaInfo = ((AttributeSet)element).getAttribute("metaInformation");
                    if (metaInfo != null)
                    {
                        HelpLanguageContainer.TranslationState state = container.getTextTranslationState(metaInfo.toString());
                        Highlighter.HighlightPainter highlightPainter = painterFor(state);
                        if (highlightPainter != null)
                        {
                            highlights.add(new HTMLEditorHighlightModel.DefaultHighlightInfo(element.getStartOffset(),
                                    element.getEndOffset(), highlightPainter));
                        }
                    }
                }

                // Children are appended to the end of the queue, so each level is finished before
                // the next one starts.
                for (int i = 0; i < element.getElementCount(); i++)
                {
                    elements.add(element.getElement(i));
                }
            }

            return highlights;
        }

        public UserActionList getAdditionPopupUserActionList(HTMLEditorDocument document, HTMLEditorSelection selection, boolean selectionResetByPopup)
        {
            UserActionList result = new UserActionList();

            // Read-only gives an empty list, so the menu has no translation entries.
            if (readOnly)
                return result;

            HTMLEditorDocument.HTMLCharacterElement[] selectedElements = selection.getSelectedCharacterElements();
            // Only a selection of exactly one character element gets actions; none or several give
            // an empty list.
            if (selectedElements.length == 1)
            {
                String languageKey = container.getLanguageKey();
                HTMLEditorDocument.HTMLCharacterElement selectedElement = selectedElements[0];
                // An image tag stands for an embedded object. The actions depend on the object's
                // class and on its translation state in this container.
                if (selectedElement.getTag() == HTML.Tag.IMG)
                {
                    TreeDataNode currentHelpNode = HelpTopicNodeDPSection.getCurrentHelpNode(detailContext);
                    MediaDocumentObject selectedObject = ObjectContent.getObject(selectedElement, (byte) 1);
                    HelpLanguageContainer.TranslationState translationState = container.getTranslationState(selectedObject.getObjectID());
                    // Only VALID counts as an existing translation. It decides the image action's
                    // mode and whether a delete action is added.
                    boolean translationExists = translationState == HelpLanguageContainer.TranslationState.VALID;

                    // The necessity action is offered for each object type, before the
                    // type-specific action.
                    result.add(new HelpActions.TranslationNecessityAction(detailContext, currentHelpNode, selectedObject.getObjectID(),
                                    translationState));

                    if (selectedObject instanceof MediaDocumentImage)
                    {
                        result.add(new HelpActions.ImageTranslationAction(detailContext, currentHelpNode, languageKey,
                                (MediaDocumentImage) selectedObject, translationExists, container.getMediaDocument(), this));
                    }
                    else if (selectedObject instanceof MediaDocumentFile)
                    {
                        result.add(new HelpActions.FileTranslationAction(detailContext, currentHelpNode, languageKey,
                                (MediaDocumentFile) selectedObject));
                    }
                    else if (selectedObject instanceof MediaDocumentSymbol)
                    {
                        result.add(new HelpActions.SymbolTranslationAction(detailContext, currentHelpNode, languageKey,
                                (MediaDocumentSymbol) selectedObject));
                    }
                    else
                    {
                        // Objects other than image, file and symbol stop the menu with the class
                        // name.
                        throw new ClassCastException(selectedObject.getClass().getName());
                    }

                    if (translationExists)
                    {
                        result.add(new HelpActions.DeleteTranslationAction(detailContext, currentHelpNode, languageKey,
                                selectedObject.getObjectID()));
                    }
                }
                else
                {
                    // Text inside a single info block of type 4 or 5 gets no actions.
                    if (isSpecialInfoBlockSelection(selection))
                        return result;

                    // Only plain text and hyperlinks qualify. Other inline elements give an empty
                    // list.
                    if (selectedElement.isText() || selectedElement.getTag() == EditorViewFactory.TAG_HYPERLINK)
                    {
                        MediaContent selectedText = (MediaContent) MediaDocumentPartFactory.create(selectedElement, true,
                                selectedElement.getStartOffset(), selectedElement.getEndOffset(), (byte) 1);

                        // A selection with no printable text, such as only whitespace, gets no
                        // actions.
                        if (!StringUtil.isEmpty(selectedText.getPrintableText()))
                        {
                            // The translation key belongs to the paragraph at the selection's
                            // mark, not to the selected run, so any text in a paragraph offers the
                            // same actions.
                            HTMLEditorDocument.HTMLBlockElement paragraphElement = document.getHTMLParagraphElement(selection.getMark());
                            ParagraphBlock paragraph = (ParagraphBlock) MediaDocumentPartFactory.create(paragraphElement, true,
                                    paragraphElement.getStartOffset(), paragraphElement.getEndOffset(), (byte) 1);

                            // A paragraph without metaInformation has no translation key, and no
                            // actions are added.
                            String translationKey = paragraph.getMetaInformation();
                            if (translationKey != null)
                            {
                                HelpLanguageContainer.TranslationState translationState = container.getTextTranslationState(translationKey);
                                result.addAll(TranslationUserActions.createUserActionList(detailContext,
                                        translationKey, translationState, HelpTopicNodeDPSection.getCurrentHelpNode(detailContext),
                                        languageKey, (Boolean) HelpTopicNodeDPSection.this.model.get("isReadOnlyAutoGenerated")));
                            }
                        }

                    }
                }
            }

            return result;
        }

        public int getBorderStroke(MediaDocumentObject object)
        {
            // Only objects whose state is MISSING get a stroke (3); each other state gives 0.
            HelpLanguageContainer.TranslationState translationState = container.getTranslationState(object.getObjectID());
            if (translationState == HelpLanguageContainer.TranslationState.MISSING)
                return 3;
            return 0;
        }

        public Color getBorderColor(MediaDocumentObject object)
        {
            // Every object gets the same color, so the stroke alone decides which objects show a
            // border.
            return LookAndFeel.COLOR_BORDER_RED;
        }

        private void setContainer(HelpLanguageContainer languageContainer)
        {
            // Listeners of this source are notified after each container change, including the
            // first one from the constructor.
            container = languageContainer;
            fireDocumentSourceChanged();
        }

        private void setReadOnly(boolean isReadOnly)
        {
            this.readOnly = isReadOnly;
        }

        private boolean isSpecialInfoBlockSelection(HTMLEditorSelection selection)
        {
            // Anything other than a single info block selection counts as not special.
            if (selection.isSingleInfoBlockSelection())
            {
                InfoBlock infoBlock = (InfoBlock) selection.getSingleInfoBlockSelectiion().createHTMLBlock(false);
                // Types 4 and 5 are the only info block types treated as special here.
                if (infoBlock.getType() == 4 ||
                    infoBlock.getType() == 5)
                    return true;
            }
            return false;
        }

        private Highlighter.HighlightPainter painterFor(HelpLanguageContainer.TranslationState state)
        {
            // Switching on a null state throws a NullPointerException. States other than MISSING
            // and UNNECESSARY give no painter, so the text is not highlighted.
            switch (state)
            {
                case MISSING:
                    return missingPainter;
                case UNNECESSARY:
                    return unnecessaryPainter;
                default:
                    return null;
            }
        }
    }
}
