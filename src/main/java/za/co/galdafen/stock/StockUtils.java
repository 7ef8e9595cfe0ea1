package za.co.galdafen.stock;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Medicine;
import za.co.galdafen.dispensing.ui.MedicineIcons;
import za.co.galdafen.utils.SQLUtils;
import za.co.galdafen.utils.Utils;

/**
 * Utils to allow stock taking code to exist without having to depend on stock control.
 */
public class StockUtils {


	/**
	 * Get the stock count for a given medicine.
	 *
	 * @param stockCode the stock code to look for
	 *
	 * @return the stock count for the given medicine
	 *
	 * @throws za.co.galdafen.cache.CacheException if there was a problem reading the data
	 */
	public static Double getStockCountForMedicine( String stockCode ) throws CacheException{
		Object obj = CacheManager.executeScalar( Strings.formatString( "StockItem.GetStockCountForMedicines", SQLUtils.valueToParam( stockCode ) ) );
		return SQLUtils.fieldToDecimal( obj );
	}

	/**
	 * Get the stock count for a given medicine.
	 *
	 * @param name the name of the medicine to look for
	 *
	 * @return the stock count for the given medicine
	 *
	 * @throws za.co.galdafen.cache.CacheException if there was a problem reading the data
	 */
	public static Double getStockCountForMedicineName( String name ) throws CacheException{
		Object obj = CacheManager.executeScalar( Strings.formatString( "StockItem.GetStockCountForMedicineName", SQLUtils.valueToParam( name ) ) );
		return SQLUtils.fieldToDecimal( obj );
	}

	/**
	 * Get the stock count for a given medicines.
	 *
	 * @param stockCodes the stock codes to look for
	 *
	 * @return the stock count for the given medicine
	 *
	 * @throws za.co.galdafen.cache.CacheException if there was a problem reading the data
	 */
	public static Double[] getStockCountForMedicines( String... stockCodes ) throws CacheException{
		// An empty argument list returns without querying, which avoids building an IN list with
		// no values.
		if( stockCodes.length == 0 ){
			return new Double[0];
		}
		// escape quotes so the codes stay inside the quoted SQL literals
		String[] escaped = new String[stockCodes.length];
		for( int i = 0; i < stockCodes.length; i++ ){
			// Quotes inside each code are doubled so the codes stay within the quoted literals
			// that are built below.
			escaped[i] = stockCodes[i] == null ? null : stockCodes[i].replace( "'", "''" );
		}
		// The codes are joined into one quoted, comma-separated list. Example: the codes A and B
		// become 'A','B'.
		Object[][] results = CacheManager.executeQuery( Strings.formatString( "StockItem.GetStockCountForMedicineNames", "'" + Utils.join( escaped, "','" ) + "'" ) );
		Map<String, Double> map = new HashMap<String, Double>( results.length );
		for( Object[] result : results ){
			map.put( SQLUtils.fieldToString( result[0] ), SQLUtils.fieldToDouble( result[1] ) );
		}
		// The results follow the input order. Codes with no row, and null codes, map to null
		// rather than 0.
		Double[] counts = new Double[stockCodes.length];
		for( int i = 0; i < stockCodes.length; i++ ){
			counts[i] = map.get( stockCodes[i] );
		}
		return counts;
	}

	/**
	 * Is the medicine with the given stock code a stock item.
	 *
	 * @param stockCode The stock code to verify.
	 *
	 * @return true if the stock code represents a stock item, false otherwise
	 *
	 * @throws za.co.galdafen.cache.CacheException if there was a problem reading data
	 */
	public static boolean isStockItem( String stockCode ) throws CacheException{
		return CacheManager.exists( Strings.formatString( "StockItem.IsStockItem", SQLUtils.valueToParam( stockCode ) ) );
	}

	/**
	 * Get the stock count for the medicine.
	 *
	 * @param medicine The medicine to get stock count for
	 *
	 * @return the stock count for the given medicine
	 *
	 * @throws za.co.galdafen.cache.CacheException if there was a problem reading the data
	 */
	public static double getStockCountForMedicine( Medicine medicine ) throws CacheException{
		Object obj = CacheManager.executeScalar( Strings.formatString( "StockItem.GetQtyOnHand", SQLUtils.valueToParam( medicine.getCode() ) ) );

		// fieldToDecimal returns a Double here, which is unboxed to a double.
		return SQLUtils.fieldToDecimal( obj );
	}


	/**
	 * Is the medicine in stock.
	 *
	 * @param medicine The medicine to check if in stock
	 *
	 * @return <code>true</code> if the medicine is in stock, <code>false</code> if the medicine is out of stock
	 */
	public static Boolean isInStock( Medicine medicine ){
		// The 0.01 threshold treats tiny fractional residue as out of stock.
		return getStockCountForMedicine( medicine ) > 0.01;
	}

	/**
	 * @param inStock the stock status, may be <code>null</code>
	 *
	 * @return An icon representing the stock status, or <code>null</code> if the status is unknown
	 *
	 * @throws java.io.IOException if there was a problem generating the icon
	 */
	public static Icon getTinyStockIcon( Boolean inStock ) throws IOException{
		// A null status means unknown, so no icon is shown rather than a cross.
		if( inStock == null ){
			return null;
		}
		if( inStock ){
			return MedicineIcons.getMarkerTick();
		}
		return MedicineIcons.getMarkerCross();
	}
}
