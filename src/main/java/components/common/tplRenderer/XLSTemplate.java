/*
 * Fills a copy of a template workbook in place. open copies templateFile to the target path, loads
 * that copy, selects the sheet named tplSheetName and calls loadTemplate. Each renderTemplate call
 * passes that sheet and an index to parseTemplate, and close writes the workbook back over the
 * copy, so the calls must run as open, then renderTemplate, then close.
 */
package components.common.tplRenderer;

import components.base.utils.FileUtils;
import components.common.templates.XLSTemplateParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.stream.XMLStreamException;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/* ********************************************************************* *
 * XLS Template
 * ********************************************************************* */
@XmlRootElement (name = "xlsTemplate")
public class XLSTemplate extends XLSTemplateParser {

	// whole book
	@XmlTransient
	public  Workbook workbook;
	@XmlTransient
	public  XSSFSheet sheet;
	
	@XmlTransient
	private File file;
	
	// Edits go only to the copy at fileName, and close later overwrites that same file.
	public void open(String fileName) throws IOException, Exception {

		FileUtils.copy(templateFile, fileName, false);
		
		file = new File(fileName);
		// The stream is closed right after loading because the workbook stays in memory while
		// close rewrites the same file.
		try (FileInputStream in = new FileInputStream(file)) {
			workbook = WorkbookFactory.create(in);
		}
		sheet = (XSSFSheet) workbook.getSheet(tplSheetName);
		loadTemplate();
	}
	
	/* ********************************************************************* *
	 * Public methods
	 * ********************************************************************* */
	public static XLSTemplate loadDefinition(String fileName) throws XMLStreamException, IOException {
		return loadDefinition(fileName, XLSTemplate.class);
	}	
	
	public void renderTemplate(int index) {
		parseTemplate(sheet, index);
	}	
	
	public void close() throws IOException {

		// Overwrites the copied file with the edited workbook; the workbook object itself is not
		// closed.
		OutputStream outStream = new FileOutputStream(file);
		workbook.write(outStream);
		
		outStream.close();		
	}
			
}
