package com.calnolio.sarah.server.start;

import com.calnolio.sarah.server.web.FileShareManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The download of the files shared by the FileShareManager: a GET of /fileshare/KEY answers with
 * the file shared under the key; an unknown key or a file gone is answered with 404.
 */
public final class FileShareServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = request.getPathInfo();
		File file = path == null ? null : FileShareManager.getInstance().getSharedFile(path.substring(1));
		if (file == null || !file.isFile()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName().replace("\"", "") + "\"");
		response.setContentLengthLong(file.length());
		Files.copy(file.toPath(), response.getOutputStream());
	}
}
