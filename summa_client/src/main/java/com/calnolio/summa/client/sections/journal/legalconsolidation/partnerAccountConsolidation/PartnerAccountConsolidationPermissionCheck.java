/*
 * Checks whether the current user may read the documents behind a consolidatable element of a
 * partner account consolidation and, if not, explains what is missing in a dialog. check builds a
 * one-shot instance that gathers up to three German messages. These cover the element itself, the
 * container's time level and its base valuation level. The messages go into a
 * PermissionCheckResult, whose hasMissingPermissions decides whether showDialog may be called. The
 * dialog shows a heading and a bulleted list in a read-only HTML editor.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.partnerAccountConsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.EditableHTMLEditor;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.html.InfoBlock;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.summa.client.sections.journal.ConsolidatablePermissionCheck;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationBEDataContainer;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;

import org.jetbrains.annotations.NotNull;

class PartnerAccountConsolidationPermissionCheck implements ConsolidatablePermissionCheck {
    private static final int ROW_HEIGHT = 14;
    private final PartnerAccountConsolidationBEDataContainer container;
    private final IdentifiableView view;

    @NotNull
    static PartnerAccountConsolidationPermissionCheck.PermissionCheckResult check(@NotNull PartnerAccountConsolidationBEDataContainer container, @NotNull IdentifiableView view) {
        return new PartnerAccountConsolidationPermissionCheck(container, view).collectMissingPermissions();
    }

    private PartnerAccountConsolidationPermissionCheck(@NotNull PartnerAccountConsolidationBEDataContainer container, @NotNull IdentifiableView view) {
        this.container = container;
        this.view = view;
    }

    @NotNull
    @SuppressWarnings("unchecked")
    private PartnerAccountConsolidationPermissionCheck.PermissionCheckResult collectMissingPermissions() {
        // Each check returns an empty Optional when the permission is granted, and flatMap keeps
        // only the messages that are present. They stay in the order unit, time level, valuation
        // level, and the list is empty when nothing is missing.
        List missingPermissions = (List)Stream.of(new Optional[]{this.checkUnitPermissions(), this.checkTimeLevelPermission(), this.checkValuationLevelPermission()}).flatMap(Optional::stream).collect(Collectors.toList());
        return new PartnerAccountConsolidationPermissionCheck.PermissionCheckResult(this.view, missingPermissions);
    }

    @NotNull
    private Optional<UIText> checkUnitPermissions() {
        // Delegates to the shared ConsolidatablePermissionCheck logic for the element itself.
        return this.checkConsolidatableForMissingPermissions(this.view);
    }

    @NotNull
    private Optional<UIText> checkTimeLevelPermission() {
        IdentifiableView timeLevel = this.container.getTimeLevel();
        // The time level permission is requested with the level's object ID and false as the
        // second argument. The message that follows names the level.
        if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.createTimeLevelAccessPermission(timeLevel.getObjectID(), false))) {
            return Optional.empty();
        } else {
            UIText text = (UIText)UIText.textDE("Leserecht auf die Datenebene <c_strong>%1</c_strong>.").param("%1", timeLevel.getNameData()).build();
            return Optional.of(text);
        }
    }

    @NotNull
    private Optional<UIText> checkValuationLevelPermission() {
        IdentifiableView valuationLevel = this.container.getBaseValuationLevel();
        // The valuation level is passed whole to SummaPermissions, with false as the second
        // argument.
        if (SummaPermissions.isValuationLevelAccessPermissionGranted(valuationLevel, false)) {
            return Optional.empty();
        } else {
            UIText text = (UIText)UIText.textDE("Leserecht auf die Bewertungsebene <c_strong>%1</c_strong>.").param("%1", valuationLevel.getNameData()).build();
            return Optional.of(text);
        }
    }

    /**
     * Holds the element and its messages. The list is wrapped read-only, so holders of the result
     * cannot change it.
     */
    static class PermissionCheckResult {
        private final IdentifiableView view;
        private final List<Data> missingPermissions;

        private PermissionCheckResult(@NotNull IdentifiableView view, @NotNull List<Data> missingPermissions) {
            this.view = view;
            this.missingPermissions = Collections.unmodifiableList(missingPermissions);
        }

        boolean hasMissingPermissions() {
            return !this.missingPermissions.isEmpty();
        }

        void showDialog(@NotNull UIContext uiContext) {
            // Callers must check hasMissingPermissions first. The dialog is 600 wide and 220 high
            // plus 14 per message, so three messages give a height of 262. The cancel button is
            // hidden, leaving only OK.
            assert this.hasMissingPermissions();

            ((OKCancelDialogBuilder)((OKCancelDialogBuilder)((OKCancelDialogBuilder)((OKCancelDialogBuilder)DialogBuilder.forOKCancel(uiContext).owner(uiContext.getUiContainer())).content(this.createContent(uiContext))).title((Data)UIText.DE("Fehler"))).cancelButtonHidden().preferredSize(600, 220 + 14 * this.missingPermissions.size())).create().show();
        }

        @NotNull
        private LNPanel createContent(@NotNull UIContext uiContext) {
            SimpleMediaDocumentSource documentSource = new SimpleMediaDocumentSource();
            documentSource.setMediaDocument(this.createDocument());
            EditableHTMLEditor htmlEditor = new EditableHTMLEditor(uiContext, documentSource, new ReadOnlyHTMLEditorConfig());
            FormPanel mainPanel = new FormPanel(true);
            mainPanel.add(0, 0, htmlEditor, FormPanel.BOTH_FILL);
            mainPanel.addColToFillIfSpaceAvailable(0);
            return mainPanel;
        }

        @NotNull
        private MediaDocument createDocument() {
            assert this.hasMissingPermissions();

            // Each message, which may contain markup such as c_strong, is tokenized into its own
            // paragraph, and each paragraph becomes one bullet.
            List<ParagraphBlock> rows = this.missingPermissions.stream().map((par) -> {
                return new PhraseTokenizer(par);
            }).map(PhraseTokenizer::createParagraphBlock).collect(Collectors.toList());
            // The heading is singular with exactly one message and plural otherwise. %1 is the
            // element's name and %2 its object ID as text.
            UIText heading = (UIText)UIText.iif(rows.size() == 1).thenDE("Die Belege k\u00f6nnen nicht angezeigt werden, da Ihnen folgende Berechtigung f\u00fcr das konsolidierbare Element <c_strong>%1</c_strong> mit der OID %2 fehlt:").otherwise("Die Belege k\u00f6nnen nicht angezeigt werden, da Ihnen folgende Berechtigungen f\u00fcr das konsolidierbare Element <c_strong>%1</c_strong> mit der OID %2 fehlen:").param("%1", this.view.getNameData()).param("%2", (Data)Text.valueOf(String.valueOf(this.view.getObjectID()))).build();
            PhraseTokenizer phraseTokenizer = new PhraseTokenizer((Data)heading);
            ListBlock list = new ListBlock(false);

            for (ParagraphBlock row : rows) {
                list.addBullet(new ListBulletBlock(row));
            }

            InfoBlock infoBlock = new InfoBlock((byte)3);
            infoBlock.addBlock(phraseTokenizer.createParagraphBlock());
            infoBlock.addBlock(list);
            MediaDocument document = new MediaDocument();
            document.addBlock(infoBlock);
            return document;
        }
    }
}
