package za.co.galdafen.utils;

/**
 * An immutable pair of values, usable as a hash key: two pairs are equal when both their values are
 * equal.
 *
 * @param <F> type of the first value
 * @param <S> type of the second value
 */
public class HashPair<F, S>
{
    private final F first;

    private final S second;

    public HashPair(F first, S second)
    {
        this.first = first;
        this.second = second;
    }

    public F getFirst()
    {
        return first;
    }

    public S getSecond()
    {
        return second;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        // Generic types are erased, so pairs with different type parameters but equal values
        // compare equal.
        if (!(obj instanceof HashPair<?, ?>))
        {
            return false;
        }
        HashPair<?, ?> other = (HashPair<?, ?>) obj;
        return Utils.equals(first, other.first) && Utils.equals(second, other.second);
    }

    @Override
    public int hashCode()
    {
        // Null hashes as 0. The factor 31 makes (a, b) and (b, a) usually hash differently.
        // Changing a value's own state after the pair is used as a key changes the hash.
        return 31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString()
    {
        return "(" + first + ", " + second + ")";
    }
}
