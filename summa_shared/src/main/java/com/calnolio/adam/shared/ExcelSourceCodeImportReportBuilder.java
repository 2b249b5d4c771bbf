/*
 * Collects counts and error details while translations are imported from a spreadsheet, then
 * renders them as a rich-text status report. Callers report progress through the increment and add
 * methods, then call generateReport. The report is a headline naming the source file, followed by
 * a two-column table. That table has a row for the original texts, one row per translatable locale
 * and a row for descriptions. Per-locale counters are keyed by the locale key and are seeded for
 * every translatable locale in the constructor, which the increment methods depend on.
 */
package com.calnolio.adam.shared;

import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TableBlock;
import com.calnolio.lisa.doc.html.TableDataBlock;
import com.calnolio.lisa.doc.html.TableRowBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.locale.UILocale;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

public final class ExcelSourceCodeImportReportBuilder implements Serializable {

    /**
     * Both maps hold one entry per translatable locale from construction on; only the values
     * change later.
     */
    private final Map<String, Integer> translationFoundCounts = new HashMap<>();
    private final Map<String, Integer> translationUpdatedCounts = new HashMap<>();

    /**
     * Original texts that had no database match, in the order reported; duplicates are kept.
     */
    private final List<String> originalNotFound = new ArrayList<>();

    private final String sourceFileName;
    private int sourceCodeReadCount = 0;
    private int descriptionUpdatedCount = 0;
    /**
     * A locale gets an entry only once its first error is added, so lookups for error-free locales
     * return null.
     */
    private final Map<String, List<TranslationErrorEntry>> languageErrors = new HashMap<>();

    /**
     * Seeds both counter maps with 0 for each translatable locale so the increment methods can
     * unbox the current value.
     */
    public ExcelSourceCodeImportReportBuilder(String sourceFileName) {
        super();
        this.sourceFileName = sourceFileName;
        for(UILocale locale: getAllLocales()) {
            translationFoundCounts.put(locale.getKey(), 0);
            translationUpdatedCounts.put(locale.getKey(), 0);
        }
    }

    public void incrementSourceCodeReadCounter() {
        this.sourceCodeReadCount++;
    }

    public void addOriginalNotFoundInDatabase(String originalText) {
        originalNotFound.add(originalText);
    }

    /**
     * The key must be one seeded in the constructor; for any other key get returns null and
     * unboxing it throws NullPointerException.
     */
    public void incrementTranslationFound(String localeIdentifier) {
        translationFoundCounts.put(localeIdentifier, translationFoundCounts.get(localeIdentifier) + 1);
    }

    public void incrementTranslationUpdated(String localeIdentifier) {
        this.translationUpdatedCounts.put(localeIdentifier, translationUpdatedCounts.get(localeIdentifier) + 1);
    }

    public void incrementDescriptionUpdated() {
        this.descriptionUpdatedCount++;
    }

    /**
     * Creates the locale's error list on its first error, then appends, so entries keep the order
     * they were reported in.
     */
    public void addLanguageTranslationErrorMessage(String localeIdentifier,
                                                   String originalCodeString,
                                                   String translationString,
                                                   String errorMessage) {
        TranslationErrorEntry errorEntry = new TranslationErrorEntry(originalCodeString, translationString,
                                                                     errorMessage);
        List<TranslationErrorEntry> errorList = languageErrors.get(localeIdentifier);
        if(errorList == null) {
            errorList = new ArrayList<>();
            languageErrors.put(localeIdentifier, errorList);
        }

        errorList.add(errorEntry);
    }

    /**
     * Reads the current counters without resetting them, so calling it again after more increments
     * yields an updated report.
     */
    public MediaDocument generateReport() {
        final MediaDocument result = new MediaDocument();

        result.addBlock(createHeadline());
        result.addBlock(createStatusTable());

        return result;
    }

    /**
     * Puts the source file name into the %1 placeholder of the headline.
     */
    private ParagraphBlock createHeadline() {
        final UIText text = UIText.textDE("<c_headline>Status nach Importieren der Übersetzungen aus der Datei '%1':</c_headline>")
                                  .param("%1", Text.valueOf(sourceFileName))
                                  .build();

        final ParagraphBlock result = new ParagraphBlock();
        result.fill(new PhraseTokenizer(text));
        return result;
    }

    /**
     * Rows come in this order: the original-text row, then one row per locale in HashMap iteration
     * order, which follows no particular sort, then the description row.
     */
    private TableBlock createStatusTable() {
        TableBlock statusTable = new TableBlock((byte)2);
        statusTable.setHorizontalAlignment((byte)1);
        statusTable.setMargin(true);
        statusTable.setCellPadding((byte)1);
        statusTable.setBorderType((byte)2);

        statusTable.addTableRow(createOriginalRow());

        for(Map.Entry<String, Integer> foundEntry: translationFoundCounts.entrySet()) {
            final String localeIdentifier = foundEntry.getKey();
            final Integer foundCount = foundEntry.getValue();
            // Cannot be null, because both maps are seeded with the same locale keys.
            final int updatedCount = translationUpdatedCounts.get(localeIdentifier);
            // The error list passed here is null for a locale without errors;
            // createTranslationStatus checks for that.
            statusTable.addTableRow(createLocaleRow(Text.safeValueOf(getLocaleName(localeIdentifier)),
                                                    foundCount,
                                                    updatedCount,
                                                    languageErrors.get(localeIdentifier)));
        }

        statusTable.addTableRow(createDescriptionRow());
        return statusTable;
    }

    private TableRowBlock createDescriptionRow() {
        TableRowBlock descRow = new TableRowBlock();

        descRow.addTableDataBlock(createHeaderCell(Text.valueOf("Beschreibung")));
        descRow.addTableDataBlock(createDescriptionStatus());

        return descRow;
    }

    private TableRowBlock createLocaleRow(@NotNull Data localeNameText,
                                          int translationFoundCount,
                                          int translationUpdatedCount,
                                          List<TranslationErrorEntry> translationErrorEntries) {
        TableRowBlock statusRow = new TableRowBlock();

        statusRow.addTableDataBlock(createHeaderCell(localeNameText));
        statusRow.addTableDataBlock(createTranslationStatus(translationFoundCount, translationUpdatedCount,
                                                            translationErrorEntries));

        return statusRow;
    }

    /**
     * Picks the wording by count: 0 gives the "none" sentence, 1 the singular one, and anything
     * else the plural with the number, e.g. 3 fills %1 with 3.
     */
    private TableDataBlock createDescriptionStatus() {
        final ListBlock statusList = new ListBlock(false);

        if(descriptionUpdatedCount == 0) {
            statusList.addBullet(createUITextBullet(UIText.DE("Es wurden <c_strong>keine</c_strong> Beschreibungen aktualisiert.")));
        } else if(descriptionUpdatedCount == 1) {
            statusList.addBullet(createUITextBullet(UIText.DE("Es wurde <c_strong>eine</c_strong> Beschreibung aktualisiert.")));
        } else {
            final UIText text = UIText.textDE("Es wurden <c_strong>%1</c_strong> Beschreibungen aktualisiert.")
                                      .param("%1", descriptionUpdatedCount)
                                      .build();
            statusList.addBullet(createUITextBullet(text));
        }

        return new TableDataBlock(statusList);
    }

    /**
     * With no translations found, only the "none found" bullet appears and the updated count is
     * not shown. Otherwise a found bullet is followed by an updated bullet worded for 0, 1 or
     * more. A syntax-error bullet is appended only when the list is non-null and non-empty.
     */
    private TableDataBlock createTranslationStatus(final int translationFoundCount, final int translationUpdatedCount,
                                                   final List<TranslationErrorEntry> translationErrorEntries) {

        final ListBlock statusList = new ListBlock(false);

        if(translationFoundCount > 0) {
            // iif selects the singular sentence for exactly one and the plural otherwise; the %1
            // parameter is set either way and only the plural text uses it.
            final UIText fieldText = UIText.iif(translationFoundCount == 1)
                                           .thenDE("Es wurde <c_strong>eine</c_strong> Übersetzung gefunden.")
                                           .otherwise("Es wurden <c_strong>%1</c_strong> Übersetzungen gefunden.")
                                           .param("%1", translationFoundCount)
                                           .build();

            statusList.addBullet(createUITextBullet(fieldText));

            if(translationUpdatedCount == 0) {
                statusList.addBullet(createUITextBullet(UIText.DE("Es wurde <c_strong>keine</c_strong> Übersetzung aktualisiert.")));
            } else if(translationUpdatedCount == 1) {
                statusList.addBullet(createUITextBullet(UIText.DE("Es wurde <c_strong>eine</c_strong> Übersetzung aktualisiert.")));
            } else {
                final UIText text = UIText.textDE("Es wurden <c_strong>%1</c_strong> Übersetzungen aktualisiert.")
                                          .param("%1", translationUpdatedCount)
                                          .build();
                statusList.addBullet(createUITextBullet(text));
            }
        } else {
            statusList.addBullet(createUITextBullet(UIText.DE("Es wurden <c_strong>keine</c_strong> Übersetzungen gefunden.")));
        }

        if(translationErrorEntries != null && !translationErrorEntries.isEmpty() ) {
            statusList.addBullet(createSyntaxErrorList(translationErrorEntries));
        }

        return new TableDataBlock(statusList);
    }

    /**
     * Builds a bullet holding an intro line with the error count and a table. The table has a
     * heading row for original text, translation and error, then one row per entry in the order
     * the errors were added.
     */
    private ListBulletBlock createSyntaxErrorList(List<TranslationErrorEntry> translationErrorEntries) {
        final ListBulletBlock result = new ListBulletBlock();

        final ParagraphBlock introParagraph = new ParagraphBlock();
        final UIText introText = UIText.iif(translationErrorEntries.size() == 1)
                .thenDE("<c_warning>Eine</c_warning> Übersetzung enthielt Syntaxfehler:")
                .otherwise("<c_warning>%1</c_warning> Übersetzungen enthielten Syntaxfehler:")
                .param("%1", translationErrorEntries.size())
                .build();
        introParagraph.fill(new PhraseTokenizer(introText));
        result.addBlock(introParagraph);

        final TableBlock errorTable = new TableBlock((byte)2);
        errorTable.setHorizontalAlignment((byte)1);
        errorTable.setMargin(true);
        errorTable.setCellPadding((byte)1);
        errorTable.setBorderType((byte)2);

        final TableRowBlock headlineRow = new TableRowBlock();

        final TableDataBlock headlineTD1 = new TableDataBlock(true, UIText.DE("Originaltext"));
        headlineTD1.setHorizontalAlignment((byte)1);
        headlineRow.addTableDataBlock(headlineTD1);

        final TableDataBlock headlineTD2 = new TableDataBlock(true, UIText.DE("Übersetzung"));
        headlineTD2.setHorizontalAlignment((byte)1);
        headlineRow.addTableDataBlock(headlineTD2);

        final TableDataBlock headlineTD3 = new TableDataBlock(true, UIText.DE("Fehler"));
        headlineTD3.setHorizontalAlignment((byte)1);
        headlineRow.addTableDataBlock(headlineTD3);

        errorTable.addTableRow(headlineRow);

        for(TranslationErrorEntry errorEntry: translationErrorEntries) {
            final TableRowBlock row = new TableRowBlock();
            row.addTableDataBlock(new TableDataBlock(createTextParagraph(errorEntry.getOriginalCodeString())));
            row.addTableDataBlock(new TableDataBlock(createTextParagraph(errorEntry.getWrongValue())));
            row.addTableDataBlock(new TableDataBlock(createTextParagraph(errorEntry.getErrorMessage())));
            errorTable.addTableRow(row);
        }

        result.addBlock(errorTable);
        return result;
    }

    /**
     * Splits at newlines and adds each line as its own text content in one paragraph, e.g. "a\nb"
     * gives "a" and "b"; trailing empty lines are dropped by String.split, and a null text throws
     * NullPointerException.
     */
    private static ParagraphBlock createTextParagraph(String text) {
        ParagraphBlock result = new ParagraphBlock();
        for(String line: text.split("\n")) {
            result.addContent(new TextContent(line));
        }
        return result;
    }

    /**
     * Tokenizes the UIText into a paragraph so its inline tags are applied, then wraps the
     * paragraph in a bullet.
     */
    private ListBulletBlock createUITextBullet(@NotNull UIText text) {
        final ParagraphBlock b = new ParagraphBlock();
        b.fill(new PhraseTokenizer(text));
        return new ListBulletBlock(b);
    }

    private TableRowBlock createOriginalRow() {
        TableRowBlock originalRow = new TableRowBlock();
        originalRow.addTableDataBlock(createHeaderCell(UIText.DE("Originaltext")));
        originalRow.addTableDataBlock(createOriginalStatus());

        return originalRow;
    }

    /**
     * Builds the label cell that starts each row of the status table.
     */
    private TableDataBlock createHeaderCell(@NotNull Data cellText) {
        TableDataBlock cell = new TableDataBlock(true, cellText);
        cell.setHorizontalAlignment((byte)1);
        cell.setVerticalAlignment((byte)4);
        return cell;
    }

    /**
     * Reports the number of original texts read, worded for 0, 1 or more. It adds the not-found
     * table as a second bullet only when at least one original was missing.
     */
    private TableDataBlock createOriginalStatus() {
        ListBlock list = new ListBlock(false);
        ParagraphBlock p = new ParagraphBlock();

        final UIText fieldText;

        if(sourceCodeReadCount == 0) {
            fieldText = UIText.DE("Es wurde <c_strong>kein</c_strong> Originaltext eingelesen.");
        } else if(sourceCodeReadCount == 1) {
            fieldText = UIText.DE("Es wurde <c_strong>ein</c_strong> Originaltext eingelesen.");
        } else {
            fieldText = UIText.textDE("Es wurden <c_strong>%1</c_strong> Originaltexte eingelesen.")
                              .param("%1", sourceCodeReadCount)
                              .build();
        }

        p.fill(new PhraseTokenizer(fieldText));
        list.addBullet(new ListBulletBlock(p));

        if(!originalNotFound.isEmpty()) {
            list.addBullet(createNotFoundList());
        }

        return new TableDataBlock(list);
    }

    /**
     * The count is always shown through %1, even in the singular sentence. Each missing text gets
     * its own one-column row. Newlines are replaced with a literal backslash-n so each text stays
     * on one line, e.g. "a" newline "b" is shown as a\nb.
     */
    private ListBulletBlock createNotFoundList() {
        final ParagraphBlock p = new ParagraphBlock();
        final ListBulletBlock b = new ListBulletBlock();

        final UIText fieldText = UIText.iif(originalNotFound.size() == 1).thenDE("<c_warning>%1</c_warning> Originaltext wurde nicht in der Datenbank gefunden:")
                                        .otherwise("<c_warning>%1</c_warning> Originaltexte wurden nicht in der Datenbank gefunden:")
                                        .param("%1", originalNotFound.size())
                                        .build();
        p.fill(new PhraseTokenizer(fieldText));
        b.addBlock(p);

        final TableBlock errorTable = new TableBlock((byte)2);
        errorTable.setHorizontalAlignment((byte)1);
        errorTable.setMargin(true);
        errorTable.setCellPadding((byte)1);
        errorTable.setBorderType((byte)2);

        for(String originalText: originalNotFound) {
            final TableRowBlock row = new TableRowBlock();
            final String textToPut = originalText.replace("\n", "\\n");
            row.addTableDataBlock(new TableDataBlock(new ParagraphBlock(new TextContent(textToPut))));
            errorTable.addTableRow(row);
        }

        b.addBlock(errorTable);

        return b;
    }

    /**
     * Wraps the array in a fixed-size list; it is used only to seed the counter maps.
     */
    private List<UILocale> getAllLocales() {
        return Arrays.asList(TranslationUtil.getAllTranslatableUILocales());
    }

    /**
     * Turns a locale key back into the locale's name as shown in the translation section, used as
     * the row label.
     */
    private String getLocaleName(String localeIdentifier) {
        return TranslationUtil.getNameInTranslationSection(TranslationUtil.getTranslatableUILocale(localeIdentifier));
    }

    /**
     * Immutable record of one rejected translation: the original text, the translation that failed
     * and the message describing why.
     */
    private static class TranslationErrorEntry implements Serializable {

        private final String originalCodeString;
        private final String wrongValue;
        private final String errorMessage;

        public TranslationErrorEntry(String originalCodeString, String wrongValue, String errorMessage) {
            this.originalCodeString = originalCodeString;
            this.wrongValue = wrongValue;
            this.errorMessage = errorMessage;
        }

        public String getOriginalCodeString() {
            return originalCodeString;
        }

        public String getWrongValue() {
            return wrongValue;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
