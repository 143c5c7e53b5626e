/*
 * Holds a product's case and each quantities from an entry that was not submitted.
 */
package selbeRex.mobile.android.model;

/**
 * 上次输入但未提交的订单数量
 * 
 */
public class PendingOrder {
	public String productID;
	public int caseNum;
	public int eachNum;

	public PendingOrder(String productID, int caseNum, int eachNum) {
		this.productID = productID;
		this.caseNum = caseNum;
		this.eachNum = eachNum;
	}
}
