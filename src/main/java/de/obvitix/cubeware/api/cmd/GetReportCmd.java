/*
 * Loads a report, refreshes it or runs an action on it over XML-RPC. The constructor fixes the
 * Method, the report id, the device orientation, the picture quality and the contrast. execute
 * turns the orientation into a word, builds the argument list for the chosen Method and returns
 * the reply cast to GetReportResult. Faults and other XML-RPC errors go to the ErrorCallback, and
 * execute then returns null.
 */
package de.obvitix.cubeware.api.cmd;

import android.content.res.Configuration;
import android.util.Log;

import de.obvitix.cubeware.api.CubeWareApi;
import de.obvitix.cubeware.api.CubeWareApi.ErrorCallback;
import de.obvitix.cubeware.api.model.KRNLGuid;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

public class GetReportCmd implements CubeWareApi.ApiCmd {

	public static final String QUALITY = "medium";
	private final KRNLGuid mReportId;
	private final Method mMethod;
	private final int mOrientation;
	private final Quality mPictureQuality;
	private final Contrast mContrast;

	/**
	 * Both refresh variants map to the same server method, mobile.refresh; execute tells them
	 * apart by the first argument it sends.
	 */
	public enum Method {
		REFRESH_REOPEN("mobile.refresh"), REFRESH_LAYOUT("mobile.refresh"), LOAD_REPORT(
				"mobile.getReport"), EXECUTE_ACTION("mobile.executeAction");

		private String mValue;

		/**
		 * Checks every constant without stopping early. For example, "mobile.refresh" matches two
		 * constants and gives true, while an unknown or null name gives false.
		 */
		public static boolean contains(String method) {
			boolean contained = false;
			for (Method meth : Method.values()) {
				contained |= meth.getValue().equals(method);
			}
			return contained;
		}

		private Method(String value) {
			mValue = value;
		}

		public String getValue() {
			return mValue;
		}
	}

	public enum Quality {
		Low("low", 0), Medium("medium", 1), High("high", 2);

		private final String mValue;
		private final int mIntValue;

		private Quality(String value, int intValue) {
			mValue = value;
			mIntValue = intValue;
		}

		public String getValue() {
			return mValue;
		}

		public int getAsInt() {
			return mIntValue;
		}

		/**
		 * The match is exact and case-sensitive: "medium" gives Medium, while "Medium" or null
		 * gives null.
		 */
		public static Quality fromString(String value) {
			if (Low.getValue().equals(value)) {
				return Low;
			} else if (Medium.getValue().equals(value)) {
				return Medium;
			} else if (High.getValue().equals(value)) {
				return High;
			}
			return null;
		}
	}

	public enum Contrast {
		White("contrastmode=0"),
		Black("contrastmode=1");

		private final String mValue;

		private Contrast(String value) {
			mValue = value;
		}

		public String getValue() {
			return mValue;
		}

		/**
		 * Matches the full parameter text, so "contrastmode=1" gives Black and anything else gives
		 * null.
		 */
		public static Contrast fromString(String value) {
			if (Contrast.White.getValue().equals(value)) {
				return Contrast.White;
			} else if (Contrast.Black.getValue().equals(value)) {
				return Contrast.Black;
			}
			return null;
		}
	}

	public GetReportCmd(Method method, KRNLGuid reportId, int orientation,
			Quality quality, Contrast contrast) {
		mMethod = method;
		mOrientation = orientation;
		mReportId = reportId;
		mPictureQuality = quality;
		mContrast = contrast;

		Log.i("GetReportCmd", "orienation = " + orientation);
	}

	@Override
	public ApiResult execute(CubeWareApi api, ErrorCallback errorCallback) {
		final XMLRPCClient xmlrpcClient = api.getXMLRPCClient();

		try {
			final String orientationData;
			// Any orientation other than portrait, including undefined or square values, is sent
			// as landscape.
			switch (mOrientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				orientationData = "portrait";
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				orientationData = "landscape";
				break;
			default:
				orientationData = "landscape";
			}

			GetReportResult getReportResult;
			// Quality and contrast are dereferenced in every branch, so both must be non-null
			// before execute is called.
			switch (mMethod) {
			case EXECUTE_ACTION:
				getReportResult = (GetReportResult) xmlrpcClient.call(
						mMethod.getValue(), mReportId, mPictureQuality.getValue(), orientationData, mContrast.getValue());
				break;
			// The refresh calls send a fixed action name where the report id would go, so
			// mReportId is not sent for them.
			case REFRESH_LAYOUT:
				getReportResult = (GetReportResult) xmlrpcClient.call(
						mMethod.getValue(), "refreshReportLayout",
						mPictureQuality.getValue(), orientationData, mContrast.getValue());
				break;
			case REFRESH_REOPEN:
				getReportResult = (GetReportResult) xmlrpcClient.call(
						mMethod.getValue(), "refreshReportReopen",
						mPictureQuality.getValue(), orientationData, mContrast.getValue());
				break;
			// Loading sends the raw guid from getGuid, not the KRNLGuid object that EXECUTE_ACTION
			// passes. A null Method throws at the switch and never lands here.
			case LOAD_REPORT:
			default:
				getReportResult = (GetReportResult) xmlrpcClient.call(
						Method.LOAD_REPORT.getValue(), mReportId.getGuid(),
						mPictureQuality.getValue(), orientationData, mContrast.getValue());
			}
			Log.i(CubeWareApi.LOG_TAG, getReportResult.toString());
			return getReportResult;
		} catch (XMLRPCFault e) {
			errorCallback.onError(e.getErrorResponse());
		} catch (XMLRPCException e) {
			errorCallback.onError(e.getMessage());
		}

		return null;
	}
}
