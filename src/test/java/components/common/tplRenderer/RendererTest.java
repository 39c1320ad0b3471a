/*
 * Tests the file renderers built on FieldReader. CSVFile and XLSFile write one line per filled
 * bean under a header of field names and read files back into typed fields matched by header name.
 * XLSTemplate copies a block of cells from a template sheet once per bean, filling its ${...}
 * placeholders. The fields helper gives each renderer the same five fields, so a reader set up
 * alike matches what a writer produced once Placeholder fields are removed.
 */
package components.common.tplRenderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.TestSystemConfig;
import components.common.templates.FieldTypes;
import components.common.templates.RenderField;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RendererTest {

	@TempDir
	Path dir;
	static Locale locale;
	/**
	 * One fixed instant shared by every Counter, so written dates compare exactly.
	 */
	static final Date DAY = new Date(1700000000000L);

	public static class Counter {
		public String serial;
		public int pages;
		public long total;
		public Date read;
		public double level;
		public boolean color;

		Counter(String serial, int pages, long total, double level, boolean color) {
			this.serial = serial;
			this.pages = pages;
			this.total = total;
			this.read = DAY;
			this.level = level;
			this.color = color;
		}
	}

	@BeforeAll
	static void setUp() {
		TestSystemConfig.installLog();
		locale = Locale.getDefault();
		Locale.setDefault(Locale.US);
	}

	@AfterAll
	static void restore() {
		Locale.setDefault(locale);
	}

	/**
	 * Adds Serial, Pages, Total, Read and a Placeholder spacer with a yyyy-MM-dd date format, and
	 * returns the renderer it was given.
	 */
	private static <T extends components.common.templates.FieldReader> T fields(T renderer) {
		renderer.setDateFormat("yyyy-MM-dd");
		renderer.addField("Serial", "serial", "Counter", "", FieldTypes.String, null);
		// Format 0 writes numbers without grouping, so 5000000000 stays plain digits.
		renderer.addField("Pages", "pages", "Counter", "", FieldTypes.Integer, "0");
		renderer.addField("Total", "total", "Counter", "", FieldTypes.Long, "0");
		renderer.addField("Read", "read", "Counter", "", FieldTypes.Date, null);
		renderer.addField("Spacer", "", "", "", FieldTypes.Placeholder, null);
		return renderer;
	}

	@Test
	void csvIsWrittenAndReadBack() throws Exception {
		CSVFile csv = fields(new CSVFile());
		Path file = dir.resolve("counters.csv");
		csv.openOut(file.toString());
		// One serial holds the separator and the other a non-ASCII letter, checking replacement
		// and encoding.
		for (Counter counter : new Counter[] { new Counter("A;1", 12, 5000000000L, 0, false), new Counter("Zähler", 0, 7, 0, false) }) {
			csv.fillFieldValues(counter, "");
			csv.renderLine();
		}
		csv.closeOut();
		// Without an encoding set the file is Cp1252; the ; inside a value is written as a comma,
		// and the Placeholder has no column.
		assertEquals("Serial;Pages;Total;Read\r\nA,1;12;5000000000;2023-11-14\r\nZähler;0;7;2023-11-14\r\n",
				new String(Files.readAllBytes(file), "Cp1252"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		csv.setOutputHeader(false);
		csv.setEncoding("UTF-8");
		csv.openOut(out);
		// The argument does not appear in the output; the line holds the values still filled from
		// the last bean, with no header.
		csv.renderLine("ignored");
		csv.closeOut();
		assertEquals("Zähler;0;7;2023-11-14\r\n", out.toString(StandardCharsets.UTF_8));

		CSVFile in = fields(new CSVFile());
		// Placeholders are removed so the four fields match the four header columns.
		in.removePlaceHolders();
		in.openIn(new FileInputStream(file.toFile()));
		assertTrue(in.readHeader());
		assertTrue(in.matchesDefinition());
		assertTrue(in.readLine());
		assertEquals("A,1", in.get("Serial"));
		assertEquals(12, in.getInt("Pages"));
		assertEquals(5000000000L, in.getLong("Total"));
		// Total is outside int range, so getInt returns the -99999 empty marker.
		assertEquals(-99999, in.getInt("Total"));
		assertEquals("2023-11-14", new SimpleDateFormat("yyyy-MM-dd").format(in.getDate("Read")));
		// readLine also converts each column to its field's type: the date text becomes a Date and
		// Pages an Integer.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2023-11-14"), in.getFieldByName("Read").getValue());
		assertEquals(12, in.getFieldByName("Pages").getValue());
		assertEquals("A,1", in.get(0));
		// An unknown name returns null.
		assertNull(in.get("Missing"));
		assertTrue(in.readLine());
		assertEquals("Zähler", in.get("Serial"));
		// The line count includes the header, so after the second data row it is 3.
		assertEquals(3, in.getLine());
		assertFalse(in.readLine());

		in.resetIn();
		// resetIn goes back to the start of the stream, so the header is read again.
		assertEquals(0, in.getLine());
		assertTrue(in.readHeader());
		assertTrue(in.readLine());
		assertEquals("A,1", in.get("Serial"));
		in.closeIn();

		in.addField("Extra", "extra", "Counter", "", FieldTypes.String, null);
		// A field missing from the header means the definition no longer matches.
		assertFalse(in.matchesDefinition());

		// the separator is taken as it is, a pipe too, when writing and when reading
		CSVFile piped = fields(new CSVFile());
		piped.setSeparator("|");
		ByteArrayOutputStream pipedOut = new ByteArrayOutputStream();
		piped.openOut(pipedOut);
		piped.fillFieldValues(new Counter("P1", 3, 4, 0, false), "");
		piped.renderLine();
		piped.closeOut();
		assertEquals("Serial|Pages|Total|Read\r\nP1|3|4|2023-11-14\r\n", pipedOut.toString(StandardCharsets.UTF_8));
		piped.openIn(new ByteArrayInputStream(pipedOut.toByteArray()));
		assertTrue(piped.readHeader());
		assertTrue(piped.readLine());
		assertEquals("P1", piped.get("Serial"));
		assertEquals(3, piped.getInt("Pages"));
		piped.closeIn();
	}

	@Test
	void csvFileIsReadAgainAfterResetInPastTheStreamMark() throws Exception {
		// More than 1 << 20 characters of rows, so a full read goes far past the start before
		// resetIn must bring back the first row.
		StringBuilder text = new StringBuilder("Serial;Pages;Total;Read\r\n");
		for (int i = 0; text.length() <= 1 << 20; i++)
			text.append("S").append(i).append(";1;2;2023-11-14\r\n");
		Path file = dir.resolve("large.csv");
		Files.writeString(file, text);
		CSVFile in = fields(new CSVFile());
		in.openIn(file.toString());
		assertTrue(in.readHeader());
		while (in.readLine())
			;
		in.resetIn();
		assertTrue(in.readHeader());
		assertTrue(in.readLine());
		assertEquals("S0", in.get("Serial"));
		in.closeIn();
	}

	@Test
	void xlsxIsWrittenWithFormatsAndColoursAndReadBack() throws Exception {
		XLSFile xls = fields(new XLSFile());
		// The colon and slashes are not allowed in sheet names and come out as blanks.
		xls.setReportName("Counters: 2023/11");
		RenderField level = xls.addField("Level", "level", "Counter", "", FieldTypes.Double, "0.0%");
		xls.addField("Color", "color", "Counter", "", FieldTypes.Boolean, null);
		Path file = dir.resolve("counters.xlsx");
		xls.openOut(file.toString());
		xls.fillFieldValues(new Counter("A1", 12, 5000000000L, 0.25, true), "");
		xls.renderLine();
		xls.fillFieldValues(new Counter("B2", -99999, 7, 0.5, false), "");
		// RED sets the font colour of this row; -99999 in Pages is written as a dash.
		xls.renderLine("RED");
		xls.closeOut();
		// The field keeps its own 0.0% format after writing.
		assertEquals("0.0%", level.getFormat());

		try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(file.toFile()))) {
			XSSFSheet sheet = book.getSheetAt(0);
			assertEquals("Counters  2023 11", sheet.getSheetName());
			assertEquals("Read", sheet.getRow(0).getCell(3).getStringCellValue());
			// Header cells are filled.
			assertTrue(sheet.getRow(0).getCell(0).getCellStyle().getFillPattern() != 0);
			XSSFCell read = sheet.getRow(1).getCell(3);
			// Dates are real date cells with the renderer's date format.
			assertEquals("yyyy-MM-dd", read.getCellStyle().getDataFormatString());
			assertEquals(DAY, read.getDateCellValue());
			assertEquals("-", sheet.getRow(2).getCell(1).getStringCellValue());
			CellStyle red = sheet.getRow(2).getCell(0).getCellStyle();
			Font font = book.getFontAt(red.getFontIndex());
			assertEquals(HSSFColor.RED.index, font.getColor());
			// An autofilter is set on the sheet.
			assertTrue(sheet.getCTWorksheet().isSetAutoFilter());

			// a third row holds its numbers as text
			var text = sheet.createRow(3);
			text.createCell(1).setCellValue("42");
			text.createCell(2).setCellValue("43");
			// The changed book is written back over the file before it is read.
			try (FileOutputStream out = new FileOutputStream(file.toFile())) {
				book.write(out);
			}
		}

		XLSFile in = fields(new XLSFile());
		in.removePlaceHolders();
		in.addField("Level", "level", "Counter", "", FieldTypes.Double, null);
		in.addField("Color", "color", "Counter", "", FieldTypes.Boolean, null);
		in.openIn(file.toString());
		assertTrue(in.readHeader());
		assertTrue(in.matchesDefinition());
		assertTrue(in.readLine());
		assertEquals("A1", in.get("Serial"));
		assertEquals(12, in.getInt("Pages"));
		// Cells come back typed by field: Long for Total, Double for Level, Boolean for Color and
		// Date for Read.
		assertEquals(5000000000L, in.getFieldByName("Total").getValue());
		assertEquals(0.25, in.getFieldByName("Level").getValue());
		assertEquals(true, in.getFieldByName("Color").getValue());
		assertEquals(DAY, in.getFieldByName("Read").getValue());
		assertTrue(in.readLine());
		// The dash reads back as the -99999 empty value.
		assertEquals(-99999, in.getFieldByName("Pages").getValue());
		assertTrue(in.readLine());
		// Text cells are parsed into the field types: 42 as Integer, 43 as Long.
		assertEquals(42, in.getFieldByName("Pages").getValue());
		assertEquals(43L, in.getFieldByName("Total").getValue());
		assertFalse(in.readLine());
		in.resetIn();
		assertTrue(in.readHeader());
		assertTrue(in.readLine());
		assertEquals("A1", in.get(0));
		in.closeIn();
	}

	@Test
	void excelTemplatesRepeatTheirBlockWithItsStyles() throws Exception {
		Path template = dir.resolve("template.xlsx");
		try (XSSFWorkbook book = new XSSFWorkbook()) {
			XSSFSheet sheet = book.createSheet("label");
			CellStyle bold = book.createCellStyle();
			Font font = book.createFont();
			font.setBold(true);
			bold.setFont(font);
			// A block of 2 by 2 cells: styled text with a placeholder, a placeholder with no
			// field, another placeholder and a formula.
			sheet.createRow(0).createCell(0).setCellValue("Serial: ${serial}");
			sheet.getRow(0).getCell(0).setCellStyle(bold);
			sheet.getRow(0).createCell(1).setCellValue("${pages} pages ${missing}");
			sheet.createRow(1).createCell(0).setCellValue("read ${read}");
			sheet.getRow(1).createCell(1).setCellFormula("1+1");
			sheet.setColumnWidth(1, 5000);
			try (FileOutputStream out = new FileOutputStream(template.toFile())) {
				book.write(out);
			}
		}

		XLSTemplate xls = new XLSTemplate();
		xls.setTemplateFile(template.toString());
		xls.setTplSheetName("label");
		xls.setTemplateCols(2);
		xls.setTemplateRows(2);
		// Two blocks across, with one spare column between blocks and one spare row between rows
		// of blocks, as the cell positions below show.
		xls.setTemplateXRepeats(2);
		xls.setTemplateXSpaceCols(1);
		xls.setTemplateYSpaceCols(1);
		xls.setDateFormat("dd.MM.yyyy");
		xls.addField("Serial", "serial", "Counter", "", FieldTypes.String, null);
		xls.addField("Pages", "pages", "Counter", "", FieldTypes.Integer, null);
		xls.addField("Read", "read", "Counter", "", FieldTypes.Date, null);
		Path result = dir.resolve("labels.xlsx");
		xls.open(result.toString());
		String[] serials = { "A1", "B2", "C3" };
		for (int i = 0; i < serials.length; i++) {
			xls.fillFieldValues(new Counter(serials[i], 1000 * (i + 1), 0, 0, false), "");
			// The index counts from one: 1 and 2 fill the first row of blocks, and 3 wraps to the
			// next row.
			xls.renderTemplate(i + 1);
		}
		xls.close();

		try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(result.toFile()))) {
			XSSFSheet sheet = book.getSheet("label");
			assertEquals("Serial: A1", sheet.getRow(0).getCell(0).getStringCellValue());
			// ${missing} has no field and is replaced by nothing, leaving the trailing blank.
			assertEquals("1,000 pages ", sheet.getRow(0).getCell(1).getStringCellValue());
			assertEquals("read " + new SimpleDateFormat("dd.MM.yyyy").format(DAY), sheet.getRow(1).getCell(0).getStringCellValue());
			// Block 2 starts at column 2 + 1 = 3.
			assertEquals("Serial: B2", sheet.getRow(0).getCell(3).getStringCellValue());
			// The formula is copied as a formula, one column into block 2.
			assertEquals("1+1", sheet.getRow(1).getCell(4).getCellFormula());
			// Block 3 starts at row 2 + 1 = 3.
			assertEquals("Serial: C3", sheet.getRow(3).getCell(0).getStringCellValue());
			assertEquals("3,000 pages ", sheet.getRow(3).getCell(1).getStringCellValue());
			// Styles are copied with the cells, into both the wrapped block and the one beside the
			// first.
			assertTrue(book.getFontAt(sheet.getRow(3).getCell(0).getCellStyle().getFontIndex()).getBold());
			assertTrue(book.getFontAt(sheet.getRow(0).getCell(3).getCellStyle().getFontIndex()).getBold());
			// The width of column 1 carries over to its copy at column 4.
			assertEquals(5000, sheet.getColumnWidth(4));
		}
		// The template file itself keeps its placeholders.
		assertEquals("Serial: ${serial}", new XSSFWorkbook(new FileInputStream(template.toFile())).getSheet("label").getRow(0).getCell(0).getStringCellValue());
	}
}
