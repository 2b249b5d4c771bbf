package com.calnolio.common.dom.base;

import com.calnolio.common.dom.base.node.AbstractDOMNode;
import com.calnolio.common.dom.base.node.AbstractDOMRootNode;
import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.base.section.DOMExplorerConfig;
import com.calnolio.common.dom.base.section.DOMExplorerDetailSection;
import com.calnolio.common.dom.base.section.DOMSectionConfig;
import com.calnolio.common.dom.base.section.DefaultDOMLicenseProvider;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Opens a document file (a script, dashboard, style sheet ...) in an editing dialog. The document
 * is read with the stream handler of the section configuration; on OK the callback is asked
 * whether the changes may be taken over, the document is written back into the file and the
 * callback is told. Closing the dialog otherwise tells the callback that it was cancelled.
 */
public final class DOMStart {

	private DOMStart() {
	}

	/** Like {@link #showDialogFromFileWithoutPleaseWait}, but reading the file shows a please wait notice if it takes long. */
	public static void showDialogFromFileWithPleaseWait(@NotNull UIContext context, @NotNull Data<?> title,
			@NotNull DOMSectionConfig sectionConfig, @Nullable DOMExplorerConfig explorerConfig,
			@NotNull DefaultDOMLicenseProvider licenseProvider, @NotNull File file, @NotNull DialogCallback<DOMUIContext> callback,
			boolean editable, @Nullable String userName, long userObjectID) throws IOException {
		AbstractDOMRootNode root;
		try {
			root = PleaseWaitFactory.showIfNecessary(context, UIText.DE("Das Dokument wird geladen..."), () -> load(sectionConfig, file));
		} catch (ExecutionException e) {
			throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
		}
		show(context, title, sectionConfig, licenseProvider, file, root, callback, editable, userName, userObjectID);
	}

	/**
	 * Opens the document of the file for editing (or, if not editable, for viewing).
	 *
	 * @param userName     the user editing (noted as the last one to change the document)
	 * @param userObjectID the object ID of that user
	 * @throws IOException if the file can't be read as a document of the kind, or the licence doesn't allow it
	 */
	public static void showDialogFromFileWithoutPleaseWait(@NotNull UIContext context, @NotNull Data<?> title,
			@NotNull DOMSectionConfig sectionConfig, @Nullable DOMExplorerConfig explorerConfig,
			@NotNull DefaultDOMLicenseProvider licenseProvider, @NotNull File file, @NotNull DialogCallback<DOMUIContext> callback,
			boolean editable, @Nullable String userName, long userObjectID) throws IOException {
		show(context, title, sectionConfig, licenseProvider, file, load(sectionConfig, file), callback, editable, userName,
				userObjectID);
	}

	@NotNull
	private static AbstractDOMRootNode load(@NotNull DOMSectionConfig sectionConfig, @NotNull File file) throws IOException {
		try {
			return DOMImportExportHandler.createHandlerForDOMExecution().load(file, sectionConfig.createDOMXMLStreamHandler());
		} catch (LicenseException e) {
			throw new IOException("the licence doesn't allow to open '" + file.getName() + "'", e);
		}
	}

	private static void show(@NotNull UIContext context, @NotNull Data<?> title, @NotNull DOMSectionConfig sectionConfig,
			@NotNull DefaultDOMLicenseProvider licenseProvider, @NotNull File file, @NotNull AbstractDOMRootNode root,
			@NotNull DialogCallback<DOMUIContext> callback, boolean editable, @Nullable String userName, long userObjectID)
			throws IOException {
		if (!licenseProvider.isLicensed(root)) {
			throw new IOException("the licence doesn't allow to open '" + file.getName() + "'");
		}
		DOMExplorerDetailSection section = new DOMExplorerDetailSection(context, sectionConfig, root);
		section.setLayout(new BorderLayout(0, 6));
		section.add(new JScrollPane(new JTree(createTreeNode(root))), BorderLayout.CENTER);
		com.calnolio.lisa.applicationframe.toolbar.ToolBar toolBar = new com.calnolio.lisa.applicationframe.toolbar.ToolBar();
		sectionConfig.fillToolBar(toolBar, section, true);
		javax.swing.JPanel north = new javax.swing.JPanel(new BorderLayout(0, 4));
		north.add(toolBar, BorderLayout.NORTH);
		north.add(new JLabel(DisplayDataFormatContextManager.toDisplayString(UIText.DE("Aufbau des Dokuments")) + ": " + file.getName()),
				BorderLayout.SOUTH);
		section.add(north, BorderLayout.NORTH);
		section.setPreferredSize(new Dimension(520, 420));
		DOMUIContext uiContext = () -> section;

		OKCancelDialogBuilder builder = DialogBuilder.forOKCancel(context).owner(context).title(title).content(section);
		if (!editable) {
			builder.cancelButtonHidden();
		}
		boolean[] committed = new boolean[1];
		builder.onCommit(close -> {
			if (!editable) {
				close.run();
				return;
			}
			if (!callback.canCommit(uiContext)) {
				return;
			}
			// the save is noted in the document (a new checksum, the user), as the section's own save does
			if (com.calnolio.common.dom.base.section.DOMUserActions.saveToFile(section, file, userName, userObjectID)) {
				section.clearChangeFlag();
				committed[0] = true;
				close.run();
			}
		});
		XOKCancelDialog dialog = builder.create();
		dialog.show();
		if (committed[0]) {
			callback.dialogCommitted();
		} else {
			callback.dialogCanceled();
		}
	}

	@NotNull
	private static DefaultMutableTreeNode createTreeNode(@NotNull AbstractDOMNode node) {
		DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(node);
		for (AbstractDOMNode child : node.getChildren()) {
			treeNode.add(createTreeNode(child));
		}
		return treeNode;
	}
}
