/*
 * Wraps a strip of option buttons and a popup list: the constructor finds nine buttons by id in a
 * parent view and keeps the given LinearLayout as the container. Visibility setters each map a
 * boolean onto one view through setViewVisible, and setButtonsVisible applies the container and
 * eight button flags in one call. togglePopup builds and shows a ListPopupWindow of menu items
 * under an anchor view. It records the open menu in currentMenuId, so a repeat call with the same
 * id closes the popup instead.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;

import com.peltadex.android.horizoncalllibrary.ResourceIds.IdRes;
import com.peltadex.android.horizoncalllibrary.ResourceIds.LayoutRes;
import com.peltadex.android.horizoncalllibrary.support.MenuItem2;
import com.peltadex.android.horizoncalllibrary.support.MenuItemAdapter;

import java.util.List;

/**
 * FloatingMenuLayout is used in certain activities to support a menu with option buttons and a popup list.
 */
public class FloatingMenuLayout {


  protected LinearLayout container;
  protected Button messageButton;
  protected Button smsButton;
  protected Button voicemailButton;
  protected Button cameraButton;
  protected Button videoButton;
  protected Button galleryButton;
  
  protected Button locationButton;
  protected Button sendFileButton;
  protected Button addButton;
  
  // 0 when no popup menu is selected
  protected int currentMenuId = 0;
  
  /**
   * Replaced on every open, so it holds the most recently created popup, or null before the first
   * open.
   */
  protected ListPopupWindow popupWindow;
  


  /**
   * Buttons are looked up in parentLayout rather than the activity, so each id must exist there;
   * findViewById returns null for a missing id, and later visibility calls on that button would
   * then fail.
   */
  public FloatingMenuLayout(Activity activity, View parentLayout, LinearLayout compLayout) {
    container = compLayout;
    messageButton = (Button) parentLayout.findViewById(IdRes.buttonOptionMessage);
    smsButton = (Button) parentLayout.findViewById(IdRes.buttonOptionSMS);
    voicemailButton = (Button) parentLayout.findViewById(IdRes.buttonOptionVoicemail);
    cameraButton = (Button) parentLayout.findViewById(IdRes.buttonOptionCamera);
    videoButton = (Button) parentLayout.findViewById(IdRes.buttonOptionVideo);
    galleryButton = (Button) parentLayout.findViewById(IdRes.buttonOptionGallery);
    locationButton = (Button) parentLayout.findViewById(IdRes.buttonOptionLocation);
    sendFileButton = (Button) parentLayout.findViewById(IdRes.buttonOptionSendFile);
    addButton = (Button) parentLayout.findViewById(IdRes.buttonOptionAdd);
    setCurrentMenu(0);
  }

  @SuppressLint("NewApi")
  public void hidePopup(){
    if(popupWindow!=null){
      popupWindow.dismiss();
    }
  }

  /**
   * Only records the id; it neither shows nor dismisses a popup.
   */
  protected void setCurrentMenu(int menuId){
    currentMenuId = menuId;
  }

  @SuppressLint("NewApi")
  public void togglePopup(Activity activity, int anchorId, List<MenuItem2> list, AdapterView.OnItemClickListener onItemClickListener, int menuId){
    // For example, a call with menuId 3 opens the list and stores 3; a second call with 3
    // dismisses it and stores 0; a call with 5 instead builds a new list. Because 0 means no
    // selection, a call with menuId 0 always takes the open branch.
    if((popupWindow!=null) && (currentMenuId != 0) && (currentMenuId == menuId)){
      currentMenuId = 0;
      popupWindow.dismiss();
    }else{
      currentMenuId = menuId;
      // The anchor comes from the activity's view tree, not from parentLayout.
      View anchor = activity.findViewById(anchorId);
      // Each open creates a fresh adapter and window, with floating_menu_popup as the row layout
      // for every item.
      MenuItemAdapter adapter = new MenuItemAdapter(activity, LayoutRes.floating_menu_popup, list);
      popupWindow = new ListPopupWindow(activity);
      popupWindow.setAnchorView(anchor);
      popupWindow.setAdapter(adapter);
      popupWindow.setOnItemClickListener(onItemClickListener);
      popupWindow.show();
    }
  }
  
  
  
  /**
   * GONE rather than INVISIBLE, so a hidden button gives up its space and the remaining buttons
   * close the gap.
   */
  protected void setViewVisible(View view, boolean visible){
    if(visible){
      view.setVisibility(View.VISIBLE);
    }else{
      view.setVisibility(View.GONE);
    }
  }
  
  
  public void setMessageVisible(boolean visible) {
    setViewVisible(messageButton, visible);
  }

  public void setButtonsVisible(
      boolean containerVisibility, 
      boolean messageVisible, 
      boolean smsVisible,
      boolean voicemailVisible, 
      boolean cameraVisible, 
      boolean galleryVisible, 
      boolean locationVisible, 
      boolean sendFileVisible, 
      boolean addVisible){
    // Button flags are applied even when the container is hidden, so the chosen set is already in
    // place when the container is shown again.
    this.setContainerVisible(containerVisibility);
    this.setMessageVisible(messageVisible);
    this.setSmsVisible(smsVisible);
    this.setVoicemailVisible(voicemailVisible);
    this.setCameraVisible(cameraVisible);
    this.setGalleryVisible(galleryVisible);
    this.setLocationVisible(locationVisible);
    this.setSendFileVisible(sendFileVisible);
    this.setAddVisible(addVisible);
  }


  public Button getMessageButton() {
    return messageButton;
  }



  public void setSmsVisible(boolean visible) {
    setViewVisible(smsButton, visible);
  }

  public Button getSmsButton() {
    return smsButton;
  }


  
  public void setVoicemailVisible(boolean visible) {
    setViewVisible(voicemailButton, visible);
  }

  public Button getVoicemailButton() {
    return voicemailButton;
  }


  
  public void setCameraVisible(boolean visible) {
    setViewVisible(cameraButton, visible);
  }

  public Button getCameraButton() {
    return cameraButton;
  }
  
  
  
  public void setGalleryVisible(boolean visible) {
    setViewVisible(galleryButton, visible);
  }

  public Button getVideoButton() {
    return videoButton;
  }
  
  public void setLocationVisible(boolean visible) {
    setViewVisible(locationButton, visible);
  }

  public Button getGalleryButton() {
    return galleryButton;
  }
  
  public void setSendFileVisible(boolean visible) {
    setViewVisible(sendFileButton, visible);
  }

  public Button getLocationButton() {
    return locationButton;
  }
  
  public void setAddVisible(boolean visible) {
    setViewVisible(addButton, visible);
  }

  public Button getSendFileButton() {
    return sendFileButton;
  }
  
  public void setContainerVisible(boolean visible) {
    setViewVisible(container, visible);
  }
  
}
