/*
 * Shows one image from a file path passed in the launching intent, with an optional caption panel
 * over it. Tapping the image, the background, the panel or its text toggles the panel between
 * visible and invisible, so the caption can be hidden to see the whole picture.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.ResourceIds;

import java.io.File;

public class ImageViewerActivity extends StatisticsActivity {
	private LinearLayout rootLayout;
	private ImageView imageView;
	private RelativeLayout captionLayout;
	private TextView captionText;
	
	private Uri imageUri;
	private String imagePath;
	private String caption;

	/**
	 * INVISIBLE rather than GONE keeps the caption's space in the layout, so the image does not
	 * shift or resize when the caption is toggled.
	 */
	private void toggleCaption(){
		if(captionLayout.getVisibility() == View.VISIBLE){
			captionLayout.setVisibility(View.INVISIBLE);
		} else{
			captionLayout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already set when the superclass's
		// onCreate runs.
		activityType = "X";
		super.onCreate(savedInstanceState);
		
		setContentView(ResourceIds.LayoutRes.image_viewer);
		Intent intent = this.getIntent();
		imagePath = intent.getStringExtra("PATH");
		caption = intent.getStringExtra("CAPTION");
		
		rootLayout = (LinearLayout) findViewById(ResourceIds.IdRes.linearLayoutRoot);
		imageView = (ImageView) findViewById(ResourceIds.IdRes.imageViewView);
		captionLayout = (RelativeLayout) findViewById(ResourceIds.IdRes.relativeLayoutCaption);
		captionText = (TextView) findViewById(ResourceIds.IdRes.textViewCaption);
		
		// The PATH extra is required, because a File cannot be built from a null path.
		imageUri = Uri.fromFile(new File(imagePath));
	    imageView.setImageURI(imageUri);
	    
	    // The same toggle is attached to all four views because a clickable child takes its own
	    // taps, and those taps would not reach the parent's listener.
	    rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleCaption();
			}
		});
	    
	    imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleCaption();
			}
		});
	    
	    captionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleCaption();
			}
		});
	    
	    captionText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleCaption();
			}
		});
	    
	    // A null or empty caption leaves the panel at the visibility the layout gives it, and a
	    // tap can still toggle it.
	    if(caption != null && !caption.isEmpty()){
	    	captionText.setText(caption);
	    	captionLayout.setVisibility(View.VISIBLE);
	    }
	}
}
