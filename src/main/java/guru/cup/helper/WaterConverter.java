/*
 * Holds a water conversion request made of source and target unit names, an amount and a cup
 * count, and writes the stored amount into a TextView.
 */
package guru.cup.helper;

import android.widget.TextView;

public class WaterConverter {

    private String in;
    private String out;
    private float value = 0;
    private int cups;
    private TextView outView;

    public WaterConverter(String in, String out, float val) {
        this.in = in;
        this.out = out;
        this.value = val;
    }

    public float getCoffeeVal() {
        return 0;
    }

    private void convert(float value)
    {
        this.value = value;
    }


    public void setCups(int cups){
        this.cups = cups;
    }

    public void setOutView(TextView v){
        this.outView = v;
    }

    /**
     * setOutView must be called first, because outView stays null until then. The text shown is
     * the stored value as given, without applying the in or out units.
     */
    public void setViewValue(){
        //set value in placeholder
        outView.setText(String.valueOf(value));

    }


}
