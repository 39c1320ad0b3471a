package components.base.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

/**
 * Reflective access to the fields and methods of any object. Fields are found by name in the
 * object's class and all its superclasses, whatever their visibility.
 */
public class BeanUtils {

	public static Field getField(Object bean, String name) throws NoSuchFieldException {
		// Walks up from the runtime class, so a subclass field hides a superclass field of the
		// same name.
		for (Class<?> clazz = bean.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
			try {
				return clazz.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(bean.getClass().getName() + "." + name);
	}

	public static Object getProperty(Object bean, Field field) throws IllegalAccessException {
		// Opens private fields. For a class in a module not opened to this one it throws
		// InaccessibleObjectException.
		field.setAccessible(true);
		return field.get(bean);
	}

	public static Object getProperty(Object bean, String name) throws IllegalAccessException, NoSuchFieldException {
		return getProperty(bean, getField(bean, name));
	}

	public static void setProperty(Object bean, Field field, Object value) throws IllegalAccessException {
		field.setAccessible(true);
		// Primitive fields unbox the value. Null or a wrong type throws IllegalArgumentException.
		field.set(bean, value);
	}

	public static void setProperty(Object bean, String name, Object value) throws IllegalAccessException, NoSuchFieldException {
		setProperty(bean, getField(bean, name), value);
	}

	/**
	 * Calls the public method without parameters of that name and returns its result.
	 */
	public static Object getMethodValue(Object bean, String name)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// getMethod finds public methods only, inherited ones included.
		return bean.getClass().getMethod(name).invoke(bean);
	}

	public static Object getMethodValue(Object bean, String name, Class<?>[] types, Object[] values)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return bean.getClass().getMethod(name, types).invoke(bean, values);
	}

	/**
	 * Copies every field of source that is neither static nor final into the field of the same
	 * name of target.
	 */
	public static void copyObject(Object source, Object target) throws IllegalAccessException, NoSuchFieldException {
		// Fields of every source superclass are copied; one missing in target throws
		// NoSuchFieldException.
		for (Class<?> clazz = source.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
			for (Field field : clazz.getDeclaredFields()) {
				// Static fields belong to the class and final ones can't be set. Synthetic ones,
				// such as an inner class's reference to its outer instance, are skipped. Transient
				// fields are copied.
				if ((field.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == 0 && !field.isSynthetic())
					setProperty(target, getField(target, field.getName()), getProperty(source, field));
			}
		}
	}
}
