/*
 * Reads and writes location records, each with an id, code, description and posCode, through the
 * cache layer's queries. getLocation first checks a class-wide map of soft references, so a
 * location read once is reused until the garbage collector clears it under memory pressure, and
 * only then is the query run again. getAll always queries and does not fill that map. equals and
 * hashCode depend on the id alone.
 */
package za.co.galdafen.billing;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import za.co.galdafen.cache.CacheException;
import za.co.galdafen.cache.CacheManager;
import za.co.galdafen.core.old.SQLUtils;
import za.co.galdafen.data.Strings;
import za.co.galdafen.utils.Copyright;

@Copyright("2008 Sample Vendor Ltd. All rights reserved")
public class Location {

    private long id = Long.MIN_VALUE;
    private String code = null;
    private String description = null;
    private String posCode = null;
    /**
     * Keyed by id. The values are soft references, so a cached location can disappear at any time,
     * and getFromCache treats a cleared reference the same as a missing key.
     */
    private static HashMap<Long, SoftReference<Location>> cache = 
        new HashMap<Long, SoftReference<Location>>();
    
    
    /**
     * 
     * @return
     * @throws CacheException
     */
    public static Location[] getAll() throws CacheException{
        Object[][] fields = CacheManager.executeQuery(Strings.formatString("Location.GetAll"));
        Location[] l = new Location[fields.length];
        for(int i = 0; i < fields.length; i++){
            l[i] = new Location();
            l[i].readFromArray(fields[i]);
        }
        return l;
    }
    
    /**
     * 
     * @param id
     * @return
     * @throws CacheException
     */
    public static final Location getLocation(long id) throws CacheException{
        Location l = Location.getFromCache(id);
        if(l == null) {
            // Both a never-cached id and a cleared reference lead here. An id with no row returns
            // null and nothing is cached for it, so later calls for that id query again.
            Object[][] fields = CacheManager.executeQuery(Strings.formatString("Location.Get", SQLUtils.valueToParam(id)));
            if (fields.length > 0){
                l = new Location();
                l.readFromArray(fields[0]);
            }
            if(l != null) {
                Location.cache.put(id, new SoftReference<Location>(l));
            }
        }    
        return l;
    }
    
    /**
     * 
     * @param id
     * @return
     */
    private static Location getFromCache(long id) {
        SoftReference<Location> ref = Location.cache.get(id);
        return ref == null ? null : ref.get();
    }
    
    private void readFromArray(Object[] fields){
        int i = 0;
        this.id = SQLUtils.fieldToLong(fields[i++]);
        this.code = SQLUtils.fieldToString(fields[i++]);
        this.description = SQLUtils.fieldToString(fields[i++]);
        this.posCode = SQLUtils.fieldToString(fields[i++]);
    }
    
    /**
     * 
     * @throws CacheException
     */
    public void write() throws CacheException{
        // Long.MIN_VALUE marks an unsaved location and forces an insert. Any other id is also
        // inserted when the exists check finds no row, so a location with a preset id can be
        // created.
        boolean insert = id == Long.MIN_VALUE;
        if(!insert) insert = !CacheManager.exists(Strings.formatString("Location.Exists", SQLUtils.valueToParam(id)));
        Object[][] fields = CacheManager.executeQuery(Strings.formatString(insert ? "Location.Insert" : "LocationUpdate",
            SQLUtils.valueToParam(id),
            SQLUtils.valueToParam(code),
            SQLUtils.valueToParam(description),
            SQLUtils.valueToParam(posCode)));
        // Only a location that started unsaved takes an id from the returned result; a preset id
        // is kept.
        if (id == Long.MIN_VALUE && fields.length > 0) this.id = SQLUtils.fieldToLong(fields[0]);
    }
    
    /**
     * @return the code
     */
    public String getCode() {
        return code;
    }

    /**
     * @param code the code to set
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * @return the posCode
     */
    public String getPosCode(){
        return this.posCode;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by xoring its high and low halves, which matches equals,
        // since both use only the id.
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Location other = (Location) obj;
        if (id != other.id)
            return false;
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Falls back to Object's default text when no code is set.
        return code == null ? super.toString() : code;
    }
    
      
}
