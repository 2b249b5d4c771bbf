/*
 * Answers local HTTP requests from the add-in: ConnectionListener starts a ServerSocketEntrance
 * after login, and Factory builds one ExcelSocketTask per accepted socket. Each task's
 * createHTTPResponse sorts a request into an allowed-methods reply, a session info table, a
 * transit call or a 401 reply. A transit call's text comes from the request body, or on Mac OS X
 * with an empty body from a file in the user's home. handleTransit parses that text as
 * servlet:<number>:<body> and runs one of three servlets with it. The listening port is published
 * in a config file in the user's home, which is written on login and on frame activation and
 * deleted on logoff.
 */
package com.calnolio.summa.client.misc;

import com.calnolio.lisa.application.ApplicationFrameListener;
import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.spi.VersionService;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.web.server.AbstractServerSocketTask;
import com.calnolio.lisa.web.server.ServerSocketEntrance;
import com.calnolio.lisa.web.server.ServerSocketTaskFactory;
import com.calnolio.lisa.web.shared.HTTPHost;
import com.calnolio.lisa.web.shared.HTTPRequest;
import com.calnolio.lisa.web.shared.HTTPResponse;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.SarahConnectionListener;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.config.SarahModelClientConfig;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.web.ExcelHTMLContent;
import com.calnolio.sarah.shared.web.HTTPContent;
import com.calnolio.sarah.shared.web.SarahResponse;
import com.calnolio.summa.shared.communication.servlet.imdb.EdgarGetValuesServlet;
import com.calnolio.summa.shared.communication.servlet.plain.EdgarLegacyPlainServlet;
import com.calnolio.summa.shared.communication.servlet.plain.EdgarSubmitBookingsServlet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.time.point.DateTime;
import ln.base_io_old.IOService;
import ln.base_io_old.util.filehandling.FileSupport;
import ln.base_log.Logger;
import ln.base_util.EncodingUtil;
import ln.base_util.SystemUtil;
import ln.base_util.TextFileUtil;
import ln.imdb.string.ModelKey;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;

/**
 * A {@link AbstractServerSocketTask} for the Excel add-in.
 *
 */
public class ExcelSocketTask extends AbstractServerSocketTask {
	
	/**
	 * Counts the tasks created in this JVM; each new task takes the next value as its taskNumber,
	 * so the first task is number 1.
	 */
	private static int taskCount = 0;
	/**
	 * Lower bound of the port range, with MAX_PORT as the upper bound, both reported by Factory to
	 * ServerSocketEntrance; the port the server actually gets is what writeConfigFile publishes.
	 */
	private static final int MIN_PORT = 20000;
	private static final int MAX_PORT = 30000;
	
	/**
	 * URL to retrieve session infos.
	 */
	private static final String SESSION_INFOS_URL = "sessionInfos";
	
	/**
	 * URL for transit servlets and table query.
	 */
	private static final String TRANSIT_URL = "transit";
	
	/**
	 * Current protocol version
	 */
	private static final String PROTOCOL_VERSION = "v1";
	
	/**
	 * Task number, used for thread naming.
	 */
	private int taskNumber = ++taskCount;
	
	/**
	 * Parses a fixed XML string and prints the value of its v attribute to standard output.
	 */
	public static void main(String[] args) throws IOException {
		
		String text = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><Test v=\"Umsatz in äöüß€\"></Test>";
		LNElement root = XMLUtil.transformStringToXMLElement(text);
		String v = root.getAttribute("v");
		System.out.println(v);
		
	}
	
	/**
	 * Private, so within the shown code instances come only from Factory.getTask, one per accepted
	 * socket.
	 */
	private ExcelSocketTask(Socket taskSocket) {
		super(taskSocket);
	}
	
	@Override
	@SneakyThrows
	protected HTTPResponse createHTTPResponse(HTTPRequest request) {
		
		// Names the current thread after this task's number, for example "ExcelSocketTask # 3" for
		// the third task created.
		Thread.currentThread().setName("ExcelSocketTask # " + taskNumber);
		
		// Request type 5 is answered with the list of allowed methods
		if(request.getRequestType() == 5) {
			
			HTTPResponse httpResponse = new HTTPResponse("200 OK");
			httpResponse.getHTTPHeader().add("Allow", "GET, CONNECT, HEAD, PUT, POST, DELETE, OPTIONS");
			httpResponse.getHTTPHeader().add("Content-Length", "0");
			httpResponse.getHTTPHeader().setRemoveContentFieldsIfNotSet(false);
			
			return httpResponse;
			
			
		} else if(request.getHTTPURL().getURL().equalsIgnoreCase(SESSION_INFOS_URL)) {
			
			HTTPResponse httpResponse = new HTTPResponse("200 OK");
			
			HTTPHost httpSarahHost = SarahModelClientConfig.getInstance().getHttpHost();
			
			// The bridge is fetched through a privileged action; a missing model key is sent below
			// as an empty cell, so the table still has six cells.
			ModelKey modelKey = getAccessBridge().getModelKey();
			String userName = getAccessBridge().getUserName();
			
			// The cells are, in order: an OK marker, the protocol version, the server URL, the
			// model key, the user name and a closing marker.
			ExcelHTMLContent excelContent = new ExcelHTMLContent("SessionInfos");
			excelContent.addTableData("OK");
			excelContent.addTableData(PROTOCOL_VERSION);
			excelContent.addTableData(httpSarahHost.getURL());
			excelContent.addTableData(modelKey == null ? "" : modelKey.toString());
			excelContent.addTableData(userName);
			excelContent.addTableData("_ENDE_");
			
			String htmlText = excelContent.createHTMLText();
			
			httpResponse.setContentTextHTML(htmlText);
			
			return httpResponse;
			
		} else if(request.getHTTPURL().getURL().toLowerCase().equals(TRANSIT_URL) && !request.getHTTPHeader().contains("Origin")) {
			// Transit servlet request of the add-in; a browser's request carries an Origin and is answered as unauthorized
			
			String content = "";
			
			// A non-empty body is decoded by decodeContent, and on systems other than Mac OS X the
			// is-query-table-request header picks the charset.
			if(request.getContent() != null && request.getContent().length > 0) {
				String transferValue = request.getHTTPHeader().get("is-query-table-request");
				content = decodeContent(request.getContent(), transferValue);
			} else {
				// If there is no content, the content is read from a temp file (Mac OS X only).
				
				if(!SystemUtil.isMac_OS_X()) {
					return errorResponse("Request contains no content!");
				}
				
				// Mac OS X fallback: with an empty body, the text is expected in the post text
				// file under the user's home.
				File postTextFile = getPostTextFile();
				if(!postTextFile.exists()) {
					return errorResponse("Could not find postTextFile " + postTextFile + "!");
				}
				
				try {
					// The file is read as Mac Roman text, and trailing CR and LF characters are
					// removed one at a time, so "servlet:672:x\r\n" becomes "servlet:672:x".
					content = TextFileUtil.fromByteArrayMacRoman(IOService.get().load(postTextFile));
					
					while(content.endsWith("\r") || content.endsWith("\n")) {
						content = content.substring(0, content.length() - 1);
					}
					
					// The file is deleted after a successful read, so a later empty-body request
					// cannot pick up the same text again.
					postTextFile.delete();
					
				} catch(IOException e) {
					Logger.fatal(e);
					return errorResponse("IOException (snh): " + e.getClass().getName() + " -> " + e.getMessage());
				}
			}
			
			// Content that consisted only of line breaks is empty at this point and gets the same
			// no-content error.
			if(content.length() > 0) {
				return handleTransit(content);
			}
			
			return errorResponse("Request contains no content!");
			
		} else {
			
			// Any other URL, and any transit request that carries an Origin header, gets a 401
			// with a plain-text message stamped with the current date and time.
			HTTPResponse unauthorizedResponse = new HTTPResponse("401 Unauthorized");
			DateTime now = DateTime.now();
			
			unauthorizedResponse.setContentTextPlain(DisplayDataFormatContextManager.toDisplayString(UIText.textDE("Kein Zugriff... Erzeugt am %1").param("%1", now).build()));
			return unauthorizedResponse;
			
		}
		
	}
	
	/**
	 * On Mac OS X the bytes are always read as Mac Roman. Elsewhere, a missing header, or one that
	 * Boolean.parseBoolean reads as true (case-insensitive "true"), selects Windows-1252. Any
	 * other value, such as "false" or "yes", selects UTF-8.
	 */
	private String decodeContent(byte[] content, String transferValue) {
		if(SystemUtil.isMac_OS_X()) {
			return TextFileUtil.fromByteArrayMacRoman(content);
		}
		
		//get encoding for win and others
		if(transferValue == null || Boolean.parseBoolean(transferValue)) {
			return TextFileUtil.fromByteArrayWindows1252(content);
			
		} else {
			return TextFileUtil.fromByteArrayUTF8(content);
		}
		
	}
	
	/**
	 * Expects "servlet:<number>:<body>". For "servlet:671:method:get:payload" the first colon
	 * after index 8 is at 11, so the number is 671 and stripMethodPrefix reduces the body to
	 * "payload". Only 669, 671 and 672 select a servlet. A non-numeric number yields an HTML table
	 * with an incompatibility message. A ServerAccessException is shown to the user and returned
	 * as an error response. Any other number throws IllegalStateException out of this method.
	 */
	@SneakyThrows
	private HTTPResponse handleTransit(String content) {
		
		String servletNameIndicator = "servlet:";
		if(!content.startsWith(servletNameIndicator)) {
			return errorResponse("Content doesn't contain any Servlet-Specification!");
		}
		
		int startIndexOfMethodName = servletNameIndicator.length();
		// The search starts after the prefix, so it finds the colon that ends the number and not
		// the one inside "servlet:".
		int indexOfContentSeparator = content.indexOf(':', startIndexOfMethodName);
		
		if(indexOfContentSeparator == -1) {
			return errorResponse("Could not find servletName in " + content);
		}
		
		try {
			String servletContent = content.substring(indexOfContentSeparator + 1);
			int servletNumber = Integer.parseInt(content.substring(servletNameIndicator.length(), indexOfContentSeparator));
			
	        servletContent = stripMethodPrefix(servletContent);
			
			HTTPContent httpContent;
			switch(servletNumber) {
				case 669:
					EdgarLegacyPlainServlet plainServlet = ServletAccess.get(EdgarLegacyPlainServlet.class);
					httpContent = plainServlet.executeServlet(servletContent);
					break;
				case 671:
					EdgarGetValuesServlet getServlet = ServletAccess.get(EdgarGetValuesServlet.class);
					httpContent = getServlet.executeServlet(servletContent);
					break;
				case 672:
					EdgarSubmitBookingsServlet submitServlet = ServletAccess.get(EdgarSubmitBookingsServlet.class);
					httpContent = submitServlet.executeServlet(servletContent);
					break;
				default:
					throw new IllegalStateException("snh: Unknown Excel Servlet.");
				
			}
			
			return toHTTPResponse(httpContent);
			
		} catch(NumberFormatException e) {
			
			UIText msg = UIText.textDE("Die Anfrage kann nicht ausgeführt werden! Das verwendete Acmesoft.Excel-Add-In ist nicht kompatibel mit %1.").param("%1", UIText.GLOBAL(VersionService.getSoftwareVersion().getReleaseLabel())).build();
			ExcelHTMLContent excelContent = new ExcelHTMLContent(null);
			excelContent.addTableData(DisplayDataFormatContextManager.toDisplayString(msg));
			return toHTTPResponse(HTTPContent.createTextHTMLContent(excelContent.createHTMLText()));
		} catch(ServerAccessException e) {
			// The error is shown in a dialog with no parent component, and its message is also
			// returned to the caller as an error response.
			ServerAccessUIUtil.showErrorMessage(null, e);
			return errorResponse(e.getMessage());
		}
		
	}
	
	/**
	 * The servlets used internally by the Excel-Plugin use a special protocol, which contain a method name and a method
	 * body. This method simply strips the actual method body from the http post body.
	 */
    private String stripMethodPrefix(String content) {

        // For "method:get:body" the colon after "method:" is found and "body" is returned. If
        // there is no second colon, indexOf gives -1, substring(0) applies and the content comes
        // back unchanged. Text without the prefix also passes through unchanged.
        String retVal = content;

	    if (content.startsWith("method:")) {
	        retVal = content.substring(content.indexOf(':', "method:".length()) + 1);
	    }
        return retVal;
	}
	
	@NotNull
	private HTTPResponse toHTTPResponse(@NotNull HTTPContent httpContent) {
		// Always 200 OK; the content type and bytes are taken from the servlet's HTTPContent.
		HTTPResponse httpResponse = new HTTPResponse("200 OK");
		httpResponse.setContentType(httpContent.getHTTPContentType());
		httpResponse.setContent(httpContent.getHTTPContent());
		
		return httpResponse;
	}
	
	private HTTPResponse errorResponse(String message) {
		// The message is wrapped in a RuntimeException and SarahResponse builds the response from
		// it, so every error path in this class shares one response format.
		return new SarahResponse(new RuntimeException(message)).createHTTPResponse();
	}
	
	private static SarahAccessBridge getAccessBridge() {
		// The singleton lookup runs inside AccessController.doPrivileged, so permission checks
		// during it use this class's protection domain rather than those of its callers on the
		// stack.
		return AccessController.doPrivileged(new PrivilegedAction<SarahAccessBridge>() {
			
			@Override
			public SarahAccessBridge run() {
				return SarahAccessBridge.getInstance();
			}
			
		});
	}
	
	private static File getConfigFile() {
		// Holds the version line and the port written by writeConfigFile; preLogoff deletes it.
		return new File(System.getProperty("user.home"), "Acmesoft/Excel-Add-In/edgar.config");
	}
	
	private static File getPostTextFile() {
		// Read and then deleted by createHTTPResponse when a transit request on Mac OS X arrives
		// with an empty body.
		return new File(System.getProperty("user.home"), "Acmesoft/Excel-Add-In/edgar.posttext");
	}
	
	/**
	 * Gives ServerSocketEntrance the port range, a retry count of 20 and a new task for each
	 * accepted socket.
	 */
	public static class Factory implements ServerSocketTaskFactory {
		
		@Override
		public int getMinPort() {
			return MIN_PORT;
		}
		
		@Override
		public int getMaxPort() {
			return MAX_PORT;
		}
		
		@Override
		public int getMaxRetries() {
			return 20;
		}
		
		@Override
		public Runnable getTask(Socket socket) {
			return new ExcelSocketTask(socket);
		}
		
	}
	
	/**
	 * Ties the socket server to the login session: it starts in postLogin and closes in preLogoff,
	 * and in between the listener is registered for frame events so that frame activation can
	 * rewrite the config file.
	 */
	public static class ConnectionListener implements SarahConnectionListener, ApplicationFrameListener {
		
		/**
		 * Null before postLogin and after a failed start; frameActivated and preLogoff check it
		 * before use.
		 */
		private ServerSocketEntrance serverEntrance;
		
		@Override
		public void postLogin() {
			// Registers for frame events before the server starts; if start fails, the field is
			// reset to null, so frameActivated writes no file.
			UIController.getInstance().addApplicationFrameListener(this);
			
			serverEntrance = new ServerSocketEntrance(new Factory());
			
			if(serverEntrance.start()) {
				writeConfigFile(serverEntrance.getPort());
			} else {
				serverEntrance = null;
			}
			
		}
		
		@Override
		public void frameActivated(UIContainer activeFrame) {
			if(serverEntrance != null) {
	        	// Rewrites the config file with this listener's port each time a frame is
	        	// activated, which also recreates the file if it was deleted in the meantime.
	        	writeConfigFile(serverEntrance.getPort());
	        }
		}
		
		@Override
		public void frameDeactivated(UIContainer oldFrame) {
			
			
		}
		
		@Override
		public void preLogoff() {
			
			// Frame events are stopped first, so frameActivated cannot write the file again after
			// it is deleted below.
			UIController.getInstance().removeApplicationFrameListener(this);
			
            if (serverEntrance != null) {
                serverEntrance.close();
            }
            
            File configFile = getConfigFile();
            if (configFile.exists()) {
            	configFile.delete();
            }
		}
		
        private void writeConfigFile(int port) {
        	
        	// Deletes any previous file, creates missing parent directories, then writes two lines
        	// in the local system encoding: "version=1" and the port, for example 20345. An
        	// IOException is only logged.
        	File configFile = getConfigFile();
        	if(configFile.exists()) {
        		configFile.delete();
        	}
        	
        	try {
				FileSupport.createDirectoryWithParentStructure(configFile.getParentFile());
				
				BufferedWriter writer = EncodingUtil.createFileWriterLocalSystem(configFile);
				String newLine = EncodingUtil.getLineSeparator();
				
				writer.write("version=1" + newLine);
				writer.write(port + newLine);
				
				writer.close();
				
			} catch(IOException e1) {
				Logger.fatal(e1);
			}
			
        	// Also removes the file when the JVM exits normally, which covers exits that never
        	// reach preLogoff.
        	configFile.deleteOnExit();
        }
		
	}
	
}
