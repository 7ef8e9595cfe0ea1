/*
 * Feeds one InsuranceMedical record to a JasperReports report as a single row, mapping policyNo,
 * idNo and broker to its getters and returning null for any other field name.
 */
package za.co.galdafen.billing.ui;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.billing.InsuranceMedical;

public final class InsuranceMedicalDetailsDataSource implements JRDataSource {
  private InsuranceMedical medical;
  private boolean printed = false;

  public InsuranceMedicalDetailsDataSource(InsuranceMedical m) {
    medical = m;
  }

  public boolean next() throws JRException {
    // Alternates true and false, giving one row and then the end of the data.
    printed = ! printed;
    return printed;
  }

  public Object getFieldValue(JRField jrf) throws JRException{
    if (jrf.getName().equals("policyNo")) {
      return medical.getPolicyId();
    }
    else if (jrf.getName().equals("idNo")) {
      return medical.getIdentifictionNo();        
    }
    else if (jrf.getName().equals("broker")) {
      return medical.getBroker();
    }
    return null;
  }
  
}
