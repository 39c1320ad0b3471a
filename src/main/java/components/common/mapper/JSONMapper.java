/*
 * Static JSON helpers built around one shared ObjectMapper that is created on first use and reads
 * both Jackson and JAXB annotations. Text is always turned into or read from UTF-8 bytes, so
 * string and stream paths go through the same stream code. The file helpers open and close their
 * own files. Streams passed in by callers stay open because auto-close is disabled on the mapper's
 * factory.
 */
package components.common.mapper;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.introspect.AnnotationIntrospectorPair;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Abstract with only static members, so it serves as a namespace and is never instantiated.
 */
public abstract class JSONMapper {

    /**
     * Must be reached only through getMapper, whose lock guards the lazy creation.
     */
    private static ObjectMapper mapper = null;

    /**
     * Lazily built on first use, once, before any caller gets it.
     */
    private static synchronized ObjectMapper getMapper() {
        if (mapper == null) {
            mapper = new ObjectMapper();
            // streams are closed by the callers, not by the mapper
            mapper.getFactory().disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            mapper.getFactory().disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
            // Jackson's introspector is primary and JAXB's secondary, so where both kinds of
            // annotation apply the Jackson one wins, and JAXB-only annotations are still honoured.
            JacksonAnnotationIntrospector jai = new JacksonAnnotationIntrospector();
            JaxbAnnotationIntrospector jbi = new JaxbAnnotationIntrospector(mapper.getTypeFactory());
            AnnotationIntrospectorPair pair = new AnnotationIntrospectorPair( jai, jbi );
            mapper.setAnnotationIntrospector(pair);
        }
        return mapper;
    }

    public static String toJSON(Object content) throws JSONStreamException, IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        toJSONStream(content, bos);
        // Jackson writes UTF-8, and the fromJSON methods hand it UTF-8 too.
        return bos.toString(StandardCharsets.UTF_8);
    }

    public static void toJSONFile(Object content, String filename) throws JSONStreamException, IOException {
        // FileOutputStream replaces any existing content of the file.
        OutputStream os = new FileOutputStream(filename);
        toJSONStream(content, os);
        os.close();
    }

    public static void toJSONFileBuffered(Object content, String filename) throws JSONStreamException, IOException {
        // Uses a 16 KiB buffer. The flush before close pushes any still-buffered bytes to the
        // file.
        OutputStream os = new BufferedOutputStream(new FileOutputStream(filename), 16 * 1024);
        toJSONStream(content, os);
        os.flush();
        os.close();
    }

    public static void toJSONStream(Object content, OutputStream os) throws JSONStreamException, IOException {
        getMapper().writeValue(os, content);
    }

    public static void toJSONStreamBuffered(Object content, OutputStream os)
            throws JSONStreamException, IOException {
        // Buffers writes to the caller's stream in 16 KiB blocks. The caller's stream is not
        // closed here.
        BufferedOutputStream bos = new BufferedOutputStream(os, 16 * 1024);
        getMapper().writeValue(bos, content);
    }

    public static <T> T fromJSON(String json, Class<T> valueType) throws JSONStreamException, IOException {
        return fromJSONStream(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), valueType);
    }

    public static <T> T fromJSONFile(String filename, Class<T> valueType) throws JSONStreamException, IOException {
        InputStream is = new BufferedInputStream(new FileInputStream(filename));
        T result = fromJSONStream(is, valueType);
        is.close();
        return result;
    }

    public static <T> T fromJSONStream(InputStream is, Class<T> valueType)
            throws JSONStreamException, IOException {
        return getMapper().readValue(is, valueType);
    }

    /**
     * Reads the JSON into the existing object instead of building a new one, so properties missing
     * from the input keep their current values.
     */
    public static <T> T fromJSONStream(InputStream is, T valueToUpdate)
            throws JSONStreamException, IOException {
        ObjectReader updater = getMapper().readerForUpdating(valueToUpdate);
        return updater.readValue(is);
    }

    public static <T> List<T> arrayFromJSON(String json, Class<T> valueType) throws JSONStreamException, IOException {
        return arrayFromJSONStream(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), valueType);
    }

    public static <T> List<T> arrayFromJSONStream(InputStream is, Class<T> valueType)
            throws JSONStreamException, IOException {
        ObjectMapper mapper = getMapper();
        // Builds the type ArrayList<valueType>, so elements come back as valueType instances
        // rather than generic maps.
        return mapper.readValue(is, mapper.getTypeFactory().constructCollectionType(ArrayList.class, valueType));
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJSON(String json, Class<?> collectionType, Class<?> valueType)
            throws JSONStreamException, IOException {
        return (T) fromJSONStream(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), collectionType, valueType);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJSONStream(InputStream is, Class<?> collectionType, Class<?> valueType)
            throws JSONStreamException, IOException {
        ObjectMapper mapper = getMapper();
        // With collectionType HashSet and valueType String, this builds HashSet<String>. The cast
        // to T is unchecked, so a caller picking a mismatched T only fails later, at the point of
        // use.
        return (T) mapper.readValue(is,
                mapper.getTypeFactory().constructParametrizedType(collectionType, collectionType, valueType));
    }

    /**
     * Reads a flat JSON object from raw bytes into a String-to-String map. Unlike the other
     * methods, it declares Jackson's own exceptions rather than JSONStreamException.
     */
    public static Map<String, String> getOAuthResult(byte[] byteBuffer) throws JsonParseException, JsonMappingException, IOException {
        ObjectMapper mapper = getMapper();
        return mapper.readValue(byteBuffer, mapper.constructType(mapper.getTypeFactory().constructParametricType(Map.class,
                new Class<?>[]{String.class, String.class})));
    }
}
