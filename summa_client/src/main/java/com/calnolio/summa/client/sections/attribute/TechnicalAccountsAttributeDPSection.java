/*
 * Builds the detail panel tab where users set display-language names for three dynamically created
 * technical accounts. A read-only help text with a link to the online help sits above a split
 * pane. The split pane holds a one-column category table on the left and, on the right, one name
 * panel per account, all stacked in the same layout cell. Selecting a table row shows only the
 * matching name panel. Each name panel edits values in the section's panel model under keys built
 * from the account's panel id, and TechnicalAccountAttributeDPSectionModel loads those values from
 * the server and commits them back.
 */
package com.calnolio.summa.client.sections.attribute;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.doc.MediaDocumentSourceHyperlinkHandler;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.EmbeddedHTMLEditor;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.help.HelpManager;
import com.calnolio.lisa.locale.Localizable;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.panelwidgets.LocalizableFieldModel;
import com.calnolio.lisa.panelwidgets.LocalizableNameField;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.splitpane.LeftRightSplitPane;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.lisa.widgets.table.LNTableSelectionEvent;
import com.calnolio.lisa.widgets.table.LNTableSelectionListener;
import com.calnolio.lisa.widgets.table.SelectionVetoException;
import com.calnolio.sarah.client.sections.AbstractOverviewDPSection;
import com.calnolio.sarah.client.sections.attribute.PanelLocalizableNameDataModel;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;

import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The detail panel section for the names per display language of the
 * dynamically created technical accounts.
 */
public class TechnicalAccountsAttributeDPSection extends AbstractOverviewDPSection {

    /**
     * The help document sets this value as its link target and the hyperlink handler recognises
     * it. Both sides must use this same value for the link to open the help.
     */
    private static final String HYPERLINK_PLACEHOLDER = "hyperlinkPlaceholder";

    public TechnicalAccountsAttributeDPSection() {
        super(true);
    }

    @Override
    public Class getDPSectionModelClass() {
        // Ties this section to the model that loads and commits the panel data the name fields
        // edit.
        return TechnicalAccountAttributeDPSectionModel.class;
    }

    @Override
    @Nullable
    public HelpID getHelpID() {
        return HelpID.create("TechnicalAccountAttributeDPSection");
    }

    @Override
    public Data getTitle() {
        return UIText.DE("Dynamische Kontenbezeichnungen");
    }

    @Override
    protected DPSectionTab getOverviewTab() {
        return new OverviewTab(UIText.DE("Dynamische Kontenbezeichnungen"));
    }

    private final class OverviewTab extends DPSectionTab implements Localizable {

        /**
         * Held in a field so that deactivate can remove the same instance; a new lambda would not
         * match the registered listener.
         */
        private final PropertyChangeListener dividerLocationListener = pce -> enforceMinDividerLocation();

        /**
         * The order matches the rows of the category sheet: addNameRow appends to both, so a list
         * index equals its sheet row index. showNameFormPanel relies on this.
         */
        private final List<NameFieldPanel> nameFieldPanels = new ArrayList<>(5);
        private final LeftRightSplitPane splitPane = new LeftRightSplitPane();
        private final FormPanel overviewPanel = new FormPanel(UIText.DE("Dynamische Kontenbezeichnungen"), true);
        private final FormPanel categoryPanel = new FormPanel(UIText.DE("Kategorie"), true);
        private final SimpleMediaDocumentSource documentSource = new SimpleMediaDocumentSource();
        private final LNTableSelectionListener selectionListener = new LNTableSelectionListener() {
            @Override
            public void selectionWillChange(LNTableSelectionEvent event) throws SelectionVetoException {
            }

            @Override
            public void selectionChanged(LNTableSelectionEvent event) {
                // Only the focused row is used, since the sheet has a single column.
                showNameFormPanel(event.getNewSelection().getFocusedCell().getRow());
            }
        };

        private OverviewTab(@NotNull Data title) {
            super(title, true);
        }

        @Override
        public void localeChanged() {
            // Rebuilds the help document so that its UIText strings are rendered again in the new
            // locale.
            documentSource.setMediaDocument(buildHelpDocument());
        }

        @Override
        protected void initDPSection(DPSection dpSection) {
            UILocaleManager.getInstance().addLocalizableWeakReference(this);
        }

        @Override
        protected void activate() {
            // The name fields are activated and deactivated together with the tab, in step with
            // the divider listener handling below.
            for (NameFieldPanel nameFieldPanel : nameFieldPanels) {
                nameFieldPanel.activateNameField();
            }
            // Corrects a divider already below 20 before the listener is added, since the listener
            // only reacts to later changes.
            enforceMinDividerLocation();
            splitPane.getPropertyChangeFacade().addPropertyChangeListener("dividerLocation", dividerLocationListener);
        }

        @Override
        protected void deactivate() {
            for (NameFieldPanel nameFieldPanel : nameFieldPanels) {
                nameFieldPanel.deactivateNameField();
            }
            // Removed on deactivate so that divider moves while the tab is inactive trigger no
            // correction. activate re-adds the listener and corrects once.
            splitPane.getPropertyChangeFacade().removePropertyChangeListener("dividerLocation", dividerLocationListener);
        }

        @Override
        protected void initUI() {
            documentSource.setMediaDocument(buildHelpDocument());
            // Only the placeholder link opens the section's help page; any other link target is
            // ignored.
            documentSource.setHyperlinkHandler(new MediaDocumentSourceHyperlinkHandler() {
                @Override
                public boolean isHyperlinkNavigationAvailable() {
                    return true;
                }

                @Override
                public void handleHyperlink(UIContext context, String hyperLink) {
                    if (HYPERLINK_PLACEHOLDER.equals(hyperLink)) {
                        HelpID helpID = HelpID.create("TechnicalAccountAttributeDPSection");
                        HelpManager.getInstance().showHelp(context, helpID);
                    }
                }
            });
            EmbeddedHTMLEditor htmlEditor = new EmbeddedHTMLEditor(TechnicalAccountsAttributeDPSection.this.context,
                    documentSource, new ReadOnlyHTMLEditorConfig());
            VerticalFormFlowLayout.createDefault(overviewPanel).addRow(htmlEditor);

            Sheet categorySheet = new Sheet();
            categorySheet.addColumn().setColumnAdjustingWeight(1.0);
            categorySheet.addColumnLabels().getLabelCell(0).setValue(UIText.DE("Kategorie"));
            SheetTable categoryTable = new SheetTable(categorySheet);
            categoryTable.getSelectionModel().addSelectionListener(selectionListener);
            categoryTable.getSelectionModel().setSelectionPolicy(1);
            categoryPanel.add(0, 0, categoryTable, FormLayout.NORTH_FILL);
            categoryPanel.addColToFillIfSpaceAvailable(0);
            categoryPanel.addRowToFillIfSpaceAvailable(0);

            InnerFormPanel namesFormPanel = new InnerFormPanel();
            FormLayout namesFormLayout = FormLayout.createEmbeddedDefault(namesFormPanel);
            
            // Each call puts its name panel into cell (0,0) of the same layout and adds a matching
            // sheet row. The ids 3901, 3904 and 3905 become part of the model keys, so changing
            // one changes where its names are stored.
            addNameRow(categorySheet, namesFormLayout, UIText.DE("Positionskonto"),
                    3901L);
            addNameRow(categorySheet, namesFormLayout, UIText.DE("Saldowechsel auf Positionsebene"),
                    3904L);
            addNameRow(categorySheet, namesFormLayout, UIText.DE("Unterschied aus Währungsumrechnung"),
                    3905L);
            namesFormLayout.addColumnToFillIfSpaceAvailable(0);
            namesFormLayout.setColumnToCrunchIfNecessary(0, 10);
            namesFormLayout.addRowToFillIfSpaceAvailable(0);
            namesFormLayout.setRowToCrunchIfNecessary(0, 10);

            splitPane.setLeftComponent(categoryPanel);
            splitPane.setRightComponent(namesFormPanel);

            FormLayout tabLayout = getContentPanelLayout();
            tabLayout.add(0, 0, overviewPanel, FormLayout.BOTH_FILL);
            tabLayout.add(0, 1, splitPane, FormLayout.BOTH_FILL);
            tabLayout.addRowToFillIfSpaceAvailable(1);
            // Only the split-pane row takes extra vertical space; the help text row keeps its
            // preferred height.
            tabLayout.setRowToCrunchIfNecessary(1, 40);

            // Selects the first category row at start, so the first name panel, for
            // Positionskonto, is the one tied to the selection.
            LNTableSelection tableSelection = new LNTableSelection(0, 0);
            categoryTable.getSelectionModel().setSelection(tableSelection, true, true);
        }

        /**
         * The panel and its sheet row are added together, which keeps list index and sheet row
         * equal. fireSheetChanged lets the table pick up the new row.
         */
        private void addNameRow(Sheet categorySheet, FormLayout namesFormLayout, 
                @NotNull Data elementTitle, long panelId) {
            NameFieldPanel nameFieldPanel = new NameFieldPanel(TechnicalAccountsAttributeDPSection.this.model, panelId,
                    UIText.textDE("Name je Anzeigesprache für '%1'").param("%1", elementTitle).build(),
                    TechnicalAccountsAttributeDPSection.this.context);
            nameFieldPanels.add(nameFieldPanel);
            namesFormLayout.add(0, 0, nameFieldPanel, FormLayout.BOTH_FILL);

            // Filling the category sheet.
            categorySheet.addRow().getCell(0).setValue(elementTitle);
            categorySheet.fireSheetChanged();
        }

        /**
         * The hyperlink tags in the text mark where the phrase tokenizer places the
         * HyperlinkContent. Its target is the placeholder handled in initUI.
         */
        private MediaDocument buildHelpDocument() {
            UIText hyperlink = UIText.DE("Online-Hilfe");
            UIText introText = UIText.textDE("Die folgenden Konten werden dynamisch erzeugt "
                    + "und beziehen sich auf andere Konten bzw. Positionen im Datenmodell. "
                    + "Bitte legen Sie die Namen je Anzeigesprache fest. "
                    + "Nähere Informationen insbesondere zur Verwendung von Platzhaltern "
                    + "entnehmen Sie bitte der <hyperlink>%1</hyperlink>.")
                    .param("%1", hyperlink).build();

            HyperlinkContent hyperlinkContent = new HyperlinkContent(hyperlink, HYPERLINK_PLACEHOLDER, hyperlink);
            PhraseTokenizer phraseTokenizer = new PhraseTokenizer(introText, new HyperlinkContent[]{hyperlinkContent});
            MediaDocument doc = new MediaDocument();
            doc.addBlock(phraseTokenizer.createParagraphBlock());
            return doc;
        }

        /**
         * Shows the panel at the given index and hides every other one; an index outside the list
         * hides all of them.
         */
        private void showNameFormPanel(int index) {
            for (int i = 0; i < nameFieldPanels.size(); ++i) {
                NameFieldPanel panel = nameFieldPanels.get(i);
                panel.setVisible(i == index);
            }
        }

        /**
         * Keeps at least 20 of the left category table visible. For example, a divider dragged to
         * 5 is reset to 20, while one at 150 stays where it is.
         */
        private void enforceMinDividerLocation() {
            if (splitPane.getDividerLocation() < 20) {
                splitPane.setDividerLocation(20);
            }
        }

    }

    /**
     * A titled form wrapping a single localized name field for one account.
     */
    private static class NameFieldPanel extends FormPanel {

        private final LocalizableNameField nameField;
        private final LocalizableFieldModel<NameData> nameModel;

        private NameFieldPanel(PanelModel panelModel, long panelId, @NotNull Data title, DetailPanelContext context) {
            super(title, true);
            // The name model reads and writes the shared panel model, so edits made here land in
            // the map that TechnicalAccountAttributeDPSectionModel commits.
            nameModel = new LocalizedNameDataModel(panelModel, panelId);
            nameField = new LocalizableNameField(nameModel, context);
            layoutNameField();
        }

        private void activateNameField() {
            nameField.activate();
        }

        private void deactivateNameField() {
            nameField.deactivate();
        }

        private void layoutNameField() {
            getFormLayout().add(0, 0, nameField, FormAlignment.BOTH_FILL);
            // A 1x1 preferred size lets the layout, rather than the field's content, decide the
            // field's size, so the field can shrink and fill the panel.
            nameField.setPreferredSize(new Dimension(1, 1));
            getFormLayout().addColumnToFillIfSpaceAvailable(0);
            // Ensure that the name is as compact as possible.
            getFormLayout().setRowToCrunchIfNecessary(0, 10);
            getFormLayout().setColumnToCrunchIfNecessary(0, 10);
            getFormLayout().addRowToFillIfSpaceAvailable(0);
        }

    }

    /**
     * Appends the panel id to both keys, so the three accounts keep separate entries in the one
     * panel model map. For example, 3901 gives TechnicalAccountGlobalName3901 and
     * TechnicalAccountValueMap3901.
     */
    private static class LocalizedNameDataModel extends PanelLocalizableNameDataModel {

        private final String valueMapKey;

        private LocalizedNameDataModel(PanelModel panelModel, long panelId) {
            super(panelModel, "TechnicalAccountGlobalName" + panelId, AttributableDimensionType.VALUEHOLDER);
            valueMapKey = "TechnicalAccountValueMap" + panelId;
        }

        @Override
        public String getAttributeValueMapKey() {
            return valueMapKey;
        }

    }

}
