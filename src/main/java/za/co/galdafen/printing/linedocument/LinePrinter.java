package za.co.galdafen.printing.linedocument;

import java.util.HashMap;
import java.util.Map;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.Copyright;
import za.co.galdafen.utils.SQLUtils;

/**
 * LinePrinter is an object which represents a line printer.
 *
 */
@Copyright ("2007 Example Vendor")
public class LinePrinter {

    // Long.MIN_VALUE marks a printer not yet stored, which makes write() insert it.
    private long id = Long.MIN_VALUE;
    private String printerName = null;
    private String emulationType = null;
    private short graphicsYn;
    private short barcodesYn;

    /**
     * The Epson FX printer emulation.
     */
    public static final String EMULATION_EPSON_FX = "EPSON FX";

    /**
     * The EPL2 printer emulation.
     */
    public static final String EMULATION_EPL2 = "EPL2";

	// Process-wide cache filled on the first lookup and never evicted. Ids with no row are not
	// cached, so they are queried again each time.
	private static Map<Long, LinePrinter> cache = new HashMap<Long, LinePrinter>();

	public static final LinePrinter getLinePrinter(long id)	throws CacheException {
		LinePrinter linePrinter = cache.get(id);
		if (linePrinter == null) {
	        Object[][] results = CacheManager.executeQuery(Strings.formatString("LinePrinter.Get",	SQLUtils.valueToParam(id)));
	        if (results.length > 0) {
				linePrinter = new LinePrinter();
				linePrinter.readFromArray(results[0]);
	        }
			if (linePrinter != null) {
				cache.put(id, linePrinter);
			}
		}
		return linePrinter;
	}
    public static final LinePrinter[] getAllLinePrinters() throws CacheException {
        LinePrinter[] linePrinters = null;
        Object[][] values = null;

        values = CacheManager.executeQuery(Strings.formatString("LinePrinter.GetAll"));

        linePrinters = new LinePrinter[values.length];

        for (int i = 0; i < values.length; i++) {
            linePrinters[i] = new LinePrinter();
            linePrinters[i].readFromArray(values[i]);
        }

        return linePrinters;
    }

    private void readFromArray(Object[] values) {
        int i = 0;
        this.id = SQLUtils.fieldToLong(values[i++]);
        this.printerName = SQLUtils.fieldToString(values[i++]);
        this.emulationType = SQLUtils.fieldToString(values[i++]);
        this.graphicsYn = SQLUtils.fieldToShort(values[i++]);
        this.barcodesYn = SQLUtils.fieldToShort(values[i++]);
    }

    public void write() throws CacheException {
        Object[][] result;
        // A known id that no longer exists in storage is inserted again instead of updated.
        boolean insert = id == Long.MIN_VALUE;

        if (!insert) {
            insert = !CacheManager.exists(Strings
                    .formatString("LinePrinter.Exists", SQLUtils
                            .valueToParam(id)));
        }

        result = CacheManager.executeQuery(Strings.formatString(insert ? "LinePrinter.Insert"
                : "LinePrinter.Update", SQLUtils.valueToParamDefault(id), SQLUtils.valueToParam(printerName),
                SQLUtils.valueToParam(emulationType), SQLUtils.valueToParam(graphicsYn),
                SQLUtils.valueToParam(barcodesYn)));

        // The generated id is taken from the first result row only for a new record.
        if ((id == Long.MIN_VALUE) && (result.length > 0))
            id = SQLUtils.fieldToLong(result[0][0]);

    }

    public static void deleteAll() throws CacheException {
        CacheManager.executeCommand(Strings
                .formatString("LinePrinter.DeleteAll"));
    }

    /**
     * Gets the name of this printer.
     * @return The name of this printer.
     */
    public String getPrinterName() {
        return printerName;
    }

    /**
     * Sets the name of this printer.
     * @param printerName The name of this printer.
     */
    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    /**
     * Gets the name of this printer.
     * @return The name of this printer.
     */
    @Override
	public String toString() {
        return printerName;
    }

    /**
     * Gets the printer emulation type.
     * @return The printer emulation type. Can be <code>EMULATION_EPSON_FX</code>
     * or <code>EMULATION_EPL2</code>.
     */
    public String getEmulationType() {
        return emulationType;
    }

    /**
     * Sets the printer emulation type.
     * @param emulationType The printer emulation type. Can be <code>EMULATION_EPSON_FX</code>
     * or <code>EMULATION_EPL2</code>.
     */
    public void setEmulationType(String emulationType) {
        this.emulationType = emulationType;
    }

	public void add() throws CacheException {
		write();
	}

	// Static, and deletes every line printer, not just this one.
	public static void remove() throws CacheException {
        deleteAll();
	}

	public void setID(long id) {
		this.id = id;
	}

}
