/*
 * Stand-in for the BI server, used for running and testing the app on this machine (see BiServer).
 * This file reads the data file bi-data.xml into plain objects: users, environments, languages,
 * the folder tree with its reports, and the data sets the reports are computed from.
 */
package biserver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The contents of the data file. Everything but the data sets' values is read only after loading;
 * the values are the committed state that transactions write to.
 */
final class BiData {

	static final class User {
		String mName;
		String mPassword;
	}

	static final class Environment {
		String mName;
		String mDescription;
		/** Id of the folder the navigator starts in. */
		String mRoot;
		/** Id of the report opened first (settings' startup_global). */
		String mStartup;
	}

	static final class Language {
		String mName;
		String mAlias;
		boolean mIsDefault;
	}

	static final class Folder {
		String mId;
		String mName;
		String mPath;
		/** Folders and reports in document order. */
		final List<Object> mChildren = new ArrayList<Object>();
	}

	/**
	 * Records with named dimensions and one measure. A row of the file gives one record per member
	 * of the split dimension, e.g. revenue="1;2;3;4" over the quarters Q1 to Q4.
	 */
	static final class Dataset {
		String mId;
		String mMeasure;
		final List<Map<String, String>> mRecords = new ArrayList<Map<String, String>>();
		/** Committed values, one per record; null is an empty cell. */
		Double[] mValues;
	}

	static final class FilterDef {
		String mId;
		String mName;
		String mCaption;
		String mType;
		boolean mMultiSelect;
		boolean mUserInput;
		/** Dimensions of the hierarchy, outermost first; a value is dotted, e.g. "2024.Q1". */
		List<String> mLevels;
		/** For a user input filter: the dimension whose members must reach the entered minimum. */
		String mMinimumOf;
		List<String> mDefaults;
	}

	static final class ActionDef {
		String mId;
		String mName;
		String mCaption;
		/** Id of the report the action opens, or null for a URL action. */
		String mTarget;
		String mTargetName;
		String mUrl;
	}

	/** One element of an image: actionbar, filterbar, selectionbar, chart or table. */
	static final class ComponentDef {
		String mKind;
		String mId;
		String mName;
		final List<ActionDef> mActions = new ArrayList<ActionDef>();
		/** Filter names of a filter bar or selection bar. */
		List<String> mFilters;
		/** Dimensions a chart groups by. */
		List<String> mBy;
		/* table */
		List<String> mRows;
		List<String> mCols;
		/** Dimensions whose members start expanded. */
		List<String> mExpand;
		boolean mWritable;
		/** Ids of report actions offered on data cells. */
		List<String> mCellActions;
	}

	static final class ImageDef {
		String mName;
		final List<ComponentDef> mComponents = new ArrayList<ComponentDef>();
	}

	static final class ReportDef {
		String mId;
		String mName;
		String mPath;
		Dataset mDataset;
		final List<FilterDef> mFilters = new ArrayList<FilterDef>();
		final List<ImageDef> mImages = new ArrayList<ImageDef>();
		/** The report's action list (analysisreport_action). */
		final List<ActionDef> mActions = new ArrayList<ActionDef>();

		FilterDef filterById(String id) {
			for (FilterDef f : mFilters) {
				if (f.mId.equals(id))
					return f;
			}
			return null;
		}

		FilterDef filterByName(String name) {
			for (FilterDef f : mFilters) {
				if (f.mName.equals(name))
					return f;
			}
			return null;
		}

		/** Finds an action of the list or of an action bar. */
		ActionDef actionById(String id) {
			for (ActionDef a : mActions) {
				if (a.mId.equals(id))
					return a;
			}
			for (ImageDef image : mImages) {
				for (ComponentDef c : image.mComponents) {
					for (ActionDef a : c.mActions) {
						if (a.mId.equals(id))
							return a;
					}
				}
			}
			return null;
		}

		ComponentDef tableById(String id) {
			for (ImageDef image : mImages) {
				for (ComponentDef c : image.mComponents) {
					if (c.mKind.equals("table") && c.mId.equals(id))
						return c;
				}
			}
			return null;
		}
	}

	final List<User> mUsers = new ArrayList<User>();
	final List<Environment> mEnvironments = new ArrayList<Environment>();
	final List<Language> mLanguages = new ArrayList<Language>();
	final Map<String, Folder> mFolders = new LinkedHashMap<String, Folder>();
	final Map<String, ReportDef> mReports = new LinkedHashMap<String, ReportDef>();
	final Map<String, Dataset> mDatasets = new LinkedHashMap<String, Dataset>();

	static BiData load(File file) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
				.getDocumentElement();
		BiData data = new BiData();
		// data sets first, reports refer to them
		for (Element e : children(root, "dataset"))
			data.readDataset(e);
		for (Element e : children(root, null)) {
			String tag = e.getTagName();
			if (tag.equals("user")) {
				User u = new User();
				u.mName = e.getAttribute("name");
				u.mPassword = e.getAttribute("password");
				data.mUsers.add(u);
			} else if (tag.equals("environment")) {
				Environment env = new Environment();
				env.mName = e.getAttribute("name");
				env.mDescription = e.getAttribute("description");
				env.mRoot = e.getAttribute("root");
				env.mStartup = e.getAttribute("startup");
				data.mEnvironments.add(env);
			} else if (tag.equals("language")) {
				Language l = new Language();
				l.mName = e.getAttribute("name");
				l.mAlias = e.getAttribute("alias");
				l.mIsDefault = "1".equals(e.getAttribute("default"));
				data.mLanguages.add(l);
			} else if (tag.equals("folder")) {
				data.readFolder(e, "");
			}
		}
		// the name of an action's target report goes with the action
		for (ReportDef r : data.mReports.values()) {
			List<ActionDef> actions = new ArrayList<ActionDef>(r.mActions);
			for (ImageDef image : r.mImages) {
				for (ComponentDef c : image.mComponents)
					actions.addAll(c.mActions);
			}
			for (ActionDef a : actions) {
				if (a.mTarget != null)
					a.mTargetName = data.mReports.get(a.mTarget).mName;
			}
		}
		return data;
	}

	private void readDataset(Element e) {
		Dataset d = new Dataset();
		d.mId = e.getAttribute("id");
		d.mMeasure = e.getAttribute("measure");
		String split = e.getAttribute("split");
		List<String> members = words(e.getAttribute("members"));
		List<Double> values = new ArrayList<Double>();
		for (Element row : children(e, "row")) {
			Map<String, String> dims = new LinkedHashMap<String, String>();
			for (int i = 0; i < row.getAttributes().getLength(); i++) {
				Node a = row.getAttributes().item(i);
				if (!a.getNodeName().equals(d.mMeasure))
					dims.put(a.getNodeName(), a.getNodeValue());
			}
			String[] parts = row.getAttribute(d.mMeasure).split(";", -1);
			for (int i = 0; i < members.size(); i++) {
				Map<String, String> record = new LinkedHashMap<String, String>(dims);
				record.put(split, members.get(i));
				d.mRecords.add(record);
				String v = i < parts.length ? parts[i].trim() : "";
				values.add(v.isEmpty() ? null : Double.valueOf(v));
			}
		}
		d.mValues = values.toArray(new Double[0]);
		mDatasets.put(d.mId, d);
	}

	private Folder readFolder(Element e, String parentPath) {
		Folder f = new Folder();
		f.mId = e.getAttribute("id");
		f.mName = e.getAttribute("name");
		f.mPath = parentPath + "/" + f.mName;
		mFolders.put(f.mId, f);
		for (Element child : children(e, null)) {
			if (child.getTagName().equals("folder"))
				f.mChildren.add(readFolder(child, f.mPath));
			else if (child.getTagName().equals("report"))
				f.mChildren.add(readReport(child, f.mPath));
		}
		return f;
	}

	private ReportDef readReport(Element e, String folderPath) {
		ReportDef r = new ReportDef();
		r.mId = e.getAttribute("id");
		r.mName = e.getAttribute("name");
		r.mPath = folderPath + "/" + r.mName;
		r.mDataset = mDatasets.get(e.getAttribute("dataset"));
		for (Element f : children(e, "filter")) {
			FilterDef def = new FilterDef();
			def.mId = f.getAttribute("id");
			def.mName = f.getAttribute("name");
			def.mCaption = f.getAttribute("caption");
			def.mType = f.getAttribute("type");
			def.mMultiSelect = "1".equals(f.getAttribute("multiselect"));
			def.mUserInput = "1".equals(f.getAttribute("userinput"));
			def.mLevels = words(f.getAttribute("levels"));
			def.mMinimumOf = f.hasAttribute("minimum") ? f.getAttribute("minimum") : null;
			def.mDefaults = f.getAttribute("select").isEmpty() ? new ArrayList<String>()
					: Arrays.asList(f.getAttribute("select").split(";"));
			r.mFilters.add(def);
		}
		for (Element img : children(e, "image")) {
			ImageDef image = new ImageDef();
			image.mName = img.getAttribute("name");
			for (Element c : children(img, null)) {
				ComponentDef comp = new ComponentDef();
				comp.mKind = c.getTagName();
				comp.mId = c.getAttribute("id");
				comp.mName = c.getAttribute("name");
				for (Element a : children(c, "action"))
					comp.mActions.add(readAction(a));
				comp.mFilters = words(c.getAttribute("filters"));
				comp.mBy = words(c.getAttribute("by"));
				comp.mRows = words(c.getAttribute("rows"));
				comp.mCols = words(c.getAttribute("cols"));
				comp.mExpand = words(c.getAttribute("expand"));
				comp.mWritable = "1".equals(c.getAttribute("writable"));
				comp.mCellActions = words(c.getAttribute("actions"));
				image.mComponents.add(comp);
			}
			r.mImages.add(image);
		}
		for (Element a : children(e, "action"))
			r.mActions.add(readAction(a));
		mReports.put(r.mId, r);
		return r;
	}

	private static ActionDef readAction(Element e) {
		ActionDef a = new ActionDef();
		a.mId = e.getAttribute("id");
		a.mName = e.getAttribute("name");
		a.mCaption = e.getAttribute("caption");
		a.mTarget = e.hasAttribute("target") ? e.getAttribute("target") : null;
		a.mUrl = e.hasAttribute("url") ? e.getAttribute("url") : null;
		return a;
	}

	/** Child elements with the given tag, or all child elements for null. */
	private static List<Element> children(Element parent, String tag) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag)))
				result.add((Element) n);
		}
		return result;
	}

	private static List<String> words(String text) {
		String t = text.trim();
		return t.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(t.split("\\s+"));
	}
}
