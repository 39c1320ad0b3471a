package components.base.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/**
	 * Zips the content of directory, with entry names relative to it.
	 */
	public static void zipDir(String zipFile, String directory) throws IOException {
		// Parent and directory are the same, so entries have no folder prefix, e.g. sub/a.txt.
		zipDir(zipFile, directory, directory, new String[0]);
	}

	/**
	 * Zips the folder folderName below parentDirectory; the entry names start with folderName.
	 */
	public static void zipDir(String zipFile, String parentDirectory, String folderName) throws IOException {
		zipDir(zipFile, Paths.get(parentDirectory, folderName).toString(), parentDirectory, new String[0]);
	}

	/**
	 * Zips directory with entry names relative to parentDirectory, leaving out every file or
	 * folder whose name is in exclude.
	 */
	public static void zipDir(String zipFile, String directory, String parentDirectory, String[] exclude) throws IOException {
		Path parent = Paths.get(parentDirectory);
		// Each name is matched against every element of the path relative to parentDirectory,
		// folderName included, so it drops a file or a whole folder at any depth.
		List<String> excluded = exclude == null ? Arrays.asList() : Arrays.asList(exclude);
		// The zip file is created or replaced.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(Paths.get(zipFile)));
				Stream<Path> paths = Files.walk(Paths.get(directory))) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				// Only regular files get entries, so empty folders are not kept.
				if (!Files.isRegularFile(path) || isExcluded(parent.relativize(path), excluded))
					continue;
				// Zip entry names use '/' on every platform.
				zip.putNextEntry(new ZipEntry(parent.relativize(path).toString().replace('\\', '/')));
				Files.copy(path, zip);
				zip.closeEntry();
			}
		}
	}

	private static boolean isExcluded(Path relative, List<String> excluded) {
		for (Path part : relative)
			if (excluded.contains(part.toString()))
				return true;
		return false;
	}
}
