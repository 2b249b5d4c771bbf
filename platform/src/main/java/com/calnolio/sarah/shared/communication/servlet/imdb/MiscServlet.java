/*
 * Calls under servlet key 4006 that fit no single section. They cover object views, block
 * containers, the workspace root, images, downloads, navigation points, a system backup, and
 * deviant years with their periodicities.
 */
package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteReading;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.sarah.shared.container.BlockContainerHandler;
import com.calnolio.user.shared.misc.ImageContainer;

/**
 * Reads the server offers that belong to no single section.
 */
@Servlet(4006)
public interface MiscServlet extends PackagedResponseServlet {

	/**
	 * Returns the IdentifiableView of the object with the given id.
	 */
	@Read @MethodKey(40113)
	IdentifiableView readIdentifiableView(long objectID) throws ServerAccessException;

	/**
	 * The container handler is looked up by the id of a parent object.
	 */
	@Read @MethodKey(40114)
	BlockContainerHandler readBlockContainerHandler(long parentObjectID) throws ServerAccessException;

	/**
	 * Returns the root folder's object id as a primitive long, so the result is never null.
	 */
	@Read @MethodKey(40115)
	long readWorkspaceManagerRootFolderOID() throws ServerAccessException;

	/**
	 * Returns the image held by the persistent object with this id as an ImageContainer.
	 */
	@Read @MethodKey(40116)
	ImageContainer readPersistentImageContainer(long objectID) throws ServerAccessException;

	/**
	 * Returns the downloadable file as an IdentifiableView, not as its bytes.
	 */
	@Read @MethodKey(40117)
	IdentifiableView readDownloadableFile(long fileObjectID) throws ServerAccessException;

	/**
	 * Resolves an internal URI string to the navigation point it leads to.
	 */
	@Read @MethodKey(40118)
	InternalNavigationPoint readInternalURINavigationPoint(String uri) throws ServerAccessException;

	@ExecuteReading @MethodKey(40119)
	void executeReadingCreateSystemDatabaseBackup() throws ServerAccessException;

	/** The deviant (accounting) years of the model. */
	@Read @MethodKey(40167)
	DeviantYear[] readDeviantYears() throws ServerAccessException;

	/** The periodicities activated for the deviant year. */
	@Read @MethodKey(40168)
	Periodicity[] readActivatedPeriodicities(DeviantYear deviantYear) throws ServerAccessException;

	/** The mnemonic of the deviant year. */
	@Read @MethodKey(40169)
	String readDeviantYearMnemonic(DeviantYear deviantYear) throws ServerAccessException;
}
