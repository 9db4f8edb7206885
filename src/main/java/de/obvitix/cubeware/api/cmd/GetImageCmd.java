/*
 * Requests a report image by id and file format from mobile.getImage, then logs the reply and
 * returns it cast to GetImageResult. Failures reach the ErrorCallback, as the server's
 * ErrorResponse for faults or as the exception message otherwise, and execute then returns null.
 */
package de.obvitix.cubeware.api.cmd;

import android.util.Log;

import de.obvitix.cubeware.api.CubeWareApi;
import de.obvitix.cubeware.api.CubeWareApi.ErrorCallback;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

public class GetImageCmd implements CubeWareApi.ApiCmd {
	private static final String IMAGE_FORMAT = "jpg";
	public static final String METHOD = "mobile.getImage";
	private final String mImageId;
	private final String mFormat;

	public GetImageCmd(String imageId, String fileFormat) {
		mImageId = imageId;
		mFormat = fileFormat;
	}

	/**
	 * The single-argument form fixes the format to jpg, so new GetImageCmd(id) sends (id, "jpg").
	 */
	public GetImageCmd(String imageId) {
		mImageId = imageId;
		mFormat = IMAGE_FORMAT;
	}

	@Override
	public ApiResult execute(CubeWareApi api, ErrorCallback errorCallback) {
		final XMLRPCClient xmlrpcClient = api.getXMLRPCClient();

		try {
			GetImageResult getImageResult = (GetImageResult) xmlrpcClient.call(
					METHOD, mImageId, mFormat);
			Log.i(CubeWareApi.LOG_TAG, getImageResult.toString());
			return getImageResult;
		} catch (XMLRPCFault e) {
			errorCallback.onError(e.getErrorResponse());
		} catch (XMLRPCException e) {
			errorCallback.onError(e.getMessage());
		}

		return null;
	}
}
