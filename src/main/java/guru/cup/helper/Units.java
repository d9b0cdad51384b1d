/*
 * Converts coffee weight, water amount and temperature between a base unit and display units. The
 * base units are grams for coffee, grams or milliliters for water (treated as equal), and Celsius
 * for temperature. Each enum constant overrides convert, which goes from base to its own unit, and
 * convertToBase, which goes back. The static get method finds a constant by its short symbol.
 */
package guru.cup.helper;

public class Units {

    private static final float tbsp = 6.3f;
    /**
     * Grams per ounce. Dividing by it turns grams into ounces, so 56.7 g gives about 2 oz;
     * multiplying turns ounces back into grams.
     */
    private static final float g2oz = 28.349524f;

    public enum CoffeeUnit {
        GRAM("g") {
            protected float convert(float value) {
                return value;
            }
            protected float convertToBase(float value) {
                return value;
            }
        },
        /**
         * convert(28.35) gives about 1 and convertToBase(1) gives about 28.35.
         */
        OUNCE("oz") {
            protected float convert(float value) {
                return value / g2oz;
            }
            protected float convertToBase(float value) {
                return value * g2oz;
            }
        };

        private final String name;

        CoffeeUnit(String name) {
            this.name = name;
        }

        /**
         * convert maps a base value into this unit and convertToBase is its inverse, so
         * convertToBase(convert(x)) gives back about x, within float rounding.
         */
        protected abstract float convert(float value);
        protected abstract float convertToBase(float value);

        /**
         * Linear scan over the constants comparing the symbol exactly and case-sensitively. A null
         * or unmatched name never returns null; it throws IllegalStateException.
         */
        public static CoffeeUnit get(String name) {
            for (CoffeeUnit value : values()) {
                if (value.name.equals(name)) {
                    return value;
                }
            }
            throw new IllegalStateException("Unknown temperature name: " + name);
        }


    }

    public enum WaterUnit {
        MILLILITER("ml") {
            protected float convert(float value) {
                return value;
            }
            protected float convertToBase(float value) {
                return value;
            }
        },
        /**
         * Water by weight uses the same numbers as milliliters, one gram per milliliter, so both
         * are identity conversions.
         */
        GRAM("g") {
            protected float convert(float value) {
                return value;
            }
            protected float convertToBase(float value) {
                return value;
            }
        },
        OUNCE("oz") {
            protected float convert(float value) {
                return value / g2oz;
            }
            protected float convertToBase(float value) {
                return value * g2oz;
            }
        };

        private final String name;

        WaterUnit(String name) {
            this.name = name;
        }

        protected abstract float convert(float value);
        protected abstract float convertToBase(float value);

        /**
         * Looks up by symbol such as "ml", "g" or "oz"; any other string, including null, throws
         * IllegalStateException.
         */
        public static WaterUnit get(String name) {
            for (WaterUnit value : values()) {
                if (value.name.equals(name)) {
                    return value;
                }
            }
            throw new IllegalStateException("Unknown temperature name: " + name);
        }


    }


    public enum TemperatureUnit {
        FAHRENHEIT("F") {
            // Celsius to Fahrenheit: 100 C gives 100 * 1.8 + 32 = 212 F.
            protected float convert(float value) {
                return value * 1.8f + 32;
            }
            // Inverse of convert: 212 F gives (212 - 32) / 1.8 = 100 C. The subtraction must
            // happen before the division.
            protected float convertToBase(float value) {
                return (value - 32) / 1.8f;
            }
        },
        CELSIUS("C") {
            protected float convert(float value) {
                return value;
            }
            protected float convertToBase(float value) {
                return value;
            }
        };

        private final String value;

        TemperatureUnit(String value) {
            this.value = value;
        }

        protected abstract float convert(float value);
        protected abstract float convertToBase(float value);

        /**
         * Matches the stored symbol "F" or "C" exactly, so "f", "c" or null throw
         * IllegalStateException.
         */
        public static TemperatureUnit get(String name) {
            for (TemperatureUnit value : values()) {
                if (value.value.equals(name)) {
                    return value;
                }
            }
            throw new IllegalStateException("Unknown temperature name: " + name);
        }


    }

}
