/*
 * Fills a grid of repeated blocks in an XLSX output sheet from one template sheet. loadTemplate
 * reads the workbook at templateFile and keeps the sheet named tplSheetName. parseTemplate takes a
 * 1-based block index, works out where that block sits in the grid, and copies the template region
 * there through copyCells and copyCell. It then replaces ${...} placeholders in the copied text
 * cells with values rendered from fields found by the inherited getFieldBySourceName. The size and
 * spacing setters and loadTemplate must run before parseTemplate, since it reads those fields and
 * tplSheet.
 */
package components.common.templates;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlTransient;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class XLSTemplateParser extends FieldRenderer {
	
	/*
	 * template setup stuff
	 */

	private static final String PLACEHOLDER = "(\\$\\{(.*?)\\})";
	
	/**
	 * Group 1 is the whole ${...} token and group 2 the name inside it; the lazy .*? makes
	 * "${a}${b}" two matches rather than one.
	 */
	private static final Pattern matchPlaceholder = Pattern.compile(PLACEHOLDER);

	/**
	 * The %s gets a Pattern.quote'd name, so the result matches only the literal token ${name}.
	 */
	private static final String REPLACEHOLDER = "\\$\\{%s\\}";

	/**
	 * Width of one block in columns.
	 */
	protected int templateCols;

	/**
	 * Height of one block in rows.
	 */
	protected int templateRows;

	/**
	 * Number of blocks placed side by side before the grid wraps to a new band; must be positive,
	 * as parseTemplate divides by it.
	 */
	protected int templateXRepeats;

	/**
	 * Empty columns added after each block, counted in the column step between blocks.
	 */
	protected int templateXSpaceCols;

	/**
	 * Despite the name, this is the number of rows added below each band, counted in the row step
	 * between bands.
	 */
	protected int templateYSpaceCols;
	
	protected String tplSheetName;

	public synchronized int getTemplateCols() {
		return templateCols;
	}

	public synchronized void setTemplateCols(int templateCols) {
		this.templateCols = templateCols;
	}

	public synchronized int getTemplateRows() {
		return templateRows;
	}

	public synchronized void setTemplateRows(int templateRows) {
		this.templateRows = templateRows;
	}

	public synchronized int getTemplateXRepeats() {
		return templateXRepeats;
	}

	public synchronized void setTemplateXRepeats(int templateXRepeats) {
		this.templateXRepeats = templateXRepeats;
	}

	public synchronized int getTemplateXSpaceCols() {
		return templateXSpaceCols;
	}

	public synchronized void setTemplateXSpaceCols(int templateXSpaceCols) {
		this.templateXSpaceCols = templateXSpaceCols;
	}

	public synchronized int getTemplateYSpaceCols() {
		return templateYSpaceCols;
	}

	public synchronized void setTemplateYSpaceCols(int templateYSpaceCols) {
		this.templateYSpaceCols = templateYSpaceCols;
	}
	
	

	public synchronized String getTplSheetName() {
		return tplSheetName;
	}

	public synchronized void setTplSheetName(String tplSheetName) {
		this.tplSheetName = tplSheetName;
	}

	/**
	 * Path opened by loadTemplate; kept out of JAXB binding.
	 */
	@XmlTransient
	protected String templateFile = "";

	public void parseTemplate(XSSFSheet sheet, int index) {
		// With 3 blocks per band, 4 columns, 1 space column, 5 rows and 2 space rows, index 5
		// gives group 2, cellOffset (5-3-1)*5 = 5 and rowOffset 1*7 = 7. An index of 0 would give
		// negative offsets.
		int groupIndex = (int) Math.ceil(((double) index) / templateXRepeats);
		int cellOffset = (index - templateXRepeats * (groupIndex - 1) - 1) * (templateCols + templateXSpaceCols);
		int rowOffset = (groupIndex - 1) * (templateRows + templateYSpaceCols);

		// copying parsed template cells
		copyCells(new CellRangeAddress(0, templateRows + templateYSpaceCols - 1, 0, templateCols + templateXSpaceCols
				- 1), new CellRangeAddress(rowOffset, rowOffset + templateRows + templateYSpaceCols - 1, cellOffset,
				cellOffset + templateCols + templateXSpaceCols - 1), tplSheet, sheet, true);

		// parsing template data

		// for each row
		for (int i = rowOffset; i <= rowOffset + templateRows; i++) {

			// Rows from rowOffset to rowOffset + templateRows inclusive are scanned; rows the
			// template copy did not create are null and skipped.
			XSSFRow row = sheet.getRow(i);
			if (row != null) {

				// for each cell
				for (int j = cellOffset; j <= cellOffset + templateCols; j++) {

					XSSFCell cell = row.getCell(j);
					// Only text cells can hold placeholders; numbers, booleans and formulas stay
					// as copied.
					if (cell != null && cell.getCellType() == Cell.CELL_TYPE_STRING) {

						String content = cell.getStringCellValue();
						Matcher matcher = matchPlaceholder.matcher(content);
						// The matcher walks the original text while content is rewritten, so later
						// matches of an already replaced name just replace nothing.
						while (matcher.find()) {
							if (matcher.groupCount() == 2) {
								String value = "";
								RenderField field = null;
								// "${order.sum}" looks up source "order" and field "sum"; parts
								// after a second dot are ignored, and a name without a dot is
								// looked up whole.
								String[] fieldData = matcher.group(2).split("\\.");
								if (fieldData.length > 1) {
									field = getFieldBySourceName(fieldData[0], fieldData[1]);
								} else {
									field = getFieldBySourceName(matcher.group(2));
								}
								// When no field is found the value stays empty, so the placeholder
								// is removed from the cell.
								if (field != null) {
									value = field.render();
								}
								// Every match of the same name in the cell is replaced at once.
								// The name is quoted into the regex, and quoteReplacement keeps
								// '$' and '\' in the rendered value literal.
								content = content.replaceAll(String.format(REPLACEHOLDER, Pattern.quote(matcher.group(2))),
										Matcher.quoteReplacement(value));
							}
						}
						// Written back even if nothing matched, which leaves the text unchanged.
						cell.setCellValue(content);
					}

				}
			}
		}
	}

	/**
	 * Copies cell values, row heights, column widths and, when copyValueFlag is true, cell styles
	 * from src to dst. Only the first row and column of dstRange are read; each source index is
	 * shifted by them, so the block lands where dstRange says only when srcRange starts at row 0
	 * and column 0, as in parseTemplate.
	 */
	public void copyCells(CellRangeAddress srcRange, CellRangeAddress dstRange, XSSFSheet src, XSSFSheet dst,
			boolean copyValueFlag) {

		// preserving columns proportion
		copyColumnsAttributes(srcRange, dstRange, src, dst);

		// A null list tells copyCell to skip styles; values are copied either way. The list is new
		// for each call, so rebuilt styles are reused only within one copy.
		List<CellStyle> styleMap = (copyValueFlag) ? new ArrayList<CellStyle>() : null;
		for (int j = srcRange.getFirstRow(); j <= srcRange.getLastRow(); j++) {
			XSSFRow srcRow = src.getRow(j);
			if (srcRow != null) {

				// Destination row is the source row index plus the destination first row.
				XSSFRow destRow = dst.getRow(j + dstRange.getFirstRow());
				if (destRow == null) {
					destRow = dst.createRow(j + dstRange.getFirstRow());
				}
				destRow.setHeight(srcRow.getHeight());
				for (int k = srcRange.getFirstColumn(); k <= srcRange.getLastColumn(); k++) {
					// CREATE_NULL_AS_BLANK hands back a blank cell for a missing one, so empty
					// template cells also overwrite the destination.
					XSSFCell oldCell = srcRow.getCell(k, Row.CREATE_NULL_AS_BLANK);
					if (oldCell != null) {
						XSSFCell newCell = destRow.getCell(k + dstRange.getFirstColumn(), Row.CREATE_NULL_AS_BLANK);
						copyCell(oldCell, newCell, styleMap);

					}
				}
			}
		}

		// copying page breaks
		int[] rowBreaks = src.getRowBreaks();
		// Every row break of the whole source sheet is shifted, not only those inside srcRange.
		for (int i = 0; i < src.getRowBreaks().length; i++) {
			dst.setRowBreak(rowBreaks[i] + dstRange.getFirstRow());
		}

	}

	/**
	 * Column widths use the same shift as rows: source column j goes to destination column first +
	 * j.
	 */
	private void copyColumnsAttributes(CellRangeAddress srcRange, CellRangeAddress dstRange, XSSFSheet src, XSSFSheet dst) {

		for (int j = srcRange.getFirstColumn(); j <= srcRange.getLastColumn(); j++) {
			int columnWidth = src.getColumnWidth(j);
			dst.setColumnWidth(dstRange.getFirstColumn() + j, columnWidth);
		}
	}

	public synchronized String getTemplateFile() {
		return templateFile;
	}

	public synchronized void setTemplateFile(String templateFile) {
		this.templateFile = templateFile;
	}

	@XmlTransient
	public  Workbook workbook;
	
	@XmlTransient
	public  XSSFSheet tplSheet;
	
	/**
	 * Throws IOException or InvalidFormatException if the file cannot be read or parsed. The cast
	 * needs an .xlsx workbook, and getSheet gives null when no sheet has that name.
	 */
	public void loadTemplate() throws IOException, InvalidFormatException {
		File template = new File(templateFile);
		try (FileInputStream in = new FileInputStream(template)) {
			workbook = WorkbookFactory.create(in);
		}
		tplSheet = (XSSFSheet) workbook.getSheet(tplSheetName);
		workbook.close();
	}

	private static void copyCell(Cell oldCell, Cell newCell, List<CellStyle> styleMap) {
		if (styleMap != null) {
			// Within one workbook the style object can be shared; style and font indexes are local
			// to a workbook, so a copy across workbooks needs a rebuilt style.
			if (oldCell.getSheet().getWorkbook() == newCell.getSheet().getWorkbook()) {
				newCell.setCellStyle(oldCell.getCellStyle());
			} else {
				DataFormat df = newCell.getSheet().getWorkbook().createDataFormat();
				// Reuses a style built earlier in this copy when every compared attribute, the
				// font and the format string match.
				CellStyle currentStyle = getSameCellStyle(oldCell, newCell, styleMap);
				if (currentStyle == null) {
					Font oldFont = oldCell.getSheet().getWorkbook().getFontAt(oldCell.getCellStyle().getFontIndex());
					// findFont looks for an equal font already in the target workbook; only when
					// none exists is a new one created with the old font's attributes.
					Font currentFont = newCell
							.getSheet()
							.getWorkbook()
							.findFont(oldFont.getBoldweight(), oldFont.getColor(), oldFont.getFontHeight(),
									oldFont.getFontName(), oldFont.getItalic(), oldFont.getStrikeout(),
									oldFont.getTypeOffset(), oldFont.getUnderline());
					if (currentFont == null) {
						currentFont = newCell.getSheet().getWorkbook().createFont();
						currentFont.setBoldweight(oldFont.getBoldweight());
						currentFont.setColor(oldFont.getColor());
						currentFont.setFontHeight(oldFont.getFontHeight());
						currentFont.setFontName(oldFont.getFontName());
						currentFont.setItalic(oldFont.getItalic());
						currentFont.setStrikeout(oldFont.getStrikeout());
						currentFont.setTypeOffset(oldFont.getTypeOffset());
						currentFont.setUnderline(oldFont.getUnderline());
						currentFont.setCharSet(oldFont.getCharSet());
					}
					// The format is moved by its text, since the numeric index in the source
					// workbook can mean a different format in the target.
					short fmt = df.getFormat(oldCell.getCellStyle().getDataFormatString());
					currentStyle = newCell.getSheet().getWorkbook().createCellStyle();
					currentStyle.setFont(currentFont);
					currentStyle.setDataFormat(fmt);
					currentStyle.setAlignment(oldCell.getCellStyle().getAlignment());
					currentStyle.setHidden(oldCell.getCellStyle().getHidden());
					currentStyle.setLocked(oldCell.getCellStyle().getLocked());
					currentStyle.setWrapText(oldCell.getCellStyle().getWrapText());
					currentStyle.setBorderBottom(oldCell.getCellStyle().getBorderBottom());
					currentStyle.setBorderLeft(oldCell.getCellStyle().getBorderLeft());
					currentStyle.setBorderRight(oldCell.getCellStyle().getBorderRight());
					currentStyle.setBorderTop(oldCell.getCellStyle().getBorderTop());
					currentStyle.setBottomBorderColor(oldCell.getCellStyle().getBottomBorderColor());
					currentStyle.setFillBackgroundColor(oldCell.getCellStyle().getFillBackgroundColor());
					currentStyle.setFillForegroundColor(oldCell.getCellStyle().getFillForegroundColor());
					currentStyle.setFillPattern(oldCell.getCellStyle().getFillPattern());
					currentStyle.setIndention(oldCell.getCellStyle().getIndention());
					currentStyle.setLeftBorderColor(oldCell.getCellStyle().getLeftBorderColor());
					currentStyle.setRightBorderColor(oldCell.getCellStyle().getRightBorderColor());
					currentStyle.setRotation(oldCell.getCellStyle().getRotation());
					currentStyle.setTopBorderColor(oldCell.getCellStyle().getTopBorderColor());
					currentStyle.setVerticalAlignment(oldCell.getCellStyle().getVerticalAlignment());
					// Cached so later cells with the same look reuse this style instead of adding
					// another to the workbook.
					styleMap.add(currentStyle);
				}
				newCell.setCellStyle(currentStyle);
			}
		}

		// A formula cell gets the formula, which the target computes again.
		switch (oldCell.getCellType()) {
		case Cell.CELL_TYPE_STRING:
			newCell.setCellValue(oldCell.getStringCellValue());
			break;
		case Cell.CELL_TYPE_NUMERIC:
			newCell.setCellValue(oldCell.getNumericCellValue());
			break;
		// Blank source cells clear any value the destination cell already held.
		case Cell.CELL_TYPE_BLANK:
			newCell.setCellType(Cell.CELL_TYPE_BLANK);
			break;
		case Cell.CELL_TYPE_BOOLEAN:
			newCell.setCellValue(oldCell.getBooleanCellValue());
			break;
		case Cell.CELL_TYPE_ERROR:
			newCell.setCellErrorValue(oldCell.getErrorCellValue());
			break;
		case Cell.CELL_TYPE_FORMULA:
			newCell.setCellFormula(oldCell.getCellFormula());
			break;
		default:
			break;
		}

	}

	/**
	 * Searches styleMap in order and returns the first style whose alignment, protection, wrap,
	 * borders, colours, fill, indent, rotation, font and data format string all equal those of
	 * oldCell's style. Returns null if the list is empty or nothing matches.
	 */
	private static CellStyle getSameCellStyle(Cell oldCell, Cell newCell, List<CellStyle> styleMap) {
		CellStyle refCellStyle = oldCell.getCellStyle();
		CellStyle result = null;
		Font oldFont = null;
		Font currentFont = null;
		Iterator<CellStyle> it = styleMap.iterator();
		while (it.hasNext() && result == null) {
			CellStyle currentStyle = it.next();
			if (	currentStyle.getAlignment() != refCellStyle.getAlignment() ||
					currentStyle.getHidden() != refCellStyle.getHidden() ||
					currentStyle.getLocked() != refCellStyle.getLocked() ||
					currentStyle.getWrapText() != refCellStyle.getWrapText() ||
					currentStyle.getBorderBottom() != refCellStyle.getBorderBottom() ||
					currentStyle.getBorderLeft() != refCellStyle.getBorderLeft() ||
					currentStyle.getBorderRight() != refCellStyle.getBorderRight() ||
					currentStyle.getBorderTop() != refCellStyle.getBorderTop() ||
					currentStyle.getBottomBorderColor() != refCellStyle.getBottomBorderColor() ||
					currentStyle.getFillBackgroundColor() != refCellStyle.getFillBackgroundColor() ||
					currentStyle.getFillForegroundColor() != refCellStyle.getFillForegroundColor() ||
					currentStyle.getFillPattern() != refCellStyle.getFillPattern() ||
					currentStyle.getIndention() != refCellStyle.getIndention() ||
					currentStyle.getLeftBorderColor() != refCellStyle.getLeftBorderColor() ||
					currentStyle.getRightBorderColor() != refCellStyle.getRightBorderColor() ||
					currentStyle.getRotation() != refCellStyle.getRotation() ||
					currentStyle.getTopBorderColor() != refCellStyle.getTopBorderColor() ||
					currentStyle.getVerticalAlignment() != refCellStyle.getVerticalAlignment()
					)
				continue;
			// Each font is read from its own workbook by index, so the fonts are compared by
			// attributes and not by index.
			oldFont = oldCell.getSheet().getWorkbook().getFontAt(oldCell.getCellStyle().getFontIndex());
			currentFont = newCell.getSheet().getWorkbook().getFontAt(currentStyle.getFontIndex());

			if (currentFont.getBoldweight() != oldFont.getBoldweight() ||
					currentFont.getColor() != oldFont.getColor() ||
					currentFont.getFontHeight() != oldFont.getFontHeight() ||
					!Objects.equals(currentFont.getFontName(), oldFont.getFontName()) ||
					currentFont.getItalic() != oldFont.getItalic() ||
					currentFont.getStrikeout() != oldFont.getStrikeout() ||
					currentFont.getTypeOffset() != oldFont.getTypeOffset() ||
					currentFont.getUnderline() != oldFont.getUnderline() ||
					currentFont.getCharSet() != oldFont.getCharSet() || 
					!oldCell.getCellStyle().getDataFormatString().equals(currentStyle.getDataFormatString()))
				continue;
			
			result = currentStyle;
		}
		return result;
	}

}
