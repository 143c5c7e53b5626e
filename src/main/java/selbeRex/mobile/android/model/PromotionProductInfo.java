/*
 * Holds one promotion's product entry: a nullable Long product id, a primitive promotion id, and
 * four string ids for package, volume, taste and concentration. An entry is filled either through
 * the six-argument constructor or field by field through the setters after the empty constructor.
 */
package selbeRex.mobile.android.model;

/**
 * 这个类表示促销产品信息
 */
public class PromotionProductInfo {

	/**
	 * 表示产品id
	 */
	private Long own_product_id;
	/**
	 * Primitive long, so an instance made with the empty constructor reads 0 here rather than
	 * null, unlike own_product_id.
	 */
	private long promotion_id;
	private String package_id,volume_id,taste_id,concentration_id;
	
	public PromotionProductInfo(Long own_product_id,long promotion_id,String package_id,
			String volume_id,String taste_id,String contentration_id
			){
		this.own_product_id = own_product_id;
		this.promotion_id = promotion_id;
		this.package_id = package_id;
		this.volume_id = volume_id;
		this.taste_id = taste_id;
		this.concentration_id = contentration_id;
	}
	
	public PromotionProductInfo(){
		
	}
	
	public Long getOwn_product_id() {
		return own_product_id;
	}
	public void setOwn_product_id(Long ownProductId) {
		own_product_id = ownProductId;
	}
	public long getPromotion_id() {
		return promotion_id;
	}
	public void setPromotion_id(long promotionId) {
		promotion_id = promotionId;
	}
	public String getPackage_id() {
		return package_id;
	}
	public void setPackage_id(String packageId) {
		package_id = packageId;
	}
	public String getVolume_id() {
		return volume_id;
	}
	public void setVolume_id(String volumeId) {
		volume_id = volumeId;
	}
	public String getTaste_id() {
		return taste_id;
	}
	public void setTaste_id(String tasteId) {
		taste_id = tasteId;
	}
	public String getConcentration_id() {
		return concentration_id;
	}
	public void setConcentration_id(String concentrationId) {
		concentration_id = concentrationId;
	}
}
