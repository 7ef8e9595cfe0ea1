/*
 * List-backed ICube whose cursor starts at -1, before the first variant. open, first and close
 * reset it, and next advances it.
 */
package za.co.pelvito.base;

import java.util.ArrayList;

public class Cube implements ICube {

    protected ArrayList<Variant> cube = new ArrayList<Variant>();
    int variant = -1;
    
    @Override
    public int yN(){
        return cube.size();
    }
    
    @Override
    public boolean open() {
        variant = -1;
        return true;
    }

    @Override
    public Variant first() {
        variant = -1;
        return next();
    }

    @Override
    public Variant next() {
        if (variant >= -1 && variant < cube.size() - 1) {
            return cube.get(++variant);
        }
        return null;
    }

    @Override
    public Variant last() {
        // Putting the cursor one before the end lets next return the final variant: with 3
        // variants it goes to 1 and next returns index 2. On an empty cube it becomes -2, so next
        // returns null.
        variant = cube.size() - 2;
        return next();
    }

    /**
     * Appends all variants of the given cube.
     * @param cube 
     */
    @Override
    public void add(ICube cube) {
        // Drains the source from its start through open, which leaves the source's cursor at its
        // end.
        cube.open();
        Variant v;
        while((v=cube.next())!=null){
            this.cube.add(v);
        }
    }

    @Override
    public void close() {
        variant = -1;
    }
}
