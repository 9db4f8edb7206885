/*
 * Static getters and setters over one private SharedPreferences file, opened on first use and
 * cached for the process. Each getter supplies its own default. Each setter writes through a
 * saveValue overload that applies asynchronously and falls back to a blocking commit where apply
 * is missing. The picture quality getter caps the stored value at DeviceConfiguration's allowed
 * quality and saves the cap, so DeviceConfiguration.init should run before it.
 */
package de.obvitix.cubeware;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import de.obvitix.cubeware.api.cmd.GetReportCmd;
import de.obvitix.cubeware.api.cmd.LoginCmd;

public class PreferenceHelper 
{
	private static final String PREF_NAME = "cubeware.obvitix.bi";
    /**
     * The server kind is stored as an int; an unset value reads as ASP.
     */
    private static final int SERVER_KIND_ASP = 0;
    private static final int SERVER_KIND_JSP = 1;
    private static final String AUTO_UPDATE = "auto_update";
	private static final String CONTRAST = "contrast";
	private static final String PICTURE_QUALITY = "quality";
	private static final String HTTP_PORT = "http_port";
	private static final String SSL_PORT = "ssl_port";
	private static final String USER_NAME = "user_name";
	private static final String TEAM_SERVER = "team_server";
	private static final String MOBILE_SERVER = "mobile_server";
	private static final String SSL_COMMUNICATION = "ssl_com";
	private static final String WINDOWS_AUTHENTICATION = "windows_auth";
    private static final String SERVER_KIND = "server_kind";
    private static final String SHARE_APPS_VIEWED = "SHARE_APPS_VIEWED";
    
	/**
	 * Opened with the first context passed in; later calls reuse it and ignore their context.
	 */
	private static SharedPreferences sPrefs = null;
    
	private static void initPrefs(Context context)
	{
		if (sPrefs == null)
		{
			sPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		}
	}
	
	public static GetReportCmd.Quality getPictureQuality(Context context)
	{
		initPrefs(context);
		// An unset quality reads as Medium.
		String value = sPrefs.getString(PICTURE_QUALITY, GetReportCmd.Quality.Medium.getValue());
		GetReportCmd.Quality savedQuality = GetReportCmd.Quality.fromString(value);
		GetReportCmd.Quality allowedQuality = DeviceConfiguration.getAllowedQuality();
		
		// Example: a saved High with an allowed Medium saves and returns Medium, so later reads
		// return Medium even after the allowed quality rises.
		if (savedQuality.getAsInt() > allowedQuality.getAsInt())
		{
			setPictureQuality(context, allowedQuality);
			return allowedQuality;
		}
		else
		{
			return savedQuality;
		}
	}
	public static GetReportCmd.Contrast getContrast(Context context)
	{
		initPrefs(context);
		// An unset contrast reads as White.
		String value = sPrefs.getString(CONTRAST, GetReportCmd.Contrast.White.getValue());
		return GetReportCmd.Contrast.fromString(value);
	}
	public static boolean isAutoUpdate(Context context)
	{
		initPrefs(context);
		return sPrefs.getBoolean(AUTO_UPDATE, true);
    }
    
	public static LoginCmd.AuthType getAuthType(Context context)
	{
		initPrefs(context);
	    // Auth type is stored as a boolean: true means WINDOWS, false or unset means NORMAL.
	    return sPrefs.getBoolean(WINDOWS_AUTHENTICATION, false) ? LoginCmd.AuthType.WINDOWS : LoginCmd.AuthType.NORMAL;
	}
	public static void setAuthType(Context context, LoginCmd.AuthType authType)
	{
	    if (authType == LoginCmd.AuthType.WINDOWS)
	    {
	        saveValue(context, WINDOWS_AUTHENTICATION, true);
	    }
	    else
	    {
	        saveValue(context, WINDOWS_AUTHENTICATION, false);
	    }
	}
	public static boolean isSslCommunication(Context context)
	{
		initPrefs(context);
		return sPrefs.getBoolean(SSL_COMMUNICATION, false);
	}
	public static void setSslCommunication(Context context, boolean value)
	{
		saveValue(context, SSL_COMMUNICATION, value);
	}
	public static String getMobileServer(Context context)
	{
		initPrefs(context);
		// Mobile server, team server and user name read as null until set.
		return sPrefs.getString(MOBILE_SERVER, null);
	}
	public static void setMobileServer(Context context, String value)
	{
		saveValue(context, MOBILE_SERVER, value);
	}
	public static String getTeamServer(Context context)
	{
		initPrefs(context);
		return sPrefs.getString(TEAM_SERVER, null);
	}
	public static void setTeamServer(Context context, String value)
	{
		saveValue(context, TEAM_SERVER, value);
	}
	public static String getUserName(Context context)
	{
		initPrefs(context);
		return sPrefs.getString(USER_NAME, null);
	}
	public static void setUserName(Context context, String value)
	{
		saveValue(context, USER_NAME, value);
	}
	public static int getHttpPort(Context context)
	{
		initPrefs(context);
		// Ports default to 80 for HTTP and 443 for SSL.
		return sPrefs.getInt(HTTP_PORT, 80);
	}
	public static void setHttpPort(Context context, int value)
	{
		saveValue(context, HTTP_PORT, value);
	}
	public static int getSslPort(Context context)
	{
		initPrefs(context);
		return sPrefs.getInt(SSL_PORT, 443);
    }
    
    public static boolean getShareAppsViewed(Context context)
    {
        initPrefs(context);
        return sPrefs.getBoolean(SHARE_APPS_VIEWED, false);
    }

    public static void setShareAppsViewed(Context context, boolean value)
    {
        saveValue(context, SHARE_APPS_VIEWED, value);
    }
    
	public static boolean isJSPServer(Context context) 
	{
		initPrefs(context);
		// Only the stored value 1 counts as JSP; isASPServer is true only for 0, so any other
		// stored int makes both false. The setters write only 0 or 1.
		int value = sPrefs.getInt(SERVER_KIND, SERVER_KIND_ASP);
		
        if (value == SERVER_KIND_JSP)
        {
            return true;
        }
        else
        {
            return false;
		}
	}
	
	public static boolean isASPServer(Context context) 
	{
	    initPrefs(context);
	    int value = sPrefs.getInt(SERVER_KIND, SERVER_KIND_ASP);
	    
	    if (value == SERVER_KIND_ASP)
	    {
	        return true;
	    }
	    else
	    {
	        return false;
	    }
	}

    public static void setASPServer(Context context)
    {
        saveValue(context, SERVER_KIND, SERVER_KIND_ASP);
    }

    public static void setJSPServer(Context context)
    {
        saveValue(context, SERVER_KIND, SERVER_KIND_JSP);
    }
	
	public static void setSslPort(Context context, int value)
	{
		saveValue(context, SSL_PORT, value);
	}
	public static void setPictureQuality(Context context, GetReportCmd.Quality value)
	{
		saveValue(context, PICTURE_QUALITY, value.getValue());
	}
	public static void setContrast(Context context, GetReportCmd.Contrast value)
	{
		initPrefs(context);
		saveValue(context, CONTRAST, value.getValue());
	}
    public static void setAutoUpdate(Context context, boolean value)
    {
        saveValue(context, AUTO_UPDATE, value);
    }
    
	@SuppressLint("NewApi")
	private static void saveValue(Context context, String key, boolean value) 
	{
		initPrefs(context);
		SharedPreferences.Editor editor = sPrefs.edit();
		editor.putBoolean(key, value);
		try
		{
			// apply writes to disk asynchronously; on platforms where the method does not exist,
			// the NoSuchMethodError falls back to commit, which writes synchronously.
			editor.apply();
		}
		catch (NoSuchMethodError error)
		{
			editor.commit();
		}
	}
	
	@SuppressLint("NewApi")
	private static void saveValue(Context context, String key, int value) 
	{
		initPrefs(context);
		SharedPreferences.Editor editor = sPrefs.edit();
		editor.putInt(key, value);
		try
		{
			editor.apply();
		}
		catch (NoSuchMethodError error)
		{
			editor.commit();
		}
	}
	
	@SuppressLint("NewApi")
	private static void saveValue(Context context, String key, String value) 
	{
		initPrefs(context);
		SharedPreferences.Editor editor = sPrefs.edit();
		editor.putString(key, value);
		try
		{
			editor.apply();
		}
		catch (NoSuchMethodError error)
		{
			editor.commit();
		}
	}
}
