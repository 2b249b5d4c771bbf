/*
 * Provides two user actions that change which columns of a financial view configuration are
 * visible and then save the change. Each action edits the column configs in the shared list it was
 * given, then calls saveColumnConfig. That method builds a new FinancialViewConfig from the node's
 * name, that list and the node's web-report flag, and sends it to the server while the config
 * object is locked. A server failure shows an error message, and a failed lock shows an exception
 * dialog.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.Lock;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialViewServlet;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfigNode;

import java.awt.event.ActionEvent;
import java.util.List;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.imdb.util.LockingException;

import org.jetbrains.annotations.NotNull;

public final class PositionColumnsUserActions {

	private static void saveColumnConfig(@NotNull UIContext uiContext, @NotNull FinancialViewConfigNode configNode, @NotNull List<AbstractFinancialViewColumnConfig> columnConfigs) {
		// The new config keeps the node's current name and web-report setting, so only the column
		// list is replaced.
		FinancialViewConfig newConfig = new FinancialViewConfig(Name.safeValueOf(configNode.getNameData().toString()), columnConfigs, configNode.getConfig().isAvailableAsWebReport());
		try {
			Lock l = new Lock();
			// If locking throws LockingException, control jumps to the outer catch without
			// entering the inner try, so no unlock is attempted for a lock that was never taken.
			l.lockObject(configNode.getObjectID());
			try {
				ServletAccess.get(FinancialViewServlet.class, l, true).updateByContainer(configNode.getObjectID(), newConfig);
			} catch (ServerAccessException ex) {
				ServerAccessUIUtil.showErrorMessage(uiContext, ex);
			} finally {
				// Releases the lock whether the update succeeded or failed with
				// ServerAccessException.
				l.unlockAllObjects();
			}
		} catch (LockingException ex) {
			LNExceptionDialogCreator.newDialog(uiContext)
					.withTitle(UIText.DE("Locking fehlgeschlagen!"))
					.withMessage(LNException.getMessageDataFrom(ex))
					.withThrowable(ex)
					.show();
		}
	}


	/**
	 * Hides a single column and saves, unless doing so could leave no column visible.
	 */
	public static final class HideOneColumnUserAction extends ClientUserAction {

		private AbstractFinancialViewColumnConfig column;
		private List<AbstractFinancialViewColumnConfig> columns;
		private FinancialViewConfigNode node;

		public HideOneColumnUserAction(UIContext uiContext, @NotNull UIText uiText, @NotNull AbstractFinancialViewColumnConfig column, @NotNull List<AbstractFinancialViewColumnConfig> columns, @NotNull FinancialViewConfigNode node) {
			super(uiContext, uiText);
			this.columns = columns;
			this.node = node;
			this.column = column;
		}

		@Override
		protected void doExecute(ActionEvent e) {
			// Last visible column? Don't hide anything, then.
			if (columns.stream().filter(AbstractFinancialViewColumnConfig::isColumnVisible).count() <= 1) {
				return;
			}
			// The visible count is taken before hiding. With two visible columns the count is 2,
			// so the target is hidden and one stays visible. The target is changed in place inside
			// the list that is then saved.
			this.column.setColumnVisible(false);
			saveColumnConfig(getUIContext(), node, columns);
		}
	}

	/**
	 * Makes every hidden column visible again and saves the whole list in one server call.
	 */
	public static final class ShowAllColumnsUserAction extends ClientUserAction {

		private List<AbstractFinancialViewColumnConfig> columns;
		private FinancialViewConfigNode node;

		public ShowAllColumnsUserAction(UIContext uiContext, @NotNull UIText uiText, @NotNull List<AbstractFinancialViewColumnConfig> columns, @NotNull FinancialViewConfigNode node) {
			super(uiContext, uiText);
			this.columns = columns;
			this.node = node;
		}

		@Override
		protected void doExecute(ActionEvent e) {
			for (AbstractFinancialViewColumnConfig column : columns) {
				if(!column.isColumnVisible()) {
					column.setColumnVisible(true);
				}
			}
			// The save happens even when no column was hidden.
			saveColumnConfig(getUIContext(), this.node, this.columns);
		}
	}
}
