/*
 * Builds a summary document after original help texts have been imported from selected help areas.
 * Callers register each help topic root with addNewHelpTopicRoot, which returns a per-root
 * builder. They record that root's read count and increment its added count through it, then call
 * generateReport. The report is a headline paragraph followed by a table with one row per
 * registered root, in registration order. Each row holds the root's name and a bullet list of the
 * two counts, with German wording chosen for zero, one or many.
 */
package com.calnolio.adam.shared;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TableBlock;
import com.calnolio.lisa.doc.html.TableDataBlock;
import com.calnolio.lisa.doc.html.TableRowBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

/**
 *
 * Builder for the HelpTopicRoot Translation Import Report Summary
 */
public class HelpTopicRootTranslationImportReportBuilder implements Serializable {

    /**
     * Filled only by addNewHelpTopicRoot; its order sets the row order in the table.
     */
    private final List<HelpTopicRootReportBuilder> builders = new ArrayList<>();

    /**
     * Reads the builders' current counters, so it can be called again after more updates to get a
     * fresh document. With no roots added, the table has no rows.
     */
    public MediaDocument generateReport() {

        MediaDocument document = new MediaDocument();

        document.addBlock(buildHeadline());

        document.addBlock(buildSummaryTable());

        return document;
    }

    /**
     * The per-root builder's constructor is private, so this is how code outside these classes
     * gets one. The caller keeps the returned object to update its counters.
     */
    public HelpTopicRootReportBuilder addNewHelpTopicRoot(IdentifiableView identifiableView) {

        HelpTopicRootReportBuilder builder = new HelpTopicRootReportBuilder(identifiableView);

        builders.add(builder);
        return builder;
    }

    private MediaBlock buildHeadline() {

        ParagraphBlock paragraphBlock = new ParagraphBlock();

        UIText headline = UIText.DE("<c_headline>Status nach dem Einlesen der Originaltexte aus den ausgewählten " +
                "Hilfebereichen</c_headline>");

        // The headline string keeps its inline c_headline tag and goes to the tokenizer as Data.
        paragraphBlock.fill(new PhraseTokenizer((Data) headline));

        return paragraphBlock;
    }

    private MediaBlock buildSummaryTable() {

        TableBlock table = new TableBlock((byte) 2);
        table.setHorizontalAlignment((byte) 1);
        table.setMargin(true);
        table.setCellPadding((byte) 1);
        table.setBorderType((byte) 2);

        // One row per registered root, in insertion order.
        for (HelpTopicRootReportBuilder builder : builders) {

            table.addTableRow(builder.buildRow());
        }

        return table;
    }

    public static class HelpTopicRootReportBuilder implements Serializable {

        private final IdentifiableView view;
        /**
         * Set as an absolute value through setReadCounter, while updateCounter only grows by one
         * per incUpdateCounter call.
         */
        private int readCounter;
        private int updateCounter;


        private HelpTopicRootReportBuilder(IdentifiableView view) {

            this.readCounter = 0;
            this.updateCounter = 0;
            this.view = view;
        }

        public void setReadCounter(int count) {

            this.readCounter = count;
        }

        public void incUpdateCounter() {

            this.updateCounter++;
        }

        private TableRowBlock buildRow() {

            // The title cell uses the view's toString as its text.
            TableDataBlock title = new TableDataBlock(true, view.toString());
            title.setHorizontalAlignment((byte) 1);
            title.setVerticalAlignment((byte) 4);

            TableRowBlock row = new TableRowBlock();
            row.addTableDataBlock(title);
            row.addTableDataBlock(buildCountDetails());

            return row;
        }

        /**
         * Two bullets, read count first, then added count. Each picks its sentence by value: 0
         * gives "keine", 1 gives the singular with "ein", and anything else fills %1. For example,
         * readCounter 7 gives "Es wurden 7 Originaltexte gefunden." A negative count also takes
         * the %1 branch.
         */
        private TableDataBlock buildCountDetails() {

            ListBlock list = new ListBlock(false);

            //<editor-fold defaultstate="collapsed" desc="read text blocks">
            UIText info;
            if (readCounter == 0) {
                info = UIText.DE("Es wurden <c_strong>keine</c_strong> Originaltexte gefunden.");

            } else if (readCounter == 1) {
                info = UIText.DE("Es wurde <c_strong>ein</c_strong> Originaltext gefunden.");

            } else {
                // The built result is cast back to UIText, so info keeps a single type across the
                // three branches.
                info = (UIText) UIText.textDE("Es wurden <c_strong>%1</c_strong> Originaltexte gefunden.")
                        .param("%1", readCounter)
                        .build();
            }

            ParagraphBlock paragraph = new ParagraphBlock();
            paragraph.fill(new PhraseTokenizer((Data) info));

            list.addBullet(new ListBulletBlock(paragraph));
            //</editor-fold>

            //<editor-fold defaultstate="collapsed" desc="added text blocks">
            if (updateCounter == 0) {
                info = UIText.DE("Es wurden <c_strong>keine</c_strong> Originaltexte hinzugefügt.");

            } else if (updateCounter == 1) {
                info = UIText.DE("Es wurde <c_strong>ein</c_strong> Originaltext hinzugefügt.");

            } else {
                info = (UIText) UIText.textDE("Es wurden <c_strong>%1</c_strong> Originaltexte hinzugefügt.")
                        .param("%1", updateCounter)
                        .build();
            }

            // A fresh paragraph is needed because the first one is already placed in the first
            // bullet.
            paragraph = new ParagraphBlock();
            paragraph.fill(new PhraseTokenizer((Data) info));

            list.addBullet(new ListBulletBlock(paragraph));
            //</editor-fold>

            return new TableDataBlock(list);
        }

    }
}
