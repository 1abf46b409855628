package com.peltadex.android.horizoncall.layout;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorEventListener;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.CursorAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.peltadex.android.horizoncall.AppStrings;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.support.Convert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity that lists the messages of one conversation. The static fields below are shared with
 * the nested MessagesAdapter and are read each time a row is drawn.
 */
public class MessagesActivity extends Activity implements
LoaderManager.LoaderCallbacks<Cursor>,SensorEventListener,GestureOverlayView.OnGestureListener
{
	protected static int ColourBlue;
	protected static String Text_Image;
	protected static String Text_Video;
	protected static String Error_Not_Found;
	
	/**
	 * Inside MessagesAdapter the name activity resolves to the adapter's own instance field, not
	 * to this static one.
	 */
	protected static MessagesActivity activity;

	private final static String logTag = MessagesActivity.class.getName();

	/**
	 * DrawView reads this on every row. Only when it is true do incoming rows show a sender name
	 * and avatar.
	 */
	protected static boolean isGroupMessage = false;
	/**
	 * DrawView hands this number to every click handler as the conversation number, whoever sent
	 * the row.
	 */
	protected static String ContactUserext = null;

	/**
	 * Cursor adapter that builds each message row and its click handlers from one cursor row.
	 */
	public static class MessagesAdapter extends CursorAdapter implements Filterable
	{
		/**
		 * Static, so one colour applies to every adapter's rows. DrawView resets each row's text
		 * to it before file and map rows switch to ColourBlue.
		 */
		protected static int colourBlack;
		protected boolean isMediaType = false;
		protected LayoutInflater inflater = null;
		/**
		 * Must be set before DrawView runs. Every click handler, the contact lookup and the
		 * resource lookup in DrawView go through this field.
		 */
		protected MessagesActivity activity = null;
		
		LinearLayout linearLayoutMessage;
		LinearLayout linearLayoutSendMessage;
		LinearLayout linearLayoutPlayMessage;
		LinearLayout linearLayoutInfo;
		ProgressBar progressBarSending;
		ProgressBar progressBarPlayback;
		
		LinearLayout linearLayoutCharges;
		TextView textViewCost;
		
		TextView  textViewMessage;
		TextView  textViewDateTime;
		ImageView imageViewContact;
		ImageButton imageButtonPicture;
		VideoView videoViewVideo;
		TextView textViewPlayTime;
		ImageView imageViewAttachment;
		Button buttonLoudspeaker;
	
		protected static Bitmap profilePicture = null;

		/**
		 * These are literal tokens inside the message text, and each one becomes a clickable link.
		 * The underscores have no special meaning in a regex.
		 */
		private  static String regexTopUp = "_TopUp_";
		private  static String regexHelp = "_Help_";
		private  static String regexMyAccount = "_MyAccount_";
		private  static String regexRentNumber = "_RentNumber_";
		/**
		 * A match needs at least five characters and must end with a digit. For example, "0123 456
		 * 789" matches as a whole: "0123" from the first class, " 456 78" from the second and "9"
		 * as the final digit.
		 */
		private static String regexPhoneNumber = "[\\+\\d#]+[\\d() -#]{3,}[\\d]+";

		/**
		 * For directions 0 to 3 a new row is always inflated. convertView is returned unchanged
		 * only for any other direction.
		 */
		protected View DrawView(Cursor cursor, View convertView, ViewGroup parent)
		{
			View returnView = convertView;
	
				final int idColumn = cursor.getColumnIndex("_id");
				final int directionColumn = cursor.getColumnIndex("Direction");
				final int messageColumn = cursor.getColumnIndex("Message");
				final int typeColumn = cursor.getColumnIndex("Type");
				final int dateColumn = cursor.getColumnIndex("Date");
				final int date2Column = cursor.getColumnIndex("Data2");
				final int statusColumn = cursor.getColumnIndex("Status");
				final int isNewColumn = cursor.getColumnIndex("Is_New");
				final int referenceColumn = cursor.getColumnIndex("Reference");
				final int costColumn = cursor.getColumnIndex("Cost");

				// Reference2 is optional in the cursor. getColumnIndexOrThrow throws
				// IllegalArgumentException when it is missing, which leaves -1, and referenceRef
				// then stays "".
				int reference2Column = -1;
				try
				{
					reference2Column = cursor.getColumnIndexOrThrow("Reference2");
				} catch (final IllegalArgumentException iae)
				{
				}

				final int id = cursor.getInt(idColumn);
				
				final int direction = cursor.getInt(directionColumn);
				final String message = cursor.getString(messageColumn);
				final int type = cursor.getInt(typeColumn);
				final String date = cursor.getString(dateColumn);
				final String date2 = cursor.getString(date2Column);
				final int status = cursor.getInt(statusColumn);
				final boolean isNew = Convert.IntToBoolean(cursor.getInt(isNewColumn));
				final String reference = cursor.getString(referenceColumn);
				float displayCost = 0.0f;
				
				// Cost is stored as an integer count of hundredths. For example, 250 gives 2.5,
				// which String.valueOf shows as "2.5", not "2.50". If the read fails, displayCost
				// stays 0, which hides the charges row.
				try
				{
				final int costInt = cursor.getInt(costColumn);				
				displayCost = ((float)costInt / (float)100.0);
				}
				catch (final Exception ex)
				{
					Session.logMessage(logTag, "Cost value was null.");
				}
				
				String referenceRef = "";

				if (reference2Column > -1)
					referenceRef = cursor.getString(reference2Column);

				// Types 3, 4 and 5 pick the picture layouts below. Every other type picks a layout
				// by its own type number.
				switch(type)
				{
					case 3: //Image
							isMediaType = true;
							break;
							
					case 4:
							isMediaType = true;
							break;
					case 5: //Video
							isMediaType = true;
							break;
					default: //none
							isMediaType = false;
							break;
				}

				// Directions 0 and 2 use the "from" layouts and 1 and 3 use the "to" layouts. The
				// sender avatar block further down applies only to 0 and 2.
				switch(direction)
				{
					case 0:
						if (isMediaType)
						{
							returnView = inflater.inflate(R.layout.message_picture_from_listitem,	parent, false);
						}
						else if (type == 1)
						{
							returnView = inflater.inflate(R.layout.voicemail_from_listitem, parent,	false);
						}
						else
						{
							if (type == 14) //Group IM invite
							{
								returnView = inflater.inflate(R.layout.message_invite_listitem, parent,	false);
							}
							else if (type == 20) //Text Advert
							{
								returnView = inflater.inflate(R.layout.advert_messaging, parent,	false);
								
							}
							else
							{
									returnView = inflater.inflate(R.layout.message_from_listitem,
													parent, false);
							}
						}
	
						break;
	
					case 1:
						if (isMediaType)
						{
							returnView = inflater.inflate(R.layout.message_picture_to_listitem, parent, false);
						}
						else if (type == 1)
						{
							returnView = inflater.inflate(R.layout.voicemail_to_listitem, parent, false);
						} else
						{
							if (type == 20) //Text Advert
							{
								returnView = inflater.inflate(R.layout.advert_messaging, parent,	false);
								
							}
							else
							{
								returnView = inflater.inflate(R.layout.message_to_listitem,	parent, false);
							}
						}
						break;
	
					case 2:
						returnView = inflater.inflate(R.layout.message_sms_from_listitem,
										parent, false);
						break;
	
					case 3:
						returnView = inflater.inflate(R.layout.message_sms_to_listitem,	parent, false);
						break;
	
					default:
						break;
	
				}
				
				// Every layout inflated above must contain all of these ids. The code below calls
				// methods on each of them without a null check.
				linearLayoutMessage = (LinearLayout) returnView.findViewById(R.id.linearLayoutMessage);
				linearLayoutSendMessage = (LinearLayout) returnView.findViewById(R.id.linearLayoutSendMessage);
				linearLayoutPlayMessage = (LinearLayout) returnView.findViewById(R.id.linearLayoutPlayMessage);
				linearLayoutInfo = (LinearLayout) returnView.findViewById(R.id.linearLayoutInfo);
				textViewMessage = (TextView) returnView.findViewById(R.id.textViewMessage);
				progressBarSending = (ProgressBar) returnView.findViewById(R.id.progressBarSending);
				progressBarPlayback = (ProgressBar) returnView.findViewById(R.id.progressBarPlayback);
				textViewDateTime = (TextView) returnView.findViewById(R.id.textViewDateTime);
				
				textViewCost = (TextView) returnView.findViewById(R.id.textViewCost);
				linearLayoutCharges = (LinearLayout) returnView.findViewById(R.id.linearLayoutCharges);
				
				imageViewContact = (ImageView) returnView.findViewById(R.id.imageViewContact);

				imageButtonPicture = (ImageButton) returnView.findViewById(R.id.imageButtonPicture);
				videoViewVideo = (VideoView) returnView.findViewById(R.id.videoViewVideo);
				textViewPlayTime = (TextView) returnView.findViewById(R.id.textViewPlayTime);	
				imageViewAttachment = (ImageView) returnView.findViewById(R.id.imageViewAttachment);
				buttonLoudspeaker = (Button) returnView.findViewById(R.id.buttonLoudspeaker);
				
				progressBarPlayback.setMax(100);
				
				final String number = ContactUserext;

				progressBarSending.setVisibility(View.GONE);

				// Only a positive cost shows the charges row. Zero, or a failed read, hides it.
				if (displayCost > 0)
				{
					linearLayoutCharges.setVisibility(View.VISIBLE);
					textViewCost.setText(String.valueOf(displayCost));
				}
				else
				{
					linearLayoutCharges.setVisibility(View.GONE);
				}
					
				String messageText = message;
				
				Spannable stringBuilder = null;
				
				if (messageText != null)
				{
		
					stringBuilder = new SpannableStringBuilder(message);
	
					// All five patterns run over the original message, so character offsets match
					// the builder, which starts as a copy of it.
					Pattern topUpLink = Pattern.compile(regexTopUp);
				    Matcher topUpMatcher = topUpLink.matcher(message);
				    
				    while (topUpMatcher.find())
				    {
				        int matchStart = topUpMatcher.start();
				        int matchEnd = topUpMatcher.end();
				 
				        // now you can have whatever spans you want
				        int flags       = stringBuilder.getSpanFlags(topUpMatcher);
				 
				        // Set the span
				        ClickableSpan clickToOpenLink = new ClickableSpan()
						{
				            @Override
				            public void onClick(View widget)
				            {
				            	activity.onOptionsItemSelected(AppStrings.TOP_UP_MENU_ITEM);
				            }
				        };
				        
				        stringBuilder.setSpan(
				        		clickToOpenLink, 
				                matchStart, 
				                matchEnd, 
				                flags 
				                );
				    }
	
					Pattern helpLink = Pattern.compile(regexHelp);
				    Matcher helpMatcher = helpLink.matcher(message);
				    
				    while (helpMatcher.find())
				    {
				        int matchStart = helpMatcher.start();
				        int matchEnd = helpMatcher.end();
				 
				        // now you can have whatever spans you want
				        int flags       = stringBuilder.getSpanFlags(helpMatcher);
				 
				        // Set the span
				        ClickableSpan clickToOpenLink = new ClickableSpan()
						{
				            @Override
				            public void onClick(View widget)
				            {
				            	activity.onOptionsItemSelected(AppStrings.TOP_UP_MENU_ITEM);
				            }
				        };
				        
				        stringBuilder.setSpan(
				        		clickToOpenLink, 
				                matchStart, 
				                matchEnd, 
				                flags 
				                );
				    }
				    
					Pattern myAccountLink = Pattern.compile(regexMyAccount);
				    Matcher myAccountMatcher = myAccountLink.matcher(message);
				    
				    while (myAccountMatcher.find())
				    {
				        int matchStart = myAccountMatcher.start();
				        int matchEnd = myAccountMatcher.end();
				 
				        // now you can have whatever spans you want
				        int flags       = stringBuilder.getSpanFlags(myAccountMatcher);
				 
				        // Set the span
				        ClickableSpan clickToOpenLink = new ClickableSpan()
						{
				            @Override
				            public void onClick(View widget)
				            {
				            	activity.onOptionsItemSelected(AppStrings.MY_ACCOUNT_MENU_ITEM);
				            }
				        };
				        
				        stringBuilder.setSpan(
				        		clickToOpenLink, 
				                matchStart, 
				                matchEnd, 
				                flags 
				                );
				    }
				    
					Pattern rentNumberLink = Pattern.compile(regexRentNumber);
				    Matcher rentNumberMatcher = rentNumberLink.matcher(message);
				    
				    while (rentNumberMatcher.find())
				    {
				        int matchStart = rentNumberMatcher.start();
				        int matchEnd = rentNumberMatcher.end();
				 
				        // now you can have whatever spans you want
				        int flags       = stringBuilder.getSpanFlags(rentNumberMatcher);
				 
				        // Set the span
				        ClickableSpan clickToOpenLink = new ClickableSpan()
						{
				            @Override
				            public void onClick(View widget)
				            {
				            	activity.onOptionsItemSelected(AppStrings.RENT_A_NUMBER_MENU_ITEM);
				            }
				        };
				        
				        stringBuilder.setSpan(
				        		clickToOpenLink, 
				                matchStart, 
				                matchEnd, 
				                flags 
				                );
				    }
				    
					Pattern phoneNumberPattern = Pattern.compile(regexPhoneNumber);
				    Matcher phoneNumbermatcher = phoneNumberPattern.matcher(message);
				    
				    while (phoneNumbermatcher.find())
				    {
				        int matchStart = phoneNumbermatcher.start();
				        int matchEnd = phoneNumbermatcher.end();
				 
				        // now you can have whatever spans you want
				        int flags       = stringBuilder.getSpanFlags(phoneNumbermatcher);
				 
				        // Set the span
				        final String numberFound = message.substring(matchStart, matchEnd);
				        
				        ClickableSpan clickToCall = new ClickableSpan()
						{
				            @Override
				            public void onClick(View widget)
				            {
				            	Session.startOutGoingCall(activity, numberFound);
				            }
				        };
				        
				        stringBuilder.setSpan(
				        		clickToCall, 
				                matchStart, 
				                matchEnd, 
				                flags 
				                );
				    }
					
			        // Without LinkMovementMethod the ClickableSpans added above would never
			        // receive clicks.
			        textViewMessage.setMovementMethod(LinkMovementMethod.getInstance());//this is to intercept clicks on links inside the Text-view
					
			        // The mask is set before setText so that web, email and map links are added
			        // when the text is applied. Only the type 0 and 2 branch applies stringBuilder
			        // directly.
			        textViewMessage.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);//this is to link web addresses, e-mail addresses and map addresses
				}
				else
				{
					stringBuilder = new SpannableStringBuilder("");
				}
				
				String formattedDate = FormatDate(date, date2);
				
				textViewDateTime.setText(formattedDate);	
				
				// The name prefix and avatar appear only on incoming group rows whose Reference2
				// is non-empty. An incoming row that is not a group message hides the avatar.
				if ((direction == 0) || (direction == 2))
				{
					if (isGroupMessage)
					{
						if ((referenceRef != null) && (!referenceRef.equalsIgnoreCase("")))
						{
						
							String nameString = Session.GetNameFromPhoneNumber(referenceRef);
							
							textViewDateTime.setText(nameString + " - " + FormatDate(date, date2));
							
							String contactIdString = GetContactIdFromPhoneNumber(activity, referenceRef);
							
							// Stays -1 when the contact id is not a number. If no photo is loaded,
							// the default avatar is shown instead.
							long contactIdLong = -1;
							
							try
							{
								contactIdLong = Long.parseLong(contactIdString);
							}
							catch(final NumberFormatException ex)
							{
								Session.logMessage(logTag, "Invalid Contact ID", ex);
							}
							
							final Bitmap bitmap = Session.LoadContactPhoto(activity, contactIdLong);
		
							if (bitmap != null)
							{
								SetSenderPicture(bitmap);
							}
							else
							{
								final Bitmap defaultBitmap = BitmapFactory.decodeResource(activity.getResources(),R.drawable.default_avatar);
								SetSenderPicture(defaultBitmap);
							}
							
							imageViewContact.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						//disable profile picture if it's not a group message
						imageViewContact.setVisibility(View.GONE);
					}
				}
	
				linearLayoutMessage.setOnClickListener(new View.OnClickListener()
				{	
					@Override
					public void onClick(View v)
					{
						// Type 0 opens the response dialog unless status is 5. Type 1 plays when
						// status is 4, opens the dialog when it is 5, and otherwise does nothing.
						// All other types always open the dialog.
						if (type == 0)
						{
							if (status != 5)
							{
								activity.ResponseDialog(id, number, status, type, isNew);
							}
						}
	
						else if (type == 1)
						{
							if (status == 4)
							{
								activity.PlayMessage(id, isNew, status);
							}
						
							else if (status == 5)
							{
								activity.ResponseDialog(id, number, status, type, isNew);
							}
						}
						else
						{
							activity.ResponseDialog(id, number, status, type, isNew);
						}
							
					}
				});
				
				linearLayoutSendMessage.setOnClickListener(new View.OnClickListener()
				{	
					@Override
					public void onClick(View v)
					{
						activity.SendMessage(id, number, message, type, status, direction, isNew, reference);
							
					}
				});
				
				// File and map rows replace this listener further down with one that opens the
				// file or the map.
				textViewMessage.setOnClickListener(new View.OnClickListener()
				{	
					@Override
					public void onClick(View v)
					{
						activity.SendMessage(id, number, message, type, status, direction, isNew, reference);
							
					}
				});
				
				linearLayoutMessage.setOnLongClickListener(new View.OnLongClickListener()
				{
					
					@Override
					public boolean onLongClick(View v)
					{
						activity.showItemLongClickDialog(id, message, type, isNew);
						return true;
					}
				});
				
				textViewMessage.setOnLongClickListener(new View.OnLongClickListener()
				{
					
					@Override
					public boolean onLongClick(View v)
					{
						activity.showItemLongClickDialog(id, message, type, isNew);
						return true;
					}
				});
				
				linearLayoutSendMessage.setOnLongClickListener(new View.OnLongClickListener()
				{
					
					@Override
					public boolean onLongClick(View v)
					{
						activity.showItemLongClickDialog(id, message, type, isNew);
						return true;
					}
				});				
				
				linearLayoutPlayMessage.setOnClickListener(new View.OnClickListener()
				{	
					@Override
					public void onClick(View v)
					{
						// Incoming rows play the message. Outgoing rows only mark it read, with 0.
						if ((direction == 0) || (direction == 2))
						{
							activity.PlayMessage(id, isNew, status);
						}
						else
						{
							activity.SetMessageReadInAdapter(id,0,status);
						}
						
					}
				});
				
				linearLayoutPlayMessage.setOnLongClickListener(new View.OnLongClickListener()
				{
					
					@Override
					public boolean onLongClick(View v)
					{
						activity.showItemLongClickDialog(id, message, type, isNew);
						return true;
					}
				});
				
				imageButtonPicture.setOnLongClickListener(new View.OnLongClickListener()
				{
					
					@Override
					public boolean onLongClick(View v)
					{
						activity.showItemLongClickDialog(id, message, type, isNew);
						return true;
					}
				});
				
				videoViewVideo.setOnLongClickListener(new View.OnLongClickListener()
				{
					
					@Override
					public boolean onLongClick(View v)
					{
						activity.showItemLongClickDialog(id, message, type, isNew);
						return true;
					}
				});
				
				textViewMessage.setTextColor(colourBlack);
								
				// The attachment icon is shown again only for file rows whose file exists.
				imageViewAttachment.setVisibility(View.GONE);
				
				if ((type == 0) || (type == 2))
				{

					imageButtonPicture.setVisibility(View.GONE);
					videoViewVideo.setVisibility(View.GONE);
					linearLayoutSendMessage.setVisibility(View.GONE);
					// The background is set even while the layout is hidden, so it is correct when
					// a status below makes it visible.
					linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));
					
					textViewMessage.setText(stringBuilder);
					
					// Status 5 shows the sending progress bar, status 4 or 6 shows the send
					// layout, and any other status keeps it hidden.
					if (status == 5)
					{
						progressBarSending.setVisibility(View.VISIBLE);
					}

					else if ((status == 4) || (status == 6))
					{
						linearLayoutSendMessage.setVisibility(View.VISIBLE);
					}
					else
						{
	
						linearLayoutSendMessage.setVisibility(View.GONE);
					}
				}
				else if (type == 1)
				{
					DisplayVoicemail(returnView, id, number, messageText, type, status,	direction, isNew, reference,	referenceRef, stringBuilder);
				}
				else if ((type == 3) || (type == 4))
				{
					linearLayoutSendMessage.setVisibility(View.GONE);
					
					if (reference == null)
					{
						textViewMessage.setText(Text_Image + " " + reference + " " + Error_Not_Found);
					}
					else
					{
						final File image = new File(reference);
						
						if (!image.exists())
						{
							textViewMessage.setText(Text_Image + " " + reference + " " + Error_Not_Found);
						}
						else
						{
							try
							{
								// read only the image size to scale the button
								BitmapFactory.Options boundOptions = new BitmapFactory.Options();
								// Only the width and height are read, so no pixel memory is
								// allocated. If they cannot be read, both are -1, and the button
								// then gets -1 sizes, which LayoutParams treats as MATCH_PARENT.
								boundOptions.inJustDecodeBounds = true;
								BitmapFactory.decodeStream(new FileInputStream(image), null, boundOptions);
								
								int scale = 1;
								// The scale doubles while halving again would keep both sides at
								// 320 or more. For example, 4000x3000 stops at scale 8 and gives
								// 500x375, and 1280x960 gives 640x480. An image under 640 on
								// either side keeps its full size.
								while ((boundOptions.outWidth / scale / 2 >= 320) && (boundOptions.outHeight / scale / 2 >= 320))
								{
									scale *= 2;
								}
								
								int imageWidth = boundOptions.outWidth / scale;
								int imageHeight = boundOptions.outHeight / scale;
								imageButtonPicture.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));
							}
							catch (final FileNotFoundException fnfe)
							{
							}
							
							imageButtonPicture.setVisibility(View.VISIBLE);
							linearLayoutSendMessage.setVisibility(View.GONE);
							videoViewVideo.setVisibility(View.GONE);
							
							imageButtonPicture.setTag("R" + new Random(System.currentTimeMillis()));
							
							final BitmapLoaderTask imageLoader = new BitmapLoaderTask(imageButtonPicture);
							imageLoader.Execute(new String[] { reference });
							
							imageButtonPicture.setOnClickListener(new View.OnClickListener()
							{	
								@Override
								public void onClick(View v)
								{
									activity.OpenBinary(reference);
								}
							});
							
							linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));
							
							// Unlike text rows, status 5 here hides the send layout instead of
							// showing progress.
							if (status == 5)
							{
								linearLayoutSendMessage.setVisibility(View.GONE);
							}
							else if ((status == 4) || (status == 6))
							{
								linearLayoutSendMessage.setVisibility(View.VISIBLE);
							}
							else
							{
								linearLayoutSendMessage.setVisibility(View.GONE);
							}
						}
					}
				}
				else
				{
					if (type == 5) //Video
					{
						linearLayoutSendMessage.setVisibility(View.GONE);
						
						if (reference == null)
						{
							textViewMessage.setText(Text_Video + " " + reference + " " + Error_Not_Found);
						}
						else if (!new File(reference).exists())
						{
							textViewMessage.setText(Text_Video + " " + reference + " " + Error_Not_Found);
							videoViewVideo.setVisibility(View.GONE);
							imageButtonPicture.setVisibility(View.GONE);
						}
						else
						{
							videoViewVideo.setVisibility(View.GONE);
							imageButtonPicture.setVisibility(View.VISIBLE);
							
							// Returns null if no frame can be decoded. The button then stays
							// visible with no bitmap and no click handler.
							final Bitmap videoPreview = ThumbnailUtils.createVideoThumbnail(reference, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
							
							if (videoPreview != null)
							{
								int scale = 1;
								while ((videoPreview.getWidth() / scale / 2 >= 320) && (videoPreview.getHeight() / scale / 2 >= 320))
								{
									scale *= 2;
								}
								
								int imageWidth = videoPreview.getHeight() / scale / 2;
								int imageHeight = videoPreview.getWidth() / scale / 2;
								imageButtonPicture.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));
								imageButtonPicture.setImageBitmap(videoPreview);
								
								imageButtonPicture.setOnClickListener(new View.OnClickListener()
								{	
									@Override
									public void onClick(View v)
									{
										activity.OpenBinary(reference);
									}
								});
							}
							
							linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));
							
							if (status == 5)
							{
								progressBarSending.setVisibility(View.VISIBLE);
							}
							else if ((status == 4) || (status == 6))
							{
								linearLayoutSendMessage.setVisibility(View.VISIBLE);
							}
							else if (status == 0)
							{
								linearLayoutSendMessage.setVisibility(View.VISIBLE);
								linearLayoutSendMessage.setOnClickListener(new View.OnClickListener()
								{	
									@Override
									public void onClick(View v)
									{
										activity.OpenBinary(reference);
									}
								});
							}
							else
							{
								linearLayoutSendMessage.setVisibility(View.GONE);
							}
						}
					}
					else if (type == 9) //File
					{
						imageButtonPicture.setVisibility(View.GONE);
						videoViewVideo.setVisibility(View.GONE);
						linearLayoutSendMessage.setVisibility(View.GONE);
						linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));
						
						final File binaryFile = new File(reference);
						
						if (!binaryFile.exists())
						{
							textViewMessage.setText(AppStrings.TEXT_FILE + " " +  reference + " " + Error_Not_Found);
							videoViewVideo.setVisibility(View.GONE);
							imageButtonPicture.setVisibility(View.GONE);
						}						
						else
						{
							imageViewAttachment.setVisibility(View.VISIBLE);
							
							imageViewAttachment.setOnClickListener(new View.OnClickListener()
							{	
								@Override
								public void onClick(View v)
								{
									activity.OpenBinary(reference);									
								}
							});
							
							String filename = binaryFile.getName();
							
							final SpannableString underlinedLink = new SpannableString(filename);
							underlinedLink.setSpan(new UnderlineSpan(), 0, filename.length(), 0);
							textViewMessage.setText(underlinedLink);
							textViewMessage.setTextColor(ColourBlue);
							
							textViewMessage.setOnClickListener(new View.OnClickListener()
							{	
								@Override
								public void onClick(View v)
								{
									activity.OpenBinary(reference);	
								}
							});
							
							// Statuses other than 4, 5 and 6 leave the send layout hidden from the
							// earlier reset.
							if (status == 5)
							{
								linearLayoutSendMessage.setVisibility(View.VISIBLE);
							}
	
							else if ((status == 4) || (status == 6))
							{
								linearLayoutSendMessage.setVisibility(View.VISIBLE);
							}
						}
					}	
					else if (type == 19) //Map location
					{
						imageButtonPicture.setVisibility(View.GONE);
						videoViewVideo.setVisibility(View.GONE);
						linearLayoutSendMessage.setVisibility(View.GONE);
						linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));
						
						if (status == 5)
						{
							linearLayoutSendMessage.setVisibility(View.VISIBLE);
							
						}

						else if ((status == 4) || (status == 6))
						{
							linearLayoutSendMessage.setVisibility(View.VISIBLE);
						}
												
						textViewMessage.setText("Map: " + message);
						textViewMessage.setTextColor(ColourBlue);
						
						textViewMessage.setOnClickListener(new View.OnClickListener()
						{	
							@Override
							public void onClick(View v)
							{
					    	    // reference supplies the location, and the message text becomes
					    	    // the label in parentheses.
					    	    String geoUri = "http://maps.google.com/maps?q=loc:" + reference + " (" + message + ")";
		
					    	    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(geoUri));
					    	    // The package is fixed, so only the Google Maps app can handle
					    	    // this intent.
					    	    intent.setPackage("com.google.android.apps.maps"); 
					    	    activity.startActivity(intent);
							}
						});
					}
					else if (type == 14) //Group IM invite
					{
						imageButtonPicture.setVisibility(View.GONE);
						videoViewVideo.setVisibility(View.GONE);
						linearLayoutSendMessage.setVisibility(View.GONE);						
						
						final LinearLayout linearLayoutButtons = (LinearLayout) returnView.findViewById(R.id.linearLayoutButtons);
						
						final Button buttonAcceptInvite = (Button) returnView.findViewById(R.id.buttonAcceptInvite);
						final Button buttonRejectInvite = (Button) returnView.findViewById(R.id.buttonRejectInvite);
						
						final TextView textViewReplySent = (TextView) returnView.findViewById(R.id.textViewReplySent);
						
						// Accept and reject buttons show only while the invite is new. After that,
						// the reply-sent text is shown in their place.
						if (isNew)
						{
							linearLayoutButtons.setVisibility(View.VISIBLE);
							textViewReplySent.setVisibility(View.GONE);
						}
						else
						{
							linearLayoutButtons.setVisibility(View.GONE);
							textViewReplySent.setVisibility(View.VISIBLE);
						}
						
						buttonAcceptInvite.setOnClickListener(new View.OnClickListener()
						{	
							@Override
							public void onClick(View v)
							{
								activity.AcceptInvite(id);								
							}
						});
						
						buttonRejectInvite.setOnClickListener(new View.OnClickListener()
						{	
							@Override
							public void onClick(View v)
							{
								activity.RejectInvite(id);								
							}
						});	
					}
					else if (type == 20)
					{
						// Advert rows are always drawn with status 0, whatever the cursor holds.
						int advertStatus = 0;
						DisplayAdvert(returnView, id, number, message, type, advertStatus, direction, isNew, reference, referenceRef, stringBuilder);
					}
					else //Unknown
					{
						imageButtonPicture.setVisibility(View.GONE);
						videoViewVideo.setVisibility(View.GONE);
						linearLayoutSendMessage.setVisibility(View.GONE);
						linearLayoutSendMessage.setBackgroundResource(SetIcon(status, isNew));
						textViewMessage.setText(AppStrings.TEXT_NOT_SUPPORTED);
						
						if (status == 5)
						{
							progressBarSending.setVisibility(View.VISIBLE);
						}
	
						else if ((status == 4) || (status == 6))
						{
							linearLayoutSendMessage.setVisibility(View.VISIBLE);
						}
						else
							{
	
							linearLayoutSendMessage.setVisibility(View.GONE);
						}
					}
				}
			 
			return returnView;
		}
		
	}


	}
