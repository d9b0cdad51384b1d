/*
 * An empty public class in the app package that declares no fields or methods.
 */
package guru.cup.coffee;

public class DataBindingTriggerClass {
}
