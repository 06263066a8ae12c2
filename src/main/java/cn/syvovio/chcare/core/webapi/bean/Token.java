/*
 * Holds three strings (a token, a file token and an extra value) with plain getters and setters
 * that do no checks.
 */
package cn.syvovio.chcare.core.webapi.bean;

public class Token {
	
	private String Token;
	private String FileToken;
	private String Extra;
	
	public String getToken() {
		return Token;
	}
	public void setToken(String token) {
		this.Token = token;
	}
	public String getFileToken() {
		return FileToken;
	}
	public void setFileToken(String fileToken) {
		this.FileToken = fileToken;
	}
	public String getExtra() {
		return Extra;
	}
	public void setExtra(String extra) {
		this.Extra = extra;
	}
	
}
