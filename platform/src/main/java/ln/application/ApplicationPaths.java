package ln.application;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * The directories the running application works in.
 */
public interface ApplicationPaths {

	/** For temporary files; it exists. */
	@NotNull
	File getTempDir();
}
