/*
 * Result type with two shared instances, TRUE and FALSE; each anonymous instance equals only
 * itself.
 */
package za.co.pelvito.model;

public interface IResult {

    public static IResult TRUE = new IResult() {};
    public static IResult FALSE = new IResult() {};
}
