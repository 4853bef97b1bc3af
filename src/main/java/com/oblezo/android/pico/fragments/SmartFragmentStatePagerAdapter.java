package com.oblezo.android.pico.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.oblezo.mvutil.Log;

/**
 * Pager adapter that remembers live fragments by position, so callers can reach the fragment at a
 * tab without recreating it.
 */
public abstract class SmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    // Sparse array to keep track of registered fragments in memory
    public SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
    
	private static final String TAG = "SmartFragmen";

    public SmartFragmentStatePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    // Register the fragment when the item is instantiated
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        
        Log.d(TAG, "instantiateItem: " + position);
        
        // The base class may return an existing fragment instead of a new one; either way it is
        // recorded under its position.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    // Unregister when the item is inactive
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        
        Log.d(TAG, "destroyItem: " + position);
        
        // Removed before the base class destroys it, so getRegisteredFragment never returns a
        // fragment being torn down.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    // Returns the fragment for the position (if instantiated)
    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }
}
