/*
 * Supplies exactly one row, whose message field says there are no claims of a given kind. The type
 * passed to the constructor chooses the wording.
 */
package za.co.galdafen.reporting;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class NoClaimsForMedAidDataSource implements JRDataSource {

    private int done;
    private int type;
    
    public NoClaimsForMedAidDataSource(int type) {
        // Starting at -1 lets the first next call reach 0 and return true; every later call goes
        // above 0 and returns false.
        done = -1;
        this.type = type;
    }
    
    /* (non-Javadoc)
     * @see net.sf.jasperreports.engine.JRDataSource#next()
     */
    @Override
    public boolean next() throws JRException {
        done++;
        if (done > 0) {
            return false;
        }

        return true;
    }

    /* (non-Javadoc)
     * @see net.sf.jasperreports.engine.JRDataSource#getFieldValue(net.sf.jasperreports.engine.JRField)
     */
    @Override
    public Object getFieldValue(JRField jrField) throws JRException {

        if (jrField.getName().equals("message")) {
            // Type 0 selects the medicines message, and any other value selects the consultations,
            // procedures and materials message.
            return type == 0 ? "No O/S Medicines Claims" :
                "No O/S Consultations, Procedures & Materials Claims";
                        
        }

        return null;
    }

}
