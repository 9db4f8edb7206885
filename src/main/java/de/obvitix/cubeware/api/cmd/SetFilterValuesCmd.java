/*
 * Sends the selected values of a set of filters to the server's "mobile.setFilterValues" XML-RPC
 * method. The constructor flattens the filters into one positional parameter array once, and
 * execute sends it and returns the reply cast to GetReportResult. On an XML-RPC fault or error,
 * execute passes the message to the error callback and returns null.
 */
package de.obvitix.cubeware.api.cmd;

import android.util.Log;

import de.obvitix.cubeware.api.CubeWareApi;
import de.obvitix.cubeware.api.model.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;
import org.caltetec.android.XMLRPCFault;

public class SetFilterValuesCmd implements CubeWareApi.ApiCmd {

    public static final String METHOD = "mobile.setFilterValues";
    final Object[] mParams;

    public SetFilterValuesCmd(final Map<String, Filter> filters) {
        List<Object> params = new ArrayList<Object>();
        // Each filter adds its identifier, its name and then every selected value, in the order of
        // its sorted selection set; filters follow the map's iteration order. For example, filter
        // A (id "a1", selected "x","y") and filter B (id "b1", nothing selected) give
        // ["a1","A","x","y","b1","B"]. No per-filter count is sent, so filter boundaries are
        // implied only by the sequence.
        for (final Filter filter : filters.values()) {
            params.add(filter.getIdentifier());
            params.add(filter.getName());
            for (final Filter.FilterValuePair filtervalue : filter.getSelectedValuePairs()) {
                params.add(filtervalue.getValue());
            }
        }
        mParams = params.toArray();
    }


    @Override
    public ApiResult execute(CubeWareApi api, CubeWareApi.ErrorCallback errorCallback) {
        XMLRPCClient client = api.getXMLRPCClient();
        try {
            // A reply that is not a GetReportResult makes this cast throw ClassCastException,
            // which neither catch block handles.
            GetReportResult result = (GetReportResult) client.callEx(METHOD, mParams);
            Log.i(CubeWareApi.LOG_TAG, result.toString());
            return result;
        } catch (XMLRPCFault e) {
            errorCallback.onError(e.getErrorResponse());
        } catch (XMLRPCException e) {
            errorCallback.onError(e.getMessage());
        }
        // Reached only after the error callback has been notified, so callers get null for both
        // faults and transport errors.
        return null;
    }
}
