package slr.rfidlib;

/**
 * EPC data handed to a reader driver; the drivers only keep it.
 */
public class EPCData {
}
