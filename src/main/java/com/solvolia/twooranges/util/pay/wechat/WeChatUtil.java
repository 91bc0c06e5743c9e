/*
 * Builds the requests for WeChat app payment. genProductArgs makes the signed XML order body,
 * httpPost sends it and returns the raw reply, decodeXml turns the reply into a name-to-text map,
 * and genPayReq fills the SDK's PayReq from that map's prepay_id and signs it again. Both
 * signatures come from genSign over a TreeMap, so the keys are always joined in alphabetical
 * order, whatever the order of the put calls.
 */
package com.solvolia.twooranges.util.pay.wechat;

import android.util.Xml;

import com.tencent.mm.sdk.modelpay.PayReq;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * 微信支付：统一下单参数、签名与支付请求
 */
public class WeChatUtil {
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	private static final String MCH_ID = "YOUR_WECHAT_MCH_ID";
	private static final String API_KEY = "YOUR_WECHAT_API_KEY";
	private static final String NOTIFY_URL = "YOUR_WECHAT_NOTIFY_URL";

	/**
	 * 随机字符串
	 */
	public static String genNonceStr() {
		Random random = new Random();
		// Hashes a random number from 0 to 9999, so the result is always 32 lowercase hex
		// characters.
		return md5(String.valueOf(random.nextInt(10000)));
	}

	/**
	 * 统一下单的XML请求体（含签名）
	 * @param body 商品描述
	 * @param totalFee 金额（分）
	 * @param nonceStr 随机字符串
	 * @param outTradeNo 订单号
	 */
	public static String genProductArgs(String body, String totalFee, String nonceStr, String outTradeNo) {
		SortedMap<String, String> params = new TreeMap<String, String>();
		params.put("appid", APP_ID);
		params.put("body", body);
		params.put("mch_id", MCH_ID);
		params.put("nonce_str", nonceStr);
		params.put("notify_url", NOTIFY_URL);
		params.put("out_trade_no", outTradeNo);
		params.put("spbill_create_ip", "127.0.0.1");
		params.put("total_fee", totalFee);
		params.put("trade_type", "APP");
		// The signature is computed before sign itself is added, so it covers only the nine fields
		// above.
		params.put("sign", genSign(params));

		// Elements come out in the TreeMap's key order, so sign lands between out_trade_no and
		// spbill_create_ip.
		StringBuilder sb = new StringBuilder("<xml>");
		for (Map.Entry<String, String> entry : params.entrySet()) {
			sb.append("<").append(entry.getKey()).append(">").append(entry.getValue())
					.append("</").append(entry.getKey()).append(">");
		}
		sb.append("</xml>");
		return sb.toString();
	}

	/**
	 * POST请求，返回响应内容
	 */
	public static byte[] httpPost(String url, String entity) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(entity.getBytes("UTF-8"));
			out.close();
			// getInputStream throws IOException for an error HTTP status, so only a successful
			// reply's body is returned; the finally block disconnects in either case.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			in.close();
			return baos.toByteArray();
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * 解析返回的XML
	 */
	public static Map<String, String> decodeXml(String content) throws XmlPullParserException, IOException {
		Map<String, String> xml = new HashMap<String, String>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(content));
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			String nodeName = parser.getName();
			// Stores every element below the root as a flat name-to-text entry, and a repeated
			// name keeps its last value. nextText needs a text-only element and leaves the parser
			// on its end tag.
			if (event == XmlPullParser.START_TAG && !"xml".equals(nodeName)) {
				xml.put(nodeName, parser.nextText());
			}
			event = parser.next();
		}
		return xml;
	}

	/**
	 * 根据统一下单的结果生成支付请求
	 */
	public static PayReq genPayReq(PayReq req, Map<String, String> result, String nonceStr) {
		req.appId = APP_ID;
		req.partnerId = MCH_ID;
		// Null if the reply has no prepay_id.
		req.prepayId = result.get("prepay_id");
		req.packageValue = "Sign=WXPay";
		req.nonceStr = nonceStr;
		req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);

		SortedMap<String, String> params = new TreeMap<String, String>();
		params.put("appid", req.appId);
		params.put("noncestr", req.nonceStr);
		params.put("package", req.packageValue);
		params.put("partnerid", req.partnerId);
		params.put("prepayid", req.prepayId);
		params.put("timestamp", req.timeStamp);
		// Signed after all six fields are set, under the names the app-side request uses, so
		// changing any of them afterwards breaks the signature.
		req.sign = genSign(params);
		return req;
	}

	/**
	 * 签名：参数按名称排序拼接，加上key后MD5并转大写
	 */
	private static String genSign(SortedMap<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// For a map {appid=A, body=B}, this builds appid=A&body=B& before the key is appended,
			// and the uppercase MD5 hex of the whole string is returned.
			sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
		}
		sb.append("key=").append(API_KEY);
		return md5(sb.toString()).toUpperCase();
	}

	private static String md5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff stops negative bytes from sign-extending, so each byte becomes
				// exactly two hex digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
