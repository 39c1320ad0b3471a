/*
 * Wrappers over java.nio.file that check and copy files given as path strings.
 */
package components.base.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileUtils {

	public static boolean exists(String path) {
		// False also when existence can't be determined, such as for lack of permission.
		return Files.exists(Paths.get(path));
	}

	/**
	 * Without overwrite an existing target makes this throw FileAlreadyExistsException.
	 */
	public static void copy(String from, String to, boolean overwrite) throws IOException {
		if (overwrite)
			Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
		else
			Files.copy(Paths.get(from), Paths.get(to));
	}
}
