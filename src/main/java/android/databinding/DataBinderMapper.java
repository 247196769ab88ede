/*
 * Holds a single package-private constant and no methods, so only classes in android.databinding
 * can read it.
 */
package android.databinding;

/**
 * The class that the data binding compiler generates into each app that uses data binding.
 * ViewDataBinding reads the app's minimum SDK from it when it loads. This project has no data
 * binding compiler: its one binding, ItemBinding, builds itself from its root view, so nothing
 * asks this mapper for a binding, and it holds only that minimum.
 */
class DataBinderMapper {
    static final int TARGET_MIN_SDK = 21;
}
