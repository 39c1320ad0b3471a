package components.common.templates;

import components.base.utils.StringUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TemplateParser extends FieldRenderer {


	private static final String PLACEHOLDER = "(\\$\\{(.*?)\\})";
	private static final Pattern matchPlaceholder = Pattern.compile(PLACEHOLDER);
	private static final String REPLACEHOLDER = "\\$\\{%s\\}";

	private String template = "";
	private String parsed = "";

	protected String tplEncoding = "UTF-8";

	public synchronized String getTemplate() {
		return template;
	}
	
	public synchronized String getTplEncoding() {
		return tplEncoding;
	}
	
	public synchronized void setTplEncoding(String tplEncoding) {
		this.tplEncoding = tplEncoding;
	}

	public synchronized void setTemplate(String template) {
		this.template = template;
	}
	
	public synchronized String getParsed() {
		return parsed;
	}

	public synchronized void clearParsed() {
		parsed = "";
	}

	public void setHtmlLinefeeds() {
		parsed = parsed.replaceAll("(?<!>{1,1})\n", "<br/>\n");
	}

	public void setNoLinefeeds() {
		parsed = parsed.replaceAll("\n" ,"");
	}

	public void setLinefeeds() {
		parsed = parsed.replaceAll("<br>" ,"\n");
		parsed = parsed.replaceAll("<br/>" ,"\n");
	}
	
	public void setHtmlLinefeedsTpl() {
		template = template.replaceAll("(?<!>{1,1})\n", "<br/>\n");
	}
	
	public void escapeTpl() {
		template = StringUtils.escapeHtml(template);
	}

	public void unEscapeTpl() {
		template = StringUtils.unEscapeHtml(template);
	}
	
	public void setNoLinefeedsTpl() {
		template = template.replaceAll("\n" ,"");
	}

	public void setLinefeedsTpl() {
		template = template.replaceAll("<br>" ,"\n");
		template = template.replaceAll("<br/>" ,"\n");
	}


	public String parseTemplate() {

		removePlaceHolders();

		parsed += template;

		Matcher matcher = matchPlaceholder.matcher(parsed);

		while (matcher.find()) {

			if (matcher.groupCount() == 2) {
				String replaceBy = "";
				String field = matcher.group(2);

				String[] splitter = field.split("\\.");

				RenderField renderField = null;
				
				if (splitter.length > 1) {
					renderField = getFieldBySourceName(splitter[0], splitter[1]);
				}
				else {
					renderField = getFieldBySourceName(field);
				}

				if (renderField != null) {
					replaceBy = renderField.render();
				}

				parsed = parsed.replaceAll(String.format(REPLACEHOLDER, Pattern.quote(field)), Matcher.quoteReplacement(replaceBy));


			}

			
		}

		return parsed;

	}

	public String parseTemplate(String template) {

		removePlaceHolders();

		String parsed = template;

		Matcher matcher = matchPlaceholder.matcher(parsed);

		while (matcher.find()) {

			if (matcher.groupCount() == 2) {
				String replaceBy = "";
				String field = matcher.group(2);

				String[] splitter = field.split("\\.");

				RenderField renderField = null;
				
				if (splitter.length > 1) {
					renderField = getFieldBySourceName(splitter[0], splitter[1]);
				}
				else {
					renderField = getFieldBySourceName(field);
				}

				if (renderField != null) {
					replaceBy = renderField.render();
				}

				parsed = parsed.replaceAll(String.format(REPLACEHOLDER, Pattern.quote(field)), Matcher.quoteReplacement(replaceBy));


			}

			
		}

		return parsed;

	}
	
	public void addParsed(String text) {
		parsed += text;
	}
	
	public String loadTemplateBody(String fileName) throws IOException {

		try (FileInputStream fis = new FileInputStream(fileName);
				InputStreamReader isr = new InputStreamReader(fis, tplEncoding)) {
		int blockSize = 1024;
		char[] buffer = new char[blockSize];

		template = "";
		parsed = "";

		int read;
		while ((read = isr.read(buffer, 0, blockSize)) > 0) {
			template += new String(buffer, 0, read);
			Arrays.fill(buffer, '\u0000');
		}
		}

		return template.trim();

	}


	public void saveTemplateBody(String fileName) throws IOException {
		try (FileOutputStream fos = new FileOutputStream(fileName);
				OutputStreamWriter osw = new OutputStreamWriter(fos, tplEncoding)) {
			osw.write(template);
			osw.flush();
		}
	}

}
