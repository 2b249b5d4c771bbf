package com.calnolio.lisa.io.temporary;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

import com.calnolio.base.io.JdkIoBridge;
import com.calnolio.base.io.bytes.WByteTunnel;
import com.calnolio.file.FilePath;

import org.jetbrains.annotations.NotNull;

/**
 * A file in the temporary directory (see DefaultTempDirManager); it is deleted when the program
 * ends at the latest.
 */
public final class TempFile {

	private final FilePath filePath;

	TempFile(@NotNull FilePath filePath) {
		this.filePath = Objects.requireNonNull(filePath);
	}

	@NotNull
	public FilePath getFilePath() {
		return filePath;
	}

	/** Writes the file from its start (replacing what it held); the caller closes the tunnel. */
	@NotNull
	public WByteTunnel createWritableByteTunnel() throws IOException {
		return JdkIoBridge.asYdkWByteTunnel(new FileOutputStream(filePath.getPath()));
	}

	@Override
	public String toString() {
		return filePath.toString();
	}
}
