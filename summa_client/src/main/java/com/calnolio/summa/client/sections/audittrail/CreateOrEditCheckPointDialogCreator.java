/*
 * Drives one dialog for creating or editing an audit trail checkpoint. Each static showDialog
 * builds an instance from initial name, comment and timestamp. A new checkpoint gets a default
 * name, an empty comment and the current time. An edit takes the container's values, converting
 * its stored long timestamp through UTC into a local date-time. The constructor lays out the panel
 * and enables input according to the permission manager; createDialog then wraps the panel in an
 * OK/Cancel dialog. After show() returns, the caller receives a ResultMap keyed by Key with the
 * cancel flag, the trimmed name and comment, and the timestamp.
 */
package com.calnolio.summa.client.sections.audittrail;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.ScrollStringArea;
import com.calnolio.lisa.widgets.borders.BorderFactory;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailCheckPointContainer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.time.point.DateTime;
import ln.base_data.time.point.UTC;
import ln.base_util.StringUtil;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

/**
 * Provides dialogs to add or to edit a checkpoint.
 */
public class CreateOrEditCheckPointDialogCreator {

    private final StringField nameField;
    private final ScrollStringArea commentArea;
    /**
     * Only assigned in the constructor; the dialog shows it read-only and never edits it, so
     * TIMESTAMP returns the initial value unchanged.
     */
    private DateTime timeStamp;
    private final LNPanel panel = new LNPanel();


    /**
     * Shows a dialog to add a checkpoint to the audit trail.
     * @param context the {@link UIContext} in which to show the dialog
     * @param permissionManager the {@link AuditTrailPermissionManager} to use
     * @return the results of this dialog action
     */
    public static ResultMap<Enum<Key>> showDialog(UIContext context,
                                    AuditTrailPermissionManager permissionManager) {
        // The default name is converted to a display string here because the name field holds
        // plain text.
        CreateOrEditCheckPointDialogCreator creator = new CreateOrEditCheckPointDialogCreator(
                DisplayDataFormatContextManager.toDisplayString(UIText.DE("neuer Checkpoint")),
                "",
                DateTime.now(),
                permissionManager);
        XOKCancelDialog dialog = creator.createDialog(context, creator);
        dialog.show();
        // Name, comment and timestamp are set regardless of cancellation; the cancel flag tells
        // callers whether to use them.
        ResultMap<Enum<Key>> results = new ResultMap<>(dialog.isCanceled());
        results.set(Key.INPUT_NAME, creator.getInputName());
        results.set(Key.COMMENT, creator.getComment());
        results.set(Key.TIMESTAMP, creator.getTimeStamp());

        return results;
    }


    /**
     * Shows a dialog to edit a checkpoint.
     * @param context the {@link UIContext} in which to show the dialog
     * @param checkPointContainer the {@link AuditTrailCheckPointContainer} for which to display the data
     * @param permissionManager the {@link AuditTrailPermissionManager} to use
     * @return the results of this dialog action
     */
    public static ResultMap<Enum<Key>> showDialog(UIContext context,
                                    AuditTrailCheckPointContainer checkPointContainer,
                                    AuditTrailPermissionManager permissionManager) {
        // The creation timestamp is a long interpreted as a UTC point and shown in local time.
        long timestamp = checkPointContainer.getCreationInfo().getTimeStamp();
        CreateOrEditCheckPointDialogCreator creator = new CreateOrEditCheckPointDialogCreator(
                checkPointContainer.getCheckPointName().stringValue(),
                checkPointContainer.getComment(),
                UTC.valueOf(timestamp).toLocalDateTime(),
                permissionManager);
        XOKCancelDialog dialog = creator.createDialog(context, creator);
        dialog.show();
        ResultMap<Enum<Key>> results = new ResultMap<>(dialog.isCanceled());
        results.set(Key.INPUT_NAME, creator.getInputName());
        results.set(Key.COMMENT, creator.getComment());
        results.set(Key.TIMESTAMP, creator.getTimeStamp());

        return results;
    }


    /**
     * Fields are created from the initial values before buildLayout, which places them on the
     * panel.
     */
    private CreateOrEditCheckPointDialogCreator(String initialInputName,
                                                String initialComment,
                                                @NotNull DateTime initialTimeStamp,
                                                AuditTrailPermissionManager permissionManager) {
        nameField = new StringField(initialInputName);
        commentArea = new ScrollStringArea(initialComment);
        timeStamp = initialTimeStamp;

        buildLayout();
        // The same add-checkpoint permission governs editing too; without it, both fields are
        // unusable and OK returns the initial values.
        setFieldsUsable(permissionManager.addCheckpointPermitted());
    }


     /**
      * Leading/trailing whitespace and trailing empty lines are removed, so a name of only spaces
      * comes back as an empty string.
      */
     public String getInputName() {
         return StringUtil.trimAndRemoveLastEmptyLines(nameField.getText());
     }


    public String getComment() {
         return StringUtil.trimAndRemoveLastEmptyLines(commentArea.getText());
     }


     @NotNull
    public DateTime getTimeStamp() {
         return timeStamp;
     }


    @NotNull
    private XOKCancelDialog createDialog(UIContext context, CreateOrEditCheckPointDialogCreator creatorBeingConstructed) {
        // The minimum size is at least 500 by 300; a larger panel size wins in either dimension.
        return OKCancelDialogBuilder.forOKCancel(context)
                .owner(context.getXWindow())
                .title(UIText.DE("Checkpoint hinzufügen"))
                .content(creatorBeingConstructed.panel)
                .minimumSize(Math.max(500, creatorBeingConstructed.panel.getWidth()),
                             Math.max(300, creatorBeingConstructed.panel.getHeight()))
                .create();
    }


    private void buildLayout() {
        commentArea.setFont(LookAndFeel.FONT_STANDARD);
        commentArea.requestFocus();

        FormLayout layout = FormLayout.createDefault(panel);
        panel.setBorder(BorderFactory.getDefaultBorderFactory().createLineBorder(LookAndFeel.FORM_PANEL_BORDER_COLOR_EDIT));

        layout.add(0, 0, LNLabel.createCaption(UIText.DE("Zeitpunkt:")));
        // The label is built from the timestamp at construction time, so it shows exactly the
        // value later returned.
        layout.add(1, 0, new LNLabel((Data) timeStamp));

        layout.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")));
        layout.add(1, 1, nameField, FormAlignment.HORIZONTAL_FILL);

        layout.add(0, 2, LNLabel.createCaption(UIText.DE("Kommentar:")), FormAlignment.NORTH);
        layout.add(1, 2, commentArea, FormAlignment.BOTH_FILL);

        // Only the comment row and column take extra space, and only they may shrink (limit 50),
        // so the timestamp and name rows keep their size.
        layout.addColumnToFillIfSpaceAvailable(commentArea);
        layout.addRowToFillIfSpaceAvailable(commentArea);
        layout.setRowToCrunchIfNecessary(commentArea, 50);
        layout.setColumnToCrunchIfNecessary(commentArea, 50);
    }


    private void setFieldsUsable(boolean usable) {
        nameField.setUsable(usable);
        commentArea.setUsable(usable);
    }


    /**
     * Keys of the returned ResultMap: the edited name, the edited comment and the unchanged
     * timestamp.
     */
    public enum Key {
        INPUT_NAME,
        COMMENT,
        TIMESTAMP
    }

}
