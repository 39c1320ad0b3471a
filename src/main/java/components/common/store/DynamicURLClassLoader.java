package components.common.store;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * URLClassLoader whose addURL is public, so driver jars can be added at runtime.
 */
public class DynamicURLClassLoader extends URLClassLoader {
    // Makes "addURL" public so jars can be added at runtime.
    // Pass it the system class loader as its parent, like this:
    // new DynamicURLClassLoader(ClassLoader.getSystemClassLoader());
    public DynamicURLClassLoader(ClassLoader parent) {
        super(new URL[0], parent);
    }

    @Override
    public void addURL(URL url) {
        super.addURL(url);
    }
}
