/*
 * A serializable order made of a number, order and delivery dates, a customer, products that each
 * carry quantity strings, and chain and supply ids. It turns the product list into argument arrays
 * for database writes: one header row, one or two line rows per product, and promotion rows.
 * orderType decides which quantity fields count. Normal orders read the case and bottle order
 * fields, while exchange and return orders read exchangeBottle and returnBottle. createNewOrder
 * copies the exchange or return quantities into a separate order of that type that shares this
 * order's customer and dates. The product filter methods also recompute totalQuantity, so the
 * header arguments carry the total from whichever filter ran last.
 */
package selbeRex.mobile.android.model;

import android.util.Log;

import selbeRex.mobile.android.apis.common.GlobalInfo;
import selbeRex.mobile.android.apis.util.AndroidUtils;
import selbeRex.mobile.android.apis.util.DateUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class CallOrder implements Serializable {
    
    private static final long serialVersionUID = -7020619477594468968L;

    /**
     * Written as the status in every header row.
     */
    public static final int NORMALORDER_STATUS = 1;
    /**
     * ADD and PRESENT have no branch in the type switches below, so getOrderProduct returns null
     * for them, getOrderLineArgs returns null and createNewOrder returns null.
     */
    public static final int ADD_ORDER_TYPE = 0;
    public static final int PRESENT_ORDER_TYPE = 1;
    public static final int NORMAL_ORDER_TYPE = 2;
    public static final int EXCHANGE_ORDER_TYPE = 3;
    public static final int RETURN_ORDER_TYPE = 4;
    
    /**
     * Only createOrder sets it to anything other than normal.
     */
    private int orderType = NORMAL_ORDER_TYPE;

    public String orderNumber;

    private String orderDate;

    public String deliveryDate;

    public Customer customer;

    public Product[] products;

    private long totalAmount;

    /**
     * Reset and summed again by each product filter call whenever products is non-null.
     */
    private long totalQuantity;
    
    private String chainID;
    
    private String supplyID;
    
    public boolean isFirstCprConfig = false;
    
    public String getSupplyID() {
		return supplyID;
	}

	public void setSupplyID(String supplyID) {
		this.supplyID = supplyID;
	}

	public String getChainID() {
		return chainID;
	}

	public void setChainID(String chainID) {
		this.chainID = chainID;
	}

	public CallOrder(String orderNumber, Product[] products) {
        super();
        this.orderNumber = orderNumber;
        this.orderDate = DateUtil.getFormatTime("yyyy-MM-dd HH:mm:ss");
        this.products = products;
    }

    public CallOrder(String orderNumber, Product[] products, String chainID, String supplyID) {
        super();
        this.orderNumber = orderNumber;
        this.orderDate = DateUtil.getFormatTime("yyyy-MM-dd HH:mm:ss");
        this.chainID = chainID;
        this.supplyID = supplyID;
        this.products = products;
    }

    public long getTotalQuantity() {
        return totalQuantity;
    }

    public void setTotalQuantity(long totalQuantity) {
        this.totalQuantity = totalQuantity;
    }
    
    /**
     * Only exchange and return types build an order, and only if at least one product has that
     * quantity; otherwise null. Example: of three products only one has exchangeBottle "2", so
     * type 3 yields an order holding just that product. As a side effect, this order's
     * totalQuantity becomes the sum of the chosen quantity.
     */
    public CallOrder createNewOrder(int type) {
    	CallOrder order = null;
    	Product[] products = null;
    	
    	
    	switch(type) {
    	case EXCHANGE_ORDER_TYPE:
    		products = getExchangeOrderProduct();
    		if (products != null &&products.length>0) {
    			order = createOrder(type, products);
    		}
    		break;
    	case RETURN_ORDER_TYPE:
    		products = getReturnOrderProduct();
    		if (products != null &&products.length>0) {
    			order = createOrder(type, products);
    		}
    		break;
    	}
    	
    	return order;
    }
    
    private CallOrder createOrder(int type, Product[] products) {
    	// The number is UserID, then a yyMMddHHmmss stamp in GMT+8, then the type digit, then
    	// chainID if it is set. For user "U1", type 3 and chain "C9" that gives "U1", twelve
    	// digits, "3", "C9". Two orders of the same type and chain made in the same second
    	// therefore get the same number.
    	SimpleDateFormat timestampFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.CHINA);
		Date today = new Date();
		TimeZone timeZone = TimeZone.getTimeZone("GMT+8");
		timestampFormat.setTimeZone(timeZone);
		String date = timestampFormat.format(today);
		String ordernum = GlobalInfo.user.UserID + date;
		String orderType = ordernum +type;
		if (chainID != null)
			orderType += chainID;
		
		Log.v("orderID", orderType);
		CallOrder exchangeOrder = new CallOrder(orderType, products);
		exchangeOrder.orderType = type;
		exchangeOrder.chainID = chainID;
		exchangeOrder.supplyID = supplyID;
		// The constructor stamped the current time; replacing it with this order's date makes both
		// orders share one order date. The new order's totalQuantity stays 0 until one of its own
		// filters runs.
		exchangeOrder.orderDate = orderDate;
		exchangeOrder.deliveryDate = deliveryDate;
		exchangeOrder.customer = customer;
		
		return exchangeOrder;
    }
    
    public HashMap<String, ArrayList<String>> getOrderData(){
    	HashMap<String, ArrayList<String>> data = new HashMap<String, ArrayList<String>>();
    	// Requires products to be non-null. Entries are keyed by name, so a later product with the
    	// same name replaces an earlier one. Each list holds [case, bottle], and either entry may
    	// be null or empty.
    	for(Product product : products){
        	boolean hasCaseOrder = product.orderCase != null && product.orderCase.length() >0;
        	boolean hasBottleOrder = product.orderBottle != null && product.orderBottle.length() >0;
        	
        	if(hasCaseOrder || hasBottleOrder ) {
        		ArrayList<String> list = new ArrayList<String>();
        		list.add(product.orderCase);
        		list.add(product.orderBottle);
        		data.put(product.name, list);
        	}
    	}
        	
    	return data;
    }
    
    public Product[] getCprProduct(){
		ArrayList<Product> list = new ArrayList<Product>();
		Product[] orderProduct = null;
		
		if (products != null) {
			for (Product product : products) {
				HashMap<String, String> hashMap = product.cprResult;
				// A product is kept if any of its promotion results is non-empty. The method
				// returns null, not an empty array, when none match.
				if(hashMap != null && hashMap.size()>0){
					Collection<String> values = hashMap.values();
					Iterator it = values.iterator();
					String value = null;
					while(it.hasNext()){
						value = (String) it.next();
						if(value != null && value.length()> 0){
							list.add(product);
							break;
						}
					}
				}
			}
		}
    	
    	if (list.size() > 0) {
			orderProduct = new Product[list.size()];
			list.toArray(orderProduct);
		}
    	
    	return orderProduct;
    }
    
    public Product[] getOrderProduct(){
    	Product[] product = null;
    	switch (orderType){
    	case NORMAL_ORDER_TYPE:
    		product = getNormalOrderProduct();
    		break;
    	case EXCHANGE_ORDER_TYPE:
    		product = getExchangeOrderProduct();
    		break;
    	case RETURN_ORDER_TYPE:
    		product = getReturnOrderProduct();
    		break;
    	}
    	return product;
    }
    
    /**
     * The same dispatch as getOrderProduct(), driven by the given type instead of the field.
     */
    private Product[] getOrderProduct(int type){
    	Product[] product = null;
    	switch (type){
    	case NORMAL_ORDER_TYPE:
    		product = getNormalOrderProduct();
    		break;
    	case EXCHANGE_ORDER_TYPE:
    		product = getExchangeOrderProduct();
    		break;
    	case RETURN_ORDER_TYPE:
    		product = getReturnOrderProduct();
    		break;
    	}
    	return product;
    }
    
    public Product[] getExchangeOrderProduct() {
    	Product[] orderProduct = null;
        ArrayList<Product> list = new ArrayList<Product>();
        if (products != null) {
            totalQuantity = 0;
            for (Product product : products) {
                boolean hasExchangeOrder = product.exchangeBottle != null
                        && product.exchangeBottle.length() > 0;
                if (hasExchangeOrder) {
                	 list.add(product);
                	 // Quantities are summed after conversion by getIntByString; "2" and "5" give
                	 // 7. When products is null, totalQuantity is left as it was and the method
                	 // returns null.
                	 totalQuantity += AndroidUtils.getIntByString(product.exchangeBottle);
                }
            }
        }
        
        if (list.size() > 0) {
        	orderProduct = new Product[list.size()];
        	list.toArray(orderProduct);
        }
        
        return orderProduct;
    }
    
    public Product[] getReturnOrderProduct() {
    	Product[] orderProduct = null;
        ArrayList<Product> list = new ArrayList<Product>();
        if (products != null) {
            totalQuantity = 0;
            for (Product product : products) {
                boolean hasReturnOrder = product.returnBottle != null
                        && product.returnBottle.length() > 0;
                        
                if (hasReturnOrder) {
                	list.add(product);
                	 totalQuantity += AndroidUtils.getIntByString(product.returnBottle);
                }
            }
        }
        
        if (list.size() > 0) {
        	orderProduct = new Product[list.size()];
        	list.toArray(orderProduct);
        }
        
        return orderProduct;
    }
    
    public Product[] getNormalOrderProduct() {
    	Product[] orderProduct = null;
        ArrayList<Product> list = new ArrayList<Product>();
        if (products != null) {
            totalQuantity = 0;
            for (Product product : products) {
                boolean hasCaseOrder = product.orderCase != null
                        && product.orderCase.length() > 0;
                boolean hasBottleOrder = product.orderBottle != null
                        && product.orderBottle.length() > 0;
                // A product with only a bottle quantity is listed but adds nothing to the total;
                // case "2" with bottle "6" adds 2.
                if (hasCaseOrder || hasBottleOrder) {
                	list.add(product);
                }
                
                if (hasCaseOrder) {
                    totalQuantity += AndroidUtils.getIntByString(product.orderCase);
                }
            }
        }
        
        if (list.size() > 0) {
        	orderProduct = new Product[list.size()];
        	list.toArray(orderProduct);
        }
        
        return orderProduct;
    }
    
    public Object[] getPdtCardFace(){
        // Only the first of the four slots is filled; the other three stay null. Requires customer
        // to be set.
        Object[] cardFace = new Object[4];
        cardFace[0] = customer.customerID;
        
        return cardFace;
    }

    public Object[] getOrderHeaderArgs() {
        return getOrderHeaderArgs(orderType);
    }
    
    protected Object[] getOrderHeaderArgs(int type) {
        Object[] args;
            // Thirteen values passed by position. They need customer and GlobalInfo.user to be
            // set, and totalQuantity comes from the last filter call.
            args = new Object[] {
                    orderNumber, orderDate, deliveryDate,
                customer.customerID, totalAmount, totalQuantity, NORMALORDER_STATUS,
                type,"N",customer.orgID,GlobalInfo.user.EmployeeID,chainID,supplyID};
        return args;
    }

    public ArrayList<Object[]> getCprLineArgs(Product[] products){
    	ArrayList<Object[]> cprLines = new ArrayList<Object[]>();
    	for(Product product : products){
    		HashMap<String, String> cprResult = product.cprResult;
    		// Requires every product's cprResult to be non-null, which is what getCprProduct's
    		// output guarantees; that method returns null when nothing matches, so check its
    		// result before passing it here. One row is emitted per promotion whose result is
    		// non-empty and not "N", shaped [customerID, product id, result, 1, promotion id].
    		Set<String> cprIDs = cprResult.keySet();
    		for(String cprID : cprIDs){
    			Object result = cprResult.get(cprID);
    			if(result != null && result.toString().length()>0 && !"N".equals(result)){
    				Object[] cprArg = new Object[]{customer.customerID,product._id,result,1,cprID};
    				cprLines.add(cprArg);
    			}
    		}
    	}
    	
    	return cprLines;
    }
    
    public Object[][] getOrderLineArgs(Product product) {
        Object[][] objects;
        // Types other than normal, exchange and return produce null.
        switch (orderType){
        case NORMAL_ORDER_TYPE:
        	objects = getNormalOrderLineArgs(product);
        	break;
        case EXCHANGE_ORDER_TYPE:
        	objects = getExchangeOrderLineArgs(product);
        	break;
        case RETURN_ORDER_TYPE:
        	objects = getReturnOrderLineArgs(product);
        	break;
        default:
        	objects = null;
        	break;
        }
        
        return objects;
    }
    
    private Object[][] getExchangeOrderLineArgs(Product product) {
			// Exchange and return each produce exactly one row, always in unit "PC", with that
			// product's bottle quantity.
			Object[] objOrderLine = new Object[] { orderNumber, product._id,
					"PC", product.getCode(),
					product.exchangeBottle, "N" };
			Object[][] objectsOrderLine = new Object[1][6];
			objectsOrderLine[0] = objOrderLine;
			
        return objectsOrderLine;
    }
    
    private Object[][] getReturnOrderLineArgs(Product product) {
			Object[] objOrderLine = new Object[] { orderNumber, product._id,
					"PC", product.getCode(),
					product.returnBottle, "N" };
			Object[][] objectsOrderLine = new Object[1][6];
			objectsOrderLine[0] = objOrderLine;
        
        return objectsOrderLine;
    }
    private Object[][] getNormalOrderLineArgs(Product product) {
		Object[][] objectsOrderLine = null;
		// countOrderLineNum sets the row count. Any rows beyond the first two stay filled with six
		// nulls each.
		int lineNum = product.countOrderLineNum();
		if (lineNum > 0) {
			objectsOrderLine = new Object[lineNum][6];
			// a single line uses the product's own unit, otherwise a case line and a bottle line
			if (lineNum == 1 && product.uomCode != null) {
				objectsOrderLine[0] = getOneOrderLine(product,
						product.uomCode);
			}					
			else {
				objectsOrderLine[0] = getOneOrderLine(product,
						"CS");
				objectsOrderLine[1] = getOneOrderLine(product,
						"PC");
			}
		}
		return objectsOrderLine;
    }

    protected Object[] getOneOrderLine(Product product, String uomCode) {
        Object[] args = new Object[6];
        int q = 0;
        args[0] = orderNumber;
        args[1] = product._id;
        args[2] = uomCode;
        args[3] = product.getCode();
        // "CS" takes the case quantity; any other unit, such as the product's own uomCode, takes
        // the bottle quantity.
        if("CS".equals(uomCode))
        	q = 0;
        else
        	q = 1;
        switch (q) {
        case 0:
            args[4] = product.orderCase;
            break;
        case 1:
            args[4] = product.orderBottle;
            break;
        }
        args[5] = "N";
        return args;
    }
    
    public static String generateOrderKey(String... value){
    	StringBuilder orderkey = new StringBuilder();
    	// Joins the non-null values with "_"; ("A", null, "B") gives "A_B". With no non-null value
    	// there is no "_", so lastIndexOf returns -1 and substring throws
    	// StringIndexOutOfBoundsException.
    	for(String v : value){
    		if(v != null)
    			orderkey.append(v).append("_");
    	}
    	
    	return orderkey.substring(0, orderkey.lastIndexOf("_"));
    }
}
