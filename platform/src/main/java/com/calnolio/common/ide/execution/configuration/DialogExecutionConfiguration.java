package com.calnolio.common.ide.execution.configuration;

import com.calnolio.common.ide.io.IDEFileHeader;

import org.jetbrains.annotations.NotNull;

/**
 * How an IDE program is run in a dialog of the client: with the header of its program file,
 * which says what the program is and needs.
 */
public class DialogExecutionConfiguration {

	@NotNull
	private final IDEFileHeader fileHeader;

	public DialogExecutionConfiguration(@NotNull IDEFileHeader fileHeader) {
		this.fileHeader = fileHeader;
	}

	@NotNull
	public IDEFileHeader getFileHeader() {
		return fileHeader;
	}
}
