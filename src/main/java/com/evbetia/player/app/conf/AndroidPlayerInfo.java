/*
 * Collects identity and capability data for an Android player and keeps its ids and names in the
 * shared preference store under the pi.* keys. init is the entry point, and rebuild re-runs it
 * with the saved contexts. In the main process it loads the stored values, creates missing ids and
 * names and saves them back, then probes OpenGL through a throwaway EGL context; other processes
 * get only the static device fields and the CPU count. The getters either read the fields set by
 * init or lazily reload a value from the store. getLicenseKey builds a digest that depends on the
 * wifi MAC and appVal, both set during init.
 */
package com.evbetia.player.app.conf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.EGL14;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.NetworkUtil;
import com.evbetia.player.util.Pair;
import com.evbetia.player.util.Strings;
import com.evbetia.util.OsUtil;

import java.io.File;
import java.io.FileFilter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

public class AndroidPlayerInfo extends Loggable
		implements IPlayerInfo {
	
	public static final String PREF_PLAYER_ID="pi.playerId";
	public static final String PREF_INSTALLATION_ID="pi.installId";
	public static final String PREF_PLAYER_DEFAULT_NAME="pi.defaultPlayerName";
	public static final String PREF_PLAYER_NAME ="pi.playerName";
	
	/**
	 * A stored player id found in this set is set to null in init, so a new id is created and
	 * saved in its place.
	 */
	private static final Set<String> BROKEN_IDS =
			Collections.unmodifiableSet( new HashSet<String>(Arrays.asList(
					"w_737ae75c6a4898b1641ebd4f465e7ad3", 
					"w_adcfd4cec40352e61d8da198b0e367aa", 
					"w_608ff095591ea929c3f11352ffb6b524") ) );
	
	/**
	 * Added to every hashed id that generatePlayerId builds from hardware identifiers or from the
	 * local address value. Changing it changes all of those ids.
	 */
	static final String salt = "lypTpkHYaHmql793";
	
	String playerId;
	String defaultPlayerName;
	String playerName;
	String installationId;
	String deviceName;
	String osName;
	String osVersion;
	String playerVersion;
	String playerBrand;
	/**
	 * Stays 1 until init calls fetchCpuCount.
	 */
	int cpuCount = 1;
	
	IAppContext appContext;
	Context context;
	
	EGLInfo eglInfo = new EGLInfo();
	
	String packageName;
	String playerType;

	String wifiMacAddress;

	String appVal; // mix in the key string which will be used in key recognition
	int appValData; // mix data as hex, it is used to mix  in writing order (calculated by hex)

	private static final String[] authRequireModels = new String[]{"DSA2LS"};
	/**
	 * Set once at class load by an exact, case-sensitive match of Build.MODEL against
	 * authRequireModels. getLicenseKey returns null unless this is true.
	 */
	private final static boolean isLicenseRequired;
	/**
	 * A one-line summary of Build fields, built by init in every process.
	 */
	String systemInfo;
	
	static {
		boolean required = false;
		String deviceModel = null;
		try {
			// Any Throwable from reading the model is swallowed. The model then stays null, which
			// matches no listed model, so no license is required.
			deviceModel = Build.MODEL;
		} catch (Throwable e) {
		}
		
		for(String model : authRequireModels){
			if(model.equals(deviceModel)){
				required = true;
				break;
			}
		}
		isLicenseRequired = required;
	}

	public String getPlayerId() {
		if(playerId==null){
			// Reads the store through the static AppContext accessor, not the appContext field, so
			// it works even before init has run.
			playerId = getStoredPlayerId(
					AppContext.sharedStore().getEnvConf().getPreferences());
		}
		return playerId;
	}

	public String getDefaultPlayerName() {
		if(defaultPlayerName==null){
			defaultPlayerName = getStoredDefaultPlayerName(
					AppContext.sharedStore().getEnvConf().getPreferences());
		}
		return defaultPlayerName;
	}

	public String getPlayerName() {
		if(playerName==null){
			playerName = getStoredPlayerName(
					AppContext.sharedStore().getEnvConf().getPreferences());
		}
		// If no custom name is stored, the generated default name is used instead.
		return playerName!=null?playerName:getDefaultPlayerName();
	}
	
	@Override
	public void setPlayerName(String playerName) {
		this.playerName = playerName;
		// storePlayerName removes the key for null or empty input, so clearing the name never
		// leaves an empty string in the store.
		storePlayerName(AppContext.getInstance().getSharedStore().getEnvConf().getPreferences(), 
				playerName);
		if (playerName == null || playerName.isEmpty()){
			// With no custom name left, init runs again so that a default name is built and saved.
			rebuild();
		}
	}	

	public String getDeviceName() {
		return deviceName;
	}

	public String getOsName() {
		return osName;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getPlayerVersion() {
		return playerVersion;
	}
	
	public String getPlayerBrand() {
		return playerBrand;
	}
	
	public String getPlayerType() {
		return playerType;
	}

	public int getCpuCount() {
		return cpuCount;
	}
	
	public GLInfo getGlInfo() {
		return eglInfo;
	}

	void storeValue(IPropertyStore preferences, String aKey, String aValue){
		// A null value deletes the key instead of storing null, so a later read returns null
		// again.
		if (aValue != null){
			preferences.putString(aKey, aValue);
		}else{
			preferences.remove(aKey);
		}
	}
	
	String getStoredValue(IPropertyStore preferences, String aKey){
		return preferences.getString(aKey, null);
	}
	
	String getStoredPlayerId(IPropertyStore preferences){
		return getStoredValue(preferences, PREF_PLAYER_ID);
	}
	
	void storePlayerId(IPropertyStore preferences, String id){
		storeValue(preferences, PREF_PLAYER_ID, id);
	}
	
	String getStoredInstallationId(IPropertyStore preferences){
		return getStoredValue(preferences, PREF_INSTALLATION_ID);
	}
	
	void storeInstallationId(IPropertyStore preferences, String id){
		storeValue(preferences, PREF_INSTALLATION_ID, id);
	}
	
	String getStoredDefaultPlayerName(IPropertyStore preferences){
		return getStoredValue(preferences, PREF_PLAYER_DEFAULT_NAME);
	}
	
	void storeDefaultPlayerName(IPropertyStore preferences, String defaultPlayerName){
		storeValue(preferences, PREF_PLAYER_DEFAULT_NAME, defaultPlayerName);
	}
	
	String getStoredPlayerName(IPropertyStore preferences){
		return getStoredValue(preferences, PREF_PLAYER_NAME);
	}
	
	void storePlayerName(IPropertyStore preferences, String aValue){
		if (aValue != null && !aValue.isEmpty()){
			storeValue(preferences, PREF_PLAYER_NAME, aValue);
		}else{
			preferences.remove(PREF_PLAYER_NAME);
		}
	}
	
	public void rebuild(){
		// Uses the contexts saved by the previous init, so init must have run at least once before
		// this is called.
		init(appContext, context);
	}

	void init(IAppContext appContext, Context context){
		this.appContext = appContext;
		this.context = context;
		IPropertyStore preferences = appContext.getSharedStore().getEnvConf().getPreferences();
		this.playerId = getStoredPlayerId(preferences);
		this.playerName = getStoredPlayerName(preferences);
		// The default name starts as the stored custom name. If that is null, it is filled in by
		// the generation steps below.
		this.defaultPlayerName = playerName;
		String installationId = getStoredInstallationId(preferences);
		final ILogger logger = AppContext.logger();
		boolean isTrace = logger.isTrace(this);
		
		deviceName = android.os.Build.MODEL;
		osName = "Android";
		osVersion = android.os.Build.VERSION.RELEASE;
		if(OsUtil.isChromeOS()){
			osName = "ChromeOS";
			osVersion = null;
		}
		// Built in every process, unlike the ids and names below.
		systemInfo =
				"cpu: " + Build.CPU_ABI +
				", board: "+Build.BOARD +
				", device: "+Build.DEVICE +
				", display: "+Build.DISPLAY +
				", hardware: "+Build.HARDWARE +
				", fingerprint: "+Build.FINGERPRINT;
		packageName = context.getPackageName();
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			playerVersion = ""+packageInfo.versionName;
		} catch (Exception e) {
			playerVersion = "unknown";
		}		
		// The order of these replacements matters. For com.example.android.player, removing
		// ".android.player" before ".player" gives "example"; the reverse order would leave
		// "example.android".
		playerBrand = packageName
				.replace("com.","")
				.replace(".android.player","")
				.replace(".player","");
		
		if (appContext.getSharedStore().isDebug() 
				|| packageName.contains("signagetest"))
		{
			playerType="dev";
		}else{
			playerType="prod";
		}

		appValData = 0xAB47E;
		// Only the main process creates ids and names, writes the store and probes OpenGL. Other
		// processes keep whatever values were loaded from the store above.
		if(appContext.isMainProcess()){

			if(installationId==null){
				// The value is below 2^25 = 32^5, so in base 32 it has at most five characters.
				// The top value 33554431 gives "vvvvv".
				final int inVal = (int)( (1<<25) * Math.random());
				installationId = Integer.toString(inVal, 32);
				storeInstallationId(preferences, installationId);
			}
			
			boolean isChromeOS = OsUtil.isChromeOS();
			if(isChromeOS){
				logger.debug(this, "Detected ChromeOS");
				
			}else if(Build.BRAND.contains("chromimum") || Build.MANUFACTURER.contains("chromium")){
				isChromeOS = true;
				logger.error(this, "ChromeOS detected, but OsUtil.isChromeOS does not return true!");
			}

			if(BROKEN_IDS.contains(playerId)){
				playerId=null;
			}

			//если мы на андроиде, получаем wifiMac 
			if (!isChromeOS){
				WifiManager wifiMan = ((AndroidAppContext)appContext).getWifiManager();
				WifiInfo wifiInf = wifiMan.getConnectionInfo();
				if(wifiInf!=null && wifiInf.getMacAddress()!=null){
					wifiMacAddress = wifiInf.getMacAddress();
				}else{
					wifiMacAddress = null;
				}
				logger.debug(this, "wifiMacAddress = "+wifiMacAddress);
				// These zero and fixed placeholder addresses are not device-specific, so they
				// count as no MAC. Android reports 02:00:00:00:00:00 when the real address is
				// hidden.
				if(("00:00:00:00:00:00").equals(wifiMacAddress)){
					wifiMacAddress = null;
				}
				if(("02:00:00:00:00:00").equals(wifiMacAddress)){
					wifiMacAddress = null;
				}
				// Each seed entry is XORed with a key that starts at 33 and grows by 0, 1, 2, … So
				// the keys run 33, 33, 34, 36, 39, and the resulting characters form appVal, which
				// getLicenseKey uses.
				StringBuilder appVal = new StringBuilder();
				int xorKey = 33;
				int numOfXorKey = 0;
				for (Integer xorVal : appContext.getEnvSeed()) {
					appVal.append((char) (xorVal ^ xorKey));
					xorKey += numOfXorKey++;
				}
				this.appVal = appVal.toString();				

				// This branch runs only when a usable MAC exists and either the id or the custom
				// name is missing. When the name is missing, it also tries to build a wifi-based
				// default name.
				if((playerId==null || playerName==null) && wifiMacAddress != null){
					// cozdaem playerId
					if(playerId==null){
						// Depends only on the MAC and the package name, so it is the same on every
						// install of the same package on the same device.
						playerId = "w_" + DigestUtils.md5Hex(wifiMacAddress + packageName);
						if(isTrace){
							logger.debug(this, "generated player id "+playerId);
						}
						storePlayerId(preferences, playerId);
					}

					//cozdaem defaultPlayerName
					StringBuilder name = new StringBuilder();
					int ip = wifiInf.getIpAddress();
					// A zero address means wifi has no IP, so no name is built here. The fallbacks
					// below then apply.
					if(ip != 0){
						String ipHostLabel = NetworkUtil.instance().getHostName(Strings.intToIpString(ip));
						name.append(ipHostLabel);
						String ssid = wifiInf.getSSID();
						if (ssid != null && !"<unknown ssid>".equals(ssid)) {
							name.append('_');
							name.append(ssid);
						}
						// For example, installation id "k3f9a", host label "host" and SSID
						// "Office" give "k3f9a_host_Office". The device suffix is appended further
						// down.
						defaultPlayerName = installationId + "_"+name.toString();
						if(isTrace){
							logger.debug(this, "generated default name prefix from wifi "+defaultPlayerName+" MAC="+wifiMacAddress);
						}
					}
				}
			}

			// Reached when there is no usable MAC, on ChromeOS, or when a broken stored id was
			// cleared and no MAC was available.
			if(playerId == null){
				if(isTrace){
					logger.debug(this, "no wifi mac, generating player id by other means");					
				}
				
				playerId = generatePlayerId(context, packageName);
				
				if(isTrace){
					logger.debug(this, "generated player id "+playerId);
				}
				storePlayerId(preferences, playerId);
			}
			

			if(defaultPlayerName==null){
				Pair<String,String> host = NetworkUtil.instance().getLocalIpAddress();
				// An empty first element means there is no local address, so the default name
				// stays null and the stored or random fallback below is used.
				if(!host.first.isEmpty()){
					String hostStr = NetworkUtil.instance().getHostName(host.first);
					defaultPlayerName = installationId + "_"+hostStr;
				}
			}
	
			// A default name read back from the store already has its suffix, so it is neither
			// extended again nor rewritten.
			boolean usingStoredDefaultName = false;
			if(defaultPlayerName==null){
				defaultPlayerName = getStoredDefaultPlayerName(preferences);
				if(defaultPlayerName!=null){
					usingStoredDefaultName = true;
					if(isTrace){
						logger.debug(this, "using stored default name "+defaultPlayerName);
					}
				}else{
					defaultPlayerName = installationId;
					if(isTrace){
						logger.debug(this, "generated random default name prefix "+defaultPlayerName);
					}
				}
			}
			if(!usingStoredDefaultName){
				//убираем лишний префикс из deviceName
				if(deviceName!=null && deviceName.startsWith("App Runtime for ")){
					deviceName = deviceName.substring("App Runtime for ".length());
				}
				// For example, "k3f9a_host_Office" on model "Model" with release "14" and package
				// com.example.player becomes "k3f9a_host_Office_Model_14_example".
				defaultPlayerName = defaultPlayerName + "_" + deviceName + "_"+ Build.VERSION.RELEASE + "_"+
						packageName
						.replace("com.","")
						.replace(".android.player","")
						.replace(".player","");
				
				storeDefaultPlayerName(preferences, defaultPlayerName);
			}
			logger.debug(this, "default player name " + defaultPlayerName);
			
			
			try{
				eglInfo.init();
				logger.info(this, eglInfo.toString());
				if (appContext.getEnvConf().isDebug()){
					logger.trace(this, eglInfo.getDebugInfo());
				}
			}catch(Exception | LinkageError ex){
				logger.error(this, "failed to init OpenGL info", ex);
			}
			
		}
		
		// Runs in every process, after the main-process block.
		cpuCount = fetchCpuCount();
	}
	
	/**
	 * Combines ANDROID_ID and the telephony device id and hashes the result with salt and package.
	 * The prefix records the source: "a_" for ANDROID_ID only, "u_" for both, "t_" for the
	 * telephony id only. With neither, it hashes the local address value ("i_") or a random UUID
	 * ("r_"), and an "r_" id changes each time this method runs.
	 */
	private String generatePlayerId(Context context, String packageName) {
		Class<?> clz = AndroidPlayerInfo.class;
		final ILogger logger = AppContext.logger();
		boolean isTrace = logger.isTrace(clz);
		
		if (isTrace){
			logger.trace(clz, "generating player id");
		}
		// id приоритет андроид и телефон
		String androidId = Settings.Secure.getString( context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		if(isTrace){
			logger.trace(clz, "androidId: "+androidId);
		}
		String tmId = null;
		//пытаемся получить imei или SimId
		TelephonyManager tm = ((AndroidAppContext)AppContext.getInstance()).getTelephonyManager();
		if(tm!=null){
			try{
				// getDeviceId can throw, for example when the permission is missing. tmId then
				// stays null and only ANDROID_ID is used.
				tmId = tm.getDeviceId();
			}catch(Exception ex){

			}
			if(isTrace){
				logger.trace(clz, "tmId: "+tmId);
			}
		}
		
		if("9774d56d682e549c".equals(androidId)){
			// this AndroidId is shared by many devices, not use it
			if(isTrace){
				logger.trace(clz, "androidId 9774d56d682e549c is broken, discard");
			}
			androidId = null;
		}
		

		String playerId = "";
		// Values of one character or less are ignored and treated as absent.
		if(androidId!=null && androidId.length()>1){
			playerId = playerId + androidId;
		}
		if(tmId!=null && tmId.length()>1){
			playerId = playerId + tmId;
		}

		if(playerId.isEmpty()){
			// пытаемся получить плеер id по mac
			Pair<String,String> host = NetworkUtil.instance().getLocalIpAddress();
			if(!host.second.isEmpty()){
				if(isTrace){
					logger.trace(clz, "id mac "+host.second);
				}
				playerId = "i_"+ DigestUtils.md5Hex( host.second + salt + packageName);
			}else{
				playerId = "r_"+ DigestUtils.md5Hex(UUID.randomUUID().toString());
			}
		}else{

			playerId =	DigestUtils.md5Hex(playerId + salt + packageName );
			
			if(androidId != null){
				if(tmId==null){
					playerId = "a_"+playerId;
				}else{
					playerId = "u_"+playerId;
				}
			}else{
				playerId = "t_"+playerId;
			}
		}
		
		return playerId;
	}
	

	public static String intToIp(int i) {
	       return ( i & 0xFF) + "." +
	       ((i >> 8 ) & 0xFF) + "." +
	       ((i >> 16 ) & 0xFF) + "." +
	       ((i >> 24 ) & 0xFF);
	}
	
	@Override
	public String getAddressInfo(){
		// The wifi address usually shows up again in the interface scan, and the set keeps it only
		// once.
		Set<String> addresses = new HashSet<String>();
	    WifiManager wifiMan = ((AndroidAppContext)appContext).getWifiManager();
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		if(wifiInf!=null){
            if(wifiInf.getIpAddress()!=0){
            	addresses.add(intToIp(wifiInf.getIpAddress()));
            }
		}
		try {
	        // A SocketException ends the scan early. The result then keeps only what was gathered
	        // so far, possibly just the wifi address.
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress()&&inetAddress instanceof Inet4Address ) {
	                    addresses.add(inetAddress.getHostAddress().toString());
	                }
	            }
	        }
	    } catch (SocketException ex) {
	    	
	    }
	   return addresses.toString();
	}
	

	/**
	 * Holds the GL strings read from a temporary context. Each field stays "unknown" if init
	 * throws before it is read.
	 */
	static class EGLInfo implements GLInfo{
		
		String glRenderer = "unknown";
		String glVendor = "unknown";
		String glVersion = "unknown";		
		String glExtensions = "unknown";
		/**
	     * There is no way to figure out the GL profiles without opening a dedicated GL context.
		 */
		protected void init(){
			
			EGL10 egl = (EGL10)EGLContext.getEGL();
			
			EGLDisplay mEGLDisplay = egl.EGL_NO_DISPLAY;
			EGLContext mEGLContext = egl.EGL_NO_CONTEXT;
			EGLSurface mEGLSurface = egl.EGL_NO_SURFACE;
			
			try{
			    mEGLDisplay = egl.eglGetDisplay(egl.EGL_DEFAULT_DISPLAY);
			
			    if (mEGLDisplay == egl.EGL_NO_DISPLAY) {
			        throw new RuntimeException("unable to get EGL14 display");
			    }
			    int[] version = new int[2];
			    if (!egl.eglInitialize(mEGLDisplay, version)) {
			        mEGLDisplay = null;
			        throw new RuntimeException("unable to initialize EGL14");
			    }
			    
			    // Configure EGL for pbuffer and OpenGL ES 2.0, RGBA8888.
			
			    int[] attribList = {
			        EGL10.EGL_RED_SIZE, 8,
			        EGL10.EGL_GREEN_SIZE, 8,
			        EGL10.EGL_BLUE_SIZE, 8,
			        EGL10.EGL_ALPHA_SIZE, 8,
			        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
			        EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
			        EGL10.EGL_NONE
			    };
			    EGLConfig[] configs = new EGLConfig[1];
			    int[] numConfigs = new int[1];
			    if (!egl.eglChooseConfig(mEGLDisplay, attribList, configs, configs.length,
			            numConfigs)) {
			        throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
			    }
			    
			    mEGLContext = egl.eglCreateContext(mEGLDisplay, configs[0], egl.EGL_NO_CONTEXT,
			            new int[]{
			    				EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
	        					EGL14.EGL_NONE
			    	});
			    checkEglError(egl,"eglCreateContext");
			    
			    if(mEGLContext == null){
			    	throw new RuntimeException("null context");
			    }
			    
			    int[] surfaceAttribs = {
			            EGL14.EGL_WIDTH, 2,
			            EGL14.EGL_HEIGHT, 2,
			            EGL14.EGL_NONE
			        };
			        // A 2×2 offscreen pbuffer is enough to make the context current, so no window
			        // or view is needed.
			        mEGLSurface = egl.eglCreatePbufferSurface(mEGLDisplay, configs[0], surfaceAttribs);
			        checkEglError(egl,"eglCreatePbufferSurface");
				if (egl.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext) == false) {
					throw new RuntimeException("eglMakeCurrent failed");
				}

				// glGetString returns values only while a context is current, so these reads must
				// come after eglMakeCurrent.
				GL10 gl = (GL10) mEGLContext.getGL();

				glRenderer = gl.glGetString(GL10.GL_RENDERER);
				glVendor = gl.glGetString(GL10.GL_VENDOR);
				glVersion = gl.glGetString(GL10.GL_VERSION);
				glExtensions = gl.glGetString(GL10.GL_EXTENSIONS);
	
			
			}finally{
				if (mEGLSurface != egl.EGL_NO_SURFACE) {
					egl.eglDestroySurface(mEGLDisplay, mEGLSurface);
				}
				if (mEGLContext != egl.EGL_NO_CONTEXT) {
					egl.eglDestroyContext(mEGLDisplay, mEGLContext);
				}
				if(mEGLSurface != egl.EGL_NO_SURFACE){
					egl.eglMakeCurrent(mEGLDisplay, egl.EGL_NO_SURFACE, egl.EGL_NO_SURFACE, egl.EGL_NO_CONTEXT);
				}
				egl.eglTerminate(mEGLDisplay);
			}
		}
		
        /**
         * Turns any pending EGL error into an exception, with the code in hex, so a failed create
         * call stops init before the context is used.
         */
        private void checkEglError(EGL10 egl, String msg) {
            int error;
            if ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
                throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
            }
        }
		
		@Override
		public String getGlRenderer() {
			return glRenderer;
		}
		
		@Override
		public String getGlVendor() {
			return glVendor;
		}
		
		@Override
		public String getGlVersion() {
			return glVersion;
		}

		@Override
		public String getGlExtensions() {
			return glExtensions;
		}
		
		@Override
		public String toString(){
			return getInfo();
		}
		
		public String getInfo(){
			return "GPU "+
					getGlVersion() +
					" " +
					getGlVendor()+
					" "+
					getGlRenderer()
				;
		}
		
		public String getDebugInfo(){
			return getGlVersion() +
					" " +
					getGlVendor()+
					" "+
					getGlRenderer()+
					" "+
					getGlExtensions()
				;
		}
		
	}

	
	/**
	 * Pattern.matches must match the whole name, so "cpu0" and "cpu12" count but "cpufreq" and
	 * "cpuidle" do not.
	 */
	static class CpuFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            //Check if filename is "cpu", followed by digits
            if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
                return true;
            }
            return false;
        }
    }
	
	int fetchCpuCount(){
		// count the cpuN entries in sysfs, fall back to the runtime if none found
		int c = 0;
		try{
			File dir = new File("/sys/devices/system/cpu/");
			File[] files = dir.listFiles(new CpuFilter());
			// If the directory cannot be listed, listFiles returns null. The resulting exception
			// is caught and c stays 0.
			c = files.length;
		}catch(Exception ex){}
		
		if(c == 0){
			AppContext.logger().debug(this, "no cpu in /sys/devices/system/cpu/, using runtime");
			c = Runtime.getRuntime().availableProcessors();
		}
		
		return c;
	}

	/**
	 * Fills the fields that tests need, without reading or writing the preference store.
	 */
	void initTest() {
		this.playerId = "ID_TEST";
		this.deviceName = Build.MODEL;
		this.osName = "Android "+ Build.VERSION.RELEASE;
		this.playerVersion = "test";
	}

	public String getWifiMacAddress() {
		return wifiMacAddress;
	}
	
	@Override
	public String getLicenseKey(String hash){
		String result = null;
		String mac = getWifiMacAddress();
		// Returns null unless the model is on the license list and init recorded a non-empty wifi
		// MAC.
		if (this.isLicenseRequired && !StringUtils.isEmpty(mac)){
			// A new random hex salt is drawn on each call, so two calls with the same hash give
			// different keys. The salt is returned at the end of the result.
			String slt = Integer.toHexString((int)(Math.random()*Integer.MAX_VALUE));
			StringBuilder sKey = new StringBuilder();
			sKey.append(hash).append(appVal);
			int hexData = appValData;
			// Uses the nibbles of appValData from lowest to highest. Each nibble n picks the
			// character n places from the end and adds to it the low four bits of (the character
			// before it XOR 2). For example, with "abcd" and n = 1, 'd' gets (0x63^2)&0xf = 1
			// added and becomes 'e'.
			while (hexData != 0){
				int hexVal = hexData & 0xf;
				int pos = sKey.length() - hexVal;
				sKey.setCharAt(pos, 
					(char)(sKey.charAt(pos) + ((sKey.charAt(pos - 1) ^ 2) & 0xf)));
				hexData >>= 4; 
			}
			// The salt, MAC and model are appended after the mixing, so the mixing touches only
			// the hash and appVal.
			sKey.append(slt).append(mac).append(android.os.Build.MODEL);
			String key = DigestUtils.md5Hex(sKey.toString());
			sKey.setLength(0);
			// The result has the form digest;model;macHashCode;salt, with the MAC's Java hashCode
			// in decimal.
			sKey.append(key).append(';')
				.append(android.os.Build.MODEL).append(';')
				.append(mac.hashCode()).append(';')
				.append(slt);
			result = sKey.toString();
		}
		return result;
	}

	@Override
	public String getSystemInfo() {
		return systemInfo;
	}
}
