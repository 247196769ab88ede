/*
 * Lets the adapter fetch its binder at bind time instead of holding one.
 */
package com.raltemex.ceramahhabibluthfioffline;

/**
 * Gives a DashboardAdapter what binds its items.
 */
public interface ItemBindingProvider
{
	ItemBindingUtils getItemBindingUtils();
}
