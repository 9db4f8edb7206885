/*
 * Stand-in for the BI server, used for running and testing the app on this machine (see BiServer).
 * This file lays out and draws a report's images and writes the report as the client reads it.
 */
package biserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Draws a report for the session's picture settings: quality scales the image (low 360x240,
 * medium 480x320, high 720x480 in landscape; portrait swaps the sides) and sets the JPEG quality,
 * contrast mode 1 draws light text on a dark background. The components lie top to bottom under
 * the title, the chart or table taking the rest of the image; their rects in the answer are the
 * ones drawn.
 */
final class ReportRenderer {

	/** A component placed on an image; child rects are relative to the component. */
	private static final class Placed {
		final BiData.ComponentDef mDef;
		int mX;
		int mY;
		int mW;
		int mH;
		final List<String> mChildIds = new ArrayList<String>();
		final List<int[]> mChildren = new ArrayList<int[]>();
		ReportView.TableModel mTable;
		int[] mColumnWidths;
		int[] mRowHeights;
		BufferedImage mTableImage;

		Placed(BiData.ComponentDef def) {
			mDef = def;
		}

		void child(String id, int x, int y, int w, int h) {
			mChildIds.add(id);
			mChildren.add(new int[] { x, y, w, h });
		}
	}

	private final ReportView mView;
	private final BiData.ReportDef mReport;
	private final double mScale;
	private final int mWidth;
	private final int mHeight;
	private final float mJpegQuality;
	private final Color mBackground;
	private final Color mText;
	private final Color mGrid;
	private final Color mHeader;
	private final Color mAccent;
	private final Font mFont;
	private final Font mBold;
	private final Font mTitle;

	ReportRenderer(ReportView view) {
		mView = view;
		mReport = view.mReport;
		Session s = view.mSession;
		mScale = s.mQuality.equals("low") ? 0.75 : s.mQuality.equals("high") ? 1.5 : 1;
		mJpegQuality = s.mQuality.equals("low") ? 0.6f : s.mQuality.equals("high") ? 0.92f : 0.8f;
		boolean portrait = s.mOrientation.equals("portrait");
		mWidth = px(portrait ? 320 : 480);
		mHeight = px(portrait ? 480 : 320);
		if (s.mContrast.equals("contrastmode=1")) {
			mBackground = new Color(0x141414);
			mText = new Color(0xEEEEEE);
			mGrid = new Color(0x5A5A5A);
			mHeader = new Color(0x2A3038);
			mAccent = new Color(0x78B4F0);
		} else {
			mBackground = Color.WHITE;
			mText = new Color(0x202020);
			mGrid = new Color(0xB8B8B8);
			mHeader = new Color(0xE6EBF2);
			mAccent = new Color(0x3C78B4);
		}
		mFont = new Font(Font.SANS_SERIF, Font.PLAIN, px(11));
		mBold = mFont.deriveFont(Font.BOLD);
		mTitle = new Font(Font.SANS_SERIF, Font.BOLD, px(14));
	}

	private int px(double v) {
		return (int) Math.round(v * mScale);
	}

	/* ---------------------------------------------------------------- answers */

	/** The report with image 0, its components and tables, its filters and its action list. */
	String reportXml() {
		Xml x = new Xml();
		boolean transaction = mView.mSession.mPending.containsKey(mReport.mDataset.mId);
		x.open("analysisreport", "identifier", mReport.mId, "name", mReport.mName, "imagecount",
				mReport.mImages.size(), "transaction_active", transaction ? "1" : "0");
		x.raw(imageXml(0));
		for (BiData.FilterDef f : mReport.mFilters)
			filterXml(x, f, null, true);
		for (BiData.ActionDef a : mReport.mActions)
			actionXml(x, a);
		x.close("analysisreport");
		return x.toString();
	}

	/** One image with its components, and for tables their four table images. */
	String imageXml(int index) {
		BiData.ImageDef image = mReport.mImages.get(index);
		List<Placed> placed = layout(image);
		Xml x = new Xml();
		x.empty("image", "name", image.mName, "base64stream", encode(draw(image, placed), "jpg"));
		for (Placed p : placed)
			componentXml(x, p);
		for (Placed p : placed) {
			if (p.mTable != null) {
				int cornerW = sum(p.mColumnWidths, p.mTable.mRowDims.size());
				int cornerH = sum(p.mRowHeights, p.mTable.mColDims.size());
				BufferedImage t = p.mTableImage;
				x.empty("image", "name", p.mDef.mName, "assignedtoidentifier", p.mDef.mId,
						"base64stream", encode(copy(t, cornerW, cornerH, t.getWidth() - cornerW,
								t.getHeight() - cornerH), "png"),
						"attachment_cornerimage", encode(copy(t, 0, 0, cornerW, cornerH), "png"),
						"attachment_colheaderimage", encode(copy(t, 0, 0, t.getWidth(), cornerH), "png"),
						"attachment_rowheaderimage", encode(copy(t, 0, 0, cornerW, t.getHeight()), "png"));
			}
		}
		return x.toString();
	}

	/**
	 * A filter with its values below parent (the top level for null) and, if asked, its current
	 * selection. A user input filter offers no values, only its selection.
	 */
	void filterXml(Xml x, BiData.FilterDef f, String parent, boolean withSelection) {
		List<String> selection = mView.selection(f);
		x.open("filter", "name", f.mName, "caption", f.mCaption, "identifier", f.mId, "objecttype",
				f.mType, "multiselect", f.mMultiSelect ? 1 : 0, "maxlevel",
				Math.max(0, f.mLevels.size() - 1), "userinput", f.mUserInput ? 1 : 0);
		for (String value : mView.values(f, parent)) {
			x.empty("valuepair", "value", value, "valuedescription", ReportView.describe(value),
					"elementselected", selection.contains(value) ? 1 : 0);
		}
		if (withSelection) {
			x.open("currentselection");
			for (String value : selection) {
				x.empty("valuepair", "value", value, "valuedescription", ReportView.describe(value),
						"elementselected", 1);
			}
			x.close("currentselection");
		}
		x.close("filter");
	}

	private void actionXml(Xml x, BiData.ActionDef a) {
		boolean url = a.mUrl != null;
		x.empty("analysisreport_action", "identifier", a.mId, "name", a.mName, "caption", a.mCaption,
				"type", url ? "targeturl" : "targetreport", "target", url ? "" : a.mTarget,
				"targetname", url ? a.mUrl : a.mTargetName, "close", "0");
	}

	private void componentXml(Xml x, Placed p) {
		BiData.ComponentDef c = p.mDef;
		String type;
		switch (c.mKind) {
		case "actionbar":
			type = "Actionbar";
			break;
		case "filterbar":
			type = "Filterbar";
			break;
		case "selectionbar":
			type = "Selectionbar";
			break;
		case "table":
			type = "Table";
			break;
		default:
			return;
		}
		Object[] common = { "objecttype", type, "identifier", c.mId, "name", c.mName, "rect_x", p.mX,
				"rect_y", p.mY, "rect_cx", p.mW, "rect_cy", p.mH, "fontsize", px(11), "fontbold",
				type.equals("Actionbar") ? 1 : 0, "fontitalic", 0 };
		if (p.mTable != null) {
			Object[] table = { "attachment_colheaderlevels", p.mTable.mColDims.size(),
					"attachment_rowheaderlevels", p.mTable.mRowDims.size(),
					"attachment_columnwidths", join(p.mColumnWidths), "attachment_rowheights",
					join(p.mRowHeights) };
			Object[] all = new Object[common.length + table.length];
			System.arraycopy(common, 0, all, 0, common.length);
			System.arraycopy(table, 0, all, common.length, table.length);
			x.empty("component", all);
			return;
		}
		x.open("component", common);
		x.open("children");
		for (int i = 0; i < p.mChildren.size(); i++) {
			int[] r = p.mChildren.get(i);
			x.empty("child", "identifier", p.mChildIds.get(i), "rect_x", r[0], "rect_y", r[1],
					"rect_cx", r[2], "rect_cy", r[3]);
		}
		x.close("children");
		x.open("datasource");
		if (type.equals("Actionbar")) {
			for (BiData.ActionDef a : c.mActions)
				actionXml(x, a);
		} else if (type.equals("Filterbar")) {
			for (String name : c.mFilters)
				x.empty("filterbarassignment", "name", name);
		} else {
			for (String name : c.mFilters)
				filterXml(x, mReport.filterByName(name), null, true);
		}
		x.close("datasource");
		x.close("component");
	}

	/** Text lines of the PDF: the filter selection and the data of one image, or of all for -1. */
	List<String> pdfLines(int imageIndex) {
		List<String> lines = new ArrayList<String>();
		lines.add("Filters");
		for (BiData.FilterDef f : mReport.mFilters)
			lines.add("  " + f.mCaption + ": " + mView.selectionText(f));
		for (int i = 0; i < mReport.mImages.size(); i++) {
			if (imageIndex >= 0 && i != imageIndex)
				continue;
			BiData.ImageDef image = mReport.mImages.get(i);
			lines.add("");
			lines.add("Image " + (i + 1) + ": " + image.mName);
			for (BiData.ComponentDef c : image.mComponents) {
				if (c.mKind.equals("chart")) {
					for (Map.Entry<String, Double> e : mView.groups(c.mBy).entrySet())
						lines.add(String.format("  %-18s %10s", e.getKey(), ReportView.format(e.getValue())));
				} else if (c.mKind.equals("table")) {
					ReportView.TableModel t = mView.table(c);
					StringBuilder head = new StringBuilder(String.format("  %-18s", ""));
					for (int col = 0; col < t.mColSlots.size(); col++)
						head.append(String.format(" %9s", fit(t.colLabel(col).replace(" / ", " "), 9)));
					lines.add(head.toString());
					for (int row = 0; row < t.mRowSlots.size(); row++) {
						StringBuilder sb = new StringBuilder(String.format("  %-18s", fit(t.rowLabel(row), 18)));
						for (int col = 0; col < t.mColSlots.size(); col++)
							sb.append(String.format(" %9s", ReportView.format(mView.sum(t.cellRecords(row, col)))));
						lines.add(sb.toString());
					}
				}
			}
		}
		return lines;
	}

	private static String fit(String text, int length) {
		return text.length() <= length ? text : text.substring(0, length);
	}

	/* ---------------------------------------------------------------- layout */

	private List<Placed> layout(BiData.ImageDef image) {
		int margin = px(8);
		int gap = px(6);
		int avail = mWidth - 2 * margin;
		int y = margin + px(20) + gap;
		List<Placed> result = new ArrayList<Placed>();
		for (BiData.ComponentDef c : image.mComponents) {
			Placed p = new Placed(c);
			p.mX = margin;
			p.mY = y;
			if (c.mKind.equals("actionbar")) {
				int n = c.mActions.size();
				int w = Math.min(px(110), (avail - (n - 1) * gap) / n);
				for (int i = 0; i < n; i++)
					p.child(c.mActions.get(i).mId, i * (w + gap), 0, w, px(24));
				p.mW = n * w + (n - 1) * gap;
				p.mH = px(24);
			} else if (c.mKind.equals("filterbar")) {
				int label = px(56);
				int field = px(88);
				int pair = label + px(4) + field;
				int perRow = Math.max(1, (avail + gap) / (pair + gap));
				int n = c.mFilters.size();
				for (int i = 0; i < n; i++) {
					int cx = (i % perRow) * (pair + gap);
					int cy = (i / perRow) * px(26);
					p.child(c.mId + "-" + c.mFilters.get(i) + "-label", cx, cy, label, px(22));
					p.child(c.mId + "-" + c.mFilters.get(i) + "-field", cx + label + px(4), cy, field, px(22));
				}
				p.mW = Math.min(n, perRow) * (pair + gap) - gap;
				p.mH = ((n + perRow - 1) / perRow) * px(26) - px(4);
			} else if (c.mKind.equals("selectionbar")) {
				int label = px(60);
				for (int i = 0; i < c.mFilters.size(); i++) {
					BiData.FilterDef f = mReport.filterByName(c.mFilters.get(i));
					int n = Math.max(1, mView.values(f, null).size());
					int w = Math.min(px(64), (avail - label) / n);
					p.child(f.mId, label, i * px(26), w, px(22));
					p.mW = Math.max(p.mW, label + n * w);
				}
				p.mH = c.mFilters.size() * px(26) - px(4);
			} else if (c.mKind.equals("chart")) {
				p.mW = avail;
				p.mH = Math.max(0, mHeight - margin - y);
			} else if (c.mKind.equals("table")) {
				p.mTable = mView.table(c);
				p.mColumnWidths = p.mTable.columnWidths(px(70), px(54));
				p.mRowHeights = p.mTable.rowHeights(px(20));
				p.mTableImage = drawTable(p.mTable, p.mColumnWidths, p.mRowHeights);
				p.mW = Math.min(p.mTableImage.getWidth(), avail);
				p.mH = Math.max(0, Math.min(p.mTableImage.getHeight(), mHeight - margin - y));
			}
			y += p.mH + gap;
			result.add(p);
		}
		return result;
	}

	/* ---------------------------------------------------------------- drawing */

	private Graphics2D graphics(BufferedImage image) {
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(mBackground);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		return g;
	}

	private BufferedImage draw(BiData.ImageDef image, List<Placed> placed) {
		BufferedImage img = new BufferedImage(mWidth, mHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = graphics(img);
		int margin = px(8);
		g.setColor(mText);
		g.setFont(mFont);
		text(g, image.mName, margin, margin, mWidth - 2 * margin, px(20), 1);
		g.setFont(mTitle);
		text(g, mReport.mName, margin, margin, mWidth - 2 * margin - g.getFontMetrics(mFont)
				.stringWidth(image.mName) - px(8), px(20), -1);
		for (Placed p : placed) {
			BiData.ComponentDef c = p.mDef;
			if (c.mKind.equals("actionbar")) {
				for (int i = 0; i < p.mChildren.size(); i++)
					button(g, p, p.mChildren.get(i), c.mActions.get(i).mCaption);
			} else if (c.mKind.equals("filterbar")) {
				for (int i = 0; i < c.mFilters.size(); i++) {
					BiData.FilterDef f = mReport.filterByName(c.mFilters.get(i));
					int[] label = p.mChildren.get(2 * i);
					int[] field = p.mChildren.get(2 * i + 1);
					g.setColor(mText);
					g.setFont(mBold);
					text(g, f.mCaption + ":", p.mX + label[0], p.mY + label[1], label[2], label[3], -1);
					g.setColor(mHeader);
					g.fillRoundRect(p.mX + field[0], p.mY + field[1], field[2], field[3], px(6), px(6));
					g.setColor(mGrid);
					g.drawRoundRect(p.mX + field[0], p.mY + field[1], field[2] - 1, field[3] - 1, px(6), px(6));
					g.setColor(mText);
					g.setFont(mFont);
					text(g, mView.selectionText(f), p.mX + field[0] + px(5), p.mY + field[1],
							field[2] - px(10), field[3], -1);
				}
			} else if (c.mKind.equals("selectionbar")) {
				for (int i = 0; i < c.mFilters.size(); i++) {
					BiData.FilterDef f = mReport.filterByName(c.mFilters.get(i));
					int[] first = p.mChildren.get(i);
					g.setColor(mText);
					g.setFont(mBold);
					text(g, f.mCaption + ":", p.mX, p.mY + first[1], first[0] - px(4), first[3], -1);
					List<String> values = mView.values(f, null);
					for (int v = 0; v < values.size(); v++) {
						int bx = p.mX + first[0] + v * first[2];
						checkBox(g, bx, p.mY + first[1], first[2], first[3], values.get(v),
								mView.selection(f).contains(values.get(v)));
					}
				}
			} else if (c.mKind.equals("chart")) {
				chart(g, p);
			} else if (c.mKind.equals("table")) {
				g.drawImage(p.mTableImage, p.mX, p.mY, p.mX + p.mW, p.mY + p.mH, 0, 0, p.mW, p.mH, null);
			}
		}
		g.dispose();
		return img;
	}

	private void button(Graphics2D g, Placed p, int[] r, String caption) {
		int x = p.mX + r[0];
		int y = p.mY + r[1];
		g.setPaint(new GradientPaint(x, y, new Color(0x475568), x, y + r[3], new Color(0x232A34)));
		g.fillRoundRect(x, y, r[2], r[3], px(6), px(6));
		g.setColor(Color.WHITE);
		g.setFont(mBold);
		text(g, caption, x + px(4), y, r[2] - px(8), r[3], 0);
	}

	private void checkBox(Graphics2D g, int x, int y, int w, int h, String label, boolean checked) {
		int box = px(12);
		int by = y + (h - box) / 2;
		g.setColor(checked ? mAccent : mBackground);
		g.fillRect(x + px(2), by, box, box);
		g.setColor(mGrid);
		g.drawRect(x + px(2), by, box, box);
		if (checked) {
			g.setColor(Color.WHITE);
			g.drawLine(x + px(4), by + box / 2, x + px(2) + box / 2 - px(1), by + box - px(3));
			g.drawLine(x + px(2) + box / 2 - px(1), by + box - px(3), x + box, by + px(3));
		}
		g.setColor(mText);
		g.setFont(mFont);
		text(g, label, x + box + px(5), y, w - box - px(6), h, -1);
	}

	private void chart(Graphics2D g, Placed p) {
		if (p.mH < px(50))
			return;
		g.setColor(mGrid);
		g.drawRect(p.mX, p.mY, p.mW - 1, p.mH - 1);
		g.setColor(mText);
		g.setFont(mBold);
		StringBuilder by = new StringBuilder();
		for (String dim : p.mDef.mBy)
			by.append(by.length() > 0 ? " and " : "").append(dim);
		text(g, ReportView.capitalize(mReport.mDataset.mMeasure) + " by " + by, p.mX + px(6),
				p.mY + px(2), p.mW - px(12), px(18), -1);
		LinkedHashMap<String, Double> groups = mView.groups(p.mDef.mBy);
		g.setFont(mFont);
		if (groups.isEmpty()) {
			text(g, "No data", p.mX, p.mY, p.mW, p.mH, 0);
			return;
		}
		double max = 1;
		for (double v : groups.values())
			max = Math.max(max, v);
		int left = p.mX + px(6);
		int top = p.mY + px(36);
		int bottom = p.mY + p.mH - px(18);
		int slot = (p.mW - px(12)) / groups.size();
		int i = 0;
		for (Map.Entry<String, Double> e : groups.entrySet()) {
			int x = left + i * slot;
			int h = (int) ((bottom - top) * e.getValue() / max);
			g.setColor(mAccent);
			g.fillRect(x + slot / 5, bottom - h, slot - 2 * (slot / 5), h);
			g.setColor(mText);
			text(g, ReportView.format(e.getValue()), x, bottom - h - px(16), slot, px(16), 0);
			text(g, e.getKey(), x, bottom + px(2), slot, px(16), 0);
			i++;
		}
		g.setColor(mGrid);
		g.drawLine(left, bottom, p.mX + p.mW - px(6), bottom);
	}

	/**
	 * The whole table: corner, column headers, row headers and data cells. The four table images
	 * of the answer are cut from it.
	 */
	private BufferedImage drawTable(ReportView.TableModel t, int[] widths, int[] heights) {
		int headerCols = t.mRowDims.size();
		int headerRows = t.mColDims.size();
		int[] xs = offsets(widths);
		int[] ys = offsets(heights);
		BufferedImage img = new BufferedImage(xs[widths.length], ys[heights.length], BufferedImage.TYPE_INT_RGB);
		Graphics2D g = graphics(img);
		g.setColor(mHeader);
		g.fillRect(0, 0, img.getWidth(), ys[headerRows]);
		g.fillRect(0, 0, xs[headerCols], img.getHeight());
		g.setFont(mBold);

		// corner: the column dimensions, then the row dimensions in the last header row
		for (int r = 0; r < headerRows - 1; r++)
			cell(g, ReportView.capitalize(t.mColDims.get(r)), 0, ys[r], xs[headerCols], heights[r], 1);
		for (int c = 0; c < headerCols; c++)
			cell(g, ReportView.capitalize(t.mRowDims.get(c)), xs[c], ys[headerRows - 1], widths[c],
					heights[headerRows - 1], -1);

		// column headers; the outer level of two spans its inner members
		for (int depth = 0; depth < headerRows; depth++) {
			for (int col = 0; col < t.colCount();) {
				int end = span(t.mColSlots, t.mColDims.size(), depth, col);
				cell(g, ReportView.TableModel.headerLabel(t.mColSlots, t.mColDims, col, depth),
						xs[headerCols + col], ys[depth], xs[headerCols + end] - xs[headerCols + col],
						heights[depth], 0);
				col = end;
			}
		}
		// row headers
		for (int depth = 0; depth < headerCols; depth++) {
			for (int row = 0; row < t.rowCount();) {
				int end = span(t.mRowSlots, t.mRowDims.size(), depth, row);
				cell(g, ReportView.TableModel.headerLabel(t.mRowSlots, t.mRowDims, row, depth), xs[depth],
						ys[headerRows + row], widths[depth], ys[headerRows + end] - ys[headerRows + row], -1);
				row = end;
			}
		}
		// data
		g.setFont(mFont);
		for (int row = 0; row < t.rowCount(); row++) {
			for (int col = 0; col < t.colCount(); col++) {
				List<Integer> records = t.cellRecords(row, col);
				cell(g, records == null ? "" : ReportView.format(mView.sum(records)), xs[headerCols + col],
						ys[headerRows + row], widths[headerCols + col], heights[headerRows + row], 1);
			}
		}
		g.dispose();
		return img;
	}

	/** End (exclusive) of the cells sharing the outer member at the given depth. */
	private static int span(List<String[]> slots, int levels, int depth, int start) {
		int end = start + 1;
		if (depth == 0 && levels > 1) {
			while (end < slots.size() && slots.get(end)[0].equals(slots.get(start)[0]))
				end++;
		}
		return end;
	}

	private void cell(Graphics2D g, String text, int x, int y, int w, int h, int align) {
		g.setColor(mGrid);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(mText);
		text(g, text, x + px(4), y, w - px(8), h, align);
	}

	/** Draws text cut to the width, vertically centred; align -1 left, 0 centre, 1 right. */
	private static void text(Graphics2D g, String text, int x, int y, int w, int h, int align) {
		FontMetrics fm = g.getFontMetrics();
		String t = text;
		if (fm.stringWidth(t) > w) {
			while (t.length() > 0 && fm.stringWidth(t + "\u2026") > w)
				t = t.substring(0, t.length() - 1);
			t = t + "\u2026";
		}
		int tx = align < 0 ? x : align == 0 ? x + (w - fm.stringWidth(t)) / 2 : x + w - fm.stringWidth(t);
		g.drawString(t, tx, y + (h - fm.getHeight()) / 2 + fm.getAscent());
	}

	/* ---------------------------------------------------------------- helpers */

	private static int[] offsets(int[] sizes) {
		int[] result = new int[sizes.length + 1];
		for (int i = 0; i < sizes.length; i++)
			result[i + 1] = result[i] + sizes[i];
		return result;
	}

	private static int sum(int[] sizes, int count) {
		return offsets(sizes)[count];
	}

	private static String join(int[] sizes) {
		StringBuilder sb = new StringBuilder();
		for (int s : sizes)
			sb.append(sb.length() > 0 ? ";" : "").append(s);
		return sb.toString();
	}

	private static BufferedImage copy(BufferedImage source, int x, int y, int w, int h) {
		BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.drawImage(source, 0, 0, w, h, x, y, x + w, y + h, null);
		g.dispose();
		return img;
	}

	/** Base64 of the image as "jpg" (at the quality's JPEG quality) or "png". */
	private String encode(BufferedImage image, String format) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (format.equals("png")) {
				ImageIO.write(image, "png", out);
			} else {
				ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
				ImageWriteParam param = writer.getDefaultWriteParam();
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionQuality(mJpegQuality);
				try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
					writer.setOutput(ios);
					writer.write(null, new IIOImage(image, null, null), param);
				}
				writer.dispose();
			}
			return Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
