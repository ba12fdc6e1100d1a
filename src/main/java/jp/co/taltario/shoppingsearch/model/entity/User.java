/*
 * Plain mutable holder for a user's profile, point, rank, card, device and tracking values, with
 * one getter and setter per field and no other logic. Setters store what they are given without
 * checks, so String fields stay null and int fields stay 0 until set.
 */
package jp.co.taltario.shoppingsearch.model.entity;

/**
 * ユーザ情報.
 *
 */
public class User {
	
	private String nickName;
	
	private String customerId;

	/**
	 * Held independently of customerId; nothing here derives one from the other, so the caller
	 * must set both.
	 */
	private String customerIdTransformed;
	
	private String customerStatus;
	
	/**
	 * Kept as a String; no date format is parsed or checked here.
	 */
	private String birthday;
	
	private String sexDiv;
	
	/**
	 * Both point counts default to 0, so an unset value cannot be told apart from a real zero.
	 */
	private int balancePoint;
	
	private int expirePoint;
	
	/**
	 * The rank id and rank name are set separately and are not checked against each other.
	 */
	private String customerRankId;
	
	private String customerRankName;
	
	private String privateRankId;
	
	private String targetingId;
	
	/**
	 * cardId, cardIssueRealStoreId and cardStatus are independent strings, and no code here ties
	 * them together.
	 */
	private String cardId;
	
	private String cardIssueRealStoreId;
	
	private String cardStatus;
	
	/** デバイス区分. */
	private String deviceDiv;

	/** User-Agent. */
	private String userAgent;
	
	/** トラッキングID. */
	private String trackingId;
	
	/** ビジターID. */
	private String visitorId;

	/**
	 * Defaults to 0 until set; no bound or sign check is applied.
	 */
	private int ecOrderCount;
	
	private String actk;
	
	/** 現在のデバイス区分. */
	private String currentDeviceDiv;
	
	private String viewType;
	
	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getCustomerIdTransformed() {
		return customerIdTransformed;
	}

	public void setCustomerIdTransformed(String customerIdTransformed) {
		this.customerIdTransformed = customerIdTransformed;
	}

	public String getCustomerStatus() {
		return customerStatus;
	}

	public void setCustomerStatus(String customerStatus) {
		this.customerStatus = customerStatus;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getSexDiv() {
		return sexDiv;
	}

	public void setSexDiv(String sexDiv) {
		this.sexDiv = sexDiv;
	}

	/**
	 * Returns 0 rather than null when never set, since the field is a primitive int.
	 */
	public int getBalancePoint() {
		return balancePoint;
	}

	public void setBalancePoint(int balancePoint) {
		this.balancePoint = balancePoint;
	}

	public int getExpirePoint() {
		return expirePoint;
	}

	public void setExpirePoint(int expirePoint) {
		this.expirePoint = expirePoint;
	}

	public String getCustomerRankId() {
		return customerRankId;
	}

	public void setCustomerRankId(String customerRankId) {
		this.customerRankId = customerRankId;
	}

	public String getCustomerRankName() {
		return customerRankName;
	}

	public void setCustomerRankName(String customerRankName) {
		this.customerRankName = customerRankName;
	}

	public String getPrivateRankId() {
		return privateRankId;
	}

	public void setPrivateRankId(String privateRankId) {
		this.privateRankId = privateRankId;
	}

	public String getTargetingId() {
		return targetingId;
	}

	public void setTargetingId(String targetingId) {
		this.targetingId = targetingId;
	}

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public String getCardIssueRealStoreId() {
		return cardIssueRealStoreId;
	}

	public void setCardIssueRealStoreId(String cardIssueRealStoreId) {
		this.cardIssueRealStoreId = cardIssueRealStoreId;
	}

	public String getCardStatus() {
		return cardStatus;
	}

	public void setCardStatus(String cardStatus) {
		this.cardStatus = cardStatus;
	}

	public String getDeviceDiv() {
		return deviceDiv;
	}

	public void setDeviceDiv(String deviceDiv) {
		this.deviceDiv = deviceDiv;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getTrackingId() {
		return trackingId;
	}

	public void setTrackingId(String trackingId) {
		this.trackingId = trackingId;
	}

	public String getVisitorId() {
		return visitorId;
	}

	public void setVisitorId(String visitorId) {
		this.visitorId = visitorId;
	}

	public int getEcOrderCount() {
		return ecOrderCount;
	}

	public void setEcOrderCount(int ecOrderCount) {
		this.ecOrderCount = ecOrderCount;
	}

	public String getActk() {
		return actk;
	}

	public void setActk(String actk) {
		this.actk = actk;
	}

	/**
	 * Stored separately from deviceDiv; setting one does not change the other.
	 */
	public String getCurrentDeviceDiv() {
		return currentDeviceDiv;
	}

	public void setCurrentDeviceDiv(String currentDeviceDiv) {
		this.currentDeviceDiv = currentDeviceDiv;
	}

	public String getViewType() {
		return viewType;
	}

	/**
	 * Accepts any string, including null; no fixed set of values is checked here.
	 */
	public void setViewType(String viewType) {
		this.viewType = viewType;
	}
}
