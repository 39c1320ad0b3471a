/*
 * Declares a renderer that writes fields as lines to a file or stream and reads such lines back.
 * It keeps a current line number and flags for writing a header, for whether the header was
 * written and for auto-sizing columns. Output goes through opening, rendering a header, lines or
 * template rows, and closing; input through opening, reading the header and lines, resetting and
 * closing.
 */
package components.common.tplRenderer;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file format that fields are rendered into line by line and read back from.
 */
public interface IORenderer {

	int getLine();

	void setLine(int line);

	boolean isOutputHeader();

	void setOutputHeader(boolean outputHeader);

	boolean isHeaderRendered();

	void setHeaderRendered(boolean headerRendered);

	boolean isAutoSizeColumns();

	void setAutoSizeColumns(boolean autoSizeColumns);

	void loadTemplateBody(String body) throws Exception;

	void renderTemplate(int row) throws Exception;

	void renderHeader() throws Exception;

	void renderLine() throws Exception;

	void renderLine(String value) throws Exception;

	void openOut(String fileName) throws Exception;

	void openOut(OutputStream outStream) throws Exception;

	void closeOut() throws Exception;

	void openIn(String fileName) throws Exception;

	void openIn(InputStream inStream) throws Exception;

	void closeIn() throws Exception;

	void resetIn() throws Exception;

	boolean readHeader() throws Exception;

	boolean readLine() throws Exception;
}
