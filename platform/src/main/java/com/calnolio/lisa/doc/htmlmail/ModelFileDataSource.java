package com.calnolio.lisa.doc.htmlmail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.function.Function;

import javax.activation.DataSource;

import com.calnolio.base.io.bytes.RByteTunnel;

import org.jetbrains.annotations.NotNull;

/**
 * A model file as the data of a mail part (read only).
 */
public class ModelFileDataSource implements DataSource {

	private final Function<String, RByteTunnel> fileReader;
	private final String modelFileName;

	/**
	 * @param fileReader reads a model file by its name
	 */
	public ModelFileDataSource(@NotNull Function<String, RByteTunnel> fileReader, @NotNull String modelFileName) {
		this.fileReader = fileReader;
		this.modelFileName = modelFileName;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		try (RByteTunnel tunnel = fileReader.apply(modelFileName)) {
			return new ByteArrayInputStream(tunnel.readRemaining());
		}
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new IOException("a model file can't be written through a mail part: " + modelFileName);
	}

	@Override
	public String getContentType() {
		String type = URLConnection.guessContentTypeFromName(modelFileName);
		return type != null ? type : "application/octet-stream";
	}

	@Override
	public String getName() {
		return modelFileName;
	}
}
