/*
 * A product that can trigger gift promotions: it keeps the ids of those promotions and whether the
 * gifts have been collected, and marks its promotion column accordingly.
 */
package selbeRex.mobile.android.model;

import java.util.ArrayList;
import java.util.List;

public class ProductWithGift extends Product 
{
	private List<String> promotion_ids=new ArrayList<String>();
	/**
	 * Chooses which marker getRowValue writes.
	 */
	boolean hasCollected = false;
	public String sales_counts;
	public ProductWithGift(long _id,
			String code,
			String name,
			String taste_id, 
			String volume_id, 
			String concentration_id, 
			String package_id, 
			int uomNum, 
			int newProduct, 
			int requisiteProduct, 
			String barCode,String historyCounts) {
		super(_id, code, name, taste_id, volume_id, concentration_id, package_id, uomNum, newProduct,
				requisiteProduct, barCode,historyCounts);
	}
	private static final long serialVersionUID = 8730037748418633334L;
	@Override
	public String[] getRowValue(boolean hashistorycounts, boolean includeCPR,
			boolean hasCase, boolean hasBottle, boolean hasPromotion) {
		String[] rowValue=super.getRowValue(hashistorycounts, includeCPR, hasCase, hasBottle, hasPromotion);
		if(hasPromotion)
		{
			// No marker is written for a null or empty id list, so the column keeps the "" from
			// Product.
			if(this.promotion_ids!=null&&this.promotion_ids.size()>0){
				// Columns are name, then case, bottle and history when shown, then promotion.
				// The marker shown depends on hasCollected.
				int promotionIndex=1+(hasCase?1:0)+(hasBottle?1:0)+(hashistorycounts?1:0);
				rowValue[promotionIndex]=hasCollected?"δ":"Ψ";
			}
		}
		return rowValue;
	}
	@Override
	public Product copyProduct() 
	{
		// The base copy is used only as a field source; its order entries are blank, so the new
		// object starts without order quantities.
		Product product=super.copyProduct();
		ProductWithGift giftPro=new ProductWithGift(product._id, 
				product.getCode(), 
				product.name, 
				product.getTaste_id(), 
				product.getVolume_id(), 
				product.getConcentration_id(), 
				product.getPackage_id(), 
				product.uomNum, 
				product.newProduct, 
				product.requisiteProduct, 
				product.barCode,
				product.sales_counts);
		// The copy gets its own list, so addPromotionID on one is not seen by the other.
		giftPro.setPromotion_ids(this.promotion_ids==null?null:new ArrayList<String>(this.promotion_ids));
		giftPro.setHasCollected(this.hasCollected);
		return giftPro;
	}
	public List<String> getPromotion_ids() {
		return promotion_ids;
	}
	public void setPromotion_ids(List<String> promotion_ids) {
		this.promotion_ids = promotion_ids;
	}
	/**
	 * Ids are stored as decimal strings, so 42 becomes "42".
	 */
	public void addPromotionID(long id){
		this.promotion_ids.add(String.valueOf(id));
	}
	public boolean isHasCollected() {
		return hasCollected;
	}
	public void setHasCollected(boolean hasCollected) {
		this.hasCollected = hasCollected;
	}
	
}
