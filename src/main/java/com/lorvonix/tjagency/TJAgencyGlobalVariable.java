/*
 * Holds process-wide session state in the Application object, which activities reach through
 * getApplication(). It stores login id, member type, menu URL, push registration id, two error
 * counters and a main status string. Values are only kept in memory, have no synchronization, and
 * last as long as the process.
 */
package com.lorvonix.tjagency;

import android.app.Application;

public class TJAgencyGlobalVariable extends Application {
	
	private String m_strLoginId = "";          
	private String m_strMemberType = "";       
	private String m_strMenuUrl = "";          
	private String m_strRegistrationId = "";
	private int 	m_nLogWriteErrorCount = 0; 
	private int 	m_nGCMIdRegErrorCount = 0; 
	/**
	 * Starts at "1". The login screen sets it back to "1" when the user exits or a login attempt
	 * fails with an exception.
	 */
	private String m_strMainStatus = "1"; 


	public String getLoginId() {
		return m_strLoginId;
	}

	public void setLoginId(String strloginid) {
		m_strLoginId = strloginid;
	}

	public String getMemberType() {
		return m_strMemberType;
	}

	public void setMemberType(String strmembertype) {
		m_strMemberType = strmembertype;
	}
	
	public String getMenuUrl() {
		return m_strMenuUrl;
	}
	
	public void setMenuUrl(String strmenuurl) {
		m_strMenuUrl = strmenuurl;
	}
	
	public int getLogWriteErrorCount() {
		return m_nLogWriteErrorCount;
	}
	
	public void setLogWriteErrorCount(int nlogwriteerrorcount) {
		m_nLogWriteErrorCount = nlogwriteerrorcount;
	}
	
	public int getGCMIdRegErrorCount() {
		return m_nGCMIdRegErrorCount;
	}
	
	public void setGCMIdRegErrorCount(int ngcmidregerrorcount) {
		m_nGCMIdRegErrorCount = ngcmidregerrorcount;
	}
	
	public String getRegistrationId() {
		return m_strRegistrationId;
	}
	
	public void setRegistrationId(String strrgistrationId) {
		m_strRegistrationId = strrgistrationId;
	}

	public String getMainStatus() {
		return m_strMainStatus;
	}

	public void setMainStatus(String strmainstatus) {
		m_strMainStatus = strmainstatus;
	}
}
