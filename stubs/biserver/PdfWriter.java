/*
 * Stand-in for the BI server, used for running and testing the app on this machine (see BiServer).
 * This file writes the small PDF documents of getReportPDF and getImagePDF.
 */
package biserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a PDF 1.4 document of one A4 page: a title in Helvetica Bold and text lines in Courier.
 * Lines that do not fit on the page are left out.
 */
final class PdfWriter {
	private static final int MAX_LINES = 66;

	private PdfWriter() {
	}

	static byte[] write(String title, List<String> lines) {
		StringBuilder content = new StringBuilder();
		content.append("BT\n/F1 14 Tf\n40 800 Td\n(").append(escape(title)).append(") Tj\n");
		content.append("/F2 9 Tf\n11 TL\nT*\n");
		for (int i = 0; i < lines.size() && i < MAX_LINES; i++)
			content.append("T*\n(").append(escape(lines.get(i))).append(") Tj\n");
		content.append("ET\n");
		byte[] stream = content.toString().getBytes(StandardCharsets.ISO_8859_1);

		List<String> objects = new ArrayList<String>();
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
		objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] "
				+ "/Resources << /Font << /F1 4 0 R /F2 5 0 R >> >> /Contents 6 0 R >>");
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>");
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Courier /Encoding /WinAnsiEncoding >>");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int[] offsets = new int[objects.size() + 2];
		append(out, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
		for (int i = 0; i < objects.size(); i++) {
			offsets[i + 1] = out.size();
			append(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
		}
		int streamObject = objects.size() + 1;
		offsets[streamObject] = out.size();
		append(out, streamObject + " 0 obj\n<< /Length " + stream.length + " >>\nstream\n");
		out.write(stream, 0, stream.length);
		append(out, "\nendstream\nendobj\n");

		int xref = out.size();
		StringBuilder sb = new StringBuilder();
		sb.append("xref\n0 ").append(streamObject + 1).append("\n0000000000 65535 f \n");
		for (int i = 1; i <= streamObject; i++)
			sb.append(String.format("%010d 00000 n \n", offsets[i]));
		sb.append("trailer\n<< /Size ").append(streamObject + 1).append(" /Root 1 0 R >>\nstartxref\n")
				.append(xref).append("\n%%EOF\n");
		append(out, sb.toString());
		return out.toByteArray();
	}

	private static void append(ByteArrayOutputStream out, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		out.write(bytes, 0, bytes.length);
	}

	/** Escapes a string literal; characters outside Latin-1 become '?'. */
	private static String escape(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '(' || c == ')' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 32 || c > 255)
				sb.append('?');
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
