/*
 * Writes template output as text to a file or to a caller's stream. open creates an unbuffered
 * OutputStreamWriter in the current encoding; render writes the result of parseTemplate,
 * renderParsed writes getParsed, renderLine writes one line ending in linefeed then newline, and
 * close flushes and closes. Every render call needs open to have run first, since the writer is
 * created there.
 */
package components.common.tplRenderer;

import components.common.templates.TemplateParser;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
public class HTMLDoc extends TemplateParser {

	private FileOutputStream outStream;
	private OutputStreamWriter writer;
	
	private char newline='\n';
	private char linefeed='\r';
	private String encoding = "UTF-8";
	
	@XmlTransient
	public synchronized FileOutputStream getOutStream() {
		return outStream;
	}
	
	
	public synchronized void setOutStream(FileOutputStream outStream) {
		this.outStream = outStream;
	}
	

	@XmlTransient
	public synchronized OutputStreamWriter getWriter() {
		return writer;
	}

	public synchronized void setWriter(OutputStreamWriter writer) {
		this.writer = writer;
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

	public void renderLine(String line) throws IOException {
			
		writer.write(line);
		writer.write(linefeed);
		writer.write(newline);
	
	}
			
	public void render() throws IOException {
			
		writer.write(parseTemplate());
	
	}

	public void renderParsed() throws IOException {
			
		writer.write(getParsed());
	
	}

	public void open(String filename) throws IOException {
	
		// Create output streams
    	outStream = new FileOutputStream(filename);
		writer = new OutputStreamWriter(outStream, encoding);
	
	}

	public void open(OutputStream outStream) throws IOException {

		// Create output streams
		writer = new OutputStreamWriter(outStream, encoding);
	
	}

	public void close() throws IOException {
		
        // Close the writers
		writer.flush();
		writer.close();
		
		// outStream is set only by open(String).
		if (outStream!=null) {
			outStream.flush();
			outStream.close();
		}
		
	}

	// Load template definition from a file
	public static HTMLDoc loadDefinition(String filename) throws XMLStreamException, IOException {
		// Builds the object from a definition file through the inherited loadDefinition.
		return loadDefinition(filename,HTMLDoc.class);
	}

	
}
