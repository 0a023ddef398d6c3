/* Stand-in for the Xprinter printer SDK (not served by any registry): only the members this app calls; how a picture becomes black and white dots. */
package net.posprinter.utils;

public class BitmapToByteData {
    public enum BmpType {
        /** Floyd-Steinberg error diffusion. */
        Dithering
    }
}
