/*
 * Sends one table interaction (such as write, action, delete or a transaction commit or cancel) to
 * the server's "mobile.tableEvent" XML-RPC method. The constructor only stores every field.
 * execute chooses which of them to send from the event type and returns the reply as a
 * TableEventResult. On a fault or error, execute passes the message to the error callback and
 * returns null.
 */
package de.obvitix.cubeware.api.cmd;

import android.util.Log;

import de.obvitix.cubeware.api.CubeWareApi;
import de.obvitix.cubeware.api.model.KRNLGuid;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

public class TableEventCmd implements CubeWareApi.ApiCmd {

    public static final String METHOD = "mobile.tableEvent";

    /**
     * Event type strings compared against mEventType in execute; DELETE has no branch of its own
     * and is sent through the default branch.
     */
    public static final String SPLASHINGDEFINITION = "splashingdefinition";
    public static final String WRITE = "write";
    public static final String ACTION = "action";
    public static final String TRANSACTION_COMMIT = "transaction_commit";
    public static final String TRANSACTION_CANCEL = "transaction_cancel";
    public static final String DELETE = "delete";

    private final String mEventType;
    private final KRNLGuid mTableOID;
    private final String mTarget;
    private final int mRowNo;
    private final int mColNo;
    private final int mLevel;
    private final KRNLGuid mActionOID;
    private final String mIndex;
    private final String mValue;


    /**
     * Every field is accepted for every event type; fields a type does not use are simply not
     * sent.
     */
    public TableEventCmd(String eventType, KRNLGuid tableOID, String target, int rowNo, int colNo, int level,
                         KRNLGuid actionOID, String index, String value) {
        mEventType = eventType;
        mTableOID = tableOID;
        mTarget = target;
        mRowNo = rowNo;
        mColNo = colNo;
        mLevel = level;
        mActionOID = actionOID;
        mIndex = index;
        mValue = value;
    }


    @Override
    public ApiResult execute(CubeWareApi api, CubeWareApi.ErrorCallback errorCallback) {
        XMLRPCClient client = api.getXMLRPCClient();
        TableEventResult result = null;
        try {
            // The event type must not be null, since equals is called on it; the splashing
            // definition event sends the common position arguments plus index and value.
            if (mEventType.equals(SPLASHINGDEFINITION)) {
                result = (TableEventResult) client.call(METHOD, mEventType, mTableOID, mTarget, mRowNo, mColNo, mLevel,
                        mIndex, mValue);
            } else if (mEventType.equals(WRITE)) {
                // A write sends the position arguments plus the value, but not the index.
                result = (TableEventResult) client.call(METHOD, mEventType, mTableOID, mTarget, mRowNo, mColNo, mLevel,
                        mValue);
            } else if (mEventType.equals(ACTION)) {
                // An action sends the position arguments plus the action's guid instead of index
                // or value.
                result = (TableEventResult) client.call(METHOD, mEventType, mTableOID, mTarget, mRowNo, mColNo, mLevel,
                        mActionOID);
            } else if (mEventType.equals(TRANSACTION_COMMIT) || mEventType.equals(TRANSACTION_CANCEL)) {
                // Commit and cancel address the whole table, so only the event type and table guid
                // are sent.
                result = (TableEventResult) client.call(METHOD, mEventType, mTableOID);
            } else {
                // Any other type, DELETE included, sends the event type, table guid, target, row,
                // column and level; the int fields are boxed for the call.
                result = (TableEventResult) client.call(METHOD, mEventType, mTableOID, mTarget, mRowNo, mColNo, mLevel);
            }
            Log.i(CubeWareApi.LOG_TAG, result.toString());
            return result;
        } catch (XMLRPCFault e) {
            errorCallback.onError(e.getErrorResponse());
        } catch (XMLRPCException e) {
            errorCallback.onError(e.getMessage());
        }
        // Reached only after the error callback has run, so null means the call failed.
        return null;
    }
}
