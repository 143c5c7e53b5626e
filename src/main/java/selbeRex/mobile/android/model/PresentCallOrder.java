/*
 * Builds database arguments for a gift order: a header with order type 1, and one or two lines per
 * product.
 */
package selbeRex.mobile.android.model;

public class PresentCallOrder extends CallOrder {
	private static final long serialVersionUID = -3545236864869728255L;
	private int orderType = 1;

	public PresentCallOrder(String orderNumber, Product[] pdts) {
		super(orderNumber, pdts);
	}

	@Override
	public Product[] getOrderProduct() {
		return super.getNormalOrderProduct();
	}

	@Override
	public Object[] getOrderHeaderArgs() {
		return super.getOrderHeaderArgs(orderType);
	}

	@Override
	public Object[][] getOrderLineArgs(Product product) {
		Object[][] lines = null;
		int size = product.countOrderLineNum();
		// countOrderLineNum sets product.uomCode as a side effect, so it must run before the check
		// below; with no positive quantity the method returns null.
		if (size > 0) {
			lines = new Object[size][8];
			if (size == 1 && product.uomCode != null) {// 只创建一行
				lines[0] = getOneOrderLine(product, product.uomCode);
			} else {
				lines[0] = getOneOrderLine(product, Product.UOM_CASE);
				lines[1] = getOneOrderLine(product, Product.UOM_BOTTLE);
			}
		}
		return lines;
	}

	@Override
	protected Object[] getOneOrderLine(Product product, String uomCode) {
		// Every product passed here must be a GiftProduct or the cast throws ClassCastException.
		// Args are order number, product id, unit, code, quantity for that unit, "N", bought
		// product id and promotion id.
		GiftProduct gift = (GiftProduct) product;
		Object[] args = new Object[8];
		args[0] = this.orderNumber;
		args[1] = product._id;
		args[2] = uomCode;
		args[3] = product.getCode();
		if (Product.UOM_CASE.equals(uomCode)) {
			args[4] = product.orderCase;
		} else {
			args[4] = product.orderBottle;
		}
		args[5]="N";
		args[6]=gift.getOwn_product_id();
		args[7]=gift.getPromotion_id();
		return args;
	}
}
