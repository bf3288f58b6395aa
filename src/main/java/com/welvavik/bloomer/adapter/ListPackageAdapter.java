/*
 * Renders each PackagePurchase as a row with its flower text and its price followed by " VND". A
 * null entry leaves the freshly inflated row unfilled.
 */
package com.welvavik.bloomer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welvavik.bloomer.Class.PackagePurchase;
import com.welvavik.bloomer.R;

import java.util.ArrayList;

public class ListPackageAdapter extends ArrayAdapter<PackagePurchase> {
	private Context context;
	private int textViewResourceId;
	private ArrayList<PackagePurchase> arrayPackage;

	public ListPackageAdapter(Context context, int textViewResourceId, ArrayList<PackagePurchase> arrayPackage) {
		super(context, textViewResourceId, arrayPackage);
		this.context = context;
		this.textViewResourceId = textViewResourceId;
		this.arrayPackage = arrayPackage;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = 
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(textViewResourceId, null);

		PackagePurchase pkage = arrayPackage.get(position);
		if(pkage != null) {
			
			TextView txtFlower = (TextView) v.findViewById(R.id.txtFlower);
			txtFlower.setText(pkage.getFlower());
			
			TextView txtMoney = (TextView) v.findViewById(R.id.txtMoney);
			// String concatenation just appends the currency, so a money value of 50000 shows as
			// "50000 VND" with no grouping separators.
			txtMoney.setText(pkage.getMoney() + " VND");
			
		}
		
		return v;
	}

}
