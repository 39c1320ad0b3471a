package components.base.mapper;

import components.base.utils.BeanUtils;

import java.beans.Introspector;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.stream.StreamSource;

/**
 * Static helpers that write objects as XML and read them back with JAXB. A class without its own
 * XmlRootElement is written under its simple name with a lower case first letter.
 */
public class XMLMapper {
	/**
	 * JAXBContext is thread safe and costly to build, so one is kept per class.
	 */
	private static final Map<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<Class<?>, JAXBContext>();

	private static JAXBContext getContext(Class<?> cls) throws JAXBException {
		JAXBContext context = contexts.get(cls);
		// Two threads may both build a context for a new class. The later put wins, and either
		// context serves equally.
		if (context == null) {
			context = JAXBContext.newInstance(cls);
			contexts.put(cls, context);
		}
		return context;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static String toXML(Object content) throws XMLStreamException {
		try {
			Class<?> cls = content.getClass();
			// Marshallers are not thread safe, so each call creates its own.
			Marshaller marshaller = getContext(cls).createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			Object element = content;
			// JAXB won't marshal a bare object without XmlRootElement. Introspector.decapitalize
			// gives e.g. SystemConfig → systemConfig, but URLConfig stays URLConfig.
			if (!cls.isAnnotationPresent(XmlRootElement.class))
				element = new JAXBElement(new QName(Introspector.decapitalize(cls.getSimpleName())), cls, content);
			StringWriter writer = new StringWriter();
			marshaller.marshal(element, writer);
			return writer.toString();
		} catch (JAXBException e) {
			throw new XMLStreamException(e);
		}
	}

	public static <T> T fromXML(byte[] xml, Class<T> cls) throws XMLStreamException {
		try {
			// Unmarshalling to a declared type ignores the root element's name, so a file reads
			// back under either naming.
			return getContext(cls).createUnmarshaller().unmarshal(new StreamSource(new ByteArrayInputStream(xml)), cls).getValue();
		} catch (JAXBException e) {
			throw new XMLStreamException(e);
		}
	}

	public static <T> T fromXMLFile(String path, Class<T> cls) throws XMLStreamException, IOException {
		return fromXML(Files.readAllBytes(Paths.get(path)), cls);
	}

	/**
	 * Writes the XML as UTF-8, replacing the file.
	 */
	public static void toXMLFile(Object content, String path) throws XMLStreamException, IOException {
		Files.write(Paths.get(path), toXML(content).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads the file and copies every field of what it holds into target, so fields the file
	 * lacks take the values a new object has.
	 */
	public static void updateFromXMLFile(String path, Object target) throws XMLStreamException, IOException {
		// Read as a new instance of target's class, so that class needs a no-argument constructor.
		Object loaded = fromXMLFile(path, target.getClass());
		try {
			BeanUtils.copyObject(loaded, target);
		} catch (IllegalAccessException | NoSuchFieldException e) {
			throw new XMLStreamException(e);
		}
	}
}
