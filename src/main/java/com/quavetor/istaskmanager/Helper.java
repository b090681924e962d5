/*
 * Provides static helpers: half-up decimal rounding of floats and a one-button alert dialog
 * inflated from a custom layout.
 */
package com.quavetor.istaskmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.math.BigDecimal;

public class Helper {
	/**
	 * Rounds the decimal text from Float.toString, not the binary value. 2.345f with precision 2
	 * becomes "2.345", then 2.35, then the nearest float.
	 */
	public static float GetRounded(float val, int precision){
		return new BigDecimal(Float.toString(val)).setScale(precision, BigDecimal.ROUND_HALF_UP).floatValue();
	}
	
	/**
	 * The OK button reads this field when clicked, so it cancels whichever dialog ShowMessage
	 * created last.
	 */
	static AlertDialog alertDialog;
	
	/**
	 * stringId is a string resource shown as the body under the fixed alert title.
	 */
	public static void ShowMessage(Context context, int stringId){
		LayoutInflater inflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.customdialog, null);		
		
		TextView title = (TextView) layout.findViewById(R.id.dialogTitle);
		title.setText(R.string.alert);
		
		TextView text = (TextView) layout.findViewById(R.id.dialogText);
		text.setText(stringId);
		
		Button ok = (Button) layout.findViewById(R.id.okBtn);
		ok.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	alertDialog.cancel();
            }
        });
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);
		alertDialog = builder.create();		
		
		alertDialog.show();
	}
}
