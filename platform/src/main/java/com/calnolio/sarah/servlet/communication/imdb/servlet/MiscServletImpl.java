/*
 * Collects small read requests and one backup action for the client. Object requests look up their
 * object through ServletObjects with a read check before anything is returned. The remaining calls
 * read the current model root or its period model, or back up the store of the transaction's
 * model. Refusals and lower-level failures reach the client as a ServerAccessException.
 */
package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocumentImageHolder;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.tree.FileNode2;
import com.calnolio.sarah.database.model.util.DownloadableModelFileOwner;
import com.calnolio.sarah.database.servlet.BlockHandler;
import com.calnolio.sarah.server.start.ModelStore;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.MiscServlet;
import com.calnolio.sarah.shared.container.BlockContainerHandler;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.user.shared.misc.ImageContainer;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.ServiceLoader;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

/**
 * The server offers that belong to no single section: views of objects, blocks, images, files,
 * internal links and the financial years of the model.
 */
public class MiscServletImpl extends AbstractIMDBServlet implements MiscServlet {

	@Override
	public IdentifiableView readIdentifiableView(long objectID) throws ServerAccessException {
		// Returns the view of any object the caller may read.
		return ServletObjects.findReadable(objectID).createIdentifiableView();
	}

	/** The blocks of the element's children, from the block handler (a service) responsible for it. */
	@Override
	public BlockContainerHandler readBlockContainerHandler(long parentObjectID) throws ServerAccessException {
		Identifiable parent = ServletObjects.findReadable(parentObjectID);
		// Handlers are loaded with the ServiceLoader on each call. The first one that claims the
		// parent answers, so when two handlers claim it, the order in which the services are found
		// decides.
		for (BlockHandler handler : ServiceLoader.load(BlockHandler.class, MiscServletImpl.class.getClassLoader())) {
			if (handler.isResponsibleFor(parent)) {
				return handler.getBlockContainerHandler(parent);
			}
		}
		// No handler claimed the parent.
		throw new ServerAccessException((Data) UIText.DE("'" + parent.getNameAsString() + "' hat keine Blöcke."));
	}

	@Override
	public long readWorkspaceManagerRootFolderOID() throws ServerAccessException {
		// Involves no object lookup or permission check; it reads the root folder of the workspace
		// manager straight from the model root.
		return ModelRoot.current().getWorkspaceManager().getRootFolder().getObjectID();
	}

	@Override
	public ImageContainer readPersistentImageContainer(long objectID) throws ServerAccessException {
		// The holder is loaded by its type and then checked for permission, the same way
		// readEmbeddedObjectData checks a referenced image.
		PersistentMediaDocumentImageHolder holder = ServletObjects.find(objectID, PersistentMediaDocumentImageHolder.class);
		ServletObjects.checkPermission(holder, false);
		// A fresh empty container is filled with the holder's image bytes, width and height.
		ImageContainer container = ImageContainer.createEmpty();
		container.setImage(null, holder.getImageData(), holder.getImageWidth(), holder.getImageHeight());
		return container;
	}

	/** The view of a file element holding a file, for the client to download it by. */
	@Override
	public IdentifiableView readDownloadableFile(long fileObjectID) throws ServerAccessException {
		Identifiable file = ServletObjects.findReadable(fileObjectID);
		if (!(file instanceof DownloadableModelFileOwner)) {
			throw new ServerAccessException((Data) UIText.DE("'" + file.getNameAsString() + "' ist keine Datei."));
		}
		// Only file nodes are checked for a missing file; other downloadable owners pass as they
		// are.
		if (file instanceof FileNode2 && ((FileNode2) file).getModelFile() == null) {
			throw new ServerAccessException((Data) UIText.DE("'" + file.getNameAsString() + "' enthält keine Datei."));
		}
		return file.createIdentifiableView();
	}

	/** The point an internal link ("lnfc://...") leads to, resolved by the model's navigation point factory. */
	@Override
	public InternalNavigationPoint readInternalURINavigationPoint(String uri) throws ServerAccessException {
		NavigationPoint point;
		try {
			// The URI is trimmed first, so surrounding blanks don't make it malformed. A null URI
			// is passed on as null and left to the parser.
			point = ModelRoot.current().getInternalNavigationPointFactory()
					.toInternalNavigationPoint(InternalURL.parseInternalReference(uri == null ? null : uri.trim()));
		} catch (MalformedURLException | NavigationException | IllegalArgumentException e) {
			throw new ServerAccessException(e);
		}
		// Only internal navigation points are returned; any other kind of resolved point is
		// refused, with the URI in the message.
		if (!(point instanceof InternalNavigationPoint)) {
			throw new ServerAccessException((Data) UIText.DE("Die URI führt an keine Stelle der Anwendung: " + uri));
		}
		return (InternalNavigationPoint) point;
	}

	/** Writes the model into the server's backup now (needs the backup permission). */
	@Override
	public void executeReadingCreateSystemDatabaseBackup() throws ServerAccessException {
		// The permission is checked before the store is looked up, so a refused caller triggers no
		// store lookup.
		if (!SecurityManager.current().hasPermission(SarahPermissions.CustomizingPermissions.ModelBackupPermission)) {
			throw new ServerAccessException((Data) UIText.DE("Keine Berechtigung, das Modell zu sichern."));
		}
		// The store is looked up by the model key of the current transaction's database. When
		// there is no store, this server keeps no backup location for the model.
		ModelStore store = ModelStore.get(Transaction.current().getIMDB().getDatabase().getModelKey());
		if (store == null) {
			throw new ServerAccessException((Data) UIText.DE("Das Modell hat auf diesem Server keinen Sicherungsort."));
		}
		try {
			store.backup();
		} catch (Exception e) {
			throw new ServerAccessException(e);
		}
	}

	@Override
	public DeviantYear[] readDeviantYears() throws ServerAccessException {
		// Returns the period model's own array of years, which checkYear below also tests against.
		return ModelRoot.current().getPeriodModel().getDeviantYears();
	}

	/** The periodicities of the year; a year the model doesn't have is refused. */
	@Override
	public Periodicity[] readActivatedPeriodicities(DeviantYear deviantYear) throws ServerAccessException {
		// checkYear runs first, so the period model only gets years that it lists itself.
		return ModelRoot.current().getPeriodModel().getActivatedPeriodicities(checkYear(deviantYear));
	}

	@Override
	public String readDeviantYearMnemonic(DeviantYear deviantYear) throws ServerAccessException {
		return ModelRoot.current().getPeriodModel().getDeviantYearMnemonic(checkYear(deviantYear));
	}

	@NotNull
	private static DeviantYear checkYear(DeviantYear deviantYear) throws ServerAccessException {
		// Membership uses equals over the model's year list. Null is refused before the list is
		// built, and the message then reads "null" where the year would be.
		if (deviantYear == null || !Arrays.asList(ModelRoot.current().getPeriodModel().getDeviantYears()).contains(deviantYear)) {
			throw new ServerAccessException((Data) UIText.DE("Das Modell hat das Geschäftsjahr " + deviantYear + " nicht."));
		}
		return deviantYear;
	}
}
