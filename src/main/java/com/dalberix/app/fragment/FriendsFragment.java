/*
 * Shows the frag_friend layout as one page of the home screen, with title_friend in a title bar
 * handled by BaseMainFragment; handleAction adds nothing to the base handling.
 */
package com.dalberix.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalberix.app.DigiService;
import com.dalberix.digicaremobile.R;

/**
 * The friend page of the home screen: its title bar opens the menus.
 */
public class FriendsFragment extends BaseMainFragment
{
	public static FriendsFragment getInstance(BaseFragment.MenuOptions callback, DigiService service)
	{
		// The service and menu callback are set on the new fragment's fields directly, before it
		// is attached.
		FriendsFragment fragment = new FriendsFragment();
		fragment.mService = service;
		fragment.mCallback = callback;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return LayoutInflater.from(getActivity()).inflate(R.layout.frag_friend, null);
	}

	@Override
	public void handleAction(String action, Intent intent)
	{
		super.handleAction(action, intent);
	}

	@Override
	protected int getTitleResId()
	{
		return R.string.title_friend;
	}
}
