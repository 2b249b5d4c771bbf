/*
 * Builds a table report of every persisted model file, with its size, the identifiable that owns
 * it, how that owner uses the file, and when the owner was first and last changed. The owner's
 * object ID is parsed from the file name and resolved through IdentifiableManager. Outside
 * development environments, files whose owner cannot be found are skipped; in development they are
 * listed with an extra "in use" column marking whether the owner exists. Owners that record change
 * events are gathered during the file loop, and their first and last events are fetched in one
 * batch afterwards and added to the rows already built.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.changeevent.database.model.ChangeEvent;
import com.calnolio.changeevent.database.model.ChangeEventManager;
import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.util.modelfile.ModelFile;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.development.DevelopmentServiceUtil;
import com.calnolio.sarah.database.apps.DefaultBlueprint;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.corporatedesign.elements.CorporateDesignResource;
import com.calnolio.sarah.database.model.tree.FileNode2;
import com.calnolio.sarah.database.model.util.ModelFileOwner;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.SarahKeys;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.ClientObjectNavigationPoint;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportNode;
import com.calnolio.summa.database.model.script.ScriptOwner;
import com.calnolio.summa.shared.communication.servlet.imdb.ModelFileAnalyzerServlet;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.WelcomeDocumentHolder;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * A servlet that analyzes the model structure, creating a list of all
 * persisted model files.
 * 
 */
public class ModelFileAnalyzerServletImpl extends AbstractIMDBServlet implements
		ModelFileAnalyzerServlet {

	/**
	 * Cells are appended to each row in column order, so every row must add its values in the same
	 * sequence in which the columns are declared here: index, name, size, the optional in-use
	 * flag, parent, usage type, created, last changed.
	 */
	@NotNull
	public SimpleTableReport executeReadingAnalyzeModelFiles()
			throws ServerAccessException {
		try {
			SimpleTableReport result = new SimpleTableReport();

			ModelRoot root = ModelRoot.current();

			try {
				result.addFixedLeftColumn(UIText.DE("Nummer"));
				result.addColumn((byte) 1,
						UIText.DE("Name"), false);
				result.addColumn((byte) 1,
						UIText.DE("Größe (in Byte)"), false);
				// The in-use column exists only in development environments, and each row adds its
				// in-use cell only under the same check, which keeps the later cells aligned with
				// their headers.
				if (DevelopmentServiceUtil.isDevelopmentEnvironment()) {
					result.addColumn((byte) 1,
							UIText.DE("In Benutzung"), false);
				}
			} catch (IdentifiableNotFoundException e) {
				throw rethrowNotFound(e);
			}

			result.addColumn((byte) 1,
					UIText.DE("Elternelement"), false);
			result.addColumn((byte) 1,
					UIText.DE("Verwendungstyp"), false);
			result.addColumn((byte) 1,
					UIText.DE("Erstellt"), false);
			result.addColumn((byte) 1,
					UIText.DE("Zuletzt geändert"), false);

			// A set, so an owner with several model files is passed to the change event lookup
			// only once.
			Set<ChangeEventOwner> changeEventOwners = new HashSet<ChangeEventOwner>();

			Iterator<ModelFile> modelFileIter = root.getModelFileManager()
					.getModelFileIterator();
			while (modelFileIter.hasNext()) {
				ModelFile modelFile = modelFileIter.next();
				String fileName = modelFile.getModelFileName();
				// The ID is the text between the last underscore and the first dot, so a name such
				// as "node_1234.bin" gives 1234. With no underscore the text is taken from the
				// start of the name; a name with no dot, or with non-digits in that span, throws a
				// runtime exception that is not caught here.
				long identifiableID = Long
						.parseLong(fileName.substring(
								fileName.lastIndexOf("_") + 1,
								fileName.indexOf(".")));

				// This lookup only decides whether the file is skipped; the owner is fetched again
				// below to fill the row.
				try {
					// check if object id is valid
					IdentifiableManager.current()
							.getIdentifiable(identifiableID);
				} catch (IdentifiableNotFoundException e) {
					// files without an existing owner are only listed in development environments
					if (!DevelopmentServiceUtil.isDevelopmentEnvironment()) {
						continue;
					}
				}

				SimpleTableReport.Row row = result.addRow();
				// The key is the owner's object ID, which the change event loop later uses to find
				// this row again.
				row.setKey(identifiableID);

				row.addRowIndex();
				row.addValue(fileName);
				row.addValue(new FormattedNumber(modelFile
						.getOriginalFileSize(), 0, true));

				// These stay null when the owner is missing, and in that case no parent or usage
				// type cell is added at all.
				String key = null;
				String url = null;
				Symbol symbol = null;
				Data type = null;

				try {
					Identifiable identifiable = IdentifiableManager
							.current().getIdentifiable(identifiableID);
					IdentifiableView view = identifiable
							.createIdentifiableView();

					try {
						if (DevelopmentServiceUtil
								.isDevelopmentEnvironment()) {
							row.addValue(Boolean.TRUE, Symbol.OK_16, null);
						}
					} catch (IdentifiableNotFoundException e) {
						throw rethrowNotFound(e);
					}

					// A welcome document is labelled by the welcome section name and its user's
					// name, for example "<section> (<user>)". It gets a link only when that user
					// is the one making the request; with no user, both the label and the link
					// stay null.
					if (identifiable instanceof WelcomeDocumentHolder) {
						User user = ((WelcomeDocumentHolder) identifiable)
								.getUser();
						if (user != null) {
							if (user.getNameAsString().equals(
									getUserName())) {
								url = new ClientObjectNavigationPoint(
										"welcomeSection",
										Name.NIL, 0L).getInternalURL()
										.toString();
							}
							key = DisplayDataFormatContextManager
									.toDisplayString(UIName
											.nameGlobal("%1 (%2)")
											.param("%1", SarahKeys.DPSectionParams.WelcomeDPSection.NAME)
											.param("%2", user.getName()).build());
						}
					} else {
						// Any other owner links to its own object and is labelled by its view
						// text.
						url = InternalURL.create(identifiable.getObjectID())
								.toString();
						key = view.toString();
					}

					symbol = view.getSymbol();

					row.addValue(key, symbol, url);

					type = getTypeLabel(identifiable, modelFile);

					row.addValue(type);

					// Only owners of this type can have change events, so only they are collected
					// for the timestamp columns.
					if (identifiable instanceof ChangeEventOwner) {
						changeEventOwners
								.add((ChangeEventOwner) identifiable);
					}
				} catch (IdentifiableNotFoundException e) {
					// Reached when the owner lookup fails; outside development this does not
					// happen, because those files were already skipped by the first lookup.
					try {
						if (DevelopmentServiceUtil.isDevelopmentEnvironment()) {
							row.addValue(Boolean.FALSE, Symbol.ABORT_16, null);
						}
					} catch (IdentifiableNotFoundException e1) {
						throw rethrowNotFound(e1);
					}
				}
			}

			// add first and last change events
			Map<ChangeEventOwner, ChangeEvent[]> firstAndLastEvents = ChangeEventManager
					.current().getFirstAndLastChangeEvents(changeEventOwners);

			Iterator<Map.Entry<ChangeEventOwner, ChangeEvent[]>> firstAndLastEventsIter = firstAndLastEvents
					.entrySet().iterator();
			while (firstAndLastEventsIter.hasNext()) {
				Map.Entry<ChangeEventOwner, ChangeEvent[]> entry = firstAndLastEventsIter
						.next();
				ChangeEvent[] changeEvents = entry.getValue();
				// Owners without events get no timestamp cells. Element 0 fills the "created"
				// column and element 1 the "last changed" column.
				if (changeEvents != null) {
					// A null row is skipped, which covers an owner whose row could not be found by
					// its object ID.
					SimpleTableReport.Row row = result.getRow(entry.getKey()
							.getObjectID());

					try {
						if (row != null) {
							row.addValue(changeEvents[0].getTimeStamp());
							row.addValue(changeEvents[1].getTimeStamp());
						}
					} catch (IdentifiableNotFoundException e) {
						throw rethrowNotFound(e);
					}
				}
			}

			// Added once, after all data rows and timestamps are in place.
			result.addSumRow();
			return result;
		} catch (IOException e) {
			// The only checked failure wrapped here is an IOException, which is turned into the
			// servlet's access exception.
			throw new ServerAccessException(e);
		}
	}

	/**
	 * Analyzes the given identifiable and file to figure out how the file has
	 * been used by that identifiable, and thus create this information as a
	 * value which can be displayed in a report.
	 * 
	 * @param identifiable
	 *            The identifiable
	 * @param modelFile
	 *            The file
	 * @return A value containing information about how the given file is being
	 *         used by the given identifiable
	 */
	private Data getTypeLabel(Identifiable identifiable, ModelFile modelFile) {
		// The checks run in order and the first match wins, so an object that passes several
		// checks gets the earliest label. A file that none of the checks claims is labelled as
		// document content.
		if (identifiable instanceof ModelFileOwner
				&& ((ModelFileOwner) identifiable)
						.checkModelFile(modelFile)) {
			if (identifiable instanceof FileNode2) {
				return UIText.DE("Datei");
			} else if (identifiable instanceof ExcelReportNode) {
				return UIText.DE("Excel-Bericht");
			} else if (identifiable instanceof CorporateDesignResource) {
				return ((CorporateDesignResource) identifiable).getTypeName();
			}
			// A model file owner of any other kind that claims the file gets a plain dash.
			return Text.valueOf("-");
		} else if (identifiable instanceof ScriptOwner
				&& ((ScriptOwner) identifiable).checkScriptFile(modelFile)) {
			return UIText.DE("Skript");
		} else if (identifiable instanceof DefaultBlueprint
				&& ((DefaultBlueprint) identifiable).checkModelFile(modelFile)) {
			return UIText.DE("Bauplan");
		} else {
			return UIText.DE("Dokumentinhalt");
		}
	}

	/**
	 * Returns the same exception unchanged, so that "throw rethrowNotFound(e)" rethrows it as it
	 * is.
	 */
	private static IdentifiableNotFoundException rethrowNotFound(
			IdentifiableNotFoundException e) {
		return e;
	}
}
