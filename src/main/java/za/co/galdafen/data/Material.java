/*
 * Material extends Medicine and adds a full name. Its static lookups run named queries from
 * Strings through CacheManager and turn each result row into a Material. An instance built from
 * its code loads the rest lazily: getFullName calls read, and read passes the first row to
 * readFromArray, which builds fullName from the parent's fields and the extra columns. equals and
 * hashCode add fullName to the parent's comparison, and addToFavourites inserts the code only
 * after an existence check.
 */
package za.co.galdafen.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.utils.logging.LogUtils;

/**
 * A material, looked up by code or name.
 */
public class Material
    extends Medicine {

    // DATA (STATE)
    // =============
    private String fullName;

    // CONSTRUCTORS & INITIALISATION
    // =============================
    public Material() {
        super();
    }
    
    /**
     * Construct an object from its code and full name
     * @param code
     * @param fullName
     */
    private Material(final String code, final String fullName) {
        // This sets fullName directly without setting loaded, so getFullName returns the given
        // name without a query unless that name is null.
        this.code = code;
        this.fullName = fullName;
    }
    
    // ------------------------------------------------------------------------
    // STATIC UTILS
    // ------------
    /**
     * Get materials that match the query. An empty query returns null
     * @param search
     */
    public static Material[] getMaterials(final String search) {
        // The result stays null when the search is null or empty, or when the query throws,
        // because the list is only created after a successful query; a query with no rows gives an
        // empty array instead.
        Material[] materials = null;
        ArrayList<Material> list = null;
        if (search != null && search.length() > 0) {
            try {
                // get all materials with search string match
                final Object[][] results =
                        CacheManager.executeQuery(
                                Strings.formatString("Material.GetMaterialNames",
                                        SQLUtils.escapeString(search)));
                // Result columns are read as 0 for code, 1 for full name and 2 for unit price.
                list = new ArrayList<>(results.length);
                for (int i = 0; i < results.length; i++) {
                    final Material m = new Material();
                    m.code = SQLUtils.fieldToString(results[i][0]);
                    m.fullName = SQLUtils.fieldToString(results[i][1]);
                    m.unitPrice = SQLUtils.fieldToDouble(results[i][2]);
                    list.add(m);
                }
            } catch (final CacheException ex) {
                LogUtils.logException(ex);
            }
        }
        if (list != null) {
            materials = new Material[list.size()];
            list.toArray(materials);
        }
        return materials;
    }

    // ------------------------------------------------------------------------
    /**
     * Search material names
     * @param search
     */
    public static Material[] searchMaterials(final String search) {
        // This follows the same contract and column layout as getMaterials; only the named query
        // differs.
        Material[] materials = null;
        ArrayList<Material> list = null;
        if (search != null && search.length() > 0) {
            try {
                // get all materials with search string match
                final Object[][] results =
                        CacheManager.executeQuery(
                                Strings.formatString("Material.SearchNames",
                                        SQLUtils.escapeString(search)));
                list = new ArrayList<>(results.length);
                for (int i = 0; i < results.length; i++) {
                    final Material m = new Material();
                    m.code = SQLUtils.fieldToString(results[i][0]);
                    m.fullName = SQLUtils.fieldToString(results[i][1]);
                    m.unitPrice = SQLUtils.fieldToDouble(results[i][2]);
                    list.add(m);
                }
            } catch (final CacheException ex) {
                LogUtils.logException(ex);
            }
        }
        if (list != null) {
            materials = new Material[list.size()];
            list.toArray(materials);
        }
        return materials;
    }

    // ------------------------------------------------------------------------
    /**
     * Get the materials with the given name
     * @param name
     * @throws java.io.IOException
     */
    public static Material[] getMaterialsByName(final String name)
            throws IOException {
        // Unlike getMaterials, this trims first, so a name of only spaces returns null without
        // querying.
        if (name == null || name.trim().length() == 0) {
            return null;
        }
        final Object[][] results = CacheManager.executeQuery(
                Strings.formatString("Material.GetMaterialsByName", SQLUtils.escapeString(name)));
        // Only the code is read from each row, and the requested name becomes the full name of
        // every result, so unit price stays unset.
        final Material[] materials = new Material[results.length];
        for (int i = 0; i < results.length; i++) {
            final String code = SQLUtils.fieldToString(results[i][0]);
            materials[i] = new Material(code, name);
        }
        return materials;
    }

    public static Material[] getFavourites(final String search) {
        if (search == null || search.trim().length() == 0) {
            return null;
        }

        try {
            // Here the column order is reversed, with 0 for full name and 1 for code. A
            // CacheException is logged and null returned, the same value as for a blank search.
            final Object[][] results = CacheManager.executeQuery(
                    Strings.formatString("Material.GetFavourites", SQLUtils.escapeString(search)));
            final Material[] materials = new Material[results.length];
            for (int i = 0; i < results.length; i++) {
                final String fullName = SQLUtils.fieldToString(results[i][0]);
                final String code = SQLUtils.fieldToString(results[i][1]);
                materials[i] = new Material(code, fullName);
            }
            return materials;
        } catch (final CacheException ex) {
            LogUtils.logException(ex);
            return null;
        }
    }

    /**
     * Get a material from the passed code
     * @param code
     * @throws CacheException
     */
    public static final Material getMaterial(final String code) throws CacheException {
        // get detailed info about this material
        Material material = null;
        // Unlike read, this lets CacheException reach the caller, and it returns null when no row
        // matches the code.
        final Object[][] materialList =
                CacheManager.executeQuery(
                Strings.formatString("Material.GetMaterial",
                SQLUtils.valueToParam(code)));
        if (materialList.length > 0) {
            material = new Material();
            material.readFromArray(materialList[0]);
        }
        return material;
    }
    
    @Override
    protected void readFromArray(final Object[] fields) {
        // The parent reads its fields first, so name and presentation are set before buildName
        // joins them with columns 3 and 4 concatenated and columns 5 and 6 concatenated.
        super.readFromArray(fields);
        this.fullName = super.buildName(new String[] {
            name,
            SQLUtils.fieldToString(fields[3]) +
            SQLUtils.fieldToString(fields[4]),
            SQLUtils.fieldToString(fields[5]) +
            SQLUtils.fieldToString(fields[6]),
            presentation
        });
    }


    // FUNCTIONS (ACCESSORS)
    // =====================
    /**
     * The full name of this material, loading it first if needed.
     * 
     * @return the name
     */
    @Override
    public String getFullName() {
        // This loads at most once. read sets loaded even when no row matches, so a missing code is
        // not queried again. If the query throws, loaded stays false and the next call retries.
        if (fullName == null && !loaded) {
            read();
        }
        return fullName;
    }

    // ------------------------------------------------------------------------
    // DB
    // Load the values for this object by its code
    @Override
    protected void read() {
        try {
            final Object[][] results = CacheManager.executeQuery(
                    Strings.formatString("Material.GetMaterial",
                    SQLUtils.valueToParam(this.code)));
            // With no matching row the fields stay as they were and fullName stays null.
            if (results.length > 0) {
                readFromArray(results[0]);
            }
            loaded = true;
        } catch (final CacheException ex) {
            Logger.getLogger(Material.class.getName()).severe(
                    ex.getLocalizedMessage());
            LogUtils.logException(ex);
        }
    }

    // ------------------------------------------------------------------------
    // Create typed arrays and objects
    @Override
    protected Medicine[] createArray(final int size) {
        // This overrides the parent's factory so arrays the parent builds hold Material objects.
        return new Material[size];
    }

    @Override
    protected Medicine createNew() {
        // This overrides the parent's factory so the parent creates Material instances instead of
        // Medicine.
        return new Material();
    }

    // FUNCTIONS (MISC)
    // ================

    public void addToFavourites() throws CacheException {
        // The code is converted once with valueToParam, and the same value serves both the
        // existence check and the insert.
        final String code =
                SQLUtils.valueToParam(this.code);
        // only add if not already there
        if (!CacheManager.exists("FAV_MAT", "CODE", code)) {
            CacheManager.executeCommand(
                    Strings.formatString("Material.AddToFavourites", code));
        }
    }

    @Override
    public String toString() {
        // This goes through getFullName, so printing an unloaded instance can run a database
        // query.
        return getFullName();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // fullName is read as a field, not through getFullName, so the hash does not trigger
        // loading and can change once the name loads.
        int result = super.hashCode();
        result = prime * result + ((fullName == null) ? 0 : fullName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // The parent check runs first; this check then guards the cast below.
        if (!(obj instanceof Material)) {
            return false;
        }
        Material other = (Material) obj;
        // fullName is compared directly, so an unloaded instance with a null name is unequal to a
        // loaded one that has a name, even when the parent's fields match.
        if (fullName == null) {
            if (other.fullName != null) {
                return false;
            }
        } else if (!fullName.equals(other.fullName)) {
            return false;
        }
        return true;
    }
}
