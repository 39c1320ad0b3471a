/*
 * Exercises the template layer. FieldRenderer definitions bind named RenderFields to bean fields
 * or getters by class and prefix, fill and clear their values, write them back to a bean, and save
 * and reload them. TemplateParser replaces ${...} placeholders in a text body with formatted
 * values. HTMLDoc and HTMLTable write the result to encoded files, streams or table markup. The
 * default locale is set to US for the class so that grouping and decimal marks are predictable,
 * and restored afterwards.
 */
package components.common.templates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.TestSystemConfig;
import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.HTMLTable;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplateTest {

	@TempDir
	Path dir;
	static Locale locale;

	/**
	 * Test bean with public fields of several types, a list of strings, and a getter used as a
	 * method source.
	 */
	public static class Device {
		public String serial;
		public String model;
		public int pages;
		public double level;
		public java.util.Date installed;
		public boolean color;
		public List<String> trays;

		public Device() {
		}

		Device(String serial, String model, int pages, double level) {
			this.serial = serial;
			this.model = model;
			this.pages = pages;
			this.level = level;
			this.installed = new java.util.Date(1700000000000L);
			this.trays = List.of("A4", "A3");
		}

		public String getLabel() {
			return model + " #" + serial;
		}
	}

	@BeforeAll
	static void setUp() {
		TestSystemConfig.installLog();
		// Kept so restore can put the previous locale back for other test classes.
		locale = Locale.getDefault();
		Locale.setDefault(Locale.US);
	}

	@AfterAll
	static void restore() {
		Locale.setDefault(locale);
	}

	@Test
	void definitionsAreBuiltFilledAndSaved() throws Exception {
		FieldRenderer renderer = new FieldRenderer();
		renderer.setDateFormat("dd.MM.yyyy");
		renderer.setIntegerFormat("#,##0");
		// No format is given, so the field takes the renderer's integer format.
		RenderField pages = renderer.addField("Pages", "pages", "Device", "dev", FieldTypes.Integer, null);
		assertEquals("#,##0", pages.getFormat());
		// The index overload inserts at position 0, ahead of Pages.
		RenderField serial = renderer.addField(0, "Serial", "serial", "Device", "dev", FieldTypes.String, "");
		assertEquals(serial, renderer.getFieldList().get(0));
		// The source names a getter, whose return value becomes the field value.
		RenderField label = renderer.addField("Label", "getLabel", "Device", "dev", FieldTypes.String, null);

		// Empty source and class: the value of Line is built from its inline fields, each followed
		// by its concat element, giving model, slash, pages.
		RenderField line = renderer.addField("Line", "", "", "dev", FieldTypes.String, null);
		RenderField inlineModel = new RenderField("Model", "model", "dev", FieldTypes.String, null);
		inlineModel.setSourceClass("Device");
		inlineModel.setConcatEl("/");
		RenderField inlinePages = new RenderField("P", "pages", "dev", FieldTypes.Integer, "0");
		inlinePages.setSourceClass("Device");
		line.getInlineFieldList().addAll(List.of(inlineModel, inlinePages));

		// An empty source falls back to the field's name.
		RenderField nested = renderer.addField("Nested", "", "", "dev", FieldTypes.String, null);
		assertEquals("Nested", nested.getSourceField());
		RenderField nestedLevel = new RenderField("Level", "level", "dev", FieldTypes.Double, "0.0");
		nestedLevel.setSourceClass("Device");
		nested.getFieldList().add(nestedLevel);

		// Source fields derive a value from serial by calling a named function with params:
		// substring with 0,3 gives the first three characters, SN1.
		RenderField source = new RenderField("Short", "serial", "dev", FieldTypes.String, null);
		source.setSourceClass("Device");
		source.setFunction("substring");
		source.setParams("0,3");
		serial.getSourceList().add(source);
		// a parameter that is no number or boolean is passed as text
		RenderField suffixed = new RenderField("Suffixed", "serial", "dev", FieldTypes.String, null);
		suffixed.setSourceClass("Device");
		suffixed.setFunction("concat");
		suffixed.setParams("-x");
		serial.getSourceList().add(suffixed);

		Device device = new Device("SN12345", "C300", 12345, 0.5);
		// Fills every field with prefix dev and class Device, including inline, nested and source
		// fields.
		renderer.fillFieldValues(device, "dev");
		assertEquals("SN12345", serial.getValue());
		assertEquals(12345, pages.getValue());
		// US grouping turns 12345 into 12,345.
		assertEquals("12,345", pages.render(renderer, null, null));
		assertEquals("C300 #SN12345", label.getValue());
		assertEquals("C300/12345", line.render());
		assertEquals(0.5, nestedLevel.getValue());
		assertEquals("SN1", source.getValue());
		assertEquals("SN12345-x", suffixed.getValue());

		// other prefixes and classes are left alone
		renderer.clearFieldValues();
		// A different prefix matches no field, so the cleared values stay null.
		renderer.fillFieldValues(device, "other");
		assertNull(serial.getValue());

		// Values can be set by name, inline fields too; the text 77 given to an Integer field is
		// stored as the number 77.
		renderer.setFieldValueByName("Serial", "X-1");
		renderer.setFieldValueByName("P", "77");
		assertEquals(77, inlinePages.getValue());
		renderer.setFieldValueByName("Pages", 5);
		Device target = new Device();
		// a method source cannot be written back, the fields are
		assertEquals("Fields: getLabel;", assertThrows(NoSuchFieldException.class, () -> renderer.getFieldValues(target, "dev")).getMessage());
		// The writable fields are copied to the bean even though the call throws; the message
		// lists each source that could not be written.
		assertEquals("X-1", target.serial);
		assertEquals(5, target.pages);

		RenderField missing = renderer.addField("Missing", "nothere", "Device", "dev", FieldTypes.String, null);
		// A missing bean field is collected into the message, while the other fields are still
		// filled.
		NoSuchFieldException e = assertThrows(NoSuchFieldException.class, () -> renderer.fillFieldValues(device, "dev"));
		assertEquals("Fields: nothere;", e.getMessage());
		assertEquals("SN12345", serial.getValue());
		renderer.removeField(missing);

		// Clearing by prefix and class reaches inline fields too.
		renderer.clearFieldValues("dev", "Device");
		assertNull(serial.getValue());
		assertNull(inlinePages.getValue());

		Path file = dir.resolve("definition.xml");
		renderer.setTplVersion("3");
		// saveDefinition writes the definition to the file, and loadDefinition rebuilds an object
		// of the given class, recording the path it came from.
		renderer.saveDefinition(file.toString());
		FieldRenderer loaded = FieldRenderer.loadDefinition(file.toString(), FieldRenderer.class);
		assertEquals(file.toString(), loaded.getTplPath());
		assertEquals("3", loaded.getTplVersion());
		assertEquals("dd.MM.yyyy", loaded.getDateFormat());
		assertEquals(List.of("Serial", "Pages", "Label", "Line", "Nested"),
				loaded.getFieldList().stream().map(RenderField::getName).toList());
		// Ordinals count from one: the second field has ordinal 2.
		assertEquals(2, loaded.getFieldList().get(1).getOrdinal());
		assertEquals("substring", loaded.getFieldByName("Serial").getSourceList().get(0).getFunction());
		assertEquals("/", loaded.getFieldByName("Line").getInlineFieldList().get(0).getConcatEl());
		assertEquals(FieldTypes.Double, loaded.getFieldByName("Nested").getFieldList().get(0).getType());
		// The same file loads as an HTMLDoc with the five top-level fields.
		assertEquals(5, HTMLDoc.loadDefinition(file.toString()).getFieldList().size());

		FieldRenderer built = new FieldRenderer();
		built.setDecimalFormat("0.000");
		// Fields are named after the bean's public fields and get the prefix b.
		built.buildFieldsFromBean(device, "b");
		// only primitives, strings and dates are bound
		assertEquals(List.of("serial", "model", "pages", "level", "installed", "color"),
				built.getFieldList().stream().map(RenderField::getName).toList());
		assertEquals(FieldTypes.Double, built.getFieldByName("level").getType());
		// Doubles render with the decimal format set before building: 0.5 becomes 0.500.
		assertEquals("0.500", built.getFieldByName("level").render());
		assertEquals(FieldTypes.Boolean, built.getFieldByName("color").getType());
		assertEquals("b", built.getFieldByName("model").getPrefix());
		// Removing by prefix removes every built field.
		built.clearFields("b");
		assertTrue(built.getFieldList().isEmpty());
		// Type lookup by class name maps ArrayList to List.
		assertEquals(FieldTypes.List, FieldTypes.get("ArrayList"));
		// a field with no type renders as Dummy, empty
		RenderField untyped = new RenderField();
		untyped.setValue("as is");
		assertEquals("", untyped.render());
	}

	@Test
	void textTemplatesAreParsedAndRendered() throws Exception {
		TemplateParser parser = new TemplateParser();
		parser.addField("Serial", "serial", "Device", "dev", FieldTypes.String, null);
		// An empty prefix binds the field to placeholders without a prefix.
		RenderField pages = parser.addField("Pages", "pages", "Device", "", FieldTypes.Integer, null);
		// The format is applied to the double: 25 renders as 25%, as the parsed text shows.
		RenderField level = parser.addField("Level", "level", "Device", "", FieldTypes.Double, "0%");
		RenderField installed = parser.addField("Installed", "installed", "Device", "", FieldTypes.Date, "yyyy/MM/dd");
		RenderField model = parser.addField("Model", "model", "Device", "", FieldTypes.String, null);
		// Length 6 with right alignment pads the two characters of C3 with four leading blanks.
		model.setLength(6);
		model.setAlign("right");
		RenderField trays = parser.addField("Trays", "trays", "Device", "", FieldTypes.List, null);
		parser.addField("Gap", "gap", "", "", FieldTypes.Placeholder, null);
		// Two fills: the first sets the unprefixed fields, the second only the dev field, so the
		// output mixes values from both beans.
		parser.fillFieldValues(new Device("SN1", "C3", 1234567, 25), "");
		parser.fillFieldValues(new Device("SN2", "C3", 1, 1), "dev");

		Path file = dir.resolve("body.txt");
		// The body has leading and trailing blanks, an unknown placeholder and a lone $.
		Files.writeString(file, "  Device ${dev.serial}: ${pages} pages, ${level} full,\nsince ${installed} [${model}] ${trays} ${unknown}$  ");
		// loadTemplateBody returns the body trimmed, while the parsed output below still carries
		// the outer blanks.
		assertEquals("Device ${dev.serial}: ${pages} pages, ${level} full,\nsince ${installed} [${model}] ${trays} ${unknown}$",
				parser.loadTemplateBody(file.toString()));
		String parsed = parser.parseTemplate();
		// An unknown placeholder renders as nothing, a lone $ stays, and the list prints in
		// brackets.
		assertEquals("  Device SN2: 1,234,567 pages, 25% full,\nsince 2023/11/14 [    C3] [A4, A3] $  ", parsed);
		// Seven fields were added and six are listed after parsing.
		assertEquals(6, parser.getFieldList().size());

		// -99999 counts as empty and prints as the empty string set next; a null date prints
		// nothing.
		pages.setValue(-99999);
		pages.setEmptyString("n/a");
		model.setAlign("center");
		installed.setValue(null);
		assertEquals("n/a|  C3  ||25%", parser.parseTemplate("${pages}|${model}|${installed}|${level}"));
		// Alignment ignores case.
		model.setAlign("Right");
		// An empty string for a Double counts as 0, rendered through the format as 0%.
		level.setValue("");
		assertEquals("    C3|0%", parser.parseTemplate("${model}|${level}"));
		assertEquals(0d, level.getDouble());
		// Parsing a text passed as argument leaves the parsed result of the loaded body unchanged.
		assertEquals(parsed, parser.getParsed());
		parser.addParsed("<p>");

		parser.clearParsed();
		parser.addParsed("a\nb<br>c<br/>d\n<p>\n");
		// Each line feed gains a <br/> in front unless it follows a <p> tag; br tags already
		// present stay as they are.
		parser.setHtmlLinefeeds();
		assertEquals("a<br/>\nb<br>c<br/>d<br/>\n<p>\n", parser.getParsed());
		// Every br form becomes a line feed, so <br/> followed by a line feed becomes two line
		// feeds.
		parser.setLinefeeds();
		assertEquals("a\n\nb\nc\nd\n\n<p>\n", parser.getParsed());
		// All line feeds are dropped.
		parser.setNoLinefeeds();
		assertEquals("abcd<p>", parser.getParsed());
		parser.setTemplate("x < y & \"z\"\n");
		// <, & and quotes become HTML entities in the template; unEscapeTpl turns them back.
		parser.escapeTpl();
		assertEquals("x &lt; y &amp; &quot;z&quot;\n", parser.getTemplate());
		parser.unEscapeTpl();
		parser.setHtmlLinefeedsTpl();
		assertEquals("x < y & \"z\"<br/>\n", parser.getTemplate());
		parser.setLinefeedsTpl();
		parser.setNoLinefeedsTpl();
		assertEquals("x < y & \"z\"", parser.getTemplate());
	}

	@Test
	void longTemplatesKeepTheBlanksWhereBlocksMeet() throws Exception {
		// The 1020 letters and </p> fill exactly 1024 characters, so the line feed and indent
		// follow them, and the body spans more than one block; it must come back unchanged.
		String body = "x".repeat(1020) + "</p>\n    <p>" + "y".repeat(1000);
		Path file = dir.resolve("long.html");
		Files.writeString(file, body);
		assertEquals(body, new TemplateParser().loadTemplateBody(file.toString()));
	}

	@Test
	void htmlDocumentsAreWrittenInTheirEncoding() throws Exception {
		HTMLDoc doc = new HTMLDoc();
		// ISO-8859-1 stores each umlaut in one byte: <b>, five letters, </b> and CRLF make 3 + 5 +
		// 4 + 2 = 14 bytes.
		doc.setEncoding("ISO-8859-1");
		doc.addField("Name", "model", "Device", "", FieldTypes.String, null);
		doc.fillFieldValues(new Device("S", "Größe", 1, 1), "");
		doc.setTemplate("<b>${model}</b>");
		Path file = dir.resolve("doc.html");
		doc.open(file.toString());
		doc.render();
		// An empty renderLine adds only the CRLF line end.
		doc.renderLine("");
		doc.close();
		assertEquals("<b>Größe</b>\r\n", Files.readString(file, StandardCharsets.ISO_8859_1));
		assertEquals(14, Files.size(file));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.setEncoding("UTF-8");
		// The same doc writes again to a stream, now in UTF-8 and without a line end.
		doc.open(out);
		doc.renderParsed();
		doc.close();
		assertEquals("<b>Größe</b>", out.toString(StandardCharsets.UTF_8));
	}

	@Test
	void htmlTablesRenderSeveralBeans() throws Exception {
		HTMLTable table = new HTMLTable();
		// Output goes to an in-memory string, read with getString before close.
		table.setStringWriter(true);
		// The two cell styles alternate; the first data row gets the odd style.
		table.setTdStyle("background:#eee;");
		table.setTdStyleOdd("background:#fff;");
		table.addField("Serial", "serial", "Device", "", FieldTypes.String, null);
		table.addField("Pages", "pages", "Device", "", FieldTypes.Integer, null);
		// The Placeholder field produces no column.
		table.addField("Spacer", "", "", "", FieldTypes.Placeholder, null);
		table.open(null);
		table.renderTableStart("width:100%");
		table.renderTableHeader();
		// Integers are right-aligned and grouped, so 1500 prints as 1,500.
		for (Device device : List.of(new Device("A1", "m", 1500, 0), new Device("B2", "m", 7, 0))) {
			table.fillFieldValues(device, "");
			table.renderTableLine();
		}
		// The colour goes into the row style, and the line repeats the values still filled from
		// the last bean; the parity is back to odd.
		table.renderTableLine("red;");
		table.renderTableEnd();
		String html = table.getString();
		table.close();
		// Every line ends with CRLF, the closing tag included.
		assertEquals(String.join("\r\n",
				"<table style=\"width:100%\" >",
				"<tr style=\"\" ><th nowrap style=\"\" >Serial</th><th nowrap style=\"\" >Pages</th></tr>",
				"<tr style=\"\" ><td nowrap style=\"background:#fff;\" >A1</td><td nowrap style=\"background:#fff;text-align: right;\" >1,500</td></tr>",
				"<tr style=\"\" ><td nowrap style=\"background:#eee;\" >B2</td><td nowrap style=\"background:#eee;text-align: right;\" >7</td></tr>",
				"<tr style=\" color:red;\" ><td nowrap style=\"background:#fff;\" >B2</td><td nowrap style=\"background:#fff;text-align: right;\" >7</td></tr>",
				"</table>", ""), html);
	}
}
