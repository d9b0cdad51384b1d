/*
 * Callback given a new portion as cup count, weight and dosage text.
 */
package guru.cup.helper.interfaces;

public interface PortionChanger {

    void onPortionChanged(float currentCups, double weight, String dosage);

}
