/*
 * Collects the terminal and transaction settings for an EMV run. Its accessors forward to two
 * owned objects: EMV_Param for merchant and terminal values, and EMV_TransData for amounts, date
 * and time. It also keeps lists of applications, CAPKs and revocation entries, a slot number and a
 * read-only flag. The constructor creates both backing objects, so the forwarding accessors never
 * find a null holder. The lists are handed out directly, so callers can change them in place.
 */
package com.symevan.emv;

import java.util.ArrayList;
import java.util.List;

public class EMVParam {


	/**
	 * Both holders are created here and never replaced, so every setter below writes into the same
	 * two instances for the life of this object.
	 */
	public EMVParam() {
		param = new EMV_Param();
		transData = new EMV_TransData();
	}

	/**
	 * The slot stays 0 until setSlot is called.
	 */
	private byte slot= 0;

	private EMV_Param param;

	private EMV_TransData transData;

	private List<EMVApp> apps = new ArrayList<EMVApp>();

	private List<EMVCapk> capks = new ArrayList<EMVCapk>();

	private List<EMVRevoc> revocs = new ArrayList<EMVRevoc>();

	private boolean readOnly = false;

	/**
	 * Returns the same instance the forwarding setters write to, so changes made either way are
	 * seen by both.
	 */
	public EMV_Param getParam() {
		return param;
	}

	/**
	 * Returns the live EMV_TransData that the amount, date and time accessors read and write.
	 */
	public EMV_TransData getTransData() {
		return transData;
	}

	/**
	 * 获取商户名称(Tag9F4E)
	 *
	 * @return
	 */
	public String getMerchName() {
		// Each merchant and terminal accessor from here on simply forwards to param, with no
		// checks or conversions.
		return param.getMerchName();
	}

	/**
	 * 设置商户名称(Tag9F4E)
	 *
	 * @param merchName
	 */
	public void setMerchName( String merchName ) {
		param.setMerchName(merchName);
	}

	/**
	 * 获取商戶类别代码(Tag9F15)
	 *
	 * @return
	 */
	public String getMerchCateCode() {
		return param.getMerchCateCode();
	}

	/**
	 * 設置商戶类别代码(Tag9F15)
	 *
	 * @param merchCateCode
	 */
	public void setMerchCateCode( String merchCateCode ) {
		param.setMerchCateCode(merchCateCode);
	}

	/**
	 * 获取商户标识(Tag9F16)
	 *
	 * @return
	 */
	public String getMerchId() {
		return param.getMerchId();
	}

	/**
	 * 設置商户标识(Tag9F16)
	 *
	 * @param merchId
	 */
	public void setMerchId( String merchId ) {
		param.setMerchId(merchId);
	}

	/**
	 * 获取终端标识(Tag9F1C)
	 *
	 * @return
	 */
	public String getTermId() {
		return param.getTermId();
	}

	/**
	 * 设置终端标识(Tag9F1C)
	 *
	 * @param termId
	 */
	public void setTermId( String termId ) {
		param.setTermId(termId);
	}

	/**
	 * 获取终端类型(Tag9F35)
	 *
	 * @return
	 */
	public byte getTerminalType() {
		return param.getTerminalType();
	}

	/**
	 * 设置终端类型(Tag9F35)
	 *
	 * @param terminalType
	 */
	public void setTerminalType( byte terminalType ) {
		param.setTerminalType(terminalType);
	}

	/**
	 * 获取终端性能(Tag9F33)
	 *
	 * @return
	 */
	public String getCapability() {
		return param.getCapability();
	}

	/**
	 * 设置终端性能(Tag9F33)
	 *
	 * @param capability
	 */
	public void setCapability( String capability ) {
		param.setCapability(capability);
	}

	/**
	 * 获取终端附加性能(Tag9F40)
	 *
	 * @return
	 */
	public String getExCapability() {
		return param.getExCapability();
	}

	/**
	 * 设置终端附加性能(Tag9F40)
	 *
	 * @param exCapability
	 */
	public void setExCapability( String exCapability ) {
		param.setExCapability(exCapability);
	}

	/**
	 * 获取交易货币指数(Tag5F36)
	 *
	 * @return
	 */
	public byte getTransCurrExp() {
		return param.getTransCurrExp();
	}

	/**
	 * 设置交易货币指数(Tag5F36)
	 *
	 * @param transCurrExp
	 */
	public void setTransCurrExp( byte transCurrExp ) {
		param.setTransCurrExp(transCurrExp);
	}

	/**
	 * 获取国家代码(Tag9F1A)
	 *
	 * @return
	 */
	public String getCountryCode() {
		return param.getCountryCode();
	}

	/**
	 * 设置国家代码(Tag9F1A)
	 *
	 * @param countryCode
	 */
	public void setCountryCode( String countryCode ) {
		param.setCountryCode(countryCode);
	}

	/**
	 * 获取交易货币代码(Tag5F2A)
	 *
	 * @return
	 */
	public String getTransCurrCode() {
		return param.getTransCurrCode();
	}

	/**
	 * 设置交易货币代码(Tag5F2A)
	 *
	 * @param transCurrCode
	 */
	public void setTransCurrCode( String transCurrCode ) {
		param.setTransCurrCode(transCurrCode);
	}

	/**
	 * 获取交易类型(Tag9C)
	 *
	 * @return
	 */
	public byte getTransType() {
		return param.getTransType();
	}

	/**
	 * 设置交易所传类型(Tag9C)
	 *
	 * @param transType
	 */
	public void setTransType( byte transType ) {
		param.setTransType(transType);
	}

	/**
	 * 获取读卡器序列号(TagDFFF77)
	 *
	 * @return
	 */
	public String getTermIFDSn() {
		return param.getTermIFDSn();
	}

	/**
	 * 设置读卡器序列号(TagDFFF77)
	 *
	 * @param termIFDSn
	 */
	public void setTermIFDSn( String termIFDSn ) {
		param.setTermIFDSn(termIFDSn);
	}

	/**
	 * 获取授权金额(Tag9F02)
	 *
	 * @return
	 */
	public int getAuthAmnt() {
		// The amount, date and time accessors forward to transData as given, with no range or
		// format checks.
		return transData.getAuthAmnt();
	}

	/**
	 * 设置授权金额(Tag9F02)
	 *
	 * @param authAmnt
	 */
	public void setAuthAmnt( int authAmnt ) {
		transData.setAuthAmnt(authAmnt);
	}

	/**
	 * 获取其它金额(Tag9F03)
	 *
	 * @return
	 */
	public int getOtherAmnt() {
		return transData.getOtherAmnt();
	}

	/**
	 * 设置其它金额(Tag9F03)
	 *
	 * @param otherAmnt
	 */
	public void setOtherAmnt( int otherAmnt ) {
		transData.setOtherAmnt(otherAmnt);
	}

	/**
	 * 交易日期(Tag9A)
	 *
	 * @return
	 */
	public String getTransDate() {
		return transData.getTransDate();
	}

	/**
	 * 交易日期(Tag9A)
	 *
	 * @param transDate
	 */
	public void setTransDate( String transDate ) {
		transData.setTransDate(transDate);
	}

	/**
	 * 交易时间(Tag9F21)
	 *
	 * @return
	 */
	public String getTransTime() {
		return transData.getTransTime();
	}

	/**
	 * 交易时间(Tag9F21)
	 *
	 * @param transTime
	 */
	public void setTransTime( String transTime ) {
		transData.setTransTime(transTime);
	}

	public void addApp( EMVApp app ) {
		// Appends without a null or duplicate check, so the same application can appear more than
		// once.
		apps.add(app);
	}

	public void delApp( EMVApp app ) {
		// Removes only the first element equal to app by equals(). An absent app leaves the list
		// unchanged.
		apps.remove(app);
	}

	public List<EMVApp> getApps() {
		// Returns the backing list itself, not a copy, so edits made through it affect this
		// object.
		return apps;
	}

	public void addCapk( EMVCapk capk ) {
		// Appends to the CAPK list, with duplicates allowed.
		capks.add(capk);
	}

	public void delCapk( EMVCapk capk ) {
		// Removes the first equal CAPK. If there is none, nothing changes.
		capks.remove(capk);
	}

	public List<EMVCapk> getCapks() {
		return capks;
	}

	public void addRecov( EMVRevoc revoc ) {
		// Adds to the revocs list, which getRevocs returns.
		revocs.add(revoc);
	}

	public void delRecov(EMVRevoc revoc) {
		revocs.remove(revoc);
	}

	public List<EMVRevoc> getRevocs() {
		// Returns the backing revocation list, not a copy.
		return revocs;
	}

	public byte getSlot() {
		return slot;
	}

	/**
	 * 设置EMVHandler可读卡槽号<br/>
	 * NOTE:设置时需要填写正确卡槽号
	 *
	 * @param slot
	 */
	public void setSlot(byte slot) {
		// Stored exactly as given, with no range check.
		this.slot = slot;
	}

	public void setReadOnly(boolean readOnly) {
		// Only stored here. Nothing in this class reads it except isReadOnly.
		this.readOnly = readOnly;
	}

	public boolean isReadOnly() {
		return readOnly;
	}
}
