/*
 * Static helpers shared by the screens and the upload service. They cover MD5 hashing, HTTP GET
 * and POST that return the reply body as UTF-8 text, and checks for ID card and phone numbers.
 * They also split "code-name" list entries, scale, rotate, stamp and base64-encode photos, format
 * dates and step the trailing number of a text. Both HTTP calls go through open, which sets the
 * timeouts, and then reply, which reads the body and disconnects in every case.
 */
package com.fy8848.expressapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Base64;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 公用的静态函数
 */
public class ProcUnit {

	public static String md5(String sText) {
		try {
			byte[] aByte = MessageDigest.getInstance("MD5").digest(sText.getBytes("UTF-8"));
			// BigInteger drops leading zero bytes, so %032x pads the result back to 32 hex digits;
			// any exception yields an empty string.
			return String.format("%032x", new BigInteger(1, aByte));
		} catch (Exception E) {
			return "";
		}
	}

	/**
	 * GET 请求，返回服务器回复的文本，失败时抛出异常
	 */
	public static String httpGetMore(String sUrl) throws IOException {
		return reply(open(sUrl));
	}

	/**
	 * 向服务器提交授权码，返回服务器的回复
	 */
	public static String httpGetRight(String sUrl, String sUser, String sCode) throws IOException {
		return httpGetMore(sUrl + "/right?user=" + URLEncoder.encode(sUser, "UTF-8") + "&code="
				+ URLEncoder.encode(sCode, "UTF-8"));
	}

	/**
	 * POST 请求，sData 为请求体，返回服务器回复的文本
	 */
	public static String httpPost(String sUrl, byte[] aData) throws IOException {
		// setDoOutput makes the request a POST; the body must be written and closed before reply
		// asks for the response code.
		HttpURLConnection oConn = open(sUrl);
		oConn.setDoOutput(true);
		OutputStream oOut = oConn.getOutputStream();
		oOut.write(aData);
		oOut.close();
		return reply(oConn);
	}

	protected static HttpURLConnection open(String sUrl) throws IOException {
		HttpURLConnection oConn = (HttpURLConnection) new URL(sUrl).openConnection();
		oConn.setConnectTimeout(10000);
		oConn.setReadTimeout(20000);
		return oConn;
	}

	protected static String reply(HttpURLConnection oConn) throws IOException {
		try {
			// Any status other than 200 becomes an IOException carrying the code, so callers
			// handle it like a network failure.
			if (oConn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("服务器错误：" + oConn.getResponseCode());
			InputStream oIn = oConn.getInputStream();
			ByteArrayOutputStream oOut = new ByteArrayOutputStream();
			byte[] aBuf = new byte[1024];
			int iLen;
			while ((iLen = oIn.read(aBuf)) != -1)
				oOut.write(aBuf, 0, iLen);
			oIn.close();
			return oOut.toString("UTF-8");
		} finally {
			oConn.disconnect();
		}
	}

	/**
	 * "11-居民身份证" 返回 "11"
	 */
	public static String keyValue(String sText) {
		int iPos = sText.indexOf("-");
		return iPos < 0 ? sText : sText.substring(0, iPos);
	}

	/**
	 * "11-居民身份证" 返回 "居民身份证"
	 */
	public static String keyShow(String sText) {
		// Without a dash, indexOf gives -1, so the substring starts at 0 and the whole text comes
		// back.
		return sText.substring(sText.indexOf("-") + 1);
	}

	/**
	 * 18位居民身份证号码，最后一位为校验码（ISO 7064 MOD 11-2）
	 */
	public static boolean checkCertNo(String sNo) {
		if (!sNo.matches("[0-9]{17}[0-9Xx]"))
			return false;
		int[] aWeight = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		int iSum = 0;
		// Worked example for 11010519491231002X: the weighted sum of the first 17 digits is 167,
		// and 167 % 11 is 2. Index 2 of the table is X, and a lowercase x also passes through
		// toUpperCase.
		for (int i = 0; i < 17; i++)
			iSum += (sNo.charAt(i) - '0') * aWeight[i];
		return "10X98765432".charAt(iSum % 11) == Character.toUpperCase(sNo.charAt(17));
	}

	/**
	 * 检查手机或固定电话号码，空号码或正确时返回空串，否则返回错误原因
	 */
	public static String checkTelNo(String sTel) {
		// A mobile number is 1, then 3 to 9, then 9 more digits. A fixed line is 0 plus two or
		// three digits, an optional dash, then seven or eight digits, so 010-12345678 and
		// 075512345678 both pass.
		if (sTel.length() == 0 || sTel.matches("1[3-9][0-9]{9}|0[0-9]{2,3}-?[0-9]{7,8}"))
			return "";
		if (!sTel.matches("[0-9-]+"))
			return "只能包含数字";
		return "位数或格式错误";
	}

	/**
	 * 按比例缩小照片，长边不超过 iMax
	 */
	protected static Bitmap scalePhoto(Bitmap oBmp, int iMax) {
		int iSide = Math.max(oBmp.getWidth(), oBmp.getHeight());
		if (iSide <= iMax)
			return oBmp;
		// Both sides scale by iMax / iSide in integer arithmetic: 1600x1200 with iMax 640 gives
		// 640x480.
		return Bitmap.createScaledBitmap(oBmp, oBmp.getWidth() * iMax / iSide, oBmp.getHeight() * iMax / iSide, true);
	}

	/**
	 * 证件照：缩小后在照片上写上证件号码
	 */
	public static Bitmap certPhoto(Bitmap oBmp, EditText oCert) {
		// The scaled bitmap is copied as a mutable ARGB_8888 bitmap, because Canvas can only draw
		// into a mutable one.
		Bitmap oRet = scalePhoto(oBmp, 640).copy(Bitmap.Config.ARGB_8888, true);
		Paint oPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		oPaint.setColor(Color.RED);
		// Text height is a twelfth of the photo height, and the baseline sits 8 pixels above the
		// bottom; a 640x480 photo gets 40-pixel text ending at row 472.
		oPaint.setTextSize(oRet.getHeight() / 12f);
		new Canvas(oRet).drawText(oCert.getText().toString(), 4, oRet.getHeight() - 8, oPaint);
		return oRet;
	}

	public static Bitmap postPhoto(Bitmap oBmp) {
		return scalePhoto(oBmp, 640);
	}

	public static Bitmap postNoPhoto(Bitmap oBmp) {
		return scalePhoto(oBmp, 800);
	}

	public static Bitmap rotatePhoto(Bitmap oBmp, int iDegree) {
		Matrix oMatrix = new Matrix();
		oMatrix.postRotate(iDegree);
		return Bitmap.createBitmap(oBmp, 0, 0, oBmp.getWidth(), oBmp.getHeight(), oMatrix, true);
	}

	/**
	 * 照片按 iQuality 压缩成 JPEG 后转为 base64，没有照片时返回空串
	 */
	public static String photoToBase64(Bitmap oBmp, int iQuality) {
		if (oBmp == null)
			return "";
		ByteArrayOutputStream oOut = new ByteArrayOutputStream();
		oBmp.compress(Bitmap.CompressFormat.JPEG, iQuality, oOut);
		return Base64.encodeToString(oOut.toByteArray(), Base64.NO_WRAP);
	}

	public static String formatDate(Date oDate, String sFormat) {
		return new SimpleDateFormat(sFormat).format(oDate);
	}

	/**
	 * 末尾的数字加1，位数不变："YT0099" 返回 "YT0100"；末尾不是数字时原样返回
	 */
	public static String stringInc(String sText) {
		int iPos = sText.length();
		// iPos walks back over the trailing digits; for YT0099 it stops at 2, leaving 0099 as the
		// number.
		while (iPos > 0 && Character.isDigit(sText.charAt(iPos - 1)))
			iPos--;
		if (iPos == sText.length())
			return sText;
		String sNo = sText.substring(iPos);
		// BigInteger handles digit runs longer than a long. Zeros are put back on the left up to
		// the old width, so 0099 becomes 0100, while 99 grows to 100.
		String sNew = new BigInteger(sNo).add(BigInteger.ONE).toString();
		while (sNew.length() < sNo.length())
			sNew = "0" + sNew;
		return sText.substring(0, iPos) + sNew;
	}
}
