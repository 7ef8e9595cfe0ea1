/*
 * Carries procedure-price rows for export under the fixed name "Procedure Prices", storing and
 * returning the array exactly as given.
 */
package za.co.galdafen.administration;

public class ProcedurePriceExport implements Export {
	
	private static final String NAME_PROCEDURE_PRICE = "Procedure Prices";
	
	private Object[][] data;

	public Object[][] getData() {
		return data;
	}

	public String getName() {
		return NAME_PROCEDURE_PRICE;
	}

	public void setData(Object[][] data) {
		this.data = data;		
	}

}
