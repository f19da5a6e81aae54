/*
 * Tests Populatepdf end to end. Each test builds a fillable PDF in a temporary folder, runs the
 * code under test, and reads the result back with PDFBox text extraction. The tests expect a
 * two-element result: "0" and the output path on success, or "-1" and an empty string on failure.
 */
package com.garlevel.Populatepdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PopulatepdfTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * TemporaryFolder.newFile throws if the file already exists, so each test may call this only
	 * once. Fields are stacked 40 points apart; for example, i=2 gives a box from y=620 to y=640.
	 * Only "country" starts with a value.
	 */
	private String template() throws Exception {
		File f = tmp.newFile("template.pdf");
		Document doc = new Document();
		PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(f));
		doc.open();
		String[][] fields = {{"name", ""}, {"city", ""}, {"country", "Norway"}};
		for (int i = 0; i < fields.length; i++) {
			TextField field = new TextField(writer, new Rectangle(50, 700 - 40 * i, 300, 720 - 40 * i), fields[i][0]);
			field.setText(fields[i][1]);
			writer.addAnnotation(field.getTextField());
		}
		// Without this, closing a document whose page holds only annotations fails because the
		// document has no pages.
		writer.setPageEmpty(false);
		doc.close();
		return f.getPath();
	}

	private static String text(String pdf) throws Exception {
		try (PDDocument doc = Loader.loadPDF(new File(pdf))) {
			return new PDFTextStripper().getText(doc);
		}
	}

	@Test
	public void fillsAndFlattensKeepingTemplateValues() throws Exception {
		String out = new File(tmp.getRoot(), "out.pdf").getPath();
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("name", "Ann");
		data.put("city", "Oslo");
		data.put("country", "");
		assertArrayEquals(new String[] {"0", out}, Populatepdf.ProcesspdfFile(false, template(), data, out));
		assertTrue(new PdfReader(out).getAcroFields().getFields().isEmpty());
		String text = text(out);
		assertTrue(text, text.contains("Ann") && text.contains("Oslo") && text.contains("Norway"));
	}

	@Test
	public void missingTemplateFails() throws Exception {
		String out = new File(tmp.getRoot(), "out.pdf").getPath();
		assertArrayEquals(new String[] {"-1", ""}, Populatepdf.ProcesspdfFile(false, "no-such.pdf", new HashMap<String, String>(), out));
		String locked = new File(tmp.getRoot(), "locked.pdf").getPath();
		PdfStamper stamper = new PdfStamper(new PdfReader(template()), new FileOutputStream(locked));
		// With a null user password the file opens without one but carries owner-only encryption,
		// which must also give "-1".
		stamper.setEncryption(null, "owner".getBytes(), 0, PdfWriter.STANDARD_ENCRYPTION_128);
		stamper.close();
		assertArrayEquals(new String[] {"-1", ""}, Populatepdf.ProcesspdfFile(false, locked, new HashMap<String, String>(), out));
		// /proc/self/fd lists this process's open descriptors (Linux only), so no handle to the
		// output may stay open after a failure.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(fd.getCanonicalPath().equals(new File(out).getCanonicalPath()));
	}

	@Test
	public void mainFillsFromArguments() throws Exception {
		String out = new File(tmp.getRoot(), "main.pdf").getPath();
		Populatepdf.main(new String[] {template(), out, "name=Ann", "city=Oslo"});
		String text = text(out);
		assertTrue(text, text.contains("Ann") && text.contains("Oslo"));
	}
}
