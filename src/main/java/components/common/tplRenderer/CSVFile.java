/*
 * Reads and writes separator-delimited text rows for the template components. Reading runs openIn,
 * then readHeader to build the ordered fieldMap from the first line, then readLine once per row to
 * fill fieldMap values and matching fields, then closeIn; resetIn goes back to the first line.
 * Writing runs openOut, which writes the header line when outputHeader is set, then renderLine
 * once per row from fieldList, then closeOut. The line counter, reader and writer are instance
 * fields, so one object serves one input and one output at a time.
 */
package components.common.tplRenderer;

import components.base.utils.StringUtils;
import components.common.templates.FieldReader;
import components.common.templates.RenderField;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
public class CSVFile extends FieldReader implements IORenderer {

	/**
	 * Separator joins fields on output and splits lines on input; replacement is passed along with
	 * it to each field's render.
	 */
	private String separator = ";";
	private String replacement = ",";
	private char newline = '\n';
	private char linefeed = '\r';
	
	// Define some flags
	private boolean outputHeader = true;
	private boolean headerRendered = false;
	private boolean autoSizeColumns = true;

	/**
	 * Encoding is read only when a reader or writer is created, so it must be set before openIn,
	 * openOut or resetIn to take effect.
	 */
	private String encoding = "Cp1252";
	
	/**
	 * Count of lines read since the last openIn or resetIn, header included.
	 */
	private int line = 0;

	/**
	 * Characters of an input stream that resetIn can go back over.
	 */
	private static final int RESET_LIMIT = 1 << 20;

	/**
	 * The file the input was opened from, which resetIn opens again; null for a stream.
	 */
	private String inFile;
	
	@XmlTransient
	private FileOutputStream outStream;
	@XmlTransient
	private BufferedWriter writer;

	@XmlTransient
	public InputStreamReader inReader;
	@XmlTransient
	private OutputStreamWriter outWriter;	
	@XmlTransient
	public BufferedReader reader;

	
    /**
     * Shares the other object's reader, position, line count and fieldMap by reference, so reads
     * through either object advance the same input.
     */
    public void copyInput(CSVFile csv) {
    	reader = csv.reader;
    	inReader = csv.inReader;
    	inFile = csv.inFile;
    	line = csv.line;
    	fieldMap = csv.fieldMap;
    }
    
	@Override
	@XmlTransient
	public synchronized int getLine() {
		return line;
	}

	@Override
	public synchronized void setLine(int line) {
		this.line = line;
	}

	public synchronized String getSeparator() {
		return separator;
	}

	public synchronized void setSeparator(String separator) {
		this.separator = separator;
	}

	public synchronized char getNewline() {
		return newline;
	}

	public synchronized void setNewline(char newline) {
		this.newline = newline;
	}

	public synchronized char getLinefeed() {
		return linefeed;
	}

	public synchronized void setLinefeed(char linefeed) {
		this.linefeed = linefeed;
	}

	@Override
	public synchronized boolean isOutputHeader() {
		return outputHeader;
	}

	@Override
	public synchronized void setOutputHeader(boolean outputHeader) {
		this.outputHeader = outputHeader;
	}

	@Override
	@XmlTransient
	public synchronized boolean isHeaderRendered() {
		return headerRendered;
	}

	@Override
	public synchronized void setHeaderRendered(boolean headerRendered) {
		this.headerRendered = headerRendered;
	}

	@Override
	public synchronized boolean isAutoSizeColumns() {
		return autoSizeColumns;
	}

	@Override
	public synchronized void setAutoSizeColumns(boolean autoSizeColumns) {
		this.autoSizeColumns = autoSizeColumns;
	}

	public synchronized String getEncoding() {
		return encoding;
	}

	public synchronized void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public synchronized String getReplacement() {
		return replacement;
	}

	public synchronized void setReplacement(String replacement) {
		this.replacement = replacement;
	}

	public static CSVFile loadDefinition(String filename) throws XMLStreamException, Exception {
		return loadDefinition(filename,CSVFile.class);
	}
	
	@Override
	public void renderLine(String parsedLine) throws Exception {
		renderLine();
	}
		
	@Override
	public void renderLine() throws Exception {
		
		// Create a loop over all fields
		String line = "";
		// Each field is preceded by the separator and the first one is dropped below; with
		// separator ";" and fields rendering "a" and "b" the text goes from ";a;b" to "a;b", then
		// "\r\n" is added with the default linefeed and newline.
		for(RenderField field:fieldList) {
			line+=separator;
			line+=field.render(separator,replacement); 
		}
		if (line.startsWith(separator)) {
			line = line.substring(1);
		}
		
		// Write the output
		writer.write(line);
		writer.write(linefeed);
		writer.write(newline);
		
	}

	@Override
	public void renderHeader() throws Exception {
		
		// First remove all placeholders from header
		removePlaceHolders();
		
		// Create a loop over all fields
		String line = "";
		// Header cells are the field names in fieldList order, joined the same way as a data row.
		for(RenderField field:fieldList) {
			line+=separator;
			line+=field.getName(); 
		}
		if (line.startsWith(separator)) {
			line = line.substring(1);
		}
		
		// Write the output
		writer.write(line);
		writer.write(linefeed);
		writer.write(newline);
		
		// here we are done
		headerRendered = true;
		
	}
	
	@Override
	public void openOut(String filename) throws Exception {

		// Clear flags
		headerRendered = false;

		// Create output streams
    	outStream = new FileOutputStream(filename);
		outWriter = new OutputStreamWriter(outStream, encoding);
		writer = new BufferedWriter(outWriter);

		// Write the header first
		if (outputHeader) {
			// The header goes out as soon as the writer exists, so fieldList must be set up before
			// openOut.
			renderHeader();
		}
		
	}
	
	@Override
	public void openOut(OutputStream outStream) throws Exception {

		// Clear flags
		headerRendered = false;

		// Create output streams
		outWriter = new OutputStreamWriter(outStream, encoding);
		// outStream stays unset here; closing the writer in closeOut also closes the given stream
		// through the writer chain.
		writer = new BufferedWriter(outWriter);

		// Write the header first
		if (outputHeader) {
			renderHeader();
		}
		
	}
	

	@Override
	public void closeOut() throws Exception {

		// Clear flags
		headerRendered = false;

        // Close the writer
		writer.flush();
		writer.close();
				
	}

	// Method to display object
	@Override
	public String toString() {
		return "CSVFile ["+
		(separator != null ? "separator=" + separator + ", " : "")+
		"outputHeader=" + outputHeader + ", " + 
		(dateFormat != null ? "dateFormat=" + dateFormat + ", " : "")+
		(integerFormat != null ? "integerFormat=" +  integerFormat + ", " : "")+
		(decimalFormat != null ? "decimalFormat=" + decimalFormat + ", " : "")+
		(fieldList != null ? "fieldList=" + fieldList : "")+
		"]";
	}

	@Override
	public void openIn(String filename) throws Exception {
	    line = 0;
	    inFile = filename;
		// No mark is set for a file, since resetIn opens it again by name.
		inReader = new InputStreamReader(new FileInputStream(filename), encoding);
		reader = new BufferedReader(inReader);
	}

	@Override
	public void openIn(InputStream inStream) throws Exception {
	    line = 0;
	    inFile = null;
	    inReader = new InputStreamReader(inStream, encoding);
		reader = new BufferedReader(inReader);
		// The mark lets resetIn go back to the start of a stream; once more than RESET_LIMIT
		// (1,048,576) characters have been read, BufferedReader.reset throws an IOException.
		reader.mark(RESET_LIMIT);
	}

	@Override
	public void closeIn() throws IOException {
	    reader.close();
	    inReader.close();
	}

	@Override
	public void resetIn() throws IOException {
	    // Back to the start of the input: a file is opened again, a stream goes back to the mark
	    // set when it was opened.
	    if (inFile != null) {
	        // The old reader is closed before the file is opened again with the current encoding.
	        closeIn();
	        inReader = new InputStreamReader(new FileInputStream(inFile), encoding);
	        reader = new BufferedReader(inReader);
	    } else {
	        reader.reset();
	    }
	    line = 0;
	}

	@Override
	public boolean readHeader() throws IOException {
		String line = reader.readLine();
		// A missing or empty first line gives false and leaves fieldMap as it was.
		if (StringUtils.isNullOrEmpty(line)) {
			return false;
		} else {
			this.line++;
			String[] headers = line.split(Pattern.quote(separator));
			fieldMap = new LinkedHashMap<String,String>();
			for (String header:headers) {
				// Duplicate header names keep a single entry, so the map then has fewer keys than
				// columns and positions in readLine no longer line up with the header.
				fieldMap.put(header, "");
			}
		}
		return true;
	}

	@Override
	public boolean readLine() throws IOException, ParseException {
		String line = reader.readLine();
		// End of input and a blank line both return false, so reading stops at the first empty
		// line.
		if (StringUtils.isNullOrEmpty(line)) {
			return false;
		} else {
			this.line++;
			int i=0;
			// The appended dummy value keeps trailing empty fields from being dropped by split
			String[] values = (line+separator+"d").split(Pattern.quote(separator));
			// With header A;B;C, the row "1" becomes "1;d" and splits into ["1","d"], so A gets
			// "1" while B and C get "", because index 1 is the dummy.
			for (Map.Entry<String, String> entry:fieldMap.entrySet()) {
				// fieldMap gets every column's text; only columns whose name matches a field also
				// set that field's value.
				RenderField rf = getFieldByName(entry.getKey());
				// Values are matched to header columns by position; columns past the end of a
				// shorter row get empty text.
				String value = i < values.length - 1 ? values[i] : "";
				entry.setValue(value);
				if (rf != null) {
					rf.setValue(value);					
				}
				i++;
			}
		}
		return true;
	}

	@Override
	public void renderTemplate(int row) throws Exception {
		
	}

	@Override
	public void loadTemplateBody(String templateFile) throws IOException {
		
	}
	
}
