package za.co.pelvito.iquery;

/**
 * Relation an atom filter applies between a stored value and its argument.
 */
public enum EOperator {
  EQ, LT, LE, GE, GT, ISNULL
}
