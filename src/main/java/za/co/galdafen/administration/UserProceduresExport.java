/*
 * Holds the rows to export under the "User Procedures" name; setData stores the array reference
 * that getData returns.
 */
package za.co.galdafen.administration;

public class UserProceduresExport implements Export{
    private static final String NAME_PROCEDURE_PRICE = "User Procedures";
    private Object[][] data;
    @Override
    public Object[][] getData() {
        return data;
    }

    @Override
    public String getName() {
       return NAME_PROCEDURE_PRICE;
    }

    @Override
    public void setData(Object[][] data) {
       this.data = data;
    }
    
}
