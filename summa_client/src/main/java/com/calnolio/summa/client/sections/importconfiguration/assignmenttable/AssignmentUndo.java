package com.calnolio.summa.client.sections.importconfiguration.assignmenttable;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNMessageWithDetailDialogCreator;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.misc.KillException;
import com.calnolio.summa.shared.communication.servlet.imdb.AssignmentTablePanelServlet;

import java.util.Collection;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Uses the Command-Pattern 'light' for tracking changes of a specific view.
 * <p>The method {@link #createUndoContainer} may be used to create a new
 * {@link com.calnolio.summa.shared.communication.servlet.imdb.AssignmentTablePanelServlet.UndoContainer}
 * which caches all necessary data to roll back all data base operations associated with this specific
 * change.</p>
 */
abstract class AssignmentUndo {

    /**
     * getUndoType must return one of these two constants, because confirmUndo compares with equals
     * and shows no dialog for any other value.
     */
    static final String UNDO_TYPE_CREATE = "undoTypeCreate";
    static final String UNDO_TYPE_RENAME = "undoTypeRename";

    private IdentifiableView view;

    /**
     * Use all user actions to ask the user to undo all these actions.
     * @param collection a {@link Collection}, can be empty or even <code>null</code>
     * @param uiContext the {@link UIContext}
     * @param undoType The Type of the undoHandler
     * @return <code>true</code>, if there are actions and the user wants to undo them, return
     *      <code>false</code> otherwise.
     */
    static boolean confirmUndo(UIContext uiContext, Object undoType, Collection collection) {
        // The collection is checked before undoType is touched, so a null or empty collection
        // returns false even when undoType is null. Otherwise undoType must not be null.
        if (collection == null || collection.isEmpty()) {
            // no actions that could be undone
            return false;
        }

        if (undoType.equals(AssignmentUndo.UNDO_TYPE_CREATE)) {
            UITextBlock message;
            String text;
            // With exactly one action, the message names that element through its toString. With
            // more than one, it shows only the count.
            if (collection.size() == 1) {
                text = "W\u00e4hrend der Pflege der Zuordnungstabelle wurde das Element '%1' neu erzeugt.\n"
                        + "Soll dieses Element wieder gel\u00f6scht werden?";
                message = UITextBlock.textDE(text)
                        .param("%1", Text.safeValueOf(collection.iterator().next().toString()))
                        .build();
            } else {
                text = "W\u00e4hrend der Pflege der Zuordnungstabelle wurden %1 Elemente neu erzeugt.\n"
                        + "Sollen diese Elemente wieder gel\u00f6scht werden?";
                message = UITextBlock.textDE(text)
                        .param("%1", collection.size())
                        .build();
            }
            return LNOptionPane.showYesNoDialog(uiContext.getUiContainer(), UIText.DE("\u00c4nderungen verwerfen"), message);
        } else if (undoType.equals(AssignmentUndo.UNDO_TYPE_RENAME)) {
            UITextBlock message;
            String text;
            if (collection.size() == 1) {
                text = "W\u00e4hrend der Pflege der Zuordnungstabelle wurde das Element '%1' umbenannt.\n"
                        + "Soll diese \u00c4nderung r\u00fcckg\u00e4ngig gemacht werden?";
                message = UITextBlock.textDE(text)
                        .param("%1", Text.safeValueOf(collection.iterator().next().toString()))
                        .build();
            } else {
                text = "W\u00e4hrend der Pflege der Zuordnungstabelle wurden %1 Elemente umbenannt.\n"
                        + "Soll diese \u00c4nderung r\u00fcckg\u00e4ngig gemacht werden?";
                message = UITextBlock.textDE(text)
                        .param("%1", collection.size())
                        .build();
            }
            return LNOptionPane.showYesNoDialog(uiContext.getUiContainer(), UIText.DE("\u00c4nderungen verwerfen"), message);
        }
        // An unknown undo type asks nothing and reports that nothing should be undone.
        return false;
    }

    AssignmentUndo(IdentifiableView undoHandlerView) {
        this.view = undoHandlerView;
    }

    /**
     * Returns the type of the {@link AssignmentUndo}, see: {@link AssignmentUndo#UNDO_TYPE_CREATE}
     * or {@link AssignmentUndo#UNDO_TYPE_RENAME}
     * @return the not <code>null</code> type identifier
     */
    abstract Object getUndoType();

    /** @return the view */
    IdentifiableView getView() {
        return view;
    }

    /**
     * Creates a new {@link com.calnolio.summa.shared.communication.servlet.imdb.AssignmentTablePanelServlet.UndoContainer}
     * and adds it to the <code>undoContainerList</code>. If the {@link com.calnolio.summa.shared.communication.servlet.imdb.AssignmentTablePanelServlet.UndoContainer}
     * could not be created, nothing is added.
     * @param undoContainerList the List which will contain the {@link com.calnolio.summa.shared.communication.servlet.imdb.AssignmentTablePanelServlet.UndoContainer}
     * @param uiContext the GUI context {@link UIContext}
     */
    void addUndoContainer(List<AssignmentTablePanelServlet.UndoContainer> undoContainerList, UIContext uiContext) {
        // A null container means the change cannot be rolled back. It is dropped, so the list only
        // ever holds non-null containers.
        AssignmentTablePanelServlet.UndoContainer undoContainer = createUndoContainer(uiContext);
        if (undoContainer != null) {
            undoContainerList.add(undoContainer);
        }
    }

    /**
     * Asks the {@link com.calnolio.summa.client.sections.importconfiguration.assignmenttable.AssignmentUndo} if it is
     * undoable. The result is a
     * {@link com.calnolio.summa.shared.communication.servlet.imdb.AssignmentTablePanelServlet.UndoContainer}. If it is impossible to create a container,
     * <code>null</code> is returned.
     * @param uiContext the GUI context {@link UIContext}
     * @return the {@link com.calnolio.summa.shared.communication.servlet.imdb.AssignmentTablePanelServlet.UndoContainer} or <code>null</code>
     */
    @Nullable
    abstract AssignmentTablePanelServlet.UndoContainer createUndoContainer(@NotNull UIContext uiContext);

    /**
     * Simplest Form of a UndoHandler
     */
    static final class CreateUndoHandler extends AssignmentUndo {
        /**
         * Creates a new {@link AssignmentUndo}.
         *
         * @param iv the element which should be accessible by an undo action.
         */
        CreateUndoHandler(IdentifiableView iv) {
            super(iv);
        }

        @Override
        Object getUndoType() {
            return AssignmentUndo.UNDO_TYPE_CREATE;
        }

        /**
         * {@inheritDoc}
         * Creates a {@link com.calnolio.summa.shared.communication.servlet.imdb.AssignmentTablePanelServlet.UndoContainer}
         * using {@link com.calnolio.summa.shared.communication.servlet.imdb.AssignmentTablePanelServlet.UndoCreateContainer#UndoCreateContainer(long)}
         */
        @Nullable
        @Override
        AssignmentTablePanelServlet.UndoContainer createUndoContainer(@NotNull UIContext uiContext) {
            try {
                // If the kill check throws a KillException, no container is created and null is
                // returned. Only a passing check leads to the create container with the view's
                // object ID.
                SarahAccessBridge.getInstance().readIsKillable(getView());
                return new AssignmentTablePanelServlet.UndoCreateContainer(getView().getObjectID());
            } catch (KillException e) {
                // A not-found failure returns null without a dialog. Every other kill failure
                // shows an error dialog before returning null.
                if (!e.isIdentifiableNotFound()) {
                    // error message wichtig: hier ist vom L\u00f6schen die Rede
                    Data errorTitle = UIText.DE("L\u00f6schen nicht m\u00f6glich!");
                    // If the view is null, the generic title is kept. Otherwise the title names
                    // the element through its NameData.
                    if (getView() != null) {
                        errorTitle = UIText.textDE("Das Element '%1' kann nicht gel\u00f6scht werden.").param("%1", getView().getNameData()).build();
                    }
                    LNMessageWithDetailDialogCreator.showDialog(uiContext.getUiContainer().getXWindow(), uiContext,
                            UIText.DE("L\u00f6schen"), errorTitle, e.getMessageData());
                }
                // Be silent on kill exception when object is not found
            }
            return null;
        }
    }

    /**
     * UndoHandler for rename-actions.
     */
    static final class RenameUndoHandler extends AssignmentUndo {
        /** The name passed to the undo container */
        private final NameData newName;

        /**
         * Creates a new {@link com.calnolio.summa.client.sections.importconfiguration.assignmenttable.AssignmentUndo}.
         * @param iv      the element
         * @param newName the <code>NameData</code>
         */
        RenameUndoHandler(IdentifiableView iv, NameData newName) {
            super(iv);
            this.newName = newName;
        }

        @Override
        Object getUndoType() {
            return AssignmentUndo.UNDO_TYPE_RENAME;
        }

        @NotNull
        @Override
        AssignmentTablePanelServlet.UndoContainer createUndoContainer(@Nullable UIContext uiContext) {
            // This always produces a container and never touches uiContext. The stored new name
            // travels with the view's object ID.
            return new AssignmentTablePanelServlet.UndoRenameContainer(getView().getObjectID(), newName);
        }
    }
}
