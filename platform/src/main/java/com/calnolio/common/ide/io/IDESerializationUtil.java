package com.calnolio.common.ide.io;

/*
 * Stand-in for the program runtime: the program file format (the compiled programs the runtime
 * executes) is not part of this build, so every read fails with IDEFileFormatException.
 */

import com.calnolio.lisa.license.legacy.LicenseException;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Reads programs from their program files.
 */
public final class IDESerializationUtil {

	private IDESerializationUtil() {
	}

	/** Reads the program, checking that it is licensed (stand-in, see the top of the file). */
	@NotNull
	public static IDEProgram readExecutable(@NotNull InputStream in) throws IDEFileFormatException, IOException, LicenseException {
		throw new IDEFileFormatException("Program files can't be read: the program runtime is not part of this build.");
	}

	/** Reads the program without the licence check, e.g. to look at its nodes (stand-in, see the top of the file). */
	@NotNull
	public static IDEProgram readExecutableWithoutLicenseChecking(@NotNull InputStream in) throws IDEFileFormatException, IOException {
		throw new IDEFileFormatException("Program files can't be read: the program runtime is not part of this build.");
	}
}
