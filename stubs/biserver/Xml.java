/*
 * Stand-in for the BI server, used for running and testing the app on this machine (see BiServer).
 * This file writes the XML elements of its answers.
 */
package biserver;

/**
 * Appends elements to a string. Attributes are given as name, value pairs; a null value leaves the
 * attribute out.
 */
final class Xml {
	private final StringBuilder mSb = new StringBuilder();

	Xml open(String tag, Object... attributes) {
		start(tag, attributes);
		mSb.append('>');
		return this;
	}

	Xml empty(String tag, Object... attributes) {
		start(tag, attributes);
		mSb.append("/>");
		return this;
	}

	Xml close(String tag) {
		mSb.append("</").append(tag).append('>');
		return this;
	}

	Xml raw(String xml) {
		mSb.append(xml);
		return this;
	}

	private void start(String tag, Object[] attributes) {
		mSb.append('<').append(tag);
		for (int i = 0; i + 1 < attributes.length; i += 2) {
			if (attributes[i + 1] != null) {
				mSb.append(' ').append(attributes[i]).append("=\"")
						.append(escape(String.valueOf(attributes[i + 1]))).append('"');
			}
		}
	}

	@Override
	public String toString() {
		return mSb.toString();
	}

	static String escape(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\n':
				sb.append("&#10;");
				break;
			case '\r':
				sb.append("&#13;");
				break;
			case '\t':
				sb.append("&#9;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
