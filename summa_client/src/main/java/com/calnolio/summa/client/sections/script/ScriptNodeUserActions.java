/*
 * Opens a script node for editing and saves it back to the server. ShowScriptDesigner checks the
 * server-side lock on the node. It either takes the lock or offers a read-only view, downloads the
 * script to a temporary file and opens a designer dialog on that file. On commit it parses and
 * uploads the file, then releases the lock. SaveScriptUserAction sits on the designer toolbar and
 * writes and uploads the same temporary file without closing the dialog. Both actions share
 * AbstractScriptNodeUserAction for messages and for the parse-then-upload step. When the node is
 * not read-only, each exit path after a successful lock calls unlockScriptNode.
 */
package com.calnolio.summa.client.sections.script;

import com.calnolio.common.dom.base.DOMStart;
import com.calnolio.common.dom.base.DOMUIContext;
import com.calnolio.common.dom.base.DialogCallback;
import com.calnolio.common.dom.base.node.DefaultDOMNodeValidationManager;
import com.calnolio.common.dom.base.section.DOMExplorerDetailSection;
import com.calnolio.common.dom.base.section.DOMUserActions;
import com.calnolio.common.dom.base.section.DefaultDOMLicenseProvider;
import com.calnolio.common.dom.script.ScriptDesignerExplorerConfig;
import com.calnolio.common.dom.script.ScriptDesignerSectionConfig;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.toolbar.ToolBar;
import com.calnolio.lisa.applicationframe.toolbar.ToolBarGroup;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.sections.script.etlprocesses.ScriptETLProcessParser;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptNodeServlet;
import com.calnolio.summa.shared.etl.fsa.ETLParseException;
import com.calnolio.summa.shared.etl.fsa.ETLProcessContainer;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.imdb.util.LockingException;

import org.jetbrains.annotations.NotNull;

public final class ScriptNodeUserActions {

	/**
	 * Runs SarahAccessBridge.getInstance inside AccessController.doPrivileged. The bridge supplies
	 * the current user's name and object ID, which are used for lock-owner checks and file saving.
	 */
	private static SarahAccessBridge getAccessBridge() {
		return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
	}

	private ScriptNodeUserActions() {
		throw new UnsupportedOperationException("no instance necessary");
	}

	/**
	 * Wraps a ServerAccessException in a LockingException, so the caller handles any failure to
	 * create the lock as one case.
	 */
	private static void lockScriptNode(final IdentifiableView scriptNode) throws LockingException {
		try {
			((ScriptNodeServlet) ServletAccess.get(ScriptNodeServlet.class))
					.createScriptNodeLock(scriptNode.getObjectID());
		} catch (final ServerAccessException e) {
			throw new LockingException(e);
		}
	}

	/**
	 * Server errors go to a message dialog and are not thrown, so cleanup paths such as cancel and
	 * commit still finish.
	 */
	private static void unlockScriptNode(final UIContext uiContext, final IdentifiableView scriptNode) {
		try {
			((ScriptNodeServlet) ServletAccess.get(ScriptNodeServlet.class))
					.deleteScriptNodeLock(scriptNode.getObjectID());
		} catch (final ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(uiContext, e);
		}
	}

	/**
	 * Edit action for one script node. The hasUsages flag decides whether a structurally invalid
	 * script may still be committed or saved.
	 */
	public static class ShowScriptDesigner extends AbstractScriptNodeUserAction {

		private final IdentifiableView scriptNode;
		private final boolean usageFlag;
		/**
		 * Set by confirmEditable. It becomes true only when the user agrees to open a node that
		 * another user has locked. This session then holds no lock, and no upload or unlock takes
		 * place.
		 */
		private boolean readOnly;

		public ShowScriptDesigner(final UIContext uiContext, final IdentifiableView scriptNode, final boolean hasUsages) {
			super(uiContext, UIText.DE("Bearbeiten"));
			this.readOnly = false;
			this.scriptNode = scriptNode;
			this.usageFlag = hasUsages;
		}

		protected IdentifiableView getScriptNode() {
			return this.scriptNode;
		}

		protected boolean hasUsages() {
			return this.usageFlag;
		}

		protected boolean isReadOnly() {
			return this.readOnly;
		}

		/**
		 * The anonymous subclass puts a Save button into the toolbar's "Save" group before the
		 * default entries are added. The button's action is also registered as a stateful action,
		 * so the section drives its enabled state. The usage flag is passed as the save action's
		 * validateStructure argument.
		 */
		protected ScriptDesignerSectionConfig createScriptDesignerSectionConfig(@NotNull final File scriptTempFile,
				final Map<String, Object> executionProperties) {
			return new ScriptDesignerSectionConfig(Long.toString(this.scriptNode.getObjectID()),
					this.scriptNode.getName(),
					this.scriptNode.getObjectID(),
					executionProperties) {
				@Override
				public void fillToolBar(final ToolBar toolBar, final DOMExplorerDetailSection section,
						final boolean isContextFree) {
					final ToolBarGroup group = toolBar.getOrCreateToolBarGroup("Save");
					final SaveScriptUserAction action = new SaveScriptUserAction(section, ShowScriptDesigner
							.this.scriptNode, scriptTempFile, ShowScriptDesigner.this.readOnly,
							ShowScriptDesigner.this.usageFlag);
					group.add(action.createToolbarButton());
					section.addStatefulUserAction(action);
					super.fillToolBar(toolBar, section, isContextFree);
				}
			};
		}

		/**
		 * Order of steps: confirm or take the lock, download the script, build the config, then
		 * show the dialog. From that point the callbacks below release the lock.
		 */
		@Override
		public void doExecute(final ActionEvent e) {
			final File scriptTempFile;

			if (!this.confirmEditable()) {
				return;
			}

			scriptTempFile = this.loadScriptFile();
			// loadScriptFile has already shown any error; here the node lock, if this session took
			// it, is released before giving up.
			if (scriptTempFile == null) {
				if (!this.readOnly) {
					ScriptNodeUserActions.unlockScriptNode(this.getUIContext(), this.scriptNode);
				}
				return;
			}


			// A new HashMap is passed, so the config gets its own map rather than the one returned
			// by getExecutionPropertiesMap.
			final ScriptDesignerSectionConfig scriptDesignerConfig = this
					.createScriptDesignerSectionConfig(scriptTempFile,
							new HashMap<String, Object>(ScriptExecutionUtil.getExecutionPropertiesMap()));

			final ScriptDesignerExplorerConfig explorerConfig = new ScriptDesignerExplorerConfig();
			final DialogCallback<DOMUIContext> dialogCallback = new DialogCallback<DOMUIContext>() {
				@Override
				public void dialogCanceled() {
					// Cancel releases the lock without uploading anything.
					if (!ShowScriptDesigner.this.readOnly) {
						ScriptNodeUserActions.unlockScriptNode(ShowScriptDesigner.this.getUIContext(),
								ShowScriptDesigner.this.scriptNode);
					}
				}

				@Override
				public boolean canCommit(final DOMUIContext uiContext) {
					final DOMExplorerDetailSection scriptSection = uiContext.getCurrentDOMSection();
					// Commit is blocked only when the script has usages and its structure is
					// invalid. A script without usages can be committed even with errors.
					if (ShowScriptDesigner.this.usageFlag && (!DefaultDOMNodeValidationManager
							.isStructureValid(scriptSection.getCurrentDOMRoot()))) {
						LNOptionPane.showErrorMessage(scriptSection.getXWindowOrNull(),
								ShowScriptDesigner.this.getEditMessage(),
								ShowScriptDesigner.this.getNotSaveableMessage());
						return false;
					}
					return true;
				}

				@Override
				public void dialogCommitted() {
					// The result of upload is ignored here, so the lock is released even when
					// parsing or uploading fails.
					if (!ShowScriptDesigner.this.readOnly) {
						ShowScriptDesigner.this.upload(ShowScriptDesigner.this.getUIContext(),
								ShowScriptDesigner.this.scriptNode, scriptTempFile, false);
						ScriptNodeUserActions.unlockScriptNode(ShowScriptDesigner.this.getUIContext(),
								ShowScriptDesigner.this.scriptNode);
					}
				}
			};
			// The dialog is editable only when not read-only. The current user's name and object
			// ID are passed along with the file.
			try {
				DOMStart.showDialogFromFileWithPleaseWait(this.getUIContext(),
						this.getEditMessage(),
						scriptDesignerConfig,
						explorerConfig,
						new DefaultDOMLicenseProvider(),
						scriptTempFile,
						dialogCallback,
						!this.readOnly,
						ScriptNodeUserActions.getAccessBridge().getUserName(),
						ScriptNodeUserActions.getAccessBridge().getUser().getObjectID());
			} catch (final IOException e1) {
				Logger.fatal(e1);
				// Opening the dialog failed, so the lock taken by confirmEditable is released here
				// before the error is shown.
				if (!this.readOnly) {
					ScriptNodeUserActions.unlockScriptNode(this.getUIContext(), this.scriptNode);
				}
				LNExceptionDialogCreator.newDialog(this.getUIContext()).withTitle(this.getEditMessage())
						.withMessage(LNException.getMessageDataFrom(e1)).withThrowable(e1).show();
			}
		}

		/**
		 * Has three outcomes. With no lock owner it takes the lock and returns true. If the owner
		 * is the current user, it reports that the script is already open and returns false. If
		 * another user owns the lock, it asks whether to open read-only; the answer becomes both
		 * the readOnly flag and the return value.
		 */
		private boolean confirmEditable() {
			IdentifiableView useLockVariable;
			try {
				useLockVariable = ((ScriptNodeServlet) ServletAccess.get(ScriptNodeServlet.class))
						.readLockOwner(this.scriptNode.getObjectID());
			} catch (final ServerAccessException e) {
				ServerAccessUIUtil.showErrorMessage(this.getUIContext(), e);
				return false;
			}

			if (useLockVariable == null) {
				try {
					ScriptNodeUserActions.lockScriptNode(this.scriptNode);
					return true;
				} catch (final LockingException e) {
					Logger.fatal(e);
					LNExceptionDialogCreator.newDialog(this.getUIContext()).withTitle(UIText.DE("Daten bearbeiten"))
							.withMessage(LNException.getMessageDataFrom(e)).withThrowable(e).show();
					return false;
				}
			}
			// Ownership is decided by comparing object IDs, not names.
			if (useLockVariable.getObjectID() == ScriptNodeUserActions.getAccessBridge().getUser()
					.getObjectID()) {
				LNOptionPane.showErrorMessage(this.getUIContext().getXWindow(), UIText.DE("Daten bearbeiten"),
						this.getStillOpenMessage(this.scriptNode));
				return false;
			}
			this.readOnly = LNOptionPane.showYesNoDialog(this.getUIContext().getUiContainer(),
					UIText.DE("Daten bearbeiten"), this.getLookedMessage(this.scriptNode, useLockVariable));
			return this.readOnly;
		}

		/**
		 * Downloads the node's resource as a file and returns null on any failure. A
		 * ServerAccessException yields null with no dialog here; the other failures each show a
		 * dialog.
		 */
		private File loadScriptFile() {
			try {
				return ResourceManager.getInstance().readResource(this.getUIContext(), this.scriptNode,
						ResourceManager.FILE_RESOURCE_CREATOR);
			} catch (final ServerAccessException e) {
				return null;
			} catch (final IOException e) {
				LNExceptionDialogCreator.newDialog(this.getUIContext()).withTitle(UIText.DE("Bearbeiten"))
						.withMessage(LNException.getMessageDataFrom(e)).withThrowable(e).show();
				return null;
			} catch (final LicenseException e) {
				LNOptionPane.showErrorMessage(this.getUIContext().getXWindow(), UIText.DE("Bearbeiten"), LicenseException.ERROR_MESSAGE);
				return null;
			}
		}
	}

	/**
	 * Toolbar save action inside the open designer. It saves without closing the dialog or
	 * releasing the lock.
	 */
	public static class SaveScriptUserAction extends AbstractScriptNodeUserAction
			implements DOMUserActions.StatefulUserAction {
		private final DOMExplorerDetailSection section;
		private final IdentifiableView scriptNode;
		private final File scriptFile;
		private final boolean readOnly;
		private final boolean validateStructure;

		public SaveScriptUserAction(final DOMExplorerDetailSection section, final IdentifiableView scriptNode,
				@NotNull final File scriptFile, final boolean readOnly, final boolean validateStructure) {
			super(section.getUIContext(), UIName.DE("Speichern"), Symbol.SAVE_24);
			this.section = section;
			this.scriptNode = scriptNode;
			this.scriptFile = scriptFile;
			this.readOnly = readOnly;
			this.validateStructure = validateStructure;
			setAccelerator(LNKeyStroke.SAVE);
			// Starts disabled; updateState enables it once the section reports changes.
			setEnabled(false);
		}

		@Override
		protected void doExecute(final ActionEvent e) {
			// Pending edits are committed to the section first, so validation and saving see them.
			LNSwingUtilities.commitChanges(this.section);
			// The && short-circuits, so the upload runs only after a successful save to file. The
			// change flag is cleared only if both steps succeed, so after a failed upload Save
			// stays enabled.
			if (this.validateStructure && !DefaultDOMNodeValidationManager
					.isStructureValid(this.section.getCurrentDOMRoot())) {
				LNOptionPane.showErrorMessage(this.section.getXWindow(), this.getEditMessage(),
						this.getNotSaveableMessage());
			} else if (DOMUserActions
					.saveToFile(this.section,
							this.scriptFile,
							ScriptNodeUserActions.getAccessBridge().getUserName(),
							ScriptNodeUserActions.getAccessBridge().getUser().getObjectID())
					&& this.upload(this.getUIContext(), this.scriptNode, this.scriptFile, false)) {
				this.section.clearChangeFlag();
			}
		}

		@Override
		public void updateState() {
			// Enabled only when the node is editable and the section has unsaved changes.
			this.setEnabled(!this.readOnly && this.section.hasChanged());
		}
	}

	/**
	 * Shared base for both actions. It supplies the message texts and the upload routine.
	 */
	protected abstract static class AbstractScriptNodeUserAction extends ClientUserAction {
		protected AbstractScriptNodeUserAction(final UIContext uiContext, @NotNull final Data i18nName) {
			super(uiContext, i18nName);
		}

		protected AbstractScriptNodeUserAction(final UIContext uiContext, @NotNull final Data i18nName,
				@NotNull final Symbol symbol) {
			super(uiContext, i18nName, symbol);
		}

		/**
		 * A new parser is created on each upload call; subclasses can override this factory.
		 */
		protected ScriptETLProcessParser createProcessParser() {
			return new ScriptETLProcessParser();
		}

		@NotNull
		protected Data getEditMessage() {
			return UIText.DE("Skript bearbeiten");
		}

		@NotNull
		protected Data getNotSaveableMessage() {
			return UIText
					.DE("Das Skript kann nicht gespeichert werden, da es in Verwendung ist und Fehler enth\u00E4lt!");
		}

		@NotNull
		protected Data getStillOpenMessage(final IdentifiableView scriptNode) {
			return UIText.textDE("Das Skript '%1' ist bereits geöffnet!")
					.param("%1", scriptNode.toData())
					.build();
		}

		protected Data getLookedMessage(final IdentifiableView scriptNode, final IdentifiableView lockOwner) {
			return UITextBlock
					.textDE("Das Skript '%1' ist zum Bearbeiten durch '%2' gesperrt.\n"
							+ "Soll das Skript schreibgeschützt geöffnet werden?")
					.param("%1", (Text) Text.valueOf(scriptNode.toString()))
					.param("%2", lockOwner.getNameData())
					.build();
		}

		/**
		 * Parses the file into an ETLProcessContainer and sends it to the servlet along with
		 * importFromFile. Both callers in this class pass false. A null parse result returns false
		 * without a dialog here. Every caught failure shows its own dialog and returns false, so
		 * callers only check the boolean.
		 */
		protected boolean upload(final UIContext uiContext, final IdentifiableView scriptNode, final File scriptFile,
				final boolean importFromFile) {
			final ScriptETLProcessParser parser = this.createProcessParser();
			try {
				final ETLProcessContainer parsedProcess = parser.parseScriptFile(scriptFile, uiContext,
						true);
				if (parsedProcess == null) {
					return false;
				}
				try {
					((ScriptNodeServlet) ServletAccess.get(ScriptNodeServlet.class))
							.executeWritingScriptFileUpload(scriptNode.getObjectID(), parsedProcess, importFromFile);
					return true;
				} catch (final ServerAccessException e) {
					ServerAccessUIUtil.showErrorMessage(uiContext, e);
					return false;
				}
			} catch (final ETLParseException e2) {
				LNExceptionDialogCreator.newDialog(uiContext).withTitle(UIText.DE("Importieren"))
						.withMessage(LNException.getMessageDataFrom(e2)).withThrowable(e2).show();
				return false;
			} catch (final IOException e1) {
				LNExceptionDialogCreator.newDialog(uiContext).withTitle(UIText.DE("Importieren"))
					.withMessage(UIText.textDE(
							"Der Import kann nicht durchgeführt werden, da die Datei '%1' nicht dem erforderlichen Dateiformat entspricht!")
							.param("%1", (Text) Text.safeValueOf(scriptFile.getName()))
							.build())
							.withThrowable(e1).show();
				return false;
			} catch (final LicenseException e5) {
				LNOptionPane.showErrorMessage(uiContext.getXWindow(), UIText.DE("Importieren"), LicenseException.ERROR_MESSAGE);
				return false;
			}
		}
	}
}
