/*
 * Controls a floating row of option buttons and a single popup list of menu entries anchored to a
 * view. The constructor looks up eight buttons in a given view, and the Show*Option methods switch
 * each one between visible and gone. ShowOptions keeps one ListPopupWindow at a time and records
 * in visibleOptionsIndex which type opened it. Repeating the same type closes the popup, while a
 * different type replaces it. HideOptions resets that state.
 */
package com.peltadex.android.horizoncall.layout;

import android.app.Activity;
import android.support.v7.widget.ListPopupWindow;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.support.MenuArrayAdapter;
import com.peltadex.android.horizoncall.support.MenuPopupItem;

import java.util.List;

public class FloatingMenu {

	/**
	 * Value of visibleOptionsIndex when no popup counts as open; a type of 0 passed to ShowOptions
	 * therefore never toggles off and rebuilds the popup on every call.
	 */
	protected static final int Options_Hidden = 0;
	protected LinearLayout linearLayoutFloatingMenu;
	protected Button buttonOptionMessage;
	protected Button buttonOptionSMS;
	protected Button buttonOptionVoicemail;
	protected Button buttonOptionCamera;
	protected Button buttonOptionGallery;
	protected Button buttonOptionLocation;
	protected Button buttonOptionSendFile;
	protected Button buttonOptionAdd;
	protected ListPopupWindow optionsPopup;
	/**
	 * Type of the popup now shown, compared in ShowOptions to choose between closing and
	 * replacing.
	 */
	protected int visibleOptionsIndex = Options_Hidden;

	public FloatingMenu(Activity activity, View view, LinearLayout layoutFloatingMenu) {
		linearLayoutFloatingMenu = layoutFloatingMenu;

		buttonOptionMessage = (Button) view.findViewById(R.id.buttonOptionMessage);
		buttonOptionSMS = (Button) view.findViewById(R.id.buttonOptionSMS);
		buttonOptionVoicemail = (Button) view.findViewById(R.id.buttonOptionVoicemail);
		buttonOptionCamera = (Button) view.findViewById(R.id.buttonOptionCamera);
		buttonOptionGallery = (Button) view.findViewById(R.id.buttonOptionGallery);
		buttonOptionLocation = (Button) view.findViewById(R.id.buttonOptionLocation);
		buttonOptionSendFile = (Button) view.findViewById(R.id.buttonOptionSendFile);
		buttonOptionAdd = (Button) view.findViewById(R.id.buttonOptionAdd);
		SetVisibleOptionsIndex(Options_Hidden);
	}

	public void ShowOptions(Activity activity, int anchorViewResource, List<MenuPopupItem> menuList,
			AdapterView.OnItemClickListener listener, int type) {
		// All three tests must hold for a close: a popup exists, one is marked open, and it
		// belongs to this type.
		if (optionsPopup != null && visibleOptionsIndex != Options_Hidden && visibleOptionsIndex == type) {
			// Menu is visible and the button pressed is the same one associated
			// with the menu

			SetVisibleOptionsIndex(Options_Hidden);

			// Hide the menu
			optionsPopup.dismiss();
		} else {
			// No menu or it's for a different button!
			if (optionsPopup != null) {
				// The old popup is dismissed before a new one is made, so at most one is on
				// screen.
				optionsPopup.dismiss();
			}
			SetVisibleOptionsIndex(type);

			// The anchor is looked up in the activity by resource id, so it must exist in the
			// activity's current layout.
			View anchorView = activity.findViewById(anchorViewResource);

			MenuArrayAdapter menuAdapter = new MenuArrayAdapter(activity, R.layout.floating_menu_popup, menuList);

			// A new popup and adapter are built on each open, so changes to menuList between calls
			// show up.
			optionsPopup = new ListPopupWindow(activity);
			optionsPopup.setAnchorView(anchorView);
			optionsPopup.setAdapter(menuAdapter);
			optionsPopup.setOnItemClickListener(listener);

			optionsPopup.show();
		}
	}

	/**
	 * Works when nothing is open; the popup reference is kept, and the next ShowOptions builds a
	 * fresh one.
	 */
	public void HideOptions() {
		// This method is designed to hide any menu popup
		SetVisibleOptionsIndex(Options_Hidden);
		if (optionsPopup != null) {
			optionsPopup.dismiss();
		}
	}

	public LinearLayout getLinearLayoutFloatingMenu() {
		return linearLayoutFloatingMenu;
	}

	public Button getButtonOptionMessage() {
		return buttonOptionMessage;
	}

	public Button getButtonOptionSMS() {
		return buttonOptionSMS;
	}

	public Button getButtonOptionVoicemail() {
		return buttonOptionVoicemail;
	}

	public Button getButtonOptionCamera() {
		return buttonOptionCamera;
	}

	public Button getButtonOptionGallery() {
		return buttonOptionGallery;
	}

	public Button getButtonOptionLocation() {
		return buttonOptionLocation;
	}

	public Button getButtonOptionSendFile() {
		return buttonOptionSendFile;
	}

	public Button getButtonOptionAdd() {
		return buttonOptionAdd;
	}

	/**
	 * Applies all nine visibility flags in one call, the menu container first and then each
	 * button.
	 */
	public void ConfigureMenu(boolean visibleAtStart, boolean showMessage, boolean showSMS,
			boolean showVoicemail, boolean showCamera, boolean showGallery, boolean showLocation,
			boolean showSendFile, boolean showAdd) {
		ShowMenu(visibleAtStart);
		ShowMessageOption(showMessage);
		ShowSMSOption(showSMS);
		ShowVoicemailOption(showVoicemail);
		ShowCameraOption(showCamera);
		ShowGalleryOption(showGallery);
		ShowLocationOption(showLocation);
		ShowSendFileOption(showSendFile);
		ShowAddOption(showAdd);
	}

	public void ShowMessageOption(boolean showOption) {
		SetVisibility(buttonOptionMessage, showOption);
	}

	public void ShowSMSOption(boolean showOption) {
		SetVisibility(buttonOptionSMS, showOption);
	}

	public void ShowVoicemailOption(boolean showOption) {
		SetVisibility(buttonOptionVoicemail, showOption);
	}

	public void ShowCameraOption(boolean showOption) {
		SetVisibility(buttonOptionCamera, showOption);
	}

	public void ShowGalleryOption(boolean showOption) {
		SetVisibility(buttonOptionGallery, showOption);
	}

	public void ShowLocationOption(boolean showOption) {

		SetVisibility(buttonOptionLocation, showOption);
	}

	public void ShowSendFileOption(boolean showOption) {
		SetVisibility(buttonOptionSendFile, showOption);
	}

	public void ShowAddOption(boolean showOption) {
		SetVisibility(buttonOptionAdd, showOption);
	}

	public void ShowMenu(boolean showMenu) {
		SetVisibility(linearLayoutFloatingMenu, showMenu);
	}

	/**
	 * Runs the animation on the whole container, not on single buttons.
	 */
	public void AnimateMenu(Animation annimation) {
		linearLayoutFloatingMenu.startAnimation(annimation);
	}

	protected void SetVisibleOptionsIndex(int visibleOptionsIndex) {
		this.visibleOptionsIndex = visibleOptionsIndex;
	}

	/**
	 * GONE rather than INVISIBLE, so a hidden button gives up its space in the layout.
	 */
	protected void SetVisibility(View view, boolean showView) {
		if (showView) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

}
