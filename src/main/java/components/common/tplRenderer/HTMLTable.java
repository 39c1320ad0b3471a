/*
 * Writes field values as an HTML table, either to a file or, when stringWriter is set before open,
 * into memory that getString reads back. Calls run open, renderTableStart, renderTableHeader once,
 * renderTableLine once per row, renderTableEnd, then close; every write ends with linefeed then
 * newline. Cell text comes from each field in fieldList, and the style strings go into style
 * attributes as given. The row counter picks alternating cell styles and is not reset by open or
 * close.
 */
package components.common.tplRenderer;

import components.common.templates.FieldRenderer;
import components.common.templates.RenderField;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
@XmlType(propOrder = {"newline", "linefeed", "encoding", "tableStyle", "trStyle", "thStyle", "tdStyle", "tdStyleOdd"})
public class HTMLTable extends FieldRenderer {

	private FileOutputStream outStream;
	private Writer writer;
	private boolean headerRendered = false;
	private boolean stringWriter = false;
	
	private char newline='\n';
	private char linefeed='\r';
	private String encoding = "UTF-8";
	
	private String tableStyle = "";
	private String trStyle = "";
	private String thStyle = "";
	private String tdStyle = "";
	private String tdStyleOdd = "";

	// Rows rendered so far; the renderTableLine methods increment it before choosing the cell
	// style.
	private int row = 0;
	
	
	@XmlTransient
	public synchronized boolean isHeaderRendered() {
		return headerRendered;
	}

	public synchronized void setHeaderRendered(boolean headerRendered) {
		this.headerRendered = headerRendered;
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

	public synchronized String getEncoding() {
		return encoding;
	}

	public synchronized void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public synchronized String getTableStyle() {
		return tableStyle;
	}

	public synchronized void setTableStyle(String tableStyle) {
		this.tableStyle = tableStyle;
	}

	public synchronized String getTrStyle() {
		return trStyle;
	}

	public synchronized void setTrStyle(String trStyle) {
		this.trStyle = trStyle;
	}

	public synchronized String getThStyle() {
		return thStyle;
	}

	public synchronized void setThStyle(String thStyle) {
		this.thStyle = thStyle;
	}

	public synchronized String getTdStyle() {
		return tdStyle;
	}

	public synchronized void setTdStyle(String tdStyle) {
		this.tdStyle = tdStyle;
	}

	public synchronized String getTdStyleOdd() {
		return tdStyleOdd;
	}

	public synchronized void setTdStyleOdd(String tdStyleOdd) {
		this.tdStyleOdd = tdStyleOdd;
	}
	
	
	@XmlTransient
	public synchronized int getRow() {
		return row;
	}


	public synchronized void setRow(int row) {
		this.row = row;
	}

	@XmlTransient
	public synchronized boolean isStringWriter() {
		return stringWriter;
	}

	public synchronized void setStringWriter(boolean stringWriter) {
		this.stringWriter = stringWriter;
	}


	// The HTML is kept in memory only when stringWriter was set before open; otherwise the result
	// is empty text.
	public String getString() {
		if (stringWriter) {
			// StringWriter.toString returns everything written so far, and it still works after
			// close because closing a StringWriter has no effect.
			return writer.toString();
		} else {
			return "";
		}
	}

	public void renderTableStart(String tableStyle) throws IOException {
		
		// The configured tableStyle comes first and the argument is appended, so "width:100%;"
		// plus "border:0;" gives style="width:100%;border:0;".
		String line = "<table style=\""+this.tableStyle+tableStyle+"\" >";
		writer.write(line);
		writer.write(linefeed);
		writer.write(newline);
		
	}

	public void renderTableEnd() throws IOException {
		
		String line = "</table>";
		writer.write(line);
		writer.write(linefeed);
		writer.write(newline);
		
	}
	
	public void renderLine(String line) throws IOException {
					
		writer.write(line);
		writer.write(linefeed);
		writer.write(newline);
	
	}
	
	public void renderTableLine() throws IOException {
					
		String line = "<tr style=\""+trStyle+"\" >";
		// row goes up before the cells are built, so the first row is 1 and takes tdStyleOdd, the
		// second takes tdStyle, and so on.
		row++;
		
		for(RenderField field:fieldList) {
			String tdstyle = "";
			// Numeric fields are right aligned by adding to whichever cell style is chosen.
			if (field.isNumber()) {
				tdstyle = "text-align: right;";
			}
			if (row%2 == 0) {
				line += "<td nowrap style=\""+tdStyle+tdstyle+"\" >";				
			} else {
				line += "<td nowrap style=\""+tdStyleOdd+tdstyle+"\" >";								
			}
			line += field.render(); 
			line+="</td>";
		}
		
		line+="</tr>";
		
		writer.write(line);
		writer.write(linefeed);
		writer.write(newline);
	
	}
	
	public void renderTableLine(String color) throws IOException {
		
		// The color follows trStyle after a space, so trStyle "font-weight:bold;" with color "red"
		// gives style="font-weight:bold; color:red".
		String line = "<tr style=\""+trStyle+" color:"+ color +"\" >";
		row++;
		
		for(RenderField field:fieldList) {
			String tdstyle = "";
			if (field.isNumber()) {
				tdstyle = "text-align: right;";
			}
			if (row%2 == 0) {
				line += "<td nowrap style=\""+tdStyle+tdstyle+"\" >";				
			} else {
				line += "<td nowrap style=\""+tdStyleOdd+tdstyle+"\" >";								
			}
			line += field.render(); 
			line+="</td>";
		}
		
		line+="</tr>";
		
		writer.write(line);
		writer.write(linefeed);
		writer.write(newline);
	
	}
	
	
	public void renderTableHeader() throws IOException {
		
		// First remove all placeholders from header
		removePlaceHolders();
		
		// Header cells all share thStyle and show the field names, with no alternation or number
		// alignment.
		String line = "<tr style=\""+trStyle+"\" >";
		for(RenderField field:fieldList) {
			line+="<th nowrap style=\""+thStyle+"\" >";
			line+=field.getName(); 
			line+="</th>";
		}
		
		line+="</tr>";
		
		writer.write(line);
		writer.write(linefeed);
		writer.write(newline);
		
		headerRendered = true;
		
	}

	public void open(String filename) throws IOException {
	
		// Clear flags
		headerRendered = false;
		
		// stringWriter must be set before open; the filename is ignored in that case.
		if (stringWriter) {
			writer = new StringWriter();
		} else {
			// Create output streams
			outStream = new FileOutputStream(filename);
			writer = new OutputStreamWriter(outStream, encoding);
		}
	
	}

	public void close() throws IOException {
		
		// Clear flags
		headerRendered = false;
		
        // Close the writers
		writer.flush();
		writer.close();
		
		// Only the file form has an outStream to flush and close.
		if (!stringWriter) {
			outStream.flush();
			outStream.close();
		}
		
	}

	// Load template definition from a file
	public static HTMLTable loadDefinition(String filename) throws XMLStreamException, IOException {
		return loadDefinition(filename,HTMLTable.class);
	}

	
}
