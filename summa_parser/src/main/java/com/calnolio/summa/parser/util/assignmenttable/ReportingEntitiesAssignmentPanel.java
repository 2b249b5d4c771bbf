/*
 * Builds a form panel for editing a table of reporting entities (Company rows) together with the
 * options for splitting data imports, and keeps both in step with a section model. The table's
 * columns come from a list of ColumnDefinition objects, each mapping one cell to one Company
 * field; the category and folder columns are added or removed as the options change. The option
 * checkboxes and selectors never assign importOptions: they write a changed SplitImportOptions to
 * the section model property "splitImportOptions", and reloadOptions, run on activate or when that
 * property changes, reads it back and redraws the controls. initModel must run before activate,
 * which registers the listener that deactivate removes. validateProperties checks the rows and
 * reports errors in a message box or, for several, in a dialog listing them.
 */
package com.calnolio.summa.parser.util.assignmenttable;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.EmbeddedHTMLEditor;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.sections.importconfiguration.ParserConfigPanel;
import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.summa.shared.parsers.lnscript.ImportNameAdjustment;
import com.calnolio.summa.shared.parsers.lnscript.SplitImportOptions;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jvm.ui_svg.resources.ResourceXFactory;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.num.Int32;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;
import ln.ui_data.ColorStore;
import ln.ui_data.geom.Size;
import ln.ui_x.dialog.DialogBuilder;

import org.jetbrains.annotations.NotNull;

public class ReportingEntitiesAssignmentPanel extends FormPanel
{
    //region columns

    private static final ColumnDefinition nameColumn = new NameColumn();
    /**
     * Column definitions are static, so every panel instance shares the same objects, including
     * their cell formats; the table shows them in the order held by the columns list.
     */
    private static final ColumnDefinition idInSummaColumn = new IdInSummaColumn();
    private static final ColumnDefinition dataSourceIdColumn = new DataSourceIdColumn();
    private static final ColumnDefinition firstMonthColumn = new FirstMonthColumn(true);
    private static final ColumnDefinition categoryColumn = new CategoryColumn();
    private static final ColumnDefinition folderColumn = new FolderColumn();
    /**
     * Cell type used only by the first-month column, setting its numeric cells apart from the
     * string cell type of all other columns.
     */
    private static final LNTableCellType numberCellType = new LNTableCellType("Number");

    private VerticalFormFlowLayout formFlowLayout;
    private final ParserConfigPanel parserConfigPanel;
    private DPSectionModel sectionModel;

    private final LNLabel infoLabel = new LNLabel(UIText.DE("Diese Buchungskreise stehen beim Importieren zur Auswahl."));

    //endregion

    //region fields

    /**
     * All the columns to display in the assignment table.
     */
    private final @NotNull List<ColumnDefinition> columns;

    /**
     * Last options read from the section model; reloadOptions replaces it as a whole, and until
     * initModel runs it is a default instance. Control listeners derive new values from it with
     * the with... methods and persist them instead of assigning it.
     */
    private SplitImportOptions importOptions = new SplitImportOptions();

    private final @NotNull CompanyListEditorModel companyModel;
    private final @NotNull ListEditor companyEditor;

    private final @NotNull InnerFormPanel optionsPanel;
    private final @NotNull InnerFormPanel namingPanel;

    private final @NotNull LNCheckBox splitImportsBox;
    private final @NotNull LNCheckBox categorizeBox;
    private final @NotNull LNCheckBox useFoldersBox;
    private final @NotNull LNCheckBox adjustNameBox;
    private final @NotNull LNCheckBox prefixBox;
    private final @NotNull DefaultLNComboBoxModel prefixModel;
    private final @NotNull ListSelectionField prefixSelector;
    private final @NotNull LNCheckBox suffixBox;
    private final @NotNull DefaultLNComboBoxModel suffixModel;
    private final @NotNull ListSelectionField suffixSelector;

    /**
     * Set while refreshControls pushes options into the controls; a nested call during that time
     * returns at once, so setting a checkbox whose listener persists options cannot start a second
     * refresh inside the first.
     */
    private boolean refreshing = false;

    //endregion

    //region public API

    public static ReportingEntitiesAssignmentPanel createDataSourceIDFirstMonthOfFinancialYearAllowingNegativeDeviation(ParserConfigPanel parserConfigPanel, boolean useWithParserConfig)
    {
        // The flag is passed on as embeddedLayout and, in buildLayout, chooses the sub-form panel
        // type and the embedded flow layout.
        return new ReportingEntitiesAssignmentPanel(parserConfigPanel, useWithParserConfig);
    }

    private ReportingEntitiesAssignmentPanel(ParserConfigPanel parserConfigPanel, boolean embeddedLayout)
    {
        super(true);
        this.companyModel = new CompanyListEditorModel();
        this.companyEditor = new ListEditor();
        this.optionsPanel = new InnerFormPanel();
        this.namingPanel = new InnerFormPanel();
        this.splitImportsBox = new LNCheckBox(UIText.DE("Datenimporte beim ersten Ausführen teilen"));
        this.categorizeBox = new LNCheckBox(UIText.DE("Datenimporte kategorisieren"));
        this.useFoldersBox = new LNCheckBox(UIText.DE("Ordner verwenden"));
        this.adjustNameBox = new LNCheckBox(UIText.DE("Name des Imports anpassen"));
        this.prefixBox = new LNCheckBox(UIText.DE("Präfix verwenden:"));
        this.prefixModel = new DefaultLNComboBoxModel();
        this.prefixSelector = new ListSelectionField(prefixModel);
        this.suffixBox = new LNCheckBox(UIText.DE("Suffix verwenden:"));
        this.suffixModel = new DefaultLNComboBoxModel();
        this.suffixSelector = new ListSelectionField(suffixModel);

        this.parserConfigPanel = parserConfigPanel;
        // A mutable list is needed because updateColumns removes and appends the category and
        // folder columns at run time; these four base columns stay first, in this order.
        this.columns = new ArrayList<>(Arrays.asList(
                nameColumn,
                idInSummaColumn,
                dataSourceIdColumn,
                firstMonthColumn
        ));

        // Both selectors start with the list that leaves out the category entry, as for
        // non-categorized imports; refreshControls swaps the list once real options are loaded.
        prefixModel.setItemList(ImportNameAdjustment.ADJUSTMENTS_WITHOUT_NONE_OR_CATEGORY);
        prefixModel.setSelectedItem(ImportNameAdjustment.NONE);

        suffixModel.setItemList(ImportNameAdjustment.ADJUSTMENTS_WITHOUT_NONE_OR_CATEGORY);
        suffixModel.setSelectedItem(ImportNameAdjustment.NONE);

        // buildLayout wires option listeners that call persistOptions, which uses sectionModel, so
        // the option controls should not change before initModel has set it.
        buildLayout(embeddedLayout);
        bindModel();
    }

    public void initModel(final DPSectionModel sectionModel)
    {
        // Must be called before activate or any option change, since activate, persistOptions and
        // reloadOptions all use this model; it loads the current options into the controls at
        // once.
        this.sectionModel = sectionModel;
        reloadOptions();
    }

    /**
     * Performs validation of the settings.
     *
     * @param requireCompanies whether an empty company list is reported as an error.
     * @return boolean validationSuccess
     */
    public boolean validateProperties(final boolean requireCompanies)
    {
        // Only rows that are not empty take part, so blank rows left in the editor are neither
        // counted nor checked.
        final List<Company> companyList = getCompanyList();

        // The empty check comes first and returns on its own, so an empty list never also reports
        // mapping errors.
        if (companyList.size() == 0 && requireCompanies)
        {
            parserConfigPanel.requestFocus(companyEditor);
            LNOptionPane.showErrorMessage(this, UIText.DE("Buchungskreise"), UITextBlock.DE(
                    "Bitte tragen Sie in den Feldern 'Angezeigter Name', 'Kürzel in CalnoLio' und 'ID in der Datenquelle' mindestens einen Buchungskreis ein!"));
            return false;
        }

        final List<UIText> errors = new ArrayList<>();
        final Map<String, Set<String>> foldersByCategory = new HashMap<>();
        final Map<String, Set<String>> categoriesByIdInSumma = new HashMap<>();
        final Map<String, Set<String>> foldersByIdInSumma = new HashMap<>();

        for (final Company company : companyList)
        {
            // Each row without a data-source ID adds its own error, so several rows can add
            // several messages.
            if (company.getIdInDataSource().isEmpty())
                errors.add(
                        UIText.textDE("Der Buchungskreis '%1' muss im Feld 'ID in der Datenquelle' einen Wert definiert haben!")
                                .param("%1", Text.safeValueOf(company.getName())).build());

            // Grouping follows the same branches as validateMappings: when categorizing, each
            // short ID maps to its categories and, if folders are used, each non-empty category
            // maps to its folders; otherwise, with folders, each short ID maps to its folders.
            // Rows with an empty short ID are left out of every grouping.
            if (importOptions.isCategorizeImports())
            {
                final String idInSumma = company.getIdInSumma();
                final String category = company.getCategory();

                if (!StringUtil.isEmpty(idInSumma))
                    categoriesByIdInSumma.computeIfAbsent(idInSumma, x -> new HashSet<>()).add(category);

                if (importOptions.isUseFolders() && !StringUtil.isEmpty(category))
                    foldersByCategory.computeIfAbsent(category, x -> new HashSet<>()).add(company.getFolder());
            }
            else if (importOptions.isUseFolders())
            {
                final String idInSumma = company.getIdInSumma();

                if (!StringUtil.isEmpty(idInSumma))
                    foldersByIdInSumma.computeIfAbsent(idInSumma, x -> new HashSet<>()).add(company.getFolder());
            }
        }

        // Only sets holding more than one distinct value become errors, so repeating the same
        // mapping in several rows is allowed.
        validateMappings(foldersByCategory, categoriesByIdInSumma, foldersByIdInSumma, errors);

        if (!errors.isEmpty())
        {
            parserConfigPanel.requestFocus(companyEditor);

            // A single error goes into a plain message box; two or more go into the dialog built
            // by showErrorDialog, which caps the number of listed entries.
            if (errors.size() == 1)
                LNOptionPane.showErrorMessage(this, UIText.DE("Buchungskreise"), errors.get(0));
            else
                showErrorDialog(errors);

            return false;
        }

        return true;
    }

    public void setCompanyList(@NotNull final List<Company> companies)
    {
        // The model keeps the given list as its row list and fires a model change so the table
        // redraws.
        companyModel.setCompanies(companies);
    }

    public List<Company> getCompanyList()
    {
        // Rows for which Company.isEmpty returns true are dropped, and the returned list cannot be
        // modified; row changes go through setCompanyList or the editor.
        return companyModel
                .getList()
                .stream()
                .filter(company -> !company.isEmpty())
                .collect(Collectors.toUnmodifiableList());
    }

    public SplitImportOptions getSplitImportOptions()
    {
        return importOptions;
    }

    @Override
    public void requestFocus()
    {
        // Focus goes to the table rather than to the panel itself.
        companyEditor.requestFocus();
    }

    @Override
    public void uiScaleContextChanged(UIScaleContext uiscale)
    {
        super.uiScaleContextChanged(uiscale);
        // Recomputes the table row's height from the editor's current first line size, which the
        // new scale can change.
        formFlowLayout.setCrunchableRow(companyEditor, getPreferredRowHeight());
    }

    //endregion

    //region auxiliary methods

    public void activate() {
        // Options are reloaded first so the controls are current even if the property changed
        // while the panel was inactive; calls should be paired with deactivate.
        reloadOptions();
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("splitImportOptions", propertyListener);
    }

    public void deactivate() {
        // Removing works because propertyListener is one final field instance, the same object
        // activate added.
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("splitImportOptions", propertyListener);
    }

    /**
     * Reacts on changes of certain properties in the model.
     */
    private final PropertyChangeListener propertyListener = (evt) -> reloadOptions();

    private void bindModel()
    {
        companyEditor.setModel(companyModel);
    }

    private void buildLayout(boolean useWithParserConfig)
    {
        buildOptionsLayout();

        // Embedded use makes this a sub-form panel with the embedded flow layout; otherwise it is
        // a top-level form panel with the default layout.
        setFormPanelType(useWithParserConfig ? FormPanel.FormPanelType.SUB_FORM_PANEL : FormPanel.FormPanelType.FORM_PANEL);

        final InnerFormPanel collapsibleWrapper = new InnerFormPanel();

        final FormLayout collapsibleWrapperLayout = FormLayout.createEmbeddedDefault(collapsibleWrapper);

        // The split checkbox sits directly above the options panel with no gap, so hiding
        // optionsPanel in refreshControls collapses this block to the checkbox alone.
        int row = 0;
        collapsibleWrapperLayout.add(0, row++, splitImportsBox);
        collapsibleWrapperLayout.add(0, row, optionsPanel);
        collapsibleWrapperLayout.setVerticalGapBefore(optionsPanel, FormGap.NO_GAP);

        formFlowLayout = useWithParserConfig
                ? VerticalFormFlowLayout.createEmbeddedDefault(this)
                : VerticalFormFlowLayout.createDefault(this);
        formFlowLayout.addRow(infoLabel);
        // The table is registered as the crunchable row with the height from
        // getPreferredRowHeight; uiScaleContextChanged updates that height later.
        formFlowLayout.addCrunchableRow(companyEditor, getPreferredRowHeight());
        formFlowLayout.addRow(LNLabel.createText(UIText.DE("Die folgenden Einstellungen sind nur beim Erstellen eines Datenimports relevant.")));
        formFlowLayout.addRow(collapsibleWrapper);

        // Each listener builds a changed copy of importOptions and persists it; the field and the
        // other controls change only when reloadOptions reads the new value back.
        splitImportsBox.getPropertyChangeFacade().addPropertyChangeListener("property/selected", evt -> {
            persistOptions(importOptions.withEnableSplitImports((Boolean) evt.getNewValue()));
        });

        categorizeBox.getPropertyChangeFacade().addPropertyChangeListener("property/selected", evt -> {
            persistOptions(importOptions.withCategorizeImports((Boolean) evt.getNewValue()));
        });

        useFoldersBox.getPropertyChangeFacade().addPropertyChangeListener("property/selected", evt -> {
            persistOptions(importOptions.withUseFolders((Boolean) evt.getNewValue()));
        });

        adjustNameBox.getPropertyChangeFacade().addPropertyChangeListener("property/selected", evt -> {
            persistOptions(importOptions.withAdjustImportedName((Boolean) evt.getNewValue()));
        });

        prefixBox.getPropertyChangeFacade().addPropertyChangeListener("property/selected", evt -> {
            // Checking the box keeps an existing prefix and otherwise picks a default: YEAR when
            // imports are categorized, else NAME_OF_REPORTING_ENTITY. Unchecking stores NONE,
            // which hides the selector on the next refresh.
            if ((boolean) evt.getNewValue())
            {
                if (importOptions.getPrefixInformation() == ImportNameAdjustment.NONE)
                    persistOptions(importOptions.withPrefixInformation(importOptions.isCategorizeImports() ? ImportNameAdjustment.YEAR : ImportNameAdjustment.NAME_OF_REPORTING_ENTITY));
            }
            else
                persistOptions(importOptions.withPrefixInformation(ImportNameAdjustment.NONE));
        });

        // Choosing an entry stores it as the prefix; the prefix checkbox state is derived from it
        // on the next refresh.
        prefixModel.getPropertyChangeFacade().addPropertyChangeListener("selectionChanged", evt -> {
            persistOptions(importOptions.withPrefixInformation((ImportNameAdjustment) evt.getNewValue()));
        });

        suffixBox.getPropertyChangeFacade().addPropertyChangeListener("property/selected", evt -> {
            // The suffix checkbox follows the same rules as the prefix checkbox above.
            if ((boolean) evt.getNewValue())
            {
                if (importOptions.getSuffixInformation() == ImportNameAdjustment.NONE)
                    persistOptions(importOptions.withSuffixInformation(importOptions.isCategorizeImports() ? ImportNameAdjustment.YEAR : ImportNameAdjustment.NAME_OF_REPORTING_ENTITY));
            }
            else
                persistOptions(importOptions.withSuffixInformation(ImportNameAdjustment.NONE));
        });

        suffixModel.getPropertyChangeFacade().addPropertyChangeListener("selectionChanged", evt -> {
            persistOptions(importOptions.withSuffixInformation((ImportNameAdjustment) evt.getNewValue()));
        });
    }

    private int getPreferredRowHeight() {
        return (int)(2.1 * companyEditor.getFirstLineSize().getHeight());
    }

    private void buildOptionsLayout()
    {
        buildNamingLayout();

        // Category, folder and naming options stack in one column indented by a block gap; the
        // naming panel follows adjustNameBox with no gap so it reads as part of that option.
        final FormLayout layout = FormLayout.create(optionsPanel, FormGap.MINOR_GAP, true);

        int row = 0;
        layout.add(0, row++, categorizeBox);
        layout.add(0, row++, useFoldersBox);
        layout.add(0, row++, adjustNameBox);
        layout.add(0, row, namingPanel);
        layout.setVerticalGapBefore(namingPanel, FormGap.NO_GAP);
        layout.setHorizontalGapBefore(0, FormGap.BLOCK_GAP);
    }

    private void buildNamingLayout()
    {
        // Two columns: each checkbox shares its row with the selector it enables.
        final FormLayout layout = FormLayout.create(namingPanel, FormGap.MINOR_GAP, true);

        int row = 0;
        layout.add(0, row, prefixBox);
        layout.add(1, row++, prefixSelector);
        layout.add(0, row, suffixBox);
        layout.add(1, row, suffixSelector);
        layout.setHorizontalGapBefore(0, FormGap.BLOCK_GAP);
        layout.setHorizontalGapBefore(1, FormGap.DEFAULT_GAP);
        layout.setHideMode(FormLayout.HideMode.REMOVE_NOTHING);
    }

    private void refreshControls()
    {
        // Re-entry from a control listener during the refresh below stops here.
        if (refreshing)
            return;

        refreshing = true;

        try
        {
            final ImportNameAdjustment prefixInformation = importOptions.getPrefixInformation();
            final ImportNameAdjustment suffixInformation = importOptions.getSuffixInformation();

            // Visibility mirrors the options: the options block only with split imports, the
            // naming block only with name adjustment, and each selector only when its adjustment
            // is not NONE.
            optionsPanel.setVisible(importOptions.isEnableSplitImports());
            namingPanel.setVisible(importOptions.isAdjustImportedName());
            prefixSelector.setVisible(prefixInformation != ImportNameAdjustment.NONE);
            suffixSelector.setVisible(suffixInformation != ImportNameAdjustment.NONE);

            final boolean categorizeImports = importOptions.isCategorizeImports();

            splitImportsBox.setSelected(importOptions.isEnableSplitImports());
            categorizeBox.setSelected(categorizeImports);
            useFoldersBox.setSelected(importOptions.isUseFolders());
            adjustNameBox.setSelected(importOptions.isAdjustImportedName());

            prefixBox.setSelected(prefixInformation != ImportNameAdjustment.NONE);
            // Item lists depend on categorizing: categorized imports get the list without the
            // reporting-entity entry, others the list without the category entry; the stored value
            // is selected again after the swap.
            prefixModel.setItemList(categorizeImports ? ImportNameAdjustment.ADJUSTMENTS_WITHOUT_NONE_OR_REPORTING_ENTITY : ImportNameAdjustment.ADJUSTMENTS_WITHOUT_NONE_OR_CATEGORY);
            prefixModel.setSelectedItem(prefixInformation);

            suffixBox.setSelected(suffixInformation != ImportNameAdjustment.NONE);
            suffixModel.setItemList(categorizeImports ? ImportNameAdjustment.ADJUSTMENTS_WITHOUT_NONE_OR_REPORTING_ENTITY : ImportNameAdjustment.ADJUSTMENTS_WITHOUT_NONE_OR_CATEGORY);
            suffixModel.setSelectedItem(suffixInformation);

            // The column set is updated last, after all controls reflect the options.
            updateColumns();
        }
        finally
        {
            refreshing = false;
        }
    }

    private void updateColumns() {
        // Both optional columns are removed first and re-appended only if enabled, so with both on
        // the category column always comes before the folder column; the removal results tell
        // whether each column was shown before.
        boolean removedCategory = columns.remove(categoryColumn);
        boolean removedFolder = columns.remove(folderColumn);

        // Switching a column off resets that field in every row, so hidden values do not survive;
        // for example, turning folders off sets each row's folder to "".
        if (importOptions.isCategorizeImports())
            columns.add(categoryColumn);
        else if (removedCategory)
            companyModel.fillDefaults(categoryColumn);

        if (importOptions.isUseFolders())
            columns.add(folderColumn);
        else if (removedFolder)
            companyModel.fillDefaults(folderColumn);

        // The table is refreshed only when a column was added or removed: categorizing now true
        // while removedCategory is false means a new column; the width calculation flag is then
        // switched off and back on.
        if (importOptions.isCategorizeImports() != removedCategory || importOptions.isUseFolders() != removedFolder)
        {
            companyModel.fireModelChanged();
            companyEditor.setAutoCalcPreferredColumnWidthOnlyExpand(false);
            companyEditor.setAutoCalcPreferredColumnWidthOnlyExpand(true);
        }
    }

    private void persistOptions(final SplitImportOptions options) {
        // Changes go only through the section model; importOptions is refreshed when reloadOptions
        // runs.
        sectionModel.set("splitImportOptions", options);
    }

    private void reloadOptions() {
        // The cast expects the property to hold a SplitImportOptions.
        importOptions = (SplitImportOptions) sectionModel.get("splitImportOptions");
        refreshControls();
    }

    private @NotNull Company newCompany() {
        // Defaults come only from the columns shown now, so category and folder fields are filled
        // here only when their columns are active.
        final Company company = new Company();
        for (ColumnDefinition col : columns)
            col.fillDefault(company);
        return company;
    }

    private void validateMappings(
            final Map<String, Set<String>> foldersByCategory,
            final Map<String, Set<String>> categoriesByIdInSumma,
            final Map<String, Set<String>> foldersByIdInSumma,
            final List<UIText> errors)
    {
        // The maps checked match how validateProperties filled them: when categorizing, folders
        // per short ID are not checked, and the folder-per-category map is empty when folders are
        // off.
        if (importOptions.isCategorizeImports())
        {
            for (final Map.Entry<String, Set<String>> categoryForIdInSumma : categoriesByIdInSumma.entrySet())
                if (categoryForIdInSumma.getValue().size() > 1)
                    errors.add(
                            UIText.textDE("Für den Wert '%1' in der Spalte 'Kürzel in CalnoLio' wurden in der Spalte 'Kategorie' unterschiedliche Werte angegeben." +
                                    " Bitte geben Sie für dasselbe 'Kürzel in CalnoLio' immer dieselbe 'Kategorie' an!")
                                    .param("%1", Text.safeValueOf(categoryForIdInSumma.getKey()))
                                    .build());

            for (final Map.Entry<String, Set<String>> folderForCategory : foldersByCategory.entrySet())
                if (folderForCategory.getValue().size() > 1)
                    errors.add(
                            UIText.textDE("Für den Wert '%1' in der Spalte 'Kategorie' wurden in der Spalte 'Ordner' unterschiedliche Werte angegeben." +
                                    " Bitte geben Sie für dieselbe 'Kategorie' immer denselben 'Ordner' an!")
                                    .param("%1", Text.safeValueOf(folderForCategory.getKey()))
                                    .build());
        }
        else if (importOptions.isUseFolders())
        {
            for (final Map.Entry<String, Set<String>> folderForIdInSumma : foldersByIdInSumma.entrySet())
                if (folderForIdInSumma.getValue().size() > 1)
                    errors.add(
                            UIText.textDE("Für den Wert '%1' in der Spalte 'Kürzel in CalnoLio' wurden in der Spalte 'Ordner' unterschiedliche Werte angegeben." +
                                    " Bitte geben Sie für dasselbe 'Kürzel in CalnoLio' immer denselben 'Ordner' an!")
                                    .param("%1", Text.safeValueOf(folderForIdInSumma.getKey()))
                                    .build());
        }
    }

    private void showErrorDialog(final List<UIText> errors)
    {
        // The errors are shown as a read-only HTML document so they can carry a heading and a
        // bullet list.
        final EmbeddedHTMLEditor editor = new EmbeddedHTMLEditor(sectionModel.getContext(), new SimpleMediaDocumentSource(buildErrorDocument(errors)), new ReadOnlyHTMLEditorConfig());
        final LNLabel icon = LNLabel.createEmptyText();

        icon.setIcon(ResourceXFactory.getInstance().loadIcon("error", 32));

        final InnerFormPanel contentPanel = new InnerFormPanel();
        final FormLayout layout = FormLayout.createEmbeddedDefault(contentPanel);

        // Icon in the first column pinned top-left, the document filling the second column.
        layout.add(0, 0, icon, FormAlignment.NORTHWEST);
        layout.add(1, 0, editor, FormAlignment.BOTH_FILL);
        layout.addRowToFillIfSpaceAvailable(0);

        final InnerFormPanel dialogContentPanel = new InnerFormPanel();
        final VerticalFormFlowLayout dialogLayout = VerticalFormFlowLayout.createEmbeddedDefault(dialogContentPanel);

        dialogLayout.addFillableRow(contentPanel);

        // Built as an OK/Cancel dialog with Cancel hidden, leaving only OK; it is modal and at
        // least 300 by 100.
        DialogBuilder.forOKCancel(sectionModel.getContext())
                .title(UIText.DE("Buchungskreise"))
                .cancelButtonHidden()
                .content(dialogContentPanel)
                .minimumSizeFunction(evx -> Size.valueOf(300, 100))
                .background(ColorStore.WHITE)
                .modal(true)
                .create()
                .show();
    }

    @NotNull
    private MediaDocument buildErrorDocument(final List<UIText> errors)
    {
        final MediaDocument document = new MediaDocument();

        document.addBlock(new ParagraphBlock(new TextContent(UIText.DE("Folgende Fehler wurden für den Reiter 'Buchungskreise' gefunden:"))));

        final ListBlock errorDisplay = new ListBlock(false);

        // At most nine bullets appear: the first eight errors, then either the ninth error if it
        // is the last or a summary line. Example: 12 errors show errors 1 to 8 and "... 4
        // weitere"; exactly 9 errors show all nine, since index 8 is the last.
        for (int i = 0; i < errors.size(); ++i)
        {
            if (i < 8 || i == errors.size() - 1)
                errorDisplay.addBullet(new ListBulletBlock(errors.get(i)));
            else
            {
                errorDisplay.addBullet(new ListBulletBlock(
                        UIText.textDE("... %1 weitere")
                                .param("%1", Int32.valueOf(errors.size() - 8))
                                .build()));
                break;
            }
        }

        document.addBlock(errorDisplay);

        return document;
    }

    //endregion

    //region inner classes

    private final class CompanyListEditorModel extends AbstractListEditorModel<Company>
    {
        /**
         * Row list behind the table; each entry is one row, and cells are read through the outer
         * columns list.
         */
        private List<Company> companies;
        /**
         * One string editor shared by every cell whose format has no editor of its own.
         */
        private final StringField cellEditor;

        private CompanyListEditorModel()
        {
            super(0);
            companies = new ArrayList<>();
            cellEditor = new StringField();
        }

        public boolean isMasterColumnValueInsertable(Object value)
        {
            // The value is trimmed as in setValue before comparing, so " A " counts as a duplicate
            // of "A"; any match in an existing row rejects the value.
            value = value instanceof String ? ((String) value).trim() : value;

            for (final Company company : companies)
            {
                if (columns.get(getMasterColumnIndex()).getValue(company).equals(value))
                    return false;
            }

            return true;
        }

        public LNTableCellType getCellType(final int rowIndex, final int columnIndex)
        {
            return columns.get(columnIndex).getCellType();
        }

        public LNTableCellType getCellTypeForMasterColumnInEmptyRow()
        {
            return columns.get(getMasterColumnIndex()).getCellType();
        }

        public int getColumnCount()
        {
            return columns.size();
        }

        public Object getValue(final int rowIndex, final int columnIndex)
        {
            // An empty list yields null for any cell instead of indexing into it.
            if (companies.isEmpty())
                return null;

            final Company company = companies.get(rowIndex);

            return columns.get(columnIndex).getValue(company);
        }

        public void setValue(final int rowIndex, final int columnIndex, Object value)
        {
            // String input is trimmed before storing, and every edit fires a model change.
            value = value instanceof String ? ((String) value).trim() : value;

            final Company company = companies.get(rowIndex);
            columns.get(columnIndex).setValue(company, value);

            fireModelChanged();
        }

        public void insertRow(final int rowIndex, final Object masterColumnValue)
        {
            // The new row gets column defaults first and then its master column value through
            // setValue, which trims it and fires the change.
            companies.add(rowIndex, newCompany());
            setValue(rowIndex, getMasterColumnIndex(), masterColumnValue);
        }

        public LNCellFormat getCellFormat(final int rowIndex, final int columnIndex)
        {
            final LNCellFormat format = columns.get(columnIndex).getCellFormat();
            // The column's format object is changed in place, so after the first call the shared
            // string editor stays attached to it.
            if (format.getCellEditor() == null)
            {
                format.setCellEditor(cellEditor);
            }

            return format;
        }

        @Override
        public @NotNull UIText getColumnLabel(final int rowIndex, final int columnIndex)
        {
            return columns.get(rowIndex).getLabel();
        }

        private void setCompanies(final List<Company> companies)
        {
            this.companies = companies;
            fireModelChanged();
        }

        protected List<Company> getList()
        {
            return companies;
        }

        public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
            // Row -1 is accepted because getCellFormat ignores the row index.
            return getCellFormat(-1, getMasterColumnIndex());
        }

        private void fillDefaults(final ColumnDefinition col) {
            // Applies the column's default to every row, including rows that count as empty.
            companies.forEach(col::fillDefault);
        }

        @Override
        protected void fireModelChanged() {
            super.fireModelChanged();
        }
    }

    /**
     * Base for one table column: a label, a cell format, and how to read, write and default one
     * Company field. Subclasses cast the incoming value, so text columns expect a String or null.
     */
    private static abstract class ColumnDefinition {
        private final @NotNull UIText label;
        private final LNCellFormat cellFormat;

        ColumnDefinition(@NotNull UIText label, LNCellFormat cellFormat) {
            this.label = label;
            this.cellFormat = cellFormat;
        }

        abstract void setValue(final Company company, final Object value);

        abstract Object getValue(final Company company);

        abstract LNTableCellType getCellType();

        abstract void fillDefault(final Company company);

        @NotNull
        private UIText getLabel() {
            return label;
        }

        private LNCellFormat getCellFormat() {
            return cellFormat;
        }
    }

    private static class NameColumn extends ColumnDefinition {
        private NameColumn() {
            super(UIText.DE("Angezeigter Name"), LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat());
        }

        @Override
        void setValue(final Company company, final Object value) {
            company.setName((String)value);
        }

        @Override
        Object getValue(final Company company) {
            return company.getName();
        }

        @Override
        LNTableCellType getCellType() {
            return LNTableCellType.STRING_CELL_TYPE;
        }

        @Override
        void fillDefault(final Company company) {
            // New rows start with an empty name.
            setValue(company, "");
        }
    }

    private static class IdInSummaColumn extends ColumnDefinition {
        private IdInSummaColumn() {
            super(UIText.DE("Kürzel im CalnoLio"), LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat());
        }

        @Override
        void setValue(final Company company, final Object value) {
            company.setIdInSumma((String)value);
        }

        @Override
        Object getValue(final Company company) {
            return company.getIdInSumma();
        }

        @Override
        LNTableCellType getCellType() {
            return LNTableCellType.STRING_CELL_TYPE;
        }

        @Override
        void fillDefault(final Company company) {
            setValue(company, "");
        }
    }

    private static final class DataSourceIdColumn extends ColumnDefinition {
        private DataSourceIdColumn() {
            super(UIText.DE("ID in der Datenquelle"), LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat());
        }

        @Override
        void setValue(final Company company, final Object value) {
            company.setIdInDataSource((String)value);
        }

        @Override
        Object getValue(final Company company) {
            return company.getIdInDataSource();
        }

        @Override
        LNTableCellType getCellType() {
            return LNTableCellType.STRING_CELL_TYPE;
        }

        @Override
        void fillDefault(final Company company) {
            setValue(company, "");
        }
    }

    private static final class FirstMonthColumn extends ColumnDefinition {
        /**
         * A single static format shared by all FirstMonthColumn instances; each constructor
         * replaces its cell editor.
         */
        private final static LNCellFormat firstMonthCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();

        private FirstMonthColumn(boolean allowNegative) {
            super(UIText.DE("Erster Monat des Wirtschaftsjahres"), firstMonthCellFormat);
            // The editor allows -12 to 12 when negative values are allowed, otherwise 1 to 12; the
            // static field of the panel passes true.
            firstMonthCellFormat.setCellEditor(new FormattedNumberField(new FormattedNumber(1L, 0, true), allowNegative ? -12.0 : 1.0, 12.0));
        }

        @Override
        void setValue(final Company company, final Object value) {
            // Numbers are truncated to int and clamped to -12..12: 15 becomes 12, -20 becomes -12,
            // 3.7 becomes 3. Null stores 0, and any other type is ignored, leaving the month
            // unchanged.
            if (value instanceof Number) company.setFirstMonthOfFinancialYear(Math.max(-12, Math.min(12, ((Number) value).intValue())));
            else if (value == null) company.setFirstMonthOfFinancialYear(0);
        }

        @Override
        Object getValue(final Company company) {
            return new FormattedNumber(company.getFirstMonthOfFinancialYear(), 0, true);
        }

        @Override
        LNTableCellType getCellType() {
            return numberCellType;
        }

        @Override
        void fillDefault(final Company company) {
            // New rows start with month 1.
            setValue(company, new FormattedNumber(1L, 0, false));
        }
    }

    private static final class CategoryColumn extends ColumnDefinition {
        private CategoryColumn() {
            super(UIText.DE("Kategorie"), LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat());
        }

        @Override
        void setValue(final Company company, final Object value) {
            company.setCategory((String)value);
        }

        @Override
        Object getValue(final Company company) {
            return company.getCategory();
        }

        @Override
        LNTableCellType getCellType() {
            return LNTableCellType.STRING_CELL_TYPE;
        }

        @Override
        void fillDefault(final Company company) {
            // Also the value every row gets from fillDefaults when categorizing is switched off.
            setValue(company, "");
        }
    }

    private static final class FolderColumn extends ColumnDefinition {
        private FolderColumn() {
            super(UIText.DE("Ordner"), LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat());
        }

        @Override
        void setValue(final Company company, final Object value) {
            company.setFolder((String)value);
        }

        @Override
        Object getValue(final Company company) {
            return company.getFolder();
        }

        @Override
        LNTableCellType getCellType() {
            return LNTableCellType.STRING_CELL_TYPE;
        }

        @Override
        void fillDefault(final Company company) {
            // Also the value every row gets from fillDefaults when folders are switched off.
            setValue(company, "");
        }
    }

    // endregion
}
