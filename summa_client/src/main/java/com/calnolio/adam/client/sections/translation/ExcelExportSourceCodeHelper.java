/*
 * Exports a list of source code strings to an Excel workbook with one row per string. The columns
 * are the original text, one translation column per given locale, and the description. exportData
 * wraps the list in an ExportTable, which answers the exporter's cell and label queries by
 * delegating to a Column2 per column index. exportWithDialog runs the exporter inside a
 * please-wait dialog and keeps any ExcelException for afterwards. When the dialog returns, it
 * either shows that error or asks the platform shell to open the written file.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.adam.shared.SourceCodeStringContainer;
import com.calnolio.adam.shared.TranslationContainer;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.lib.platform.PlatformUtil;
import com.calnolio.lisa.excel.export.ExcelExportObject;
import com.calnolio.lisa.excel.export.ExcelExportTable;
import com.calnolio.lisa.excel.export.ExcelExporter;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitFactory;
import com.calnolio.lisa.widgets.table.LNCellFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_io_old.util.FileExecutionException;
import ln.base_util.StringUtil;
import ln.base_util.exception.NotSupportedException;

import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelVersion;

import org.jetbrains.annotations.NotNull;

/**
 * Helper class for the export of portions of translation data to MS Excel workbooks.
 *
 */
public final class ExcelExportSourceCodeHelper {

    /**
     * Throwing here means even reflective instantiation fails; all entry points are static.
     */
    private ExcelExportSourceCodeHelper() {
        throw new UnsupportedOperationException("no instance necessary");
    }

    /**
     * The order of uiLocales fixes both the order of the translation columns and the order of the
     * names in the sheet name.
     */
    public static void exportData(final File fileToExport,
                                  final ExcelVersion excelVersion,
                                  final List<SourceCodeStringContainer> sourceCodeStringContainers,
                                  final UIContext uiContext,
                                  final List<UILocale> uiLocales) {

        final ExportTable table = new ExportTable(sourceCodeStringContainers, uiLocales);
        // Returns only after the export dialog has finished. An export error has been shown by
        // then; otherwise the file has been handed on to be opened.
        exportWithDialog(table, fileToExport, excelVersion, uiContext);
    }

    /**
     * Attempts to open the exported file. Error messages might be shown.
     *
     * @param fileToExport the data file that needs to be opened
     */
    private static void openFile(final File fileToExport, final UIContext uiContext) {
        // Hands the file to the operating system's shell, so the program that opens it depends on
        // the platform's file association.
        try {
            PlatformUtil.getInstance().execViaShell(fileToExport);
        } catch (final NotSupportedException e) {
            // Reached when the platform cannot execute files via the shell; the message tells the
            // user the workbook was written and puts the file name into %1.
            LNExceptionDialogCreator.newDialog(uiContext).withTitle(UIText.DE("Nach MS Excel exportieren"))
                .withMessage(
                            UIText.textDE("Die Arbeitsmappe '%1' wurde erfolgreich erstellt, beim Öffnen der Mappe ist jedoch folgender Fehler aufgetreten:")
                                .param("%1", Text.safeValueOf(fileToExport.getName())).build())
                .withThrowable(e).show();
        } catch (final FileExecutionException e) {
            // Reached when the shell call itself failed; the message text is taken from the
            // exception.
            LNExceptionDialogCreator.newDialog(uiContext).withTitle(UIText.DE("Nach MS Excel exportieren"))
                .withMessage(LNException.getMessageDataFrom(e)).withThrowable(e).show();
        }
    }

    private static void exportWithDialog(final ExcelExportObject exportObject,
                                         final File fileToExport,
                                         final ExcelVersion excelVersion,
                                         final UIContext uiContext) {
        // A lambda can only capture effectively final locals, so this one-element array is the
        // slot through which the runnable hands a caught ExcelException back to this method.
        final ExcelException[] err = new ExcelException[1];
        final Runnable operation = () -> {
            try {
                // Only ExcelException is caught and stored; the exporter reads the table through
                // the ExcelExportTable methods of exportObject.
                ExcelExporter.createExporter(excelVersion, true).execute(exportObject, fileToExport, false, true);
            } catch (final ExcelException e) {
                err[0] = e;
            }
        };
        // err[0] is inspected only after showDialog returns, so the result check below depends on
        // the operation having run to completion by then.
        PleaseWaitFactory.showDialog(uiContext, UIText.DE("Die Übersetzungen werden exportiert..."), operation, null);
        // The file is opened only when no ExcelException was recorded; after a failure, only the
        // error dialog appears.
        if (err[0] != null) {
            LNExceptionDialogCreator.newDialog(uiContext).withTitle(UIText.DE("Nach MS Excel exportieren"))
                .withMessage(LNException.getMessageDataFrom(err[0])).withThrowable(err[0]).show();
        } else {
            openFile(fileToExport, uiContext);
        }
    }

    /**
     * Export table with one row per source code string and one column per exported attribute.
     *
     */
    private static final class ExportTable implements ExcelExportTable {

        /**
         * Every row gets this height; the unit is whatever the exporter uses.
         */
        private static final int ROW_HEIGHT = 15;
        /**
         * Every column, including the text columns, gets this same width.
         */
        private static final int COLUMN_WIDTH = 100;
        /**
         * Columns in sheet order; getDataItem and getColumnLabel index into this list directly.
         */
        private final List<Column2> columns;
        /**
         * Holds the caller's list itself rather than a copy, so the rows reflect that list at
         * export time.
         */
        private final List<SourceCodeStringContainer> rows;
        private final Data sheetName;

        /**
         * Creates a new instance of this object. For the entries in <code>containers</code>, for each locale in
         * <code>locales</code> one column is generated in the resulting sheet.
         *
         * @param containers
         *            Source code string container representing all the text elements to be exported
         *
         * @param locales
         *            Locales which the source code string container can hold
         */
        public ExportTable(final List<SourceCodeStringContainer> containers,
                           final List<UILocale> locales) {

            // With locales [English, French], the columns built below are original text, English,
            // French and description, giving getColumnCount() == 4.
            super();
            columns = new ArrayList<>();
            rows = containers;
            sheetName = buildSheetName(locales);
            columns.add(new OriginalTextColumn());
            for (final UILocale uiLocale : locales) {
                final TranslationColumn col = new TranslationColumn(uiLocale);
                columns.add(col);
            }
            columns.add(new DescriptionColumn2());
        }

        /**
         * Nothing to prepare, because every cell is computed on demand from rows and columns.
         */
        @Override
        public void prepareExport() {
        }

        @Override
        public int getColumnCount() {
            return columns.size();
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        /**
         * No row label columns, which is why getRowLabel can return null.
         */
        @Override
        public int getRowLabelColumnCount() {
            return 0;
        }

        @Override
        public int getColumnLabelRowCount() {
            // A single header row carries the column labels.
            return 1;
        }

        @Override
        public int getColumnSpanning(final int rowIndex, final int columnIndex) {
            return 1;
        }

        /**
         * Looks up the container for the row and lets the column for the index extract its value;
         * an index outside either list throws IndexOutOfBoundsException from List.get.
         */
        @Override
        public Object getDataItem(final int rowIndex, final int columnIndex) {
            final SourceCodeStringContainer ct = rows.get(rowIndex);
            final Column2 column = columns.get(columnIndex);
            return column.getDataItem(ct);
        }

        /**
         * rowIndex is ignored because there is only one label row.
         */
        @Override
        public Object getColumnLabel(final int rowIndex, final int columnIndex) {
            final Column2 column = columns.get(columnIndex);
            return column.getColumnLabel();
        }

        @Override
        public Object getRowLabel(final int x, final int y) {
            return null;
        }

        @Override
        public LNCellFormat getCellFormat(final int rowIndex, final int columnIndex) {
            // No per-cell format is supplied for any cell.
            return null;
        }

        @Override
        public int getRowHeight(final int rowIndex) {
            return ROW_HEIGHT;
        }

        @Override
        public int getColumnWidth(final int columnIndex) {
            return COLUMN_WIDTH;
        }

        @NotNull
        @Override
        public Data getSheetName() {
            return sheetName;
        }


        @NotNull
        private static Data buildSheetName(final Iterable<UILocale> uiLocales) {
            final StringBuilder sb = new StringBuilder();
            sb.append("Deutsch -> ");
            for (final Iterator<UILocale> it = uiLocales.iterator(); it.hasNext();) {
                final UILocale uiLocale = it.next();
                sb.append(uiLocale.getName());
                // The separator is added only when another locale follows, so the name has no
                // trailing comma.
                if (it.hasNext()) {
                    sb.append(", ");
                }
            }
            return Text.valueOf(sb.toString());
        }

    }

    /**
     * One implementation per sheet column: it produces the cell value for a container and the
     * header text.
     */
    private interface Column2 {

        Object getDataItem(SourceCodeStringContainer sourceCodeStringContainer);

        Object getColumnLabel();

    }

    private static abstract class BaseColumn implements Column2 {

        /**
         * Turns real newlines and tabs into the two-character sequences backslash-n and
         * backslash-t, so "a", newline, "b" becomes the four characters a, backslash, n, b; null
         * stays null and yields an empty cell.
         */
        protected String getValidTranslationString(final String string) {
            if (string == null) {
                return null;
            }
            return StringUtil.replace(StringUtil.replace(string, "\n", "\\n"), "\t", "\\t");
        }

    }

    private static class OriginalTextColumn extends BaseColumn {

        @Override
        public Object getDataItem(final SourceCodeStringContainer sourceCodeStringContainer) {
            // Original text, escaped like the translations.
            final String text = sourceCodeStringContainer.getOriginalText();
            return getValidTranslationString(text);
        }

        @Override
        public Object getColumnLabel() {
            return "Originaltext";
        }
    }

    private static class TranslationColumn extends BaseColumn {

        private final UILocale locale;

        public TranslationColumn(final UILocale uiLocale) {
            super();
            locale = uiLocale;
        }

        @Override
        public Object getDataItem(final SourceCodeStringContainer sourceCodeStringContainer) {
            // Translations are looked up by the locale key; a string with no translation for this
            // locale yields a null cell.
            final TranslationContainer container = sourceCodeStringContainer.getTranslationContainer(locale.getKey());
            return container == null ? null : getValidTranslationString((container.getTranslatedText()));
        }

        @Override
        public Object getColumnLabel() {
            // The header is the locale's name as TranslationUtil presents it in the translation
            // section.
            return TranslationUtil.getNameInTranslationSection(locale);
        }

    }

    /**
     * Does not extend BaseColumn, so descriptions are not escaped; getDataItem calls getText() on
     * getDescription(), so every container must have a non-null description.
     */
    private static class DescriptionColumn2 implements Column2 {

        @Override
        public Object getDataItem(final SourceCodeStringContainer sourceCodeStringContainer) {
            return StringUtil.trimToZeroLength(sourceCodeStringContainer.getDescription().getText());
        }

        @Override
        public Object getColumnLabel() {
            return "Beschreibung";
        }
    }
}
