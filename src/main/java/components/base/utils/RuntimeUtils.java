package components.base.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Facts about the running Java and the database drivers loaded into it.
 */
public class RuntimeUtils {
	private static RuntimeUtils instance;

	/**
	 * Class file version the runtime supports, e.g. "61.0" for Java 17.
	 */
	public String javaMajorVersion = System.getProperty("java.class.version");
	public String javaVendor = System.getProperty("java.vendor");
	public Map<String, String> dbDriverPackages = new LinkedHashMap<String, String>();

	/**
	 * Lazy and synchronized, so every thread gets the same instance.
	 */
	public static synchronized RuntimeUtils getInstance() {
		if (instance == null)
			instance = new RuntimeUtils();
		return instance;
	}

	public boolean isUnix() {
		String os = System.getProperty("os.name").toLowerCase();
		// Matched against the lower-cased os.name, e.g. "linux" through "nux", "mac os x" through
		// "mac".
		return os.contains("nix") || os.contains("nux") || os.contains("aix") || os.contains("mac");
	}

	/**
	 * A name added again keeps its place in the order and takes the new version.
	 */
	public synchronized void addDBDriverPackage(String name, String version) {
		dbDriverPackages.put(name, version);
	}
}
