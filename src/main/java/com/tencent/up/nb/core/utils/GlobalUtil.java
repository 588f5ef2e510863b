/*
 * Holds process-wide library settings: an optional log sink with its tag, a debug flag, a default
 * package type, SD directory and module id, and a list of Hippy API providers. All values live in
 * one instance that getInstance creates on first use. destroy drops the static reference, so the
 * next call builds a fresh instance with the defaults.
 */
package com.tencent.up.nb.core.utils;

import com.tencent.mtt.hippy.HippyAPIProvider;

import java.util.ArrayList;

/**
 * 工具库的全局管理类。<br/>
 */
public class GlobalUtil {
    protected static final String TAG = "GlobalUtil";
    
	protected static GlobalUtil mInstance;
	
	private LogInterface mLogInterface;
	private String logTag;
	private boolean isDebug = false;
	private int defaultPackageType = 1;
	private String defaultPackageSDDir = "";
	private String defaultModuleId = "";
	private ArrayList<HippyAPIProvider> hippyPackages = new ArrayList<HippyAPIProvider>();
	
	protected GlobalUtil() {

	}
	
	/**
	 * synchronized so concurrent first calls still create only one instance.
	 */
	public static synchronized GlobalUtil getInstance() {
		if(mInstance == null) {
			mInstance = new GlobalUtil();
		}
		return mInstance;
	}
	
	/**
	 * Callers that still hold the old instance keep seeing its values.
	 */
	public void destroy() {
		mInstance = null;
	}

	public LogInterface getLogInterface() {
		return mLogInterface;
	}

	public String getLogTag() {
		if (logTag == null)
			return "";
		return logTag;
	}

	public void setLogInterface(String tag, LogInterface logInterface) {
		mLogInterface = logInterface;
		logTag = tag;
	}

	public boolean isDebug() {
		return isDebug;
	}

	public void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}
	
	public int defaultPackageType() {
	    return defaultPackageType;
	}
	
	public void defaultPackageType(int packageType){
	    this.defaultPackageType = packageType;
	}
	
	public String defaultPackageSDDir() {
        return defaultPackageSDDir;
    }
    
    public void defaultPackageSDDir(String PackageSDDir){
        this.defaultPackageSDDir = PackageSDDir;
    }
    
    public void defaultModuleID(String moduleId){
        this.defaultModuleId = moduleId;
    }
    
    public String defaultModuleID(){
        return this.defaultModuleId;
    }
    
    public ArrayList<HippyAPIProvider> getHippyPackages() {
		return hippyPackages;
	}
    
    /**
     * Copies pkg's elements into the owned list and ignores null; getHippyPackages returns that
     * same list, so changes made through it affect this state.
     */
    public void setHippyPackages(ArrayList<HippyAPIProvider> pkg) {
    	if (pkg != null && hippyPackages != null) {
    		hippyPackages.clear();
    		hippyPackages.addAll(pkg);
    	}
	}
}
