/*
 * Wraps another PagerAdapter so a ViewPager can page almost without end in both directions. It
 * reports Integer.MAX_VALUE pages and forwards every other call to the wrapped adapter, including
 * data set observer registration, so change notifications from that adapter reach the pager.
 */
package com.solrafen.snappii.calendar;

import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public class InfinitePagerAdapter extends PagerAdapter {

    private PagerAdapter realAdapter;

    public InfinitePagerAdapter(PagerAdapter realAdapter) {
        this.realAdapter = realAdapter;
    }

    @Override
    public Parcelable saveState() {
        return realAdapter.saveState();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        realAdapter.restoreState(state, loader);
    }

    @Override
    public void notifyDataSetChanged() {
        realAdapter.notifyDataSetChanged();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        realAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        realAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return realAdapter.getPageTitle(position);
    }

    @Override
    public float getPageWidth(int position) {
        return realAdapter.getPageWidth(position);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        realAdapter.startUpdate(container);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Shifts the position so the middle page maps to 0: position 1073741823 (Integer.MAX_VALUE
        // / 2) becomes 0 and the page before it becomes -1, so the wrapped adapter must accept
        // negative positions.
        return realAdapter.instantiateItem(container, position - (getCount() / 2));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        realAdapter.destroyItem(container, position, object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        realAdapter.setPrimaryItem(container, position, object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        realAdapter.finishUpdate(container);
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager destroy and recreate every page after a data set
        // change.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Requires the wrapped adapter's instantiateItem to return the page View itself.
        return view == object;
    }
}
