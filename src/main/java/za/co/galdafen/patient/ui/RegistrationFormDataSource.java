/*
 * Feeds the blank registration form report as a single-row Jasper data source with no patient
 * data. next reloads optional per-practice settings from reports/RegistrationForm plus the
 * practice number plus .cfg under the application folder and allows exactly one row; getFieldValue
 * answers the logo, form name, contract text, terms and terms header from those settings, plus a
 * fixed logo image.
 */
package za.co.galdafen.patient.ui;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import za.co.galdafen.practice.Practice;
import za.co.galdafen.ui.GaldaFen;
import za.co.galdafen.ui.Strings;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * Defines the data source for the blank registration form
 */

// ::TODO move the repeated code to common location
public class RegistrationFormDataSource implements JRDataSource {

    /**
     * Begins at -1; the first next moves it to 0 and returns true, the second to 1 and returns
     * false.
     */
    protected int row = -1;
    private Properties props = null;

    /**
     * Create a new RegistrationFormDataSource instance
     */
    public RegistrationFormDataSource() {
	super();
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.sf.jasperreports.engine.JRDataSource#getFieldValue(net.sf.jasperreports.engine.JRField)
	 */
    public Object getFieldValue(JRField field) throws JRException {
	if (field.getName().equals("practiceLogo")) {
	    // With no logo setting this branch falls through to the final return null.
	    if (props.getProperty("logo") != null) {
		return GaldaFen.class.getResource(props.getProperty("logo")); //$NON-NLS-1$
	    }
	} else if (field.getName().equals("registrationFormName")) {
	    if (props.getProperty("registrationFormName") != null) {
		return props.getProperty("registrationFormName"); //$NON-NLS-1$
	    } else {
		return "Registration Form"; //$NON-NLS-1$
	    }
	} else if (field.getName().equals("contractText")) {
	    return props.getProperty("contractText"); //$NON-NLS-1$
	} else if (field.getName().equals("ccLogo")) {
	    // A fixed image loaded relative to GaldaFen's package, independent of the settings file.
	    return GaldaFen.class.getResource("images/logotrans.png"); //$NON-NLS-1$
	} else if (field.getName().equals("terms")) {
	    // Missing or whitespace-only terms fall back to the localized Terms string.
	    if (props.getProperty("terms") == null || props.getProperty("terms").trim().length() < 1) { //$NON-NLS-1$ //$NON-NLS-2$
		return Strings.getString("Terms"); //$NON-NLS-1$
	    }
	    return props.getProperty("terms"); //$NON-NLS-1$
	} else if (field.getName().equals("termsHeader")) {
	    return props.getProperty("termsHeader"); //$NON-NLS-1$
	} else {
	    return null;
	}
	return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.sf.jasperreports.engine.JRDataSource#next()
     */
    public boolean next() throws JRException {
	// optional per-practice settings; a missing file is ignored
	InputStream is = null;
	File f = new File(Utils.getApplicationFolder(), "reports/RegistrationForm" //$NON-NLS-1$
		+ Practice.getInstance().getNumber() + ".cfg"); //$NON-NLS-1$
	// Recreated on each call so settings from an earlier run never linger.
	props = new Properties();
	FileInputStream fis = null;
	try {
	    fis = new FileInputStream(f);
	    is = new BufferedInputStream(fis);
	    props.load(is);
	} catch (FileNotFoundException ex) {
	} catch (IOException ex) {
	    LogUtils.logException(ex);
	} finally {
	    // The buffered stream wraps fis, so closing is after fis repeats a close, which the
	    // Closeable contract makes a no-op.
	    try {
		if (fis != null) {
		    fis.close();
		}
		if (is != null) {
		    is.close();
		    is = null;
		}
	    } catch (IOException ex) {
		LogUtils.logException(ex);
	    }
	}

	row++;
	if (row < 1) {
	    return true;
	} else {
	    return false;
	}
    }

}
