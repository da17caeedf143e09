/*
 * Supplies the three home-screen tabs (home, kiosk and more-info) to a state-saving fragment
 * pager. The constructor creates one instance of each fragment in index order. getItem hands back
 * those same instances, and getPageTitle maps the same indexes to string resources.
 */
package net.ralleria.roularta.rmgmagazine.ui.adapters;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.ui.fragments.HomeFragment;
import net.ralleria.roularta.rmgmagazine.ui.fragments.KioskFragment;
import net.ralleria.roularta.rmgmagazine.ui.fragments.MoreInfoFragment;

public class HomeFragmentPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * The indexes must match the order in which fragments are added in the constructor.
	 * NUM_OF_FRAG must equal the list size, or getItem goes out of range.
	 */
	public static final int NUM_OF_FRAG = 3;
	public static final int HOME_FRAG = 0;
	public static final int KIOSK_FRAG = 1;
	public static final int MORE_FRAG = 2;
	public Context context;
	public Activity activity;
	public ArrayList<Fragment> fragments;

	public HomeFragmentPagerAdapter(FragmentManager fm, Context context,
			Activity activity) {
		super(fm);
		this.context = context;
		this.activity = activity;
		fragments = new ArrayList<Fragment>();
		HomeFragment homeFragment = new HomeFragment();
		KioskFragment kioskFragment = new KioskFragment();
		MoreInfoFragment moreInfoFragment = new MoreInfoFragment();
		fragments.add(homeFragment);
		fragments.add(kioskFragment);
		fragments.add(moreInfoFragment);
	}

	@Override
	public int getCount() {
		return NUM_OF_FRAG;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {

		switch (position) {
		case HOME_FRAG:
			return context.getString(R.string.home_frag_title);
		case KIOSK_FRAG:
			return context.getString(R.string.kiosk_frag_title);
		case MORE_FRAG:
			return context.getString(R.string.more_info_frag_title);
		// Any other position falls back to the home title.
		default:
			return context.getString(R.string.home_frag_title);
		}

	}
}
