/*
 * Tests the naming, file checks, subject template extraction and queue order that NotificationBase
 * provides. It does this through CounterReport, a subclass that only sets the export prefix.
 * Export names are matched by pattern, because they carry the current date and time. The body,
 * template and attachment checks use files in a per-test temporary directory.
 */
package components.common.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.common.tplRenderer.HTMLDoc;
import components.common.tplRenderer.RenderType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NotificationTest {

	@TempDir
	Path dir;

	static class CounterReport extends NotificationBase {
		CounterReport(String agentId) {
			super(agentId);
			// prefix is set after super returns, and every name built without an explicit prefix
			// starts with "counter_".
			prefix = "counter_";
		}
	}

	@Test
	void exportNamesCarryPrefixDateAndExtension() {
		CounterReport report = new CounterReport("agent-1");
		// A stamp is eight date digits, an underscore and six time digits.
		String stamp = "\\d{8}_\\d{6}";
		assertTrue(report.getExportName().matches("counter_" + stamp), report.getExportName());
		assertTrue(report.getExportFileName().matches("counter_" + stamp + "\\.csv"));
		// Each of '/', '+' and '\' becomes '_', so "a/b+c\d" turns into "a_b_c_d". An explicit
		// prefix, as in the next line, replaces "counter_".
		assertTrue(report.getExportName("a/b+c\\d").matches("counter_a_b_c_d_" + stamp));
		assertTrue(report.getExportName("x_", "site/1").matches("x_site_1_" + stamp));
		// renderType picks the extension: excel gives .xlsx and csv gives .csv, which is also what
		// a new report uses.
		report.renderType = RenderType.excel;
		assertTrue(report.getExportFileName("site/1").matches("counter_site_1_" + stamp + "\\.xlsx"));
		// Run id variants keep only the eight date digits and append the run id in place of the
		// time.
		assertTrue(report.getExportNameRunId("x_", "site", "42").matches("x_site_\\d{8}_42"));
		assertTrue(report.getExportNameRunId("site", "42").matches("counter_site_\\d{8}_42"));
		assertTrue(report.getExportFileNameRunId("42").matches("counter_\\d{8}_42\\.xlsx"));
		report.renderType = RenderType.csv;
		assertTrue(report.getExportFileNameRunId("site+2", "42").matches("counter_site_2_\\d{8}_42\\.csv"));
	}

	@Test
	void bodiesSubjectsAndFilesAreChecked() throws Exception {
		CounterReport report = new CounterReport("agent-1");
		// getBody must return the whole file unchanged, including non-ASCII characters, which
		// Files.writeString stores as UTF-8.
		String text = "Zählerstände\n".repeat(200);
		Path body = Files.writeString(dir.resolve("body.html"), text);
		assertEquals(text, report.getBody(body.toString()));

		HTMLDoc doc = new HTMLDoc();
		doc.setTemplate("<subject> Counters of ${agent} </subject>\n<p>${count}</p>\n");
		// The subject line is removed from the template along with its newline, and its trimmed
		// inner text is stored with placeholders left unrendered. A second call finds no subject
		// line and changes nothing.
		report.parseSubjectTplLine(doc);
		assertEquals("Counters of ${agent}", report.subjectTpl);
		assertEquals("<p>${count}</p>\n", doc.getTemplate());
		report.parseSubjectTplLine(doc);
		assertEquals("<p>${count}</p>\n", doc.getTemplate());

		// With no body file and no attachments set, both checks pass. After that a check fails
		// only once a named file is missing.
		assertTrue(report.checkBody());
		assertTrue(report.checkAttachements());
		report.bodyFile = body.toString();
		report.attachment1 = body.toString();
		report.attachment2 = dir.resolve("export.csv").toString();
		assertTrue(report.checkBody());
		assertFalse(report.checkAttachements());
		Files.writeString(dir.resolve("export.csv"), "a;b");
		assertTrue(report.checkAttachements());
		report.bodyFile = dir.resolve("missing.html").toString();
		assertFalse(report.checkBody());

		report.attachment2Name = "Counters.csv";
		// Without a display name, the attachment shows the file name of its path.
		assertEquals("body.html", report.getAttachmentDisplayName("attachment1"));
		assertEquals("Counters.csv", report.getAttachmentDisplayName("attachment2"));

		CounterReport other = new CounterReport("agent-2");
		// Items from the constructor list come out before later additions, first in, first out.
		NotificationQueue queue = new NotificationQueue(List.of(report));
		queue.add(other);
		assertSame(report, queue.poll());
		assertSame(other, queue.poll());
		assertTrue(queue.isEmpty());
	}
}
