package cn.syvovio.chcare.core.webapi.util;

import cn.syvovio.chcare.core.webapi.bean.CHCareFileInStream;

/**
 * Declares a client's HTTP calls: get or post text, download a file as a stream, upload a file by
 * path and send a request, each failing with HttpRequestException.
 */
public interface WebApiClient {
	String getText(String urlPath) throws HttpRequestException;
	
	String postText(String urlPath, String bodyString)throws HttpRequestException;

	CHCareFileInStream downloadFile(String urlPath)throws HttpRequestException;

	String uploadFile(String urlPath, String filePath)throws HttpRequestException;
	
	String sendRequest(String urlPath, String fileData) throws HttpRequestException;
	
}
