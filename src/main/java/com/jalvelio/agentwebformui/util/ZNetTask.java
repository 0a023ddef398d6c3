/*
 * Sends one HTTP request through HttpURLConnection and collects its response. It supports GET,
 * form or brace-wrapped POST, multipart file upload, and raw file upload. Parameters come as an
 * "&"-joined "name=value" string and headers as an "&"-joined "name|value" string. The connection
 * opens on the first read and stores the status, encoding, length and input stream. The byte and
 * string getters copy the body through ZProgressChanger into a cached array and then disconnect.
 * Failures are printed, most messages are appended to errorInfo, and callers get null. The static
 * helpers build a fresh task for each call.
 */
package com.jalvelio.agentwebformui.util;

import com.jalvelio.agentwebformui.file.ZProgressChanger;
import com.jalvelio.agentwebformui.file.ZProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.UUID;

/**
 * 使用流程： 1.初始化，2，检测是否能连接，3.获取流
 * 
 * get请求时只支持参数为字符串，post请求时只支持“&”连接及json请求
 */
public class ZNetTask {

	private HttpURLConnection conn;
	private String encode;
	private long contentLenght;
	public static final int NET_METHOD_GET = 0;
	public static final int NET_METHOD_POST = 1;
	public static final int NET_UPDATA = 3;// 文件
	public static final int NET_UPDATA_SELF = 4;// 文件直接流操作
	/**
	 * Only the connect timeout uses this value, in milliseconds (10000 is 10 s); no read timeout
	 * is set.
	 */
	private int timeOut = 10000;// 设置超时时间
	/**
	 * The value stays -111 until updataInfo reads a status, so -111 means no response was reached.
	 */
	private int responseCode = -111;// 初始化的返回码
	private InputStream is;
	private byte[] out;
	private ZProgressListener zpl;// 接口由外面的程序完成
	private ZProgressChanger zpc;
	private File file;
	/**
	 * This flag is set only once an input stream has been obtained, so later reads reuse that
	 * stream instead of reconnecting.
	 */
	private boolean isConn = false;
	private String url;
	private String header;
	private String params;
	/**
	 * The boundary is random for each task and must match between the Content-Type header and the
	 * body markers written in writeFileParam.
	 */
	private String BOUNDARY = UUID.randomUUID().toString();// 边界
	/**
	 * A ThreadLocal value is visible only to the thread that set it, so check() fails on any
	 * thread other than the constructing one.
	 */
	private ThreadLocal<Object> threadTag = new ThreadLocal<Object>();// 线程变量


	/**
	 * 下载初始化函数--文件上传函数
	 * @param uri
	 * @param params
	 * @param header
	 * @param zpl
	 */
	public ZNetTask(String uri, String params, String header,ZProgressListener zpl) {
		this.url = uri;
		this.params = params;
		this.header = header;
		this.zpl = zpl;
		errorInfo = new StringBuffer();
		// The changer starts with no streams; each transfer sets its own input, output and length
		// before start().
		zpc = new ZProgressChanger(zpl, null, null, 0l);
		threadTag.set(this);
	}

	/**
	 * 下载初始化函数--流文件上传函数
	 * @param uri
	 * @param params
	 * @param header
	 * @param zpl
	 * @param updataFile
	 */
	public ZNetTask(String uri, String params, String header,ZProgressListener zpl, File updataFile) {
		this(uri, params, header,zpl);
		// Both upload modes read this file, so it is needed for NET_UPDATA and NET_UPDATA_SELF.
		this.file = updataFile;
		threadTag.set(this);
	}

	/** 检测线程隔离 */
	private void check() {
		if (threadTag.get() == null)
			throw new RuntimeException("from ZNetTask thread error!!!");
	}

	/**
	 * 尝试连接
	 */
	private void conn(int method) {
		check();
		switch (method) {
		case NET_METHOD_GET:
			try {
				// GET 参数拼接到 url 之后
				LinkedList<NameValuePair> lists = getParamsFromString(params);
				String requestUrl;
				if (lists.size() > 0) {
					StringBuffer sb = new StringBuffer();
					sb.append(url);
					sb.append("?");
					for (NameValuePair p : lists) {
						sb.append(p.getName());
						sb.append("=");
						sb.append(p.getValue());
						sb.append("&");
					}
					// This drops the trailing "&", e.g. url "h/x" with "a=1&b=2" gives
					// "h/x?a=1&b=2".
					requestUrl = sb.substring(0, sb.length() - 1);
				} else {
					requestUrl = url;
				}
				conn = (HttpURLConnection) new URL(requestUrl).openConnection();
				conn.setConnectTimeout(timeOut);
				conn.setDoInput(true);
				conn.setRequestMethod("GET");
				LinkedList<NameValuePair> list = getHeadersFromString(header);
				for (NameValuePair h : list) {
					conn.addRequestProperty(h.getName(), h.getValue());
				}
				// Reading the response here actually sends the request; the early return skips the
				// break.
				updataInfo(conn);
				return;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				errorInfo.append(e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				errorInfo.append(e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case NET_METHOD_POST:
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(timeOut);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				LinkedList<NameValuePair> list = getHeadersFromString(header);
				for (NameValuePair h : list) {
					conn.addRequestProperty(h.getName(), h.getValue());
				}
				// setRequestProperty replaces any Content-Type added from the header string.
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				DataOutputStream out = new DataOutputStream(
						conn.getOutputStream());
				// A brace-wrapped body is sent with the outer braces removed, e.g. "{k:1}" writes
				// "k:1"; "{}" writes nothing. The field itself is overwritten, so a retry would
				// strip again.
				if (chosePostType(params)) {
					if (params.length() > 2) {
						params = params.substring(1, params.length() - 1);
						out.write(params.getBytes("UTF-8"));
					}
				} else {
					LinkedList<NameValuePair> lists = getParamsFromString(params);
					if (lists.size() > 0) {
						StringBuffer sb = new StringBuffer();
						for (NameValuePair p : lists) {
							sb.append(p.getName());
							sb.append("=");
							sb.append(p.getValue());
							sb.append("&");
						}
						String outs = sb.substring(0, sb.length() - 1);
						out.write(outs.getBytes("UTF-8"));
					}
				}
				updataInfo(conn);
				return;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				errorInfo.append(e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				errorInfo.append(e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case NET_UPDATA:
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(timeOut);
				conn.setDoInput(true);
				conn.setDoOutput(true);// 允许输出
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Charset", "UTF-8");
				conn.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + BOUNDARY);
				LinkedList<NameValuePair> list = getHeadersFromString(header);
				for (NameValuePair h : list) {
					conn.addRequestProperty(h.getName(), h.getValue());
				}
				// The body has to be fully written before updataInfo asks for the response.
				writeFileParam();
				updataInfo(conn);
				return;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				errorInfo.append(e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				errorInfo.append(e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// The raw file bytes form the whole body, with no multipart framing and no Content-Type
		// set here.
		case NET_UPDATA_SELF:
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(timeOut);
				conn.setDoInput(true);
				conn.setDoOutput(true);// 允许输出
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				LinkedList<NameValuePair> list = getHeadersFromString(header);
				for (NameValuePair h : list) {
					conn.addRequestProperty(h.getName(), h.getValue());
				}
				writeFileSelf();
				updataInfo(conn);
				return;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				errorInfo.append(e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				errorInfo.append(e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * The argument is only null-checked, and the field is what gets inspected; its one caller
	 * passes the field. It returns true when the length is at least 2 and the string starts with
	 * "{" and ends with "}".
	 */
	private boolean chosePostType(String params) {
		if (params == null) {
			return false;
		}
		if (this.params.length() > 1) {
			if ("{".equals("" + this.params.charAt(0))
					&& "}".equals("" + this.params.charAt(this.params.length() - 1))) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/** 写入POST消息的文件 */
	private void writeFileParam() throws Exception {
		// The body is laid out as the boundary line, a Content-Disposition with the URL-encoded
		// file name, a blank line, the file bytes, then the closing boundary.
		DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
		StringBuilder sb = new StringBuilder();
		sb.append("--");
		sb.append(BOUNDARY);
		sb.append("\r\n");
		sb.append("Content-Disposition: form-data; name=\"file\"; filename=\""
				+ encode(file.getName()) + "\"\r\n");
		sb.append("\r\n");
		dos.writeBytes(sb.toString());
		InputStream is = new FileInputStream(file);
		zpc.setInputStream(is);
		zpc.setOutputStream(dos);
		zpc.setMaxLenght(file.length());
		// start() moves the data from the input stream set above to the output stream set above.
		zpc.start();// 开始真正的动作
		// The closing marker must follow the file bytes; it takes the form "--" + boundary + "--".
		dos.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
		zpc.clear();
		// Listeners are removed once the upload finishes.
		zpc.clearLinsteners();
	}

	/** 写入POST消息的文件 */
	private void writeFileSelf() throws Exception {
		OutputStream dos = conn.getOutputStream();
		InputStream is = new FileInputStream(file);
		zpc.setInputStream(is);
		zpc.setOutputStream(dos);
		zpc.setMaxLenght(file.length());
		zpc.start();// 开始真正的动作
		zpc.clear();
		zpc.clearLinsteners();
	}

	/**
	 * 获取相应内容
	 */
	private void updataInfo(HttpURLConnection conn) {
		try {
			// getResponseCode blocks until the status arrives. For error statuses getInputStream
			// then throws, which leaves responseCode set but isConn false and is null.
			responseCode = conn.getResponseCode();
			encode = conn.getContentEncoding();
			// The value is -1 when the server sends no length, and it is later passed to the
			// changer as the maximum.
			contentLenght = conn.getContentLength();
			is = conn.getInputStream();
			isConn = true;
		} catch (IOException e) {
			e.printStackTrace();
			errorInfo.append(e.getMessage());
		}
	}

	/**
	 * 获取输入流, 指定连接
	 * 
	 * @return 输入流, 返回空表示网络出错或取消获取
	 */
	public InputStream getTaskInputStream(int method) {
		// On a repeat call the cached stream is returned, and the method argument is ignored.
		if (isConn) {
			return is;
		} else {
			conn(method);
			return is;
		}
	}

	/**
	 * 将获取到的内容写入缓存中,并自动断开链接
	 * 
	 * @return
	 */
	public byte[] getTaskBytes(int method) {

		// Cached bytes are returned without any new request, whatever method is passed.
		if (out != null)
			return out;
		InputStream tis = getTaskInputStream(method);
		if (tis == null) {
			return null;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		zpc.setMaxLenght(contentLenght);
		zpc.setInputStream(tis);
		zpc.setOutputStream(bos);
		// Bytes are cached only when start() reports success; otherwise null is returned.
		if (zpc.start()) {
			out = bos.toByteArray();
		}
		zpc.clear();
		// conn is non-null here because a stream was obtained from it.
		conn.disconnect();
		return out;
	}

	/**
	 * 将获取到的内容转为字符串
	 * 
	 * @return
	 */
	public String getTaskStr(int method) {
		byte[] tb = getTaskBytes(method);
		if (tb != null) {
			// This decodes with the platform default charset.
			return new String(tb);
		} else
			return null;
	}

	/**
	 * 将获取到的内容按指定编码转为字符串
	 * 
	 * @param enCode
	 * @return
	 */
	public String getTaskStr(int method, String enCode) {
		byte[] tb = getTaskBytes(method);
		if (tb != null) {
			try {
				return new String(tb, enCode);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		} else
			return null;
	}

	/** 取消进度监听器的操作 */
	public void cancel() {
		if (zpc != null)
			zpc.cancel();
	}

	/** 更新进度监听器 */
	public void updataProgessLinstener(ZProgressListener listener, boolean isClear) {
		// The cancel flag is cleared first so that a cancelled transfer can resume with the new
		// listener.
		if (zpc != null) {// 当前进行的任务切换成已取消
			if (zpc.isCancel()) {
				zpc.setCancel(false);
			}
			zpc.setZProgressLinstener(listener, isClear);
		}
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	/**
	 * Messages from every failure accumulate here without separators.
	 */
	private StringBuffer errorInfo;

	public StringBuffer getErrorInfo() {
		return errorInfo;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getEncode() {
		return encode;
	}

	public long getContentLenght() {
		return contentLenght;
	}

	/**
	 * Pairs are split on "&", then on "=", and only pairs with exactly two non-empty parts are
	 * kept. For example, "a=1&b=&c=x=y" keeps only a=1, and "q=a b" becomes q=a+b.
	 */
	private static LinkedList<NameValuePair> getParamsFromString(String source) {
		LinkedList<NameValuePair> list = new LinkedList<NameValuePair>();
		if (source == null)
			return list;
		String[] ss = source.split("&");
		NameValuePair npv;
		for (String s : ss) {
			String[] nv = s.split("=");
			if (nv.length == 2 && !nv[0].equals("") && !nv[1].equals("")) {
				try {
					s = URLEncoder.encode(nv[0], "utf-8");
					String v = URLEncoder.encode(nv[1], "utf-8");
					npv = new NameValuePair(s, v);
					list.add(npv);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}

	/**
	 * The expected format is "Name|Value&Name2|Value2"; names and values are not encoded, and
	 * pieces without exactly one "|" are skipped.
	 */
	private static LinkedList<NameValuePair> getHeadersFromString(String header)
			 {
		LinkedList<NameValuePair> list = new LinkedList<NameValuePair>();
		if(header == null)return list;
		String[] ss = header.split("&");
		NameValuePair npv;
		for (String s : ss) {
			String[] nv = s.split("\\|");
			if (nv.length == 2 && !nv[0].equals("") && !nv[1].equals("")) {
					npv = new NameValuePair(nv[0], nv[1]);
					list.add(npv);
			}
		}
		return list;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public void setEncode(String encode) {
		this.encode = encode;
	}

	public void setContentLenght(long contentLenght) {
		this.contentLenght = contentLenght;
	}

	@Override
	public String toString() {
		return "ZNetTask [url=" + url + ", params=" + params + ", header="
				+ header + ", timeOut=" + timeOut + ", errorInfo=" + errorInfo
				+ ", responseCode=" + responseCode + ", encode=" + encode
				+ ", contentLenght=" + contentLenght + ", conn=" + conn
				+ ", zpl=" + zpl + ", zpc=" + zpc + "]";
	}

	private String encode(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	// -------------------------------静态函数-----------------------------------
	public static byte[] getMsg(String url, String params, int method) {
		// The helper passes no headers and no listener; a new task is built on the calling thread,
		// so check() passes.
		ZNetTask task = new ZNetTask(url, params,null, null);
		return task.getTaskBytes(method);
	}

	public static byte[] getMsg(String url) {
		return getMsg(url, null, NET_METHOD_GET);
	}

	public static String getStr(String url) {
		return getStr(url, null, "utf-8", NET_METHOD_GET);
	}

	public static String getStr(String url, String params) {
		return getStr(url, params, "utf-8", NET_METHOD_GET);
	}

	public static String getStr(String url, String params, int method) {
		return getStr(url, params, "utf-8", method);
	}

	/**
	 * The charset named here decodes the body; an unsupported name gives null.
	 */
	public static String getStr(String url, String params, String encode, int method) {
		byte[] tb = getMsg(url, params, method);
		if (tb != null) {
			try {
				return new String(tb, encode);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
