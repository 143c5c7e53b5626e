/*
 * A product handed out by a buy-and-get promotion, carrying how many units must be bought (own)
 * and how many are given (to), plus the promotion and bought product ids. getRowValue renders its
 * table row with getRemark's text in place of sales and CPR columns, and PresentCallOrder reads
 * own_product_id and promotion_id when building order lines.
 */
package selbeRex.mobile.android.model;

import java.util.ArrayList;

public class GiftProduct extends Product {
	private String uom_pc;
	private String uom_cs;
	private static final long serialVersionUID = -7952242168673817970L;
	public String sales_counts;
	private int own_quantity;
	private int to_quantity;
	private String own_uom;
	private String to_uom;
	private long own_product_id;
	private long promotion_id;
	private String remark;
	
	public GiftProduct(long _id, String code, String name, String taste_id,
			String volume_id, String concentration_id, String package_id,
			int uomNum, int newProduct, int requisiteProduct, String barCode,
			int own_quantity, int to_quantity, long promotion_id,
			long own_product_id) {
		super(_id, code, name, taste_id, volume_id, concentration_id, package_id,
				uomNum, newProduct, requisiteProduct, barCode);
		this.own_quantity = own_quantity;
		this.to_quantity = to_quantity;
		this.own_product_id = own_product_id;
		this.promotion_id = promotion_id;
	}
	
	/**
	 * Copies only the base product fields, including sales_counts; quantities, units and ids keep
	 * their defaults until their setters are called.
	 */
	public GiftProduct(Product pro)
	{
		super(pro._id, pro.getCode(), pro.name, pro.getTaste_id(), pro.getVolume_id(), pro.getConcentration_id(), pro.getPackage_id(),pro.uomNum, pro.newProduct, pro.requisiteProduct, pro.barCode,pro.sales_counts);
	}
	
	

	public long getOwn_product_id() {
		return own_product_id;
	}


	public void setOwn_product_id(long own_product_id) {
		this.own_product_id = own_product_id;
	}


	public long getPromotion_id() {
		return promotion_id;
	}


	public void setPromotion_id(long promotion_id) {
		this.promotion_id = promotion_id;
	}


	@Override
	public String[] getRowValue(boolean hashistorycounts, boolean includeCPR,
			boolean hasCase, boolean hasBottle, boolean hasPromotion) 
	{
		// Example: hasCase and hasBottle true, the rest false, gives colNum 2 and a four-slot
		// array filled with name, orderCase, orderBottle and the remark.
		int colNum = 0;
		if (hashistorycounts) {
			colNum++;
		}
		if (hasCase) {
			colNum++;
		}
		if (hasBottle) {
			colNum++;
		}
		if (hasPromotion) {
			colNum++;
		}
		String[] value = new String[colNum+2];
		ArrayList rowValue = new ArrayList();
		rowValue.add(this.name);
		
		if (hasCase) {
			rowValue.add(this.orderCase);
		}
		if (hasBottle) {
			rowValue.add(this.orderBottle);
		}
		rowValue.add(this.getRemark());
		rowValue.toArray(value);
		return value;
	}
	public String getRemark()
	{
		// Example: own_quantity 10 with own_uom "CS" and to_quantity 1 with to_uom "PC" gives
		// "买10箱赠1盒" when the default unit names are in use.
		String own_uoms=getProductUoms(this.own_uom);
		String to_uoms=getProductUoms(this.to_uom);
		return "买"+this.own_quantity+own_uoms+"赠"+this.to_quantity+to_uoms;
	}
	private String getProductUoms(String uom)
	{
		// Missing unit names are filled with the defaults and kept, so later getUom_cs and
		// getUom_pc calls return them.
		if(uom_cs==null)uom_cs="箱";
		if(uom_pc==null)uom_pc="盒";
		// Only "CS" maps to the case name and any other code gets the piece name; own_uom and
		// to_uom must be set before getRemark, since equals is called on them.
		return uom.equals("CS")?uom_cs:uom_pc;
	}
	
	public void setRemark(String remark) {
		this.remark = remark;
	}


	public int getOwn_quantity() {
		return own_quantity;
	}


	public void setOwn_quantity(int own_quantity) {
		this.own_quantity = own_quantity;
	}


	public int getTo_quantity() {
		return to_quantity;
	}


	public void setTo_quantity(int to_quantity) {
		this.to_quantity = to_quantity;
	}


	public String getOwn_uom() {
		return own_uom;
	}


	public void setOwn_uom(String own_uom) {
		this.own_uom = own_uom;
	}


	public String getTo_uom() {
		return to_uom;
	}


	public void setTo_uom(String to_uom) {
		this.to_uom = to_uom;
	}


	public String getUom_pc() {
		return uom_pc;
	}

	public void setUom_pc(String uom_pc) {
		this.uom_pc = uom_pc;
	}

	public String getUom_cs() {
		return uom_cs;
	}

	public void setUom_cs(String uom_cs) {
		this.uom_cs = uom_cs;
	}
}
