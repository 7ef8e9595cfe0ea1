/*
 * Holds atoms as a jagged array of dimensions whose first element is a KeyAtom, and keeps
 * flattened copies for lookup. Both constructors and setMetaNode build cube first, then unfold it,
 * then set the keys, atoms and atomKeys arrays from the result. setMetaNode builds each dimension
 * from a meta node as key, then CIDAtom, then its atom members. Lookups find an atom or key by its
 * position in the flat arrays and read the entry at the same index in a matching array.
 */
package za.co.pelvito.base;

import java.util.ArrayList;

import za.co.pelvito.IAtom;
import za.co.pelvito.atoms.CIDAtom;
import za.co.pelvito.atoms.KeyAtom;
import za.co.pelvito.imeta.IMetaInstance;
import za.co.pelvito.imeta.IMetaNode;
import za.co.pelvito.imeta.MetaException;
import za.co.pelvito.util.Utils;

/**
 * AtomCube holds atoms grouped into dimensions.
 * Each dimension starts with its KeyAtom, followed by the atoms of that dimension
 * (a dimension built from a meta node has its CIDAtom as second element).
 * 
 * The AtomCube can provide the key of the dimension an atom belongs to
 * as well as the CIDAtom that relates to a key.
 */
public final class AtomCube implements IMetaInstance {
    public static int KEYS = 0;
    public static int ATOMS = 1;
    public static int ATOMKEYS = 2;
    public IAtom[][] cube;
    public IAtom[][] flat;
    public KeyAtom[] keys;
    public IAtom[] atoms;
    public KeyAtom[] atomKeys;
    protected IMetaNode metaNode = null;
    
    public AtomCube(ArrayList<ArrayList<IAtom>> cube){
        this.setAtoms(cube);
    }
    
    public AtomCube(IAtom[][] cube){
        this.cube = cube;
        this.flat = unfold(this.cube);
        // The casts hold because unfold allocates the KEYS and ATOMKEYS slots as KeyAtom arrays,
        // not plain IAtom arrays.
        this.keys = (KeyAtom[]) this.flat[KEYS];
        this.atoms = this.flat[ATOMS];
        this.atomKeys = (KeyAtom[]) this.flat[ATOMKEYS];
    }

    @Override
    public void setMetaNode(IMetaNode metaNode) throws MetaException{
        this.metaNode = metaNode;
        ArrayList<ArrayList<IAtom>> cube = new ArrayList<ArrayList<IAtom>>();
        ArrayList<IAtom> dimension = null;
        // Only members whose meta type is dimension start a dimension. The key comes from the id
        // attribute and the CIDAtom from cid, so the CIDAtom sits at index 1, which getCIDAtom
        // relies on. Child members that are not IAtom are skipped.
        for (IMetaNode member : metaNode.members()) {
            if ("dimension".equals(member.getMetaType())) {
                cube.add(dimension = new ArrayList<IAtom>());
                KeyAtom k = KeyAtom.GetKeyAtom((String) member.get("id"));
                dimension.add(k);
                CIDAtom c = CIDAtom.GetCIDAtom((String) member.get("cid"));
                dimension.add(c);
                for (IMetaNode node:member.members()) {
                    if(node instanceof IAtom){
                        dimension.add((IAtom)node);
                    }
                }
            }
        }
        this.setAtoms(cube);

    }
    
    @Override
    public IMetaNode getMetaNode(){
        return this.metaNode;
    }
    
    protected void setAtoms(ArrayList<ArrayList<IAtom>> ensemble){
        int i=0;
        IAtom[][] cube = new IAtom[ensemble.size()][];
        while(i<cube.length){
            cube[i] = ensemble.get(i).toArray(new IAtom[ensemble.get(i).size()]);
            i++;
        }
        this.cube = cube;
        this.flat = unfold(this.cube);
        this.keys = (KeyAtom[]) this.flat[KEYS];
        this.atoms = this.flat[ATOMS];
        this.atomKeys = (KeyAtom[]) this.flat[ATOMKEYS];
    }
    
    public final KeyAtom getAtomKey(IAtom atom){
        // The flat atoms and atomKeys arrays are index-aligned, so the atom's position gives its
        // dimension key; a key atom maps to its own key.
        return this.atomKeys[Utils.Index(this.atoms,atom)];
    }
    
    public final CIDAtom getCIDAtom(KeyAtom key){
        // Reads the second element of the key's dimension, so a dimension without a CIDAtom at
        // index 1 fails the cast.
        return (CIDAtom) this.cube[Utils.Index(this.keys,key)][1];
    }

    public int ordinal(KeyAtom ka) {
        // The key's position among the dimensions is also its row index into cube.
        return Utils.Index(keys, ka);
    }
    
    /**
     * Flattens the cube into the dimension keys, all atoms,
     * and the dimension key of each atom.
     */
    private IAtom[][] unfold(IAtom[][] cube) {
        // The first pass totals all dimension lengths. The second copies each dimension in order,
        // key included, and tags every copied atom with that dimension's key. For dimensions of
        // lengths 3 and 2, keys has 2 entries and atoms 5; atomKeys[0..2] hold the first key and
        // atomKeys[3..4] the second. Each dimension needs at least one element and a KeyAtom at
        // index 0, or the index or the cast fails.
        int i;
        int j;
        int s = 0;
        for (i = 0; i < cube.length; i++) {
            s += cube[i].length;
        }
        IAtom[][] cra = new IAtom[3][];
        cra[KEYS] = new KeyAtom[cube.length];
        cra[ATOMS] = new IAtom[s];
        cra[ATOMKEYS] = new KeyAtom[s];
        s = 0;
        for (i = 0; i < cube.length; i++) {
            cra[KEYS][i] = (KeyAtom) cube[i][0];
            for (j = 0; j < cube[i].length; j++) {
                cra[ATOMS][s + j] = cube[i][j];
                cra[ATOMKEYS][s + j] = cra[KEYS][i];
            }
            s += cube[i].length;
        }
        return cra;
    }

    /**
     * Concatenates the arrays in argument order, with i running on across components, so {a,b} and
     * {c} give {a,b,c}.
     */
    public static IAtom[] GetDimension(IAtom[]... components) {
        IAtom[] dimension = null;
        int i = 0;
        for (IAtom[] atoms : components) {
            i += atoms.length;
        }
        dimension = new IAtom[i];
        i = 0;
        for (IAtom[] atoms : components) {
            for (int j = 0; j < atoms.length; i++, j++) {
                dimension[i] = atoms[j];
            }
        }
        return dimension;
    }
    
    public String toString(){
        return super.toString();
    }
}
