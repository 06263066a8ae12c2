/*
 * Carries the request fields for a registration verify-code call as a serializable bean. Each
 * field is only stored and returned by its getter and setter, with no checks or conversion.
 */
package cn.syvovio.chcare.core.webapi.bean;

import java.io.Serializable;

public class RegisterVerifyCodeParam implements Serializable{


	private static final long serialVersionUID = 1L;
	private String UserName;
    /**
     * Type is a primitive int, so an absent value reads as 0 rather than null.
     */
    private int Type;
    private String VerifyCode;
    private String SessionId;
    
   
	/**
	 * Role starts at 0, so a request that never sets a role still sends 0.
	 */
	private byte Role=0;
    
    private String GphCode;   //图形码
    private String ReqId;   //图形码Id
    private String XCode;  //AccessToken签名
    
	public String getUserName() {
		return UserName;
	}
	public void setUserName(String userName) {
		UserName = userName;
	}
	public int getType() {
		return Type;
	}
	public void setType(int type) {
		Type = type;
	}
	public byte getRole() {
		return Role;
	}
	public void setRole(byte role) {
		Role = role;
	}
	public String getVerifyCode() {
		return VerifyCode;
	}
	public void setVerifyCode(String verifyCode) {
		VerifyCode = verifyCode;
	}
	public String getSessionId() {
		return SessionId;
	}
	public void setSessionId(String sessionId) {
		SessionId = sessionId;
	}
	public String getGphCode() {
		return GphCode;
	}
	public void setGphCode(String gphCode) {
		GphCode = gphCode;
	}
	public String getReqId() {
		return ReqId;
	}
	public void setReqId(String reqId) {
		ReqId = reqId;
	}
	public String getXCode() {
		return XCode;
	}
	public void setXCode(String xCode) {
		XCode = xCode;
	}
    
}
