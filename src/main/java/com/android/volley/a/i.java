/*
 * Builds and sends a multipart/form-data request. The boundary is fixed when the object is made,
 * and both the Content-Type header and the body use it. When l() returns null, o() encodes the
 * plain parameters as form fields. a(OutputStream) then writes each file part, copying from a
 * stream (with progress calls) or from a byte array, followed by the closing boundary. The
 * response is decoded to a String and handed to the listener together with the stored class and
 * flag.
 */
package com.android.volley.a;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * 处理用户提交文件更的通用方法（此类只处理文件上传）
 */
public class i extends com.android.volley.g {

	/**
	 * 文件数据
	 */
	private d[] d;
	/**
	 * 普通参数数据
	 */
	private Map<String, String> c;
	/**
	 * 上传回调接口
	 */
	private com.android.volley.i.b b;

	/**
	 * 请求回调接口
	 */
	private com.android.volley.g.b a;

	/**
	 * 回调数据类型
	 */
	private Class g;

	private String e;

	private boolean f_4;

	public i(Map<String, String> params, d[] files, com.android.volley.i.b progress, com.android.volley.g.b listener, Class cls, boolean flag) {
		this.c = params;
		// The boundary is "----" plus the current time in milliseconds (e.g. "----123456"), so
		// each request gets its own separator in its header and body.
		this.e = "----" + System.currentTimeMillis();
		this.d = files;
		this.b = progress;
		this.a = listener;
		this.g = cls;
		this.f_4 = flag;
	}

	@Override
	protected void a(Object obj) {
		String response = (String) obj;
		c(response);
	}

	/**
	 * @see com.android.volley.g#n()
	 */
	@Override
	public String n() {
		return "multipart/form-data; boundary=" + e;
	}

	@Override
	public byte[] o() throws AuthFailureError {
		// The parameter parts are built only when l() returns null; otherwise the superclass's
		// body is returned unchanged.
		if(l() == null){
			StringBuilder strBuilder = new StringBuilder();
			for (Map.Entry<String, String> entry : c.entrySet()) {
				strBuilder.append("--");
				strBuilder.append(e);
				strBuilder.append("\r\n");
				strBuilder.append("Content-Disposition: form-data; name=\""
						+ entry.getKey() + "\"\r\n\r\n");
				strBuilder.append(entry.getValue());
				strBuilder.append("\r\n");
			}
			try {
				byte[] orgData = strBuilder.toString().getBytes("utf-8");
				return orgData;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		}
		return super.o();
	}
	

	@Override
	public void a(OutputStream out) {
		// The caller must pass a DataOutputStream, because this cast is outside the try and any
		// other stream type throws ClassCastException.
		DataOutputStream dataos = (DataOutputStream) out;
		try {
			if (d != null) {
				for (d file : d) {
					String fileHead =  "--"
							+ e
							+ "\r\n"
							+ "Content-Disposition: form-data;name=\""
							+ file.a()
							+ "\";filename=\""
							+ file.b()
							+ "\"\r\n"
							+ "Content-Type: "
							+ file.e()
							+ "\r\n\r\n";
					dataos.write(fileHead.getBytes());

					// A stream source is copied in 1024-byte chunks, and after each chunk b
					// receives the running total (e.g. 1024, then 2048). The finally block closes
					// the stream even when a write fails.
					if (file.d() != null) {
						byte[] buffer = new byte[1024];
						int currentSize = 0;
						int len = 0;
						try {
							while ((len = file.d().read(buffer)) != -1) {
								dataos.write(buffer, 0, len);
								currentSize += len;
								if (b != null) {
									b.a(file.c(),
											currentSize);
								}
							}
						} finally {
							file.d().close();
						}
					} else {
						dataos.write(file.f(), 0, file.f().length);
					}
					dataos.write("\r\n".getBytes());
				}
			}
			// The closing delimiter adds "--" after the boundary, and it is written even when
			// there are no file parts.
			byte[] end_data = ("--" + e + "--\r\n").getBytes("utf-8");
			dataos.write(end_data);
			dataos.flush();
		} catch (Exception e) {
			// Any failure is passed to b(...) as a VolleyError carrying the exception's text, and
			// the output stream is then closed.
			b(new VolleyError(e
					.toString()));
			try {
				dataos.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	@Override
	protected com.android.volley.i<String> a(
			com.android.volley.f response) {
		String jsonString;
		try {
			// The charset comes from f.a(response.c); if Java does not support that name, the
			// platform default charset is used instead.
			jsonString = new String(response.b, f
					.a(response.c));
		} catch (UnsupportedEncodingException e) {
			jsonString = new String(response.b);
		}
		return com.android.volley.i.a(jsonString, f.a(response));
	}

	protected void c(String msg) {
		this.a.a(msg, g, f_4);
	}
}
