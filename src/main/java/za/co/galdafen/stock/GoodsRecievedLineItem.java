/*
 * Goods-received line item: a StockTransaction constructed with type code 1.
 */
package za.co.galdafen.stock;

public class GoodsRecievedLineItem extends StockTransaction {

	public GoodsRecievedLineItem()
	{
		super(1);
	}
}
