/*
 * Logs in and connects to a server on a worker thread, then fills the main list with the navigator
 * objects from the connect response on the UI thread. The login response and connect response are
 * both checked there: either one being null shows the API's last error instead of building the
 * adapter.
 */
package de.obvitix.cubeware;

import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import de.obvitix.cubeware.api.CubeWareApi;
import de.obvitix.cubeware.api.cmd.ConnectCmd;
import de.obvitix.cubeware.api.cmd.ConnectResponse;
import de.obvitix.cubeware.api.cmd.LoginCmd;
import de.obvitix.cubeware.api.cmd.LoginResponse;
import de.obvitix.cubeware.api.model.KRNLGuid;
import de.obvitix.cubeware.api.model.NavigatorObject;
import de.obvitix.util.NavigatorObjectAdapter;

import java.util.List;

public class CubeWareClientActivity extends MonitoredActivity
{
	/**
	 * The log tag is the full package name, not the class name.
	 */
	private static final String LOG_TAG = CubeWareClientActivity.class.getPackage().getName();
	private CubeWareApi mApi;
	
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // mApi is assigned before the worker thread starts, so that thread always sees a
        // constructed API.
        mApi = new CubeWareApi(this, false, 80, true); 
        // The requests run on a worker thread; the list is filled on the UI thread once they are
        // done.
        new Thread(new Runnable()
        {
			@Override
			public void run()
			{
				LoginCmd login = new LoginCmd("Demo", "", "bi-server.example", mApi);
				// The connect command runs whatever the login result is; both results are judged
				// together on the UI thread below.
				final LoginResponse response = (LoginResponse) mApi.execute(login);


				ConnectCmd connect = new ConnectCmd(null, null);
				final ConnectResponse cResponse = (ConnectResponse) mApi.execute(connect);

				// The ListView and its adapter may only be touched on the UI thread, hence the
				// hand-off.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						final ListView list = (ListView) findViewById(R.id.listView1);

						NavigatorObjectAdapter.TextViewBinder binder = new NavigatorObjectAdapter.TextViewBinder();

						NavigatorObjectAdapter.ListEventListener listener = new NavigatorObjectAdapter.ListEventListener()
						{
							@Override
							public void onError(String error)
							{

							}

							@Override
							public void onReportClicked(KRNLGuid reportId)
							{

							}

							// The list is disabled while the adapter swaps content and re-enabled
							// and redrawn once the change is done.
							@Override
							public void beforeContentChange()
							{
								list.setEnabled(false);
							}

							@Override
							public void afterContentChanged(List<NavigatorObject> navs, String error)
							{
								list.setEnabled(true);
								list.invalidateViews();
							}

						};

						// A failed login or connect leaves the list empty; its error goes to the listener.
						if (response == null || cResponse == null)
						{
							listener.onError(mApi.getLastErrorMsg());
							return;
						}
						NavigatorObjectAdapter adapter = new NavigatorObjectAdapter(CubeWareClientActivity.this, mApi,
								cResponse.getNavObjects(), R.layout.navigator_object, binder, listener, mApi.getDefaultEnv());
						list.setAdapter(adapter);
						// Logs the name of the default language from the login response.
						Log.i(LOG_TAG, response.getDefaultLanguage().getName());
					}
				});
			}
        }).start();
        
    }
}
