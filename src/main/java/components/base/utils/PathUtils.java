package components.base.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

public class PathUtils {

	/**
	 * Creates the directory with all missing parents; an existing one is left as it is.
	 */
	public static void createDirectory(String path) throws IOException {
		// Throws FileAlreadyExistsException when a file that is not a directory has the path.
		Files.createDirectories(Paths.get(path));
	}

	/**
	 * Deletes a file or directory; recursive also deletes a directory's content, without it only
	 * an empty directory can go. A missing path is no error.
	 */
	public static void delete(String path, boolean recursive) throws IOException {
		Path root = Paths.get(path);
		if (!Files.exists(root))
			return;
		if (!recursive) {
			Files.delete(root);
			return;
		}
		try (Stream<Path> paths = Files.walk(root)) {
			// Reverse order puts each child before its parent, e.g. a/b/c.txt, a/b, a. Each
			// directory is therefore empty when deleted.
			for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
				Files.delete(p);
		}
	}
}
