/*
 * Reads and writes one worksheet of an .xlsx workbook with Apache POI, one row per call, pairing
 * columns with the inherited field list. For writing, openOut creates a new workbook and a sheet
 * named from reportName and can write a header row. renderLine appends the fields' current values
 * as one row, reusing styles cached per colour and column. closeOut adds a filter and a frozen top
 * row, sizes the columns, writes the workbook and closes the stream. For reading, openIn loads the
 * first sheet, readHeader builds fieldMap from a row of names, and readLine copies each later row
 * into the matching fields; both directions share the row counter `line`.
 */
package components.common.tplRenderer;

import components.base.utils.RuntimeUtils;
import components.base.utils.StringUtils;
import components.common.templates.FieldReader;
import components.common.templates.RenderField;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.stream.XMLStreamException;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/* ********************************************************************* *
 * XLS file
 * ********************************************************************* */
@XmlRootElement (name = "csvFile")
public class XLSFile extends FieldReader implements IORenderer {
	
	// When true, openOut writes the header row at once.
	private boolean outputHeader = true;
	private boolean headerRendered = false;
	// Read by closeOut, which sizes every field column only when this is true.
	private boolean autoSizeColumns = true;
	
	// Zero-based index of the next row to create or read; renderHeader, renderLine, readHeader and
	// readLine each advance it by one, and resetIn sets it back to zero.
	private int line = 0;
	
	// whole book
	@XmlTransient
	public  Workbook workbook;
	@XmlTransient
	public  XSSFSheet sheet;
	@XmlTransient
	public CreationHelper createHelper;
	
	@XmlTransient
	private OutputStream outStream;
	
	// Style cache keyed first by font colour index, then by column index, so each colour and
	// column pair gets one CellStyle instead of one per cell.
	private Map<Short, Map<Integer, CellStyle>> cellStyles = new HashMap<Short, Map<Integer, CellStyle>>();
	// One Font per colour index, shared by the styles of every column in that colour.
	private Map<Short, Font> fonts = new HashMap<Short, Font>();
	
	/* ********************************************************************* *
	 * Public methods
	 * ********************************************************************* */
	public XLSFile() {
		super();
	}
	
	// Assigns the other instance's workbook, sheet, row position and fieldMap references, so both
	// objects then work on the same sheet and map; createHelper and the output stream are not
	// taken.
	public void copyInput(XLSFile xls) {
		workbook = xls.workbook;
		sheet = xls.sheet;
		line = xls.line;
		fieldMap = xls.fieldMap;
	}

	@Override
	public int getLine() {
		return line;
	}

	@Override
	public void setLine(int line) {
		this.line = line;
	}

	@Override
	public boolean isOutputHeader() {
		return outputHeader;
	}

	@Override
	public void setOutputHeader(boolean outputHeader) {
		this.outputHeader = outputHeader;
	}
	
	@Override
	public boolean isHeaderRendered() {
		return headerRendered;
	}

	@Override
	public void setHeaderRendered(boolean headerRendered) {
		this.headerRendered = headerRendered;
	}

	@Override
	public synchronized boolean isAutoSizeColumns() {
		return this.autoSizeColumns;
	}

	@Override
	public synchronized void setAutoSizeColumns(boolean autoSizeColumns) {
		this.autoSizeColumns = autoSizeColumns;
	}

	/* ********************************************************************* *
	 * Public / Static
	 * ********************************************************************* */
	public static XLSFile loadDefinition(String fileName) throws XMLStreamException, IOException {
		return loadDefinition(fileName, XLSFile.class);
	}

	@Override
	public void renderLine() throws IOException {
		// With black, a cell gets a style only when its field has a format.
		renderLine("BLACK");
	}

	@Override
	public void renderLine(String colorName) throws IOException {

		// Names are matched exactly and case-sensitively, and unknown names fall back to black;
		// colorName must not be null, because a switch on a String throws NullPointerException for
		// null.
		short colorIndex = HSSFColor.BLACK.index;
		switch (colorName) {
		case "BLUE": 		colorIndex = HSSFColor.BLUE.index; break;
		case "RED":			colorIndex = HSSFColor.RED.index; break;
		case "GREEN":		colorIndex = HSSFColor.GREEN.index; break;
		case "ORANGE":		colorIndex = HSSFColor.ORANGE.index; break;
		case "YELLOW":		colorIndex = HSSFColor.YELLOW.index; break;
		// YELLOW_GREEN is the palette's lime.
		case "YELLOW_GREEN":colorIndex = HSSFColor.LIME.index; break;
		case "VIOLET":		colorIndex = HSSFColor.VIOLET.index; break;
		case "LIGHT_GREEN":	colorIndex = HSSFColor.LIGHT_GREEN.index; break;
		default: colorIndex = HSSFColor.BLACK.index;
		}
		
		XSSFRow row = sheet.createRow(line);
		int i = 0;
		// Cell i holds the i-th field of fieldList, so the column order follows the field order.
		for (RenderField field : fieldList) {
			XSSFCell cell = row.createCell(i);
			
			// create cellstyle if needed
			CellStyle cellStyle = null;
			// The inner map is created on first use for each colour.
			Map<Integer, CellStyle> styleMap = cellStyles.get(colorIndex);
			if (styleMap == null) {
				styleMap = new HashMap<Integer, CellStyle>();
				cellStyles.put(colorIndex, styleMap);
			}
			if (styleMap != null) {
				cellStyle = styleMap.get(i);
			}
			// A style is built only once per colour and column, and its font is reused from the
			// fonts cache.
			if (cellStyle == null) {
				
				cellStyle = workbook.createCellStyle();
				
				Font font = fonts.get(colorIndex);
				if (font == null) {
					font = workbook.createFont();
					font.setColor(colorIndex);
					fonts.put(colorIndex, font);
				}
				cellStyle.setFont(font);

				styleMap.put(i, cellStyle);
			}

			// The style is shared by every cell of this colour and column, so setting its data
			// format here affects all of those cells, including rows already written.
			String fieldFormat = field.getFieldFormat(this);
			if (!StringUtils.isNullOrEmpty(fieldFormat)) {
				cellStyle.setDataFormat(createHelper.createDataFormat().getFormat(fieldFormat));
				cell.setCellStyle(cellStyle);
			}

			// Coloured rows always carry the style so that the font colour shows, even without a
			// format.
			if (colorIndex != HSSFColor.BLACK.index) {
				cell.setCellStyle(cellStyle);
			}

			// A null value gives an empty text cell whatever the field type is.
			if (field.getValue() == null) {
				cell.setCellValue("");
			} else {

				// cell value by field type
				switch (field.getType()) {
					case Boolean: cell.setCellValue(field.getBool()); break;
					case Date: cell.setCellValue(field.getDate()); break;
					case Double: cell.setCellValue(field.getDouble()); break;
					case Integer:
						// With a percent format, the stored int is divided by 100 so that the
						// percent display shows the same number: 25 becomes 0.25 and displays as
						// 25%.
						if (fieldFormat != null && fieldFormat.contains("%")) {
							// A value equal to the field's empty sentinel is written as its empty
							// string, as text, instead of a number.
							if (field.getInt() == field.getEmptyValue()) {
								cell.setCellValue( field.getEmptyString());
							} else {
								cell.setCellValue((double)field.getInt() / 100);
							}
						} else {
							if (field.getInt() == field.getEmptyValue()) {
								cell.setCellValue( field.getEmptyString());
							} else {
								cell.setCellValue(field.getInt());
							}
						}
					break;
					case Long: 
						if (field.getLong() == field.getEmptyValue()) {
							cell.setCellValue( field.getEmptyString());
						} else {
							cell.setCellValue(field.getLong());
						}
					break;
					case String: cell.setCellValue(field.get()); break;
					// Types not listed here leave the cell created but blank.
					case Timestamp: cell.setCellValue(field.getDate()); break;
				}
			}
			i++;
		}
		line++;
	}
	
	@Override
	public void loadTemplateBody(String body) throws IOException {
		// nothing
	}

	@Override
	public void renderTemplate(int row) throws Exception {
		// nothing
	}
	
	@Override
	public void renderHeader() throws IOException {
		removePlaceHolders();
		int i = 0;
		XSSFRow row = sheet.createRow(line);
		for (RenderField f : fieldList) {
			XSSFCell cell = row.createCell(i);
			cell.setCellValue(f.getName());
			// Each header cell gets its own new style with a solid fill in a fixed RGB colour.
			XSSFCellStyle cs = (XSSFCellStyle) workbook.createCellStyle();
			cs.setFillForegroundColor( new XSSFColor(new byte[] {63, -45, 20}));
			cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			cell.setCellStyle(cs);
			i++;
		}

		line++;
		headerRendered = true;
	}

	@Override
	public void openOut(String fileName) throws IOException {
		// The stream opened here is stored and is closed later by closeOut.
		outStream = new FileOutputStream(fileName);
		openOut(outStream);
	}
	
	@Override
	public void openOut(OutputStream outStream) throws IOException {
		// Each call starts a fresh workbook; createSafeSheetName makes reportName usable as a
		// sheet name by replacing characters that are not allowed and shortening it to 31
		// characters.
		headerRendered = false;
		
		workbook = new XSSFWorkbook();
		sheet = (XSSFSheet) workbook.createSheet(WorkbookUtil.createSafeSheetName(reportName));
		createHelper = workbook.getCreationHelper();
		
		this.outStream = outStream;
		
		// line is not reset here, so the header and the rows that follow start at its current
		// value.
		if (outputHeader) {
			renderHeader();
		}
	}

	@Override
	public void closeOut() throws IOException {
		
		// The filter spans row 0 across all field columns, which assumes the header sits in the
		// first row.
		CellRangeAddress autoFilter = new CellRangeAddress(0, 0, 0, fieldList.size() - 1);
		sheet.setAutoFilter(autoFilter);
		// Freezes the first row so that the header stays visible; the scrolling area starts at row
		// 1.
		sheet.createFreezePane(0, 1, 0, 1);
		try {
			// Column sizing is skipped on Unix with one named Java vendor, and any exception it
			// throws is ignored so that the workbook is still written.
			if (!(RuntimeUtils.getInstance().isUnix() && RuntimeUtils.getInstance().javaVendor.equalsIgnoreCase("Azul Systems, Inc."))) {
				if (autoSizeColumns) {
					for (int i = 0; i <= fieldList.size() - 1; i++) {
						// The second argument makes the width also take merged cells into account.
						sheet.autoSizeColumn(i, true);
					}
				}
			}
		} catch (Exception e) {	}
		// The stream is closed here even when it was passed in by the caller, or the write fails.
		try {
			workbook.write(outStream);
		} finally {
			outStream.close();
		}
	}

	/* ********************************************************************* *
	 * Overrideable methods
	 * ********************************************************************* */
	@Override
	public void openIn(String fileName) throws Exception {
		// The cast needs an .xlsx workbook; an .xls file yields a non-XSSF sheet and a
		// ClassCastException.
		workbook = WorkbookFactory.create(new File(fileName));
		sheet = (XSSFSheet) workbook.getSheetAt(0);
	}
	
	@Override
	public void openIn(InputStream stream) throws Exception {
		workbook = WorkbookFactory.create(stream);
		sheet = (XSSFSheet) workbook.getSheetAt(0);
	}

	@Override
	public void closeIn() throws IOException {
		workbook.close();
	}

	@Override
	public void resetIn() throws IOException {
		// Only the position is rewound, so the next readHeader or readLine starts again at the
		// first row.
		line = 0;
	}
	
	@Override
	public boolean readHeader() throws IOException {

		// A missing row returns false without advancing.
		XSSFRow row = sheet.getRow(line);
		if (row != null) {
			line++;
			// A LinkedHashMap keeps the header order, which readLine relies on to pair the i-th
			// entry with the i-th cell.
			fieldMap = new LinkedHashMap<String, String>();
			// getLastCellNum is one past the last cell index, so the loop covers every cell; each
			// header cell must exist and hold text, or the call fails.
			for (int i = 0; i <= row.getLastCellNum() - 1; i++) {
				XSSFCell cell = row.getCell(i);
				fieldMap.put(cell.getStringCellValue(), "");
			}

			return true;
		} else
			return false;

	}

	@Override
	public boolean readLine() throws IOException, ParseException {

		// Reading stops at the first missing row, so an empty row ends the data even if rows
		// follow it.
		XSSFRow row = sheet.getRow(line);
		if (row != null) {
			line++;
		} else
			return false;

		int i = 0;

		// Cells are matched by position in the header, and fields are found by header name.
		for (Map.Entry<String, String> entry : fieldMap.entrySet()) {

			// Header names without a matching field are skipped, but i still advances past their
			// column.
			RenderField field = getFieldByName(entry.getKey());
			XSSFCell cell = row.getCell(i);

			try {
				if (field != null) {
					if (cell != null) {

						switch (field.getType()) {
							case Boolean:
								// A boolean cell is read directly; on failure the cell text counts
								// as true only when it is exactly "true" in any letter case, for
								// example "TRUE", and is false otherwise.
								try {
									field.setValue(cell.getBooleanCellValue());
									entry.setValue(Boolean.toString(cell.getBooleanCellValue()));
								} catch (Exception e) {
									field.setValue(false);
									entry.setValue(Boolean.toString(false));
									if (cell.getStringCellValue().matches("(?iu)true")) {
										field.setValue(true);
										entry.setValue(Boolean.toString(true));
									}
								}
								break;
							case Date:
								field.setValue(cell.getDateCellValue());
								entry.setValue(cell.getDateCellValue().toString());
								break;
							case Double:
								field.setValue(cell.getNumericCellValue());
								entry.setValue(Double.toString(cell.getNumericCellValue()));
								break;
							// A numeric cell is cut to int toward zero, so 3.9 gives 3, and the
							// break skips the text path; a text cell throws here and goes on to
							// the text handling below.
							case Integer:
									try {
										field.setValue(((int) cell.getNumericCellValue()));
										entry.setValue(Integer.toString(((int) cell.getNumericCellValue())));
										break;
									} catch (Exception e) {	}
									
									// Text equal to the field's empty string maps back to the
									// empty sentinel, reversing what renderLine writes.
									if (cell.getStringCellValue().equals(field.getEmptyString())) {
										field.setValue((int)field.getEmptyValue());
										entry.setValue(Integer.toString(((int) field.getEmptyValue())));
									} else {
										// a number stored as text
										field.setValue(cell.getStringCellValue());
										entry.setValue(field.getValue().toString());
									}
								break;
							case Long: 
								try {
									// Same handling as Integer, using long.
									field.setValue(((long)cell.getNumericCellValue()));
									entry.setValue(Long.toString(((long)cell.getNumericCellValue())));
									break;
								} catch (Exception e) {	}
								
								if (cell.getStringCellValue().equals(field.getEmptyString())) {
									field.setValue(field.getEmptyValue());
									entry.setValue(Long.toString(field.getEmptyValue()));
								} else {
									field.setValue(cell.getStringCellValue());
									entry.setValue(field.getValue().toString());
								}
							break;
							case String: 
								
								// A numeric cell makes the text call throw; its value is then
								// stored without the fraction, so 12345.0 gives "12345" and 3.7
								// gives "3".
								try {
									entry.setValue(cell.getStringCellValue());
									field.setValue(cell.getStringCellValue());
								} catch (Exception e) {
									// assume that the stored cell value is actually a number
									entry.setValue(String.valueOf((long)cell.getNumericCellValue()));
									field.setValue(String.valueOf((long)cell.getNumericCellValue()));
								}
								
							break;
							case Timestamp:
								try {
									// A failure, such as a text cell, sets both the field and the
									// entry to null.
									field.setValue(new Timestamp(cell.getDateCellValue().getTime()));
									entry.setValue(cell.getDateCellValue().toString());									
								} catch (Exception e) {
									entry.setValue(null);
									field.setValue( null);									
								}								
							break;
							default:
								// Any other type takes the cell's raw stored string.
								field.setValue(cell.getRawValue());
								entry.setValue(cell.getRawValue());
								break;
						}
					} else {

						// set default values
						switch (field.getType()) {
						case Boolean: {
							field.setValue(false);
							entry.setValue(Boolean.toString(false));
						}
						break;
						case Date: {
							field.setValue( null); 
							entry.setValue(null);								
						}
						break;
						case Double: {
							field.setValue(0);
							entry.setValue(Double.toString(0));
						}
						break;
						case Integer: {
							field.setValue(0);
							entry.setValue(Integer.toString(0));
						}
						break;
						case Long: {
							field.setValue(0);
							entry.setValue(Long.toString(0));
						}		
						break;
						case String: {
							entry.setValue("");
							field.setValue("");
						}
						break;
						case Timestamp:	{
							field.setValue( null);	  
							entry.setValue(null);
						}
						break;
						default: {
							field.setValue("");
							entry.setValue("");
						}
						}
					}
				}

				i++;
			} catch (Exception e) {

				// By now line has already been advanced, so the reported line equals the 1-based
				// row number shown in a spreadsheet; the same exception is rethrown with this
				// context as its cause.
				e.initCause(new Exception("Field: " + entry.getKey() + " / Line: " + line + " / Type: " + field.getType().toString()));

				throw e;
			}

		}

		// True means one row was read into the fields and the map.
		return true;
	}

}
