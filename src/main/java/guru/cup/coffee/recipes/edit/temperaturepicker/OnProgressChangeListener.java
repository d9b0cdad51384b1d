/*
 * Lets subclasses handle only SeekBar progress changes by leaving the touch start and stop
 * callbacks empty.
 */
package guru.cup.coffee.recipes.edit.temperaturepicker;

import android.widget.SeekBar;

public abstract class OnProgressChangeListener implements SeekBar.OnSeekBarChangeListener {

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
}
