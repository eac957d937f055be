package com.symevan;

import android.content.Context;

import com.symevan.utils.DeviceUtils;
import com.symevan.utils.NetUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 应用程序的上下文
 * 
 */
public final class AppContext {
	// The system properties symevan.envhost and symevan.envport point the reports elsewhere (tests: 127.0.0.1).
	private String host = System.getProperty("symevan.envhost", "203.0.113.10");
	private int port = Integer.getInteger("symevan.envport", 443);

	private static final String envApiPath = "/symevan/common/envapi.jsp";
	private static final String typeKey = "type";

	private String mobileId = null;
	private String model = null;
	private SwipeHandler swipeHandler;
	private String manufacturer = null;
	private String releaseVersion = null;
	private static final String senvKey = "senv";

	/**
	 * Device identity is read once here; the setters can replace it later. swipeHandler must be non-null,
	 * since status and parameter building call into it.
	 */
	public AppContext(Context context, SwipeHandler swipeHandler) {
		mobileId = DeviceUtils.getDeviceId(context);
		model = DeviceUtils.getModel();
		manufacturer = DeviceUtils.getManufacturer();
		releaseVersion = DeviceUtils.getReleaseVersion();
		this.swipeHandler = swipeHandler;
	}

	/**
	 * Returns null both when host is null or empty and when any exception is thrown, so callers
	 * cannot tell the two apart. The scheme is always https.
	 */
	private String post(List<NameValuePair> params) {
		try {
			if (host == null || "".equals(host))
				return null;
			return NetUtils.getString("https", host, port, envApiPath, params);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Order: type, the four identity fields, then the status summary, which also queries
	 * swipeHandler.
	 */
	private List<NameValuePair> baseParams(String type) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(typeKey, type));
		params.add(new BasicNameValuePair("mobileId", mobileId));
		params.add(new BasicNameValuePair("model", model));
		params.add(new BasicNameValuePair("manufacturer", manufacturer));
		params.add(new BasicNameValuePair("releaseVersion", releaseVersion));
		params.add(new BasicNameValuePair("status", getStatus()));
		return params;
	}

	/**
	 * Mode 2 prefixes model and manufacturer with "." and appends "(BLE)" without asking
	 * swipeHandler about access. Other modes append "(R/W)" if writable, else "(R)". Example:
	 * releaseVersion "4.4" becomes "4.4(BLE)", "4.4(R/W)" or "4.4(R)".
	 */
	private List<NameValuePair> buildParams(String type, int mode) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(typeKey, type));
		params.add(new BasicNameValuePair("mobileId", mobileId));
		if (mode == 2) {
			params.add(new BasicNameValuePair("model", "." + model));
			params.add(new BasicNameValuePair("manufacturer",
					"." + manufacturer));
			params.add(new BasicNameValuePair("releaseVersion", releaseVersion
					+ "(BLE)"));
		} else {
			params.add(new BasicNameValuePair("model", model));
			params.add(new BasicNameValuePair("manufacturer", manufacturer));
			if (swipeHandler.isWritable())
				params.add(new BasicNameValuePair("releaseVersion",
						releaseVersion + "(R/W)"));
			else
				params.add(new BasicNameValuePair("releaseVersion",
						releaseVersion + "(R)"));
		}
		params.add(new BasicNameValuePair("status", getStatus()));
		return params;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getMobileId() {
		return mobileId;
	}

	public void setMobileId(String mobileId) {
		this.mobileId = mobileId;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getReleaseVersion() {
		return releaseVersion;
	}

	public void setReleaseVersion(String releaseVersion) {
		this.releaseVersion = releaseVersion;
	}

	/**
	 * Nothing is posted for a device that is neither writable nor readable. The server reply is
	 * ignored.
	 */
	public void commitServer() {
		if (!swipeHandler.isWritable() && !swipeHandler.isReadable())
			return;
		List<NameValuePair> params = baseParams(senvKey);
		params.add(new BasicNameValuePair("powerFreq", Integer
				.toString(swipeHandler.getPowerFrequency())));
		params.add(new BasicNameValuePair("powerChannel", Integer
				.toString(swipeHandler.getPowerChannel())));
		params.add(new BasicNameValuePair("defaultSignal", Short
				.toString(swipeHandler.getDefaultCommandSignal())));
		params.add(new BasicNameValuePair("otherSignal", Short
				.toString(swipeHandler.getOtherCommandSignal())));
		params.add(new BasicNameValuePair("sampleRate", Integer
				.toString(swipeHandler.getSampleRate())));
		post(params);
	}

	/**
	 * Nine comma-separated fields: model, manufacturer, releaseVersion, powerFrequency,
	 * powerChannel, default signal, other signal, sampleRate, readable flag. Both signals are sent
	 * as 0 unless writable. Null strings appear as "null". Example: "X,Y,4.4,50,1,0,0,44100,1".
	 */
	public String getStatus() {
		StringBuffer status = new StringBuffer();
		status.append(this.getModel());
		status.append(",").append(this.getManufacturer());
		status.append(",").append(this.getReleaseVersion());
		status.append(",").append(swipeHandler.getPowerFrequency());
		status.append(",").append(swipeHandler.getPowerChannel());
		if (swipeHandler.isWritable()) {
			status.append(",").append(swipeHandler.getDefaultCommandSignal());
			status.append(",").append(swipeHandler.getOtherCommandSignal());
		} else {
			status.append(",").append(0);
			status.append(",").append(0);
		}
		status.append(",").append(swipeHandler.getSampleRate());
		if (swipeHandler.isReadable())
			status.append(",").append(1);
		else
			status.append(",").append(0);
		return status.toString();
	}

	/**
	 * Mode 2 posts even when the device is neither writable nor readable, and sends 0 for all five
	 * hardware values. The status field is still built from swipeHandler.
	 */
	public void commitServer(int mode) {
		if (!swipeHandler.isWritable() && !swipeHandler.isReadable()
				&& (mode != 2))
			return;
		List<NameValuePair> params = buildParams(senvKey, mode);
		if (mode == 2) {
			params.add(new BasicNameValuePair("powerFreq", Integer.toString(0)));
			params.add(new BasicNameValuePair("powerChannel", Integer
					.toString(0)));
			params.add(new BasicNameValuePair("defaultSignal", Short
					.toString((short) 0)));
			params.add(new BasicNameValuePair("otherSignal", Short
					.toString((short) 0)));
			params.add(new BasicNameValuePair("sampleRate", Integer
					.toString(0)));
		} else {
			params.add(new BasicNameValuePair("powerFreq", Integer
					.toString(swipeHandler.getPowerFrequency())));
			params.add(new BasicNameValuePair("powerChannel", Integer
					.toString(swipeHandler.getPowerChannel())));
			params.add(new BasicNameValuePair("defaultSignal", Short
					.toString(swipeHandler.getDefaultCommandSignal())));
			params.add(new BasicNameValuePair("otherSignal", Short
					.toString(swipeHandler.getOtherCommandSignal())));
			params.add(new BasicNameValuePair("sampleRate", Integer
					.toString(swipeHandler.getSampleRate())));
		}
		post(params);
	}
}
