/*
 * Holds one conversion request: input and output unit strings, a float value stored through
 * convert, a cup count and an output TextView, the first three set by the constructor and the rest
 * by setters.
 */
package guru.cup.helper;

import android.widget.TextView;

public class CoffeeConverter {

    private String in;
    private String out;
    private int cups;
    private float value = 0f;
    private TextView outView;

    /**
     * The value passes through convert, which only stores it in the value field.
     */
    public CoffeeConverter(String in, String out, float value) {
        this.in = in;
        this.out = out;
        convert(value);
    }

    private void convert(float value) {
        this.value = value;
    }

    public void setCups(int cups) {
        this.cups = cups;
    }

    public float getCoffeeVal() {
        return 0;
    }

    public void setOutView(TextView outView) {
        this.outView = outView;
    }
}
