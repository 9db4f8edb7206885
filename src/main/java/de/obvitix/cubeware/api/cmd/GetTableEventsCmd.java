/*
 * Asks the server for the events of one table cell by sending the table guid, target, row, column
 * and level to mobile.getTableEvents in that order. The reply is cast to GetTableEventsResult,
 * logged and returned. A fault or other XML-RPC error is reported through the ErrorCallback, and
 * execute then returns null.
 */
package de.obvitix.cubeware.api.cmd;

import android.util.Log;

import de.obvitix.cubeware.api.CubeWareApi;
import de.obvitix.cubeware.api.CubeWareApi.ErrorCallback;
import de.obvitix.cubeware.api.model.KRNLGuid;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

public class GetTableEventsCmd implements CubeWareApi.ApiCmd {
	public static final String METHOD = "mobile.getTableEvents";

	private final KRNLGuid mTableOID;
	private final String mTarget;
	private final int mRow;
	private final int mCol;
	private final int mLevel;

	public GetTableEventsCmd(KRNLGuid oid, String target, int row, int col,
			int level) {
		mTableOID = oid;
		mTarget = target;
		mRow = row;
		mCol = col;
		mLevel = level;
	}

	@Override
	public ApiResult execute(CubeWareApi api, ErrorCallback errorCallback) {
		final XMLRPCClient xmlrpcClient = api.getXMLRPCClient();

		try {
			GetTableEventsResult tableEventsResult = (GetTableEventsResult) xmlrpcClient
					.call(METHOD, mTableOID, mTarget, mRow, mCol, mLevel);
			Log.i(CubeWareApi.LOG_TAG, tableEventsResult.toString());
			return tableEventsResult;
		} catch (XMLRPCFault e) {
			errorCallback.onError(e.getErrorResponse());
		} catch (XMLRPCException e) {
			errorCallback.onError(e.getMessage());
		}

		return null;
	}
}
