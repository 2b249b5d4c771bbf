/*
 * Builds a non-modal help dialog where the user picks a foreign language and the object types to
 * check, then asks the help servlet for a table of missing translations below the current node and
 * shows it in a table report viewer. The object types are paragraphs, graphics, files and symbols.
 * The checkboxes and the language list are created in fillConfigurationPanel and read in
 * generateReport, so that call order is required. The language choices are the foreign
 * translatable UI locales, each wrapped in LocaleOption so the combo box can render it. Hyperlinks
 * in the table navigate by object ID, and printing goes through the viewer's print handler.
 */
package com.calnolio.adam.client.sections.help;

import com.calnolio.adam.shared.communication.servlet.imdb.AdamHelpServlet;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.lisa.application.viewconfig.DialogBoundsConfig;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.FormattedObject;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNButtonFactory;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.FormattedObjectListCellRenderer;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.service.xwindowservice.swing.DialogIdUIInitialization;
import com.calnolio.lisa.widgets.table.LNCellImage;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletRequestAbortController;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.ui_x.dialog.DialogBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialog that allows a user to list missing translations below a help topic node.
 */
final class MissingTranslationsReportDialog extends AbstractHelpTopicNodeReportActionDialogCreator<SimpleTableReport, SimpleTableReportViewer> {
    /**
     * These five controls are assigned in fillConfigurationPanel and stay null before it runs.
     */
    private LNCheckBox paragraphsBox;
    private LNCheckBox graphicsBox;
    private LNCheckBox filesBox;
    private LNCheckBox symbolsBox;
    private ListSelectionField localeSelectionField;


    /** Shows this dialog. */
    static void showDialog(UIContext context, TreeDataNode currentHelpNode) {
        MissingTranslationsReportDialog creator = new MissingTranslationsReportDialog(context, currentHelpNode);
        DialogBuilder.forOKCancel(context)
            .title(UIText.DE("Fehlende Übersetzungen anzeigen"))
            .content(creator.mainPanel)
            .setSpecialUIInitialization(new DialogIdUIInitialization(DialogBoundsConfig.Type.HelpTopicNodeShowMissingTranslationsDialog))
            .notModal()
            .okayButtonHidden()
            .cancelButtonText(UIText.DE("Beenden (DE:Fertig)"))
            .defaultButton(creator.generateReportButton)
            .owner(context)
            .create()
            .show();
    }


    private MissingTranslationsReportDialog(UIContext context, TreeDataNode currentHelpNode) {
        super(currentHelpNode, context);
    }


    @Override
    protected SimpleTableReport generateReport(StatusListener statusListener, ServletRequestAbortController abortController) throws Exception {
        // With no selected item, the cast yields null and the assert fails when assertions are
        // enabled; otherwise getLocaleKey throws a NullPointerException.
        LocaleOption localeOption = (LocaleOption) localeSelectionField.getSelectedItem();
        assert localeOption != null;
        String locale = localeOption.getLocaleKey();
        boolean paragraphs = paragraphsBox.isSelected();
        boolean graphics = graphicsBox.isSelected();
        boolean files = filesBox.isSelected();
        boolean symbols = symbolsBox.isSelected();
        // Sends the node ID, the locale key and the four type flags in this order. With every box
        // unchecked, all four flags go out as false.
        return ServletAccess.get(AdamHelpServlet.class, abortController).readMissingTranslationsReport(
                getNode().getObjectID(), locale, paragraphs, graphics, files, symbols);
    }


    @Override
    protected Class<? extends PackagedResponseServlet> getServlet() {
        // This is the same servlet class that generateReport calls.
        return AdamHelpServlet.class;
    }

    @Override
    protected void fillConfigurationPanel(FormPanel configurationPanel, int startRow, TreeDataNode reportNode) {
        // fields
        paragraphsBox = new LNCheckBox(UIText.DE("Paragraphen"), true);
        // Only paragraphs start checked; graphics, files and symbols must be opted into.
        graphicsBox = new LNCheckBox(UIText.DE("Grafiken"), false);
        filesBox = new LNCheckBox(UIText.DE("Dateien"), false);
        symbolsBox = new LNCheckBox(UIText.DE("Symbole"), false);

        // The model holds one LocaleOption per foreign locale. Its order is the order
        // buildLocaleItems produces.
        DefaultLNComboBoxModel localeModel = new DefaultLNComboBoxModel(buildLocaleItems());
        localeSelectionField = new ListSelectionField(localeModel);
        // The renderer draws each option from its FormattedObject symbol and text.
        localeSelectionField.setRenderer(new FormattedObjectListCellRenderer());

        // row 1

        InnerFormPanel objectTypePanel = new InnerFormPanel();
        // The four checkboxes are laid out side by side in one row inside a nested panel.
        HorizontalFormFlowLayout objectTypePanelLayout =
                HorizontalFormFlowLayout.createForRadioButtons(objectTypePanel);
        objectTypePanelLayout.addColumn(paragraphsBox);
        objectTypePanelLayout.addColumn(graphicsBox);
        objectTypePanelLayout.addColumn(filesBox);
        objectTypePanelLayout.addColumn(symbolsBox);

        // Row startRow holds the language and row startRow + 1 the object types, with captions in
        // column 0 and controls in column 1.
        configurationPanel.add(0, startRow, LNLabel.createCaption(UIText.DE("Sprache:")),
                FormPanel.LABEL_WEST);
        configurationPanel.add(1, startRow, localeSelectionField, FormPanel.WEST);

        // row 2

        configurationPanel.add(0, startRow + 1, LNLabel.createCaption(UIText.DE("Objekttypen:")));
        configurationPanel.add(1, startRow + 1, objectTypePanel, FormPanel.WEST);
    }

    /**
     * Wraps each locale from TranslationUtil.getForeignTranslatableUILocales in a LocaleOption,
     * keeping its order. An empty result leaves the combo box empty, and generateReport then has
     * no selection to read.
     */
    private List<? extends FormattedObject> buildLocaleItems() {
        List<LocaleOption> ret = new ArrayList<>();
        for (UILocale locale : TranslationUtil.getForeignTranslatableUILocales()) {
            ret.add(new LocaleOption(locale));
        }
        return ret;
    }

    @Override
    protected SimpleTableReportViewer generateViewer() {
        SimpleTableReportViewer viewer = new SimpleTableReportViewer();
        // Links in the table open the object they name through an OID-based handler bound to this
        // dialog's UI context.
        viewer.setHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(getUIContext()));
        return viewer;
    }

    @Override
    protected void updateViewer(SimpleTableReportViewer viewer, @Nullable SimpleTableReport report) {
        // The report may be null and is passed to the viewer as it is.
        viewer.setSimpleTable(report, true);
    }

    @Override
    protected LNButton createPrintButton(SimpleTableReportViewer viewer) {
        // The print button prints through the viewer's own print handler.
        return LNButtonFactory.createPrintSectionButton(getUIContext(), viewer.getPrintHandler(), viewer, false);
    }

    @Override
    protected boolean isUsingScrollPane() {
        return false;
    }

    /**
     * Adapts a UILocale to FormattedObject. Symbol and text come from the locale and there is no
     * image. getLocaleKey supplies the key sent to the server.
     */
    private static class LocaleOption implements FormattedObject {
        private final UILocale locale;

        LocaleOption(UILocale locale) {
            this.locale = locale;
        }

        @NotNull
        @Override
        public Symbol getSymbol() {
            return locale.getSymbol();
        }

        @Override
        public LNCellImage getImage() {
            // Returns no image, so the option is shown by symbol and text only.
            return null;
        }

        @Override
        public String toString() {
            return locale.toString();
        }

        String getLocaleKey() {
            return locale.getKey();
        }
    }
}
