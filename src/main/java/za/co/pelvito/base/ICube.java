/*
 * Sequence of Variants read through a cursor: open or first start over, next advances, last jumps
 * to the end, and yN gives the count. NullCube is an empty instance whose navigation returns null
 * and whose add throws.
 */
package za.co.pelvito.base;

public interface ICube {

    ICube NullCube = new ICube() {

        @Override
        public int yN() {
            return 0;
        }

        @Override
        public boolean open() {
            return true;
        }

        @Override
        public Variant first() {
            return null;
        }

        @Override
        public Variant next() {
            return null;
        }

        @Override
        public Variant last() {
            return null;
        }

        @Override
        public void add(ICube cube) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void close() {
        }
    };

    int yN();
    
    boolean open();

    Variant first();

    Variant next();

    Variant last();

    void add(ICube cube);

    void close();
}
