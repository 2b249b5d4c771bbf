package com.calnolio.lisa.application.installation;

import java.io.File;

import ln.application.ApplicationPaths;

import org.jetbrains.annotations.NotNull;

/**
 * The paths of an installed application, including the directory it is installed in.
 */
public interface InstallationApplicationPathes extends ApplicationPaths {

	@NotNull
	File getInstallationDir();
}
