/*
 * Registers the server implementations of the platform's servlet interfaces. Each of the 31
 * entries pairs the integer key getServletKey derives from an interface with a constructor
 * reference, so every call of a creator yields a new servlet instance. Unlike the data model
 * generator service, no entry wraps its creator, and interfaces from the imdb, plain and user data
 * model packages share one map and one key space.
 */
package com.calnolio.sarah.servlet.communication.service;

import com.calnolio.sarah.server.communication.framework.internal.AccessCreator;
import com.calnolio.sarah.server.communication.framework.service.ServletsProviderService;
import com.calnolio.sarah.server.communication.framework.servlet.ServerServlet;
import com.calnolio.sarah.servlet.communication.imdb.servlet.ActorCallServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.AuthenticationServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.AutoExecutionContextServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.CreateLicensedDOMNodeServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.DelayedExecutionServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.FileTransmissionServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.License11ServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.LockServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.MediaDocumentDataServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.MediaDocumentServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.NodeServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.OperationProtocolServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.PanelDataServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.RDBMSExportPlainServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.ReportServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.SessionServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.TaskProjectPanelServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.TreeEditServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.TreeServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.UsageServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.UserPermissionChangeServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.UserServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.YouniversalAppsServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.ChangeEventServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.MiscServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.SectionSearchServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.FullTextSearchServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.ResourceServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.CorporateDesignServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.MultidimensionalTreeServletImpl;
import com.calnolio.sarah.servlet.communication.imdb.servlet.workspace.WorkspaceManagerServletImpl;
import com.calnolio.sarah.shared.communication.servlet.imdb.ActorCallServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.AuthenticationServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.AutoExecutionContextServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.CreateLicensedDOMNodeServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.DelayedExecutionServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.FileTransmissionServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.License11Servlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.LockServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.MediaDocumentDataServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.MediaDocumentServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.NodeServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.OperationProtocolServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.ReportServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.SessionServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TaskProjectPanelServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeEditServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.UsageServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.UserServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.YouniversalAppsServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.ChangeEventServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.MiscServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.SectionSearchServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.FullTextSearchServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.ResourceServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.CorporateDesignServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.MultidimensionalTreeServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.workspace.WorkspaceManagerServlet;
import com.calnolio.sarah.shared.communication.servlet.plain.RDBMSExportPlainServlet;
import com.calnolio.sarah.shared.datamodel.user.UserPermissionChangeServlet;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The server side of the platform's own servlet interfaces, keyed by their servlet keys.
 */
public class SarahServletsProviderService implements ServletsProviderService {

	@NotNull
	@Override
	public Map<Integer, AccessCreator<ServerServlet>> getAccessCreators() {
		// A new map is built on each call; if two interfaces gave the same key, the later put
		// would replace the earlier one.
		Map<Integer, AccessCreator<ServerServlet>> accessCreators = new HashMap<>();
		// The session servlet supplies the salt that UserServletImpl expects the current password
		// to be encoded with.
		accessCreators.put(getServletKey(SessionServlet.class), SessionServletImpl::new);
		accessCreators.put(getServletKey(LockServlet.class), LockServletImpl::new);
		accessCreators.put(getServletKey(AuthenticationServlet.class), AuthenticationServletImpl::new);
		// UserServletImpl keeps no fields of its own, so a new instance per creator call carries
		// no state between calls.
		accessCreators.put(getServletKey(UserServlet.class), UserServletImpl::new);
		accessCreators.put(getServletKey(TreeServlet.class), TreeServletImpl::new);
		accessCreators.put(getServletKey(PanelDataServlet.class), PanelDataServletImpl::new);
		accessCreators.put(getServletKey(NodeServlet.class), NodeServletImpl::new);
		accessCreators.put(getServletKey(TreeEditServlet.class), TreeEditServletImpl::new);
		accessCreators.put(getServletKey(UsageServlet.class), UsageServletImpl::new);
		accessCreators.put(getServletKey(License11Servlet.class), License11ServletImpl::new);
		accessCreators.put(getServletKey(CreateLicensedDOMNodeServlet.class), CreateLicensedDOMNodeServletImpl::new);
		// This interface comes from the plain package rather than the imdb one, yet it is keyed
		// and created the same way.
		accessCreators.put(getServletKey(RDBMSExportPlainServlet.class), RDBMSExportPlainServletImpl::new);
		accessCreators.put(getServletKey(AutoExecutionContextServlet.class), AutoExecutionContextServletImpl::new);
		accessCreators.put(getServletKey(DelayedExecutionServlet.class), DelayedExecutionServletImpl::new);
		accessCreators.put(getServletKey(FileTransmissionServlet.class), FileTransmissionServletImpl::new);
		accessCreators.put(getServletKey(MediaDocumentServlet.class), MediaDocumentServletImpl::new);
		accessCreators.put(getServletKey(MediaDocumentDataServlet.class), MediaDocumentDataServletImpl::new);
		accessCreators.put(getServletKey(OperationProtocolServlet.class), OperationProtocolServletImpl::new);
		accessCreators.put(getServletKey(ReportServlet.class), ReportServletImpl::new);
		accessCreators.put(getServletKey(TaskProjectPanelServlet.class), TaskProjectPanelServletImpl::new);
		// YouniversalAppsServletImpl does its permission and licence checks itself in each call.
		accessCreators.put(getServletKey(YouniversalAppsServlet.class), YouniversalAppsServletImpl::new);
		// The only interface taken from the shared user data model package, registered like the
		// servlet interfaces.
		accessCreators.put(getServletKey(UserPermissionChangeServlet.class), UserPermissionChangeServletImpl::new);
		accessCreators.put(getServletKey(ChangeEventServlet.class), ChangeEventServletImpl::new);
		accessCreators.put(getServletKey(MiscServlet.class), MiscServletImpl::new);
		accessCreators.put(getServletKey(SectionSearchServlet.class), SectionSearchServletImpl::new);
		accessCreators.put(getServletKey(FullTextSearchServlet.class), FullTextSearchServletImpl::new);
		accessCreators.put(getServletKey(ResourceServlet.class), ResourceServletImpl::new);
		accessCreators.put(getServletKey(CorporateDesignServlet.class), CorporateDesignServletImpl::new);
		accessCreators.put(getServletKey(MultidimensionalTreeServlet.class), MultidimensionalTreeServletImpl::new);
		// The instance created here serves the upload whitelist and directory structures; the
		// static doUpdateWorkspace needs no instance.
		accessCreators.put(getServletKey(WorkspaceManagerServlet.class), WorkspaceManagerServletImpl::new);
		accessCreators.put(getServletKey(ActorCallServlet.class), ActorCallServletImpl::new);
		// The caller receives the map that was just built, with every entry above in it.
		return accessCreators;
	}
}
