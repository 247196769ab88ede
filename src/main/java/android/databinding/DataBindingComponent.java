package android.databinding;

/**
 * The interface that the data binding compiler generates into each app that uses data binding,
 * with a getter for each class holding instance binding adapters. This project has no such
 * adapters and no data binding compiler, so the interface is written here, empty, as the compiler
 * would generate it; ViewDataBinding's constructor names it.
 */
public interface DataBindingComponent {
}
