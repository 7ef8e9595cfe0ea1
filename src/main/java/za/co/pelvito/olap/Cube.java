/*
 * Meta instance for a cube that builds its list of dimensions from its meta node. Each member
 * whose meta type is "dimension" becomes a Dimension, in member order. Setting the list copies it,
 * and addDimensions moves an equal dimension that is already present to the end instead of adding
 * it twice.
 */
package za.co.pelvito.olap;

import java.util.ArrayList;
import java.util.List;

import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.imeta.MetaException;
import za.co.pelvito.meta.MetaInstance;

public class Cube extends MetaInstance {

    protected String keySelect;
    protected List<Dimension> dimensions = null;

    public Cube() {
    }

    @Override
    public void setMetaNode(IMetaNode meta) throws MetaException {
        super.setMetaNode(meta);
        List<Dimension> dimensions = new ArrayList<Dimension>();
        for( IMetaNode child : meta.members())
            if ("dimension".equals( child.getMetaType()))
                dimensions.add(new Dimension( child));
        // The list is replaced as a whole, so calling setMetaNode again rebuilds it from scratch.
        setDimensions( dimensions);
    }

    public String getKeySelect() {
        return keySelect;
    }

    public void setKeySelect(String keySelect) {
        this.keySelect = keySelect;
    }
    
    public List<Dimension> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<Dimension> dimensions) {
        // Null clears the list; any other list is copied, so later changes to the caller's list do
        // not affect the cube.
        this.dimensions = null;
        if (dimensions != null)
            this.dimensions = new ArrayList(dimensions);
    }
    
    public void addDimensions( Dimension dimension) {
        if (dimensions == null)
            dimensions = new ArrayList<Dimension>();
        else
            dimensions.remove( dimension);
        dimensions.add(dimension);
    }
    
    public void removeDimension( Dimension dimension) {
        // Requires a list to exist; on a cube whose dimensions were never set this throws
        // NullPointerException.
        dimensions.remove( dimension);
    }
}
