/*
 * Meta instance for one cube dimension, read from a meta node. It holds a foreign-key name, a
 * primary key resolved as a reference, and the atoms that make up the dimension. Atoms are the
 * node's own members that are IAtom instances; when there are none, every member of the primary
 * key is used instead.
 */
package za.co.pelvito.olap;

import java.util.ArrayList;
import java.util.List;

import za.co.pelvito.IAtom;
import za.co.pelvito.atoms.KeyAtom;
import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.imeta.MetaException;
import za.co.pelvito.meta.MetaInstance;

public final class Dimension extends MetaInstance {
    
    public static final String ATTR_FOREIGNKEY = "foreignKey";
    public static final String ATTR_PRIMARYKEY = "primaryKey";
    
    protected String foreignKey;
    protected KeyAtom primaryKey;
    protected List<IAtom> atoms;
    
    public Dimension() {
    }
    
    public Dimension( IMetaNode meta) throws MetaException {
        // Delegates to setMetaNode, so both ways of building a Dimension read their attributes the
        // same way.
        setMetaNode(meta);
    }

    @Override
    public void setMetaNode(IMetaNode meta) throws MetaException {
        super.setMetaNode(meta);
        foreignKey = meta.getString( ATTR_FOREIGNKEY);
        // The primaryKey attribute names a reference that is looked up and must be a KeyAtom; any
        // other object raises ClassCastException.
        primaryKey = (KeyAtom) meta.getReference( meta.getString( ATTR_PRIMARYKEY));
        atoms = new ArrayList<IAtom>();
        for( IMetaNode child : meta.members())
            if (child instanceof IAtom)
                atoms.add( (IAtom) child);
        // For example, a dimension with no atom members whose primary key has members a and b gets
        // the atoms [a, b]; each of those members must be an IAtom.
        if (atoms.isEmpty() && (getPrimaryKey() != null)) {
            for( IMetaNode child : getPrimaryKey().members())
                atoms.add( (IAtom) child);
        }
    }

    public String getForeignKey() {
        return foreignKey;
    }

    public void setForeignKey(String foreignKey) {
        this.foreignKey = foreignKey;
    }

    public KeyAtom getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(KeyAtom primaryKey) {
        this.primaryKey = primaryKey;
    }

    public List<IAtom> getAtoms() {
        return atoms;
    }

    public void setAtoms(List<IAtom> atoms) {
        // The list is stored as given, not copied, so later changes made by the caller show
        // through.
        this.atoms = atoms;
    }
}
