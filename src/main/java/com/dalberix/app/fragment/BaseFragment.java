/*
 * Abstract base for the app's fragments that holds the menu callback, the application and the
 * service, and requires each subclass to handle broadcast actions through handleAction.
 */
package com.dalberix.app.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalberix.app.DigiApplication;
import com.dalberix.app.DigiService;

public abstract class BaseFragment extends Fragment
{
	protected MenuOptions mCallback;
	protected DigiApplication mApp;
	protected DigiService mService;

	public interface MenuOptions
	{
		public void showContent(boolean isshow);
		public void showLeftMenu();
		public void showRightMenu();
		public void searchDevice();
		public void changeMainFragment(String classname);
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// Set before super, so a subclass that calls super first can already use mApp in its own
		// onViewCreated.
		mApp = (DigiApplication) getActivity().getApplication();
		super.onViewCreated(view, savedInstanceState);
	}
	
	public abstract void handleAction(String action,Intent intent);
}
