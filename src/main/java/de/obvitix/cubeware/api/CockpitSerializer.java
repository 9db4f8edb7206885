/*
 * Turns the XML bodies of the cockpit server's XML-RPC responses into typed result objects,
 * choosing a parser by the name of the remote method that produced the response. deserialize
 * dispatches. Each top-level parser pulls events until END_DOCUMENT and picks out tags by name.
 * Nested helpers consume one subtree with nextTag and return on its closing tag, so each must be
 * called while the parser sits on the start tag it expects. Report parsing gathers images,
 * components, filters and actions in one pass and afterwards links table images to tables by
 * identifier. Tag and attribute names come from the nested TAG and ATTRIBUTE constant classes.
 */
package de.obvitix.cubeware.api;

import android.graphics.Rect;
import android.util.Log;

import de.obvitix.cubeware.api.cmd.ConnectResponse;
import de.obvitix.cubeware.api.cmd.GetFilterResult;
import de.obvitix.cubeware.api.cmd.GetImagePDFResult;
import de.obvitix.cubeware.api.cmd.GetImageResult;
import de.obvitix.cubeware.api.cmd.GetNavigatorObjectsResult;
import de.obvitix.cubeware.api.cmd.GetReportCmd;
import de.obvitix.cubeware.api.cmd.GetReportPDFResult;
import de.obvitix.cubeware.api.cmd.GetReportResult;
import de.obvitix.cubeware.api.cmd.GetSettingsResponse;
import de.obvitix.cubeware.api.cmd.GetTableEventsResult;
import de.obvitix.cubeware.api.cmd.LoginResponse;
import de.obvitix.cubeware.api.cmd.TableEventResult;
import de.obvitix.cubeware.api.model.ActionBar;
import de.obvitix.cubeware.api.model.Component;
import de.obvitix.cubeware.api.model.Environment;
import de.obvitix.cubeware.api.model.Filter;
import de.obvitix.cubeware.api.model.FilterBarAction;
import de.obvitix.cubeware.api.model.Filterbar;
import de.obvitix.cubeware.api.model.KRNLGuid;
import de.obvitix.cubeware.api.model.Language;
import de.obvitix.cubeware.api.model.NavigatorObject;
import de.obvitix.cubeware.api.model.ObjectType;
import de.obvitix.cubeware.api.model.Report;
import de.obvitix.cubeware.api.model.ReportAction;
import de.obvitix.cubeware.api.model.ReportImage;
import de.obvitix.cubeware.api.model.SelectionBar;
import de.obvitix.cubeware.api.model.SelectionBarAction;
import de.obvitix.cubeware.api.model.Table;
import de.obvitix.cubeware.api.model.TableEvent;
import de.obvitix.cubeware.api.model.TableReportImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.caltetec.android.ErrorResponse;
import org.caltetec.android.XMLRPCSerializer;

/**
 * Overrides only deserialize of the library serializer and keeps no fields, so all parse state
 * lives in the locals of each call.
 */
public class CockpitSerializer extends XMLRPCSerializer {

	/**
	 * Matches the method name exactly, except that report methods are looked up through
	 * GetReportCmd.Method; mobile.setFilterValues also yields a GetReportResult. The null check
	 * must come first because the later branches call equals on methodName. An unknown name
	 * returns null rather than throwing.
	 */
	@Override
	public Object deserialize(XmlPullParser parser, String methodName)
			throws XmlPullParserException, IOException {
		Object result = null;
		if (methodName == null)
			result = parseError(parser);
		else if (methodName.equals("mobile.login"))
			result = parseLoginResponse(parser);
		else if (methodName.equals("mobile.connectToEnvironment"))
			result = parseConnectResponse(parser);
		else if (methodName.equals("mobile.getSettings"))
			result = parseGetSettingsResponse(parser);
		else if (GetReportCmd.Method.contains(methodName))
			result = parseGetReportResponse(parser);
		else if (methodName.equals("mobile.getImage"))
			result = parseGetImageResponse(parser);
		else if (methodName.equals("mobile.navigatorGetObjects"))
			result = parseGetNavigatorObjectsResponse(parser);
		else if (methodName.equals("mobile.getFilterValues"))
			result = parseGetFilterResponse(parser);
		else if (methodName.equals("mobile.setFilterValues"))
			result = parseGetReportResponse(parser);
		else if (methodName.equals("mobile.getReportPDF"))
			result = parseGetReportPDFResponse(parser);
		else if (methodName.equals("mobile.getImagePDF"))
			result = parseGetImagePDFResponse(parser);
		else if (methodName.equals("mobile.getTableEvents"))
			result = parseGetTableEventsResponse(parser);
		else if (methodName.equals("mobile.tableEvent"))
			result = parseTableEventResponse(parser);
		return result;
	}

	/**
	 * If no filter tag appears, the loop runs to END_DOCUMENT and the result wraps a null filter.
	 */
	private Object parseGetFilterResponse(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		int ev;
		Filter filter = null;
		do {
			ev = parser.next();
			if (ev == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				if (tag.equals(TAG.FILTER)) {
					// only the first filter is used
					filter = parseFilter(parser);
					// Leaving the loop here leaves the rest of the stream unread, so anything
					// after the first filter's closing tag is ignored.
					break;
				}
			}
		} while (ev != XmlPullParser.END_DOCUMENT);
		return new GetFilterResult(filter);
	}

	/**
	 * Each tableevent element anywhere in the document becomes one TableEvent, kept in document
	 * order. The events are appended to the list obtained from the result object, not passed to a
	 * constructor.
	 */
	private Object parseGetTableEventsResponse(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		int ev;
		GetTableEventsResult result = new GetTableEventsResult();
		List<TableEvent> events = result.getTableEvents();
		do {
			ev = parser.next();
			if (ev == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name.equals(TAG.TABLE_EVENT))
					events.add(parseTableEvent(parser));
			}
		} while (ev != XmlPullParser.END_DOCUMENT);

		return result;
	}

	/**
	 * The reply to a table event is a whole report, parsed by the same routine as getReport.
	 */
	private Object parseTableEventResponse(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		Report report = extractReportFromResponse(parser);

		return new TableEventResult(report);
	}

	/**
	 * Reads only the attributes of the current tableevent tag and does not move the parser.
	 * Missing attributes stay null, and target is wrapped in a KRNLGuid even when null.
	 */
	private TableEvent parseTableEvent(XmlPullParser parser) {
		String cellValue = null;
		String type = null;
		String description = null;
		String settingIndex = null;
		String settingName = null;
		String storedValue = null;
		String target = null;

		for (int i = 0; i < parser.getAttributeCount(); ++i) {
			String attrName = parser.getAttributeName(i);
			if (attrName.equals(ATTRIBUTE.TYPE))
				type = parser.getAttributeValue(i);
			else if (attrName.equals(ATTRIBUTE.CELLVALUE))
				cellValue = parser.getAttributeValue(i);
			else if (attrName.equals(ATTRIBUTE.DESCRIPTION))
				description = parser.getAttributeValue(i);
			else if (attrName.equals(ATTRIBUTE.SETTINGINDEX))
				settingIndex = parser.getAttributeValue(i);
			else if (attrName.equals(ATTRIBUTE.SETTINGNAME))
				settingName = parser.getAttributeValue(i);
			else if (attrName.equals(ATTRIBUTE.STOREDVALUE))
				storedValue = parser.getAttributeValue(i);
			else if (attrName.equals(ATTRIBUTE.TARGET))
				target = parser.getAttributeValue(i);
		}

		return new TableEvent(type, cellValue, description, settingIndex,
				settingName, storedValue, new KRNLGuid(target));
	}

	/**
	 * Used when no method name is known. The error code and description come from the exception
	 * tag's attributes. Text events are added to the description while the last start tag seen was
	 * string.
	 */
	private Object parseError(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		int ev;
		String tag = null;
		String descr = null;
		String error = null;
		do {
			ev = parser.next();
			if (ev == XmlPullParser.START_TAG) {
				tag = parser.getName();
				if (tag.equals(TAG.EXCEPTION)) {
					for (int i = 0; i < parser.getAttributeCount(); ++i) {
						String attrName = parser.getAttributeName(i);
						if (attrName.equals(ATTRIBUTE.ERROR))
							error = parser.getAttributeValue(i);
						else if (attrName.equals(ATTRIBUTE.ERROR_DESCRIPTION))
							descr = parser.getAttributeValue(i);
					}
				}
			} else if (ev == XmlPullParser.TEXT) {
				if (tag != null && tag.equals(TAG.STRING)) {
					// Appending joins text split over several TEXT events, and joins text that
					// follows an errordescription attribute. For example errordescription "Bad"
					// and string text " input" give "Bad input".
					descr = descr == null ? parser.getText() : descr + parser.getText();
				}
			}
		} while (ev != XmlPullParser.END_DOCUMENT);

		return new ErrorResponse(error, descr);
	}

	/**
	 * When several image tags appear, the last one replaces the earlier ones. Components are
	 * collected in document order.
	 */
	private Object parseGetImageResponse(XmlPullParser parser)
			throws NumberFormatException, XmlPullParserException, IOException {
		int ev;
		List<Component> comps = new ArrayList<Component>();
		ReportImage image = null;
		do {
			ev = parser.next();
			if (ev == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				if (tag.equals(TAG.IMAGE))
					image = parseImageTag(parser);
				else if (tag.equals(TAG.COMPONENT)) {
					Component comp = parseReportComponent(parser);
					comps.add(comp);
				}
			}
		} while (ev != XmlPullParser.END_DOCUMENT);
		return new GetImageResult(image, comps);
	}

	private GetReportPDFResult parseGetReportPDFResponse(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// The two PDF methods differ only in the result type wrapped around the same base64
		// string.
		return new GetReportPDFResult(parsePDFResponse(parser));
	}

	private GetImagePDFResult parseGetImagePDFResponse(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		return new GetImagePDFResult(parsePDFResponse(parser));
	}

	/**
	 * Returns the base64stream attribute of the pdf tag still encoded. A later pdf tag overwrites
	 * an earlier one, and the result is null if none has the attribute.
	 */
	private String parsePDFResponse(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		int ev;
		String base64 = null;
		do {
			ev = parser.next();
			if (ev == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				if (tag.equals(TAG.PDF)) {
					for (int i = 0; i < parser.getAttributeCount(); ++i) {
						String attrName = parser.getAttributeName(i);
						if (attrName.equals(ATTRIBUTE.BASE64_STREAM))
							base64 = parser.getAttributeValue(i);
					}
				}
			}
		} while (ev != XmlPullParser.END_DOCUMENT);
		return base64;
	}

	/**
	 * Reads the whole document in one pass. Helpers such as parseFilter and the datasource parsers
	 * consume their subtrees, so tags nested inside a component's children or datasource are not
	 * seen again by this loop. Only top-level filter and analysisreport_action tags reach the
	 * lists here.
	 */
	private Report extractReportFromResponse(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		int ev;
		String reportName = null;
		// Stays 1 when the analysisreport tag has no imagecount attribute.
		int imagecount = 1;
		String reportId = null;
		boolean transaction_active = false;
		List<Component> comps = new ArrayList<Component>();
		List<Filter> filters = new ArrayList<Filter>();
		List<ReportAction> reportActions = new ArrayList<ReportAction>();
		ReportImage image = null;
		Map<KRNLGuid, TableReportImage> tableImages = new HashMap<KRNLGuid, TableReportImage>();

		do {
			ev = parser.next();
			if (ev == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				if (tag.equals(TAG.ANALYSIS_REPORT)) {
					for (int i = 0; i < parser.getAttributeCount(); ++i) {
						String attrName = parser.getAttributeName(i);
						if (attrName.equals(ATTRIBUTE.NAME))
							reportName = parser.getAttributeValue(i);
						else if (attrName.equals(ATTRIBUTE.IMAGECOUNT)) {
							// A non-numeric value throws NumberFormatException, which propagates
							// out of deserialize.
							imagecount = Integer.parseInt(parser.getAttributeValue(i));
						} else if (attrName.equals(ATTRIBUTE.IDENTIFIER))
							reportId = parser.getAttributeValue(i);
						else if (attrName.equals(ATTRIBUTE.TRANSACTION_ACTIVE)) {
							// Only the exact string "1" activates the transaction, so "true" or
							// "yes" leave it false.
							transaction_active = parser.getAttributeValue(i).equals("1");
						}
					}
				} else if (tag.equals(TAG.IMAGE)) {
					ReportImage img = parseImageTag(parser);
					// parseImageTag returns a TableReportImage only when a row-header attachment
					// is present. The first image for each table identifier is kept and later ones
					// are logged and dropped, while for plain images the last one wins.
					if (img instanceof TableReportImage) {
						TableReportImage timg = (TableReportImage) img;
						if (!tableImages.containsKey(timg
								.getAssignedToIdentifier()))
							tableImages.put(timg.getAssignedToIdentifier(),
									timg);
						else
							Log.e("CockpitSerializer",
									"duplicated TableImage for table: "
											+ timg.getAssignedToIdentifier());
					} else
						image = img;
				} else if (tag.equals(TAG.COMPONENT)) {
					Component comp = parseReportComponent(parser);
					comps.add(comp);
				} else if (tag.equals(TAG.FILTER)) {
					Filter filter = parseFilter(parser);
					filters.add(filter);
				} else if (tag.equals(TAG.ANALYSISREPORT_ACTION)) {
					ReportAction action = parseAnalysisReportAction(parser);
					reportActions.add(action);
				}
			}
		} while (ev != XmlPullParser.END_DOCUMENT);

		// Linking happens after the loop, so an image may come before or after its table. The
		// HashMap lookup depends on KRNLGuid's equals and hashCode matching the table id to the
		// assigned identifier.
		for (Component comp : comps) {
			if (comp instanceof Table) {
				TableReportImage timg = tableImages
						.get(((Table) comp).id);
				if (timg != null)
					((Table) comp).setTableImage(timg);
			}
		}

		return new Report(reportId, reportName, image, imagecount, comps,
				filters, reportActions, transaction_active);
	}

	private Object parseGetReportResponse(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// Shared by the report methods, mobile.setFilterValues and nothing else here.
		return new GetReportResult(extractReportFromResponse(parser));
	}

	/**
	 * Expects the parser on a filter start tag. After reading its attributes, parseValuePairs
	 * leaves the parser on the matching filter end tag.
	 */
	private Filter parseFilter(XmlPullParser parser)
			throws XmlPullParserException, IOException {

		String caption = null;
		String multiselect = null;
		String name = null;
		int maxLevel = 0;
		String identifier = null;
		String objecttype = null;
		int userInput = 0;

		List<Filter.FilterValuePair> selectedPairs = new ArrayList<Filter.FilterValuePair>();

		for (int i = 0; i < parser.getAttributeCount(); ++i) {
			String attrName = parser.getAttributeName(i);
			if (attrName.equals(ATTRIBUTE.MULTISELECT)) {
				// Maps 1 to "true" and any other number to "false". A missing attribute leaves
				// null, which the "true".equals test below turns into false.
				multiselect = Integer.parseInt(parser.getAttributeValue(i)) == 1 ? "true" : "false";
			} else if (attrName.equals(ATTRIBUTE.CAPTION))
				caption = parser.getAttributeValue(i);
			else if (attrName.equals(ATTRIBUTE.NAME))
				name = parser.getAttributeValue(i);
			else if (attrName.equals(ATTRIBUTE.IDENTIFIER))
				identifier = parser.getAttributeValue(i);
			else if (attrName.equals(ATTRIBUTE.OBJECT_TYPE))
				objecttype = parser.getAttributeValue(i);
			else if (attrName.endsWith(ATTRIBUTE.MAX_LEVEL)) {
				// Reached for any attribute name ending in maxlevel, because the test above uses
				// endsWith rather than equals.
				maxLevel = Integer.parseInt(parser.getAttributeValue(i));
			} else if (attrName.equals(ATTRIBUTE.USER_INPUT)) {
				// Only 1 counts as user input in the constructor call below; 0, 2 or a missing
				// attribute all give false.
				userInput = Integer.parseInt(parser.getAttributeValue(i));
			}

		}

		// Value pairs inside currentselection are added to selectedPairs as a side effect, and all
		// the others are returned.
		List<Filter.FilterValuePair> pairs = parseValuePairs(parser, selectedPairs);

		return new Filter(name, caption, "true".equals(multiselect), maxLevel,
				identifier, pairs, selectedPairs,
				ObjectType.fromString(objecttype), (userInput == 1));
	}

	/**
	 * Reads only the attributes of the image tag and does not advance the parser. Absent
	 * attributes stay null.
	 */
	private ReportImage parseImageTag(XmlPullParser parser) {
		String imageName = null;
		String base64 = null;
		String attachment_colheaderimage = null;
		String attachment_cornerimage = null;
		String attachment_rowheaderimage = null;
		KRNLGuid assignedToIdentifier = null;

		for (int i = 0; i < parser.getAttributeCount(); ++i) {
			String attrName = parser.getAttributeName(i);
			if (attrName.equals(ATTRIBUTE.NAME))
				imageName = parser.getAttributeValue(i);
			else if (attrName.equals(ATTRIBUTE.BASE64_STREAM))
				base64 = parser.getAttributeValue(i);
			else if (attrName.equals(ATTRIBUTE.ATTACHMENT_COLHEADERIMAGE))
				attachment_colheaderimage = parser.getAttributeValue(i);
			else if (attrName.equals(ATTRIBUTE.ATTACHMENT_CORNERIMAGE))
				attachment_cornerimage = parser.getAttributeValue(i);
			else if (attrName.equals(ATTRIBUTE.ATTACHMENT_ROWHEADERIMAGE))
				attachment_rowheaderimage = parser.getAttributeValue(i);
			else if (attrName.equals(ATTRIBUTE.ASSIGNEDTOIDENTIFIER))
				assignedToIdentifier = new KRNLGuid(parser.getAttributeValue(i));
		}

		// The row-header attachment alone decides the subtype. The column-header, corner and
		// assigned identifier values may still be null in a TableReportImage.
		return attachment_rowheaderimage != null ? new TableReportImage(
				assignedToIdentifier, imageName, base64, attachment_colheaderimage,
				attachment_cornerimage, attachment_rowheaderimage)
				: new ReportImage(imageName, base64);
	}

	/**
	 * Reads the component's attributes, then delegates by object type. Tables are built from the
	 * attributes alone, with the parser left on the component start tag. Every other type reads
	 * the children and datasource subtrees that follow.
	 */
	private Component parseReportComponent(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		boolean isBold = false;
		boolean isItalic = false;
		int fontSize = 0;
		int x = 0;
		int y = 0;
		int cx = 0;
		int cy = 0;
		String objecttype = null;
		// Falls back to a default-constructed KRNLGuid when the tag has no identifier attribute.
		KRNLGuid id = new KRNLGuid();
		String name = null;

		// table data
		int attachment_colheaderlevels = 0;
		int attachment_columnscount = 0;
		String attachment_columnwidths = null;
		int attachment_hasmorerows = 0;
		int attachment_lastrowprinted = 0;
		int attachment_rowcount = 0;
		int attachment_rowheaderlevels = 0;
		String attachment_rowheights = null;

		for (int i = 0; i < parser.getAttributeCount(); ++i) {
			String attrName = parser.getAttributeName(i);
			if (attrName.equals(ATTRIBUTE.FONT_BOLD)) {
				// Only the value 1 sets bold, and the same rule applies to italic below.
				isBold = Integer.parseInt(parser.getAttributeValue(i)) == 1;
			} else if (attrName.equals(ATTRIBUTE.FONT_ITALIC)) {
				isItalic = Integer.parseInt(parser.getAttributeValue(i)) == 1;
			} else if (attrName.equals(ATTRIBUTE.FONT_SIZE)) {
				fontSize = Integer.parseInt(parser.getAttributeValue(i));
			} else if (attrName.equals(ATTRIBUTE.RECT_CX)) {
				cx = Integer.parseInt(parser.getAttributeValue(i));
			} else if (attrName.equals(ATTRIBUTE.RECT_CY)) {
				cy = Integer.parseInt(parser.getAttributeValue(i));
			} else if (attrName.equals(ATTRIBUTE.RECT_X)) {
				x = Integer.parseInt(parser.getAttributeValue(i));
			} else if (attrName.equals(ATTRIBUTE.RECT_Y)) {
				y = Integer.parseInt(parser.getAttributeValue(i));
			} else if (attrName.equals(ATTRIBUTE.OBJECT_TYPE)) {
				objecttype = parser.getAttributeValue(i);
			}
			/* table data */
			else if (attrName.equals(ATTRIBUTE.ATTACHMENT_COLHEADERLEVELS)) {
				attachment_colheaderlevels = Integer.parseInt(parser.getAttributeValue(i));
			} else if (attrName.equals(ATTRIBUTE.ATTACHMENT_COLUMNSCOUNT)) {
				// ignored
			} else if (attrName.equals(ATTRIBUTE.ATTACHMENT_COLUMNWIDTHS))
				attachment_columnwidths = parser.getAttributeValue(i);
			else if (attrName.equals(ATTRIBUTE.ATTACHMENT_HASMOREROWS)) {
				// ignored
			} else if (attrName.equals(ATTRIBUTE.ATTACHMENT_LASTROWPRINTED)) {
				// ignored
			} else if (attrName.equals(ATTRIBUTE.ATTACHMENT_ROWCOUNT)) {
				// ignored
			} else if (attrName.equals(ATTRIBUTE.ATTACHMENT_ROWHEADERLEVELS)) {
				attachment_rowheaderlevels = Integer.parseInt(parser.getAttributeValue(i));
			} else if (attrName.equals(ATTRIBUTE.ATTACHMENT_ROWHEIGHTS)) {
				attachment_rowheights = parser.getAttributeValue(i);
			} else if (attrName.equals(ATTRIBUTE.IDENTIFIER))
				id = new KRNLGuid(parser.getAttributeValue(i));
			else if (attrName.equals(ATTRIBUTE.NAME))
				name = parser.getAttributeValue(i);
		}

		// Only the table branch uses id, name, cx and cy. The other branch receives style and
		// origin only.
		ObjectType t = ObjectType.fromString(objecttype);
		if (t == ObjectType.TABLE)
			return parseTable(parser, attachment_colheaderlevels,
					attachment_columnscount, attachment_columnwidths,
					attachment_hasmorerows, attachment_lastrowprinted,
					attachment_rowcount, attachment_rowheaderlevels,
					attachment_rowheights, name, id, x, y, cx, cy);
		else
			return parseChildrenAndDatasource(parser, isBold, isItalic,
					fontSize, x, y, objecttype);
	}

	/**
	 * Needs a children element as the very next tag. Each child element is turned into a
	 * ComponentChild, and then the datasource is handed to the parser for the component type.
	 */
	private Component parseChildrenAndDatasource(XmlPullParser parser,
			boolean isBold, boolean isItalic, int fontSize, int x, int y,
			String objecttype) throws XmlPullParserException, IOException {

		Component result = null;

		int cx = 0;
		int cy = 0;
		int rx = 0;
		int ry = 0;

		// nextTag skips whitespace but throws on other text, and it has already moved the parser
		// even when require rejects the tag.
		int ev = parser.nextTag();
		try {
			parser.require(XmlPullParser.START_TAG, null, TAG.CHILDREN);
		} catch (XmlPullParserException ex) {
			// Without a children element no component is built and the caller receives null.
			return result;
		}
		List<ComponentChild> children = new ArrayList<CockpitSerializer.ComponentChild>();
		do {
			ev = parser.nextTag();
			// End tags of individual child elements pass through and are ignored; only the
			// children end tag stops the loop.
			if (ev == XmlPullParser.END_TAG
					&& parser.getName().equals(TAG.CHILDREN))
				break;
			if (ev == XmlPullParser.START_TAG) {
				ComponentChild child = new ComponentChild();
				for (int i = 0; i < parser.getAttributeCount(); ++i) {
					String attrName = parser.getAttributeName(i);
					if (attrName.equals(ATTRIBUTE.IDENTIFIER)) {
						child.id = parser.getAttributeValue(i);
					} else if (attrName.equals(ATTRIBUTE.RECT_CX)) {
						// cx, cy, rx and ry are declared outside the loop, so a child missing one
						// of these attributes reuses the previous child's value.
						cx = Integer.parseInt(parser.getAttributeValue(i));
					} else if (attrName.equals(ATTRIBUTE.RECT_CY)) {
						cy = Integer.parseInt(parser.getAttributeValue(i));
					} else if (attrName.equals(ATTRIBUTE.RECT_X)) {
						rx = Integer.parseInt(parser.getAttributeValue(i));
					} else if (attrName.equals(ATTRIBUTE.RECT_Y)) {
						ry = Integer.parseInt(parser.getAttributeValue(i));
					}
				}
				// Child rectangles are relative to the component. For example, a component at
				// x=10, y=20 with a child at rect_x=5, rect_y=0, rect_cx=30, rect_cy=15 gets
				// bounds (15, 20, 45, 35).
				child.bounds.set(x + rx, y + ry, x + rx + cx, y + ry + cy);
				children.add(child);
			}
		} while (true);

		ObjectType t = ObjectType.fromString(objecttype);
		// Only action bars, filter bars and selection bars produce a component. Other types return
		// null with the datasource still unread.
		switch (t) {
		case ACTION_BAR:
			result = parseAnalysisReportActionsFromDatasource(parser, isBold,
					isItalic, fontSize, objecttype, children);
			break;
		case FILTER_BAR:
			result = parseFilterBarAssignment(parser, isBold, isItalic,
					fontSize, objecttype, children);
			break;
		case SELECTION_BAR:
			result = parseSelectionBar(parser, isBold, isItalic, fontSize,
					children);
			break;
		default:
			break;
		}
		return result;
	}

	private Component parseTable(XmlPullParser parser,
			int attachment_colheaderlevels, int attachment_columnscount,
			String attachment_columnwidths, int attachment_hasmorerows,
			int attachment_lastrowprinted, int attachment_rowcount,
			int attachment_rowheaderlevels, String attachment_rowheights,
			String name, KRNLGuid id, int x, int y, int cx, int cy)
			{
		// Builds the Table from attribute values only and never reads from the parser; cx and cy
		// give the table's size.
		return new Table(name, 
				id, 
				x,
				y,
				attachment_columnwidths, 
				attachment_colheaderlevels, 
				attachment_rowheights, 
				attachment_rowheaderlevels, 
				cx,
				cy);
	}

	/**
	 * The next tag must be datasource, or require throws. Each filter in it is paired with the
	 * next child by position and becomes one SelectionBarAction using that child's bounds.
	 */
	private Component parseSelectionBar(XmlPullParser parser, boolean isBold,
			boolean isItalic, int fontSize, List<ComponentChild> children)
			throws XmlPullParserException, IOException {
		SelectionBar result = null;
		String filterName = null;
		String filterIdentifier = null;
		String objecttype = null;

		int childIndex = 0;
		List<SelectionBarAction> actions = null;

		int multiselect = 0;

		int ev = parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, TAG.DATASOURCE);
		actions = new ArrayList<SelectionBarAction>();
		// shared by all filters of this selection bar
		List<Filter.FilterValuePair> currentSelection = new ArrayList<Filter.FilterValuePair>();

		do {
			ev = parser.nextTag();
			if (ev == XmlPullParser.END_TAG
					&& parser.getName().equals(TAG.DATASOURCE)) {
				// The bar takes the name of the last filter read, or null if there were none.
				result = new SelectionBar(filterName, fontSize, isItalic,
						isBold, actions);
				break;
			} else if (ev == XmlPullParser.START_TAG
					&& parser.getName().equals(TAG.FILTER)) {
				// Filters beyond the number of children produce no action. Their inner tags then
				// pass through this loop and are ignored.
				if (childIndex < children.size()) {
					ComponentChild child = children.get(childIndex++);
					// Only the name is reset for each filter. Identifier, multiselect and
					// objecttype carry over from the previous filter when a filter lacks them.
					filterName = null;
					for (int i = 0; i < parser.getAttributeCount(); ++i) {
						String attrName = parser.getAttributeName(i);
						if (attrName.equals(ATTRIBUTE.NAME))
							filterName = parser.getAttributeValue(i);
						else if (attrName.equals(ATTRIBUTE.IDENTIFIER))
							filterIdentifier = parser.getAttributeValue(i);
						else if (attrName.equals(ATTRIBUTE.MULTISELECT))
							multiselect = Integer.parseInt(parser
									.getAttributeValue(i));
						else if (attrName.equals(ATTRIBUTE.OBJECT_TYPE))
							objecttype = parser.getAttributeValue(i);
					}

					ObjectType t = ObjectType.fromString(objecttype);

					// Every action receives the same currentSelection list object, which keeps
					// growing as later filters are parsed.
					List<Filter.FilterValuePair> pairs = parseValuePairs(parser, currentSelection);

					SelectionBarAction action = new SelectionBarAction(
							filterName, multiselect == 1, filterIdentifier,
							pairs, currentSelection, child.bounds, t);
					actions.add(action);
				}
			}
		} while (true);

		return result;

	}

	/**
	 * Called with the parser on a filter start tag, and returns on the matching filter end tag.
	 * Value pairs between the currentselection start and end tags go into currentSelection, and
	 * all others go into the returned list.
	 */
	private List<Filter.FilterValuePair> parseValuePairs(XmlPullParser parser, List<Filter.FilterValuePair> currentSelection) throws XmlPullParserException, IOException {
		int ev;
		List<Filter.FilterValuePair> pairs = new ArrayList<Filter.FilterValuePair>();
		boolean currentSelectionFound = false;
		// type and description live outside the loop, so a valuepair missing value or
		// valuedescription reuses the previous pair's value.
		String type = null;
		String description = null;
		do {
			ev = parser.nextTag();
			if (ev == XmlPullParser.END_TAG
					&& parser.getName().equals(TAG.FILTER))
				break;
			// nextTag returns only start or end tags, so getName is defined here for both.
			if (parser.getName().equals(TAG.CURRENT_SELECTION)) {
				if (ev == XmlPullParser.START_TAG)
					currentSelectionFound = true;
				else if (ev == XmlPullParser.END_TAG)
					currentSelectionFound = false;
			} else if (ev == XmlPullParser.START_TAG
					&& parser.getName().equals(TAG.VALUEPAIR)) {
				int elementSelected = 0;
				for (int i = 0; i < parser.getAttributeCount(); ++i) {
					String attrName = parser.getAttributeName(i);
					if (attrName.equals(ATTRIBUTE.VALUE))
						type = parser.getAttributeValue(i);
					else if (attrName.equals(ATTRIBUTE.VALUE_DESCRIPTION))
						description = parser.getAttributeValue(i);
					else if (attrName.equals(ATTRIBUTE.ELEMENT_SELECTED))
						elementSelected = Integer.parseInt(parser.getAttributeValue(i));
				}
				// Only elementselected="1" marks the pair as selected.
				Filter.FilterValuePair pair = new Filter.FilterValuePair(type, description, elementSelected == 1);
				if (currentSelectionFound)
					currentSelection.add(pair);
				else
					pairs.add(pair);
			}
		} while (true);
		return pairs;
	}

	/**
	 * The next tag must be datasource. Each filterbarassignment consumes the first two remaining
	 * children, and their bounds become the action's two areas. The caller's list is modified in
	 * place.
	 */
	private Component parseFilterBarAssignment(XmlPullParser parser,
			boolean isBold, boolean isItalic, int fontSize, String objecttype,
			List<ComponentChild> children) throws XmlPullParserException,
			IOException {
		Filterbar result = null;
		String filterbarName = null;
		ComponentChild child1 = null;
		ComponentChild child2 = null;

		int ev = parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, TAG.DATASOURCE);

		List<FilterBarAction> filterActions = new ArrayList<FilterBarAction>();

		do {
			ev = parser.nextTag();
			if (ev == XmlPullParser.END_TAG
					&& parser.getName().equals(TAG.DATASOURCE)) {
				// The bar takes the name of the last assignment, or null if there were none.
				result = new Filterbar(filterbarName, fontSize, isItalic,
						isBold, filterActions);
				break;
			} else if (ev == XmlPullParser.START_TAG
					&& parser.getName().equals(TAG.FILTERBAR_ASSIGNMENT)) {
				// Reset so that an assignment without a name attribute does not inherit the
				// previous assignment's name.
				filterbarName = null;

				for (int i = 0; i < parser.getAttributeCount(); ++i) {
					String attrName = parser.getAttributeName(i);
					if (attrName.equals(ATTRIBUTE.NAME))
						filterbarName = parser.getAttributeValue(i);
				}

				// each assignment takes two children
				if (children.size() > 0) {
					child1 = children.get(0);
					child2 = children.get(1);
					// Removing index 0 twice drops both used children, because the second removal
					// takes the child that shifted to the front. With only one child left, get(1)
					// throws IndexOutOfBoundsException.
					children.remove(0);
					children.remove(0);
					FilterBarAction action = new FilterBarAction(filterbarName,
							child1.bounds, child2.bounds);
					filterActions.add(action);
				}
			}
		} while (true);
		return result;
	}


	/**
	 * Builds a report-level action from attributes only, without screen bounds. The parser is not
	 * advanced.
	 */
	private ReportAction parseAnalysisReportAction(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		String identifier = null;
		String name = null;
		String caption = null;
		String target = null;
		String type = null;
		String targetname = null;
		String close = null;

		for (int i = 0; i < parser.getAttributeCount(); ++i) {
			String attrName = parser.getAttributeName(i);
			if (attrName.equals(ATTRIBUTE.IDENTIFIER)) {
				identifier = parser.getAttributeValue(i);
			} else if (attrName.equals(ATTRIBUTE.TARGET)) {
				target = parser.getAttributeValue(i);
			} else if (attrName.equals(ATTRIBUTE.CAPTION)) {
				caption = parser.getAttributeValue(i);
			} else if (attrName.equals(ATTRIBUTE.NAME)) {
				name = parser.getAttributeValue(i);
			} else if (attrName.equals(ATTRIBUTE.TARGET_NAME)) {
				targetname = parser.getAttributeValue(i);
			} else if (attrName.equals(ATTRIBUTE.TYPE)) {
				type = parser.getAttributeValue(i);
			} else if (attrName.equals(ATTRIBUTE.CLOSE)) {
				close = parser.getAttributeValue(i);
			}
		}

		// targetname is kept only when the type attribute equals "targeturl"; any other or missing
		// type clears it.
		if (type == null || !type.equals(ATTRIBUTE.TARGET_URL))
			targetname = null;

		return new ReportAction(name, caption, new KRNLGuid(identifier), null,
				new KRNLGuid(target), targetname, close);
	}

	/**
	 * The next tag must be datasource. Each analysisreport_action in it first takes the bounds of
	 * the child at the same position, and those bounds are then corrected by matching identifiers
	 * in mergeActionWithChildData.
	 */
	private Component parseAnalysisReportActionsFromDatasource(
			XmlPullParser parser, boolean isBold, boolean isItalic,
			int fontSize, String objecttype, List<ComponentChild> children)
			throws XmlPullParserException, IOException {

		ActionBar result = null;
		// name, type and close are declared outside the loop, so an action missing these
		// attributes inherits them from the previous action.
		String name = null;
		String type = null;
		String close = null;
		List<ReportAction> reportActions = null;
		int childIndex = 0;

		int ev = parser.nextTag();// right after element 'children'
		parser.require(XmlPullParser.START_TAG, null, TAG.DATASOURCE);

		reportActions = new ArrayList<ReportAction>();

		do {
			ev = parser.nextTag();
			if (ev == XmlPullParser.END_TAG
					&& parser.getName().equals(TAG.DATASOURCE)) {
				break;
			} else if (ev == XmlPullParser.START_TAG
					&& parser.getName().equals(TAG.ANALYSISREPORT_ACTION)) {
				String caption = null;

				String identifier = null;
				String target = null;
				String targetname = null;

				for (int i = 0; i < parser.getAttributeCount(); ++i) {
					String attrName = parser.getAttributeName(i);
					if (attrName.equals(ATTRIBUTE.IDENTIFIER)) {
						identifier = parser.getAttributeValue(i);
					} else if (attrName.equals(ATTRIBUTE.TARGET)) {
						target = parser.getAttributeValue(i);
					} else if (attrName.equals(ATTRIBUTE.CAPTION)) {
						caption = parser.getAttributeValue(i);
					} else if (attrName.equals(ATTRIBUTE.NAME)) {
						name = parser.getAttributeValue(i);
					} else if (attrName.equals(ATTRIBUTE.TARGET_NAME)) {
						targetname = parser.getAttributeValue(i);
					} else if (attrName.equals(ATTRIBUTE.TYPE)) {
						type = parser.getAttributeValue(i);
					} else if (attrName.equals(ATTRIBUTE.CLOSE)) {
						close = parser.getAttributeValue(i);
					}
				}

				if (type == null || !type.equals(ATTRIBUTE.TARGET_URL))
					targetname = null;

				// More actions than children makes children.get throw IndexOutOfBoundsException.
				ReportAction action = new ReportAction(name, caption,
						new KRNLGuid(identifier), children.get(childIndex)
								.bounds, new KRNLGuid(target), targetname, close);
				reportActions.add(action);
				childIndex++;

			}

		} while (true);

		// reformat bounds
		mergeActionWithChildData(reportActions, children);

		// The bar is named after the last action parsed.
		result = new ActionBar(name, fontSize, isItalic, isBold, reportActions);

		return result;
	}

	/**
	 * For each action, the first child with a matching identifier supplies its bounds. That child
	 * is then removed so it cannot match a later action.
	 */
	private void mergeActionWithChildData(List<ReportAction> reportActions,
			List<ComponentChild> children) {
		for (ReportAction action : reportActions) {
			for (ComponentChild child : children) {
				String childId = child.id;
				KRNLGuid actId = action.getIdentifier();
				if (actId.equals(childId)) {
					// Rect.set copies the coordinates into the action's own Rect rather than
					// sharing the child's object.
					action.getBounds().set(child.bounds);
					children.remove(child);
					// Breaking right after the removal stops the for-each loop from iterating a
					// list it has just changed, which would throw ConcurrentModificationException.
					break;
				}
			}
		}
	}

	/**
	 * Reads both startup links from settings tags. A later settings tag overwrites an earlier one,
	 * and missing links stay null.
	 */
	private Object parseGetSettingsResponse(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		String linkglobal = null;
		String linkpersonal = null;
		int ev;
		do {
			ev = parser.next();
			if (ev == XmlPullParser.START_TAG
					&& parser.getName().equals(TAG.SETTINGS)) {
				for (int i = 0; i < parser.getAttributeCount(); ++i) {
					String attrName = parser.getAttributeName(i);
					if (attrName.equals(ATTRIBUTE.STARTUP_GLOBAL))
						linkglobal = parser.getAttributeValue(i);
					else if (attrName.equals(ATTRIBUTE.STARTUP_PERSONAL))
						linkpersonal = parser.getAttributeValue(i);
				}
			}
		} while (ev != XmlPullParser.END_DOCUMENT);

		return new GetSettingsResponse(linkglobal, linkpersonal);
	}

	private Object parseGetNavigatorObjectsResponse(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// Navigator listings and environment connections share the same navigator object format.
		return new GetNavigatorObjectsResult(parseNavigatorObjects(parser));
	}

	private Object parseConnectResponse(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		return new ConnectResponse(parseNavigatorObjects(parser));
	}

	/**
	 * Each navigatorobject tag yields one NavigatorObject, kept in document order. The attribute
	 * holders are declared outside the loop, so a tag missing an attribute reuses the previous
	 * tag's value.
	 */
	private List<NavigatorObject> parseNavigatorObjects(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		int ev;
		String navName = null;
		String path = null;
		String objecttype = null;
		String navId = null;
		List<NavigatorObject> navs = new ArrayList<NavigatorObject>();
		do {
			ev = parser.next();
			if (ev == XmlPullParser.START_TAG
					&& parser.getName().equals(TAG.NAVIGATOR_OBJECT)) {
				for (int i = 0; i < parser.getAttributeCount(); ++i) {
					String attrName = parser.getAttributeName(i);
					if (attrName.equals(ATTRIBUTE.IDENTIFIER))
						navId = parser.getAttributeValue(i);
					else if (attrName.equals(ATTRIBUTE.NAME))
						navName = parser.getAttributeValue(i);
					else if (attrName.equals(ATTRIBUTE.PATH))
						path = parser.getAttributeValue(i);
					else if (attrName.equals(ATTRIBUTE.OBJECT_TYPE))
						objecttype = parser.getAttributeValue(i);
				}
				ObjectType objtype = ObjectType.fromString(objecttype);
				// A tag without an identifier still produces a KRNLGuid, built from null.
				KRNLGuid guid = new KRNLGuid(navId);
				navs.add(new NavigatorObject(objtype, path, navName, guid));
			}
		} while (ev != XmlPullParser.END_DOCUMENT);
		return navs;
	}

	/**
	 * Collects one Environment per environment tag and one Language per language tag. envName and
	 * envDesc persist between tags, so an environment missing one of them reuses the previous
	 * value.
	 */
	private Object parseLoginResponse(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		int ev;
		List<Environment> envs = new ArrayList<Environment>();
		List<Language> langs = new ArrayList<Language>();

		String envName = null;
		String envDesc = null;
		boolean langFound = false;

		do {
			ev = parser.next();
			if (ev == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				if (tag.equals(TAG.ENVIRONMENT)) {
					for (int i = 0; i < parser.getAttributeCount(); ++i) {
						String attrName = parser.getAttributeName(i);
						if (attrName.equals(ATTRIBUTE.DESCRIPTION))
							envDesc = parser.getAttributeValue(i);
						else if (attrName.equals(ATTRIBUTE.NAME))
							envName = parser.getAttributeValue(i);
					}
					
					envs.add(new Environment(envName, envDesc));
					
				} else if (tag.equals(TAG.LANGUAGE) && !langFound) {
					boolean isDefault = false;

					String langName = null;
					String langAlias = null;

					for (int i = 0; i < parser.getAttributeCount(); ++i) {
						String attrName = parser.getAttributeName(i);
						// The mere presence of isdefault marks the language as default, so
						// isdefault="0" also gives true.
						if (attrName.equals(ATTRIBUTE.IS_DEFAULT))
							isDefault = true;
						else if (attrName.equals(ATTRIBUTE.NAME))
							langName = parser.getAttributeValue(i);
						else if (attrName.equals(ATTRIBUTE.ALIAS))
							langAlias = parser.getAttributeValue(i);
					}

					langs.add(new Language(langAlias, langName, isDefault));
				}
			}
		} while (ev != XmlPullParser.END_DOCUMENT);

		return new LoginResponse(langs, envs);
	}

	/**
	 * XML attribute names compared against attrName; all are matched exactly except maxlevel,
	 * which parseFilter matches by suffix. TARGET_URL is compared with the value of the type
	 * attribute, not with an attribute name.
	 */
	private static final class ATTRIBUTE {
		static final String BASE64_STREAM = "base64stream";
		static final String CAPTION = "caption";
		static final String CELLVALUE = "cellvalue";
		static final String DESCRIPTION = "description";
		static final String ELEMENT_SELECTED = "elementselected";
		static final String ERROR_DESCRIPTION = "errordescription";
		static final String ERROR = "error";
		static final String FONT_BOLD = "fontbold";
		static final String FONT_ITALIC = "fontitalic";
		static final String FONT_SIZE = "fontsize";
		static final String IDENTIFIER = "identifier";
		static final String IMAGECOUNT = "imagecount";
		static final String IS_DEFAULT = "isdefault";
		static final String MAX_LEVEL = "maxlevel";
		static final String MULTISELECT = "multiselect";
		static final String NAME = "name";
		static final String OBJECT_TYPE = "objecttype";
		static final String PATH = "path";
		static final String RECT_CX = "rect_cx";
		static final String RECT_CY = "rect_cy";
		static final String RECT_X = "rect_x";
		static final String RECT_Y = "rect_y";
		static final String SETTINGINDEX = "settingindex";
		static final String SETTINGNAME = "settingname";
		static final String STARTUP_GLOBAL = "startup_global";
		static final String STARTUP_PERSONAL = "startup_personal";
		static final String STOREDVALUE = "storedvalue";
		static final String TARGET = "target";
		static final String TYPE = "type";
		static final String TARGET_NAME = "targetname";
		static final String TARGET_URL = "targeturl";
		static final String USER_INPUT = "userinput";
		static final String VALUE = "value";
		static final String VALUE_DESCRIPTION = "valuedescription";
		static final String TRANSACTION_ACTIVE = "transaction_active";
		static final String ALIAS = "alias";
		static final String ASSIGNEDTOIDENTIFIER = "assignedtoidentifier";
		static final String ATTACHMENT_COLHEADERIMAGE = "attachment_colheaderimage";
		static final String ATTACHMENT_CORNERIMAGE = "attachment_cornerimage";
		static final String ATTACHMENT_ROWHEADERIMAGE = "attachment_rowheaderimage";
		
		/* table data */
		static final String ATTACHMENT_COLHEADERLEVELS = "attachment_colheaderlevels";	
		static final String ATTACHMENT_COLUMNSCOUNT = "attachment_columnscount";
		static final String ATTACHMENT_COLUMNWIDTHS = "attachment_columnwidths";
		static final String ATTACHMENT_HASMOREROWS = "attachment_hasmorerows";
		static final String ATTACHMENT_LASTROWPRINTED = "attachment_lastrowprinted";
		static final String ATTACHMENT_ROWCOUNT = "attachment_rowcount";
		static final String ATTACHMENT_ROWHEADERLEVELS = "attachment_rowheaderlevels";
		static final String ATTACHMENT_ROWHEIGHTS = "attachment_rowheights";
		
		static final String CLOSE = "close";
	}

	/**
	 * Element names compared against parser.getName() when dispatching start and end tags.
	 */
	private static final class TAG {
		static final String ANALYSIS_REPORT = "analysisreport";
		static final String SETTINGS = "settings";
		static final String ENVIRONMENT = "environment";
		static final String LANGUAGE = "language";
		static final String NAVIGATOR_OBJECT = "navigatorobject";
		static final String TABLE_EVENT = "tableevent";
		static final String FILTER = "filter";
		static final String CHILDREN = "children";
		static final String DATASOURCE = "datasource";
		static final String FILTERBAR_ASSIGNMENT = "filterbarassignment";
		static final String STRING = "string";
		static final String COMPONENT = "component";
		static final String IMAGE = "image";
		static final String CURRENT_SELECTION = "currentselection";
		static final String VALUEPAIR = "valuepair";
		static final String ANALYSISREPORT_ACTION = "analysisreport_action";
		static final String EXCEPTION = "exception";
		static final String PDF = "pdf";		
	}

	/**
	 * One entry of a component's children element. bounds already holds absolute coordinates, with
	 * the component origin added, and id is the raw identifier string or null.
	 */
	private static final class ComponentChild {
		/**
		 * Created up front so the parsers can call set on it directly.
		 */
		Rect bounds = new Rect();
		String id;
	}
}
