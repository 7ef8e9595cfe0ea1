/*
 * Goods-transfer line item: a StockTransaction constructed with type code 5.
 */
package za.co.galdafen.stock;

public class GoodsTransferLineItem extends StockTransaction {

	public GoodsTransferLineItem()
	{
		super(5);
	}
}
