/*
 * Static unit helpers: mm:ss time text to and from seconds, grams, tablespoons and ounces, Celsius
 * and Fahrenheit, plus convert, which picks one of these by a pair of unit strings.
 */
package guru.cup.helper;

public class Convertor {

    /**
     * Grams per tablespoon, used by multiplying for tbsp to g and dividing for g to tbsp.
     */
    private static final float tbsp = 6.3f;
    /**
     * Grams per ounce: g2oz divides by it and oz2g multiplies by it.
     */
    private static final float g2oz = 28.349524f;

    public static String sec2min(int seconds) {

        int min = seconds / 60;
        int sec = seconds % 60;

        // 125 seconds gives min 2 and sec 5, so "2:05"; %02d pads the seconds to two digits.
        return min + ":" + String.format("%02d", sec);
    }


    public static int min2sec (String text) {

        int seconds = 0;

        // "2:30" gives 150; "2:" splits to just ["2"], since split drops trailing empty strings,
        // so 120; text without a colon is read as decimal minutes, so "2.5" gives 150. Non-numeric
        // text throws NumberFormatException.
        if (text.contains(":")) {
            String[] vals = text.split(":");
            seconds = Integer.parseInt(vals[0]) * 60;

            if (vals.length > 1) {
                seconds += Integer.parseInt(vals[1]);
            }
        } else {
            seconds = Math.round(Float.parseFloat(text) * 60);

        }

        return seconds;
    }


    /**
     * Tbsp to OZ
     */
    public static float tbsp2oz(float val) {
        // Goes through grams: 1 tbsp is 6.3 g, which is about 0.222 oz.
        return g2oz(val * tbsp);
    }

    /**
     * Tbsp to g
     */
    public static float tbsp2g(float val) {
        return val * tbsp;
    }


    /**
     * G to TBSP
     */
    public static float g2tbsp(float val) {
        return val / tbsp;
    }

    /**
     * G to OZ
     */
    public static float g2oz(float val) {
        return val / g2oz;
    }

    /**
     * OZ to G
     */
    public static float oz2g(float val) {
        return val * g2oz;
    }


    /**
     * C to F
     */
    public static float c2f(float grad) {
        // 100 C gives 100 * 1.8 + 32 = 212 F.
        return grad * 1.8f + 32f;
    }


    /**
     * F to C
     */
    public static float f2c(float grad) {
        return (grad - 32f) / 1.8f;
    }


    /**
     * Measure converter
     */
    public static float convert(String measIn, String measOut, float val) {

        // Starting from val means any unit pair not matched below, including an unknown measIn,
        // returns the input unchanged; ml is treated like g at 1:1.
        float result = val;

        switch (measIn) {
            case "g":
            case "ml":
                // From g or ml only an oz target converts, so g to tbsp returns val as is.
                switch (measOut) {
                    case "oz":
                        result = g2oz(val);
                        break;
                }
                break;

            case "oz":
                switch (measOut) {
                    case "oz":
                        break;
                    default:
                        // Any target other than oz gets grams: convert("oz", "ml", 2) gives about
                        // 56.7.
                        result = oz2g(val);
                }
                break;

            case "tbsp":
                switch (measOut) {
                    case "ml":
                    case "g":
                        result = tbsp2g(val);
                        break;
                    case "oz":
                        result = tbsp2oz(val);
                        break;
                }
                break;

            case "C":
                switch (measOut) {
                    case "C":
                        break;
                    default:
                        // Any target other than C, not only F, gets Fahrenheit.
                        result = c2f(val);
                }
                break;

            case "F":
                switch (measOut) {
                    case "F":
                        break;
                    default:
                        result = f2c(val);
                }
                break;
        }

        return result;
    }
}
