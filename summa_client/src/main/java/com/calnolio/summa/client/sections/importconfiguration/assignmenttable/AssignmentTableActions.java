/*
 * Holds the context-menu actions of an assignment table. Each action is a ClientUserAction whose
 * doExecute changes Assignment rows or their target nodes, and most of them end by calling
 * tab.fireContainerChanged so the tab refreshes. Assigning and renaming go through the tab
 * (validateTargetNode, getChildCreateServletRunnable) and DefaultIdentifiableServlet, and undo
 * handlers are handed to the tab only after the server call returns without an exception. Cut and
 * copy put an AssignmentClipboardContent on the clipboard. It carries the row objects, the column
 * keys and a tab-separated text. PasteAction reads that content back and writes the column values
 * into the tab's current selection.
 */
package com.calnolio.summa.client.sections.importconfiguration.assignmenttable;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.clipboard.ClipboardContent;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.dialogs.LNNumberInputDialogCreator;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitFactory;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.DefaultIdentifiableServlet;
import com.calnolio.summa.shared.container.AssignmentTableContainer.Assignment;
import com.calnolio.summa.shared.container.AssignmentTableContainer.AssignmentMap;

import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.SwingUtilities;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_util.Util;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("WeakerAccess")
class AssignmentTableActions {

	/**
	 * Throws on construction because the class only groups the nested action classes and is never
	 * instantiated.
	 */
	AssignmentTableActions() {
		throw new AssertionError();
	}

	/**
	 * Assigns every given row to one validated target node and, when renameFromSource is set, may
	 * also rename that node after the row's source name.
	 */
	static class AssignAction extends ClientUserAction {
		private IdentifiableView view;
		private Collection<Assignment> assignments;
		private AbstractAssignmentTableDPSectionTab tab;
		private boolean renameFromSource;

		AssignAction(UIContext uiContext, @NotNull Data text, IdentifiableView view, Collection<Assignment> assignments, AbstractAssignmentTableDPSectionTab tab, boolean renameFromSource) {
			super(uiContext, text);
			this.view = view;
			this.assignments = assignments;
			this.tab = tab;
			this.renameFromSource = renameFromSource;
		}

		@Override
		protected void doExecute(ActionEvent e) {
			// A null result aborts the action before any row is touched; AssignWithCreateAction
			// calls the same check with true instead of false.
			IdentifiableView target = tab.validateTargetNode(view, false);
			if (target == null)
				return;

			for (Assignment assignment : assignments)
				assignment.setAssignment(target, true);

			if (renameFromSource) {
				// only rename if just one line is assigned
				if (assignments.size() == 1) {
					Assignment assignment = assignments.iterator().next();
					// The name is captured before the server rename so that the RenameUndoHandler
					// can restore it.
					NameData oldName = target.getNameData();
					String name;
					if (tab.isRenameWithTrimRequested())
						name = assignment.getSourceName().trim();
					else
						name = assignment.getSourceName();
					try {
						DefaultIdentifiableServlet identifiableServlet = ServletAccess.get(DefaultIdentifiableServlet.class);
						identifiableServlet.updateIdentifiableName(target.getObjectID(), Name.valueOf(name));
						// Reached only when updateIdentifiableName returned normally, so a failed
						// rename leaves no undo entry.
						tab.addUndoAction(new AssignmentUndo.RenameUndoHandler(target, oldName));
					} catch (ServerAccessException e1) {
						// The assignment made above stays in place; only the rename is dropped,
						// and the message shows the untrimmed source name.
						UIText message = UIText.textDE("Die Bezeichnung aus der Datenquelle kann nicht übernommen werden, da bereits ein Element mit dem Namen '%1' existiert!")
								.param("%1", Name.safeValueOf(assignment.getSourceName())).build();
						LNOptionPane.showInformationMessage(getUIContext().getUiContainer(), UIText.DE("Elemente zuordnen"), message);
					}
				} else {
					// Reached whenever the collection does not hold exactly one row.
					if (renameFromSource)
						LNOptionPane.showInformationMessage(getUIContext().getUiContainer(), UIText.DE("Elemente zuordnen"), UITextBlock.DE(
								"Es ist eingestellt, dass beim Zuordnen die Bezeichnung aus der Datenquelle übernommen wird.\n" +
										"Die Bezeichnung aus der Datenquelle konnte in diesem Falle nicht übernommen werden, da Sie mehrere Zeilen gleichzeitig zugeordnet haben!"));
				}
			}


			// Runs whether or not the rename succeeded, because the assignments were already
			// changed above.
			tab.fireContainerChanged();
		}
	}

	/**
	 * Clears the assignment of every given row by setting its target to null. The label is
	 * singular for one row, otherwise it includes the count, e.g. 3 rows give "3 Zuordnungen
	 * aufheben".
	 */
	static class UnassignAction extends ClientUserAction {
		private Collection<Assignment> assignments;
		private AbstractAssignmentTableDPSectionTab tab;

		UnassignAction(UIContext uiContext, Collection<Assignment> assignments, AbstractAssignmentTableDPSectionTab tab) {
			super(uiContext, UIText.iif(assignments.size() == 1).thenDE("Zuordnung aufheben").otherwise("%1 Zuordnungen aufheben").
					param("%1", assignments.size()).build());
			this.assignments = assignments;
			this.tab = tab;
		}

		@Override
		protected void doExecute(ActionEvent e) {
			for (Assignment assignment : assignments)
				assignment.setAssignment(null, true);

			tab.fireContainerChanged();
		}
	}

	/**
	 * Creates new child nodes under a validated parent through a server runnable supplied by the
	 * tab, then assigns each row to the node created for it.
	 */
	static class AssignWithCreateAction extends ClientUserAction {
		private IdentifiableView view;
		private Collection<Assignment> assignments;
		private AbstractAssignmentTableDPSectionTab tab;

		AssignWithCreateAction(UIContext uiContext, @NotNull Data text, IdentifiableView view, Collection<Assignment> assignments, AbstractAssignmentTableDPSectionTab tab) {
			super(uiContext, text);
			this.view = view;
			this.assignments = assignments;
			this.tab = tab;
		}

		@Override
		protected void doExecute(ActionEvent e) {
			IdentifiableView targetNode = tab.validateTargetNode(view, true);
			if (targetNode == null)
				return;

			// AssignTask.run reads the view field, so it must be replaced with the validated node
			// before the task runs.
			view = targetNode;

			AssignTask assignTask = new AssignTask();

			// A NIL message means the task runs directly on the current thread without a
			// please-wait dialog.
			Data messageData = tab.getCreateChildMessage(assignments.size());
			if (!messageData.isNIL())
				PleaseWaitFactory.showDialog(getUIContext(), messageData, assignTask, null);
			else
				assignTask.run();

			// applyAssignments reads the targets and succeeded fields set by run, so it must
			// follow the task's completion.
			assignTask.applyAssignments();
		}

		/**
		 * Separates the server work in run from the local row updates in applyAssignments; the two
		 * share the targets map and the succeeded flag.
		 */
		private class AssignTask implements Runnable {

			private Map<Assignment, IdentifiableView> targets;
			private boolean succeeded;

			@Override
			public void run() {
				// Every row starts mapped to null; applyAssignments later passes each value to
				// setAssignment as that row's target and to a CreateUndoHandler.
				targets = new HashMap<>();
				for (Assignment assignment : assignments)
					targets.put(assignment, null);

				Optional<ServerAccessRunnable> createChildRunnable = tab.getChildCreateServletRunnable(targets, view);
				// An empty Optional counts as failure without any message, so nothing is assigned.
				if (!createChildRunnable.isPresent()) {
					succeeded = false;
					return;
				}
				try {
					createChildRunnable.get().run();
					succeeded = true;
				} catch (ServerAccessException e1) {
					// A name clash gets its own message built from the error object's text; a null
					// error object shows Text.NIL instead.
					if (Util.equals(e1.getErrorCode(), "NameAlreadyInUse")) {
						Object errorObject = e1.getErrorObject();

						XWindow parent = getUIContext().getXWindow();

						//noinspection ConstantConditions
						LNOptionPane.showErrorMessage(
								parent,
								UIText.DE("Fehler bei Aktion-Ausführung"),
								UITextBlock.textDE("Es existiert bereits ein Element mit dem Namen '%1'!")
										.param("%1", errorObject == null ? Text.NIL : TextBlock.safeValueOf(errorObject.toString())).build());
					} else {
						// Errors with a null error code show no dialog; every failure path ends
						// with succeeded set to false.
						if (e1.getErrorCode() != null) {
							LNExceptionDialogCreator.newDialog(getUIContext())
									.withTitle(UIText.DE("Fehler bei Aktion-Ausführung")).withMessage(LNException.getMessageDataFrom(e1)).withThrowable(e1).show();
						}
					}
					succeeded = false;
				}
			}

			/**
			 * Applies nothing when run failed, so rows are assigned only after the whole server
			 * call succeeded.
			 */
			private void applyAssignments() {
				if (!succeeded)
					return;

				for (Map.Entry<Assignment, IdentifiableView> assignmentEntry : targets.entrySet()) {
					Assignment assignment = assignmentEntry.getKey();
					IdentifiableView targetNode = assignmentEntry.getValue();

					assignment.setAssignment(targetNode, true);
					// Adds one CreateUndoHandler per row, each holding that row's new node.
					tab.addUndoAction(new AssignmentUndo.CreateUndoHandler(targetNode));
				}
				// The refresh is queued on the Swing event dispatch thread instead of being called
				// directly.
				SwingUtilities.invokeLater(() -> tab.fireContainerChanged());
			}

		}

	}

	/**
	 * Renames the target of each assigned row from its source name, starting at a character
	 * position the user enters, in one batched server call.
	 */
	static class AdoptSourceNameAction extends ClientUserAction {
		private Collection<Assignment> assignments;
		private AbstractAssignmentTableDPSectionTab tab;

		AdoptSourceNameAction(UIContext uiContext, Collection<Assignment> assignments, AbstractAssignmentTableDPSectionTab tab) {
			super(uiContext, UIText.iif(assignments.size() == 1).thenDE("Bezeichnung aus Datenquelle übernehmen").otherwise("%1 Bezeichnungen aus Datenquelle übernehmen").
					param("%1", assignments.size()).build());
			this.assignments = assignments;
			this.tab = tab;
		}

		@Override
		protected void doExecute(ActionEvent e) {
			if (assignments.size() == 0) {
				LNOptionPane.showErrorMessage(
						getUIContext().getXWindow(),
						UIText.DE("Name aus Datenquelle übernehmen"),
						UIText.DE("Es sind keine Einträge ausgewählt!"));
				return;
			}

			FormattedNumber max100 = new FormattedNumber(1L, 0, true);
			// The dialog limits the 1-based start position to the range 1 to 100.
			final LNNumberInputDialogCreator.FormattedNumberResult result = LNNumberInputDialogCreator.showDialog(
					getUIContext().getXWindow(), getUIContext(),
					UIText.DE("Name aus Datenquelle übernehmen"),
					UIText.DE("Name ab diesem Zeichen übernehmen:"),
					max100, 1.0, 100.0, FormattedNumberField.WIDTH_SMALL_NUMBER_FIELD);

			FormattedNumber nameIndex = null;
			if (!result.wasDialogCanceled()) {
				nameIndex = result.getNumber();
			}

			// A cancelled dialog or an empty number leaves every name unchanged.
			if (nameIndex == null) {
				return;
			}

			// Converts the 1-based position to a 0-based index: entering 3 gives 2, so "AB-Name"
			// becomes "-Name".
			int substrStart = nameIndex.intValue() - 1;

			Collection<AssignmentUndo> assignmentUndoCollection = new ArrayList<>();

			// Keyed by target OID in insertion order, so two rows with the same target leave only
			// the later row's name in the map.
			Map<Long, String> newNamesMap = new LinkedHashMap<>();

			for (Assignment assignment : assignments) {
				// Unassigned rows have no target node to rename and are skipped.
				if (!assignment.isAssigned())
					continue;

				String newName = assignment.getSourceName();
				// A source name not longer than the index is kept whole: with index 5, "Abc"
				// (length 3) and "Abcde" (length 5) are both unchanged.
				if (newName.length() > substrStart)
					newName = newName.substring(substrStart);

				IdentifiableView targetNode = tab.getTargetNode(assignment.getAssignmentOID());
				// buffer old name for undo
				NameData oldName = targetNode.getNameData();

				// Trimming happens after the cut, so spaces exposed by the cut are removed as
				// well.
				if (tab.isRenameWithTrimRequested()) {
					newName = newName.trim();
				}

				long targetOID = targetNode.getObjectID();
				newNamesMap.put(targetOID, newName);

				assignmentUndoCollection.add(new AssignmentUndo.RenameUndoHandler(targetNode, oldName));
			}

			try {
				DefaultIdentifiableServlet servlet = ServletAccess.get(DefaultIdentifiableServlet.class);
				servlet.updateIdentifiableNames(newNamesMap);

				// register the undo actions only if no exception was thrown above
				for (AssignmentUndo assignmentUndo : assignmentUndoCollection)
					tab.addUndoAction(assignmentUndo);
			} catch (ServerAccessException e1) {
				UIText errorTextDE;
				// With exactly one rename, the clashing name is shown; otherwise a generic text is
				// used, since the failing entry is not known.
				if (assignmentUndoCollection.size() == 1) {
					errorTextDE = UIText.textDE("Die Bezeichnung aus der Datenquelle kann nicht übernommen werden, da bereits ein Element mit dem Namen '%1' existiert!")
							.param("%1", Name.safeValueOf(newNamesMap.values().iterator().next())).build();
				} else {
					errorTextDE = UIText.DE("Die Bezeichnung aus der Datenquelle kann nicht übernommen werden, da bereits ein Element mit dem gleichen Namen existiert!");
				}
				LNOptionPane.showInformationMessage(getUIContext().getUiContainer(), UIText.DE("Elemente zuordnen"), errorTextDE);
			}
			// Refreshes even after a failed server call.
			tab.fireContainerChanged();
		}
	}

	/**
	 * Removes the given rows from the assignment map by key after a yes/no confirmation; no undo
	 * is registered for this.
	 */
	static class DeleteRowsAction extends ClientUserAction {
		private Collection<Assignment> assignments;
		private AssignmentMap assignmentMap;
		private AbstractAssignmentTableDPSectionTab tab;

		DeleteRowsAction(UIContext uiContext, Collection<Assignment> assignments, AssignmentMap assignmentMap, AbstractAssignmentTableDPSectionTab tab) {
			super(uiContext, UIText.iif(assignments.size() == 1).thenDE("Aktuelle Zeile löschen").otherwise("%1 markierte Zeilen löschen").param("%1", assignments.size()).build(), Symbol.DELETE_16);
			this.assignments = assignments;
			this.assignmentMap = assignmentMap;
			this.tab = tab;
		}

		@Override
		protected void doExecute(ActionEvent e) {
			// An empty selection shows an error and never reaches the confirmation.
			if (assignments.size() == 0) {
				LNOptionPane.showErrorMessage(
						getUIContext().getXWindow(),
						UIText.DE("Zeile löschen"),
						UIText.DE("Es sind keine Einträge ausgewählt!"));
				return;
			}

			UIText title;
			UIText text;
			if (assignments.size() == 1) {
				title = UIText.DE("Zeile löschen");
				text = UIText.DE("Soll die aktuelle Zeile wirklich gelöscht werden?");
			} else {
				title = UIText.DE("Zeilen löschen");
				text = UIText.textDE("Sollen die %1 markierten Zeilen wirklich gelöscht werden?").param("%1", assignments.size()).build();
			}

			if (!LNOptionPane.showYesNoDialog(getUIContext().getUiContainer(),
					title, text))
				return;

			for (Assignment assignment : assignments)
				assignmentMap.removeAssignment(assignment.getKey());

			tab.fireContainerChanged();
		}
	}

	/**
	 * Resolves the stored OID through the tab and asks the tab to show that node.
	 */
	static class ShowTargetAction extends ClientUserAction {
		private AbstractAssignmentTableDPSectionTab tab;
		private long targetOid;

		ShowTargetAction(UIContext uiContext, AbstractAssignmentTableDPSectionTab tab, long targetOid) {
			super(uiContext, UIText.DE("Ziel anzeigen"));
			this.tab = tab;
			this.targetOid = targetOid;
		}

		@Override
		protected void doExecute(ActionEvent e) {
			tab.showTargetNode(tab.getTargetNode(targetOid));
		}
	}

	static class CutAction extends AbstractClipboardAction {

		CutAction(UIContext uiContext, List<Assignment> assignments, Map<LNTableCellType, AbstractAssignmentTableDPSectionTab.ColumnDefinition> columns) {
			super(uiContext, UIText.DE("Ausschneiden"), assignments, columns);

			setSymbol(Symbol.CUT_16);
			setAccelerator(LNKeyStroke.CUT);
		}

		/**
		 * CutAction and CopyAction differ only in label, symbol, accelerator and the byte passed
		 * here as the action type of the clipboard content.
		 */
		@Override
		protected byte getType() {
			return 2;
		}

	}

	static class CopyAction extends AbstractClipboardAction {

		CopyAction(UIContext uiContext, List<Assignment> assignments, Map<LNTableCellType, AbstractAssignmentTableDPSectionTab.ColumnDefinition> columns) {
			super(uiContext, UIText.DE("Kopieren"), assignments, columns);

			setSymbol(Symbol.COPY_16);
			setAccelerator(LNKeyStroke.COPY);
		}

		@Override
		protected byte getType() {
			return 1;
		}

	}

	/**
	 * Puts the given rows and columns on the clipboard when executed.
	 */
	private static abstract class AbstractClipboardAction extends ClientUserAction {

		/**
		 * The caller's map is copied at construction in its iteration order; later changes to that
		 * map do not affect this action.
		 */
		private final Map<LNTableCellType, AbstractAssignmentTableDPSectionTab.ColumnDefinition> columns = new LinkedHashMap<>();
		private final List<Assignment> assignments;

		private AbstractClipboardAction(UIContext uiContext, @NotNull Data text,
		                                List<Assignment> assignments, Map<LNTableCellType, AbstractAssignmentTableDPSectionTab.ColumnDefinition> columns) {
			super(uiContext, text);
			this.assignments = assignments;
			this.columns.putAll(columns);
		}

		@Override
		protected void doExecute(ActionEvent e) {
			// The content carries the Assignment objects and column keys for PasteAction, plus a
			// plain-text form of the same cells.
			new AssignmentClipboardContent(getType(), columns.keySet(), assignments,
					buildClipboardText()).toClipboard();
		}

		protected abstract byte getType();

		/**
		 * Writes one line per row and puts a tab after every column value, including the last; a
		 * null value writes nothing. Example: values "A" and null give "A\t\t\n".
		 */
		private String buildClipboardText() {
			StringBuilder st = new StringBuilder();
			for (Assignment assignment : assignments) {
				for (Map.Entry<LNTableCellType, AbstractAssignmentTableDPSectionTab.ColumnDefinition> column : columns.entrySet()) {
					Object value = column.getValue().getValue(assignment);
					if (value != null) {
						st.append(value.toString());
					}
					st.append("\t");
				}
				st.append("\n");
			}
			return st.toString();
		}

	}

	static class PasteAction extends ClientUserAction {

		private final AbstractAssignmentTableDPSectionTab tab;
		private final Map<LNTableCellType, AbstractAssignmentTableDPSectionTab.ColumnDefinition> columns = new HashMap<>();

		/**
		 * Static so that the clipboard can be checked for assignment rows without creating the
		 * action.
		 */
		static boolean hasClipboardEntries() {
			return AssignmentClipboardContent.isOnClipboard();
		}

		PasteAction(UIContext uiContext, AbstractAssignmentTableDPSectionTab tab,
		            Map<LNTableCellType, AbstractAssignmentTableDPSectionTab.ColumnDefinition> columns) {
			super(uiContext, UIText.DE("Einfügen (DE:Kopieren)"), Symbol.PASTE_16);
			setAccelerator(LNKeyStroke.PASTE);
			this.tab = tab;
			this.columns.putAll(columns);
		}

		@Override
		protected void doExecute(ActionEvent e) {
			// A null result means there is nothing to paste, and the action ends without
			// refreshing.
			AssignmentClipboardContent clipboardContent = AssignmentClipboardContent.fromClipboard();
			if (clipboardContent == null)
				return;

			Set<LNTableCellType> clipboardColumns = clipboardContent.getColumns();
			for (Map.Entry<LNTableCellType, AbstractAssignmentTableDPSectionTab.ColumnDefinition> column : columns.entrySet()) {
				if (column.getKey() == null) {
					continue;
				}
				// Only columns that are in both this tab's column map and the copied column set
				// are pasted; all other columns stay untouched.
				if (clipboardColumns.contains(column.getKey())) {
					pasteValues(clipboardContent.getAssignments(), column.getValue(), clipboardContent.isCut());
				}
			}

			// Runs only after a cut; the source cells were already cleared in pasteValues.
			if (clipboardContent.isCut()) {
				clipboardContent.stringToClipboard();
			}
			tab.fireContainerChanged();
		}

		/**
		 * Copies one column from the source rows to the tab's selected rows. A single source value
		 * fills every selected row. Several values are matched by position and stop at the shorter
		 * list: with 3 sources and 5 selected rows, the last 2 rows stay unchanged. A cut clears
		 * all sources even when only some values are used.
		 */
		private void pasteValues(List<Assignment> sourceAssignments, AbstractAssignmentTableDPSectionTab.ColumnDefinition column, boolean cut) {
			if (sourceAssignments.size() == 1) {
				final Assignment sourceAssignment = sourceAssignments.get(0);
				Object value = column.getValue(sourceAssignment);
				// The value is read before the source is cleared, and targets are written after
				// it, so a source row that is also selected ends up holding the pasted value.
				if (cut) {
					column.setValue(sourceAssignment, null);
				}
				for (Assignment targetAssignment : tab.getSelectedAssignments()) {
					column.setValue(targetAssignment, value);
				}
			} else if (sourceAssignments.size() > 0) {
				// All values are collected and the sources cleared before any target is written,
				// so overlapping source and target rows still receive the original values in
				// order.
				List<Object> values = new ArrayList<>();
				for (Assignment assignment : sourceAssignments) {
					values.add(column.getValue(assignment));
					if (cut) {
						column.setValue(assignment, null);
					}
				}
				List<Assignment> selectedAssignments = tab.getSelectedAssignments();
				for (int i = 0; i < selectedAssignments.size() && i < values.size(); i++) {
					column.setValue(selectedAssignments.get(i), values.get(i));
				}
			}
		}
	}

	/**
	 * Wraps the rows and column keys under a flavor built from this class, so fromClipboard can
	 * cast the stored object back to this type.
	 */
	private static class AssignmentClipboardContent extends ClipboardContent {
		private final List<Assignment> assignments;
		private final Set<LNTableCellType> columns;

		@SuppressWarnings({"ClassOnlyUsedInOneModule", "ClassNameSameAsAncestorName"})
		private static final DataFlavor FLAVOR = new DataFlavor(
				AssignmentClipboardContent.class, "AssignmentTableEntries");

		private static boolean isOnClipboard() {
			return contains(FLAVOR);
		}

		private static @Nullable
		AssignmentClipboardContent fromClipboard() {
			return (AssignmentClipboardContent) objectFromClipboard(FLAVOR);
		}

		/*package*/
		AssignmentClipboardContent(final byte anActionType,
		                           Set<LNTableCellType> columns,
		                           final List<Assignment> assignments, @NotNull final String aClipboardContentText) {
			super(anActionType, FLAVOR, aClipboardContentText, new DataFlavor[0]);
			// The list is kept by reference, so a paste reads the rows' current values, not the
			// values they had at copy time.
			this.assignments = assignments;
			this.columns = columns;
		}

		private List<Assignment> getAssignments() {
			return assignments;
		}

		private Set<LNTableCellType> getColumns() {
			return columns;
		}
	}

}
