/*
 * Drives the last registration step, where the user sets a friendly name, an optional conversation
 * password and a profile picture. A tap on the picture opens an image chooser under request code
 * 12302. onActivityResult then resolves a file path and checks there is memory for it. It normally
 * hands the image to UCrop, which writes a square crop to profile_picture.png and returns under
 * UCrop.REQUEST_CROP. Both result paths save a PNG, show a rounded copy, update the contact
 * picture and refresh the profile. The enter button validates the trimmed name, stores the details
 * and finishes the host activity.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.peltadex.android.horizoncalllibrary.ControlSignal;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.Settings2;
import com.peltadex.android.horizoncalllibrary.ResourceIds;
import com.peltadex.android.horizoncalllibrary.StringUtils;
import com.peltadex.android.horizoncalllibrary.Strings;
import com.peltadex.android.horizoncalllibrary.dialog.BaseDialog;
import com.peltadex.android.horizoncalllibrary.upload.BitmapLoader;
import com.peltadex.android.horizoncalllibrary.support.DateFormatter;
import com.peltadex.android.horizoncalllibrary.support.StoragePaths;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class RegisterDetailsFragment extends Fragment
{
    protected EditText friendlyNameField;
    protected EditText passwordField;

    protected LinearLayout passwordLayout;

    protected ImageButton showPasswordButton;

    protected ImageView profileImageView;

    protected Button enterAppButton;

    /**
     * Static, so all instances share the strings loaded by the most recent onCreateView;
     * enterAppText is then replaced there by its Session.formatText result.
     */
    protected static String enterAppText;

    protected static String nameTooShortMessage;
    protected static String nameTooLongMessage;

    private static final String TAG = RegisterDetailsFragment.class.getName();

    /**
     * Returns the first positive MediaStore orientation among images whose display name equals
     * filename, newest first by DATE_ADDED. It returns -1 when no such row exists or every row is
     * zero, and -2 when filename is null. Callers treat only positive values as a rotation.
     */
    protected int getImageOrientation(String filename)
    {
        int orientation = -1;

        if (filename != null)
        {

            try
            {
                // Blocks the calling thread for one second before the query runs; an interrupt is
                // only logged and the query still goes ahead.
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                Session.logError(TAG, "Sleep error", e);
            }

            // Matches on display name only, so two images sharing a name in different folders both
            // match and the DATE_ADDED descending order decides which is checked first.
            Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.DISPLAY_NAME},
                    MediaStore.Images.ImageColumns.DISPLAY_NAME + "=?",
                    new String[]{filename},
                    MediaStore.Images.ImageColumns.DATE_ADDED + " desc");

            if (cursor != null && !(cursor.getCount() == 0))
            {
                // Use the first positive orientation found
                while (cursor.moveToNext())
                {
                    // Column 0 is ORIENTATION, the first projected column. For rows returning 0
                    // then 90, the loop skips the 0 and returns 90.
                    int value = cursor.getInt(0);
                    if (value > 0)
                    {
                        orientation = value;
                        break;
                    }
                }
            }

            if (cursor != null)
            {
                cursor.close();
            }
        }
        else
        {
            Session.log(TAG, "No filename returned from the camera!");
            // Distinguishes a missing filename (-2) from a found file with no usable orientation
            // (-1); both leave the bitmap unrotated.
            orientation = -2;
        }

        return orientation;
    }

    /**
     * Rotates src clockwise by the looked-up orientation and returns the new bitmap. For 90, a
     * 200x150 source becomes 150x200. Any result of zero or below returns src untouched and writes
     * nothing.
     */
    protected Bitmap rotateBitmap(Bitmap src, String filename)
    {
        int orientation = getImageOrientation(filename);

        if (orientation > 0)
        {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            src = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
            // The rotated image is written as JPEG at quality 100 over the file of the same name
            // directly under the public DCIM directory. A write failure is logged and the rotated
            // bitmap is still returned.
            String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    + "/" + filename;
            try
            {
                FileOutputStream out = new FileOutputStream(filePath);
                src.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
            }
            catch (Exception e)
            {
                Session.logError(TAG, "Saving Bitmap Error", e);
            }
        }
        return src;
    }

    /**
     * Switches the field to visible-password text and swaps the toggle icon to its active
     * drawable.
     */
    protected void showPassword()
    {
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // Puts the caret at the end of the existing text after the input type change.
        passwordField.setSelection(passwordField.getText().length());

        showPasswordButton.setBackgroundResource(ResourceIds.DrawableRes.show_password_active);
    }

    /**
     * Asks for any image through ACTION_GET_CONTENT wrapped in a chooser. If
     * AppContext.canHandleIntent rejects the intent, nothing is started and no result arrives.
     */
    public void pickImage(View v)
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(intent.ACTION_GET_CONTENT);

        if(AppContext.canHandleIntent(intent))
        {
            startActivityForResult(Intent.createChooser(intent, Strings.selectImageTitle), 12302);
        }
    }

    /**
     * Starts UCrop from this fragment on uri with profile_picture.png in the storage directory as
     * output. It returns true once the crop screen is launched and false only when preparing the
     * output file throws IOException. The cropped result comes back later through onActivityResult
     * with UCrop.REQUEST_CROP.
     */
    public boolean cropImage(Uri uri)
    {
        boolean result = true;

        try
        {
            StoragePaths.prepareFile(StoragePaths.getStorageDirectory(), "profile_picture.png");

            final Uri destUri = Uri.fromFile(new File(StoragePaths.getStorageDirectory() + "profile_picture.png"));

            final UCrop.Options options = new UCrop.Options();

            options.setStatusBarColor(getResources().getColor(ResourceIds.ColorRes.TopNavColor));
            options.setToolbarColor(getResources().getColor(ResourceIds.ColorRes.TopNavColor));
            options.setActiveWidgetColor(getResources().getColor(ResourceIds.ColorRes.TopNavColor));

            // Forces a 1:1 crop and caps the output at 300x300 pixels.
            options.withAspectRatio(1.0f, 1.0f);
            options.withMaxResultSize(300, 300);
            options.setToolbarTitle(Strings.cropImageTitle);

            UCrop.of(uri, destUri).withOptions(options).start(getActivity(), this);
        }
        catch(IOException e)
        {
            Session.logError(TAG, "Failed to crop image.", e);
            result = false;
        }

        return result;
    }

    /**
     * Restores masked password input and the inactive toggle icon; the toggle listener compares
     * against exactly this input type.
     */
    protected void hidePassword()
    {
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setSelection(passwordField.getText().length());

        showPasswordButton.setBackgroundResource(ResourceIds.DrawableRes.show_password);
    }

    /**
     * Loads the strings, binds the views and wires the picture, enter and password-toggle
     * listeners. It ends with the password field in masked state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(ResourceIds.LayoutRes.register_3, container, false);

        enterAppText = getActivity().getResources().getString(ResourceIds.StringRes.Text_Registration_3_Enter_App);

        nameTooShortMessage = getActivity().getResources().getString(ResourceIds.StringRes.Text_Name_Too_Short);
        nameTooLongMessage = getActivity().getResources().getString(ResourceIds.StringRes.Text_Name_Too_Long);

        profileImageView = (ImageView) view.findViewById(ResourceIds.IdRes.imageViewProfilePicture);
        enterAppButton = (Button) view.findViewById(ResourceIds.IdRes.buttonEnterApp);

        friendlyNameField = (EditText) view.findViewById(ResourceIds.IdRes.editTextFriendlyName);
        passwordLayout = (LinearLayout) view.findViewById(ResourceIds.IdRes.linearLayoutPassword);
        passwordField = (EditText) view.findViewById(ResourceIds.IdRes.editTextPassword);
        showPasswordButton = (ImageButton) view.findViewById(ResourceIds.IdRes.buttonShowPassword);

        enterAppText = Session.formatText(enterAppText);

        enterAppButton.setText(enterAppText);

        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage(v);
            }
        });

        enterAppButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Length is checked after trimming, so "  A  " counts as 1 and is too short, while
                // a 20-character name with surrounding spaces passes.
                String friendlyName = friendlyNameField.getText().toString().trim();

                if(friendlyName.length() < 2)
                {
                    new BaseDialog(getActivity(), "", nameTooShortMessage).show3();
                }
                else if(friendlyName.length() > 20)
                {
                    new BaseDialog(getActivity(), "", nameTooLongMessage).show3();
                }
                else
                {
                    // Name and the HasEnteredDetails flag are stored before the password is looked
                    // at, so they are saved even when no password is given.
                    Settings2.setString(SettingKey.FriendlyName, friendlyName);
                    Settings2.setBoolean(SettingKey.HasEnteredDetails, true);
                    String pasword = passwordField.getText().toString();

                    // The password is not trimmed; only a non-empty value is put into a
                    // ControlSignal under ConversationPassword.
                    if(StringUtils.isNotEmpty(pasword))
                    {
                        ControlSignal signal = new ControlSignal();
                        signal.putSetting(SettingKey.ConversationPassword, pasword.toString());
                    }

                    // Leaving the host activity is the only way forward from this screen once the
                    // name passes.
                    getActivity().finish();
                }
            }
        });

        // The password row and its toggle listener exist only when AllowSecureMessaging is set;
        // otherwise the row is GONE and the field stays unused.
        if(Settings2.getBoolean(SettingKey.AllowSecureMessaging))
        {
            passwordLayout.setVisibility(View.VISIBLE);
            showPasswordButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Any input type other than exactly text plus password variation is treated as
                    // visible, so a click hides it.
                    if(passwordField.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType
                            .TYPE_TEXT_VARIATION_PASSWORD))
                    {
                        showPassword();
                    }
                    else
                    {
                        hidePassword();
                    }
                }
            });
        }
        else
        {
            passwordLayout.setVisibility(View.GONE);
        }

        // Sets the starting input type the toggle compares against, whether or not the row is
        // visible.
        hidePassword();

        return view;
    }

    /**
     * Handles two results. Request 12302 is the picked image, which is sent to UCrop or, if
     * cropping cannot start, saved directly. Any other request is a UCrop result: on success it is
     * saved, and on error it is logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 12302) {
            // A null intent, such as after the chooser is cancelled, is ignored.
            if (data != null) {

                Uri uri = data.getData();
                String filePath = uri.getPath();

                // The path starts as the URI's own path. A non-null DateFormatter result replaces
                // it, and on KitKat and later a non-null Session result replaces that again, so
                // the last resolver that succeeds wins.
                String retPath = DateFormatter.getPathFromUri(getActivity(), uri);

                if(retPath != null)
                    filePath = retPath;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    retPath = Session.getPathFromUri(getActivity(), uri);

                    if(retPath != null)
                        filePath = retPath;
                }

                // Uses the file size as the memory estimate; File.length() gives 0 for a path that
                // does not exist.
                if(MessagesActivity.hasMemoryFor(new File(filePath).length()))
                {
                    // A true result means the crop screen is open and this branch does nothing
                    // more; false falls back to loading the original without cropping.
                    if (!cropImage(uri))
                    {

                        Bitmap bitmap = BitmapLoader.load(filePath, 200);
                        // The last path segment is the MediaStore display name, for example
                        // "/storage/emulated/0/DCIM/Camera/IMG_1.jpg" gives "IMG_1.jpg".
                        String[] retFields = filePath.split("/");
                        bitmap = rotateBitmap(bitmap, retFields[retFields.length - 1]);

                        File profilePictureFile = new File(StoragePaths.getStorageDirectory(), "profile_picture.png");

                        // The old profile picture is removed before the new bytes are written
                        // under the same name.
                        if (profilePictureFile.exists())
                        {
                            profilePictureFile.delete();
                        }

                        try
                        {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] byteArray = stream.toByteArray();

                            StoragePaths.writeFile(StoragePaths.getStorageDirectory(), "profile_picture.png", byteArray);
                        }
                        catch (Exception e)
                        {
                            Session.logError(TAG, "Failed to save profile picture: ", e);
                        }

                        // Only the displayed copy is rounded; the file on disk keeps the square
                        // image.
                        bitmap = Session.getRoundedBitmap(bitmap);

                        profileImageView.setImageBitmap(bitmap);

                        long userExt = Settings2.getLong(SettingKey.UserExt);
                        // The contact picture is set for the stored UserExt from the saved file
                        // path.
                        Session.updateContactPicture(getActivity(), userExt, StoragePaths.getStorageDirectory() + "profile_picture.png", "CONTACT");

                        Session.refreshProfile();
                    }
                }
                else
                {

                    AppContext.showMessage(this, Strings.notEnoughMemoryMessage);
                }
            }
        }
        else
        {
            // Only a successful crop is processed. UCrop.getOutput returns the destination URI
            // given in cropImage, so this reads and rewrites the same profile_picture.png.
            if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP)
            {
                if(data != null)
                {
                    final Uri resultUri = UCrop.getOutput(data);

                    String filePath = resultUri.getPath();

                    String retPath = DateFormatter.getPathFromUri(getActivity(), resultUri);

                    if(retPath != null)
                        filePath = retPath;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    {
                        retPath = Session.getPathFromUri(getActivity(), resultUri);

                        if(retPath != null)
                            filePath = retPath;
                    }


                    if(MessagesActivity.hasMemoryFor(new File(filePath).length()))
                    {


                        // Unlike the fallback path, the cropped bitmap is not passed through
                        // rotateBitmap.
                        Bitmap bitmap = BitmapLoader.load(filePath, 200);

                        File profilePictureFile = new File(StoragePaths.getStorageDirectory(), "profile_picture.png");

                        if (profilePictureFile.exists())
                        {
                            profilePictureFile.delete();
                        }

                        try
                        {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] byteArray = stream.toByteArray();

                            StoragePaths.writeFile(StoragePaths.getStorageDirectory(), "profile_picture.png", byteArray);
                        }
                        catch (Exception e)
                        {
                            Session.logError(TAG, "Failed to save cropped profile picture post rego: ", e);
                        }

                        bitmap = Session.getRoundedBitmap(bitmap);


                        profileImageView.setImageBitmap(bitmap);
                        long userExt = Settings2.getLong(SettingKey.UserExt);

                        Session.updateContactPicture(getActivity(), userExt, StoragePaths.getStorageDirectory() + "profile_picture.png", "CONTACT");

                        Session.refreshProfile();
                    }
                    else
                    {
                        AppContext.showMessage(this, Strings.notEnoughMemoryMessage);
                    }
                }
            }
            else if (resultCode == UCrop.RESULT_ERROR)
            {
                // UCrop.getError extracts the failure carried in the result intent so it can be
                // logged.
                final Throwable cropError = UCrop.getError(data);

                Session.logError(TAG, "Error in cropping image ", cropError);
            }
        }
    }
}
