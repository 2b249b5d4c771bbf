/*
 * Lets the user edit the list of release associations in an OK/Cancel dialog and hands the edited
 * list back to the caller. showDialog reads the current associations and gives that same list to a
 * list editor. It wires onCommit so that the dialog's commit step runs only after validateReleases
 * accepts every entry. After show returns, the caller gets the cancel flag together with a
 * read-only view of the list, and the editor's change listener repacks the surrounding dialog so
 * its size follows the rows.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.adam.shared.ReleaseAssociation;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import ln.base_data.i18n.UIText;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.GenericResult;

final class ReleaseAssociationDialog {

    private final LNPanel panel = new LNPanel();
    private final ListEditor releaseEditor;
    private UIContext uiContext;

    private final List<ReleaseAssociation> releases;

    /**
     * The result carries the canceled flag first and the read-only list view second; the list is
     * returned in both the commit case and the cancel case.
     */
    public static GenericResult<List<ReleaseAssociation>> showDialog(UIContext context) {
        ReleaseAssociationDialog dialog = new ReleaseAssociationDialog(context);

        XOKCancelDialog releaseDialog = OKCancelDialogBuilder.forOKCancel(context)
                .owner(context.getXWindow())
                .title(UIText.DE("Releases verwalten"))
                .content(dialog.panel)
                .onCommit(dialog::onCommit)
                .create();

        releaseDialog.show();

        return new GenericResult<>(releaseDialog.isCanceled(), dialog.getReleases());
    }

    private ReleaseAssociationDialog(UIContext uiContext) {
        this.uiContext = uiContext;
        // The loaded list is not copied, so the list editor model and getReleases work on this one
        // instance.
        this.releases = TranslationManager.getInstance().readReleaseAssociations();
        releaseEditor = new ListEditor(new ReleasesListEditorModel(releases));
        buildLayout();
    }

    /**
     * The dialog supplies its own commit step as action, so not calling action.run() when
     * validation fails means the commit does not happen.
     */
    private void onCommit(Runnable action) {
        if (validateReleases()) {
            action.run();
        }
    }

    private List<ReleaseAssociation> getReleases() {
        // Returns a view, not a copy: it reflects later changes to the list but rejects changes
        // made through it.
        return Collections.unmodifiableList(releases);
    }

    private void buildLayout() {
        MultiLineLabel hintLabel = new MultiLineLabel();
        hintLabel.setText(UIText.DE(
                "Gelöschte Releases werden erst nach dem Export und Import der Datenbank aus der Liste der Vorkommnisse der Originaltexte entfernt."));
        hintLabel.setFakePreferredSize(true, false);

        FormPanel hintPanel = new FormPanel(true);
        hintPanel.add(0, 0, LNLabel.createInnerHeadline(UIText.DE("Hinweis:")));
        hintPanel.add(0, 1, hintLabel, FormPanel.BOTH_FILL);
        hintPanel.add(0, 2, releaseEditor, FormAlignment.NORTHWEST);
        hintPanel.addColToFillIfSpaceAvailable(0);

        panel.add(hintPanel);

        // Runs when the editor's list changes; the dialog ancestor is null while the panel sits in
        // no dialog, and the Optional skips pack in that case.
        releaseEditor.addListViewModelEditorListener(() -> {
            Optional.ofNullable(LNSwingUtilities.getXDialogAncestorOrNull(panel)) //
                    .ifPresent(XWindow::pack);
        });
    }

    private boolean validateReleases() {
        List<ReleaseAssociation> invalidReleases = new ArrayList<>();

        // Every entry is checked before anything is shown, so all bad names end up in a single
        // error box.
        for(ReleaseAssociation releaseAssociation : this.getReleases()) {
            // The prefix check is case-sensitive: "MC 12" and "CalnoLio 5" pass, while "mc 12" is
            // rejected.
            if(!(releaseAssociation.getInternationalisationRelease().startsWith("MC") ||  //$NON-NLS-1$
                            releaseAssociation.getInternationalisationRelease().startsWith("CalnoLio"))) {  //$NON-NLS-1$
                invalidReleases.add(releaseAssociation);
            }
        }

        // Example: for 'MC 12' and 'Test 3' only 'Test 3' is collected, the message lists '- Test
        // 3' on its own line, and the method returns false.
        if(!invalidReleases.isEmpty()) {
            UITextBlockGlobalBuilder allInvalidReleaseMsgs = UITextBlockGlobalBuilder.create();
            allInvalidReleaseMsgs.append(UIText.DE("Folgende Releases entsprechen nicht dem gültigen Format, da sie nicht mit '" //$NON-NLS-1$
                    + "MC" + "' oder '" + "CalnoLio" + "' anfangen:")); //$NON-NLS-1$ //$NON-NLS-2$
            for(ReleaseAssociation invalidReleaseAssociation : invalidReleases) {
                allInvalidReleaseMsgs.append("\n- ").append(invalidReleaseAssociation.getInternationalisationRelease()); //$NON-NLS-1$
            }

            LNOptionPane.showErrorMessage(panel.getXWindow(), UIText.DE("Releases verwalten"),
                    allInvalidReleaseMsgs.toUITextBlock());
        }

        return invalidReleases.isEmpty();
    }
}
