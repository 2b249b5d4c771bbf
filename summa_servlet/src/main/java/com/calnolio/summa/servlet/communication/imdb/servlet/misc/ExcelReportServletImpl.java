/*
 * Builds and stores Excel reports. There are three paths: filling a standard report workbook and
 * offering it as a download, checking an uploaded workbook and adding a report node for it, and
 * handing report generation to an existing report node. readReport loads a creator class named by
 * the container, fills a new workbook, writes it to a temporary file and returns a session
 * download key. createAndUploadExcelReport takes the uploaded file from the session and parses and
 * checks it. It then either throws a user-facing error or schedules a runner that later creates
 * the node under the parent. readCreateAndDownloadReport looks up the node by OID and returns its
 * result.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.file.JdkFileBridge;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.io.temporary.DefaultTempDirManager;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.server.file.io.UploadFile;
import com.calnolio.sarah.server.modelaccess.ScheduledSingleMAPostDatabaseAccessRunner;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.excel.reporting.AutomaticTestsExcelReportNode;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportNode;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingParser;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValidator;
import com.calnolio.summa.database.model.excel.standardreporting.StandardReportCreator;
import com.calnolio.summa.shared.NodeIDs;
import com.calnolio.summa.shared.communication.servlet.imdb.ExcelReportServlet;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderKey;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;
import com.calnolio.summa.shared.container.excel.standardreporting.StandardReportContainer;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.text.Text;
import ln.base_reflection.ReflectionUtil;
import ln.imdb.DatabaseAccess;
import ln.modeling.node.NodeID;

import calnolio.plaf.jre.service.excel.JREExcelUtil;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelHandler;
import calnolio.service.excel.ExcelVersion;
import calnolio.service.excel.ExcelWorkbook;

import org.jetbrains.annotations.NotNull;

public class ExcelReportServletImpl extends AbstractIMDBServlet implements ExcelReportServlet {

	/**
	 * Returns the download key for the written file. Any ExcelException, IOException or
	 * ClassNotFoundException on the way is rethrown wrapped in an IllegalStateException.
	 */
	@Override
	public @NotNull String readReport(@NotNull StandardReportContainer container, @NotNull ExcelVersion version) {
		try {
			ExcelWorkbook workbook = ExcelHandler.get().createWorkbook(version);

			String creatorClassName = container.getCreatorServerClassName();
			// Passing false loads the named class without initializing it, through the class
			// loader of StandardReportCreator. This lets the type check reject a class that is not
			// a creator before any of its static code runs.
			Class<?> creatorClass = Class.forName(creatorClassName, false, StandardReportCreator.class.getClassLoader());
			if (!StandardReportCreator.class.isAssignableFrom(creatorClass)) {
				throw new IllegalArgumentException("not a report creator: " + creatorClassName);
			}
			// The instance is created from the same class name with an empty argument array. The
			// creator then writes its content into the workbook made from the requested version.
			StandardReportCreator reportCreator = (StandardReportCreator) ReflectionUtil.newInstanceForClassName(
					creatorClassName, new Object[0]);
			reportCreator.fillReport(workbook, container);

			// The temporary file path is turned into a java.io.File, because both the Excel writer
			// (through its URI) and the download manager take a File.
			File file = JdkFileBridge.toJdkPath(DefaultTempDirManager.getInstance().createTempFile().getFilePath())
					.toFile();
			ExcelHandler.get().writeExcelReport(workbook, JREExcelUtil.getFileURI(file), new HashMap<>());
			// The key is the prefix "download_" followed by the current time in milliseconds.
			String downloadKey = "download_" + System.currentTimeMillis();
			LNFCSession session = (LNFCSession) getSession();
			// The session's download manager registers the file under that key, so the key
			// returned below is all the caller needs to refer to it.
			session.getDownloadManager().createDownload(downloadKey, file, file.getName(), true);
			return downloadKey;
		} catch (ExcelException | IOException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * An unknown parentOID fails here through the runtime-exception lookup, before the upload is
	 * taken from the session.
	 */
	@Override
	public void createAndUploadExcelReport(String uploadKey, long parentOID, NodeID excelReportID) {
		Node parentNode = (Node) IdentifiableManager.current().getIdentifiableThrowRuntimeException(parentOID);

		LNFCSession session = (LNFCSession) getSession();
		// The upload is fetched and removed from the session's upload manager. A null result ends
		// the call with an IllegalStateException.
		UploadFile upload = session.getUploadManager().getAndRemoveFile(uploadKey);
		if (upload == null) {
			throw new IllegalStateException("no file for uploadKey: " + uploadKey);
		}
		File workBookFile = upload.getFile();

		// The validator starts with an empty placeholder map that the parser fills. The same map
		// is later passed to the new node, so the validator must live until the scheduled runner
		// has run.
		ExcelReportingValidator validator = new ExcelReportingValidator(new ExcelReportingPlaceholderMap());
		List<ExcelException> exceptions;
		try {
			ExcelWorkbook workbook;
			workbook = ExcelHandler.get().createWorkbook(JREExcelUtil.getFileURI(workBookFile));
			new ExcelReportingParser().parse(workbook, validator, new HashMap<>());
			exceptions = validator.validate();
		} catch (ExcelException e) {
			// If the workbook can't be opened or parsed, that single exception becomes the error
			// list, so it reaches the user the same way as validation errors.
			exceptions = Collections.singletonList(e);
		}
		// Any error stops the upload. At most ten messages are listed, one per line. For example,
		// 13 errors list the first 10 and then a line with the count 3. The exception carries the
		// uploaded file name and the key ExcelNodeUploadError.
		if (exceptions.size() > 0) {
			UITextBlockGlobalBuilder exceptionDatas = UITextBlockGlobalBuilder.create();
			for (int i = 0; i < exceptions.size(); i++) {
				if (i >= 10) {
					break;
				}
				ExcelException excelException = exceptions.get(i);
				exceptionDatas.append(excelException.getMessageData()).appendLine();
			}
			if (exceptions.size() > 10) {
				exceptionDatas.append((Data) UIText.textDE("%1 weitere Fehler...")
						.param("%1", exceptions.size() - 10)
						.build());
			}
			throw new IllegalUserActionException((Data) UITextBlock.textDE(
					"Beim Einlesen der Datei '%1' sind folgende Fehler aufgetreten:\n" +
							"\n" +
							"%2")
					.param("%1", (Data) Text.safeValueOf(upload.getFileName()))
					.param("%2", (Data) exceptionDatas.toUITextBlock())
					.build(), "ExcelNodeUploadError");
		}

		// Creating the node is not done in this call. An anonymous runner bound to the session is
		// registered with the current DatabaseAccess under the name CreateExcelReportNode. It
		// captures the parent, the file, the upload and the validator.
		DatabaseAccess.current().addScheduledPostDatabaseAccessRunner("CreateExcelReportNode",
				new ScheduledSingleMAPostDatabaseAccessRunner("CreateExcelReportNode", session, false) {

					@Override
					public void run() {
						Node newNode;
						// Only the two report node IDs are handled. Any other ID throws an
						// IllegalUserActionException from run(), not from this method's own body.
						if (excelReportID.equals(NodeIDs.EXCEL_REPORT)) {
							ExcelReportingPlaceholderMap excelReportingPlaceholderMap = validator.getPlaceholderMap();
							newNode = new ExcelReportNode(workBookFile, upload.getFileName(),
									excelReportingPlaceholderMap);
						} else if (excelReportID.equals(NodeIDs.AUTOMATIC_TESTS_EXCEL_REPORT)) {
							ExcelReportingPlaceholderMap excelReportingPlaceholderMap = validator.getPlaceholderMap();
							newNode = new AutomaticTestsExcelReportNode(workBookFile, upload.getFileName(),
									excelReportingPlaceholderMap);
						} else {
							throw new IllegalUserActionException((Data) Text.valueOf(excelReportID + " not supported!"));
						}
						// The new node is attached to the parent found at the start of the call.
						parentNode.addChild(newNode);
					}
				});
	}

	/**
	 * The OID must name an ExcelReportNode. A missing OID becomes a ServerAccessException, and the
	 * returned string is whatever the node's createAndDownloadReport produces.
	 */
	@Override
	public String readCreateAndDownloadReport(long excelNodeOID,
											  ExcelReportingPlaceholderMap placeholderMap,
											  Map<ExcelReportingPlaceholderKey, Object> placeholderValues)
			throws ServerAccessException {
		try {
			ExcelReportNode excelReportNode = (ExcelReportNode) IdentifiableManager.current().getIdentifiable(excelNodeOID);
			return excelReportNode.createAndDownloadReport(placeholderMap, placeholderValues);
		} catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
	}
}
