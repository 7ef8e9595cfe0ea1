package za.co.pelvito.serialize;

/**
 * Protocol Neutral Data Load Decoder Interface.
 */
public interface IDecoder {
}
